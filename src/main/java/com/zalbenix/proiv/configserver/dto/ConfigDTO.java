package com.zalbenix.proiv.configserver.dto;

/**
 * A configuration name as listed to clients.
 */
public class ConfigDTO {
    private String id;

    public ConfigDTO(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
