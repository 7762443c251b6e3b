/*
 * Sends a health-check alert email through EmailSSO, taking its details from an eight-element
 * string array. A default subject and body fill in when those entries are empty, and
 * EmailSSOException failures are logged instead of rethrown.
 */
package com.zalbenix.proiv.configserver.healthchecks;

import com.northgatearinso.proiv.sso.email.EmailSSO;
import com.northgatearinso.proiv.sso.email.EmailSSOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthCheckSendAlert
{
	private static final Logger log = LogManager.getLogger(HealthCheckSendAlert.class);

	/**
	 * These fields are reassigned at the start of every sendMail call, so they always hold the
	 * details of the latest alert.
	 */
	private String smtpServername = null;
	private String smtpPort = null;
	private String smtpUsername = null;
	private String smtpPassword = null;
	private String fromAddress = null;
	private String toAddress = null;
	private String emailSubject = null;
	private String emailBody = null;

	/////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Send an email using the EmailSSO library
	 *
	 * @param details
	 *            the email details
	 */
	public void sendMail(final String[] details)
	{
		final EmailSSO email = new EmailSSO();
		// details must hold at least eight entries in this order: server, port, user, password,
		// from, to, subject, body; a shorter array throws ArrayIndexOutOfBoundsException before
		// anything is sent.
		this.smtpServername = details[0];
		this.smtpPort = details[1];
		this.smtpUsername = details[2];
		this.smtpPassword = details[3];
		this.fromAddress = details[4];
		this.toAddress = details[5];
		this.emailSubject = details[6];
		this.emailBody = details[7];

		// Without a server name, nothing is sent and only an error is logged.
		if (this.smtpServername != null && this.smtpServername.length() > 0)
		{
			email.setSmtpServername(this.smtpServername);
			if (this.smtpPort != null && this.smtpPort.length() > 0)
			{
				email.setSmtpPort(this.smtpPort);
			}

			// Credentials are set only when both the user name and the password are non-empty.
			if (this.smtpUsername != null && this.smtpPassword != null && this.smtpUsername.length() > 0 && this.smtpPassword.length() > 0)
			{
				email.setSmtpCredentials(this.smtpUsername, this.smtpPassword);
			}

			// set the subject
			if (this.emailSubject != null && this.emailSubject.length() > 0)
			{
				email.setSubject(this.emailSubject);
			}
			else
			{
				email.setSubject("Health check failed");
			}

			// Only EmailSSOException from setting the sender, body or recipient, or from sending,
			// is caught; the recipient address is also passed as its own display name.
			try
			{
				// set from
				email.setFrom(this.fromAddress, "PROIV Alerts");

				// and body
				if (this.emailBody != null && this.emailBody.length() > 0)
				{
					email.appendMessage(this.emailBody);
				}
				else
				{
					email.appendMessage("The healthcheck has failed");
				}

				//	set to
				email.appendTo(this.toAddress, this.toAddress);

				//now send the email, remember to clear the message
				email.send();
				// Reached only when send returns normally; if it throws, control goes straight to
				// the catch.
				email.clearMessage();
			}
			catch (final EmailSSOException e)
			{
				HealthCheckSendAlert.log.error("Error sending email: {}", e.getMessage());
			}
		}
		else
		{
			HealthCheckSendAlert.log.error("SMTP Servername has not been specified");
		}
	}
}
