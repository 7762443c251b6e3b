/*
 * Captures standard output while BuildVersion.main runs and restores it in finally, so a failure
 * cannot leave later tests printing into the buffer. It then expects one line made of three
 * dot-separated numbers, a space and one word.
 */
package com.zalbenix.proiv.configserver;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BuildVersionTest {

    @Test
    public void mainPrintsTheBuildsVersionFromVersionProperties() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            BuildVersion.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().trim().matches("\\d+\\.\\d+\\.\\d+ \\w+"));
    }
}
