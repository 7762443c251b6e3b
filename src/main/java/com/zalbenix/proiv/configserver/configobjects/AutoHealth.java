/*
 * Holds automatic health-check settings: an int frequency and an Alert. It is a plain bean with a
 * no-argument constructor and setters, so it can be created empty and filled field by field.
 */
package com.zalbenix.proiv.configserver.configobjects;

public class AutoHealth {
    private int frequency;
    private Alert alert;

    public AutoHealth() {
    }

    public AutoHealth(int frequency, Alert alert) {
        this.frequency = frequency;
        this.alert = alert;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }
}
