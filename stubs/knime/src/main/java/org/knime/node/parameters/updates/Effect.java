package org.knime.node.parameters.updates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for KNIME's @Effect: a field shown, hidden, enabled or disabled by a predicate. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Effect {

    /** What the effect does while the predicate holds. */
    enum EffectType {
        SHOW, HIDE, ENABLE, DISABLE
    }

    Class<? extends EffectPredicateProvider> predicate();

    EffectType type();
}
