package org.knime.core.node.extension;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.knime.core.node.NodeFactory;

/** Stand-in for KNIME's NodeFactoryProvider: the node factories registered in org.knime.workbench.repository.nodes. */
public final class NodeFactoryProvider {

    private static final NodeFactoryProvider INSTANCE = new NodeFactoryProvider();

    public static NodeFactoryProvider getInstance() {
        return INSTANCE;
    }

    /** The registered nodes by factory class name. */
    Map<String, IConfigurationElement> registered() {
        final Map<String, IConfigurationElement> nodes = new LinkedHashMap<>();
        // Only the nodes extension point is read here, so node set factories are not found by this
        // stub, unlike KNIME's provider.
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.knime.workbench.repository.nodes")) {
            nodes.put(element.getAttribute("factory-class"), element);
        }
        return nodes;
    }

    public Optional<NodeFactory<?>> getNodeFactory(final String className) {
        final IConfigurationElement element = registered().get(className);
        try {
            return element == null ? Optional.empty()
                : Optional.of((NodeFactory<?>)element.createExecutableExtension("factory-class"));
        } catch (final CoreException e) {
            return Optional.empty();
        }
    }
}
