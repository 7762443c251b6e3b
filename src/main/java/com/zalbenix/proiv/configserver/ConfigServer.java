/*
 * Starts the application as a Spring Boot config server with caching and scheduling enabled. Once
 * the bean is injected, afterPropertiesSet copies PROIV_CFG_HOME and app.home from the Spring
 * environment into JVM system properties. Before each value is stored, escaped spaces become plain
 * spaces and backslashes become forward slashes.
 */
package com.zalbenix.proiv.configserver;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.config.server.EnableConfigServer;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableConfigServer
@EnableCaching
@EnableScheduling
public class ConfigServer implements InitializingBean {

    public static final String PROIV_CFG_HOME = "PROIV_CFG_HOME";
    public static final String APP_HOME = "app.home";

    @Autowired
    private Environment environment;

    @Override
    public void afterPropertiesSet() {
        // app.home is read only when PROIV_CFG_HOME is present, and both values are normalised the
        // same way.
        if (environment != null && environment.containsProperty(PROIV_CFG_HOME)) {
            // The order of the replaces matters: escaped spaces are handled first. So C:\Program\
            // Files becomes C:/Program Files, where the reverse order would give C:/Program/
            // Files.
            String configHome = environment.getProperty(PROIV_CFG_HOME).replace("\\ ", " ").replace("\\", "/");
            System.getProperties().setProperty(PROIV_CFG_HOME, configHome);
            String appHome = environment.getProperty(APP_HOME).replace("\\ ", " ").replace("\\", "/");
            System.getProperties().setProperty(APP_HOME, appHome);
        }
    }
}
