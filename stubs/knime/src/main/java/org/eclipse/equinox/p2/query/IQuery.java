package org.eclipse.equinox.p2.query;

import java.util.function.Predicate;

/** Stand-in for p2's IQuery: which units match. */
public interface IQuery<T> extends Predicate<T> {
}
