package org.knime.node.parameters.updates.util;

import org.knime.node.parameters.updates.EffectPredicate;
import org.knime.node.parameters.updates.EffectPredicateProvider;
import org.knime.node.parameters.updates.ParameterReference;

/** Stand-in for KNIME's BooleanReference: a boolean field that, as a predicate, holds while it is true. */
public interface BooleanReference extends ParameterReference<Boolean>, EffectPredicateProvider {

    @SuppressWarnings("unchecked")
    @Override
    default EffectPredicate init(final PredicateInitializer initializer) {
        return initializer.getBoolean((Class<? extends ParameterReference<Boolean>>)getClass());
    }
}
