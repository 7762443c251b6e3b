/*
 * Deploys web-app instances by copying a template WAR, writing the instance's JSON configuration
 * into the copy and creating a Jetty context file that points at it. undeploy removes both files.
 * init must run before deploy or undeploy, because it sets the template path and creates the wars
 * and webapps directories under homeDirectory/serviceName. Every file path built from an
 * instance's config name goes through inside, which rejects any path that resolves outside its
 * directory.
 */
package com.zalbenix.proiv.configserver.deploy;

import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractWebAppDeployer extends AbstractDeployer {

    private static final Logger log = LogManager.getLogger(AbstractWebAppDeployer.class);

    private static final String FILE_TYPE = "json";
    private static final String WARS = "/wars/";
    private static final String WEBAPPS = "/webapps/";

    private File templateWAR;
    private File warsDirectory;
    private File webappsDirectory;
    private String tempDirectory;

    /**
     * TEMPLATE_DIRECTORY and warName are appended directly to homeDirectory, so TEMPLATE_DIRECTORY
     * must supply any separators. An IOException while creating the directories becomes a
     * DeploymentException.
     */
    public void init(ConfigService configService, String homeDirectory, String warName, String serviceName) throws DeploymentException {
        setConfigService(configService);
        log.debug("Initialising deployer[{}] with homeDirectory {}", configService, homeDirectory);

        templateWAR = new File(homeDirectory + TEMPLATE_DIRECTORY + warName);
        try {
            warsDirectory = createDirectoryIfNonExistant(homeDirectory + File.separator + serviceName + WARS);
            webappsDirectory = createDirectoryIfNonExistant(homeDirectory + "/" + serviceName + WEBAPPS);
        } catch (IOException ioex) {
            log.error("Failed to create wars/webapps directory - {}", ioex.getMessage());
            throw new DeploymentException("Unable to create required directories: " + ioex.getMessage());
        }

        // Only a path string is built here; the temp directory is not created.
        tempDirectory = homeDirectory + File.separator + serviceName + File.separator + TEMP_DIR;
    }

    public void deploy(Instance instance, String application) throws DeploymentException {
        log.debug("Attempting to deploy {}", instance.getConfig());
        File newWar = null;
        try {
            // The configuration is fetched as JSON for the instance's name, profile and
            // application. It then passes through the processConfiguration hook, keyed by the
            // config name.
            String configuration = processConfiguration(instance.getConfig(), getInstanceConfiguration(instance.getName(), instance.getProfile(), application, FILE_TYPE));

            // For config name app1 the WAR is <wars>/app1 plus WAR_EXTENSION. A name such as ../x
            // resolves outside wars, so inside throws before any file is written.
            File warTarget = inside(warsDirectory, new File(warsDirectory.getAbsolutePath() + "/" + instance.getConfig() + WAR_EXTENSION));
            String contextDestination = webappsDirectory + "/" + instance.getConfig() + CONTEXT_EXTENSION;
            // This call only validates the context path; its result is discarded because
            // contextDestination is kept as a string.
            inside(webappsDirectory, new File(contextDestination));

            // newWar is set only after both paths pass validation, so the catch deletes a WAR only
            // once copying may have started.
            newWar = warTarget;
            copyFile(templateWAR, newWar);
            updateWarFile(newWar, configuration);

            // Both values are XML-escaped before they go into the context file, so names
            // containing & or < keep the file well-formed.
            createJettyContextFile(StringEscapeUtils.escapeXml10(instance.getConfig()), StringEscapeUtils.escapeXml10(newWar.getAbsolutePath()),
                    contextDestination, tempDirectory);
        } catch (IOException ex) {
            // Only IOException is caught here. A DeploymentException from inside propagates
            // unchanged, before any file exists.
            log.error("Failed to deploy application: {}", ex.getMessage());

            if (newWar != null) {
                newWar.delete();
            }

            throw new DeploymentException(ex.getMessage());
        }
    }

    @Override
    public void undeploy(Instance instance) {
        File contextFile = inside(webappsDirectory, new File(webappsDirectory + "/" + instance.getConfig() + CONTEXT_EXTENSION));
        // For the DEFAULT profile, a missing file named after the config falls back to one named
        // after the identifier. The same fallback is applied to the WAR below.
        if (!contextFile.exists() && instance.getProfile().equals(DEFAULT)) {
            contextFile = inside(webappsDirectory, new File(webappsDirectory + "/" + instance.getIdentifier() + CONTEXT_EXTENSION));
        }
        // A missing file is reported as a DeploymentException that names the path. The context
        // file is deleted first, so if it is missing the WAR stays in place.
        try {
            deleteFile(contextFile);
        } catch (FileNotFoundException ex) {
            throw new DeploymentException("Could not find context file [" + contextFile.getAbsolutePath() + "]");
        }

        File warFile = inside(warsDirectory, new File(warsDirectory + "/" + instance.getConfig() + WAR_EXTENSION));
        if (!warFile.exists() && instance.getProfile().equals(DEFAULT)) {
            warFile = inside(warsDirectory, new File(warsDirectory + "/" + instance.getIdentifier() + WAR_EXTENSION));
        }
        try {
            deleteFile(warFile);
        } catch (FileNotFoundException ex) {
            throw new DeploymentException("Could not find WAR file [" + warFile.getAbsolutePath() + "]");
        }
    }

    /**
     * Both paths are canonicalised before comparing, which resolves .. segments and symbolic
     * links, so wars/../other fails the startsWith test. The directory itself is also rejected.
     * The file is returned as passed in, not in its canonical form.
     */
    private File inside(File directory, File file) throws DeploymentException {
        try {
            Path base = directory.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            if (target.startsWith(base) && !target.equals(base)) {
                return file;
            }
        } catch (IOException ex) {
            throw new DeploymentException(ex.getMessage());
        }
        throw new DeploymentException("Invalid instance configuration name [" + file.getName() + "]");
    }
}
