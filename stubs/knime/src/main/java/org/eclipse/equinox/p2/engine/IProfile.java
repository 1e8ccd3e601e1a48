package org.eclipse.equinox.p2.engine;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;

/** Stand-in for p2's IProfile: the installed units. */
public interface IProfile extends IQueryable<IInstallableUnit> {
}
