package org.eclipse.equinox.p2.repository.metadata;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

/** Stand-in for p2's IMetadataRepositoryManager. */
public interface IMetadataRepositoryManager {

    String SERVICE_NAME = IMetadataRepositoryManager.class.getName();

    void addRepository(URI location);

    IMetadataRepository loadRepository(URI location, IProgressMonitor monitor) throws ProvisionException;
}
