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
 * Upgrade to ProIV 9.0.0.2
 *
 */
public class Upgrader9001to9002 extends AbstractUpgrader
{
    // aurora changes
    protected static final String AURORA_LITECLIENT_PATH = "/proiv/clientConnector/aurora/liteClient";
    protected static final String AURORA_LITECLIENT_BOOTSTRAP_PATH = "/proiv/clientConnector/aurora/liteClient/bootstrapVersion";

    // rendition changes
    protected static final String RENDITION_LITECLIENT_PATH = "/rendition/liteClient";
    protected static final String RENDITION_LITECLIENT_RESOURCEURL_PATH = "/rendition/liteClient/resourceURL";
    protected static final String RENDITION_LITECLIENT_ADDMISSINGIMAGES_PATH = "/rendition/liteClient/addMissingImages";
    protected static final String RENDITION_LITECLIENT_DEFAULTEXTENSION_PATH = "/rendition/liteClient/defaultImageExtension";
    protected static final String RENDITION_LITECLIENT_LOWERCASEIMAGES_PATH = "/rendition/liteClient/lowerCaseImages";

    // vm changes
    protected static final String VM_XSL_SEPARATE_PROCESS = "/proiv/virtualMachine/vm/public/xsl/separateTransformProcess";

    // aurora remove nodes
    protected static final String TASK_FAVOURITES = "/favouritesTask";
    protected static final String TASK_PASSWORD = "/changePasswordTask";

    protected static final String GIF = ".gif";

    // new VM nodes
    protected static final String VM_ENABLESQLALARM_PATH = "/proiv/virtualMachine/database/driver/general/enableSQLAlarm";

    // removed VM nodes
    protected static final String VM_SQLDEBUG_PATH = "/proiv/virtualMachine/trace/sqlDebug";
    protected static final String VM_SQLODBCDEBUG_PATH = "/proiv/virtualMachine/trace/sqlOdbcDebug";
    protected static final String VM_SQLODBCLOGFILE_PATH = "/proiv/virtualMachine/trace/sqlOdbcLogfile";

    public Upgrader9001to9002(ObjectMapper om, ZBDConfigService zcs)
    {
        super(om, zcs);
        startVersionNumber = "9.0.0.1";
        endVersionNumber = "9.0.0.2";
    }

    @Override
    public ArrayNode getConfigAddUpdateOps(JsonNode configUpgradeCandidate, String identifier, String profile)
    {
        ArrayNode array = objectMapper.createArrayNode();
        // This stays null when any level of the services path is missing, so the loop below then
        // runs zero times.
        Iterator<String> it = null;
        // rendition lite client
        try
        {
            // Jackson's get returns null for an absent field, so a missing level makes the next
            // get in the chain throw NullPointerException; that exception is caught and only
            // logged.
            it = configUpgradeCandidate.get("proiv").get("clientConnector")
                    .get("openClient").get("services").fieldNames();
        } catch (NullPointerException npe)
        {
            log.info("No proiv.clientConnector.openClient.services to upgrade in config for {}-{}",
                    identifier, profile);
        }
        while (it != null && it.hasNext())
        {
            // Each service key yields five operations. For a key svc1, the node path is
            // CLIENT_CONNECTOR_OC_SERVICES_PATH, FORWARD_SLASH, svc1, then /rendition/liteClient.
            // That node is queued before its children: resourceURL set to an empty string,
            // addMissingImages true, defaultImageExtension ".gif" and lowerCaseImages false.
            String serviceId = it.next();
            // Add rendition node
            array.add(getAddPathOp(
                    CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId + RENDITION_LITECLIENT_PATH));
            // Set default values on all new nodes
            array.add(getAddValueOp(CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId
                    + RENDITION_LITECLIENT_RESOURCEURL_PATH, ""));
            array.add(getAddValueOp(CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId
                    + RENDITION_LITECLIENT_ADDMISSINGIMAGES_PATH, true));
            array.add(getAddValueOp(CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId
                    + RENDITION_LITECLIENT_DEFAULTEXTENSION_PATH, GIF));
            array.add(getAddValueOp(CLIENT_CONNECTOR_OC_SERVICES_PATH + FORWARD_SLASH + serviceId
                    + RENDITION_LITECLIENT_LOWERCASEIMAGES_PATH, false));
 
        }
        // Replace the separate xsl process based upon the OS.
        if (!isWindowsOS())
        {
            Iterator<String> xslFields = null;
            try
            {
                // The field lookup serves only as a presence test. If
                // proiv.virtualMachine.vm.public.xsl is missing, the chain throws before the
                // replace op is added, and the exception is swallowed.
                xslFields = configUpgradeCandidate
                        .get("proiv").get("virtualMachine").get("vm").get("public").get("xsl").fieldNames();
                array.add(getReplaceValueOp(VM_XSL_SEPARATE_PROCESS, false));
            } catch (Exception e)
            {
                // Do nothing if there is no xsl field
            }
        }
        // Set Database nodes for application-default
        if ("application".equals(identifier) && "default".equals(profile))
        {
            // Add proiv.virtualMachine.database.driver.general.enableSQLAlarm
            array.add(getAddValueOp(VM_ENABLESQLALARM_PATH,true));
        }
        // For identifier application with profile default, the result also ends with
        // enableSQLAlarm set to true; any other pair gets no database op.
        return array;
    }

    @Override
    public ArrayNode getZBDAddUpdateOps()
    {
        // No ZBD changes are made at this step, so a new empty array is returned.
        return objectMapper.createArrayNode();
    }

    @Override
    public List<String> getConfigRemoveNodes(JsonNode configUpgradeCandidate)
    {
        // The two aurora task nodes and the three trace nodes are listed for every config; only
        // the XSL entry depends on the platform and on the document's contents.
        ArrayList<String> retVal = new ArrayList<String>();
        // aurora changes
        retVal.add(AURORA_GENERAL_PATH + TASK_FAVOURITES);
        retVal.add(AURORA_GENERAL_PATH + TASK_PASSWORD);
        // Remove separate process for Windows only - Unix removal will be taken care of in replaceValue op
        if (isWindowsOS())
        {
            Iterator<String> xslFields = null;
            try
            {
                // This is the same presence test as in getConfigAddUpdateOps. The path is queued
                // for removal only when the xsl object exists, so on Windows the setting is
                // deleted rather than replaced.
                xslFields = configUpgradeCandidate
                        .get("proiv").get("virtualMachine").get("vm").get("public").get("xsl").fieldNames();
                retVal.add(VM_XSL_SEPARATE_PROCESS);
            } catch (Exception e)
            {
                // Do nothing if there is no xsl field
            }
        }
        // VM node removals
        retVal.add(VM_SQLDEBUG_PATH);
        retVal.add(VM_SQLODBCDEBUG_PATH);
        retVal.add(VM_SQLODBCLOGFILE_PATH);
        return retVal;
    }

    @Override
    public List<String> getZBDRemoveNodes()
    {
        // Arrays.asList with no arguments gives a fixed-size empty list.
        return Arrays.asList();
    }

}
