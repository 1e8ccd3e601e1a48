package com.bratavan.knime.model;

/**
 * Mutable bean of workflow data returned by the BrataVan lookup; every field may be null if not set.
 */
public class WorkflowInfo {

    private String name;

    private boolean component;

    private String downloadUrl;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isComponent() {
        return component;
    }

    public void setComponent(final boolean component) {
        this.component = component;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
