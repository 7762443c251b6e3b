package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.util.Arrays;
import java.util.List;

/**
 * Upgrade to ProIV 9.0.0.3
 *
 */
public class Upgrader9002to9003 extends AbstractUpgrader
{
    // vm environment changes
    protected static final String ENVIRONMENT_PATH = "/proiv/virtualMachine/environment";
    protected static final String ENVIRONMENT_VARIABLE_PATH = "/proiv/virtualMachine/environment/variable";

    public Upgrader9002to9003(ObjectMapper om, ZBDConfigService zcs)
    {
        super(om, zcs);
        startVersionNumber = "9.0.0.2";
        endVersionNumber = "9.0.0.3";
    }

    @Override
    public ArrayNode getConfigAddUpdateOps(JsonNode configUpgradeCandidate, String identifier, String profile)
    {
        ArrayNode array = objectMapper.createArrayNode();
        
        //Simply add the default environment node
        array.add(getAddPathOp(ENVIRONMENT_PATH));
        // The parent environment path is queued before its variable child, keeping parent before
        // child in the operation list.
        array.add(getAddPathOp(ENVIRONMENT_VARIABLE_PATH));

        return array;
    }

    @Override
    public ArrayNode getZBDAddUpdateOps()
    {
        return objectMapper.createArrayNode();
    }

    /**
     * This is a fixed-size empty list, so adding to it throws UnsupportedOperationException.
     */
    @Override
    public List<String> getConfigRemoveNodes(JsonNode configUpgradeCandidate)
    {
        // No nodes to remove so simply return an empty list
        return Arrays.asList();
    }

    @Override
    public List<String> getZBDRemoveNodes()
    {
        return Arrays.asList();
    }

}
