package org.knime.node.parameters.widget.text;

/** Stand-in for KNIME's TextInputWidgetValidation: a rule a text field must meet. */
public abstract class TextInputWidgetValidation {

    public abstract boolean isValid(String value);

    /** A rule over the text. */
    public abstract static class PatternValidation extends TextInputWidgetValidation {

        /** The text must not be empty. */
        public static class IsNotEmptyValidation extends PatternValidation {

            @Override
            public boolean isValid(final String value) {
                return value != null && !value.isEmpty();
            }
        }
    }
}
