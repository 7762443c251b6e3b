package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Upgrade to ProIV 9.0.0.4
 *
 */
public class Upgrader9003to9004 extends AbstractUpgrader
{
    // vm changes
    protected static final String VM_UNIX_PATH = "/proiv/virtualMachine/vm/public/unix";
    protected static final String VM_UNIX_UID_PATH = "/proiv/virtualMachine/vm/public/unix/uid";
    protected static final String VM_UNIX_GID_PATH = "/proiv/virtualMachine/vm/public/unix/gid";
    
    // removed VM nodes
    protected static final String VM_USERS_PATH = "/proiv/virtualMachine/users";
     
    // new security nodes
    protected static final String SECURITY_PATH = "/security";
    protected static final String SECURITY_TOKEN_AUTH_PATH = "/security/tokenAuth";
    protected static final String SECURITY_PASSWORD_PATH = "/security/password";
    
    //Open client changes
    protected static final String GENERAL_TOKEN_EXPIRY_PATH = "/proiv/clientConnector/openClient/general/tokenExpiry";
    
    //Database changes
    protected static final String DATABASE_REMOVEPADDING_PATH = "/proiv/virtualMachine/database/driver/sqlsrv/removePadding";

    /**
     * The integer 10 is written into tokenExpiry for every config, whether or not any services
     * exist.
     */
    protected static final int DEFAULT_TOKEN_EXPIRY = 10;

    public Upgrader9003to9004(ObjectMapper om, ZBDConfigService zcs)
    {
        super(om, zcs);
        startVersionNumber = "9.0.0.3";
        endVersionNumber = "9.0.0.4";
    }

    @Override
    public ArrayNode getConfigAddUpdateOps(JsonNode configUpgradeCandidate, String identifier, String profile)
    {
        ArrayNode array = objectMapper.createArrayNode();

        // Add unix node if non-Windows OS
        if (!isWindowsOS())
        {
            array.add(getAddPathOp(VM_UNIX_PATH));
            // Set default UID and GID
            array.add(getAddValueOp(VM_UNIX_UID_PATH, 0));
            // Both uid and gid default to 0 and are queued after their parent unix node.
            array.add(getAddValueOp(VM_UNIX_GID_PATH, 0));
        }

        Iterator<String> it = null;
        try
        {
            // A missing level anywhere in proiv.clientConnector.openClient.services makes the
            // chained get throw NullPointerException. That exception is logged, it stays null and
            // no per-service security ops are produced.
            it = configUpgradeCandidate.get("proiv").get("clientConnector")
                    .get("openClient").get("services").fieldNames();
        } catch (NullPointerException npe)
        {
            log.info("No proiv.clientConnector.openClient.services to upgrade in config for {}-{}",
                    identifier, profile);
        }
        while (it != null && it.hasNext())
        {
            String serviceId = it.next();
            // Add security node
            array.add(getAddPathOp(
                    CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId + SECURITY_PATH));
            // For a key svc1, the node is CLIENT_CONNECTOR_OC_SERVICES_PATH, FORWARD_SLASH, svc1
            // and /security, followed by /security/tokenAuth set to false, so each service gets
            // two ops.
            array.add(getAddValueOp(
                    CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId + SECURITY_TOKEN_AUTH_PATH,false));
        }
        
        //Add token authentication default token expiry time
        array.add(getAddValueOp(GENERAL_TOKEN_EXPIRY_PATH,DEFAULT_TOKEN_EXPIRY));
        
        // Remove padding switch for SQL Server DB - Windows or Linux only
        if (isWindowsOS() || isLinuxOS())
        {
            // Default for this is off
            array.add(getAddValueOp(DATABASE_REMOVEPADDING_PATH, false));
        }

        // A host where neither isWindowsOS nor isLinuxOS holds gets no removePadding op.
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

        // Remove VM users node for non-Windows
        if (!isWindowsOS())
        {
            // This removal is paired with the unix node added in getConfigAddUpdateOps under the
            // same !isWindowsOS test; Windows configs keep their users node and get an empty list.
            retVal.add(VM_USERS_PATH);
        }

        return retVal;
    }

    @Override
    public List<String> getZBDRemoveNodes()
    {
        return Arrays.asList();
    }

}
