package com.zalbenix.proiv.configserver.config;

import org.springframework.boot.env.YamlPropertySourceLoader;

/**
 * Reads the .json config files of PROIV_CFG_HOME for the native config backend; JSON is read as
 * YAML.
 */
public class JsonPropertySourceLoader extends YamlPropertySourceLoader {

    @Override
    public String[] getFileExtensions() {
        return new String[] {"json"};
    }
}
