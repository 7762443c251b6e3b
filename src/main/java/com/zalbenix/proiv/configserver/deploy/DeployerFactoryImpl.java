/*
 * Maps a container name to a freshly created deployer on each call, so no instance is shared
 * between callers.
 */
package com.zalbenix.proiv.configserver.deploy;

/**
 * Implementation of the DeployerFactory
 *
 */
public class DeployerFactoryImpl implements DeployerFactory
{
    @Override
    public Deployer getDeployer(String container)
    {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException.
        switch(container)
        {
            case Deployer.ANALYTICS:
                return new AnalyticsDeployer();
            case Deployer.APPLICATION: 
                return new ApplicationDeployer();
            case Deployer.CLIENT: 
                return new ClientDeployer();
            case Deployer.LICENSING: 
                return new LicensingDeployer();
            case Deployer.SYSTEM: 
                return new SystemDeployer();
            case Deployer.VIRTUAL_MACHINE: 
                return new VirtualMachineDeployer();
            // Unknown names return null, so callers must check.
            default:
                return null;
        }
    }

}
