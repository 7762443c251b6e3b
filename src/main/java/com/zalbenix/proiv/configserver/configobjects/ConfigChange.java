/*
 * Carries one content string, which only the constructor sets. The no-argument constructor leaves
 * it null.
 */
package com.zalbenix.proiv.configserver.configobjects;

public class ConfigChange {
    private String content;

    public ConfigChange() {
    }

    public ConfigChange(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
