package org.eclipse.equinox.p2.query;

import java.util.Set;

/** Stand-in for p2's IQueryResult. */
public interface IQueryResult<T> {

    Set<T> toUnmodifiableSet();
}
