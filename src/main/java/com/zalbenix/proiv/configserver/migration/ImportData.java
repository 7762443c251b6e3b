package com.zalbenix.proiv.configserver.migration;

/**
 * The "data" part of an import request: the form data, as JSON text, that uploaded files are
 * migrated into.
 */
public class ImportData {
    private String formData;

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }
}
