package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * An Exception of this type when thrown by the application server will automatically
 * return an HTTP 404 - Not Found response with a single message
 * @see ResponseStatus
 * @see HttpStatus
 */
@ResponseStatus(value=HttpStatus.NOT_FOUND,reason="No such config")
public class ConfigNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigNotFoundException() {
		super();
	}
	
	/**
	 * The message is meant for callers; deploy copies it into a DeploymentException. The HTTP
	 * reason stays "No such config".
	 */
	public ConfigNotFoundException(String message) {
		super(message);
	}

}
