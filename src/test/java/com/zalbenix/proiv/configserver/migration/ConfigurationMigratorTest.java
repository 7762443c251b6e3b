/*
 * Drives ConfigurationMigrator through a temporary settings file, checking how values are typed,
 * how arrays are padded and that bad form data is refused.
 */
package com.zalbenix.proiv.configserver.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationMigratorTest {

    private String migrate(String formData, String settings) throws IOException, MigrationException {
        File file = File.createTempFile("settings", ".imp");
        // deleteOnExit removes the file only when the JVM ends.
        file.deleteOnExit();
        Files.write(file.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        ImportData importData = new ImportData();
        importData.setFormData(formData);
        return new ConfigurationMigrator().migrateAndImport(file, importData);
    }

    @Test
    public void arrayItemsAndTypedValuesAreSetAtTheirPaths() throws Exception {
        // Trace: list holds one item, so list[1] adds an object for y. list[0] keeps keep:1 and
        // only its name changes to z. -3 becomes a long, 1.5 a double and false a boolean, while
        // 007x stays text.
        String migrated = migrate("{\"a\":{\"list\":[{\"name\":\"x\",\"keep\":1}]}}",
                "a.list[1].name=y\na.list[0].name=z\na.count=-3\na.ratio=1.5\na.on=false\na.code=007x\n");
        assertEquals(new ObjectMapper().readTree(
                "{\"a\":{\"list\":[{\"name\":\"z\",\"keep\":1},{\"name\":\"y\"}],\"count\":-3,\"ratio\":1.5,\"on\":false,\"code\":\"007x\"}}"),
                new ObjectMapper().readTree(migrated));
    }

    @Test
    public void formDataThatIsNotAnObjectIsRefused() throws IOException {
        // [1] parses but is an array, and {not json does not parse; both must raise
        // MigrationException.
        for (String formData : new String[] {"[1]", "{not json"}) {
            try {
                migrate(formData, "a=1\n");
                fail(formData);
            } catch (MigrationException expected) {
                // refused
            }
        }
    }
}
