/*
 * Applies the lines of one settings file, in file order, to a parsed copy of the form data. A
 * later line wins over an earlier one and over what the form data held, and keys no line names are
 * kept. migrateAndImport checks the form data, skips blank and # lines and splits each line at its
 * first '='. setValue then walks or builds the key's path, and toJson picks the value's JSON type.
 */
package com.zalbenix.proiv.configserver.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Migrates a settings file of key=value lines, in the form getPropertiesString writes (dotted
 * keys, "[i]" for array items), into the form data: each value is set at its path, creating the
 * objects and array items on the way.
 */
public class ConfigurationMigrator {

    private static final String COMMENT = "#";
    private static final String EQUALS = "=";
    private static final String DOT_REGEX = "\\.";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * One dot-separated segment: a bracket-free name with an optional decimal index. list[1] gives
     * name list and index 1, while list[] and [1] do not match.
     */
    private static final Pattern SEGMENT = Pattern.compile("([^\\[\\]]+)(?:\\[(\\d+)\\])?");
    /**
     * Optional minus, digits, then an optional fraction: -3 and 1.5 match, while 007x, 1., +1 and
     * 1e5 do not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final ObjectMapper objectMapper = new ObjectMapper();

    public String migrateAndImport(File file, ImportData importData) throws MigrationException, IOException {
        JsonNode formData;
        try {
            formData = objectMapper.readTree(importData.getFormData());
        } catch (IOException ioex) {
            throw new MigrationException("Form data is not valid JSON: " + ioex.getMessage());
        }
        if (formData == null || !formData.isObject()) {
            throw new MigrationException("Form data is not a JSON object");
        }

        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String entry = line.trim();
            if (entry.isEmpty() || entry.startsWith(COMMENT)) {
                continue;
            }
            // Only the first '=' splits, so a value may itself contain '='. A line with no '='
            // (-1) or with an empty key (0) is refused.
            int separator = entry.indexOf(EQUALS);
            if (separator < 1) {
                throw new MigrationException("Not a key=value line: " + line);
            }
            setValue((ObjectNode) formData, entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
        }
        return objectMapper.writeValueAsString(formData);
    }

    private void setValue(ObjectNode root, String key, String value) throws MigrationException {
        // split drops trailing empty strings, so a.b. acts as a.b, while an empty inner segment
        // such as a..b fails the SEGMENT match.
        String[] segments = key.split(DOT_REGEX);
        ObjectNode node = root;
        for (int s = 0; s < segments.length; s++) {
            Matcher segment = SEGMENT.matcher(segments[s]);
            if (!segment.matches()) {
                throw new MigrationException("Invalid key: " + key);
            }
            String name = segment.group(1);
            boolean last = s == segments.length - 1;
            if (segment.group(2) == null) {
                if (last) {
                    node.set(name, toJson(value));
                } else {
                    JsonNode child = node.get(name);
                    // An existing child that is not an object is replaced by an empty object.
                    node = child != null && child.isObject() ? (ObjectNode) child : node.putObject(name);
                }
            } else {
                JsonNode array = node.get(name);
                ArrayNode items = array != null && array.isArray() ? (ArrayNode) array : node.putArray(name);
                int i = Integer.parseInt(segment.group(2));
                // Pads with empty objects up to the index: on a one-item array, list[1] adds one
                // object and list[3] adds three.
                while (items.size() <= i) {
                    items.addObject();
                }
                if (last) {
                    items.set(i, toJson(value));
                } else {
                    if (!items.get(i).isObject()) {
                        items.set(i, items.objectNode());
                    }
                    node = (ObjectNode) items.get(i);
                }
            }
        }
    }

    private JsonNode toJson(String value) {
        // Only exact lowercase true and false become booleans. Numbers with a fraction become
        // doubles and the rest become longs, so 007 becomes 7, and a value too large for a long
        // makes parseLong throw NumberFormatException.
        if (TRUE.equals(value) || FALSE.equals(value)) {
            return JsonNodeFactory.instance.booleanNode(Boolean.parseBoolean(value));
        }
        if (NUMBER.matcher(value).matches()) {
            return value.contains(".") ? JsonNodeFactory.instance.numberNode(Double.parseDouble(value))
                    : JsonNodeFactory.instance.numberNode(Long.parseLong(value));
        }
        return JsonNodeFactory.instance.textNode(value);
    }
}
