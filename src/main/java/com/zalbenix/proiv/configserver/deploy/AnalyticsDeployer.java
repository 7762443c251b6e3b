/*
 * Deploys analytics web apps through the shared web-app flow. It uses Analytics.war as the
 * template, AnalyticServices as the directory name and "analytics" as the application name for the
 * configuration lookup. It overrides the four-argument Jetty context writer so that its context
 * files use JETTY_CONTEXT_NO_TEMPDIR.
 */
package com.zalbenix.proiv.configserver.deploy;

import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.FileWriter;
import java.io.IOException;

public class AnalyticsDeployer extends AbstractWebAppDeployer {

    protected static final String APPLICATION = "analytics";
    protected static final String SERVICE_NAME = "AnalyticServices";
    protected static final String WAR_NAME = "Analytics.war";

    @Override
    public void init(ConfigService configService, String homeDirectory) throws DeploymentException {
        super.init(configService, homeDirectory, WAR_NAME, SERVICE_NAME);
    }

    @Override
    public void deploy(Instance instance) throws DeploymentException {
        super.deploy(instance, APPLICATION);
    }

    @Override
    protected void createJettyContextFile(String contextPath, String warPath, String destination, String tempDirectory) throws IOException {
        String context = String.format(JETTY_CONTEXT_NO_TEMPDIR, contextPath, warPath);
        try (FileWriter fw = new FileWriter(destination)) {
            fw.write(context);
            fw.flush();
        }
    }
}
