/*
 * Deploys and undeploys instances through a Deployer chosen by container name from a
 * DeployerFactory. Each call first initializes that deployer with the config service and the
 * directory above app.home. Initialization therefore always precedes deploy or undeploy, and no
 * deployer is kept between calls.
 */
package com.zalbenix.proiv.configserver.services;

import com.zalbenix.proiv.configserver.deploy.Deployer;
import com.zalbenix.proiv.configserver.deploy.DeployerFactory;
import com.zalbenix.proiv.configserver.deploy.DeployerFactoryImpl;
import com.zalbenix.proiv.configserver.deploy.Instance;
import com.zalbenix.proiv.configserver.exceptions.DeploymentException;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DeployerService {

    private ConfigService configService;
    protected String proivDir;

    protected DeployerFactory deployerFactory = new DeployerFactoryImpl();

    @Autowired
    public DeployerService(ConfigService configService, @Value("${app.home}") String systemServicesHomeDir) {
        this.configService = configService;
        File appHome = new File(systemServicesHomeDir);
        // proivDir is the parent of app.home; File.getParent returns null when the path has no
        // parent part.
        this.proivDir = appHome.getParent();
    }

    /**
     * Replaces the factory created at field initialization; later deploy and undeploy calls obtain
     * their deployers from the new one.
     */
    public void setDeployerFactory(DeployerFactory deployerFactory) {
        this.deployerFactory = deployerFactory;
    }

    /**
     * Returns the initialized deployer after its deploy call completes.
     */
    public Deployer deploy(Instance instance, String container) throws DeploymentException {
        Deployer deployer = deployerFactory.getDeployer(container);
        deployer.init(configService, proivDir);
        deployer.deploy(instance);
        return deployer;
    }

    public void undeploy(Instance instance, String container) throws DeploymentException {
        Deployer deployer = deployerFactory.getDeployer(container);
        deployer.init(configService, proivDir);
        deployer.undeploy(instance);
    }
}
