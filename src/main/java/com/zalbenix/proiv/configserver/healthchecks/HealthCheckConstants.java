/*
 * Shared string keys for the health-check code: context attribute names, sort tokens,
 * configuration paths and field names, and the JSON fields read from a component's health-check
 * response.
 */
package com.zalbenix.proiv.configserver.healthchecks;

public interface HealthCheckConstants
{
	public static final String CONTEXT_HEALTH_CHECK_LOG = "health_check_log";
	public static final String CONTEXT_FAILING_CHECKS = "failing_checks";
	public static final String CONTEXT_LAST_EMAIL_SENT = "last_email_sent";
	/**
	 * Sort tokens come in pairs, one per sortable column, ending in "_asc" for ascending and
	 * "_des" for descending order.
	 */
	public static final String SORT_FIRST_FAIL_DATE_ASC = "first_fail_date_asc";
	public static final String SORT_LAST_FAIL_DATE_ASC = "last_fail_date_asc";
	public static final String SORT_RESTORE_DATE_ASC = "restore_date_asc";
	public static final String SORT_DEPLOYMENT_ID_ASC = "deployment_id_asc";
	public static final String SORT_COMPONENT_ASC = "component_asc";
	public static final String SORT_FAIL_LOG_ASC = "fail_log_asc";
	public static final String SORT_FIRST_FAIL_DATE_DES = "first_fail_date_des";
	public static final String SORT_LAST_FAIL_DATE_DES = "last_fail_date_des";
	public static final String SORT_RESTORE_DATE_DES = "restore_date_des";
	public static final String SORT_DEPLOYMENT_ID_DES = "deployment_id_des";
	public static final String SORT_COMPONENT_DES = "component_des";
	public static final String SORT_FAIL_LOG_DES = "fail_log_des";
	//	 Configuration settings
	public static final String CONFIG_FILE_NAME_ZBD = "zbd";
	/**
	 * CONFIG_PATH_AUTOHEALTH and CONFIG_DEPLOYMENTS_AUTOHEALTH share the value "autoHealth", just
	 * as several *_NAME keys share "name", so code comparing by value cannot tell these keys
	 * apart.
	 */
	public static final String CONFIG_PATH_AUTOHEALTH = "autoHealth";
	public static final String CONFIG_PATH_ALERT = "alert";
	public static final String CONFIG_PATH_FREQUENCY = "frequency";
	public static final String CONFIG_CONTAINERS = "containers";
	public static final String CONFIG_CONTAINERS_NAME = "name";
	public static final String CONFIG_CONTAINERS_HTTP = "http";
	public static final String CONFIG_CONTAINERS_HTTPS = "https";
	public static final String CONFIG_DEPLOYMENTS = "deployments";
	public static final String CONFIG_DEPLOYMENTS_DEPLOYED = "deployed";
	public static final String CONFIG_DEPLOYMENTS_NAME = "name";
	public static final String CONFIG_DEPLOYMENTS_AUTOHEALTH = "autoHealth";
	public static final String CONFIG_DEPLOYMENTS_CONTAINER = "container";
	public static final String CONFIG_EMAIL_HOST = "host";
	public static final String CONFIG_EMAIL_PORT = "port";
	public static final String CONFIG_EMAIL_USER = "user";
	public static final String CONFIG_EMAIL_PWD = "pwd";
	public static final String CONFIG_EMAIL_SENDER = "sender";
	public static final String CONFIG_EMAIL_TO = "to";
	public static final String CONFIG_EMAIL_SUBJECT = "subject";
	public static final String CONFIG_EMAIL_MESSAGE = "message";
	public static final String CONFIG_BACKOFF = "backOff";
	public static final String CONFIG_ENABLED = "enabled";
	/**
	 * Same value as CONFIG_ENABLED, so either constant reads or writes the same "enabled" setting.
	 */
	public static final String CONFIG_HEALTHCHECKING_STATUS = "enabled";
	//	 Status checking strings
	public static final String URL_HEALTH_CHECK_SUFFIX = "healthCheck";
	public static final String URL_SERVERNAME = "localhost";
	/**
	 * HealthCheckPerformCheck compares each indicator's "result" field against this value,
	 * ignoring case; any match makes the check report a failure for that indicator.
	 */
	public static final String HEALTHCHECK_FAIL = "fail";
	/**
	 * Returned as the whole result when no indicator fails, or when the response has no indicator
	 * array.
	 */
	public static final String HEALTHCHECK_SUCCESS = "success";
	/**
	 * This field must hold a JSON array for per-indicator checking; if it is absent or not an
	 * array, an HTTP 200 response alone counts as success.
	 */
	public static final String HEALTHCHECK_HEALTH_INDICATORS = "healthIndicators";
	public static final String HEALTHCHECK_NAME = "name";
	/**
	 * The result, name and resultDetails of each failing indicator are joined with " - ", and
	 * separate failures are joined with "; ".
	 */
	public static final String HEALTHCHECK_RESULTS = "result";
	public static final String HEALTHCHECK_RESULT_DETAILS = "resultDetails";
}
