package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

///////////////////////////////////////////////////////////////////////////////
/**
 * Exception to be thrown if a profile could not be copied
 */
@ResponseStatus(HttpStatus.NOT_MODIFIED)
public class ProfileNotCopiedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for ProfileNotCopiedException
	 *
	 * @param message message
	 */
	public ProfileNotCopiedException(final String message)
	{
		// This maps to HTTP 304 with no fixed reason. A 304 response carries no body, so the
		// message serves only callers and logs.
		super(message);
	}
}
