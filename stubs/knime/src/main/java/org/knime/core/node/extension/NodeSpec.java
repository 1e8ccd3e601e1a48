package org.knime.core.node.extension;

import java.util.List;
import java.util.Map;

import org.knime.core.node.NodeFactory.NodeType;

/** Stand-in for KNIME's NodeSpec: what the node repository knows of a node without creating it. */
public record NodeSpec(Factory factory, NodeType type, Ports ports, Metadata metadata) {

    /** The node's factory. */
    public record Factory(String className) {
    }

    /** The node's ports, each a map of name and type. */
    public record Ports(List<Map<String, String>> inputPorts, List<Map<String, String>> outputPorts) {
    }

    /** How the repository shows the node. */
    public record Metadata(String nodeName, String categoryPath, List<String> keywords, Vendor vendor) {
    }

    /** Who provides the node. */
    public record Vendor(Feature feature) {
    }

    /** The extension (feature) the node comes with: the bundle's name and vendor. */
    public static final class Feature {

        private final String name;

        private final String vendor;

        public Feature(final String name, final String vendor) {
            this.name = name;
            this.vendor = vendor;
        }

        public String getName() {
            return name;
        }

        public String getVendor() {
            return vendor;
        }
    }
}
