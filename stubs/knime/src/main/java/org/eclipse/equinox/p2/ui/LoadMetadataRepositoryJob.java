package org.eclipse.equinox.p2.ui;

/** Stand-in for p2's LoadMetadataRepositoryJob: the stand-in's repositories need no loading ahead. */
public class LoadMetadataRepositoryJob {

    public LoadMetadataRepositoryJob(final ProvisioningUI ui) {
        // nothing to load ahead
    }
}
