package com.zalbenix.proiv.configserver.deploy;

import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 * This class updates the exploded Licensing war in the Jetty webapps directory with the requested configuration and creates
 * a copy of the Licensing context xml file in the Jetty webapps directory and updates the contextPath to the requested
 * instance
 *
 */
public class LicensingDeployer extends AbstractDeployer {
	
	/**
	 * Hides Deployer.APPLICATION. This value is at once the configuration name, the exploded war
	 * directory name and the context path.
	 */
	protected static final String APPLICATION = "licenceServer";
	protected static final String FILE_TYPE = "json";
	/**
	 * CONFIG_PATH starts with a separator and is appended to this. With home "/h" the file is
	 * "/h/LicenceServices/wars/licenceServer/WEB-INF/resources/config.json".
	 */
	protected static final String APP_PATH = File.separator + "LicenceServices" + File.separator + "wars" + File.separator + APPLICATION;
	protected static final String WEBAPPS_PATH = File.separator + "LicenceServices" + File.separator + "webapps";
	protected static final String CONFIG_PATH = File.separator + "WEB-INF" + File.separator + "resources" + File.separator + "config.json";
	protected static final String LICENCE_SERVER_XML = "licenceServer.xml";
	
	private File configFile;
	private String fullAppPath;
	private String webappsDirectory;
	private String tempDirectory;
	
	/**
	 * 
	 * @param configService - The service providing application specific configurations
	 * @param homeDirectory - The server's home directory
	 */
	@Override
	public void init(ConfigService configService, String homeDirectory) 
	{
		setConfigService(configService);
		this.configFile = new File(homeDirectory + APP_PATH + CONFIG_PATH);
		this.fullAppPath = homeDirectory + APP_PATH;
		this.webappsDirectory = homeDirectory + WEBAPPS_PATH;
		this.tempDirectory = homeDirectory + File.separator + TEMP_DIR;
	}

	/**
	 * 
	 * @param deployInstance - The instance that requires to be deployed
	 */
	@Override
	public void deploy(Instance deployInstance) throws DeploymentException
	{
    	// The configuration is always fetched for "application" with profile "default", whatever
    	// instance is passed in.
    	String configuration = configService.getFormattedAppConfig(Deployer.BASE_IDENTIFIER, Deployer.DEFAULT, APPLICATION, Deployer.PROIV, FILE_TYPE, null, configService);
    	
		// config.json is overwritten and is written before the context file. An IOException from
		// either step becomes a DeploymentException carrying only its message.
		try (FileWriter writer = new FileWriter(configFile);) 
		{			
			writer.write(configuration);
			writer.flush();
			// Create war context
			createJettyContextFile(APPLICATION, fullAppPath, this.webappsDirectory + File.separator + LICENCE_SERVER_XML, tempDirectory);					
		}
		catch(IOException ex)
		{
			throw new DeploymentException(ex.getMessage());
		}
	}
	
	/**
	 * 
	 * @param undeployInstance - The instance that needs to be undeployed
	 */
	@Override
	public void undeploy(Instance undeployInstance) throws DeploymentException
	{
		// Only the context file is removed; the configuration written into the war stays. A
		// missing file becomes a DeploymentException naming its absolute path.
		File contextFile = new File(this.webappsDirectory + File.separator + LICENCE_SERVER_XML);

		try
		{
			// Delete Context File
			deleteFile(contextFile);
		}
		catch (FileNotFoundException ex)
		{
			throw new DeploymentException("Context file[" + contextFile.getAbsolutePath() + "] not found");
		}
	}
}
