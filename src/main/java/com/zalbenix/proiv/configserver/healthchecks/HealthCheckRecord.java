package com.zalbenix.proiv.configserver.healthchecks;

import java.util.UUID;

/**
 * Model class for storing an health check entry
 */
public class HealthCheckRecord  implements Comparable<HealthCheckRecord>
{
	/**
	 * This is the primary key. The shorter constructor fills it with a random UUID.
	 */
	private String rowId;
	private String deploymentId;
	private String component;
	private String failureMsg;
	private long firstFailDate;
	private long lastFailDate;
	/**
	 * Zero means not restored.
	 */
	private long restoredDate;
	/**
	 * Counts how often the same failure has re-occurred.
	 */
	private int repeatCount;

	/**
	 * Public constructor - generates a new random primary key
	 * 
	 * @param theDeploymentId
	 *            the deployment id
	 * @param failedComponent
	 *            the name of the failing component
	 * @param errorMessage
	 *            the failure message
	 * @param firstFailedDate
	 *            the date/time of the first failure
	 * @param lastFailedDate
	 *            the date/time of the latest failure
	 * @param restoredDate
	 *            date restored, or zero if not restored
	 * @param repeatCount
	 *            the number of times this error has re-occurred
	 */
	public HealthCheckRecord(final String theDeploymentId, final String failedComponent, final String errorMessage, final long firstFailedDate, final long lastFailedDate,
			final long restoredDate, final int repeatCount)
	{
		// A fresh UUID per call, so records built from identical data still get different row ids.
		this(UUID.randomUUID().toString(), theDeploymentId, failedComponent, errorMessage, firstFailedDate, lastFailedDate, restoredDate, repeatCount);
	}

	/**
	 * Public constructor
	 * 
	 * @param guid
	 *            the primary key
	 * @param theDeploymentId
	 *            the deployment id
	 * @param failedComponent
	 *            the name of the failing component
	 * @param errorMessage
	 *            the failure message
	 * @param firstFailedDate
	 *            the date/time of the first failure
	 * @param lastFailedDate
	 *            the date/time of the latest failure
	 * @param restoredDate
	 *            date restored, or zero if not restored
	 * @param repeatCount
	 *            the number of times this error has re-occurred
	 */
	public HealthCheckRecord(final String guid, final String theDeploymentId, final String failedComponent, final String errorMessage, final long firstFailedDate, final long lastFailedDate,
			final long restoredDate, final int repeatCount)
	{
		// Used when the row id already exists and must be kept.
		this.rowId = guid;
		this.deploymentId = theDeploymentId;
		this.component = failedComponent;
		this.failureMsg = errorMessage;
		this.firstFailDate = firstFailedDate;
		this.lastFailDate = lastFailedDate;
		this.restoredDate = restoredDate;
		this.repeatCount = repeatCount;
	}

	/**
	 * Get the row id
	 *
	 * @return the row id
	 */
	public String getRowId()
	{
		return this.rowId;
	}

	/**
	 * Set the row id
	 *
	 * @param rowId
	 *            the new row id
	 */
	public void setRowId(final String rowId)
	{
		this.rowId = rowId;
	}

	/**
	 * Get the deployment id
	 *
	 * @return the deployment id
	 */
	public String getDeploymentId()
	{
		return this.deploymentId;
	}

	/**
	 * Set the deployment name
	 *
	 * @param deploymentId
	 *            the deployment id
	 */
	public void setDeploymentId(final String deploymentId)
	{
		this.deploymentId = deploymentId;
	}

	/**
	 * Get the failed component name
	 *
	 * @return the failed component name
	 */
	public String getComponent()
	{
		return this.component;
	}

	/**
	 * Set the failed component name
	 *
	 * @param component
	 *            the new failed component name
	 */
	public void setComponent(final String component)
	{
		this.component = component;
	}

	/**
	 * Get the failure message
	 *
	 * @return the failure message
	 */
	public String getFailureMsg()
	{
		return this.failureMsg;
	}

	/**
	 * Set the failure message
	 *
	 * @param failureMsg
	 *            the failure message
	 */
	public void setFailureMsg(final String failureMsg)
	{
		this.failureMsg = failureMsg;
	}

	/**
	 * Get the first failure datetime
	 *
	 * @return the first failure datetime
	 */
	public long getFirstFailDate()
	{
		return this.firstFailDate;
	}

	/**
	 * Set the first failure datetime
	 *
	 * @param firstFailDate
	 *            the first failure datetime
	 */
	public void setFirstFailDate(final long firstFailDate)
	{
		this.firstFailDate = firstFailDate;
	}

	/**
	 * Get the last failure datetime
	 *
	 * @return the last failure datetime
	 */
	public long getLastFailDate()
	{
		return this.lastFailDate;
	}

	/**
	 * Set the last failure datetime
	 *
	 * @param lastFailDate
	 *            the last failure datetime
	 */
	public void setLastFailDate(final long lastFailDate)
	{
		this.lastFailDate = lastFailDate;
	}

	/**
	 * Get the restored date
	 *
	 * @return the restored date
	 */
	public long getRestoredDate()
	{
		return this.restoredDate;
	}

	/**
	 * Set the restored date
	 *
	 * @param restoredDate
	 *            the restored date
	 */
	public void setRestoredDate(final long restoredDate)
	{
		this.restoredDate = restoredDate;
	}

	/**
	 * Get the repeat count
	 *
	 * @return the repeat count
	 */
	public int getRepeatCount()
	{
		return this.repeatCount;
	}

	/**
	 * Set the repeat count
	 *
	 * @param repeatCount
	 *            the repeat count
	 */
	public void setRepeatCount(final int repeatCount)
	{
		this.repeatCount = repeatCount;
	}

	@Override
	public int compareTo(HealthCheckRecord o) {
		return 0;
	}
}
