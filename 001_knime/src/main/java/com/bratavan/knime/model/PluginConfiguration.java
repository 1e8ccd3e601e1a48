package com.bratavan.knime.model;

import java.util.Map;

/**
 * Bean of the plugin configuration returned by BrataVan: the feature flags by preference key.
 */
public class PluginConfiguration {

    private Map<String, Boolean> features;

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public void setFeatures(final Map<String, Boolean> features) {
        this.features = features;
    }

}
