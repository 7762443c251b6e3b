/*
 * Runs a scheduled health check over the deployments the config service selects for checking,
 * probes each one's health URL, and records the result in two places: a health status stored
 * through ZBDConfigService, and an in-memory list of failure records. A failure either updates the
 * open record for that deployment and container or, if there is none, adds a new record,
 * republishes the alert count and may send an alert email limited by a back-off window. A success
 * stamps a restored date on any open record for the pair. Other callers reach the same list
 * through getHealthCheckRecords and clearRecords, and the code that changes it locks on this
 * service instance.
 */
package com.zalbenix.proiv.configserver.services;

import com.zalbenix.proiv.configserver.configobjects.Alert;
import com.zalbenix.proiv.configserver.configobjects.AutoHealth;
import com.zalbenix.proiv.configserver.configobjects.Deployment;
import com.zalbenix.proiv.configserver.configobjects.HealthCheckStatus;
import com.zalbenix.proiv.configserver.configobjects.ZBDConfig;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckConstants;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckPerformCheck;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckRecord;
import com.zalbenix.proiv.configserver.healthchecks.HealthCheckSendAlert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class HealthCheckService implements HealthCheckConstants {

    private static final Logger log = LogManager.getLogger(HealthCheckService.class);

    /**
     * Failure records in the order they were added; a record whose restored date is 0 is still
     * open and is the one later failures update, so normally one open record exists per deployment
     * and container pair.
     */
    private List<HealthCheckRecord> healthCheckRecords = new ArrayList<>();

    private ZBDConfigService zbdConfigService;

    /**
     * Epoch milliseconds of the last alert email sent; 0 means none yet, so the first alert passes
     * the back-off test.
     */
    private long alertEmailSentTime = 0;

    @Autowired
    public void setZbdConfigService(ZBDConfigService zbdConfigService) {
        this.zbdConfigService = zbdConfigService;
    }

    /**
     * Spring waits 30 seconds after run returns, and run then sleeps for whatever the configured
     * frequency adds beyond that. Example: frequency 120 gives 120000 ms requested, so it sleeps
     * 90000 ms more; frequency 10 gives -20000, which is clamped to 0, so checks never run closer
     * together than the fixed 30 seconds.
     */
    @Scheduled(fixedDelay=30000)
    public void run() throws InterruptedException {
        ZBDConfig zbdConfig = zbdConfigService.getZBDConfig();
        AutoHealth autoHealthCheck = zbdConfig.getAutoHealth();
        log.info("Performing healthcheck background task");
        performHealthChecks();
        long requestedFrequency = autoHealthCheck.getFrequency()*1000;
        long additionalDelayRequired = requestedFrequency - 30000L;
        if (additionalDelayRequired<0) additionalDelayRequired=0L;
        Thread.sleep(additionalDelayRequired);
    }

    private void performHealthChecks() {
        List<Deployment> deployments = zbdConfigService.getDeploymentsToHealthCheck();
        log.info("Healthcheck - {} deployments with health-checking enabled",deployments.size());
        for (Deployment deployment: deployments) {
            String displayName = deployment.getName();
            // Names "application" and "application-..." are shown as "base" and "base-...", so
            // "application-prod" becomes "base-prod"; any other name is left unchanged.
            displayName = displayName.equals("application")||displayName.startsWith("application"+"-")?
                    displayName.replaceFirst("application", "base") : displayName;
            // A name without a hyphen gets the default profile appended, so "base" becomes
            // "base-default", while "orders-prod" is used as it is.
            String contextPath = displayName.contains("-")? displayName : displayName+"-default";
            String url = zbdConfigService.constructHealthCheckURL(contextPath, deployment.getContainer(), "HTTP");
            String results = new HealthCheckPerformCheck().performTest(url);
            HealthCheckStatus healthCheckStatus;
            // Only a result that starts with HEALTHCHECK_SUCCESS, ignoring case, counts as
            // healthy; any other text, such as an error message, is treated as a failure and kept
            // as that record's failure message.
            if (results.toUpperCase().startsWith(HEALTHCHECK_SUCCESS.toUpperCase())) {
                log.info("Health check task successful: {}",url);
                // Alert records are keyed by the rewritten display name, while the status update
                // below uses the deployment's own name.
                updateAlertsOnSuccess(displayName,deployment.getContainer());
                healthCheckStatus = HealthCheckStatus.HEALTHY;
            } else {
                log.info("Health check task unsuccessful: {}",url);
                updateAlertsOnFailure(displayName,deployment.getContainer(),results);
                healthCheckStatus = HealthCheckStatus.UNHEALTHY;
            }
            zbdConfigService.updateDeploymentHealthStatus(deployment.getName(),deployment.getContainer(),healthCheckStatus);
        }
    }


    /**
     * Closes every open record for the pair by stamping the current time as its restored date.
     * Closed records stay in the list, and in the alert count, until clearRecords removes them.
     */
    protected void updateAlertsOnSuccess(String deploymentName, String containerName) {
        synchronized (this) {
            for (HealthCheckRecord healthCheckRecord : healthCheckRecords) {
                if (healthCheckRecord.getRestoredDate() == 0 && healthCheckRecord.getDeploymentId().equals(deploymentName) &&
                        healthCheckRecord.getComponent().equals(containerName)) {
                    healthCheckRecord.setRestoredDate(Calendar.getInstance().getTimeInMillis());
                }
            }
        }
    }


    protected void updateAlertsOnFailure(String deploymentName, String containerName, String failureMsg) {
        boolean listUpdated = false;     //set flag to false to indicate healthcheck list not updated
        synchronized (this) {
            for (HealthCheckRecord healthCheckRecord : healthCheckRecords) {
                if (healthCheckRecord.getRestoredDate() == 0 && healthCheckRecord.getDeploymentId().equals(deploymentName) &&
                        healthCheckRecord.getComponent().equals(containerName)) {
                    listUpdated = true;    //set flag to true to indicate healthcheck list is updated
                    healthCheckRecord.setLastFailDate(Calendar.getInstance().getTimeInMillis());
                    healthCheckRecord.setRepeatCount(healthCheckRecord.getRepeatCount() + 1);
                    healthCheckRecord.setFailureMsg(failureMsg);
                }
            }
        }
        // No open record matched, so this is a new outage: only this path adds a record,
        // republishes the alert count and tries to send an email. Repeated failures of an already
        // open record only update its time, count and message.
        if (!listUpdated) {
            HealthCheckRecord healthCheckRecord = new HealthCheckRecord(deploymentName, containerName, failureMsg, Calendar.getInstance().getTimeInMillis(), 0, 0, 1);
            synchronized (this) {
                healthCheckRecords.add(healthCheckRecord);
            }
            zbdConfigService.updateAlertCount(getHealthCheckRecords().size());
            sendEmail(healthCheckRecord);
        }
    }


    /**
     * Replaces a null list with an empty one and returns the list this service keeps changing, not
     * a snapshot.
     */
    public List<HealthCheckRecord> getHealthCheckRecords() {
        if (healthCheckRecords==null) healthCheckRecords=new ArrayList<>();
        return healthCheckRecords;
    }


    /**
     * A null or empty argument clears every record. Otherwise only the listed records are removed,
     * matched through HealthCheckRecord equality. The alert count is then set to the new list
     * size.
     */
    public void clearRecords(List<HealthCheckRecord> toClear) {
        synchronized (this) {
            if (toClear==null || toClear.isEmpty() || healthCheckRecords==null) {
                healthCheckRecords = new ArrayList<>();
            } else {
                healthCheckRecords.removeAll(toClear);
            }
        }
        zbdConfigService.updateAlertCount(getHealthCheckRecords().size());
    }


    private void sendEmail(HealthCheckRecord healthCheckRecord) {
        AutoHealth healthCheck = zbdConfigService.getZBDConfig().getAutoHealth();
        Alert alert = healthCheck.getAlert();
        // Sends only when alerts are enabled and more than getBackOff seconds have passed since
        // the last email. Example: back-off 600 with the last email 300 seconds ago gives 300000
        // against 600000, so no email is sent, and this record gets none later either.
        if (alert.isEnabled() && (Calendar.getInstance().getTimeInMillis()-alertEmailSentTime) > alert.getBackOff()*1000L) {
            log.info("Sending Alert Email");
            HealthCheckSendAlert healthCheckSendAlert = new HealthCheckSendAlert();
            // Positional fields read by sendMail: host, port, user, password, sender, recipient,
            // subject and body.
            String[] email = new String[8];
            email[0]=alert.getHost();
            email[1]=String.valueOf(alert.getPort());
            email[2]=alert.getUser();
            email[3]=alert.getPwd();
            email[4]=alert.getSender();
            email[5]=alert.getTo();
            email[6]=replaceTokens(healthCheckRecord, alert.getSubject());
            email[7]=replaceTokens(healthCheckRecord, alert.getMessage());
            healthCheckSendAlert.sendMail(email);
            log.info("Alert email sent");
            alertEmailSentTime=Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Replaces ${healthCheck.deployment}, ${healthCheck.component} and ${healthCheck.failLog} with
     * the record's values. quoteReplacement keeps any "$" or "\" in those values literal. Example:
     * "Down: ${healthCheck.deployment}" with deployment "base-prod" gives "Down: base-prod".
     */
    protected String replaceTokens(HealthCheckRecord healthCheckRecord, String inputString) {
        String outputString = inputString.replaceAll("\\$\\{healthCheck.deployment\\}",Matcher.quoteReplacement(healthCheckRecord.getDeploymentId()));
        outputString = outputString.replaceAll("\\$\\{healthCheck.component\\}",Matcher.quoteReplacement(healthCheckRecord.getComponent()));
        outputString = outputString.replaceAll("\\$\\{healthCheck.failLog\\}",Matcher.quoteReplacement(healthCheckRecord.getFailureMsg()));
        return outputString;
    }

}
