/*
 * Runs the websocket side of a configuration server: it tracks which containers (Client,
 * Application, VirtualMachine) are deployed for each configuration and serves health-check alerts
 * and auto-health settings. Messages under /zbd reach the handlers below, and replies go to
 * subscribers through SimpMessagingTemplate or the @SendTo/@SendToUser return values. Deploy,
 * undeploy and redeploy run in two passes: an unconfirmed request checks dependencies (and port
 * clashes for deploys) and either acts at once or publishes a check to /topic/deploymentcheck; the
 * client then resends with the confirmed flag and the dependency list. Every deployment change
 * starts from the map built by getConfigurations, edits its Deployment lists, and ends in
 * updateDeployments, which saves the map and broadcasts it to /topic/deployments.
 */
package com.zalbenix.proiv.configserver.websocket;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.zalbenix.proiv.configserver.BuildVersion;
import com.zalbenix.proiv.configserver.configobjects.AutoHealth;
import com.zalbenix.proiv.configserver.configobjects.Container;
import com.zalbenix.proiv.configserver.configobjects.Deployment;
import com.zalbenix.proiv.configserver.configobjects.InitConfig;
import com.zalbenix.proiv.configserver.configobjects.ZBDConfig;
import com.zalbenix.proiv.configserver.deploy.ApplicationDeployer;
import com.zalbenix.proiv.configserver.deploy.Deployer;
import com.zalbenix.proiv.configserver.deploy.Instance;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.exceptions.HealthSettingsSaveException;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckPerformCheck;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckRecord;
import com.zalbenix.proiv.configserver.services.ConfigFileService;
import com.zalbenix.proiv.configserver.services.ConfigService;
import com.zalbenix.proiv.configserver.services.DeployerService;
import com.zalbenix.proiv.configserver.services.HealthCheckService;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;
import com.zalbenix.proiv.configserver.websocket.messages.DeployerMessage;
import com.zalbenix.proiv.configserver.websocket.messages.DeploymentCheckResponseMessage;
import com.zalbenix.proiv.configserver.websocket.messages.HealthCheckMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.stereotype.Controller;

@Controller
@MessageMapping("/zbd")
@SuppressWarnings("WeakerAccess")
public class ZBDController {

    private static final Logger log = LogManager.getLogger(ZBDController.class);
    // Various Strings
    protected static final String CLIENT = "Client";
    protected static final String APPLICATION = "Application";
    protected static final String VIRTUAL_MACHINE = "VirtualMachine";
    protected static final String AIX = "aix";
    protected static final String LINUX = "linux";
    protected static final String SOLARIS = "solaris";
    protected static final String SUN_OS = "sun os";
    protected static final String SUNOS = "sunos";
    protected static final String WIN = "win";
    protected static final String WINDOWS = "windows";
    protected static final String UNSUPPORTED = "unsupported";
    /**
     * Keys under which Application deployments keep their gateway ports in Deployment metadata;
     * checkForPortClashes reads them back with an int cast.
     */
    protected static final String GATEWAY_LISTEN_PORT = "gatewayListenPort";
    protected static final String GATEWAY_VM_PORT = "gatewayVMPort";
    protected static final String EMPTY_STRING = "";
    protected static final String DEFAULT = "Default";
    protected static final String OS_NAME = "os.name";
    protected static final String JSON = "json";
    protected static final String LOCALHOST = "localhost";
    protected static final String TOPIC_DEPLOYMENT = "/topic/deployments";
    protected static final String COLON = " : ";
    protected static final String GATEWAY_LISTEN_PORT_MATCHES_VALUE_IN = "Gateway Listen Port matches value in ";
    protected static final String GATEWAY_VIRTUAL_MACHINE_PORT_MATCHES_VALUE_IN = "Gateway Virtual Machine Port matches value in ";
    protected static final String APPLICATION_CONNECTOR = "applicationConnector";
    protected static final String GATEWAY = "gateway";
    protected static final String TOPIC_DEPLOYCHECK = "/topic/deploymentcheck";
    protected static final String PORT = "port";
    protected static final String VM = "vm";
    protected static final String PROIV = "proiv";
    // Service Classes
    private ConfigService configService;
    private ConfigFileService configFileService;
    private DeployerService deployerService;
    private ZBDConfigService zbdConfigService;
    private HealthCheckService healthCheckService;
    // SpringTemplates (for SocketSend)
    private SimpMessagingTemplate template;

    @Autowired
    public void setTemplate(SimpMessagingTemplate template) {
        this.template = template;
    }

    @Autowired
    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    @Autowired
    public void setConfigFileService(ConfigFileService configFileService) {
        this.configFileService = configFileService;
    }

    @Autowired
    public void setDeployerService(DeployerService deployerService) {
        this.deployerService = deployerService;
    }

    @Autowired
    public void setZbdConfigService(ZBDConfigService zbdConfigService) {
        this.zbdConfigService = zbdConfigService;
    }

    @Autowired
    public void setHealthCheckService(HealthCheckService healthCheckService) {
        this.healthCheckService = healthCheckService;
    }

    @SubscribeMapping("/init")
    public InitConfig init() {
        InitConfig initConfig = new InitConfig();
        initConfig.setDeployed(getConfigurations());
        initConfig.setContainers(zbdConfigService.getZBDConfig().getContainers());
        initConfig.setHostName(getHostName());
        initConfig.setOperatingSystem(getOS());
        initConfig.setCodePages(getCodePages());
        initConfig.setBuildVersion(getBuild());
        // Builds the first alert page through the same sort and paging code as the
        // /health/alertLines handler, so the initial view matches later refreshes.
        initConfig.setHealthCheckAlerts(updateAlertLines(new HealthCheckMessage(1, 10, "firstFailDate", true)));
        initConfig.setHealthSettings(zbdConfigService.getZBDConfig().getAutoHealth());
        return initConfig;
    }

    // region Add / Remove configurations
    public void removeConfiguration(List<String> instances) {
        Map<String, List<Deployment>> configurations = getConfigurations();
        for (String instance : instances) {
            Instance i = new Instance(instance);
            // Deployments are keyed by the instance's server-side identifier, not by the raw
            // string passed in.
            List<Deployment> deployments = configurations.get(i.getServerSideIdentifier());
            if (deployments != null && !deployments.isEmpty()) {
                for (Deployment deployed : deployments) {
                    deployerService.undeploy(i, deployed.getContainer());
                }
            }
            // Removed even when nothing was deployed, so the key disappears from the saved map in
            // every case.
            configurations.remove(i.getServerSideIdentifier());
        }
        updateDeployments(configurations);
    }

    public void publishAlertsChange() {
        // Sends only the current number of health-check records, not the records themselves.
        this.template.convertAndSend("/topic/alertCount", healthCheckService.getHealthCheckRecords().size());
    }

    /**
     * Registers each name with an empty deployment list under the string exactly as given; an
     * existing entry under the same key is replaced by that empty list.
     */
    public void addConfiguration(List<String> instances) {
        Map<String, List<Deployment>> configurations = getConfigurations();
        for (String instance : instances) {
            configurations.put(instance, new ArrayList<>());
        }
        updateDeployments(configurations);
    }
    // endregion

    // region Websocket Push to Client Methods
    private void publishDeploymentChange(Map<String, List<Deployment>> configurations) {
        this.template.convertAndSend(TOPIC_DEPLOYMENT, configurations);
    }

    public void publishDeploymentChange() {
        publishDeploymentChange(getConfigurations());
    }

    private void publishDeploymentCheck(DeploymentCheckResponseMessage responseMessage) {
        this.template.convertAndSend(TOPIC_DEPLOYCHECK, responseMessage);
    }
    // endregion

    // region Deploy Methods
    @MessageMapping("/deploy")
    public void deployCheck(DeployerMessage message) {
        Instance selectedInstance = new Instance(message.getConfiguration());
        String selectedContainer = message.getContainer();
        Map<String, List<Deployment>> deployedConfigs = getConfigurations();
        List<Deployment> deployments = deployedConfigs.get(selectedInstance.getServerSideIdentifier());
        if (!message.isConfirmed()) {
            List<String> dependencies = new ArrayList<>();
            // Left null when no port check runs (for example a VirtualMachine deploy), which the
            // empty test below treats like an empty list.
            List<String> portClashes = null;
            // check for dependencies or port clashes
            switch (selectedContainer) {
                case CLIENT:
                    // if no other containers deployed / client wont start without application server?
                    if (deployments.isEmpty() || isNotDeployed(deployments, APPLICATION)) {
                        // add Application (as dependency)
                        dependencies.add(APPLICATION);
                        // check for application connector port clashes
                        portClashes = checkForPortClashes(deployedConfigs, selectedInstance);
                    }
                    // if no other containers deployed / client wont start without a virtual machine?
                    if (deployments.isEmpty() || isNotDeployed(deployments, VIRTUAL_MACHINE)) {
                        // add virtual machine (as dependency)
                        dependencies.add(VIRTUAL_MACHINE);

                    }
                    break;
                case APPLICATION:
                    if (deployments.isEmpty() || isNotDeployed(deployments, VIRTUAL_MACHINE)) {
                        // add virtualMachine (as dependency)
                        dependencies.add(VIRTUAL_MACHINE);
                    }
                    // check for application connector port clashes
                    portClashes = checkForPortClashes(deployedConfigs, selectedInstance);
                    break;
            }
            if ((dependencies == null || dependencies.isEmpty()) && (portClashes == null || portClashes.isEmpty())) {
                try {
                    // The new Deployment is appended to the list held in deployedConfigs, so
                    // saving that map records it.
                    deployments.add(deploy(selectedInstance, selectedContainer));
                    updateDeployments(deployedConfigs);
                } catch (Exception e) {
                    template.convertAndSend("/queue/errors", e);
                    log.error("Deployment failed", e);
                }
            } else {
                // The true flag sets this check apart from the undeploy and redeploy checks, which
                // pass false; the client echoes the container and configuration back with the
                // confirmed flag.
                publishDeploymentCheck(new DeploymentCheckResponseMessage(dependencies, portClashes, true, selectedInstance.getConfig(), selectedContainer));
            }
        } else {
            try {
                List<String> dependencies = message.getDependencies();
                if (dependencies != null) {
                    // Dependencies are deployed before the selected container so that what it
                    // relies on is already running.
                    dependencies.forEach(dependency -> deployments.add(deploy(selectedInstance, dependency)));
                }
                deployments.add(deploy(selectedInstance, selectedContainer));
                deployedConfigs.put(selectedInstance.getServerSideIdentifier(), deployments);
                updateDeployments(deployedConfigs);
            } catch (Exception e) {
                template.convertAndSend("/queue/errors", e);
                log.error("Deployment failed", e);
            }
        }
    }

    /**
     * Compares the selected instance's connector ports with those of every other configuration
     * that has an Application deployed, and returns one readable message per match. The gateway
     * listen port is always compared; the gateway VM port only on Windows, since on other systems
     * neither side reads it and both stay 0. Example: if the selected instance listens on 8080 and
     * another Application's stored metadata also says 8080, one "Gateway Listen Port matches value
     * in ... : 8080" line is added.
     */
    private List<String> checkForPortClashes(Map<String, List<Deployment>> deployments, Instance selectedInstance) {
        ApplicationConnectorPorts ports = getInstanceApplicationPorts(selectedInstance);
        List<String> clashes = new ArrayList<>();
        boolean isWindows = WIN.equals(getOS());
        deployments.entrySet().stream()
                .filter(entry -> !entry.getKey().equalsIgnoreCase(selectedInstance.getServerSideIdentifier()))
                .filter(entry -> entry.getValue().stream().anyMatch(dep -> dep.getContainer().equals(APPLICATION)))
                .forEach(entry -> entry.getValue().stream()
                        .filter(containers -> containers.getContainer().equals(APPLICATION))
                        .forEach(container -> {
                            Map<String, Object> metaData = container.getMetaData();
                            Instance instance = new Instance(entry.getKey());
                            ApplicationConnectorPorts instancePorts;
                            // Stored metadata wins; the live configuration file is read only for
                            // Application deployments that never recorded their ports.
                            if (metaData.isEmpty()) {
                                // no stored metadata, so read the ports from the instance configuration
                                instancePorts = getInstanceApplicationPorts(instance);
                            } else {
                                // The unboxing cast needs an Integer under the key; the
                                // Windows-only VM port follows the same rule.
                                instancePorts = new ApplicationConnectorPorts((int) metaData.get(GATEWAY_LISTEN_PORT));
                                if (isWindows) {
                                    instancePorts.setGatewayVMPort((int) metaData.get(GATEWAY_VM_PORT));
                                }
                            }
                            if (ports.getGatewayListenPort() == instancePorts.getGatewayListenPort()) {
                                clashes.add(GATEWAY_LISTEN_PORT_MATCHES_VALUE_IN + instance.getConfig() + COLON + ports.getGatewayListenPort());
                            }
                            if (isWindows && ports.getGatewayVMPort() == instancePorts.getGatewayVMPort()) {
                                clashes.add(GATEWAY_VIRTUAL_MACHINE_PORT_MATCHES_VALUE_IN + instance.getConfig() + COLON + ports.getGatewayVMPort());
                            }
                        }));
        return clashes;
    }

    /**
     * Reads the instance's applicationConnector settings as JSON and takes
     * proiv.applicationConnector.gateway.port, plus gateway.vm.port on Windows. If the result is
     * not a JSON object, both ports stay at their default of 0.
     */
    protected ApplicationConnectorPorts getInstanceApplicationPorts(Instance i) {
        // instance configuration settings
        Any appConfiguration = JsonIterator.deserialize(configService.getFormattedAppConfig(i.getIdentifier(), i.getProfile(), APPLICATION_CONNECTOR, PROIV, JSON, EMPTY_STRING, configService));
        ApplicationConnectorPorts ports = new ApplicationConnectorPorts();
        if (appConfiguration != null && appConfiguration.valueType().equals(ValueType.OBJECT)) {
            ports.setGatewayListenPort(appConfiguration.get(PROIV, APPLICATION_CONNECTOR, GATEWAY, PORT).toInt());
            if (WIN.equals(getOS())) {
                ports.setGatewayVMPort(appConfiguration.get(PROIV, APPLICATION_CONNECTOR, GATEWAY, VM, PORT).toInt());
            }
        }
        return ports;
    }

    /**
     * Starts the container through deployerService and builds the Deployment record that is stored
     * for it, stamped with the current local time. Exceptions from the deployer pass through to
     * the caller's catch block.
     */
    private Deployment deploy(Instance selectedInstance, String selectedContainer) {
        Deployer deployer = deployerService.deploy(selectedInstance, selectedContainer);
        Deployment deployment = new Deployment();
        deployment.setContainer(selectedContainer);
        deployment.setDeployedOn(LocalDateTime.now());
        if (VIRTUAL_MACHINE.equals(selectedContainer)) {
            // VirtualMachine deployments always start with auto-health off, whatever the container
            // settings say.
            deployment.setAutoHealth(false);
        } else {
            ZBDConfig config = zbdConfigService.getZBDConfig();
            Map<String, Container> containers = config.getContainers();
            Container selected = containers.get(selectedContainer);
            // Copies the container-wide auto-health flag at deploy time; later toggles of the
            // container flag do not change deployments made before.
            deployment.setAutoHealth(selected.isAutoHealth()); // sets auto health configuration upon deployment
            if (APPLICATION.equals(selectedContainer)) {  // meta data is only used by Application so far
                // The cast assumes deployerService returns an ApplicationDeployer for the
                // Application container; its metadata supplies the ports that checkForPortClashes
                // reads later.
                deployment.getMetaData().putAll(((ApplicationDeployer) deployer).getMetaData());
            }
        }
        return deployment;
    }
    // endregion

    // region Undeploy Methods
    @MessageMapping("/undeploy")
    public void undeployCheck(DeployerMessage message) {
        Instance selectedInstance = new Instance(message.getConfiguration());
        String selectedContainer = message.getContainer();
        Map<String, List<Deployment>> configurations = getConfigurations();
        List<Deployment> deployments = configurations.get(selectedInstance.getServerSideIdentifier());
        if (deployments != null && isDeployed(deployments, selectedContainer)) {
            if (!message.isConfirmed()) {
                List<String> dependencies = getUndeployDependencies(deployments, selectedContainer);
                if (dependencies != null && !dependencies.isEmpty()) {
                    publishDeploymentCheck(new DeploymentCheckResponseMessage(dependencies, false, selectedInstance.getConfig(), selectedContainer));
                } else {
                    undeploy(selectedInstance, selectedContainer);
                    updateDeployments(configurations);
                }
            } else {
                List<String> dependencies = message.getDependencies();
                if (dependencies != null) {
                    dependencies.forEach(dependency -> undeploy(selectedInstance, dependency));
                }
                undeploy(selectedInstance, selectedContainer);
                updateDeployments(configurations);
            }
        }
    }

    /**
     * Works out which deployed containers would lose what they depend on: removing VirtualMachine
     * affects Application and Client, removing Application affects Client, and removing Client
     * affects nothing. An empty deployment list gives an empty result.
     */
    private List<String> getUndeployDependencies(List<Deployment> deployments, String selectedContainer) {
        List<String> dependencies = new ArrayList<>();
        if (!deployments.isEmpty()) {
            switch (selectedContainer) {
                case VIRTUAL_MACHINE:
                    // if Application is also deployed, add Application as dependency
                    if (isDeployed(deployments, APPLICATION)) {
                        dependencies.add(APPLICATION);
                    }
                    // if Client is also deployed, add Client as dependency too
                    if (isDeployed(deployments, CLIENT)) {
                        dependencies.add(CLIENT);
                    }
                    break;
                case APPLICATION:
                    // if client is not deployed, we're good to go, otherwise add Client as dependency
                    if (isDeployed(deployments, CLIENT)) {
                        dependencies.add(CLIENT);
                    }
                    break;
            }
        }
        return dependencies;
    }

    /**
     * Persists before publishing, so subscribers only see a map that has already been saved.
     */
    private void updateDeployments(Map<String, List<Deployment>> configurations) {
        zbdConfigService.updateDeployments(configurations);
        publishDeploymentChange(configurations);
    }

    private boolean isDeployed(List<Deployment> deployments, String container) {
        // Container names are matched case-sensitively here, while undeploy and the auto-health
        // and dirty lookups match ignoring case.
        return deployments.stream().anyMatch(dep -> dep.getContainer().equals(container));
    }

    private boolean isNotDeployed(List<Deployment> deployments, String container) {
        return deployments.stream().noneMatch(dep -> dep.getContainer().equals(container));
    }

    /**
     * Synchronized on the controller, so two undeploys never run at once. If the deployer throws
     * DeploymentException the list entry stays in place, because the removal comes after the call;
     * the message is logged at error level and the stack trace only at trace level.
     */
    private synchronized void undeploy(Instance selectedInstance, String container) {
        try {
            deployerService.undeploy(selectedInstance, container);
            // remove container from deployments list
            getConfigurations().get(selectedInstance.getServerSideIdentifier()).removeIf((Deployment d) -> d.getContainer().equalsIgnoreCase(container));
        } catch (DeploymentException dex) {
            log.error("Exception thrown when undeploying {}-{}: {}", selectedInstance.getConfig(), container, dex.getMessage());
            log.trace("Undeployment Exception", dex);
        }
    }
    // endregion

    // region Redeploy Methods
    @MessageMapping("/redeploy")
    public void redeployCheck(DeployerMessage message) {
        Instance selectedInstance = new Instance(message.getConfiguration());
        String selectedContainer = message.getContainer();
        Map<String, List<Deployment>> configurations = getConfigurations();
        List<Deployment> deployments = configurations.get(selectedInstance.getServerSideIdentifier());
        if (!message.isConfirmed()) {
            List<String> dependencies = getUndeployDependencies(deployments, selectedContainer);
            if (dependencies != null && !dependencies.isEmpty()) {
                // get undeploy dependencies, primarily so that we can warn the user if a container other
                // containers need to be undeployed prior to initiation of a redeploy
                publishDeploymentCheck(new DeploymentCheckResponseMessage(dependencies, false, selectedInstance.getConfig(), selectedContainer));
            } else {
                // the remaining containers will be undeployed and redeployed OR vice versa depending on which container requires a redeploy
                this.redeploy(selectedInstance, selectedContainer, message, configurations);
            }
        } else {
            List<String> dependencies = message.getDependencies();
            if (dependencies != null) {
                // user has confirmed, so just undeploy these dependencies
                dependencies.forEach(dependency -> undeploy(selectedInstance, dependency));
            }
            this.redeploy(selectedInstance, selectedContainer, message, configurations);
        }
    }

    /**
     * Undeploys the container, saves and broadcasts, then forces the confirmed flag and hands the
     * same message to deployCheck. That call rereads the configurations and deploys every
     * dependency in the message before the container, so containers undeployed as dependencies are
     * started again.
     */
    private void redeploy(Instance instance, String container, DeployerMessage message,
                          Map<String, List<Deployment>> configurations) {
        undeploy(instance, container);
        updateDeployments(configurations);
        message.setConfirmed(true); // now user has confirmed redeployment
        deployCheck(message); // just re-use deploy logic
    }
    // endregion

    @SuppressWarnings("unused")
    public void markDeploymentAsDirty(String configuration, String container) {
        String selectedConfiguration = (!configuration.equals("Base") && !configuration.startsWith("Base-")) ? configuration : configuration.replaceFirst("Base", "application"); // "Base" configs are stored as "application"
        if (selectedConfiguration.endsWith("-default")) { // client configs have a -default name
            // strip out the -default
            selectedConfiguration = selectedConfiguration.substring(0, selectedConfiguration.length() - 8);
        }
        Map<String, List<Deployment>> configurations = getConfigurations();
        List<Deployment> deployments = configurations.get(selectedConfiguration);
        if (deployments != null && !deployments.isEmpty()) {
            // Only the first deployment whose container matches, ignoring case, is marked.
            Optional<Deployment> deployed = deployments.stream().filter(d -> d.getContainer().equalsIgnoreCase(container)).findFirst();
            if (deployed.isPresent()) {
                deployed.get().setDirty(true);
                updateDeployments(configurations);
            }
        }
    }

    /* region Auto Health Toggle */
    @MessageMapping("/autohealth/config")
    @SendTo(TOPIC_DEPLOYMENT)
    public Map<String, List<Deployment>> toggleConfigAutoHealth(@Payload DeployerMessage message) {
        Map<String, List<Deployment>> configurations = getConfigurations();
        String selConfig = message.getConfiguration();
        String selectedConfiguration = (!selConfig.equals("Base") && !selConfig.startsWith("Base-")) ? selConfig : selConfig.replaceFirst("Base", "application"); // "Base" configs are stored as "application"
        String selectedContainer = message.getContainer();
        List<Deployment> deployments = configurations.get(selectedConfiguration);
        if (deployments != null && !deployments.isEmpty()) {
            Optional<Deployment> deployed = deployments.stream().filter(d -> d.getContainer().equalsIgnoreCase(selectedContainer)).findFirst();
            if (deployed.isPresent()) {
                deployed.get().setAutoHealth(!deployed.get().isAutoHealth());
                zbdConfigService.updateDeployments(configurations);
            }
        }
        return configurations;
    }

    @MessageMapping("/health/alertLines")
    @SendTo("/topic/alertLines")
    @SuppressWarnings("Duplicates")
    public Map<String, Object> updateAlertLines(@Payload HealthCheckMessage message) {
        Comparator<HealthCheckRecord> healthCheckRecordComparator;
        switch (message.getSortCol()) {
            case "firstFailDate":
                healthCheckRecordComparator = Comparator.comparingLong(HealthCheckRecord::getFirstFailDate);
                break;
            case "lastFailDate":
                healthCheckRecordComparator = Comparator.comparingLong(HealthCheckRecord::getLastFailDate);
                break;
            case "restoredDate":
                healthCheckRecordComparator = Comparator.comparingLong(HealthCheckRecord::getRestoredDate);
                break;
            case "component":
                healthCheckRecordComparator = Comparator.comparing(HealthCheckRecord::getComponent);
                break;
            case "failureMessage":
                healthCheckRecordComparator = Comparator.comparing(HealthCheckRecord::getFailureMsg);
                break;
            case "count":
                healthCheckRecordComparator = Comparator.comparingInt(HealthCheckRecord::getRepeatCount);
                break;
            case "deploymentId":
            default:
                healthCheckRecordComparator = Comparator.comparing(HealthCheckRecord::getDeploymentId);
        }
        if (!message.isSortAsc()) {
            healthCheckRecordComparator = healthCheckRecordComparator.reversed();
        }
        List<HealthCheckRecord> healthCheckRecords = healthCheckService.getHealthCheckRecords();
        healthCheckRecords.sort(healthCheckRecordComparator);
        int startRow = message.getStartRow() - 1;
        int numberOfRowsRequired = message.getRowsRequired();
        startRow = ((startRow <= healthCheckRecords.size()) && startRow >= 0) ? startRow : 0;
        int endRow = ((startRow + numberOfRowsRequired) > healthCheckRecords.size()) ? healthCheckRecords.size() : startRow + numberOfRowsRequired;
        Map<String, Object> responseObject = new HashMap<>();
        responseObject.put("lineTotal", healthCheckRecords.size());
        responseObject.put("lines", healthCheckRecords.subList(startRow, endRow));
        return responseObject;
    }
// endregion

// region Dismiss All Alerts
    @MessageMapping("/health/dismissAll")
    @SendTo("/topic/alertLines")
    public Map<String, Object> dismissAllAlerts() {
        healthCheckService.clearRecords(null);
        Map<String, Object> responseObject = new HashMap<>();
        responseObject.put("lineTotal", healthCheckService.getHealthCheckRecords().size());
        responseObject.put("lines", healthCheckService.getHealthCheckRecords());
        return responseObject;
    }
// endregion

// region Dismiss Alerts
    @MessageMapping("/health/dismiss")
    @SendTo("/topic/alertLines")
    public Map<String, Object> dismissAlerts(@Payload HealthCheckMessage message) {
        List<HealthCheckRecord> healthCheckRecords = healthCheckService.getHealthCheckRecords();
        if (!healthCheckRecords.isEmpty()) {
            List<String> rowIds = message.getRowsChecked();
            if (rowIds != null && !rowIds.isEmpty()) {
                List<HealthCheckRecord> toRemove = new ArrayList<>();
                for (HealthCheckRecord healthCheckRecord : healthCheckRecords) {
                    if (rowIds.contains(healthCheckRecord.getRowId())) {
                        toRemove.add(healthCheckRecord);
                    }
                }
                if (!toRemove.isEmpty()) {
                    healthCheckService.clearRecords(toRemove);
                }
            }
        }
        Map<String, Object> responseObject = new HashMap<>();
        responseObject.put("lineTotal", healthCheckService.getHealthCheckRecords().size());
        responseObject.put("lines", healthCheckService.getHealthCheckRecords());
        return responseObject;
    }
// endregion

// region AutoHeal Settings Updates
    @MessageMapping("/health/updateSettings")
    @SendTo("/topic/healthSettings")
    public AutoHealth setEmailSettings(@Payload HealthCheckMessage message) {
        try {
            ZBDConfig config = zbdConfigService.getZBDConfig();
            AutoHealth autoHealth = message.getHealthSettings();
            config.setAutoHealth(autoHealth);
            zbdConfigService.updateZBDConfig(config);
        } catch (Exception e) {
            throw new HealthSettingsSaveException("An error occur when trying to save settings.");
        }
        return zbdConfigService.getZBDConfig().getAutoHealth();
    }
    // endregion

    // region Container Auto Health
    @MessageMapping("/autohealth/container")
    @SendTo("/topic/containers")
    public Map<String, Container> toggleContainerAutoHealth(@Payload DeployerMessage message) {
        ZBDConfig config = zbdConfigService.getZBDConfig();
        Map<String, Container> containers = config.getContainers();
        Container toUpdate = containers.get(message.getContainer());
        toUpdate.setAutoHealth(!toUpdate.isAutoHealth());
        zbdConfigService.updateZBDConfig(config);
        return containers;
    }
    // endregion

    // region Health Checks
    @MessageMapping("/health/container")
    @SendToUser("/queue/healthcheck")
    public String performHealthCheck(@Payload DeployerMessage message) {
        String config = message.getConfiguration();
        String container = message.getContainer();
        String url = zbdConfigService.constructHealthCheckURL(config, container, "HTTP");
        return String.format("{ \"config\": \"%s\", \"container\": \"%s\", \"status\": \"%s\" }", config, container, new HealthCheckPerformCheck().performTest(url));
    }
    // endregion

    @MessageExceptionHandler
    @SendToUser("/queue/healtherrors")
    public HealthSettingsSaveException handleHealthException(HealthSettingsSaveException error) {
        return error;
    }

    @MessageExceptionHandler
    @SendToUser("/queue/errors")
    public Throwable handleException(Throwable exception) {
        return exception;
    }

    /**
     * Builds the deployment map from the stored deployments plus an empty list for each
     * configuration file not yet recorded, then copies it into a LinkedHashMap sorted by key
     * ignoring case. Example: keys "beta" and "Alpha" come out as Alpha, beta. The lists are the
     * same objects held in the map from getDeployments, not copies.
     */
    private Map<String, List<Deployment>> getConfigurations() {
        // read all configuration files
        List<String> configurations = configFileService.getAllConfigs();
        // get the deployed settings from the ZBD config
        Map<String, List<Deployment>> deployments = zbdConfigService.getZBDConfig().getDeployments();
        // add any newly found config files to the map (these are yet to be deployed)
        for (String config : configurations) {
            if (!deployments.containsKey(config)) {
                deployments.put(config, new ArrayList<>());
            }
        }
        // sort by name
        Comparator<Map.Entry<String, List<Deployment>>> nameComparator = (e1, e2) -> e1.getKey().toLowerCase().compareTo(e2.getKey().toLowerCase());
        // Map keys are unique, so the merge function passed to toMap is never called;
        // LinkedHashMap keeps the sorted order when the map is serialized.
        return deployments.entrySet().stream()
                .sorted(nameComparator)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * "Default" comes first, followed by every charset name the JVM supports, in the sorted order
     * of Charset.availableCharsets.
     */
    public List<String> getCodePages() {
        List<String> pages = new ArrayList<>();
        pages.add(DEFAULT);
        pages.addAll(Charset.availableCharsets().keySet());
        return pages;
    }

    public String getHostName() {
        try {
            // Falls back to "localhost" when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return LOCALHOST;
        }
    }

    /**
     * Maps os.name to one of the short OS tokens; the "win" result is what the port-clash code
     * tests for. Locale.ENGLISH keeps lower-casing stable in locales such as Turkish, where "AIX"
     * would otherwise not become "aix". Example: "SunOS" becomes "sunos" and maps to "solaris",
     * while "Mac OS X" matches nothing and stays "unsupported".
     */
    public String getOS() {
        String os = UNSUPPORTED;
        String osName = System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH);
        if (osName.contains(WINDOWS)) {
            os = WIN;
        } else if (osName.contains(LINUX)) {
            os = LINUX;
        } else if (osName.contains(AIX)) {
            os = AIX;
        } else if (osName.contains(SOLARIS) || osName.contains(SUNOS) || osName.contains(SUN_OS)) {
            os = SOLARIS;
        }
        return os;
    }

    public String getBuild() {
        return BuildVersion.getVersion();
    }

    @SuppressWarnings("WeakerAccess")
    class ApplicationConnectorPorts {

        private int gatewayListenPort;
        private int gatewayVMPort;

        public ApplicationConnectorPorts() {
        }

        public ApplicationConnectorPorts(int gatewayListenPort) {
            this.gatewayListenPort = gatewayListenPort;
        }

        public int getGatewayListenPort() {
            return gatewayListenPort;
        }

        public void setGatewayListenPort(int gatewayListenPort) {
            this.gatewayListenPort = gatewayListenPort;
        }

        public int getGatewayVMPort() {
            return gatewayVMPort;
        }

        public void setGatewayVMPort(int gatewayVMPort) {
            this.gatewayVMPort = gatewayVMPort;
        }
    }
}
