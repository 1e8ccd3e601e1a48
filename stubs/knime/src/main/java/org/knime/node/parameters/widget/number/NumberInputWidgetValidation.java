package org.knime.node.parameters.widget.number;

/** Stand-in for KNIME's NumberInputWidgetValidation: bounds of a number field. */
public final class NumberInputWidgetValidation {

    private NumberInputWidgetValidation() {}

    /** The lowest accepted value. */
    public abstract static class MinValidation {
        public abstract double getMin();
    }

    /** The highest accepted value. */
    public abstract static class MaxValidation {
        public abstract double getMax();
    }
}
