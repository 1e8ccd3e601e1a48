package org.knime.workbench.repository.model;

/** Stand-in for KNIME's NodeTemplate: a node of the node repository, its id the factory's class name. */
public class NodeTemplate {

    private final String id;

    private final String name;

    public NodeTemplate(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
