package com.zalbenix.proiv.configserver.healthchecks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.http.HttpStatus;

/**
 * Stateless, so each call opens and closes its own connection.
 */
public class HealthCheckPerformCheck
{
	private static final int TIMEOUT_MILLIS = 10000;

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Performs the actual test
	 *
	 * @param conn
	 *            the connection object
	 * @return a string describing the result of the test
	 */
	public String performTest(final HttpURLConnection conn)
	{
		String returnVal;
		try
		{
			// Must be set before getResponseCode, which sends the request; request properties
			// cannot be changed after connecting.
			conn.setRequestProperty("Accept", "application/json");
			if (conn.getResponseCode() != HttpStatus.OK.value())
			{
				// on error, simply log the response code
				returnVal = "Fail - Response Code:" + conn.getResponseCode();
			}
			else
			{
				// on success, check the JSON string. Not guaranteed a healthcheck is implemented
				// but check anyway. And if present, check all health indicators are returning a success
				ObjectMapper mapper = new ObjectMapper();
				JsonNode results = mapper.readTree(conn.getInputStream());
				// A missing or non-array healthIndicators value counts as success.
				if (!results.has(HealthCheckConstants.HEALTHCHECK_HEALTH_INDICATORS) || !results.get(HealthCheckConstants.HEALTHCHECK_HEALTH_INDICATORS).isArray())
				{
					// simple healthcheck implemented, don't know any indicators so just return success
					returnVal = HealthCheckConstants.HEALTHCHECK_SUCCESS;
				}
				else
				{
					// check for health indicators
					final StringBuilder resultDesc = new StringBuilder();
					for (final JsonNode objNode : results.get(HealthCheckConstants.HEALTHCHECK_HEALTH_INDICATORS))
					{
						// Only a result equal to "fail", ignoring case, counts as failed; any
						// other value passes.
						if (objNode.path(HealthCheckConstants.HEALTHCHECK_RESULTS).asText().equalsIgnoreCase(HealthCheckConstants.HEALTHCHECK_FAIL))
						{
							if (resultDesc.length() > 0)
							{
								resultDesc.append("; ");
							}
							// Two failures give "fail - db - timeout; FAIL - disk - full", keeping
							// each result's own case.
							resultDesc.append(objNode.path(HealthCheckConstants.HEALTHCHECK_RESULTS).asText() + " - " + objNode.path(HealthCheckConstants.HEALTHCHECK_NAME).asText() + " - "
									+ objNode.path(HealthCheckConstants.HEALTHCHECK_RESULT_DETAILS).asText());
						}
					}
					if (resultDesc.length() > 0)
					{
						returnVal = resultDesc.toString();
					}
					else
					{
						returnVal = HealthCheckConstants.HEALTHCHECK_SUCCESS;
					}
				}
			}
		}
		catch (final IOException ioException)
		{
			// I/O errors reuse the "Fail - Response Code:" prefix followed by the exception
			// message.
			returnVal = "Fail - Response Code:" + ioException.getMessage();
		}
		finally
		{
			// Runs on every path, including errors.
			conn.disconnect();
		}
		return returnVal;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Performs the actual test against the given URL
	 *
	 * @param testUrl
	 *            the URL to test against
	 * @return a string describing the result of the test
	 */
	public String performTest(final String testUrl)
	{
		String returnVal;
		try
		{
			final URL url = new URL(testUrl);
			// The cast holds only for http and https URLs.
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			returnVal = performTest(conn);
		}
		catch (final MalformedURLException e)
		{
			returnVal = "Fail - Response Code:" + e.getMessage();
		}
		catch (final IOException ioException)
		{
			returnVal = "Fail - Response Code:" + ioException.getMessage();
		}
		return returnVal;
	}
}
