package org.knime.core.node.extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.port.PortType;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;
import org.knime.stub.Host;

/** Stand-in for KNIME's NodeSpecCollectionProvider: the node repository's nodes (DefaultNode and classic), by factory class name. */
public final class NodeSpecCollectionProvider {

    private static final NodeSpecCollectionProvider INSTANCE = new NodeSpecCollectionProvider();

    public static NodeSpecCollectionProvider getInstance() {
        return INSTANCE;
    }

    public Map<String, NodeSpec> getActiveNodes() {
        final Map<String, NodeSpec> nodes = new LinkedHashMap<>();
        NodeFactoryProvider.getInstance().registered().forEach((className, element) -> {
            final NodeFactory<?> factory = NodeFactoryProvider.getInstance().getNodeFactory(className).orElse(null);
            // Factories that cannot be created are left out silently. Classic nodes get no
            // keywords here, and their ports are named after their types, whereas KNIME takes both
            // from the node description.
            if (factory == null) {
                return;
            }
            final var bundle = Host.bundle(element.getContributor().getName());
            final String name = bundle == null ? element.getContributor().getName()
                : bundle.getHeaders().get("Bundle-Name");
            final String vendor = bundle == null ? null : bundle.getHeaders().get("Bundle-Vendor");
            final NodeSpec.Vendor by = new NodeSpec.Vendor(new NodeSpec.Feature(name, vendor));
            final String category = element.getAttribute("category-path");
            if (factory instanceof DefaultNodeFactory defaultFactory) {
                final DefaultNode node = defaultFactory.getNode();
                nodes.put(className, new NodeSpec(new NodeSpec.Factory(className), node.getNodeType(),
                    new NodeSpec.Ports(ports(node.getInputs()), ports(node.getOutputs())),
                    new NodeSpec.Metadata(node.getName(), category, Arrays.asList(node.getKeywords()), by)));
            } else {
                final Node node = new Node(factory);
                nodes.put(className, new NodeSpec(new NodeSpec.Factory(className), factory.getType(),
                    new NodeSpec.Ports(ports(node.getInPortTypes()), ports(node.getOutPortTypes())),
                    new NodeSpec.Metadata(node.getName(), category, List.of(), by)));
            }
        });
        return nodes;
    }

    private static List<Map<String, String>> ports(final List<DefaultNode.Port> ports) {
        final List<Map<String, String>> result = new ArrayList<>();
        ports.forEach(p -> result.add(Map.of("name", p.name(), "type", p.type().getName())));
        return result;
    }

    /** A classic node's ports, named by their types. */
    private static List<Map<String, String>> ports(final PortType[] types) {
        final List<Map<String, String>> result = new ArrayList<>();
        for (final PortType type : types) {
            result.add(Map.of("name", type.getName(), "type", type.getName()));
        }
        return result;
    }
}
