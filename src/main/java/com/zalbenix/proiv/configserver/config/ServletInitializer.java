/*
 * Lets the application boot when it is deployed as a WAR in a servlet container, by registering
 * ConfigServer as the Spring application source.
 */
package com.zalbenix.proiv.configserver.config;

import com.zalbenix.proiv.configserver.ConfigServer;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(ConfigServer.class);
    }
}
