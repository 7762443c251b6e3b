/*
 * Bean that incoming client messages bind to through the no-argument constructor and the setters.
 * The four-argument constructor fills only the paging and sort fields, leaving rowsChecked and
 * healthSettings null. Each request kind reads only the fields it needs, so the rest stay at null,
 * 0 or false.
 */
package com.zalbenix.proiv.configserver.websocket.messages;

import com.zalbenix.proiv.configserver.configobjects.AutoHealth;

import java.util.List;

/**
 * A client's request on the health alerts: a page of alert lines, the rows to dismiss, or new
 * health settings.
 */
public class HealthCheckMessage {
    /**
     * Taken as given: nothing here checks that startRow or rowsRequired is non-negative.
     */
    private int startRow;
    private int rowsRequired;
    /**
     * A column name as text; this class does not check it against any column.
     */
    private String sortCol;
    private boolean sortAsc;
    private List<String> rowsChecked;
    /**
     * Bound as a whole AutoHealth object from the message's healthSettings key.
     */
    private AutoHealth healthSettings;

    public HealthCheckMessage() {
    }

    public HealthCheckMessage(int startRow, int rowsRequired, String sortCol, boolean sortAsc) {
        this.startRow = startRow;
        this.rowsRequired = rowsRequired;
        this.sortCol = sortCol;
        this.sortAsc = sortAsc;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getRowsRequired() {
        return rowsRequired;
    }

    public void setRowsRequired(int rowsRequired) {
        this.rowsRequired = rowsRequired;
    }

    public String getSortCol() {
        return sortCol;
    }

    public void setSortCol(String sortCol) {
        this.sortCol = sortCol;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
    }

    public List<String> getRowsChecked() {
        return rowsChecked;
    }

    public void setRowsChecked(List<String> rowsChecked) {
        this.rowsChecked = rowsChecked;
    }

    public AutoHealth getHealthSettings() {
        return healthSettings;
    }

    public void setHealthSettings(AutoHealth healthSettings) {
        this.healthSettings = healthSettings;
    }
}
