/*
 * Builds an SWT form from the parameters object's own @Widget fields when the dialog opens. On OK
 * it reads each control back into that object, checks it and saves it into result for getSettings.
 * Each field with a @ValueReference hands its current control value to the @Effect predicates,
 * which run again after every edit. Unlike KNIME's dialog, choices are computed once, when the
 * form is built.
 */
package org.knime.stub;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.webui.node.dialog.defaultdialog.internal.button.ButtonWidget;
import org.knime.core.webui.node.dialog.defaultdialog.internal.button.CancelableActionHandler;
import org.knime.node.parameters.NodeParameters;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.EffectPredicate;
import org.knime.node.parameters.updates.EffectPredicateProvider;
import org.knime.node.parameters.updates.ParameterReference;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.choices.StringChoice;
import org.knime.node.parameters.widget.credentials.Credentials;
import org.knime.node.parameters.widget.number.NumberInputWidget;
import org.knime.node.parameters.widget.number.NumberInputWidgetValidation;

/**
 * Stand-in for KNIME's web dialog of a NodeParameters node: a plain generated form with one field per
 * @Widget (a check box, a text, a drop-down of the @ChoicesProvider's choices, a button that calls its
 * handler, or for an array the values of its elements, comma-separated), fields shown or hidden by their
 * @Effect; OK refuses a number outside its @NumberInputWidget's bounds, else saves the parameters into the
 * node's settings.
 */
public final class ParametersDialog extends Dialog {

    private final String title;

    private final NodeParameters parameters;

    private final NodeParametersInput input;

    private final NodeSettings result = new NodeSettings("model");

    private final Map<Field, Control> controls = new LinkedHashMap<>();

    private final Map<Class<?>, Supplier<Object>> references = new LinkedHashMap<>();

    private final List<Runnable> effects = new ArrayList<>();

    public ParametersDialog(final Shell shell, final String title, final NodeParameters parameters,
        final PortObjectSpec[] inSpecs) {
        super(shell);
        this.title = title;
        this.parameters = parameters;
        this.input = () -> inSpecs;
    }

    /** The settings the form saved on OK. */
    public NodeSettings getSettings() {
        return result;
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Dialog - " + title);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite form = (Composite)super.createDialogArea(parent);
        form.setLayout(new GridLayout(2, false));
        for (final Field field : parameters.getClass().getDeclaredFields()) {
            final Widget widget = field.getAnnotation(Widget.class);
            if (widget == null) {
                continue;
            }
            field.setAccessible(true);
            final Label label = new Label(form, SWT.NONE);
            label.setText(widget.title());
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            final Control control = control(form, field);
            // HTML tags in the description are stripped to give a plain tooltip. KNIME's web
            // dialog renders the description as formatted text.
            control.setToolTipText(widget.description().replaceAll("<[^>]*>", "").trim());
            control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            controls.put(field, control);
            final ValueReference reference = field.getAnnotation(ValueReference.class);
            if (reference != null) {
                references.put(reference.value(), () -> read(field, control));
            }
            final Effect effect = field.getAnnotation(Effect.class);
            if (effect != null) {
                final EffectPredicate predicate = Parameters.create(effect.predicate()).init(initializer());
                effects.add(() -> {
                    final boolean met = predicate.isMet(ref -> references.get(ref).get());
                    final boolean on = met == (effect.type() == Effect.EffectType.SHOW
                        || effect.type() == Effect.EffectType.ENABLE);
                    if (effect.type() == Effect.EffectType.SHOW || effect.type() == Effect.EffectType.HIDE) {
                        for (final Control c : new Control[]{label, control}) {
                            c.setVisible(on);
                            ((GridData)c.getLayoutData()).exclude = !on;
                        }
                        form.layout(true, true);
                    } else {
                        control.setEnabled(on);
                    }
                });
            }
        }
        effects.forEach(Runnable::run);
        return form;
    }

    /** Applies the effects after a change and fits the dialog to the fields now shown. */
    private void update() {
        effects.forEach(Runnable::run);
        getShell().pack();
    }

    /**
     * Only constant and boolean conditions are built here. KNIME's initializer also offers
     * conditions on strings, enums and other values.
     */
    private EffectPredicateProvider.PredicateInitializer initializer() {
        return new EffectPredicateProvider.PredicateInitializer() {
            @Override
            public EffectPredicate getConstant(final java.util.function.Predicate<NodeParametersInput> predicate) {
                return values -> predicate.test(input);
            }

            @Override
            public EffectPredicate getBoolean(final Class<? extends ParameterReference<Boolean>> reference) {
                return values -> Boolean.TRUE.equals(values.apply(reference));
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Control control(final Composite form, final Field field) {
        final Object value = get(field);
        final ButtonWidget button = field.getAnnotation(ButtonWidget.class);
        final ChoicesProvider choices = field.getAnnotation(ChoicesProvider.class);
        if (button != null) {
            final CancelableActionHandler handler = Parameters.create(button.actionHandler());
            final Button push = new Button(form, SWT.PUSH);
            push.setText(handler.text(CancelableActionHandler.States.READY));
            push.addListener(SWT.Selection, e -> {
                try {
                    handler.click(parameters, input);
                } catch (final Exception ex) {
                    MessageDialog.openError(getShell(), "Error", ex.getMessage());
                }
            });
            return push;
        }
        if (value instanceof Boolean b) {
            final Button check = new Button(form, SWT.CHECK);
            check.setSelection(b);
            check.addListener(SWT.Selection, e -> update());
            return check;
        }
        if (choices != null && (value == null || value instanceof String)) {
            final List<StringChoice> list = Parameters.create(choices.value()).computeState(input);
            final Combo combo = new Combo(form, SWT.READ_ONLY);
            list.forEach(c -> combo.add(c.text()));
            combo.setData(list);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id().equals(value)) {
                    combo.select(i);
                }
            }
            combo.addListener(SWT.Selection, e -> update());
            return combo;
        }
        final Text text = new Text(form, SWT.BORDER | (value instanceof Credentials ? SWT.PASSWORD : SWT.NONE));
        // A Credentials field shows only its password, and reading it back gives Credentials with
        // an empty user name. KNIME's dialog edits both the user name and the password.
        text.setText(value instanceof Credentials c ? c.getPassword() : value == null ? ""
            : field.getType().isArray() ? elements(value) : String.valueOf(value));
        text.addListener(SWT.Modify, e -> update());
        return text;
    }

    /** An array of widget groups as the values of each element's first field, comma-separated. */
    private static String elements(final Object array) {
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            final Object element = Array.get(array, i);
            try {
                values.add(String.valueOf(Parameters.fields(element.getClass()).get(0).get(element)));
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.join(", ", values);
    }

    private static Object elements(final Class<?> type, final String text) throws IllegalAccessException {
        final List<Object> elements = new ArrayList<>();
        for (final String value : text.split(",")) {
            if (!value.isBlank()) {
                final Object element = Parameters.create(type);
                Parameters.fields(type).get(0).set(element, value.trim());
                elements.add(element);
            }
        }
        final Object array = Array.newInstance(type, elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Array.set(array, i, elements.get(i));
        }
        return array;
    }

    private Object get(final Field field) {
        try {
            return field.get(parameters);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(final Field field, final Control control) {
        final Class<?> type = field.getType();
        if (control instanceof Button b) {
            return (b.getStyle() & SWT.CHECK) != 0 ? b.getSelection() : null;
        }
        if (control instanceof Combo c) {
            return c.getSelectionIndex() < 0 ? get(field)
                : ((List<StringChoice>)c.getData()).get(c.getSelectionIndex()).id();
        }
        final String text = ((Text)control).getText();
        if (type == int.class) {
            return Integer.parseInt(text.trim());
        } else if (type == long.class) {
            return Long.parseLong(text.trim());
        } else if (type == double.class) {
            return Double.parseDouble(text.trim());
        } else if (type == Credentials.class) {
            return new Credentials("", text);
        } else if (type.isArray()) {
            try {
                return elements(type.getComponentType(), text);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return type == String.class ? text : get(field);
    }

    /** Refuses a number below its widget's minimum or above its maximum, naming the field and the bound. */
    private static void bounds(final Field field, final Object value) throws InvalidSettingsException {
        final NumberInputWidget widget = field.getAnnotation(NumberInputWidget.class);
        if (widget == null || !(value instanceof Number number)) {
            return;
        }
        final String name = "\u201c" + field.getAnnotation(Widget.class).title() + "\u201d";
        if (widget.minValidation() != NumberInputWidgetValidation.MinValidation.class) {
            final double min = Parameters.create(widget.minValidation()).getMin();
            if (number.doubleValue() < min) {
                throw new InvalidSettingsException("The value of " + name + " must be at least " + bound(min) + ".");
            }
        }
        if (widget.maxValidation() != NumberInputWidgetValidation.MaxValidation.class) {
            final double max = Parameters.create(widget.maxValidation()).getMax();
            if (number.doubleValue() > max) {
                throw new InvalidSettingsException("The value of " + name + " must be at most " + bound(max) + ".");
            }
        }
    }

    private static String bound(final double bound) {
        return bound == Math.rint(bound) ? String.valueOf((long)bound) : String.valueOf(bound);
    }

    @Override
    protected void okPressed() {
        try {
            for (final Map.Entry<Field, Control> entry : controls.entrySet()) {
                final Object value = read(entry.getKey(), entry.getValue());
                if (entry.getValue().getVisible()) {
                    bounds(entry.getKey(), value);
                }
                if (value != null) {
                    entry.getKey().set(parameters, value);
                }
            }
            parameters.validate();
            Parameters.save(parameters, result);
            super.okPressed();
        } catch (final InvalidSettingsException | NumberFormatException | IllegalAccessException e) {
            MessageDialog.openError(getShell(), "Invalid settings", e.getMessage());
        }
    }
}
