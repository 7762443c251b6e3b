package com.zalbenix.proiv.configserver.deploy;

/**
 * This factory is used to retrieve deployer implementations based on the supplied container name.
 *
 */
public interface DeployerFactory
{
    /**
     *
     * @param container - name of the container which we want a deployer for
     * @return - container specific deployer 
     */
    Deployer getDeployer(String container);

}
