/*
 * Holds the BrataVan preference keys and boolean feature flags, and refreshes those flags from
 * BrataVan. updatePluginConfiguration schedules a background job that writes each fetched feature
 * as a boolean preference in the plugin's shared preference store. Feature.isActive then reads a
 * flag from a system property first, then that store, then its built-in default. The listener
 * methods attach to that same store, so they need the plugin instance to exist.
 */
package com.bratavan.knime;

import com.bratavan.knime.utils.BrataVanConnector;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.knime.core.node.NodeLogger;

/**
 * Provides access to the BrataVan plugin configuration.
 */
public class Configuration {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Configuration.class);

    public static final String BRATAVAN_URL_CFG_KEY = "brataVanUrl";

    public static final String BRATAVAN_USER_CFG_KEY = "personalBrataVanUsername";

    public static final String BRATAVAN_PASSWORD_CFG_KEY = "personalBrataVanPassword";
    
    public static final String EXTENDED_CONFIGURATION_CFG_KEY = "brataVanFeatureExtendedConfiguration";
    public static final boolean EXTENDED_CONFIGURATION_DEFAULT = false;
   
    /**
     * A boolean switch whose key serves as both the system property name and the preference name;
     * the private constructors mean only Configuration defines flags.
     */
    public static class Feature {

        private final String featureIdentifier;
        private final boolean defaultValue;
        
        private Feature(String property) {
            this(property, false);
        }

        private Feature(String featureName, boolean defaultValue) {
            this.featureIdentifier = featureName;
            this.defaultValue = defaultValue;
        }
        
        public boolean isActive() {
            final String value = System.getProperty(featureIdentifier);
            // A non-empty system property overrides everything else. Boolean.getBoolean yields
            // true only for "true" in any case, so -DbrataVanFeatureProfiles=yes turns PROFILES
            // off without consulting preferences.
            if (value != null && value.length() > 0) {
                return Boolean.getBoolean(featureIdentifier);
            }
            
            // The preference counts only once the plugin instance exists and the key has been
            // stored, as updatePluginConfiguration does; otherwise the flag's default is returned.
            if ((Activator.getDefault() != null) 
                    && (Activator.getDefault().getPreferenceStore().contains(featureIdentifier))) {
                return Activator.getDefault().getPreferenceStore().getBoolean(featureIdentifier);
            }
            return defaultValue;
        }
    }

    /**
     * Fetches feature flags from BrataVan in a background job and stores them as boolean
     * preferences; returns before the fetch finishes.
     */
    public static void updatePluginConfiguration() {
        // refresh configuration 
        new Job("Update BrataVan Plugin Configuration") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Each fetched feature becomes a boolean preference under the server's own key, so
                // a server feature named brataVanFeatureProfiles drives PROFILES.
                try {
                    // load settings
                    BrataVanConnector.getPluginConfiguration()
                        .getFeatures()
                        .entrySet()
                        .stream()
                        .forEach(e -> Activator.getDefault().getPreferenceStore().setValue(e.getKey(), e.getValue().booleanValue()));
                    
                    // report status
                    monitor.done();
                    return Status.OK_STATUS;
                } catch(Exception e) {
                    // write warning
                    LOGGER.warn("Unable to load plugin configuration from BrataVan. "
                            + "Use last known or default settings instead.");
                    // Any failure leaves earlier stored values untouched and ends the job as
                    // cancelled rather than as an error.
                    return Status.CANCEL_STATUS;
                }
            }
            
            
        }.schedule();
    }
	/** Extended Bratavan plugin options. */
	public static final Feature EXTENDED_CONFIGURATION = new Feature(
            EXTENDED_CONFIGURATION_CFG_KEY, 
            EXTENDED_CONFIGURATION_DEFAULT);

	public static final String PROFILES_CFG_KEY = "brataVanFeatureProfiles";
    public static final boolean PROFILES_DEFAULT = true;
    public static final Feature PROFILES = new Feature(PROFILES_CFG_KEY, PROFILES_DEFAULT);
    
    /**
     * Listeners hear every change to the plugin's preference store, including each flag written by
     * updatePluginConfiguration.
     */
    public static void addPropertyChangeListener(final IPropertyChangeListener listener) {
        Objects.requireNonNull(listener, "listener was null");
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(listener);
    }

    public static void removePropertyChangeListener(final IPropertyChangeListener listener) {
        Objects.requireNonNull(listener, "listener was null");
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener(listener);
    }

}
