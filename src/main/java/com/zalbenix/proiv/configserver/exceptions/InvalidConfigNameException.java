package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

///////////////////////////////////////////////////////////////////////////////
/**
 * Exception to be thrown if an invalid config name has been passed to the api
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "Invalid config name specified")
public class InvalidConfigNameException extends RuntimeException
{
	/**
	 * Spring turns this into HTTP 400 with the fixed reason "Invalid config name specified".
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for InvalidConfigNameException
	 */
	public InvalidConfigNameException()
	{
		super();
	}

	/**
	 * Constructor for InvalidConfigNameException
	 *
	 * @param message
	 *            message
	 */
	public InvalidConfigNameException(final String message)
	{
		// The message reaches callers and logs, not the response, which uses the annotation's
		// fixed reason.
		super(message);
	}

}
