package org.knime.core.webui.node.port;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** Stand-in for KNIME's PortViewManager: the views registered per port object class. */
public final class PortViewManager {

    /** A view and its label; the factory is a PortViewFactory or a PortSpecViewFactory. */
    public record PortViewDescriptor(String label, Object viewFactory) {
    }

    private record Views(List<PortViewDescriptor> descriptors, List<Integer> specViews, List<Integer> objectViews) {
    }

    private static final Map<Class<?>, Views> VIEWS = new ConcurrentHashMap<>();

    private PortViewManager() {}

    public static void registerPortViews(final Class<? extends PortObject> portObjectClass,
        final List<PortViewDescriptor> descriptors, final List<Integer> specViewIndices,
        final List<Integer> objectViewIndices) {
        VIEWS.put(portObjectClass, new Views(descriptors, specViewIndices, objectViewIndices));
    }

    /** The first view registered for the object (when executed) or else its spec, as the port's class has them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<PortView> getPortView(final Class<? extends PortObject> portObjectClass,
        final PortObjectSpec spec, final PortObject object) {
        final Views views = VIEWS.get(portObjectClass);
        if (views == null) {
            return Optional.empty();
        }
        if (object != null && !views.objectViews().isEmpty()) {
            final Object factory = views.descriptors().get(views.objectViews().get(0)).viewFactory();
            return Optional.of(((PortViewFactory)factory).createPortView(object));
        }
        if (spec != null && !views.specViews().isEmpty()) {
            final Object factory = views.descriptors().get(views.specViews().get(0)).viewFactory();
            return Optional.of(((PortSpecViewFactory)factory).createPortView(spec));
        }
        return Optional.empty();
    }
}
