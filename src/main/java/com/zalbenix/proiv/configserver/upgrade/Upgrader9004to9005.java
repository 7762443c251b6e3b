package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Upgrade to ProIV 9.0.0.5
 *
 */
public class Upgrader9004to9005 extends AbstractUpgrader
{
    
    // removed VM nodes
    protected static final String VM_ENABLESQLALARM_PATH = "/proiv/virtualMachine/database/driver/general/enableSQLAlarm";

    public Upgrader9004to9005(ObjectMapper om, ZBDConfigService zcs)
    {
        super(om, zcs);
        startVersionNumber = "9.0.0.4";
        endVersionNumber = "9.0.0.5";
    }

    @Override
    public ArrayNode getConfigAddUpdateOps(JsonNode configUpgradeCandidate, String identifier, String profile)
    {
        // An empty array is returned for every input; the candidate, identifier and profile are
        // not read.
        ArrayNode array = objectMapper.createArrayNode();
       
        //VM node change windows only _ no action needed here

        return array;
    }

    @Override
    public ArrayNode getZBDAddUpdateOps()
    {
        return objectMapper.createArrayNode();
    }

    @Override
    public List<String> getConfigRemoveNodes(JsonNode configUpgradeCandidate)
    {
        ArrayList<String> retVal = new ArrayList<String>();

        // Windows only
        if (isWindowsOS())
        {
            // Other platforms keep enableSQLAlarm and receive an empty list.
            retVal.add(VM_ENABLESQLALARM_PATH);
        }

        return retVal;
    }

    @Override
    public List<String> getZBDRemoveNodes()
    {
        return Arrays.asList();
    }

}
