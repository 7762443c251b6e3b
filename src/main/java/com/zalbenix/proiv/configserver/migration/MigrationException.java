package com.zalbenix.proiv.configserver.migration;

/**
 * Raised when an uploaded settings file, or the form data it is migrated into, cannot be read.
 */
public class MigrationException extends Exception {
	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}
}
