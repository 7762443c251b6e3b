package com.zalbenix.proiv.configserver.services;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonDiff;
import com.flipkart.zjsonpatch.JsonPatch;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.flattener.JsonifyLinkedHashMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.zalbenix.proiv.configserver.dto.ConfigDTO;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotModifiedException;
import com.zalbenix.proiv.configserver.exceptions.ConfigParseException;
import com.zalbenix.proiv.configserver.exceptions.InvalidConfigNameException;
import com.zalbenix.proiv.configserver.exceptions.ProfileNotCopiedException;
import com.zalbenix.proiv.configserver.websocket.ZBDController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cloud.config.server.environment.EnvironmentController;
import org.springframework.stereotype.Service;

/**
 * Service to retrieve configurations, with caching, and perform post retrieval related functions
 */
@Service
public class ConfigService {

    private static final Logger log = LogManager.getLogger(ConfigService.class); //NOSONAR
    private static final String ADD = "add";
    private static final String ALERT_TYPE = "/alertType";
    private static final String APPLICATION = "application";
    private static final String APPLICATION_CONNECTOR = "applicationConnector";
    private static final String APPLICATION_DASH = "application-";
    private static final String APPLICATION_DEFAULT = "application-default";
    private static final String AURORA = "aurora";
    private static final String BASE = "base";
    private static final String BASE_DEFAULT = "base-default";
    private static final String CLIENT_CONNECTOR = "clientConnector";
    private static final String CONFIG = "config";
    private static final String CONFIG_NODE = "config";
    private static final String CREATED = "created";
    private static final String DATA_TYPE = "/dataType";
    private static final String DATE_FORMAT_PATTERN = "E, dd MMM yyyy HH:mm:ss z";
    private static final String DEFAULT = "default";
    private static final String DELETE = "delete";
    private static final String DOT_REGEX = "\\.";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String EMPTY_OBJECT = "{}";
    private static final String EMPTY_STRING = "";
    private static final String EQUALS = "=";
    private static final String FIELD_META = "fieldMeta";
    private static final String FORWARD_SLASH = "/";
    private static final String GATEWAY = "gateway";
    private static final String GATEWAY_PORT_SETTING = "/gateway/port";
    private static final String HOST = "host";
    private static final String HYPHEN = "-";
    private static final String ID = "id";
    private static final String INTERACTIVE = "interactive";
    private static final String INTERACTIVE_CONNECTIONS = "interactiveConnections";
    private static final String INTERACTIVE_SECURE_PORT_SETTING = "/interactive/secure/port";
    private static final String JSON = "json";
    private static final String JSON_ROOT = "{ \"%s\": {} }";
    private static final String LEXICON = "lexicon";
    private static final String LISTENER = "listener";
    private static final String NETWORK = "network";
    private static final String NUMBERS_REGEX = "\\d*";
    private static final String OP = "op";
    private static final String OS_NAME = "os.name";
    private static final String PATH = "path";
    private static final String PORT = "port";
    private static final String PROIV = "proiv";
    private static final String REMOVE = "remove";
    private static final String REPLACE = "replace";
    private static final String ROOT = "root_";
    private static final String SECURE = "secure";
    private static final String SOAP_SERVICES = "soapServices";
    private static final String SOAP_SERVICES_FUNCTIONS = "functions";
    private static final String TASK = "task";
    private static final String TASK_PORT_SETTING = "/task/port";
    private static final String UNDERSCORE = "_";
    private static final String UNIX_VIRTUAL_MACHINE_DIR = "virtual_machine";
    private static final String VALUE = "value";
    private static final String VERSION = "version";
    private static final String VIRTUAL_MACHINE = "virtualMachine";
    private static final String VM = "vm";
    private static final String WEB_SERVICES = "webServices";
    private static final String WEB_SERVICES_ALERTS = "proiv/applicationConnector/webServices/alerts/";
    private static final String WEB_SERVICES_SOAP_SERVICES = "proiv/applicationConnector/webServices/soapServices";
    private static final String WINDOWS = "windows";

    protected static final String FORM_DATA = "formData";
    protected static final String RESET_FIELDS = "resetFields";
    protected static final String DEPLOYMENT = "deployment";

    private CacheEvictionService cacheEvictionService;
    private ConfigFileService configFileService;
    private EnvironmentController environmentController;
    private ObjectMapper objectMapper;
    private ZBDController zbdController;
    private UpgraderService upgraderService;
    private String systemServicesHomeDir;   //NOSONAR

    /**
     * The two maps are created on first access, so the getters never return null.
     */
    public static class FieldMetaMaps {
        Map<String, FieldParentAndValue> parentValueMap;
        Map<String, FieldParentAndValue> matchedValueMap;

        public Map<String, FieldParentAndValue> getParentValueMap() {
            if (parentValueMap == null) {
                parentValueMap = new HashMap<>();
            }
            return parentValueMap;
        }

        public Map<String, FieldParentAndValue> getMatchedValueMap() {
            if (matchedValueMap == null) {
                matchedValueMap = new HashMap<>();
            }
            return matchedValueMap;
        }
    }

    /**
     * owned is set when the edited config's own file sets the field, rather than only inheriting
     * it.
     */
    public static class FieldParentAndValue {
        private String parent;
        private Object value;
        private boolean owned = false;

        public FieldParentAndValue(String parent, Object value) {
            this.parent = parent;
            this.value = value;
        }

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public boolean isOwned() {
            return owned;
        }

        public void setOwned(boolean owned) {
            this.owned = owned;
        }
    }

    /**
     * path has no leading slash. patch is a single JSON Patch operation for that path.
     */
    public static class JsonPathAndPatch {
        private String path;
        private JsonNode patch;

        protected JsonPathAndPatch(String path, JsonNode patch) {
            this.path = path;
            this.patch = patch;
        }

        protected String getPath() {
            return path;
        }

        protected JsonNode getPatch() {
            return patch;
        }
    }

    @Autowired
    public void setSystemServicesHomeDir(@Value("${app.home}") String systemServicesHomeDir) {
        this.systemServicesHomeDir = systemServicesHomeDir;
    }

    @Autowired
    public void setEnvironmentController(EnvironmentController environmentController) {
        this.environmentController = environmentController;
    }

    @Autowired
    public void setZBDController(ZBDController zbdController) {
        this.zbdController = zbdController;
    }

    @Autowired
    public void setConfigFileService(ConfigFileService configFileService) {
        this.configFileService = configFileService;
    }

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Autowired
    public void setCacheEvictionService(CacheEvictionService cacheEvictionService) {
        this.cacheEvictionService = cacheEvictionService;
    }

    @Autowired
    public void setUpgraderService(UpgraderService upgraderService) {
        this.upgraderService = upgraderService;
    }

    /**
     * Runs once after the setters have injected the services, so the ZBD config is upgraded before
     * any request.
     */
    @PostConstruct
    public void init() {
        upgraderService.upgradeZBDConfig();
    }

    /**
     * Get the full instance configuration, i.e. the whole configuration for an instance.
     * This is a cacheable method allowing the results to be reused to provide specific parts of the configuration, making different ZBD collections and so on.
     * @param identifier    instance identifier
     * @param profile       instance profile
     * @return              String   retrieved json content
     */
    @Cacheable(cacheNames="fullconfigs", key="{#identifier,#profile}", sync = true)
    public String getInstanceConfig(String identifier, String profile) throws Exception { //NOSONAR
        // The cache key is [identifier, profile]. It is registered before the load so the eviction
        // service can drop it later.
        cacheEvictionService.addKeyToList(Arrays.asList(identifier, profile));
        return environmentController.labelledJsonProperties(identifier, profile, null, false).getBody();
    }

    /**
     * Get the configuration of one application within an instance, wrapped in its root object together with the config node.
     * This is a cacheable method.
     * @param identifier    instance identifier
     * @param profile       instance profile
     * @param application   the required application name
     * @param rootObject    the root object under which the required object is found
     * @param cache         the proxied service used for cached calls
     * @return              the application configuration; ConfigNotFoundException is thrown if it cannot be found
     */
    @Cacheable(cacheNames="appconfigs", key="{#identifier,#profile,#application,#rootObject}", sync = true)
    public Any getAppConfig(String identifier, String profile, String application, String rootObject, ConfigService cache) {
        // Builds {rootObject: {config: ..., application: ...}} from the cached full config. The
        // cache argument must be the Spring proxy, because calls on this bypass caching. sync=true
        // makes concurrent callers for one key wait for a single load.
        String fullJson;
        try {
            fullJson = cache.getInstanceConfig(identifier, profile);
            log.trace("Got config: {}", fullJson);
        } catch (Exception ex) {
            log.error("Exception thrown getting full config for {}-{}", identifier, profile);
            throw new ConfigNotFoundException("Failed to get full config: " + ex.getMessage());
        }
        if (fullJson!=null && !fullJson.isEmpty()) {

            // When an upgrade was applied, both cache levels for this key are evicted and the full
            // config is loaded again, so the upgraded file is what gets cached.
            if (upgraderService.performUpgrade(identifier, profile, rootObject)) {
                cacheEvictionService.evict(identifier, profile, application, rootObject);
                try {
                    fullJson = cache.getInstanceConfig(identifier, profile);
                } catch (Exception ex) {
                    log.error("Exception thrown getting full upgraded config for {}-{}", identifier, profile);
                    throw new ConfigNotFoundException("Failed to get full upgraded config: " + ex.getMessage());
                }
            }

            // The key is registered with the eviction service so that later saves can evict it.
            cacheEvictionService.addKeyToList(Arrays.asList(identifier, profile, application, rootObject));
            Any baseNode = JsonIterator.deserialize(fullJson);
            Any rootNode = baseNode.get(rootObject);
            if (rootNode.valueType() == ValueType.OBJECT) {
                // With rootObject "proiv" this parses { "proiv": {} }. rootObject is inserted into
                // the JSON text unescaped.
                Any appConfig = JsonIterator.deserialize(String.format(JSON_ROOT, rootObject));
                Any appConfigRoot = appConfig.asMap().get(rootObject);
                appConfigRoot.asMap().put(CONFIG, rootNode.get(CONFIG));
                if (rootNode.get(application).valueType() != ValueType.INVALID) {
                    if (CLIENT_CONNECTOR.equals(application)) {
                        // if there are any ports at application level that need to be propagated elsewhere in the config, these must be done here
                        // VM interactive secure port
                        Any vmPort = rootNode.get(VIRTUAL_MACHINE, NETWORK, LISTENER, INTERACTIVE, SECURE, PORT);
                        // Every interactive connection is given this server's host name. When the
                        // VM secure listener port is set, it is also given that port. These writes
                        // go to the freshly parsed full config before the application node is
                        // copied into the result.
                        Any interactiveConnections = rootNode.get(CLIENT_CONNECTOR, INTERACTIVE_CONNECTIONS);
                        if (interactiveConnections.valueType() == ValueType.ARRAY) {
                            List<Any> connectionList = interactiveConnections.asList();
                            for (Any connection : connectionList) {
                                connection.asMap().put(HOST, Any.wrap(getHostName()));
                                if (vmPort.valueType() != ValueType.INVALID) {
                                    connection.asMap().put(PORT, Any.wrap(vmPort.toInt()));
                                }
                            }
                        }

                        // Aurora gateway port
                        Any gwPort = rootNode.get(APPLICATION_CONNECTOR, GATEWAY, PORT);
                        // The gateway port under applicationConnector is copied into the
                        // clientConnector's aurora gateway.
                        if (gwPort.valueType() != ValueType.INVALID) {
                            Any gateway = rootNode.get(CLIENT_CONNECTOR, AURORA, GATEWAY);
                            gateway.asMap().put(PORT, Any.wrap(gwPort.toInt()));
                        }
                    } else if (APPLICATION_CONNECTOR.equals(application)) {
                        // VM task port
                        Any taskPort = rootNode.get(VIRTUAL_MACHINE, NETWORK, LISTENER, TASK, PORT);
                        // The VM task port overrides applicationConnector.gateway.vm.port.
                        if (taskPort.valueType() != ValueType.INVALID) {
                            rootNode.get(APPLICATION_CONNECTOR, GATEWAY, VM).asMap().put(PORT, Any.wrap(taskPort.toInt()));
                        }
                    }
                    appConfigRoot.asMap().put(application, rootNode.get(application));
                    return appConfig;
                } else {
                    log.error("Application[{}] not found in full config", application);
                    throw new ConfigNotFoundException("Specified application not found in this identifier/profile");
                }
            } else {
                log.error("Root Node[{}] not found in full config", rootObject);
                throw new ConfigNotFoundException("Specified root node not found in this identifier/profile");
            }
        } else {
            log.error("Failed to get config for {}-{}", identifier, profile);
            throw new ConfigNotFoundException("Specified identifier/profile not found");
        }
    }

    /**
     * version is the client's config version. If it equals the server's config.version,
     * ConfigNotModifiedException is thrown instead of content. Any format other than "json" gives
     * properties text.
     */
    public String getFormattedAppConfig(String identifier, String profile, String application, String rootObject, String format, String version, ConfigService cache) {
        Any app = cache.getAppConfig(identifier, profile, application, rootObject, cache);
        if (version != null) {
            Any configNode = app.get(rootObject).get(CONFIG);
            Any configVersion = configNode.get(VERSION);
            log.debug("Server version = {}. Client version = {}", version, configVersion);
            if (version.equals(configVersion.toString())) {
                log.info("App config version is same on client and server");
                throw new ConfigNotModifiedException("Versions match");
            }
        }
        log.debug("Returning config as {}", format.toLowerCase());
        return JSON.equalsIgnoreCase(format) ? JsonStream.serialize(app) : getPropertiesString(app.asMap());
    }

    /**
     * Lists the configs that feed the given one, from most general to most specific. The last
     * entry is the config itself. ("inst","prod") gives [application-default, inst-default,
     * application-prod, inst-prod]. ("application","prod") gives [application-default,
     * application-prod]. ("inst","default") gives [application-default, inst-default].
     * ("application","default") gives an empty list. Comparisons ignore case.
     */
    protected List<String> getConfigHierarchy(String identifier, String profile) {
        List<String> instances = new ArrayList<>();
        if (!APPLICATION.equalsIgnoreCase(identifier) || !DEFAULT.equalsIgnoreCase(profile)) {
            instances.add(APPLICATION_DEFAULT);
            if (!APPLICATION.equalsIgnoreCase(identifier)) {
                instances.add(identifier + HYPHEN + DEFAULT);
            }
            if (!DEFAULT.equalsIgnoreCase(profile)) {
                instances.add(APPLICATION_DASH + profile);
            }
            if (!APPLICATION.equalsIgnoreCase(identifier) && !DEFAULT.equalsIgnoreCase(profile)) {
                instances.add(identifier + HYPHEN + profile);
            }
        }
        return instances;
    }

    /**
     * Works out, for each leaf field of one application, which config it is inherited from and its
     * inherited value. It also records which fields the config's own file sets (owned). Owned
     * fields whose value equals the inherited one are also put in the matched map.
     */
    public FieldMetaMaps getInheritedValues(String identifier, String profile, String application, String rootObject, ConfigService cache) {  //NOSONAR Ok to suppress "Cognitive Complexity of methods should not be too high"
        FieldMetaMaps metaMaps = new FieldMetaMaps();

        Map<String, FieldParentAndValue> fields = metaMaps.getParentValueMap();
        Map<String, FieldParentAndValue> matchedValues = metaMaps.getMatchedValueMap();

        if (identifier.equals(APPLICATION)  && profile.equalsIgnoreCase(DEFAULT)) {
            // no checks, application default has all default values, nothing is declared as default
        } else {
            try {
                List<String> instances = getConfigHierarchy(identifier, profile);
                for (String instance : instances) {
                    boolean instanceIsChild = (identifier+HYPHEN+profile).equals(instance);
                    JsonNode config = null;
                    try {
                        config = APPLICATION_DEFAULT.equalsIgnoreCase(instance) ? objectMapper.readTree(cache.getInstanceConfig(APPLICATION, DEFAULT)) : configFileService.getConfiguration(instance);
                    } catch (Exception e) {
                        // instance has no file, so defaults are what's uppermost instance
                    }
                    if (config != null) {
                        // A missing root object here ends in ConfigParseException through the
                        // outer catch.
                        ObjectNode rootNode = (ObjectNode) config.get(rootObject);
                        if (rootNode.has(application)) {
                            JsonNode appNode = rootNode.get(application);
                            Map<String, Object> flatJson = JsonFlattener.flattenAsMap(appNode.toString());
                            if (flatJson != null) {
                                flatJson.forEach( (key, value) -> {
                                    if (value != null && !(value instanceof JsonifyLinkedHashMap)) {
                                        // Field id example: rootObject proiv, application lexicon
                                        // and flattened key "a.b" give "root_proiv_lexicon_a_b".
                                        // Null leaves and empty objects (which flatten to a map
                                        // value) are skipped.
                                        String fieldId = ROOT + rootObject + UNDERSCORE + application + UNDERSCORE + key.replaceAll(DOT_REGEX, UNDERSCORE);
                                        if (APPLICATION_DEFAULT.equalsIgnoreCase(instance)) {
                                            fields.put(fieldId, new FieldParentAndValue(BASE_DEFAULT, value));
                                        } else {
                                            fields.putIfAbsent(fieldId, new FieldParentAndValue(BASE_DEFAULT, null));
                                            if (!instanceIsChild) {
                                                FieldParentAndValue fieldParentAndValue = fields.get(fieldId);
                                                // Later levels overwrite earlier ones, so the most
                                                // specific ancestor wins. Names such as
                                                // "application-prod" are reported as "base-prod".
                                                fieldParentAndValue.setParent(instance.startsWith(APPLICATION_DASH) ? instance.replaceFirst(APPLICATION, BASE) : instance);
                                                fieldParentAndValue.setValue(value);
                                            } else if (fields.containsKey(fieldId) && !fieldId.endsWith("]")) { // ignore list fields
                                                FieldParentAndValue field = fields.get(fieldId);
                                                field.setOwned(true);
                                                if (value.equals(field.getValue())) {
                                                    matchedValues.put(fieldId, field);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                throw new ConfigParseException(ex.getMessage());
            }
        }

        return metaMaps;
    }

    /**
     * Returns, per inheriting config name, the remove patches that config's own file needs. These
     * cover keys owned by the edited config that are being removed, and alert or SOAP entries
     * whose alertType or dataType is being replaced. Only paths that exist in that file are
     * included.
     */
    public Map<String, List<JsonPathAndPatch>> checkChangeImpact(String identifier, String profile, String application, String rootObject, String content, ConfigService cache) { //NOSONAR Ok to suppress "Cognitive Complexity of methods should not be too high"
        Map<String, List<JsonPathAndPatch>> impactedFiles = new HashMap<>();
        Any app = cache.getAppConfig(identifier, profile, application, rootObject, cache);
        // fieldMeta is dropped so it is not compared against the submitted form data.
        app.asMap().remove(FIELD_META);
        try {
            JsonNode newAppConfiguration = objectMapper.readTree(content).get(FORM_DATA);
            JsonNode currentAppConfiguration = objectMapper.readTree(app.toString());

            JsonNode configurationChanges = JsonDiff.asJson(currentAppConfiguration, newAppConfiguration);

            // get the changes that are only where the path is being deleted or an alertType/dataType value replaced
            List<JsonPathAndPatch> pathsToCheck = new ArrayList<>();
            for (JsonNode jsonNode : configurationChanges) {
                String operation = jsonNode.get(OP).toString().replaceAll(DOUBLE_QUOTE, EMPTY_STRING);
                String path = jsonNode.get(PATH).toString().replaceAll(DOUBLE_QUOTE, EMPTY_STRING).substring(1);
                // The base identifier appears as "base" in owner suffixes, e.g. "baseprod" for
                // application/prod.
                String uiIdentifier = identifier.equals(APPLICATION) ? BASE : identifier;
                if (REMOVE.equals(operation)) {
                    // If a key is being removed which is in the format nnn_[identifier][profile] where nnn is any numeral
                    // then find all configs that inherit from the specified config, check each for that name, and if found
                    // put it and the patch into a map of config name versus patches
                    String key = path.substring(path.lastIndexOf(FORWARD_SLASH));
                    // The key is the last path segment including its leading slash. It qualifies
                    // when five characters after the slash are digits and, after one more skipped
                    // character, the rest equals the owner suffix. For example, "/12345_baseprod"
                    // qualifies when the identifier is application and the profile is prod.
                    if (key.length() > 7 && key.substring(1,6).matches(NUMBERS_REGEX) && key.substring(7).equals(uiIdentifier+profile)) {
                        pathsToCheck.add(new JsonPathAndPatch(path, jsonNode));
                    }
                } else if (REPLACE.equals(operation)) {
                    String pathToRemove = null;
                    // Example: ".../webServices/alerts/X/…baseprod/alertType" yields the entry
                    // path without "/alertType". A change of type removes the whole entry from
                    // children.
                    if (path.startsWith(WEB_SERVICES_ALERTS) && path.endsWith(uiIdentifier+profile+ALERT_TYPE)) {
                        pathToRemove = path.substring(0,path.indexOf(ALERT_TYPE));
                    } else if (path.startsWith(WEB_SERVICES_SOAP_SERVICES) && path.endsWith(uiIdentifier+profile+DATA_TYPE)) {
                        pathToRemove = path.substring(0, path.indexOf(DATA_TYPE));
                    }
                    if(pathToRemove!=null) {
                        ObjectNode removeOp = objectMapper.createObjectNode();
                        removeOp.put(OP, REMOVE);
                        removeOp.put(PATH, FORWARD_SLASH+pathToRemove);
                        // The stored path has no leading slash, while the patch path must start
                        // with one.
                        pathsToCheck.add(new JsonPathAndPatch(pathToRemove, removeOp));
                    }
                }
            }

            if (!pathsToCheck.isEmpty()) {
                List<ConfigDTO> configs = configFileService.getConfigsAffectedByChangesTo(identifier, profile);

                for (ConfigDTO dto : configs) {

                    String instanceName = dto.getId();

                    Any fileJson = JsonIterator.deserialize(configFileService.getConfiguration(instanceName).toString());

                    // check path exists and get value in String form to show alert in UI
                    for (JsonPathAndPatch pathPatch : pathsToCheck) {
                        String jsonPath = pathPatch.getPath();
                        String[] segments = jsonPath.split(FORWARD_SLASH);

                        // Each path segment is passed as one key of the walk. A segment missing
                        // from the file gives an INVALID value.
                        Any obj = fileJson.get((Object[]) segments);
                        if (!obj.valueType().equals(ValueType.INVALID)) {
                            impactedFiles.putIfAbsent(instanceName, new ArrayList<>());
                            impactedFiles.get(instanceName).add(pathPatch);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Failed to load app[{}] configurations for {}-{}", application, identifier, profile, ex);
            throw new ConfigParseException(ex.getMessage());
        }
        return impactedFiles;
    }

    public String putInstanceConfig(String identifier, String profile, String application, String rootObject, String content, Map<String, List<JsonPathAndPatch>> impactedChildren, ConfigService cache) { //NOSONAR Ok to suppress "Cognitive Complexity of methods should not be too high"

        Any app = cache.getAppConfig(identifier, profile, application, rootObject, cache);
        app.asMap().remove(FIELD_META);

        Any configNode = app.get(rootObject).get(CONFIG);
        Any configVersion = configNode.get(VERSION);
        log.debug("Current config version = {}", configVersion);

        try {
            // newAppConfiguration is the form data from the request content
            JsonNode newAppConfigurationWrapper = objectMapper.readTree(content);
            JsonNode newAppConfiguration = newAppConfigurationWrapper.get(FORM_DATA);
            ArrayNode resetFields = (ArrayNode) newAppConfigurationWrapper.get(RESET_FIELDS);

            // currentAppConfiguration is the result from the getApplicationConfig above, the content before changes
            JsonNode currentAppConfiguration = objectMapper.readTree(app.toString());

            log.debug("Comparing current and submitted config");
            JsonNode configurationChanges = JsonDiff.asJson(currentAppConfiguration, newAppConfiguration);
            log.info("Configuration changes: {}", configurationChanges.toString());

            JsonNode updatedConfiguration;
            log.debug("Applying config changes");
            // The base default config holds every value. It is patched as a whole from its merged
            // view. An empty profile counts as default here.
            if (APPLICATION.equalsIgnoreCase(identifier) && (DEFAULT.equalsIgnoreCase(profile) || profile.isEmpty())) {
                JsonNode currentFullConfiguration = objectMapper.readTree(cache.getInstanceConfig(identifier, profile));
                updatedConfiguration = JsonPatch.apply(configurationChanges, currentFullConfiguration);
            } else {
                try {
                    // A non-base file only stores overrides. When it has no file yet, the changes
                    // start from an empty object.
                    updatedConfiguration = configFileService.getConfiguration(identifier, profile);
                } catch (ConfigNotFoundException cnfe) {
                    updatedConfiguration = objectMapper.createObjectNode();
                }
                // Reset fields are only turned into deletions for non-base configs. On the base
                // branch the diff is applied with JsonPatch, which has no "delete" operation.
                // Below, the diff is applied to the sparse file, and the current app config
                // supplies base values for arrays the file lacks.
                if (resetFields != null && !(resetFields.size()==0)) {
                    // Add the fields missing from the submission to the json diffs node
                    ArrayNode configurationChangesArray = (ArrayNode) configurationChanges;
                    resetFields.forEach(field -> {
                        ObjectNode removeOp = objectMapper.createObjectNode();
                        // "delete" is not a JSON Patch operation. It is only understood by
                        // applyJsonDiffs, which removes the node and any parents it leaves empty.
                        removeOp.put(OP, DELETE);
                        // Each reset field id has the form built in getInheritedValues. Its JSON
                        // text "\"root_proiv_lexicon_a_b\"" loses the quote and "root" (5
                        // characters), underscores become slashes and quotes are dropped, giving
                        // "/proiv/lexicon/a/b". Every underscore becomes a path separator here.
                        removeOp.put(PATH, field.toString().substring(5).replace(UNDERSCORE, FORWARD_SLASH).replace(DOUBLE_QUOTE, EMPTY_STRING));
                        configurationChangesArray.add(removeOp);
                    });
                }

                // this diff is through all the nodes in the typed config, including booleans which will be a change in the base true/false
                applyJsonDiffs(configurationChanges, updatedConfiguration, currentAppConfiguration);
            }
            // Cached entries for this key are dropped so the next read sees the saved file.
            log.debug("Sending updated config to file service");
            /* change config as File and store it */
            cacheEvictionService.evict(identifier, profile, application, rootObject);
            configFileService.putConfiguration(identifier, profile, updatedConfiguration);

            // Mark the edited identifier and profile as dirty; inheriting configurations are checked further below
            String configuration = identifier + (!profile.isEmpty() ? HYPHEN + profile : EMPTY_STRING);
            zbdController.markDeploymentAsDirty(configuration, getContainerForApplication(application));

            // If lexicon changes then we need to mark the root deployment, virtual machine, as dirty as well - can't use recursive check for root as it would always find edited profile in root and use it rather than root's
            if (LEXICON.equals(application)) {
                zbdController.markDeploymentAsDirty(configuration, getContainerForApplication(VIRTUAL_MACHINE));
            }

            // If we changed the port in the vm, we need to propagate that if affects the applicationConnector
            if (VIRTUAL_MACHINE.equals(application) && configurationChanges.toString().contains(TASK_PORT_SETTING)) {
                cacheEvictionService.evict(identifier, profile, APPLICATION_CONNECTOR, rootObject);
            }
            if (VIRTUAL_MACHINE.equals(application) && configurationChanges.toString().contains(INTERACTIVE_SECURE_PORT_SETTING)) {
                cacheEvictionService.evict(identifier, profile, CLIENT_CONNECTOR, rootObject);
            }
            // If we changed the port in the applicationConnector, we need to propagate that if affects the clientConnector
            if (APPLICATION_CONNECTOR.equals(application) && configurationChanges.toString().contains(GATEWAY_PORT_SETTING)) {
                cacheEvictionService.evict(identifier, profile, CLIENT_CONNECTOR, rootObject);
            }

            // The returned value is the submitted form data, not the merged file that was saved.
            String savedConfig = newAppConfiguration.toString();

            if (!impactedChildren.isEmpty()) {
                impactedChildren.forEach((instance, pathPatchList) -> {
                            // combine patch information into a json node
                            ArrayNode diffs = objectMapper.createArrayNode();
                            for (JsonPathAndPatch jpp : pathPatchList) {
                                diffs.add(jpp.getPatch());
                            }

                            // get the target config file, apply the changes, put the file
                            JsonNode childConfiguration = configFileService.getConfiguration(instance);
                            // The patches were built by checkChangeImpact against this child's
                            // file.
                            JsonNode updatedChildConfiguration = JsonPatch.apply(diffs, childConfiguration);

                            // Names cannot contain hyphens (see isValidName), so the first part is
                            // the identifier. A name without a hyphen is that identifier's default
                            // profile.
                            String[] childInstanceParts = instance.split(HYPHEN);
                            String childIdentifier = childInstanceParts[0];
                            String childProfileName = childInstanceParts.length > 1 ? childInstanceParts[1] : DEFAULT;

                            cacheEvictionService.evict(childIdentifier, childProfileName, application, rootObject);

                            configFileService.putConfiguration(childIdentifier, childProfileName, updatedChildConfiguration);

                            zbdController.markDeploymentAsDirty(instance, getContainerForApplication(application));
                            if (LEXICON.equals(application)) {
                                zbdController.markDeploymentAsDirty(instance, getContainerForApplication(VIRTUAL_MACHINE));
                            }
                        }
                );
            }

            boolean profileIsDefault = DEFAULT.equalsIgnoreCase(profile);
            boolean configIsBase = APPLICATION.equalsIgnoreCase(identifier);

            // Only edits to a default profile or to the base config can be inherited by other
            // configs, so only then are the other configs checked.
            if (profileIsDefault || configIsBase) {
                try {
                    // if application, and profile set is default, then every json owned as default or base in every instance further down the chain needs to be checked, so:
                    // check each config's profiles, e.g. anInstance-aProfile, is that owned as default or base... if not, mark it dirty
                    // check the profile set for each config, e.g. anInstance-default, is that owned as default or base... if not, mark it dirty
                    // do the same for profiles found in each newly found config

                    // if default profile and application
                    if (configIsBase) {
                        if (profileIsDefault) {
                            // First the profiles of every config that is not itself a profile, then every config-profile matching a base profile
                            List<String> childConfigs = configFileService.getAllConfigs().stream().filter(p -> !p.contains(HYPHEN) && !APPLICATION.equalsIgnoreCase(p)).collect(Collectors.toList());
                            for (String childConfig : childConfigs) {
                                List<String> defaultProfiles = configFileService.getProfiles(childConfig);
                                checkInheritedChildren(childConfig, profile, application, configurationChanges, defaultProfiles, profileIsDefault);
                            }
                            List<String> baseProfiles = configFileService.getProfiles(identifier);
                            for (String childProfile : baseProfiles) {
                                // Configs whose names contain "-<profile>" for a base profile,
                                // excluding base ones. Only the identifier part is passed on.
                                childConfigs = configFileService.getAllConfigs().stream().filter(p -> p.contains(HYPHEN + childProfile) && !p.contains(APPLICATION)).collect(Collectors.toList());
                                for (String childConfig : childConfigs) {
                                    List<String> defaultProfiles = new ArrayList<>();
                                    defaultProfiles.add(childProfile);
                                    checkInheritedChildren(childConfig.split(HYPHEN)[0], profile, application, configurationChanges, defaultProfiles, false);
                                }
                            }
                            // if application and not default profile
                        } else {
                            // Get all configs with this profile and check each of them for changes
                            List<String> childConfigs = configFileService.getAllConfigs().stream().filter(p -> p.contains(HYPHEN + profile) && !p.contains(APPLICATION)).collect(Collectors.toList());
                            for (String childConfig : childConfigs) {
                                List<String> defaultProfiles = new ArrayList<>();
                                defaultProfiles.add(profile);
                                checkInheritedChildren(childConfig.split(HYPHEN)[0], profile, application, configurationChanges, defaultProfiles, profileIsDefault);
                            }
                        }
                    }
                    // Check the non-default profiles of the edited identifier
                    List<String> childConfigs = configFileService.getProfiles(identifier).stream().filter(p -> !DEFAULT.equalsIgnoreCase(p)).collect(Collectors.toList());
                    checkInheritedChildren(identifier, profile, application, configurationChanges, childConfigs, profileIsDefault);
                } catch (Exception ex) {
                    // Failures here are only logged. The file is already saved and the change is
                    // still published below.
                    log.error("Problem checking for dirty children for [{}-{}]. " + ex, identifier, profile);
                }
            }
            // Everything needing updating is now marked dirty so save the list of sets in one hit
            zbdController.publishDeploymentChange();
            return savedConfig;
        } catch (Exception ex) {
            // Any failure in saving is reported as ConfigNotModifiedException.
            throw new ConfigNotModifiedException(ex.getMessage());
        }
    }

    /**
     * Each "identifier-profile" config is marked dirty when it inherits a changed value. When its
     * file is missing it is also marked dirty, except when the default profile was edited; then it
     * is skipped, so no deployment presence is created for it.
     */
    private void checkInheritedChildren(String identifier, String profile, String application, JsonNode configurationChanges, List<String> profiles, boolean profileIsDefault) {
        for (String childProfile : profiles) {
            String configuration = identifier + HYPHEN + childProfile;
            log.debug("checkInheritance for config " + configuration);
            boolean inherited = true;
            try {
                JsonNode inheritedConfiguration = configFileService.getConfiguration(identifier, childProfile);
                inherited = checkJsonForInheritance(configurationChanges, inheritedConfiguration);
            } catch (ConfigNotFoundException ex) {
                log.info("Config not found for [{}-{}] child of {}.", identifier, childProfile, application);
                if (profileIsDefault) {
                    // if modifying default, then any config/profiles not found are ignored because
                    // we don't want to create presence for a profile not wanted for it
                    // Just skip to next config/profile
                    continue;
                }
            }
            if (inherited) {
                log.info("Config is dirty for {}.", configuration);
                zbdController.markDeploymentAsDirty(configuration, getContainerForApplication(application));
                if (LEXICON.equals(application)) {
                    zbdController.markDeploymentAsDirty(configuration, getContainerForApplication(VIRTUAL_MACHINE));
                }
            }
        }
    }

    /**
     * Returns true as soon as an added or replaced non-empty value sits at a path (at least two
     * levels deep) whose leaf the given config file does not set. That config inherits the changed
     * value. Remove operations carry no value and are ignored.
     */
    private boolean checkJsonForInheritance(JsonNode diffs, JsonNode config) {
        for (JsonNode jsonNode : diffs) {
            String path = jsonNode.get(PATH).toString().replaceAll(DOUBLE_QUOTE, EMPTY_STRING).substring(1);
            String node = path.substring(path.lastIndexOf(FORWARD_SLASH) + 1);
            if (!path.isEmpty() && path.contains(FORWARD_SLASH) && jsonNode.get(VALUE) != null) {
                JsonNode value = jsonNode.get(VALUE);
                if (!value.isObject() || (value.isObject() && value.size() > 0)) {
                    JsonNode field = getTargetParentNode(config, path);
                    if (!field.has(node)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the parent of the last path segment, so "a/b/c" yields the node at a/b. Missing
     * intermediate segments are created as empty objects inside target, so the passed node is
     * changed.
     */
    private JsonNode getTargetParentNode(JsonNode target, String path) {
        StringTokenizer nodes = new StringTokenizer(path, FORWARD_SLASH);
        while (nodes.hasMoreTokens()) {
            String node = nodes.nextToken();
            if (nodes.hasMoreTokens()) {   // ignore last node
                target = target.has(node) ? target.get(node) : ((ObjectNode) target).putObject(node);
            }
        }
        return target;
    }

    /**
     * Example for "a/b/c": the stack is [c, b, a]. "c" is removed from a/b. If a/b is then empty,
     * "b" is removed from a; if a is then empty, "a" is removed from the root. Every parent on the
     * path must be an object node. Nothing happens when the parent is missing.
     */
    private void removeNodeAndEmptyParents(String path, JsonNode config) {
        // the path is a path to a node to be removed.
        // After that node is removed, each ancestor node should be checked to see if it
        // is empty, and if so, it should be removed, up to the point where there is no
        // empty ancestor
        JsonPointer valueNodePointer = JsonPointer.compile(FORWARD_SLASH + path);
        ArrayList<String> stack = new ArrayList<>(Arrays.asList(path.split(FORWARD_SLASH)));
        Collections.reverse(stack);

        JsonPointer parentPointer = valueNodePointer.head();
        JsonNode parentNode = config.at(parentPointer);
        if (!parentNode.isMissingNode()) {
            // remove the node first
            ((ObjectNode) parentNode).remove(stack.remove(0));

            // now check parents for emptiness and delete if needed
            while (!stack.isEmpty() && parentNode.size() == 0) {
                parentPointer = parentPointer.head();
                parentNode = config.at(parentPointer);
                ((ObjectNode) parentNode).remove(stack.remove(0));
            }
        }
    }

    /**
     * Applies diffs onto a sparse config file rather than a full document. Top-level paths (no
     * slash) are skipped. Object values that are empty are not written, so the file stays free of
     * empty nodes.
     */
    private void applyJsonDiffs(JsonNode diffs, JsonNode config, JsonNode parentConfig) throws IOException {
        // If a field is updated AND the application requires ALL fields, then we now have to find the fields
        // missing so they can be added as otherwise it wouldn't be saved (we could save with nulls but it contributes to config bloat)
        for (JsonNode jsonNode : diffs) {
            String operation = jsonNode.get(OP).toString().replaceAll(DOUBLE_QUOTE, EMPTY_STRING);
            String path = jsonNode.get(PATH).toString().replaceAll(DOUBLE_QUOTE, EMPTY_STRING).substring(1);
            String node = path.substring(path.lastIndexOf(FORWARD_SLASH) + 1);
            String[] parts = path.split(FORWARD_SLASH);
            String parentKey = EMPTY_STRING;
            // For an array element path such as "a/list/2", the key used to find the array is
            // "list", the segment before the index.
            if (nodeIsIndex(node)) {
                parentKey = parts[parts.length - 2];    // node before index
            } else {
                parentKey = node;
            }
            if (!path.isEmpty() && path.contains(FORWARD_SLASH)) {
                if (nodeIsIndex(node)) {
                    // This marker found at end of path indicates this is a sub-array node element
                    // To add this into the current config, the parent array node will need to exist, so check here
                    JsonNode currentArray = config.findValue(parentKey);
                    // findValue searches the whole tree for the first field with this name. When
                    // the file has no such array, the whole array is first copied from
                    // parentConfig through a recursive "add", so the element below has an array to
                    // go into.
                    if (currentArray == null) {
                        // create missing parent array using base (default) values
                        JsonNode parentArray = parentConfig.findValue(parentKey);
                        String patch = "[{ \"op\": \"add\", \"path\": \"/" + path.substring(0, path.lastIndexOf(FORWARD_SLASH)) + "\", \"value\": " + parentArray.toString() + "}]";
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode nodePatch = mapper.readTree(patch);
                        applyJsonDiffs(nodePatch, config, parentConfig);
                    }
                }
                switch (operation) {
                    case ADD:
                    case REPLACE:
                        JsonNode value = jsonNode.get(VALUE);
                        if (!value.isObject() || (value.isObject() && value.size() > 0)) {
                            JsonNode parent = getTargetParentNode(config, path);
                            if (parent.isArray()) {
                                switch (operation) {
                                    // An add inserts at the diff's index rather than appending,
                                    // keeping later indices in step with the submitted form.
                                    case ADD:
                                        // In array field sadness can ensue as adding or removing an item shuffles down the index,
                                        // so assuming no other deletions from the array, we get de-synchronisation,
                                        // so add the value into the matching index in the array
                                        ((ArrayNode) parent).insert(Integer.parseInt(node), value);
                                        break;
                                    case REPLACE:
                                        ((ArrayNode) parent).set(Integer.parseInt(node), value);
                                        break;
                                }
                            } else {
                                ((ObjectNode) parent).set(node, value);
                            }
                        }
                        break;
                    case DELETE:
                        removeNodeAndEmptyParents(path, config);
                        break;
                    // Array elements are removed by index. Object nodes are removed along with any
                    // parents they leave empty. Scalars are kept but blanked.
                    case REMOVE:
                        JsonNode parent = getTargetParentNode(config, path);
                        if (parent.isArray()) {
                            ((ArrayNode) parent).remove(Integer.parseInt(node));
                        } else {
                            JsonNode targetNode = config.at(FORWARD_SLASH + path);
                            if (targetNode.isObject()) {
                                removeNodeAndEmptyParents(path, config);
                            } else {
                                ((ObjectNode) parent).put(node, EMPTY_STRING);   // an empty string for String fields equates to removing them
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Any integer string counts as an index, including negative ones.
     */
    private boolean nodeIsIndex(String node) {
        boolean isIndex = false;
        try {
            Integer.parseInt(node);
            isIndex = true;
        } catch (NumberFormatException e) {
            // node not index
        }
        return isIndex;
    }

    /**
     * The name comes from the "id" field. Uniqueness ignores case. The new config is registered in
     * ZBD with one "name-profile" entry per non-default base profile, e.g. "inst" with base
     * profiles [default, prod] gives [inst, inst-prod].
     */
    public void addInstanceConfig(String content) throws IOException, InvalidConfigNameException {
        JsonNode newConfig = objectMapper.readTree(content);
        String newConfigName = newConfig.get(ID).asText();

        if (isValidName(newConfigName) && isUniqueIdentifier(newConfigName)) {
            configFileService.createConfigFile(newConfigName, null, getCreatedConfigNode());
            List<String> newConfigs = new ArrayList<>(Collections.singletonList(newConfigName));
            for (String profile : configFileService.getProfiles(APPLICATION)) {
                // every additional config should have whatever profiles currently defined
                if (!DEFAULT.equals(profile)) {
                    newConfigs.add(newConfigName + HYPHEN + profile);
                }
            }
            zbdController.addConfiguration(newConfigs);
        } else {
            throw new InvalidConfigNameException();
        }
    }

    public void addProfileConfig(String identifier, String profile) throws IOException, InvalidConfigNameException {
        if (isValidCombination(identifier, profile) && isUniqueProfileForIdentifier(identifier, profile)) {
            configFileService.createConfigFile(identifier, profile, getCreatedConfigNode());
            // now add the names to ZBD
            zbdController.addConfiguration(Collections.singletonList(identifier + HYPHEN + profile));
        } else {
            throw new InvalidConfigNameException("Specified identifier[" + identifier + "] and profile[" + profile + "] cannot be added");
        }
    }

    /**
     * Builds {"proiv":{"config":{"created":..., "version":...}}}. The created date uses the
     * default locale and time zone, and the version comes from the upgrader.
     */
    private JsonNode getCreatedConfigNode() throws IOException {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        String createdDate = dateFormat.format(Calendar.getInstance().getTime());
        return objectMapper.readTree("{\"proiv\":{\"config\":{\"created\":\"" + createdDate + "\",\"version\":\"" + upgraderService.getCurrentVersionNumber() + "\"}}}");
    }

    /**
     * When the existing profile has no file of its own (a pseudo profile known only through
     * inheritance), the new file is built from its merged view instead.
     */
    public void copyProfileConfig(String identifier, String existingProfile, String newProfile) throws IOException, InvalidConfigNameException {
        if (isValidCombination(identifier, existingProfile) && isValidCombination(identifier,newProfile) && isUniqueProfileForIdentifier(identifier, newProfile)) {
            try {
                configFileService.copyConfigFile(identifier, existingProfile, newProfile);
                amendOwnedKeys(identifier, existingProfile, newProfile);
                zbdController.addConfiguration(Collections.singletonList(identifier + HYPHEN + newProfile));
            } catch (ConfigNotFoundException cnfex) {
                // A Pseudo profile exists. Get the base profile, change it and add it.
                try {
                    putProfileConfig(identifier, existingProfile, newProfile);
                    zbdController.addConfiguration(Collections.singletonList(identifier + HYPHEN + newProfile));
                } catch (Exception ex) {
                    log.error("Failed to copy pseudo profile[{}} for config[{}]: {}", existingProfile, identifier, ex.getMessage());
                    throw new ProfileNotCopiedException(ex.getMessage());
                }
            }
        } else {
            throw new InvalidConfigNameException();
        }
    }

    private void amendOwnedKeys(String identifier, String existingProfile, String newProfile) throws ConfigNotFoundException {
        if (DEFAULT.equalsIgnoreCase(existingProfile)) {
            // no need to change owned key names to reflect identifier and profile of newly copied files as they should always be base-default
            return;
        }
        JsonNode json = configFileService.getConfiguration(identifier, newProfile);
        if (json == null) {
            throw new ConfigNotFoundException();
        }

        // change all keys on the file that say they are newly owned by existingProfile to say they are by newProfile
        JsonNode newjson = amendConfigJson(identifier, existingProfile, newProfile, json);

        configFileService.putConfiguration(identifier, newProfile, newjson);
    }

    /**
     * Rewrites owner suffixes in the serialized JSON. With identifier inst, existing prod and new
     * test, every "-instprod\"" becomes "-insttest\"". The closing quote limits the match to ends
     * of keys or values. If the result cannot be parsed, the unchanged json is returned.
     */
    protected JsonNode amendConfigJson(String identifier, String existingProfile, String newProfile, JsonNode json) {
        String uiIdentifier = identifier.equals(APPLICATION) ? BASE : identifier;
        String ownedKey = HYPHEN + uiIdentifier + existingProfile + DOUBLE_QUOTE;
        String newKey = HYPHEN + uiIdentifier + newProfile + DOUBLE_QUOTE;
        String newJson = json.toString().replace(ownedKey, newKey);
        // Now put it back in as json
        ObjectMapper mapper = new ObjectMapper();
        try {
            json = mapper.readTree(newJson);
        } catch (IOException e) {
            log.error("Failed to amend owned keys for profile[{}} for config[{}]: {}", newProfile, uiIdentifier, e.getMessage());
        }
        return json;
    }

    /**
     * The merged view of baseProfile, with a fresh created date, is diffed against the merged view
     * of targetProfile. The diff is then applied to a new config node holding the created date and
     * the current version, so the new file only holds those and the differences. The calls are
     * made on this, so they bypass the cache.
     */
    private void putProfileConfig(String identifier, String baseProfile, String targetProfile) throws Exception {
        JsonNode newConfiguration = objectMapper.readTree(getInstanceConfig(identifier, baseProfile));
        ((ObjectNode) newConfiguration.path(PROIV).path(CONFIG)).put(CREATED, new SimpleDateFormat(DATE_FORMAT_PATTERN).format(Calendar.getInstance().getTime()));
        JsonNode currentConfiguration = objectMapper.readTree(getInstanceConfig(identifier, targetProfile));
        JsonNode diffs = JsonDiff.asJson(currentConfiguration, newConfiguration);
        JsonNode newProfile = getCreatedConfigNode();
        applyJsonDiffs(diffs, newProfile, currentConfiguration);
        configFileService.putConfiguration(identifier, targetProfile, newProfile);
    }

    /**
     * Removes the file for every non-default profile of the identifier and of the base config.
     * Missing files are ignored, except the default file, whose absence is thrown. All
     * "identifier" and "identifier-profile" names are then dropped from ZBD. A profile in both
     * lists is handled twice; the second removal is absorbed by the catch.
     */
    public void removeInstanceConfig(String identifier) throws ConfigNotFoundException, InvalidConfigNameException, IOException {
        if (!isValidName(identifier) || APPLICATION.equals(identifier)) {
            throw new InvalidConfigNameException();
        }
        List<String> configs = new ArrayList<>(Collections.singletonList(identifier));
        List<String> profiles = configFileService.getProfiles(identifier);
        profiles.addAll(configFileService.getProfiles(APPLICATION));
        // We need to make an entry for each combination of identifier-[profile] to match those created in ZBD
        for (String profile : profiles) {
            if (!profile.equals(DEFAULT)) {
                configs.add(identifier + HYPHEN + profile);
                try {
                    configFileService.removeConfigFile(identifier, profile);
                } catch (ConfigNotFoundException ignored) {
                    // some of these names are expected not to be found, not a problem
                }
            }
        }
        configFileService.removeConfigFile(identifier, DEFAULT);
        zbdController.removeConfiguration(configs);
    }

    public void removeProfileConfig(String identifier, String profile) throws ConfigNotFoundException, InvalidConfigNameException, IOException {
        if (isValidCombination(identifier, profile)) {
            List<String> configsToRemoveFromZBD = new ArrayList<>(Collections.singletonList(identifier + HYPHEN + profile));            // the obvious config to remove
            // For a base profile, configs without their own file for that profile only had the
            // inherited ZBD entry, so those entries go too.
            if (APPLICATION.equals(identifier)) {
                // if we are removing an application profile, we need to remove that profile for each config that inherits it, which are those
                // that don't have it in their own profiles
                List<String> baseProfiles = configFileService.getProfiles(APPLICATION);
                List<ConfigDTO> configs = configFileService.getConfigList();
                for (ConfigDTO config : configs) {
                    String configId = config.getId();
                    if (!configId.equals(APPLICATION)) {   //we already have base in there
                        List<String> configProfiles = configFileService.getProfiles(configId);
                        for (String bp : baseProfiles) {
                            if (bp.equals(profile) && !configProfiles.contains(bp)) {
                                configsToRemoveFromZBD.add(configId + HYPHEN + bp);
                            }
                        }
                    }
                }
            }
            configFileService.removeConfigFile(identifier, profile);
            zbdController.removeConfiguration(configsToRemoveFromZBD);
        } else {
            throw new InvalidConfigNameException();
        }
    }

    protected boolean isValidName(String text) {
        // Hyphens are rejected because they separate identifier and profile in config names.
        // "base" (any case) is rejected because the base config is shown under that name. The
        // other characters and leading "." or " " are rejected as well.
        return !text.isEmpty() &&
                !text.contains(HYPHEN) &&
                !text.contains("<") &&
                !text.contains(">") &&
                !text.contains(DOUBLE_QUOTE) &&
                !text.contains("|") &&
                !text.contains("?") &&
                !text.contains("*") &&
                !text.contains(":") &&
                !text.contains("\\") &&
                !text.contains("/") &&
                !text.startsWith(".") &&
                !text.startsWith(" ") &&
                !text.equalsIgnoreCase(BASE);
    }

    /**
     * For the base identifier only the profile is checked: it may not be default or empty.
     */
    protected boolean isValidCombination(String identifier, String profile) {
        // For an identifier of application, profile can't be default
        if (APPLICATION.equalsIgnoreCase(identifier)) {
            return !DEFAULT.equalsIgnoreCase(profile) && !profile.isEmpty();
        } else {
            return (isValidName(identifier) && isValidName(profile));
        }
    }

    /**
     * Returns false when any config already has a SOAP service function with this name (ignoring
     * case and surrounding quotes), or when its functions cannot be read. Lookups are made on
     * this, so they bypass the cache.
     */
    public boolean isValidWebServiceFunction(String functionName) {
        boolean isValid = true;

        List<String> configs = configFileService.getAllConfigs();
        for (String config : configs) {

            String identifier;
            String profile;

            // "inst-prod" gives identifier inst and profile prod; a plain name means its default
            // profile.
            if (config.contains(HYPHEN)) {
                identifier = config.split(HYPHEN)[0];
                profile = config.split(HYPHEN)[1];
            } else {
                identifier = config;
                profile = DEFAULT;
            }

            // Full config of every instance is examined, so one failing read makes the name
            // invalid.
            Any fullJson = getAppConfig(identifier, profile, APPLICATION_CONNECTOR, PROIV, this);
            Any baseNode = JsonIterator.deserialize(fullJson.toString());
            Any rootNode = baseNode.get(PROIV);
            if (rootNode.valueType() == ValueType.OBJECT) {
                Any servicesNode = rootNode.get(APPLICATION_CONNECTOR, WEB_SERVICES, SOAP_SERVICES);
                try {
                    JsonNode servicesTree = objectMapper.readTree(servicesNode.toString());
                    Iterator<JsonNode> sIter = servicesTree.iterator();
                    while (sIter.hasNext()) {
                        JsonNode srv = sIter.next();
                        String functions = srv.get(SOAP_SERVICES_FUNCTIONS).toString();
                        JsonNode fnTree = objectMapper.readTree(functions);

                        Iterator<JsonNode> fIter = fnTree.iterator();
                        while (fIter.hasNext()) {
                            JsonNode fn = fIter.next();
                            String fnName = fn.get("name").toString().replaceAll("^\"|\"$", "");
                            if (functionName.equalsIgnoreCase(fnName)) {
                                isValid = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // functions could not be read, so the function name is treated as not valid
                    log.error("isValidWebService functions not found");
                    isValid = false;
                }
            }
            // The inner loop only leaves the current service; this stops the scan over configs.
            if (!isValid) {
                break;
            }
        }

        return isValid;
    }

    protected boolean isUniqueIdentifier(String identifier) {
        boolean unique = true;
        for (ConfigDTO existingConfig: configFileService.getConfigList()) {
            if (existingConfig.getId().equalsIgnoreCase(identifier)) {
                unique = false;
                break;
            }
        }
        return unique;
    }

    protected boolean isUniqueProfileForIdentifier(String identifier, String profile) {
        return !configFileService.getProfiles(identifier).contains(profile);
    }

    /**
     * Example: {"a":{"b":1,"c":[{"d":2}]}} becomes "a.b=1\na.c[0].d=2". Keys are sorted by the
     * TreeMap, and there is no trailing newline.
     */
    public String getPropertiesString(Map<String, Any> properties) {
        Map<String, Object> propMap = new TreeMap<>();
        // this flattens the nested json and makes an array from the lists, so each element has its own key=value
        // which can subsequently be read into a properties object for processing.
        this.nestMap(EMPTY_STRING, propMap, properties);
        final StringBuilder output = new StringBuilder();
        propMap.forEach( (k, v) -> {
            if (output.length() > 0) {
                output.append("\n");
            }
            output.append(k).append(EQUALS).append(v);
        });
        return output.toString();
    }

    /**
     * Maps an application to its ZBD container name. Unknown names are used as they are.
     */
    private String getContainerForApplication(String application) {
        String container;
        switch (application) {
            case APPLICATION_CONNECTOR:
                container = "Application";
                break;
            case CLIENT_CONNECTOR:
                container = "Client";
                break;
            case "analytics":
                container = "Analytics";
                break;
            case "licenceServer":
                container = "Licensing";
                break;
            case "systemDatabase":
            case LEXICON:
                container = "System";
                break;
            case VIRTUAL_MACHINE:
                container = "VirtualMachine";
                break;
            default:
                container = application;
        }
        return container;
    }

    private boolean isWindows() {
        return System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH).contains(WINDOWS);
    }

    /**
     * Returns the canonical host name of this machine, or "" when it cannot be resolved.
     */
    public String getHostName() {
        String host;
        try {
            host = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            host = EMPTY_STRING;
            log.error(e.getMessage());
        }
        return host;
    }

    /**
     * Keys are joined with dots. Array elements get "[i]" and are read as objects.
     */
    private void nestMap(String prefix, Map<String, Object> result, Map<String, Any> map) {
        if (prefix.length() > 0) {
            prefix += ".";
        }

        for (Map.Entry<String, Any> entrySet : map.entrySet()) {
            if (entrySet.getValue().valueType() == ValueType.OBJECT) {
                nestMap(prefix + entrySet.getKey(), result, entrySet.getValue().asMap());
            } else if (entrySet.getValue().valueType() == ValueType.ARRAY) {
                List<Any> objects = entrySet.getValue().asList();
                for (int i = 0; i < objects.size(); i++) {
                    nestMap(prefix + entrySet.getKey() + "[" + i + "]", result,  objects.get(i).asMap());
                }
            } else {
                result.put(prefix + entrySet.getKey(), entrySet.getValue());
            }
        }
    }
}
