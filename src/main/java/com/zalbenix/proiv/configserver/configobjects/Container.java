/*
 * Bean for one entry of the containers map in zbd.json. The two port properties use JSON names
 * from HealthCheckConstants instead of the field names, so changing those constants changes which
 * keys are read and written; autoHealth keeps its Java property name.
 */
package com.zalbenix.proiv.configserver.configobjects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckConstants;

/**
 * A container of the installation as kept in zbd.json, with the ports its health check calls.
 */
public class Container {
    private int httpPort;
    private int httpsPort;
    private boolean autoHealth;

    /**
     * The same annotation is on the getter and the setter, so reading and writing use the same
     * key.
     */
    @JsonProperty(HealthCheckConstants.CONFIG_CONTAINERS_HTTP)
    public int getHttpPort() {
        return httpPort;
    }

    @JsonProperty(HealthCheckConstants.CONFIG_CONTAINERS_HTTP)
    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    @JsonProperty(HealthCheckConstants.CONFIG_CONTAINERS_HTTPS)
    public int getHttpsPort() {
        return httpsPort;
    }

    @JsonProperty(HealthCheckConstants.CONFIG_CONTAINERS_HTTPS)
    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public boolean isAutoHealth() {
        return autoHealth;
    }

    public void setAutoHealth(boolean autoHealth) {
        this.autoHealth = autoHealth;
    }
}
