package com.zalbenix.proiv.configserver.deploy;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;

/**
 * This class updates the exploded Client Connector war in the Jetty webapps directory with the requested configuration and 
 * creates a copy of the Client Connector context xml file in the Jetty webapps directory and updates the 
 * contextPath to the requested instance
 * 
 *
 */
public class ClientDeployer extends AbstractWebAppDeployer {

	/**
	 * Hides Deployer.APPLICATION ("Client") within this class. Here it is the configuration key
	 * under "proiv".
	 */
	protected static final String APPLICATION = "clientConnector";
	protected static final String SERVICE_NAME = "ClientServices";
	protected static final String WAR_NAME = "ClientConnector.war";
	
	protected static final String INTERACTIVE_CONNECTIONS = "interactiveConnections";
	protected static final String USERNAME = "username";
	protected static final String OPEN_CLIENT = "openClient";
	protected static final String SERVICES = "services";
	
	/**
	 * 
	 * @param configService - The service providing application specific configurations
	 * @param homeDirectory - The server's home directory
	 * @throws DeploymentException
	 */
	@Override
	public void init(ConfigService configService, String homeDirectory) throws DeploymentException {
		super.init(configService, homeDirectory, WAR_NAME, SERVICE_NAME);
	}
	
	@Override
	public void deploy(Instance instance) throws DeploymentException
	{
        super.deploy(instance, APPLICATION);
	}
	
	@Override
	protected String processConfiguration(final String configName, final String configuration)
	{
		Any configJSON = JsonIterator.deserialize(configuration);
		
		Any clientConnector = configJSON.get(PROIV, APPLICATION);
		
		if (!clientConnector.valueType().equals(ValueType.INVALID))
		{
			Collection<Any> ics = getMapValues(clientConnector, INTERACTIVE_CONNECTIONS);
			if(ics != null)
			{
				// On Windows each interactive connection's username gets ",<configName>" appended,
				// e.g. "abc" with "base-default" gives "abc,base-default". This runs before
				// INTERACTIVE_CONNECTIONS is converted, while the elements are still reachable
				// through getMapValues.
				if(isWindowsOS())
				{
					for(Any ic : ics)
					{
						ic.asMap().put(USERNAME, Any.wrap(ic.get(USERNAME) + "," + configName));
					}
				}
			}
		
			// Runs whether or not interactiveConnections was found.
			convertMapNodeToArray(clientConnector, INTERACTIVE_CONNECTIONS);
			
			Any openClient = clientConnector.get(OPEN_CLIENT);
			
			if (!openClient.valueType().equals(ValueType.INVALID))
			{
				convertMapNodeToArray(openClient, SERVICES);
			}
		}
		
		return configJSON.toString();
	}

	@Override
	protected void createJettyContextFile(final String contextPath, final String warPath, final String destination, final String tempDirectory) throws IOException
	{
		// The template prepends "/" to contextPath and takes only the context path and war path.
		String context = String.format(JETTY_CONTEXT_NO_TEMPDIR, contextPath, warPath);
		
		// Overwrites any existing file at destination.
		try (FileWriter writer = new FileWriter(destination);) 
		{			
			writer.write(context);
			writer.flush();
		}
	}
}
