package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;

/**
 * This interface contains methods applicable to an upgrader.
 * <p>
 * An upgrader provides methods that are able to apply the changes
 * to a specific version of config.
 * </p>
 */
public interface Upgrader {

    /**
     * Member names and operation values of JSON Patch operation objects, shared by every upgrader.
     */
    String PATH = "path";
    String VALUE = "value";
    String OP = "op";
    /**
     * Config files keep their version at /<rootObject>/config/version. zbd.json keeps it directly
     * at /version.
     */
    String CONFIG_NODE = "config";
    String VERSION_NODE = "version";
    String ADD_OP = "add";
    String REPLACE_OP = "replace";
    String REMOVE_OP = "remove";
    /**
     * Builds JSON Pointer paths and also joins URL parts in upgraders.
     */
    String FORWARD_SLASH = "/";
    /**
     * Same value as AbstractUpgrader.AURORA_GENERAL_PATH.
     */
    String AURORA_GENERAL_PATH = "/proiv/clientConnector/aurora/general";

    /**
     * Get the version number this upgrader will be upgrading from.
     *
     * @return the starting version number
     */
    String getStartVersionNumber();

    /**
     * Get the version number this upgrader will be upgraded to.
     *
     * @return the ending version number
     */
    String getEndVersionNumber();

    /**
     * Upgrades a config to a new version.
     *
     * @param configUpgradeCandidate
     *            the configuration being upgraded
     * @param identifier
     *            a string identifying the config we wish to upgrade
     * @param profile
     *            the configuration's profile
     * @param rootObject
     *            the root object tag
     *
     * @return the upgraded json jsonnode
     */
    JsonNode upgradeConfigs(final JsonNode configUpgradeCandidate, final String identifier, final String profile,
            final String rootObject);

    /**
     * Upgrades a config to a new version.
     *
     * @param zbdUpgradeCandidate
     *            the zbd config being upgraded
     *
     * @return the upgraded json jsonnode
     */
    JsonNode upgradeZBD(JsonNode zbdUpgradeCandidate);

    /**
     * Get the list of ops to be performed on the config.
     *
     * @param configUpgradeCandidate the configuration being upgraded
     * @param identifier the identifier of the configuration
     * @param profile the profile of the configuration
     * @return the operations list
     */
    ArrayNode getConfigAddUpdateOps(final JsonNode configUpgradeCandidate, final String identifier,
            final String profile);

    /**
     * Get the list of ops to be performed on zbd.json.
     *
     * @return the operations list
     */
    ArrayNode getZBDAddUpdateOps();

    /**
     * Get the list of nodes required to be removed from the config.
     *
     * @param configUpgradeCandidate the configuration being upgraded
     * @return the list of paths that require removal
     */
    List<String> getConfigRemoveNodes(final JsonNode configUpgradeCandidate);

    /**
     * Get the list of nodes required to be removed from zbd.json.
     *
     * @return the list of paths that require removal
     */
    List<String> getZBDRemoveNodes();
}
