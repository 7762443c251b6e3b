/*
 * Bean that a client's deploy request binds to by property name. The controller test sends
 * configuration, container and confirmed, and any field a message omits stays null or false.
 */
package com.zalbenix.proiv.configserver.websocket.messages;

import java.util.List;

/**
 * A client's request to act on one container of a configuration, with the dependencies it has
 * confirmed.
 */
public class DeployerMessage {
    private String configuration;
    private String container;
    /**
     * False unless the message sets it to true.
     */
    private boolean confirmed;
    /**
     * Null when the message carries no dependencies key; nothing here copies or checks the list.
     */
    private List<String> dependencies;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<String> dependencies) {
        this.dependencies = dependencies;
    }
}
