package org.knime.core.webui.node.dialog.defaultdialog.internal.button;

import org.knime.core.webui.node.dialog.defaultdialog.widget.handler.WidgetHandlerException;
import org.knime.node.parameters.NodeParametersInput;

/** Stand-in for KNIME's CancelableActionHandler: the action behind a button widget, and the button's text. */
public abstract class CancelableActionHandler<R, S> {

    /** The states a button passes through. */
    public enum States {
        READY, CANCEL, DONE
    }

    protected abstract R invoke(S settings, NodeParametersInput context) throws WidgetHandlerException;

    protected abstract String getButtonText(States state);

    /** Called by the dialog when the button is clicked. */
    public final R click(final S settings, final NodeParametersInput context) throws WidgetHandlerException {
        return invoke(settings, context);
    }

    /** The text of the button in a state. */
    public final String text(final States state) {
        return getButtonText(state);
    }
}
