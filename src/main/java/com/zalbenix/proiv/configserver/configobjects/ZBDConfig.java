/*
 * Root bean that zbd.json binds to. The getters hand out the stored maps themselves, not copies,
 * so a caller that changes a returned map changes this config; the controller tests read
 * deployments this way after REST calls.
 */
package com.zalbenix.proiv.configserver.configobjects;

import java.util.List;
import java.util.Map;

/**
 * The contents of zbd.json: its version, the auto-health settings, the containers and the
 * deployments recorded per configuration.
 */
public class ZBDConfig {
    private String version;
    private AutoHealth autoHealth;
    private Map<String, Container> containers;
    /**
     * Keyed by configuration id, such as lexparent-child in the controller tests; each list holds
     * that configuration's Deployment entries.
     */
    private Map<String, List<Deployment>> deployments;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AutoHealth getAutoHealth() {
        return autoHealth;
    }

    public void setAutoHealth(AutoHealth autoHealth) {
        this.autoHealth = autoHealth;
    }

    public Map<String, Container> getContainers() {
        return containers;
    }

    public void setContainers(Map<String, Container> containers) {
        this.containers = containers;
    }

    public Map<String, List<Deployment>> getDeployments() {
        return deployments;
    }

    public void setDeployments(Map<String, List<Deployment>> deployments) {
        this.deployments = deployments;
    }
}
