/*
 * Builds a version string from the classpath resource /version.properties as major.minor.build
 * followed by a space and the type, and falls back to fixed defaults when the resource is absent.
 * getVersion is a static shortcut that creates a new instance on each call, and main prints its
 * result.
 */
package com.zalbenix.proiv.configserver;

import java.io.InputStream;
import java.util.Properties;

public class BuildVersion {
    static final String MAJOR = "major";
    static final String MINOR = "minor";
    static final String BUILD = "build";
    static final String TYPE = "type";
    static final String DEFAULT_MAJOR = "9";
    static final String DEFAULT_MINOR = "X";
    static final String DEFAULT_BUILD = "X";
    static final String DEFAULT_TYPE = "DEV";

    public String getCurrentVersion() {
        InputStream propertiesStream = this.getClass().getResourceAsStream("/version.properties");
        if (propertiesStream != null) {
            Properties version = new Properties();
            // A load failure returns a fixed text rather than the defaults. A key missing from the
            // file appears as "null" in the result, because getProperty returns null for it.
            try (InputStream in = propertiesStream) {
                version.load(in);
            } catch (Exception e) {
                return "Undefined version";
            }

            return version.getProperty(MAJOR) + "." + version.getProperty(MINOR) + "." + version.getProperty(BUILD) + " " + version.getProperty(TYPE);
        }

        // With no resource on the classpath the result is "9.X.X DEV".
        return DEFAULT_MAJOR + "." + DEFAULT_MINOR + "." + DEFAULT_BUILD + " " + DEFAULT_TYPE;
    }

    public static final String getVersion() {
        return new BuildVersion().getCurrentVersion();
    }

    public static void main(String[] args) {
        System.out.println(getVersion());
    }
}
