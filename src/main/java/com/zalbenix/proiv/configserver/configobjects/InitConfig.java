/*
 * A plain bean that groups containers, grouped deployments, health settings and host information
 * so they can be passed around as one object. Every field has a getter and setter and none is
 * initialised, so an unset field reads as null.
 */
package com.zalbenix.proiv.configserver.configobjects;

import java.util.List;
import java.util.Map;

public class InitConfig {
    private Map<String, Container> containers;
    /**
     * Each key maps to a list of Deployment records, so one key can hold several deployments.
     */
    private Map<String, List<Deployment>> deployed;
    /**
     * The values are typed as Object, so readers must cast them to whatever shape the filler
     * stored.
     */
    private Map<String, Object> healthCheckAlerts;
    private AutoHealth healthSettings;
    /**
     * Holds the list exactly as given to the setter, and the getter returns that same list.
     */
    private List<String> codePages;
    private String hostName;
    private String operatingSystem;
    private String buildVersion;

    public Map<String, Container> getContainers() {
        return containers;
    }

    public void setContainers(Map<String, Container> containers) {
        this.containers = containers;
    }

    public Map<String, List<Deployment>> getDeployed() {
        return deployed;
    }

    public void setDeployed(Map<String, List<Deployment>> deployed) {
        this.deployed = deployed;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public List<String> getCodePages() {
        return codePages;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setCodePages(List<String> codePages) {
        this.codePages = codePages;
    }

    public Map<String, Object> getHealthCheckAlerts() {
        return healthCheckAlerts;
    }

    public void setHealthCheckAlerts(Map<String, Object> healthCheckAlerts) {
        this.healthCheckAlerts = healthCheckAlerts;
    }

    public AutoHealth getHealthSettings() {
        return healthSettings;
    }

    public void setHealthSettings(AutoHealth healthSettings) {
        this.healthSettings = healthSettings;
    }
}
