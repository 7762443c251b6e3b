package com.zalbenix.proiv.configserver.deploy;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class updates the "base" exploded Application war in the Jetty webapps directory with the requested configuration and 
 * creates a copy of the "base" context file for the Application war in the Jetty webapps directory and updates the 
 * contextPath to the requested instance
 * 
 * The requirements for this component is to accept the "instance" to deploy, retrieve the application specific configuration
 * and format it as required for the component, update the configuration file in the exploded war and generate a context file
 * to correctly identify the context of the component
 *
 */
public class ApplicationDeployer extends AbstractWebAppDeployer
{
	/**
	 * Within this class this hides Deployer.APPLICATION ("Application"). Here it is the key of the
	 * configuration section under "proiv", so the factory name and this key must not be confused.
	 */
	protected static final String APPLICATION = "applicationConnector";
	protected static final String SERVICE_NAME = "ApplicationServices";
	protected static final String WAR_NAME = "ApplicationConnector.war";
	
	protected static final String GATEWAY = "gateway";
	protected static final String VM = "vm";
	protected static final String ENVIRONMENT = "environment";
	protected static final String PRE_ARGS = "preArgs";
	protected static final String POST_ARGS = "postArgs";
	protected static final String WEB_SERVICES = "webServices";
	protected static final String ALERTS = "alerts";
	protected static final String CONNECTORS = "connectors";
	protected static final String RESTFUL_SERVICES = "restfulServices";
	protected static final String PATHS = "paths";
	protected static final String METHODS = "methods";
	protected static final String PARAMETERS = "parameters";
	protected static final String RESPONSES = "responses";
	protected static final String SOAP_SERVICES = "soapServices";
	protected static final String FUNCTIONS = "functions";
	protected static final String INPUT_PARAMETERS = "inputParameters";
	protected static final String OUTPUT_PARAMETERS = "outputParameters";
	
	protected static final String GATEWAY_LISTEN_PORT = "gatewayListenPort";
	protected static final String GATEWAY_VM_PORT = "gatewayVMPort";
	protected static final String PORT = "port";
	
	/**
	 * Entries are only ever added, never cleared. A key recorded by an earlier
	 * processConfiguration call stays when a later configuration omits it.
	 */
	private Map<String, Object> metaData = new HashMap<>();
	
    /**
     *
     * @param configService - The service providing application specific configurations
     * @param homeDirectory - The server's home directory
     * @throws DeploymentException 
     */
    @Override
    public void init(ConfigService configService, String homeDirectory) throws DeploymentException
    {
        super.init(configService, homeDirectory, WAR_NAME, SERVICE_NAME);
    }

    /**
     *
     * @param instance - The instance that requires to be deployed
     * @throws DeploymentException
     */
    @Override
    public void deploy(Instance instance) throws DeploymentException
    {
        // Deployer.deploy declares no checked exceptions, so overriding it with "throws
        // DeploymentException" compiles only if DeploymentException is unchecked.
        super.deploy(instance, APPLICATION);
    }
    
	/**
	 * Returns the whole configuration document as text, with the nested applicationConnector nodes
	 * passed through convertMapNodeToArray. As a side effect it records gateway ports in metaData.
	 * With no applicationConnector section, only the re-serialised input is returned.
	 */
	@Override
	protected String processConfiguration(String configName, String configuration)
	{
		Any configJSON = JsonIterator.deserialize(configuration);
		
		// A missing path gives an Any of type INVALID rather than null, which is why every section
		// is tested against ValueType.INVALID.
		Any applicationConnector = configJSON.get(PROIV, APPLICATION);
		
		if (!applicationConnector.valueType().equals(ValueType.INVALID))
		{
			metaData.put(GATEWAY_LISTEN_PORT, applicationConnector.toInt(GATEWAY, PORT));
			Any gatewayVM = applicationConnector.get(GATEWAY, VM);
			
			if (!gatewayVM.valueType().equals(ValueType.INVALID))
			{
				convertMapNodeToArray(gatewayVM, ENVIRONMENT);
				convertMapNodeToArray(gatewayVM, PRE_ARGS);
				convertMapNodeToArray(gatewayVM, POST_ARGS);
				
				// The VM port is recorded only when "port" is present, so GATEWAY_VM_PORT may be
				// absent from metaData while GATEWAY_LISTEN_PORT is always put.
				if(gatewayVM.keys().contains(PORT))
				{
					metaData.put(GATEWAY_VM_PORT, gatewayVM.toInt(PORT));
				}
			}
			
			Any webServices = applicationConnector.get(WEB_SERVICES);
			if (!webServices.valueType().equals(ValueType.INVALID))
			{
				convertMapNodeToArray(webServices, ALERTS);
				convertMapNodeToArray(webServices, CONNECTORS);
				Collection<Any> restfulServices = getMapValues(webServices, RESTFUL_SERVICES);
				if(restfulServices != null)
				{
					for(Any restfulService : restfulServices)
					{
						Collection<Any> paths = getMapValues(restfulService, PATHS);
						if(paths != null)
						{
							for(Any path : paths)
							{
								Collection<Any> methods = getMapValues(path, METHODS);
								if(methods != null)
								{
									for(Any method : methods)
									{
										convertMapNodeToArray(method, PARAMETERS);
										convertMapNodeToArray(method, RESPONSES);
									}
								}
							}
							
							// Methods are converted first, through the elements of paths. The
							// processed collection then replaces the PATHS node, so the inner
							// changes are carried along.
							restfulService.asMap().put(PATHS, Any.wrap(paths));
						}
					}
					
					// Replaced only after every service's paths have been handled. The elements
					// are the same objects that were edited in the loop.
					webServices.asMap().put(RESTFUL_SERVICES, Any.wrap(restfulServices));
				}
				
				Collection<Any> soapServices = getMapValues(webServices, SOAP_SERVICES);
				if(soapServices != null)
				{
					for(Any soapService : soapServices)
					{
						Collection<Any> functions = getMapValues(soapService, FUNCTIONS);
						if(functions != null)
						{
							for(Any function : functions)
							{
								convertMapNodeToArray(function, INPUT_PARAMETERS);
								convertMapNodeToArray(function, OUTPUT_PARAMETERS);
							}
							
							soapService.asMap().put(FUNCTIONS, Any.wrap(functions));
						}
					}
					
					// Same order as the restful branch: functions are replaced inside each service
					// before the SOAP_SERVICES node itself is replaced.
					webServices.asMap().put(SOAP_SERVICES, Any.wrap(soapServices));
				}
			}
		}
		
		return configJSON.toString();
	}

	/**
	 * 
	 * @return - The metaData retrieved from the processed configuration
	 */
	public Map<String, Object> getMetaData()
	{
		return metaData;
	}

	@Override
	protected void createJettyContextFile(String contextPath, String warPath, String destination, String tempDirectory) throws IOException
	{
		// contextPath is given without a leading slash because the template adds it, e.g. "x"
		// becomes "/x". This template takes two arguments, the context path and the war path.
		String context = String.format(JETTY_CONTEXT_NO_TEMPDIR, contextPath, warPath);
		
		// FileWriter truncates an existing destination file rather than appending to it.
		try (FileWriter writer = new FileWriter(destination);) 
		{			
			writer.write(context);
			writer.flush();
		}
	}
}
