package org.knime.core.node.workflow;

/** Stand-in for KNIME's NodeMessage: a node's warning or error. */
public final class NodeMessage {

    /** Kinds of message; RESET means none. */
    public enum Type {
        RESET, WARNING, ERROR
    }

    public static final NodeMessage NONE = new NodeMessage(Type.RESET, "");

    private final Type type;

    private final String message;

    public NodeMessage(final Type type, final String message) {
        this.type = type;
        this.message = message;
    }

    public Type getMessageType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
