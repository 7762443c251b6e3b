package com.zalbenix.proiv.configserver.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalbenix.proiv.configserver.configobjects.Container;
import com.zalbenix.proiv.configserver.services.ZBDConfigService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Upgrades 9.0.0.0 config to 9.0.0.1.
 */
@Component
public class Upgrader9000to9001 extends AbstractUpgrader {

    /**
     * The four trace paths below are only ever removed, never added.
     */
    private static final String VM_PATH = "/proiv/virtualMachine";
    private static final String VM_TRACE_SUPPRESS_PATH = "/proiv/virtualMachine/trace/suppress";
    private static final String VM_TRACE_CRTFLAG_PATH = "/proiv/virtualMachine/trace/crtFlag";
    private static final String VM_TRACE_DEBUGWIN_PATH = "/proiv/virtualMachine/trace/debugWin";
    private static final String VM_TRACE_BUFFERSIZE_PATH = "/proiv/virtualMachine/trace/bufferSize";

    /**
     * Each parent object is added as an empty object before its children, since a JSON Patch add
     * needs the parent to exist; an add on an existing member replaces it, so any earlier cache or
     * mode content is overwritten.
     */
    private static final String VM_CACHE_PATH = "/proiv/virtualMachine/cache";
    private static final String VM_CACHE_MODE_PATH = "/proiv/virtualMachine/cache/mode";
    private static final String VM_CACHE_MODE_SECURITY_PATH = "/proiv/virtualMachine/cache/mode/security";
    private static final String VM_CACHE_MODE_VARDEF_PATH = "/proiv/virtualMachine/cache/mode/vardef";
    private static final String VM_CACHE_MODE_MSGF_PATH = "/proiv/virtualMachine/cache/mode/msgf";
    private static final String VM_CACHE_MODE_FUNCTION_PATH = "/proiv/virtualMachine/cache/mode/function";
    private static final String VM_CACHE_MODE_GENFILE_PATH = "/proiv/virtualMachine/cache/mode/genfile";
    private static final String VM_CACHE_MODE_RUNTIME_PATH = "/proiv/virtualMachine/cache/mode/runtime";
    private static final String VM_CACHE_SIZE_PATH = "/proiv/virtualMachine/cache/size";
    private static final String VM_CACHE_SIZE_SECURITY_PATH = "/proiv/virtualMachine/cache/size/security";
    private static final String VM_CACHE_SIZE_VARDEF_PATH = "/proiv/virtualMachine/cache/size/vardef";
    private static final String VM_CACHE_SIZE_MSGF_PATH = "/proiv/virtualMachine/cache/size/msgf";
    private static final String VM_CACHE_SIZE_FUNCTION_PATH = "/proiv/virtualMachine/cache/size/function";
    private static final String VM_CACHE_SIZE_GENFILE_PATH = "/proiv/virtualMachine/cache/size/genfile";

    private static final String VM_DATABASE_DRIVER_CISAM_PATH = "/proiv/virtualMachine/database/driver/cisam";
    private static final String VM_DATABASE_DRIVER_CISAM_TXNRB_PATH =
            "/proiv/virtualMachine/database/driver/cisam/txnRollbackLogFile";

    private static final String AURORA_GENERAL_HELP_PATH = "/proiv/clientConnector/aurora/general/help";
    private static final String AURORA_MAIN_HELP_PATH = "/proiv/clientConnector/aurora/general/help/mainURL";
    private static final String AURORA_INFOBAR_HELP_DIR_PATH =
            "/proiv/clientConnector/aurora/general/help/infobarDirURL";
    private static final String AURORA_INFOBAR_HELP_MAINPAGE_PATH =
            "/proiv/clientConnector/aurora/general/help/infobarMainPage";

    private static final String RESTFUL_SERVICES_BASEDEFAULT_SECURITY_PATH =
            "/proiv/applicationConnector/webServices/restfulServices/00000-basedefault/security";

    private static final String SYSTEM = "System";

    private static final String WEBHELP_DEFAULT_DIR_URL = "https://localhost:%d/webhelp/desktop";
    private static final String WEBHELP_DEFAULT_PAGE_URL = "aurora/proiv_aurora_overview.htm";

    /**
     * Written as the value of each of the six cache mode entries.
     */
    protected static final String AUTO = "AUTO";

    /**
     * @param om                the object mapper
     * @param zcs               the zbd config service
     */
    public Upgrader9000to9001(ObjectMapper om, ZBDConfigService zcs) {
        super(om, zcs);
        // upgradeConfigs writes the end version to /<rootObject>/config/version, and upgradeZBD
        // writes it to /version.
        startVersionNumber = "9.0.0.0";
        endVersionNumber = "9.0.0.1";
    }

    @Override
    public ArrayNode getConfigAddUpdateOps(final JsonNode configUpgradeCandidate, final String identifier,
            final String profile) {

        final ArrayNode array = objectMapper.createArrayNode();
        // Any other identifier or profile gets an empty list, so its upgrade is just the version
        // change plus the removals.
        if ("application".equals(identifier) && "default".equals(profile)) {
            // Add default AURORA help node with values
            Container systemContainer = zbdConfigService.getZBDConfig().getContainers().get(SYSTEM);
            // getZBDConfig loads zbd.json on first use; if it has no System container, this call
            // throws a NullPointerException, which reaches the caller of upgradeConfigs because
            // the operations are built before its try block.
            int httpsPort = systemContainer.getHttpsPort();

            String helpDir = String.format(WEBHELP_DEFAULT_DIR_URL, httpsPort);
            // The help object comes first so that its three members can be added into it.
            array.add(getAddPathOp(AURORA_GENERAL_HELP_PATH));
            array.add(getAddValueOp(AURORA_MAIN_HELP_PATH, helpDir + FORWARD_SLASH + WEBHELP_DEFAULT_PAGE_URL));
            array.add(getAddValueOp(AURORA_INFOBAR_HELP_DIR_PATH, helpDir));
            array.add(getAddValueOp(AURORA_INFOBAR_HELP_MAINPAGE_PATH, WEBHELP_DEFAULT_PAGE_URL));

            // Add default virtual machine values
            if (!isWindowsOS()) {
                // The cache object is created before its mode and size children.
                array.add(getAddPathOp(VM_CACHE_PATH));
                array.add(getAddPathOp(VM_CACHE_MODE_PATH));
                array.add(getAddValueOp(VM_CACHE_MODE_RUNTIME_PATH, AUTO));
                array.add(getAddValueOp(VM_CACHE_MODE_GENFILE_PATH, AUTO));
                array.add(getAddValueOp(VM_CACHE_MODE_FUNCTION_PATH, AUTO));
                array.add(getAddValueOp(VM_CACHE_MODE_MSGF_PATH, AUTO));
                array.add(getAddValueOp(VM_CACHE_MODE_VARDEF_PATH, AUTO));
                array.add(getAddValueOp(VM_CACHE_MODE_SECURITY_PATH, AUTO));
                array.add(getAddPathOp(VM_CACHE_SIZE_PATH));
                // Sizes go in as JSON integers, through the int overload of getAddValueOp.
                array.add(getAddValueOp(VM_CACHE_SIZE_GENFILE_PATH, 500));
                array.add(getAddValueOp(VM_CACHE_SIZE_FUNCTION_PATH, 500));
                array.add(getAddValueOp(VM_CACHE_SIZE_MSGF_PATH, 1000));
                array.add(getAddValueOp(VM_CACHE_SIZE_VARDEF_PATH, 200));
                array.add(getAddValueOp(VM_CACHE_SIZE_SECURITY_PATH, 200));

                // Default an empty txn rollback log file.
                array.add(getAddPathOp(VM_DATABASE_DRIVER_CISAM_PATH));
                // Creates the entry with an empty string value under a freshly added cisam object.
                array.add(getAddValueOp(VM_DATABASE_DRIVER_CISAM_TXNRB_PATH, ""));
            }

        }

        return array;
    }

    /**
     * Applied after the adds, one path at a time; a path that is absent only produces a debug log
     * entry, so the same list can serve every config.
     */
    @Override
    public List<String> getConfigRemoveNodes(final JsonNode configUpgradeCandidate) {

        // Remove the restfulServices security entry and the trace settings
        return Arrays.asList(RESTFUL_SERVICES_BASEDEFAULT_SECURITY_PATH,
                VM_TRACE_SUPPRESS_PATH,
                VM_TRACE_CRTFLAG_PATH,
                VM_TRACE_DEBUGWIN_PATH,
                VM_TRACE_BUFFERSIZE_PATH);
    }

    @Override
    public ArrayNode getZBDAddUpdateOps() {
        // No zbd.json changes beyond the version, which upgradeZBD adds itself.
        return objectMapper.createArrayNode();
    }

    @Override
    public List<String> getZBDRemoveNodes() {
        // An empty list makes applyRemoveOps return the document unchanged.
        return Collections.emptyList();
    }
}
