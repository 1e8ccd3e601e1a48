package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.knime.core.node.util.ButtonGroupEnumInterface;

/** Stand-in for KNIME's DialogComponentButtonGroup: radio buttons whose action command is the model's value. */
public class DialogComponentButtonGroup extends DialogComponent {

    private final List<JRadioButton> buttons = new ArrayList<>();

    public DialogComponentButtonGroup(final SettingsModelString model, final String label, final boolean vertical,
        final ButtonGroupEnumInterface[] elements) {
        this(model, label, vertical, names(elements, true), names(elements, false));
    }

    public DialogComponentButtonGroup(final SettingsModelString model, final String label, final boolean vertical,
        final String[] texts, final String[] actionCommands) {
        super(model);
        getComponentPanel().setBorder(BorderFactory.createTitledBorder(label));
        if (vertical) {
            getComponentPanel().setLayout(new BoxLayout(getComponentPanel(), BoxLayout.Y_AXIS));
        }
        final ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < texts.length; i++) {
            final JRadioButton button = new JRadioButton(texts[i]);
            button.setActionCommand(actionCommands[i]);
            button.addActionListener(e -> model.setStringValue(e.getActionCommand()));
            group.add(button);
            buttons.add(button);
            getComponentPanel().add(button);
        }
        updateComponent();
    }

    private static String[] names(final ButtonGroupEnumInterface[] elements, final boolean text) {
        final String[] names = new String[elements.length];
        for (int i = 0; i < elements.length; i++) {
            names[i] = text ? elements[i].getText() : elements[i].getActionCommand();
        }
        return names;
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        buttons.forEach(b -> b.setSelected(b.getActionCommand().equals(value)));
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        buttons.forEach(b -> b.setEnabled(enabled));
    }

    @Override
    public void setToolTipText(final String text) {
        buttons.forEach(b -> b.setToolTipText(text));
    }
}
