/*
 * Lists the health states a Deployment can record: healthy, unhealthy and unknown.
 */
package com.zalbenix.proiv.configserver.configobjects;

public enum HealthCheckStatus {
    HEALTHY,
    UNHEALTHY,
    UNKNOWN
}
