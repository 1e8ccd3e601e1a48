package org.knime.node.parameters.updates;

import java.util.function.Predicate;

import org.knime.node.parameters.NodeParametersInput;

/** Stand-in for KNIME's EffectPredicateProvider. */
public interface EffectPredicateProvider {

    EffectPredicate init(PredicateInitializer initializer);

    /** Hands out predicates over the dialog's state. */
    interface PredicateInitializer {

        EffectPredicate getConstant(Predicate<NodeParametersInput> predicate);

        EffectPredicate getBoolean(Class<? extends ParameterReference<Boolean>> reference);
    }
}
