package org.knime.gateway.api.webui.entity;

import com.fasterxml.jackson.annotation.JsonValue;

/** Stand-in for the gateway's entity of an item of a space: its id, name and type. */
public final class SpaceItemEnt {

    /** The kinds of space items. */
    public enum TypeEnum {
        WORKFLOWGROUP("WorkflowGroup"), WORKFLOW("Workflow"), DATA("Data");

        private final String value;

        TypeEnum(final String value) {
            this.value = value;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }
    }

    private final String id;

    private final String name;

    private final TypeEnum type;

    public SpaceItemEnt(final String id, final String name, final TypeEnum type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TypeEnum getType() {
        return type;
    }
}
