package org.knime.node.parameters.updates;

import java.util.function.Function;

/** Stand-in for KNIME's EffectPredicate: holds or not, given the dialog's current field values by reference. */
@FunctionalInterface
public interface EffectPredicate {

    boolean isMet(Function<Class<?>, Object> valuesByReference);
}
