package com.zalbenix.proiv.configserver.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalbenix.proiv.configserver.configobjects.Container;
import com.zalbenix.proiv.configserver.configobjects.Deployment;
import com.zalbenix.proiv.configserver.configobjects.HealthCheckStatus;
import com.zalbenix.proiv.configserver.configobjects.ZBDConfig;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.ConfigParseException;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;
import org.springframework.web.util.UriUtils;

/**
 * Service to provide access to the ZBD file and perform any updates on the data.
 */
@Service
public class ZBDConfigService {

    /**
     * Static, so the logger is shared by every instance of the service.
     */
    private static final Logger log = LogManager.getLogger(ZBDConfigService.class);

    private static final String ZBD_CONFIG_FILE = "classpath:zbd.json";

    /**
     * Static, so all instances of the service share one cached config. It stays null until it is
     * first loaded from file or replaced by updateZBDConfig.
     */
    private static volatile ZBDConfig zbdConfig;

    private ObjectMapper objectMapper;

    private SimpMessagingTemplate template;

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Autowired
    public void setTemplate(SimpMessagingTemplate template) {
        this.template = template;
    }

    /**
     * Update the healthCheckStatus for the deployment of the defined container.
     * If the status has changed we need to notify the client.
     * 
     * @param deploymentName
     * @param containerName
     * @param healthCheckStatus
     */
    public void updateDeploymentHealthStatus(String deploymentName, String containerName, HealthCheckStatus healthCheckStatus) {
        // Takes the same monitor that updateZBDConfig re-enters. Container names match ignoring
        // case. Each match whose status changes rewrites the whole zbd.json and broadcasts the
        // full deployments map, so several matches in one list mean several writes and messages.
        // An unchanged status causes neither.
        synchronized (this) {
            final Map<String, List<Deployment>> deploymentsMap = zbdConfig.getDeployments();
            if (!deploymentsMap.isEmpty()) {
                final List<Deployment> deployments = deploymentsMap.get(deploymentName);
                if (deployments != null && !deployments.isEmpty()) {
                    for (Deployment deployment : deployments) {
                        if (containerName.equalsIgnoreCase(deployment.getContainer())) {
                            // A deployment with no status yet counts as changed.
                            if (deployment.getHealthCheckStatus() == null || !deployment.getHealthCheckStatus().equals(healthCheckStatus)) {
                                deployment.setHealthCheckStatus(healthCheckStatus);
                                updateZBDConfig(zbdConfig);

                                template.convertAndSend("/topic/deployments", deploymentsMap);
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateDeployments(Map<String, List<Deployment>> deployments) {
        synchronized (this) {
            zbdConfig.setDeployments(deployments);
            updateZBDConfig(zbdConfig);
        }
    }

    /**
     * Update the client's Alert count
     * @param count
     */
    public void updateAlertCount(int count) {
        template.convertAndSend("/topic/alertCount", count);
    }

    /**
     * Update the zbd.json file with the new ZBDConfig configuration passed in.
     * 
     * If null then we skip the attempt to write to file.
     * 
     * @param zbdConfigUpdate
     * @throws ConfigNotFoundException
     * @throws ConfigParseException
     */
    public void updateZBDConfig(ZBDConfig zbdConfigUpdate) throws ConfigNotFoundException, ConfigParseException {

        // A null update returns without touching the file or the cache.
        if (zbdConfigUpdate != null) {
            synchronized (this) {
                try {
                    File zbd = getConfigFile();

                    // If the file is not writable, nothing is written and no exception is raised.
                    // The finally below still replaces the cache, so memory and file can then
                    // differ.
                    if (Files.isWritable(zbd.toPath())) {
                        try {
                            log.debug("Updating config file: {}", zbd.getAbsolutePath());
                            objectMapper.writerWithDefaultPrettyPrinter().writeValue(zbd, zbdConfigUpdate);
                        } catch (IOException ioex) {
                            log.error("Failed to update ZBDConfig file: {}", ioex.getMessage());
                            throw new ConfigParseException(ioex.getMessage());
                        }
                    }
                } catch (FileNotFoundException fnfex) {
                    log.error("Failed to find ZBDConfig file: {}", fnfex.getMessage());
                    throw new ConfigNotFoundException(fnfex.getMessage());
                } finally {
                    // Make sure we keep the latest data even if we did not
                    // manage to write to a file.
                    zbdConfig = zbdConfigUpdate;
                }
            }
        }
    }

    /**
     * Get the ZBDConfig.
     * 
     * If there is no ZBDConfig populated then attempt to do so from the file.
     * 
     * @return zbdConfig
     * @throws ConfigNotFoundException
     * @throws ConfigParseException
     */
    public ZBDConfig getZBDConfig() throws ConfigNotFoundException, ConfigParseException {

        // This check is not synchronized. loadZBDConfig repeats it under the lock, so concurrent
        // first callers read the file once. If the file is not readable, null is returned and the
        // next call tries again.
        if (zbdConfig == null) {
            loadZBDConfig();
        }

        return zbdConfig;
    }

    /**
     * The ZBDConfig has not been populated so attempt to load the config from file.
     */
    private void loadZBDConfig() {
        synchronized (this) {
            if (zbdConfig == null) {
                try {
                    File zbd = getConfigFile();

                    if (Files.isReadable(zbd.toPath())) {
                        try {
                            log.info("Reading config file: {}", zbd.getAbsolutePath());
                            zbdConfig = objectMapper.readValue(zbd, ZBDConfig.class);
                        } catch (IOException ioex) {
                            throw new ConfigParseException(ioex.getMessage());
                        }
                    }
                } catch (FileNotFoundException fnfex) {
                    throw new ConfigNotFoundException(fnfex.getMessage());
                }
            }
        }
    }

    /**
     * Check in zbd.json to see if the container has auto healthcheck enabled or not.
     *
     * If the container is not found or is not in zbd.json then false.
     * 
     * @param containerName
     * @return boolean
     */
    protected boolean containerHasAutoHealthEnabled(String containerName) {

        // Reads the cached config directly without loading it, so getZBDConfig or an update must
        // have populated it first. The lookup uses the exact container name.
        final Container container = this.zbdConfig.getContainers().get(containerName);

        return container != null ? container.isAutoHealth() : false;
    }

    /**
     * Get a list of deployments from ZBD that has autoHealth enabled for the deployment and the container.
     *
     * @return deployments
     */
    public List<Deployment> getDeploymentsToHealthCheck() {

        final List<Deployment> deployments = new ArrayList<Deployment>();

        if (this.zbdConfig.getDeployments() != null) {
            for (Map.Entry<String, List<Deployment>> entry : this.zbdConfig.getDeployments().entrySet()) {
                String configuration = entry.getKey();

                for (Deployment deployment : entry.getValue()) {
                    // Deployments under the "application" key qualify on their own autoHealth flag
                    // alone. All others also need their container's autoHealth flag.
                    if (deployment.isAutoHealth() && (configuration.equals("application") || containerHasAutoHealthEnabled(deployment.getContainer()))) {
                        // Will need the deployment name when updating healthcheck
                        // status
                        deployment.setName(configuration);

                        // The list holds the cached Deployment objects themselves. The setName
                        // above therefore changes the shared config.
                        deployments.add(deployment);
                    }
                }
            }
        }

        return deployments;
    }

    /**
     * Get the zbd.json as a File type.
     * 
     * @throws FileNotFoundException
     * @return zbdFile
     */
    protected File getConfigFile() throws FileNotFoundException {
        return ResourceUtils.getFile(ZBD_CONFIG_FILE);
    }

    /**
     * Build the HealthCheck API url based on the container and deployment type.
     * This gives an endpoint that can be called to provide evidence that we are up.
     *
     * @param deployment
     * @param containerName
     * @param protocol
     * @return url
     */
    public String constructHealthCheckURL(String deployment, String containerName, String protocol) {

        final StringBuilder url = new StringBuilder(protocol.toLowerCase() + "://" + HealthCheckConstants.URL_SERVERNAME + ":" + getPort(containerName, protocol) + "/");

        // Container names match case-sensitively. Any other spelling falls through to the default
        // path.
        switch (containerName) {
            case "Analytics" :
                // The deployment name appears twice. For example, "dep" gives
                // ".../dep/proiv/ppm/rest/1/control/healthCheck/dep".
                url.append(deployment).append("/proiv/ppm/rest/1/control/healthCheck/" + deployment);
                break;
            case "Licensing" :
                url.append("licenceServer/rest/operations/healthCheck");
                break;
            case "Client" :
                // The client is different as we need to construct the URL with extra paths and pass the deployment name.
                url.append(deployment).append("/resourcepath/healthCheck/about_proiv");
                break;
            case "Application" :
                // Same as the default case.
                url.append(deployment).append("/healthCheck");
                break;
            case "System" :
                url.append("Lexicon/lexicon/healthCheck");
                break;
            default :
                url.append(deployment).append("/healthCheck");
        }

        String path = url.toString();

        try {
            // The whole URL is encoded as a path. Characters not allowed in a path, such as a
            // space in a deployment name, become percent escapes (" " to "%20"), while ':' and '/'
            // are kept.
            path = UriUtils.encodePath(path, "UTF-8");
        } catch (UnsupportedEncodingException ueex) {
            // Continue with the unencoded path rather than failing.
            log.error("Error encoding deployment url {}", ueex.getMessage(), ueex);
        }

        return path;
    }

    /**
     * <p>
     * Get the container configured port based on its HTTP/S protocol.
     * </p>
     *
     * <p>
     * Returns 0 if the container is unknown or the protocol is neither http nor https.
     * </p>
     *
     * @param containerName
     * @param protocol
     * @return Port number
     */
    private int getPort(String containerName, String protocol) {

        int port = 0;

        final Container container = this.zbdConfig.getContainers().get(containerName);

        if (container != null) {
            // The protocol is lowercased first, so "HTTP" and "http" both match.
            switch (protocol.toLowerCase()) {
                case "http" :
                    port = container.getHttpPort();
                    break;
                case "https" :
                    port = container.getHttpsPort();
                    break;
            }
        }

        return port;
    }

}
