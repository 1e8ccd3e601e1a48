package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's DialogComponentNumber: a label and a spinner, within a bounded model's range. */
public class DialogComponentNumber extends DialogComponent {

    private final JSpinner spinner;

    /**
     * Takes only a SettingsModelLong, unlike KNIME's constructor, which takes any
     * SettingsModelNumber.
     */
    public DialogComponentNumber(final SettingsModelLong model, final String label, final Number step) {
        super(model);
        final boolean bounded = model instanceof SettingsModelLongBounded;
        final Long min = bounded ? ((SettingsModelLongBounded)model).getLowerBound() : null;
        final Long max = bounded ? ((SettingsModelLongBounded)model).getUpperBound() : null;
        spinner = new JSpinner(new SpinnerNumberModel((Long)model.getLongValue(), min, max, (Long)step.longValue()));
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(spinner);
    }

    @Override
    protected void updateComponent() {
        spinner.setValue(((SettingsModelLong)getModel()).getLongValue());
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        final long value = ((Number)spinner.getValue()).longValue();
        ((SettingsModelLong)getModel()).validateValue(value);
        ((SettingsModelLong)getModel()).setLongValue(value);
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        spinner.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        spinner.setToolTipText(text);
    }
}
