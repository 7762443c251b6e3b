/*
 * Plain bean with one getter and setter per field, so a JSON mapper can bind the alert block by
 * property name. Nothing is checked or derived here: an absent number reads as 0, an absent flag
 * as false and an absent string as null.
 */
package com.zalbenix.proiv.configserver.configobjects;

/**
 * Alert email settings of the auto-health configuration in zbd.json.
 */
public class Alert {
    private boolean enabled;
    /**
     * Taken as stored; this class enforces no unit and no lower bound.
     */
    private int backOff;
    private String host;
    /**
     * No range check: any int is kept, including 0 when the JSON omits it.
     */
    private int port;
    private String user;
    private String pwd;
    /**
     * sender and to are single strings; nothing here splits or validates them.
     */
    private String sender;
    private String to;
    private String subject;
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getBackOff() {
        return backOff;
    }

    public void setBackOff(int backOff) {
        this.backOff = backOff;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
