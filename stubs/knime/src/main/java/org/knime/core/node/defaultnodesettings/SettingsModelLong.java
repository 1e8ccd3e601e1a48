package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's SettingsModelLong. */
public class SettingsModelLong extends SettingsModel {

    private final String key;

    private long value;

    public SettingsModelLong(final String key, final long defaultValue) {
        this.key = key;
        value = defaultValue;
    }

    public long getLongValue() {
        return value;
    }

    public void setLongValue(final long newValue) {
        if (value != newValue) {
            value = newValue;
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        // Only the value is written here, without the key_Internals config that KNIME's models
        // add.
        settings.addLong(key, value);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateValue(settings.getLong(key));
    }

    /** Refuses a value this model cannot take. */
    protected void validateValue(final long newValue) throws InvalidSettingsException {
        // any long
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateValue(settings.getLong(key));
        setLongValue(settings.getLong(key));
    }
}
