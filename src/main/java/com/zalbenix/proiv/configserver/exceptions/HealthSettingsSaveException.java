package com.zalbenix.proiv.configserver.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

//////////////////////////////////////////////////////////////////////////////
/**
 * Exception to be thrown if the health settings can't be saved
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "Healthcheck save exception")
public class HealthSettingsSaveException extends RuntimeException
{
	/**
	 * Spring turns this into HTTP 400 with the fixed annotation reason.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for HealthSettingsSaveException
	 */
	public HealthSettingsSaveException()
	{
		super();
	}

	/**
	 * Constructor for HealthSettingsSaveException
	 *
	 * @param message
	 *            message
	 */
	public HealthSettingsSaveException(final String message)
	{
		// The message is kept for callers and logs; the response uses the annotation's fixed
		// reason, not this text.
		super(message);
	}

}
