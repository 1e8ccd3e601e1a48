package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** Stand-in for KNIME's SettingsModel: one value of a classic node's settings under its key, with listeners. */
public abstract class SettingsModel {

    private final List<ChangeListener> listeners = new ArrayList<>();

    public void addChangeListener(final ChangeListener listener) {
        listeners.add(listener);
    }

    protected void notifyChangeListeners() {
        new ArrayList<>(listeners).forEach(l -> l.stateChanged(new ChangeEvent(this)));
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract void saveSettingsTo(NodeSettingsWO settings);

    public abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    public abstract void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    /** As a dialog loads: a value that is missing or wrong keeps the current one. */
    void loadSettingsForDialog(final NodeSettingsRO settings) {
        try {
            loadSettingsFrom(settings);
        } catch (final InvalidSettingsException e) {
            // keep the current value
        }
    }
}
