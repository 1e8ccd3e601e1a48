/*
 * Carries a node's name, the name and BrataVan id of its feature, and its update site;
 * BrataVanURIImporter passes these values straight into a NodeImport.
 */
package com.bratavan.knime.model;

/**
 * Mutable bean of node data returned by the BrataVan lookup; every field may be null if not set.
 */
public class NodeInfo {

    private String name;

    private String featureName;

    /**
     * The importer reports this value as the feature symbolic name of the imported node.
     */
    private String featureBrataVanId;

    /**
     * Paired with updateSiteName to build the importer's UpdateSiteInfo for installing the
     * feature.
     */
    private String updateSiteUrl;

    private String updateSiteName;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(final String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureBrataVanId() {
        return featureBrataVanId;
    }

    public void setFeatureBrataVanId(final String featureBrataVanId) {
        this.featureBrataVanId = featureBrataVanId;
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
