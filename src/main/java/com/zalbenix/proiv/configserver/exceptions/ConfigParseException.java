/*
 * Unchecked exception that Spring turns into an HTTP 500 response, with reason "Failed to parse
 * config", when a handler throws it.
 */
package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value=HttpStatus.INTERNAL_SERVER_ERROR,reason="Failed to parse config")
public class ConfigParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigParseException(String message) {
		super(message);
	}
}
