package org.knime.gateway.api.webui.entity;

import java.util.List;

/** Stand-in for the gateway's entity of a listed folder of a space: its path from the root and its items. */
public final class WorkflowGroupContentEnt {

    private final List<SpaceItemEnt> path;

    private final List<SpaceItemEnt> items;

    public WorkflowGroupContentEnt(final List<SpaceItemEnt> path, final List<SpaceItemEnt> items) {
        this.path = path;
        this.items = items;
    }

    public List<SpaceItemEnt> getPath() {
        return path;
    }

    public List<SpaceItemEnt> getItems() {
        return items;
    }
}
