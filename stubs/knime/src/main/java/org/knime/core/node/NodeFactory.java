package org.knime.core.node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.knime.core.node.port.PortType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stand-in for KNIME's NodeFactory: the called members. A classic node makes its model and its Swing dialog. */
public abstract class NodeFactory<T> {

    /** The kinds of node; Missing stands for a node whose factory could not be loaded. */
    public enum NodeType {
        Source, Sink, Learner, Predictor, Manipulator, Visualizer, Other, Missing
    }

    public NodeType getType() {
        return NodeType.Other;
    }

    /** The classic node's model; a DefaultNodeFactory's node has none. */
    public T createNodeModel() {
        return null;
    }

    protected int getNrNodeViews() {
        return 0;
    }

    public NodeView<T> createNodeView(final int viewIndex, final T nodeModel) {
        return null;
    }

    protected boolean hasDialog() {
        return false;
    }

    protected NodeDialogPane createNodeDialogPane() {
        return null;
    }

    /** A classic node's description as KNIME's knimeNode XML: its name and ports (the parts ship no description files). */
    public Element getXMLDescription() {
        final Node node = new Node(this);
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = (Element)doc.appendChild(doc.createElement("knimeNode"));
            root.appendChild(doc.createElement("name")).setTextContent(node.getName());
            final Element ports = (Element)root.appendChild(doc.createElement("ports"));
            for (final String side : new String[]{"inPort", "outPort"}) {
                final PortType[] types = "inPort".equals(side) ? node.getInPortTypes() : node.getOutPortTypes();
                for (int i = 0; i < types.length; i++) {
                    final Element port = (Element)ports.appendChild(doc.createElement(side));
                    port.setAttribute("index", String.valueOf(i));
                    port.setAttribute("name", types[i].getName());
                }
            }
            return root;
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
