/*
 * Unchecked exception that Spring turns into an HTTP 304 Not Modified response, with reason
 * "Config Versions Match", when a handler throws it.
 */
package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value=HttpStatus.NOT_MODIFIED, reason="Config Versions Match")
public class ConfigNotModifiedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public ConfigNotModifiedException(String message) {
		super(message);
	}

}
