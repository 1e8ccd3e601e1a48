package org.knime.workbench.repository.model;

/** Stand-in for KNIME's IContainerObject: an entry of the node repository tree. */
public interface IContainerObject {

    String getID();

    IContainerObject getParent();
}
