package org.eclipse.equinox.p2.metadata;

/** Stand-in for p2's IInstallableUnit: a feature or bundle by its id. */
public interface IInstallableUnit {

    String getId();
}
