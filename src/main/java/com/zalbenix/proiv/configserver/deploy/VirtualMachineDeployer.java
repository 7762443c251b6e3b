package com.zalbenix.proiv.configserver.deploy;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.zalbenix.proiv.configserver.exceptions.ConfigNotFoundException;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;
import com.zalbenix.proiv.configserver.services.ConfigService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes one instance's virtual machine configuration as a properties file, and deletes that file
 * again on undeploy.
 */
public class VirtualMachineDeployer extends AbstractDeployer {
	private static final Logger log = LogManager.getLogger(VirtualMachineDeployer.class);
	/**
	 * Used both as the application name passed to ConfigService and as the JSON key under "proiv".
	 */
	protected static final String APPLICATION = "virtualMachine";
	//This is the extension for the final properties file the virtual machine will pick up.
	protected static final String FILE_TYPE_PROPS = "properties";
	protected static final String FILE_TYPE_JSON = "json";
	/**
	 * Appended to the home directory. It starts and ends with "/", so homeDirectory should not end
	 * with a separator, and the result ends with one.
	 */
	protected static final String UNIX_CONFIG_DIR_PATH = "/virtual_machine/config/";
	protected static final String WIN_CONFIG_DIR_PATH = "/VirtualMachine/config/";

	//JSON properties
	protected static final String USERS = "users";
	protected static final String USER = "user";
	protected static final String DATABASE = "database";
	protected static final String LOGICAL = "logical";
	protected static final String VM = "vm";
	protected static final String PUBLIC = "public";
	protected static final String REPORT = "report";
	protected static final String PRINTER = "printer";
	protected static final String DEPLOYMENT = "deployment";
	protected static final String PATH = "path";
	protected static final String CONFIG = "config";
	protected static final String ENVIRONMENT = "environment";
	protected static final String VARIABLE = "variable";


	private String configDirectory;

	@Override
	public void init(ConfigService configService, String homeDirectory) throws DeploymentException {
		setConfigService(configService);
		// Concatenation in undeploy relies on this trailing "/". For example, "/opt/x" gives
		// "/opt/x/virtual_machine/config/".
		this.configDirectory = homeDirectory+(isWindowsOS()?WIN_CONFIG_DIR_PATH:UNIX_CONFIG_DIR_PATH);
		try {
			createDirectoryIfNonExistant(configDirectory);
		}
		catch (IOException ioex) {
			log.error("Failed to create wars/webapps directory - {}",ioex.getMessage());
			throw new DeploymentException("Unable to create required directories: "+ioex.getMessage());
		}
	}

	/**
	 * This method is used to deploy the VM configuration file for the specified instance.
	 * Uses the Config Service to obtain the VM and lexicon configuration, merges them and
	 * writes them out as a properties file. If anything fails a {@link DeploymentException}
	 * is thrown.
	 */
	@Override
	public void deploy(Instance instance) throws DeploymentException {
		try {
			String vmConfiguration = this.configService.getFormattedAppConfig(instance.getName(),instance.getProfile(),APPLICATION, PROIV, FILE_TYPE_JSON, EMPTY_STRING, this.configService);
			// A missing VM configuration is fatal. The ConfigNotFoundException is caught below and
			// rethrown as a DeploymentException.
			if(vmConfiguration == null) throw new ConfigNotFoundException("Configuration not found for "+instance);
			// The lexicon configuration may be null or empty; mergeAndProcessConfiguration then
			// leaves it out.
			String lexiconConfiguration = this.configService.getFormattedAppConfig(instance.getName(),instance.getProfile(),LEXICON, PROIV, FILE_TYPE_JSON, EMPTY_STRING, this.configService);
			Map<String, Any> mergedConfig = this.mergeAndProcessConfiguration(vmConfiguration, lexiconConfiguration);
			//Check if the deployment.path has been specified. If so then this is where we deploy to.
			if (isWindowsOS() == false) {
				// A missing key at any level yields an Any of type INVALID, not null, which the
				// next check relies on.
				Any vmDeploymentPath = mergedConfig.get(PROIV).get(APPLICATION, DEPLOYMENT, PATH);
				if (vmDeploymentPath.valueType().equals(ValueType.INVALID) == false && vmDeploymentPath.toString().isEmpty() == false) {
					// This has no trailing separator, unlike the init value, so the file name
					// below adds "/" itself.
					this.configDirectory = vmDeploymentPath + File.separator + CONFIG;
					//Create the directory 
					if (new File(this.configDirectory).exists() == false) {
						try {
							Files.createDirectories(Paths.get(this.configDirectory));
						}
						catch (IOException ioe) {
							throw new DeploymentException(ioe.getMessage());
						}
					} 
				}
			}

			final String configuration = this.configService.getPropertiesString(mergedConfig);
			// Identifier "app1" with profile "default" gives
			// "<configDirectory>/app1-default.properties".
			final File configurationFile = new File(this.configDirectory + "/"+instance.getIdentifier()+DASH+instance.getProfile()+DOT + FILE_TYPE_PROPS);

			// FileWriter truncates any existing file, so each deploy fully replaces the previous
			// output.
			try (FileWriter fw = new FileWriter(configurationFile)) {
				fw.write(configuration);
				fw.flush();
			}
			catch (IOException ioex) {
				throw new DeploymentException(ioex.getMessage());
			}
		}
		catch (ConfigNotFoundException cnfex) {
			// Callers see only DeploymentException, whatever the cause.
			throw new DeploymentException(cnfex.getMessage());
		}
	}

	/**
	 * Method attempts to merge the VM configuration along with the Lexicon configuration
	 * so that all variables can be converted into JSON and written out in the .properties
	 * format
	 */
	protected Map<String, Any> mergeAndProcessConfiguration(String vmConfiguration, String lexiconConfiguration) {
		Any configJSON = JsonIterator.deserialize(vmConfiguration);
		// Each of the four nodes below is converted only when present; a missing
		// "proiv.virtualMachine" skips all of them.
		Any vm = configJSON.get(PROIV,APPLICATION);
		if (vm.valueType().equals(ValueType.INVALID) == false) {
			//users is defined as an object, but we want to treat it like it is an array
			Any users = vm.get(USERS);
			if (users.valueType().equals(ValueType.INVALID) == false) {
				convertMapNodeToArray(users,USER);
			}
			Any db = vm.get(DATABASE);
			if (db.valueType().equals(ValueType.INVALID) == false) {
				convertMapNodeToArray(db,LOGICAL);
			}
			//Also need to convert printer into an array
			Any report = vm.get(VM, PUBLIC,REPORT);
			if (report.valueType().equals(ValueType.INVALID) == false) {
				convertMapNodeToArray(report, PRINTER);
			}
			//And last one is environment which also needs the variable contents converting
			Any environment = vm.get(ENVIRONMENT);
			if (environment.valueType().equals(ValueType.INVALID) == false) {
				convertMapNodeToArray(environment, VARIABLE);
			}
		}

		//Second we are going to merge the lexicon file nodes with our top level JSON object (as lexicon is wrapped in 'proiv' as well)
		if (lexiconConfiguration != null && lexiconConfiguration.isEmpty() == false) {
			// The lexicon JSON is wrapped in "proiv" too. Only its "proiv.lexicon" node is taken.
			Any lexiconJSON = JsonIterator.deserialize(lexiconConfiguration);
			Any lexicon = lexiconJSON.get(PROIV, LEXICON);
			if (lexicon.valueType().equals(ValueType.INVALID) == false) {
				// Map.put replaces any "lexicon" entry already present in the VM configuration.
				configJSON.get(PROIV).asMap().put(LEXICON, lexicon);
			}
		}
		// deploy expects this map to hold a "proiv" key.
		return configJSON.asMap();
	}


	@Override
	public void undeploy(Instance instance) throws DeploymentException {
		if (isWindowsOS() == false) {
			//Check if the deployment path has been given. If so then this should be where the config is pulled from.
			Any vmConfiguration = this.configService.getAppConfig(instance.getName(),instance.getProfile(),APPLICATION, PROIV, this.configService);
			// This reads the parsed configuration, not the formatted string used by deploy, to
			// find the same deployment.path.
			Any vmDeploymentPath = vmConfiguration.get(PROIV).get(APPLICATION, DEPLOYMENT, PATH);
			if (vmDeploymentPath.valueType().equals(ValueType.INVALID) == false && vmDeploymentPath.toString().isEmpty() == false) {
				// A trailing separator is added here because the file name below is appended
				// directly.
				this.configDirectory = vmDeploymentPath + File.separator + CONFIG + File.separator;
			}
		}
		//Now get the file and delete it
		File configurationFile = new File(this.configDirectory + instance.getConfig()+DOT+ FILE_TYPE_PROPS);
		// The name-based fallback is tried only for the "default" profile.
		if (configurationFile.exists() == false && DEFAULT.equals(instance.getProfile())) {
			configurationFile = new File(this.configDirectory + instance.getName()+DOT+FILE_TYPE_PROPS);
		}
		try {
			deleteFile(configurationFile);
		}
		catch (FileNotFoundException ex) {
			// A missing file becomes a DeploymentException that names the file.
			throw new DeploymentException("Could not find configuration file ["+configurationFile.getName()+"] to undeploy");
		}
	}

}
