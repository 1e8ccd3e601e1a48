package org.knime.workbench.repository.model;

/** Stand-in for KNIME's Category: a folder of the node repository; the root has the id "/". */
public class Category implements IContainerObject {

    private final String id;

    private final String name;

    private final IContainerObject parent;

    public Category(final String id, final String name, final IContainerObject parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public IContainerObject getParent() {
        return parent;
    }
}
