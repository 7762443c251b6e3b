package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonPatch;
import com.flipkart.zjsonpatch.JsonPatchApplicationException;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Implements common methods used by the upgrade classes.<br>
 * <br>
 * Note the usage of the "startVersionNumber" and "endVersionNumber" properties.<br>
 * The startVersionNumber value should be set to indicate the minimum version
 * of the config file we aim to apply the upgrade to, and the endVersionNumber is
 * the target version we want to achieve.<br>
 * <br>
 * The default constructor for this class should take the objectMapper and
 * zbdConfigService arguments, and delegate appropriately.<br>
 */
@Component
@SuppressWarnings("java:S2160")
public abstract class AbstractUpgrader implements Upgrader {

    protected static final String REMOVE_OPERATION_NO_SUCH_PATH_IN_SOURCE = "[REMOVE Operation] noSuchPath in source";
    protected static final String AURORA_GENERAL_PATH = "/proiv/clientConnector/aurora/general";
    protected static final String CLIENT_CONNECTOR_OC_SERVICES_PATH = "/proiv/clientConnector/openClient/services";
    private static final String OS_NAME = "os.name";
    private static final String WINDOWS = "windows";
    private static final String LINUX = "linux";

    protected ObjectMapper objectMapper;
    protected ZBDConfigService zbdConfigService;

    protected String startVersionNumber;
    protected String endVersionNumber;

    protected Logger log;

    /**
     * @param om                the object mapper
     * @param zcs               the zbd config service
     */
    public AbstractUpgrader(ObjectMapper om, ZBDConfigService zcs) {
        this.objectMapper = om;
        this.zbdConfigService = zcs;

        log = LogManager.getLogger(getClass().getSimpleName());
    }

    @Override
    public String getStartVersionNumber() {
        return this.startVersionNumber;
    }

    @Override
    public String getEndVersionNumber() {
        return this.endVersionNumber;
    }

    @Override
    public JsonNode upgradeConfigs(final JsonNode configUpgradeCandidate, final String identifier,
            final String profile, final String rootObject) {
        // The version replace goes first, in the same patch as the subclass ops. A JSON Patch
        // replace fails on a missing path, so a config without /<rootObject>/config/version fails
        // the whole batch.
        ArrayNode array = objectMapper.createArrayNode();
        ObjectNode op = getConfigEndVersionNumberOp(rootObject, endVersionNumber);
        array.add(op);

        array.addAll(getConfigAddUpdateOps(configUpgradeCandidate, identifier, profile));

        // Failures are logged, not thrown. The result is the last stage that succeeded: the input
        // unchanged if the patch failed, or the patched config without removals if a removal
        // failed.
        JsonNode result = configUpgradeCandidate;
        try {
            result = JsonPatch.apply(array, result);

            // Remove paths are computed from the patched config, so subclasses can see nodes their
            // own add ops created.
            result = applyRemoveOps(result, getConfigRemoveNodes(result));

            log.info("Successfully upgraded config file for {}-{}-{}", identifier, profile, rootObject);
        } catch (Exception e) {
            log.fatal("Upgrade of config file for {}-{}-{} failed: {}", identifier, profile, rootObject, e);
        }

        return result;
    }

    @Override
    public JsonNode upgradeZBD(final JsonNode zbdUpgradeCandidate) {
        final ArrayNode array = objectMapper.createArrayNode();
        final ObjectNode op = getZBDEndVersionNumberOp(endVersionNumber);
        array.add(op);

        ArrayNode additionalOps = getZBDAddUpdateOps();
        array.addAll(additionalOps);

        JsonNode result = zbdUpgradeCandidate;
        try {
            result = JsonPatch.apply(array, result);

            // Same staging as upgradeConfigs. zbd.json must already contain /version, or the
            // replace fails and the input comes back unchanged.
            result = applyRemoveOps(result, getZBDRemoveNodes());

            log.info("Successfully upgraded ZBD config file");
        } catch (Exception e) {
            log.fatal("Upgrade of ZBD config file failed: {}", e);
        }

        return result;
    }

    /**
     * This applies the remove operations on a configuration.
     * 
     * @param upgradeCandidate the configuration to apply the operations to
     * @param nodesToRemove    the list of nodes to remove
     * @return the configuration with the nodes removed
     */
    private JsonNode applyRemoveOps(JsonNode upgradeCandidate, List<String> nodesToRemove) {
        // Remove specified paths
        for (String path : nodesToRemove) {
            // Each removal is its own patch, so a missing path skips only that entry. The
            // missing-path test relies on zjsonpatch's message text. Any other failure is rethrown
            // and ends up in the caller's catch.
            try {
                final ObjectNode removeOp = objectMapper.createObjectNode()
                        .put(OP, REMOVE_OP)
                        .put(PATH, path);

                upgradeCandidate = JsonPatch.apply(objectMapper.createArrayNode().add(removeOp), upgradeCandidate);
            } catch (JsonPatchApplicationException jpaex) {
                if (jpaex.getMessage().contains(REMOVE_OPERATION_NO_SUCH_PATH_IN_SOURCE)) {
                    log.debug(jpaex);
                } else {
                    log.fatal(jpaex);
                    throw new JsonPatchApplicationException(jpaex);
                }
            }
        }

        return upgradeCandidate;
    }

    /**
     * Construct a JSON Patch operation json for the supplied rootObject and endVersionNumber.<br>
     * e.g. { "op":"replace","path":"/application/config/version","value":"6.0.0.0"}
     *
     * @param  rootObject       the root object
     * @param  endVersionNumber the end version number
     * @return the replace version operation node
     */
    private ObjectNode getConfigEndVersionNumberOp(final String rootObject, String endVersionNumber) {
        ObjectNode op = objectMapper.createObjectNode();
        op.put(OP, REPLACE_OP);
        op.put(PATH, new StringBuilder()
            .append(FORWARD_SLASH)
                .append(rootObject)
            .append(FORWARD_SLASH)
                .append(CONFIG_NODE)
            .append(FORWARD_SLASH)
                .append(VERSION_NODE)
                .toString());
        op.put(VALUE, endVersionNumber);

        return op;
    }

    /**
     * Construct a JSON Patch operation json for the supplied endVersionNumber within zbd.json.<br>
     * e.g. {"op":"replace","path":"/version","value":"6.0.0.0"}
     *
     * @param  endVersionNumber the end version number
     * @return the replace version operation node
     */
    private ObjectNode getZBDEndVersionNumberOp(String endVersionNumber) {
        ObjectNode op = objectMapper.createObjectNode();
        op.put(OP, REPLACE_OP);
        op.put(PATH, new StringBuilder()
            .append(FORWARD_SLASH)
                .append(VERSION_NODE)
                .toString());
        op.put(VALUE, endVersionNumber);

        return op;
    }

    /**
     * Get an "add" operation with a path for the specified path.<br>
     * The value will be an empty object.
     *
     * @param  path     the path
     * @return          the add parent operation node
     */
    protected JsonNode getAddPathOp(final String path) {
        // A JSON Patch add on an existing member replaces it, so this empties any object already
        // at path. The parent must exist, so parents are added before their children.
        return objectMapper.createObjectNode()
                .put(OP, ADD_OP)
                .put(PATH, path)
                .set(VALUE, objectMapper.createObjectNode());
    }

    /**
     * Construct a json node representing a simple add operation for a path and string value.
     * @param path the json pointer to the location
     * @param value value of type string to add
     * @return the JsonNode
     */
    protected JsonNode getAddValueOp(final String path, final String value) {
        return objectMapper.createObjectNode()
                .put(OP, ADD_OP)
                .put(PATH, path)
                .put(VALUE, value);
    }

    /**
     * Construct a json node representing a simple add operation for a path and int value.
     * @param path the json pointer to the location
     * @param value value of type int to add
     * @return the JsonNode
     */
    protected JsonNode getAddValueOp(final String path, final int value) {
        return objectMapper.createObjectNode()
                .put(OP, ADD_OP)
                .put(PATH, path)
                .put(VALUE, value);
    }

    /**
     * Construct a json node representing a simple add operation for a path and boolean value.
     * @param path the json pointer to the location
     * @param value value of type boolean to add
     * @return the JsonNode
     */
    protected JsonNode getAddValueOp(final String path, final boolean value) {
        return objectMapper.createObjectNode()
                .put(OP, ADD_OP)
                .put(PATH, path)
                .put(VALUE, value);
    }

    /**
     * Construct a json node representing a simple replace operation for a path and boolean value.
     * @param path the json pointer to the location
     * @param value value of type boolean to replace with
     * @return the JsonNode
     */
    protected JsonNode getReplaceValueOp(final String path, final boolean value) {
        return objectMapper.createObjectNode()
                .put(OP, REPLACE_OP)
                .put(PATH, path)
                .put(VALUE, value);
    }

    /**
     * Returns true if the OS is Windows.
     * @return true if Windows
     */
    protected boolean isWindowsOS() {
        // A substring test on os.name, so "Windows 10" matches.
        return System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH).contains(WINDOWS);
    }

    /*
     * Returns true if the OS is Linux.
     * @return true if Linux
     */
    protected boolean isLinuxOS() {
        return System.getProperty(OS_NAME).toLowerCase(Locale.ENGLISH).contains(LINUX);
    }
}
