package com.zalbenix.proiv.configserver.deploy;

import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * The system container includes two components that require to be updated with instance specific configurations:
 * - Lexicon
 * - System Database
 * 
 * This class updates the Lexicon and System Database war files in the wars directory of the System Services directory with
 * the instance specific configurations and creates their context files in the webapps directory.
 *
 */
public class SystemDeployer extends AbstractDeployer {

	/**
	 * Every path constant starts with a separator and is appended to the home directory. With home
	 * "/h" the Lexicon war is "/h/SystemServices/wars/Lexicon.war" and its context file is
	 * "/h/SystemServices/webapps/Lexicon.xml".
	 */
	protected static final String BASE_DIR = File.separator + "SystemServices";
	protected static final String FILE_TYPE = "json";
	
	protected static final String LEXICON_CONTEXTPATH = "Lexicon";
	protected static final String LEXICON_WAR = File.separator + "Lexicon.war";
	protected static final String LEXICON_XML = File.separator + "Lexicon.xml";
	
	protected static final String SYSTEM_DATABASE_CONTEXTPATH = "SystemDatabase";
	protected static final String SYSTEM_DATABASE_WAR = File.separator + "SystemDatabase.war";
	protected static final String SYSTEM_DATABASE_XML = File.separator + "SystemDatabase.xml";
	
	private String warsDirectory;
	private String webappsDirectory;
	
	/**
	 * 
	 * @param configService - The service providing application specific configurations
	 * @param homeDirectory - The server's home directory
	 */
	@Override
	public void init(ConfigService configService, String homeDirectory) 
	{
		setConfigService(configService);
		warsDirectory = homeDirectory + BASE_DIR + WARS;
		webappsDirectory = homeDirectory + BASE_DIR + WEBAPPS;
	}
	
	/**
	 * 
	 * @param deployInstance - The instance that requires to be deployed
	 * @throws DeploymentException 
	 */
    @Override
	public void deploy(Instance deployInstance) throws DeploymentException
	{
		try
		{
			// Both configurations are fetched before either war is touched, so a
			// ConfigNotFoundException leaves both wars unchanged. Like LicensingDeployer, the
			// instance passed in is ignored and "application"/"default" is always used.
			String lexiconConfiguration = configService.getFormattedAppConfig(Deployer.BASE_IDENTIFIER, Deployer.DEFAULT, Deployer.LEXICON, Deployer.PROIV, FILE_TYPE, null, configService);
			String systemDatabaseConfiguration = configService.getFormattedAppConfig(Deployer.BASE_IDENTIFIER, Deployer.DEFAULT, Deployer.SYSTEM_DATABASE, Deployer.PROIV, FILE_TYPE, null, configService);
			
			File lexiconWar = new File(warsDirectory + LEXICON_WAR);
			File systemDatabaseWar = new File(warsDirectory + SYSTEM_DATABASE_WAR);
			
			// Wars are updated before any context file is written. If the System Database update
			// fails, Lexicon is already updated and no context file exists yet.
			updateWarFile(lexiconWar, lexiconConfiguration);
			updateWarFile(systemDatabaseWar, systemDatabaseConfiguration);
			
			// Create jetty context file
			createJettyContextFile(LEXICON_CONTEXTPATH, warsDirectory + LEXICON_WAR, webappsDirectory + LEXICON_XML);
			// Context paths are given without a leading slash, as the context template expects.
			createJettyContextFile(SYSTEM_DATABASE_CONTEXTPATH, warsDirectory + SYSTEM_DATABASE_WAR, webappsDirectory + SYSTEM_DATABASE_XML);	
		}
		catch(ConfigNotFoundException ex)
		{
			throw new DeploymentException(ex.getMessage());
		}
		catch(IOException ex)
		{
			throw new DeploymentException(ex.getMessage());
		}
	}
    
    /**
     * 
     * @param undeployInstance - The instance that needs to be undeployed
     * @throws DeploymentException 
     */
	@Override
    public void undeploy(Instance undeployInstance) throws DeploymentException
    {
		File lexiconContext = new File(webappsDirectory + LEXICON_XML);
		File systemDatabaseContext = new File(webappsDirectory + SYSTEM_DATABASE_XML);
		
		// Delete context files
    	try
    	{
    		// Deleted in order. A missing Lexicon context file throws before the System Database
    		// context file is attempted.
    		deleteFile(lexiconContext);
    		deleteFile(systemDatabaseContext);
    	}
    	catch(FileNotFoundException ex)
    	{
    		// Only the exception message is kept.
    		throw new DeploymentException(ex.getMessage());
    	}
    }
}
