package org.knime.core.webui.node.dialog.defaultdialog.internal.button;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for KNIME's @ButtonWidget: a dialog button that runs an action handler. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ButtonWidget {

    Class<? extends CancelableActionHandler<?, ?>> actionHandler();

    boolean displayErrorMessage() default true;
}
