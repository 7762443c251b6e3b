package com.zalbenix.proiv.configserver.websocket.messages;

import java.util.List;

/**
 * Tells the client what a deploy (deploy true) or an undeploy (deploy false) needs confirmed:
 * the dependent containers and, for a deploy, the port clashes.
 */
public class DeploymentCheckResponseMessage {
    private List<String> dependencies;
    private List<String> portClashes;
    private boolean deploy;
    private String configuration;
    private String container;

    public DeploymentCheckResponseMessage(List<String> dependencies, List<String> portClashes, boolean deploy, String configuration, String container) {
        this.dependencies = dependencies;
        this.portClashes = portClashes;
        this.deploy = deploy;
        this.configuration = configuration;
        this.container = container;
    }

    public DeploymentCheckResponseMessage(List<String> dependencies, boolean deploy, String configuration, String container) {
        this(dependencies, null, deploy, configuration, container);
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getPortClashes() {
        return portClashes;
    }

    public boolean isDeploy() {
        return deploy;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getContainer() {
        return container;
    }
}
