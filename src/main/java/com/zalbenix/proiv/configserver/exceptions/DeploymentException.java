/*
 * Unchecked deployment failure; VirtualMachineDeployer wraps I/O and missing-config errors in it,
 * keeping only their message.
 */
package com.zalbenix.proiv.configserver.exceptions;

public class DeploymentException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public DeploymentException() {
		super();
	}
	
	public DeploymentException(String message) {
		super(message);
	}
}
