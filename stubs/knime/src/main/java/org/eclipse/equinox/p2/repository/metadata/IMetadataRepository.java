package org.eclipse.equinox.p2.repository.metadata;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;

/** Stand-in for p2's IMetadataRepository: the units an update site offers. */
public interface IMetadataRepository extends IQueryable<IInstallableUnit> {
}
