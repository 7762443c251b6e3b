package com.zalbenix.proiv.configserver.deploy;

/**
 * The class represents a specific instance of a component on the server. An instance of the component will be referenced by
 * its name and profile. i.e. {component}-{profile}
 * 
 * The name of the instance is broken out into its component to assist in generating the server side identifier that will 
 * represent the instance i.e. {Application-Profile} or {Base-Profile}
 * 
 * 
 * The configuration system will assist in generating the server side specific identifier for the instance for easy integration 
 * with its work.
 * 
 *
 */
public class Instance 
{
	private String name;
	private String identifier;
	private String profile;
	private String serverSideIdentifier;
	
	/**
	 * 
	 * @param instance The instance reference which contains the name and the profile name.
	 */
	public Instance(String instance)
	{
		// Only the first two dash-separated parts are used, e.g. "base-dev-x" gives name "base"
		// and profile "dev". A null argument throws NullPointerException.
		this.name = instance.split(Deployer.DASH)[0];
		// "application" (any case) is stored as identifier "base". So "application" gives config
		// "base-default" and server side identifier "application", and "base-dev" gives config
		// "base-dev" and server side identifier "application-dev".
		this.identifier = Deployer.BASE_IDENTIFIER.equalsIgnoreCase(this.name) ? Deployer.BASE : this.name;
		String[] identifiers = instance.split(Deployer.DASH);
		// The default profile is matched ignoring case, so "Default" drops the suffix from the
		// server side identifier but is kept as written in getConfig.
		this.profile = identifiers.length > 1 ? identifiers[1] : Deployer.DEFAULT;
		this.serverSideIdentifier = 
				(Deployer.BASE.equalsIgnoreCase(this.name) ? Deployer.BASE_IDENTIFIER : this.name) + 
				(Deployer.DEFAULT.equalsIgnoreCase(this.profile) ? Deployer.EMPTY_STRING : Deployer.DASH + this.profile);
	}
	
	/**
	 * 
	 * @return The name of the instance
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * 
	 * @return The configuration identifier to correctly retrieve the requested configuration for the instance
	 */
	public String getConfig()
	{
		return this.identifier + Deployer.DASH + this.profile;
	}
	
	/**
	 * 
	 * @return The identifier of the instance
	 */
	public String getIdentifier()
	{
		return this.identifier;
	}
	
	/**
	 * 
	 * @return The profile of the instance
	 */
	public String getProfile()
	{
		return this.profile;
	}
	
	/**
	 * 
	 * @return The server specific identifier of the instance
	 */
	public String getServerSideIdentifier()
	{
		return this.serverSideIdentifier;
	}
		
}
