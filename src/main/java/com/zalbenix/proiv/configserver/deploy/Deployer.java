/*
 * Declares the contract for per-container deployers, namely init with a configuration service and
 * home directory followed by deploy and undeploy of an Instance. It also holds the constants that
 * the shown deployers, Instance and the factory share. In the shown implementations, init stores
 * the paths and service that deploy and undeploy later read, so init must run first.
 */
package com.zalbenix.proiv.configserver.deploy;

import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;

/**
 * This interface is used to define the methods required to
 * 
 * - init a container
 * - deploy a container
 * - undeploy a container
 *
 */
public interface Deployer
{
    /**
     * Fragments built with File.separator match the host OS, and those with a leading separator
     * append straight to a home directory, e.g. "/srv" + WARS gives "/srv/wars" on Unix.
     */
    public static final String TEMPLATE_DIRECTORY = File.separator + "_jetty" + File.separator + "templates" + File.separator;
    public static final String WAR_CONFIG_PATH = "WEB-INF" + File.separator + "resources" + File.separator + "config.json";
    /**
     * Holds the same text as PROIV; the shown deployers read the top-level JSON key through PROIV.
     */
    public static final String ROOT_CONFIG_OBJECT = "proiv";
    public static final String DOT = ".";
    public static final String WAR_EXTENSION = ".war";
    public static final String CONTEXT_EXTENSION = ".xml";
    /**
     * These six names are the exact, case-sensitive switch labels DeployerFactoryImpl matches.
     */
    public static final String ANALYTICS = "Analytics";
    public static final String APPLICATION = "Application";
    public static final String CLIENT = "Client";
    public static final String LICENSING = "Licensing";
    public static final String SYSTEM = "System";
    public static final String VIRTUAL_MACHINE = "VirtualMachine";
    public static final String LEXICON = "lexicon";
    public static final String SYSTEM_DATABASE = "systemDatabase";
    public static final String WARS = File.separator + "wars";
    public static final String WEBAPPS = File.separator + "webapps";
    public static final String DEFAULT = "default";
    public static final String CONTEXT_PATH = "$CONTEXT_PATH";
    public static final String WAR_PATH = "$WAR_PATH";
    public static final String JAR_URL = "jar:";
    public static final String EMPTY_STRING = "";
    public static final String BLANK_SPACE = " ";
    /**
     * This is "%20" with its percent sign itself percent-encoded, i.e. a space encoded twice.
     */
    public static final String ENCODED_SPACE = "%2520";
    /**
     * Instance swaps these two names: "application-test" gets config id "base-test", while "base"
     * with the default profile gets server-side id "application".
     */
    public static final String BASE_IDENTIFIER = "application";
    public static final String BASE = "base";
    public static final String BASE_IDENTIFIER_DASH = BASE_IDENTIFIER + "-";
    public static final String BASE_DASH = BASE + "-";
    public static final String DASH = "-";
    public static final String DASH_DEFAULT = DASH + DEFAULT;
    public static final String URL_SEPARATOR = "/";
    public static final String PROIV = "proiv";
    public static final String TEMP_DIR = "work";
    
    /**
     * Expects five String.format arguments: the context path, which follows a fixed "/", the war
     * location, and three strings joined into the temp directory.
     */
    public static final String JETTY_CONTEXT = "<Configure class=\"org.eclipse.jetty.webapp.WebAppContext\"><Set name=\"contextPath\">/%s</Set><Set name=\"war\">%s</Set><Set name=\"tempDirectory\">%s%s%s</Set></Configure>";
    /**
     * Needs only two arguments, e.g. ("x", "/h/a.war") gives contextPath "/x".
     */
    public static final String JETTY_CONTEXT_NO_TEMPDIR = "<Configure class=\"org.eclipse.jetty.webapp.WebAppContext\"><Set name=\"contextPath\">/%s</Set><Set name=\"war\">%s</Set></Configure>";
	
    /**
     *
     * @param configService - The service providing application specific configurations
     * @param homeDirectory - The server's home directory
     */
    void init(ConfigService configService, String homeDirectory);

    /**
     *
     * @param instance - The instance that requires to be deployed
     */
    void deploy(Instance instance);

    /**
     *
     * @param instance - The instance that needs to be undeployed
     */
    void undeploy(Instance instance);	

}
