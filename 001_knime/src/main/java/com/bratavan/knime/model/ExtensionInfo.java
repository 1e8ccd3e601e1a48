/*
 * Holds one extension's id, display name, update-site URL and update-site name;
 * BrataVanURIImporter reads these to build an ExtensionImport.
 */
package com.bratavan.knime.model;

/**
 * Mutable bean of extension data returned by the BrataVan lookup; every field stays null until set.
 */
public class ExtensionInfo {

    /**
     * The importer reports this value as the extension's symbolic name.
     */
    private String brataVanId;

    private String name;

    private String updateSiteUrl;

    private String updateSiteName;

    public String getBrataVanId() {
        return brataVanId;
    }

    public void setBrataVanId(final String brataVanId) {
        this.brataVanId = brataVanId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getUpdateSiteUrl() {
        return updateSiteUrl;
    }

    public void setUpdateSiteUrl(final String updateSiteUrl) {
        this.updateSiteUrl = updateSiteUrl;
    }

    public String getUpdateSiteName() {
        return updateSiteName;
    }

    public void setUpdateSiteName(final String updateSiteName) {
        this.updateSiteName = updateSiteName;
    }

}
