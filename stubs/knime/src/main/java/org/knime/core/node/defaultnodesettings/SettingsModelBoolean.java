package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's SettingsModelBoolean. */
public class SettingsModelBoolean extends SettingsModel {

    private final String key;

    private boolean value;

    public SettingsModelBoolean(final String key, final boolean defaultValue) {
        this.key = key;
        value = defaultValue;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public void setBooleanValue(final boolean newValue) {
        if (value != newValue) {
            value = newValue;
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        // Writes only the value; KNIME's models also write a key_Internals config holding the
        // model ID and enabled status.
        settings.addBoolean(key, value);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getBoolean(key);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setBooleanValue(settings.getBoolean(key));
    }
}
