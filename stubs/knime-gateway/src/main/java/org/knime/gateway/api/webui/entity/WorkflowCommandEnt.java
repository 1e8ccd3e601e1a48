package org.knime.gateway.api.webui.entity;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/** Stand-in for the gateway's workflow command entity: a command told apart by its kind. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "kind", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = AddNodeCommandEnt.class, name = "add_node"),
    @JsonSubTypes.Type(value = ConnectCommandEnt.class, name = "connect"),
    @JsonSubTypes.Type(value = DeleteCommandEnt.class, name = "delete")})
public abstract class WorkflowCommandEnt {

    /** The kinds of workflow commands. */
    public enum KindEnum {
        /**
         * This stub has only three kinds. The gateway's own enum has more, such as translate.
         */
        ADD_NODE("add_node"), CONNECT("connect"), DELETE("delete");

        private final String value;

        KindEnum(final String value) {
            this.value = value;
        }

        @JsonValue
        @Override
        public String toString() {
            return value;
        }
    }

    private KindEnum kind;

    public KindEnum getKind() {
        return kind;
    }
}
