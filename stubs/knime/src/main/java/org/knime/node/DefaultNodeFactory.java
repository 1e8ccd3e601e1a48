/*
 * Builds the knimeNode description XML from the wrapped DefaultNode. It writes the texts, then one
 * option per @Widget field of the parameters class in the order Parameters.fields gives, then
 * inPort and outPort elements indexed by list position.
 */
package org.knime.node;

import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.knime.core.node.NodeFactory;
import org.knime.node.parameters.Widget;
import org.knime.stub.Parameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Stand-in for KNIME's DefaultNodeFactory: a node factory made from a DefaultNode declaration. */
public abstract class DefaultNodeFactory extends NodeFactory<Object> {

    private final DefaultNode node;

    protected DefaultNodeFactory(final DefaultNode node) {
        this.node = node;
    }

    public DefaultNode getNode() {
        return node;
    }

    @Override
    public NodeType getType() {
        return node.getNodeType();
    }

    /** The node's description as KNIME's knimeNode XML: texts, the @Widget options of its parameters, its ports. */
    public Element getXMLDescription() {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = child(doc, doc, "knimeNode", null);
            root.setAttribute("type", String.valueOf(node.getNodeType()));
            child(doc, root, "name", node.getName());
            child(doc, root, "shortDescription", node.getShortDescription());
            final Element full = child(doc, root, "fullDescription", null);
            child(doc, full, "intro", node.getFullDescription());
            final Element tab = child(doc, full, "tab", null);
            tab.setAttribute("name", "Options");
            for (final Field field : Parameters.fields(node.getModel().getParametersClass())) {
                final Widget widget = field.getAnnotation(Widget.class);
                if (widget != null) {
                    child(doc, tab, "option", widget.description()).setAttribute("name", widget.title());
                }
            }
            final Element ports = child(doc, root, "ports", null);
            for (final String side : new String[]{"inPort", "outPort"}) {
                final List<DefaultNode.Port> list = "inPort".equals(side) ? node.getInputs() : node.getOutputs();
                for (int i = 0; i < list.size(); i++) {
                    final Element port = child(doc, ports, side, list.get(i).description());
                    port.setAttribute("index", String.valueOf(i));
                    port.setAttribute("name", list.get(i).name());
                }
            }
            return root;
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element child(final Document doc, final Node parent, final String name, final String text) {
        final Element element = doc.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
