package org.eclipse.equinox.p2.query;

import org.eclipse.core.runtime.IProgressMonitor;

/** Stand-in for p2's IQueryable. */
public interface IQueryable<T> {

    IQueryResult<T> query(IQuery<T> query, IProgressMonitor monitor);
}
