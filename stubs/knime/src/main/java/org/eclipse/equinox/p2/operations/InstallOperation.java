package org.eclipse.equinox.p2.operations;

import java.net.URI;
import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/** Stand-in for p2's InstallOperation: the units to install and the sites they come from. */
public class InstallOperation {

    private final Collection<IInstallableUnit> units;

    private final URI[] sites;

    public InstallOperation(final Collection<IInstallableUnit> units, final URI[] sites) {
        this.units = units;
        this.sites = sites;
    }

    public Collection<IInstallableUnit> getUnits() {
        return units;
    }

    public URI[] getSites() {
        return sites;
    }
}
