package org.knime.core.node.port;

/** Stand-in for KNIME's PortType: the class of the objects a port carries, and whether it may stay unconnected. */
public final class PortType {

    private final Class<? extends PortObject> objectClass;

    private final boolean optional;

    PortType(final Class<? extends PortObject> objectClass, final boolean optional) {
        this.objectClass = objectClass;
        this.optional = optional;
    }

    public Class<? extends PortObject> getPortObjectClass() {
        return objectClass;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getName() {
        return objectClass.getSimpleName();
    }

    /** Whether an output of the other type may feed this input. */
    public boolean acceptsPortObjectClass(final Class<?> other) {
        return objectClass.isAssignableFrom(other);
    }

    @Override
    public String toString() {
        return getName() + (optional ? " (optional)" : "");
    }
}
