package com.zalbenix.proiv.configserver.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalbenix.proiv.configserver.configobjects.Deployment;
import com.zalbenix.proiv.configserver.configobjects.ZBDConfig;
import com.zalbenix.proiv.configserver.deploy.Instance;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.ConfigParseException;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.upgrade.Upgrader;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9000to9001;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9001to9002;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9002to9003;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9003to9004;
import com.zalbenix.proiv.configserver.upgrade.Upgrader9004to9005;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

@Service
public class UpgraderService {

    private static final Logger log = LogManager.getLogger(UpgraderService.class);

    private static final String ZBD_CONFIG_FILE = "classpath:zbd.json";
    /**
     * A stored version equal to this is treated as having no version, just like a missing one.
     */
    private static final String DEFAULT_VERSION_NUMBER = "1.0.0.0";
    /**
     * Version given to configuration that has no usable version; it is the start version of the
     * first upgrader in the chain.
     */
    private static final String NULL_VERSION_NUMBER = "9.0.0.0";
    /**
     * Target version of the chain; a pass stops after the step whose end version equals it.
     */
    private static final String CURRENT_VERSION_NUMBER = "9.0.0.5";
    private static final int BASE_VERSION = 9;
    private static final String VERSION_NODE = "version";
    private static final String CONFIG = "config";
    private static final String CONFIG_NODE = "config";
    private static final String VERSION = "version";
    private static final String CONTEXT_EXTENSION = ".xml";
    private static final String BASE = "base";
    private static final String WEBAPPS_DIR = "webapps";
    private static final String OS_NAME = "os.name";
    private static final String WINDOWS = "windows";
    private static final String FILE_TYPE_PROPS = "properties";
    private static final String DOT = ".";
    private static final String CLIENT_CONTAINER = "Client";
    private static final String APPLICATION_CONTAINER = "Application";
    private static final String ANALYTICS_CONTAINER = "Analytics";
    private static final String SYSTEM_CONTAINER = "System";
    private static final String LICENSING_CONTAINER = "Licensing";
    private static final String VM_CONTAINER = "VirtualMachine";
    /**
     * The virtual machine config directory is named differently on Windows (WIN_CONFIG_DIR_PATH)
     * and on other systems (this value).
     */
    private static final String UNIX_CONFIG_DIR_PATH = "virtual_machine";
    private static final String WIN_CONFIG_DIR_PATH = "VirtualMachine";
    private static final String VM_CONFIG_DIR_PATH = "config";
    private static final String LICENSING_SERVICE_NAME = "LicenceServices";
    private static final String LICENSING_SERVER_XML = "licenceServer.xml";
    private static final String CLIENT_SERVICE_NAME = "ClientServices";
    private static final String APPLICATION_SERVICE_NAME = "ApplicationServices";
    private static final String ANALYTICS_SERVICE_NAME = "AnalyticServices";
    private static final String SYSTEM_SERVICE_NAME="SystemServices";
    private static final String DEFAULT_BASE = "base";
    public static final String DEFAULT_IDENTIFIER="application";
    public static final String DEFAULT_PROFILE="default";

    private DeployerService deployerService;

    private ObjectMapper objectMapper;

    private ConfigService configService;

    private ConfigFileService configFileService;

    private ZBDConfigService zbdConfigService;

    private String appDirectory;

    @Autowired
    public UpgraderService(DeployerService ds, ObjectMapper om, ConfigService cs, ConfigFileService cfs, ZBDConfigService zcs,
                           @Value("${app.home}") String ad) {
        this.deployerService = ds;
        this.objectMapper = om;
        this.configService = cs;
        this.configFileService = cfs;
        this.zbdConfigService = zcs;
        this.appDirectory = ad;
    }

    /**
     * Builds a new list on each call, in chain order: each step's start version is the previous
     * step's end version. Callers rely on this order to apply several steps in one pass, and the
     * chain reaches CURRENT_VERSION_NUMBER only if its last step ends there.
     */
    public List<Upgrader> getUpgraders() {
        List<Upgrader> upgraders = new ArrayList<>();
        upgraders.add(new Upgrader9000to9001(objectMapper,zbdConfigService));
        upgraders.add(new Upgrader9001to9002(objectMapper,zbdConfigService));
        upgraders.add(new Upgrader9002to9003(objectMapper,zbdConfigService));
        upgraders.add(new Upgrader9003to9004(objectMapper,zbdConfigService));
        upgraders.add(new Upgrader9004to9005(objectMapper,zbdConfigService));
        return upgraders;
    }

    public String getCurrentVersionNumber() {
        return CURRENT_VERSION_NUMBER;
    }

    public JsonNode updateVersionNumberIfMissing(String identifier, String profile, String rootObject) {
        JsonNode configuration;
        try {
            configuration = configFileService.getConfiguration(identifier, profile);
        } catch (Exception e) {
            log.error("upgrade check - Failed to read/parse config file[{}-{}]", identifier, profile);
            return null;
        }
        if (!configuration.get(rootObject).has(CONFIG)) {
            String jsonDefaultVersion = "{\"version\":\"" + NULL_VERSION_NUMBER + "\"}}";
            JsonNode versionNode = null;
            try {
                versionNode = objectMapper.readTree(jsonDefaultVersion);
            } catch (IOException e) {

            }
            ((ObjectNode) configuration.get(rootObject)).set(CONFIG, versionNode);
        }
        JsonNode configNode = configuration.get(rootObject).get(CONFIG);
        JsonNode configVersionNode = configNode.get(VERSION);
        if ( !configNode.has(VERSION)         ||
             configVersionNode.isNull()       ||
             configVersionNode.asText().equals(DEFAULT_VERSION_NUMBER)) {
            ((ObjectNode) configNode).put(VERSION, NULL_VERSION_NUMBER);
            configFileService.putConfiguration(identifier, profile, configuration);
        }
        return configuration;
    }

    /**
     * Upgrades each file in the hierarchy for identifier and profile on its own, and writes back
     * only the files that reach the current version. Returns true if at least one file was
     * upgraded and written.
     */
    public boolean performUpgrade(String identifier, String profile, String rootObject) {
        boolean upgraded = false;
        List<String> configHier = configService.getConfigHierarchy(identifier,profile);
        if (configHier.size()==0 && identifier.equals(DEFAULT_IDENTIFIER) && profile.equals(DEFAULT_PROFILE)) {
            configHier.add(DEFAULT_IDENTIFIER+"-"+DEFAULT_PROFILE);
            /*
            * NOTE: The default configuration file is optional.
            * Here, we ensure that if it exists, it is upgraded
             */
        }
        for (String config : configHier) {
            // Hierarchy entries have the form "identifier-profile", and a "base" identifier is
            // mapped back to "application"; for example "base-prod" is read as identifier
            // "application" with profile "prod".
            String[] splitConfig = config.split("-");
            String configIdentifier = splitConfig[0].equalsIgnoreCase(DEFAULT_BASE)?DEFAULT_IDENTIFIER:splitConfig[0];
            String configProfile = splitConfig[1];
            JsonNode configuration = updateVersionNumberIfMissing(configIdentifier,configProfile,rootObject);
            if (configuration==null) continue;
            String versionNo = configuration.get(rootObject).get(CONFIG).get(VERSION).asText();
            if (upgradeRequired(versionNo, CURRENT_VERSION_NUMBER)) {
                List<Upgrader> upgrades = getUpgraders();
                for (Upgrader upgrade : upgrades) {
                    if (configuration.get(rootObject).get(CONFIG).get(VERSION).asText().equals(upgrade.getStartVersionNumber())) {
                        configuration = upgrade.upgradeConfigs(configuration,configIdentifier,configProfile,rootObject);
                        if (upgrade.getEndVersionNumber().equals(getCurrentVersionNumber())) {
                            break;
                        }
                    }
                }
                // The file is written only if the result carries exactly the current version;
                // otherwise the error is logged and the file on disk keeps its earlier content,
                // apart from any version set by updateVersionNumberIfMissing.
                if (configuration == null || configuration.get(rootObject).get(CONFIG).get(VERSION).asText() == null || !configuration.get(rootObject).get(CONFIG).get(VERSION).asText().equals(getCurrentVersionNumber())) {
                    log.error("Error occurred during config upgrade {}-{}", configIdentifier, configProfile);
                } else {
                    configFileService.putConfiguration(configIdentifier, configProfile, configuration);
                    log.info("Upgrade of configuration file {}-{} applied to version number {}",configIdentifier, configProfile, getCurrentVersionNumber());
                    upgraded = true;
                }
            }
        }
        return upgraded;
   }

    public void upgradeZBDConfig() {
        ZBDConfig zbdConfig = getZBDConfig();
        String version = zbdConfig != null ? zbdConfig.getVersion() : null;
        // A blank version, or the literal text "null" in any case, is treated as unversioned,
        // 9.0.0.0.
        if (version == null || version.isEmpty() || version.equalsIgnoreCase("null")) {
            version = NULL_VERSION_NUMBER;
        }
        // The upgrade runs on the raw JSON tree read again from the file. The result is then bound
        // to ZBDConfig and must carry the current version before it is written.
        if (zbdConfig != null && upgradeRequired(version, getCurrentVersionNumber())) {
            JsonNode config = getZBDConfigJson();
            config = performUpgrade(config);
            zbdConfig = returnZBDConfig(config);
            if (zbdConfig == null || zbdConfig.getVersion() == null || !zbdConfig.getVersion().equals(getCurrentVersionNumber())) {
                log.error("Upgrade error - unable to read / parse ZBD config");
            } else {
                putZBDConfig(zbdConfig);
                log.info("ZBD config upgraded to: {}",getCurrentVersionNumber());
            }
        }
        // Redeploy runs whenever a config object is available, including when no upgrade was
        // needed. If binding after an upgrade returned null, nothing is redeployed.
        if (zbdConfig!=null) redeploy(zbdConfig);
    }

    /**
     * Returns null instead of throwing when the tree cannot be bound to ZBDConfig.
     */
    private ZBDConfig returnZBDConfig(JsonNode config){
        ZBDConfig zbdConfig = null;
        try {
            zbdConfig = objectMapper.convertValue(config, ZBDConfig.class);
        } catch ( IllegalArgumentException e) {
            log.error("Failed to read/parse ZBD config");
        }
        return zbdConfig;
    }

    /**
     * Single-pass chain walk like the one in the file upgrade, but it reads the version from the
     * top-level "version" field through getVersionNumber and calls upgradeZBD on each matching
     * step.
     */
    private JsonNode performUpgrade(JsonNode config) {
        List<Upgrader> upgrades = getUpgraders();
        for (Upgrader upgrade : upgrades) {
            if (getVersionNumber(config).equals(upgrade.getStartVersionNumber())) {
                config = upgrade.upgradeZBD(config);
                if (upgrade.getEndVersionNumber().equals(getCurrentVersionNumber())) {
                    break;
                }
            }
        }
        return config;
    }

    /**
     * Always redeploys the application virtual machine config first, then each configured
     * deployment whose expected file is missing. Every deploy failure is logged and skipped, so
     * one failure does not stop the rest.
     */
    protected void redeploy(ZBDConfig config) {
        Map<String, List<Deployment>> deployments = config.getDeployments();
        try {
            deployerService.deploy(new Instance(DEFAULT_IDENTIFIER), VM_CONTAINER);
            log.info("Config redeployed: {} ({})", DEFAULT_IDENTIFIER, VM_CONTAINER);
        } catch (DeploymentException dex) {
            log.error("Deployment failed", dex);
        } catch (Exception ex) {
            log.error("Failure deploying/updating deployment info", ex);
        }
        // Deployment files live beside the app directory: app.home "/opt/x/configserver" gives
        // appHome "/opt/x".
        String appHome = new File(appDirectory).getParent();
        deployments.forEach((configName, deploymentList) -> {
            Instance instance = new Instance(configName);
            for (Deployment deployment: deploymentList) {
                String container = deployment.getContainer();
                if (redeployRequired(instance,container,appHome)) {
                    try {
                        deployerService.deploy(instance, container);
                        log.info("Config redeployed: {} ({})", configName, deployment.getContainer());
                    } catch (DeploymentException dex) {
                        log.error("Deployment failed", dex);
                    } catch (Exception ex) {
                        log.error("Failure deploying/updating deployment info", ex);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when a path is known for the container and no file exists there; an
     * unknown container gives a null path and therefore false.
     */
    protected boolean redeployRequired(Instance instance, String container, String appHome) {
        if (instance.getIdentifier().equals(BASE) && container.equals(VM_CONTAINER)) return false;  //base/virtual_machine config file is not required for deployment
        String filePath = getTestFileLocation(instance,container,appHome);
        if (filePath != null && !(new File(filePath).exists())) {
            log.info("Redeploy required: File {} not found", filePath);
            return true;
        }
        return false;
    }

    /**
     * Expected deployment file per container. With instance config C, Client gives
     * appHome/ClientServices/webapps/C.xml. Licensing always gives
     * appHome/LicenceServices/webapps/licenceServer.xml. VirtualMachine gives
     * appHome/VirtualMachine/config/C.properties on Windows and
     * appHome/virtual_machine/config/C.properties elsewhere. Any unlisted container returns null.
     */
    protected String getTestFileLocation(Instance instance, String container, String appHome) {
        String filePath = appHome+ File.separator;
        String fileNamePart = File.separator+ WEBAPPS_DIR +File.separator+instance.getConfig()+CONTEXT_EXTENSION;
        switch (container) {
            case CLIENT_CONTAINER :
                return filePath+ CLIENT_SERVICE_NAME +fileNamePart;
            case APPLICATION_CONTAINER :
                return filePath+ APPLICATION_SERVICE_NAME +fileNamePart;
            case SYSTEM_CONTAINER :
                return filePath+ SYSTEM_SERVICE_NAME +fileNamePart;
            case ANALYTICS_CONTAINER :
                return filePath+ ANALYTICS_SERVICE_NAME +fileNamePart;
            case LICENSING_CONTAINER :
                return filePath+ LICENSING_SERVICE_NAME +File.separator+ WEBAPPS_DIR +File.separator+ LICENSING_SERVER_XML;
            case VM_CONTAINER :
                return filePath+(isWindowsOS()?WIN_CONFIG_DIR_PATH:UNIX_CONFIG_DIR_PATH)+File.separator+VM_CONFIG_DIR_PATH+File.separator+ instance.getConfig()+DOT+FILE_TYPE_PROPS;
            default: return null;
        }
    }

    /**
     * path() gives a missing node whose text is empty, and a JSON null gives the text "null", so
     * both an absent and a null version field become 9.0.0.0.
     */
    protected String getVersionNumber(JsonNode config) {
        String versionNumber = config.path(VERSION_NODE).asText();
        if (versionNumber == null || versionNumber.isEmpty() || versionNumber.equalsIgnoreCase("null")) {
            versionNumber = NULL_VERSION_NUMBER;
        }
        return versionNumber;
    }

    /**
     * ResourceUtils throws FileNotFoundException when the classpath resource cannot be resolved to
     * a file on the file system.
     */
    protected File getConfigFile() throws FileNotFoundException {
        return ResourceUtils.getFile(ZBD_CONFIG_FILE);
    }

    /**
     * Returns null when the file is missing, unreadable or unparsable; these cases are only
     * logged.
     */
    private JsonNode getZBDConfigJson() {
        JsonNode config = null;
        File file = null;
        synchronized (this) {
            try {
                file = getConfigFile();
                if (Files.isReadable(file.toPath())) {
                    try {
                        config = objectMapper.readTree(file);
                    } catch (IOException ioex) {
                        log.error("Failed to read/parse ZBD config file: {}", file.getAbsolutePath());
                    }
                }
            } catch (FileNotFoundException fnfex) {
                log.error("ZBD.json file was not found:");
            }
        }
        return config;
    }

    /**
     * Unlike getZBDConfigJson, this throws ConfigNotFoundException when the file is missing and
     * ConfigParseException when it cannot be parsed, but returns null when the file exists and is
     * not readable.
     */
    public ZBDConfig getZBDConfig() throws ConfigNotFoundException,ConfigParseException{
        ZBDConfig zbdConfig = null;
        synchronized (this) {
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
        return zbdConfig;
    }

    /**
     * Backs up the file before overwriting it; if the file is not writable, nothing is written and
     * nothing is logged.
     */
    private void putZBDConfig(ZBDConfig zbdConfig) {
        File file = null;
        synchronized (this) {
            try {
                file = getConfigFile();
                if (Files.isWritable(file.toPath())) {
                    configFileService.backupConfigFile(file);
                    try {
                        objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, zbdConfig);
                    } catch (IOException ioex) {
                        log.error("Failed to write ZBD config file: {}", file.getAbsolutePath());
                    }
                }
            } catch (FileNotFoundException fnfex) {
                log.error("ZBD.json file was not found:");
            }
        }
    }

    protected boolean upgradeRequired(String testVersionNumber, String referenceVersionNumber) {
        boolean result = false;
        if (!testVersionNumber.equalsIgnoreCase(referenceVersionNumber)) {
            int [] referenceVersionArray = Arrays.asList(referenceVersionNumber.split("\\.")).stream().map(String::trim).mapToInt(Integer::parseInt).toArray();
            int [] testVersionArray = Arrays.asList(testVersionNumber.split("\\.")).stream().map(String::trim).mapToInt(Integer::parseInt).toArray();
            if (referenceVersionArray.length != 4 || testVersionArray.length != 4) {
                log.error("Version numbers in unexpected format {}-{}",testVersionNumber,referenceVersionNumber);
                return false;
            }
            if (referenceVersionArray[0]==BASE_VERSION && testVersionArray[0]==BASE_VERSION) {    //check only the lowest level for this major version
                if (referenceVersionArray[3]>testVersionArray[3]) result=true;
            }
        }
        return result;
    }

    /**
     * Matches "windows" anywhere in the os.name property, ignoring case.
     */
    protected boolean isWindowsOS(){
        return System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH).contains(WINDOWS);
    }

}
