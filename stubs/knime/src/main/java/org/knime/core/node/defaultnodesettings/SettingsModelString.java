package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's SettingsModelString. */
public class SettingsModelString extends SettingsModel {

    private final String key;

    private String value;

    /**
     * This stub takes a null or empty key without complaint, unlike KNIME, which throws
     * IllegalArgumentException for one.
     */
    public SettingsModelString(final String key, final String defaultValue) {
        this.key = key;
        value = defaultValue;
    }

    public String getStringValue() {
        return value;
    }

    public void setStringValue(final String newValue) {
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            notifyChangeListeners();
        }
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(key, value);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getString(key);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        setStringValue(settings.getString(key));
    }
}
