package org.eclipse.equinox.p2.query;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/** Stand-in for p2's QueryUtil: queries over unit ids; the stand-in's units have one version each. */
public final class QueryUtil {

    private QueryUtil() {}

    public static IQuery<IInstallableUnit> createIUQuery(final String id) {
        return unit -> unit.getId().equals(id);
    }

    public static <T> IQuery<T> createLatestQuery(final IQuery<T> query) {
        // Gives back the query unchanged, unlike p2, which keeps only the highest version of each
        // id.
        return query;
    }

    public static <T> IQuery<T> createCompoundQuery(final Collection<? extends IQuery<T>> queries, final boolean and) {
        final Collection<IQuery<T>> all = new ArrayList<>(queries);
        return unit -> and ? all.stream().allMatch(q -> q.test(unit)) : all.stream().anyMatch(q -> q.test(unit));
    }
}
