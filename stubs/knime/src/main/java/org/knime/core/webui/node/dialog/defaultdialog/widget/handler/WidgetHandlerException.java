package org.knime.core.webui.node.dialog.defaultdialog.widget.handler;

/** Stand-in for KNIME's WidgetHandlerException: a button's action failed. */
public class WidgetHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public WidgetHandlerException(final String message) {
        super(message);
    }
}
