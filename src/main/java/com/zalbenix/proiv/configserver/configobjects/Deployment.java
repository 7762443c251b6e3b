/*
 * Describes one deployment: its name, container, deployment time, flags, health status and a
 * free-form metadata map. The deployment time is stored as a string, either as given or formatted
 * from a LocalDateTime. The metadata map is created lazily, so getMetaData never returns null.
 */
package com.zalbenix.proiv.configserver.configobjects;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class Deployment {

    /**
     * Each instance holds this formatter, which is used only by setDeployedOn(LocalDateTime). It
     * produces year-month-day followed by 24-hour time to the second.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String name;
    private String container;
    private String deployedOn;
    private boolean autoHealth;
    private boolean dirty;
    private HealthCheckStatus healthCheckStatus;
    private Map<String, Object> metaData;

    public Deployment() {
    }

    public Deployment(String name, String container, String deployedOn, boolean autoHealth, HealthCheckStatus healthCheckStatus) {
        this.name = name;
        this.container = container;
        this.deployedOn = deployedOn;
        this.autoHealth = autoHealth;
        this.healthCheckStatus = healthCheckStatus;
    }

    /**
     * Leaves name and healthCheckStatus null. dirty stays false in every constructor until
     * setDirty is called.
     */
    public Deployment(String container, String deployedOn, boolean autoHealth) {
        this.container = container;
        this.deployedOn = deployedOn;
        this.autoHealth = autoHealth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getDeployedOn() {
        return deployedOn;
    }

    public void setDeployedOn(String deployedOn) {
        this.deployedOn = deployedOn;
    }

    /**
     * Overloads the String setter. The value is formatted immediately, so a null argument throws
     * rather than clearing the field.
     */
    public void setDeployedOn(LocalDateTime now) {
        this.deployedOn = now.format(formatter);
    }

    public boolean isAutoHealth() {
        return autoHealth;
    }

    public void setAutoHealth(boolean autoHealth) {
        this.autoHealth = autoHealth;
    }

    public HealthCheckStatus getHealthCheckStatus() {
        return healthCheckStatus;
    }

    public void setHealthCheckStatus(HealthCheckStatus healthCheckStatus) {
        this.healthCheckStatus = healthCheckStatus;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Creates the map on first access, so callers can put entries straight into it. The returned
     * map is the live field itself, so changes to it change this Deployment.
     */
    public Map<String, Object> getMetaData() {
        if (metaData == null) {
            metaData = new HashMap<>();
        }
        return metaData;
    }
}
