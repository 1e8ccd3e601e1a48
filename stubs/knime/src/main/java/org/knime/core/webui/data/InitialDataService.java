package org.knime.core.webui.data;

/** Stand-in for KNIME's InitialDataService: data a view page starts with. */
public interface InitialDataService<D> {
}
