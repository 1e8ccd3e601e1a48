/*
 * Turns a node's XML description element into nested maps and lists of plain values: the short
 * description, the intro markup, option sections and port lists. The read method walks the DOM
 * once. It uses first and children to look only among direct child elements, and inner to turn
 * each element's content into markup text. Options inside tab elements become named sections, and
 * options directly under fullDescription are gathered into one unnamed section placed first.
 * Absent parts do not throw: first returns null, children of null is empty, and inner of null is
 * an empty string, so missing parts yield empty strings and lists.
 */
package com.bratavan.knime.mcp;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The in-file part of a factory's description: the short description, the option groups, and the
 * port names.
 */
final class FactoryDescription {

    private FactoryDescription() {}

    /** The in-file part of a factory, read from its description element. */
    static Map<String, Object> read(final Element knimeNode) {
        // A LinkedHashMap keeps insertion order, so anything iterating the map sees
        // shortDescription, description, options, inPorts, outPorts in that order.
        final Map<String, Object> description = new LinkedHashMap<>();
        description.put("shortDescription", inner(first(knimeNode, "shortDescription")));
        // This may be null when there is no fullDescription; first and children both accept null,
        // so the intro becomes an empty string and no options are read.
        final Element full = first(knimeNode, "fullDescription");
        description.put("description", inner(first(full, "intro")));

        final var sections = new ArrayList<Object>();
        final var fields = new ArrayList<Object>();
        // Only direct children of fullDescription are visited, and within a tab only its direct
        // option children, so options nested any deeper are not collected.
        for (final Element section : children(full)) {
            switch (section.getTagName()) {
                case "tab" -> {
                    final var sectionFields = new ArrayList<Object>();
                    for (final Element child : children(section)) {
                        if ("option".equals(child.getTagName())) {
                            sectionFields.add(option(child));
                        }
                    }
                    sections.add(section(section.getAttribute("name"), sectionFields));
                }
                case "option" -> fields.add(option(section));
                default -> {
                    // Other elements are not options.
                }
            }
        }
        // Options outside any tab form an unnamed first section.
        if (!fields.isEmpty()) {
            // Inserting at index 0 puts loose options ahead of every tab even when they follow a
            // tab in the document; for example, tab A then option x gives sections "" then A.
            sections.add(0, section("", fields));
        }
        description.put("options", sections);

        final Element ports = first(knimeNode, "ports");
        description.put("inPorts", ports(ports, "inPort", "dynInPort"));
        description.put("outPorts", ports(ports, "outPort", "dynOutPort"));
        return description;
    }

    private static Map<String, Object> section(final String name, final List<Object> fields) {
        final var section = new LinkedHashMap<String, Object>();
        section.put("sectionName", name);
        section.put("fields", fields);
        return section;
    }

    private static Map<String, Object> option(final Element option) {
        final var field = new LinkedHashMap<String, Object>();
        field.put("name", option.getAttribute("name"));
        field.put("description", inner(option));
        // Only the exact text "true" counts; a missing attribute reads as an empty string and
        // gives false.
        field.put("optional", "true".equals(option.getAttribute("optional")));
        return field;
    }

    private static List<Object> ports(final Element ports, final String... tags) {
        final var out = new ArrayList<Object>();
        // Ports are the outer loop, so static and dynamic ports keep their document order; for
        // example, inPort, dynInPort, inPort come out in that same order.
        for (final Element port : children(ports)) {
            for (final String tag : tags) {
                if (tag.equals(port.getTagName())) {
                    final var entry = new LinkedHashMap<String, Object>();
                    entry.put("name", port.getAttribute("name"));
                    entry.put("description", inner(port));
                    out.add(entry);
                }
            }
        }
        return out;
    }

    private static Element first(final Element parent, final String tag) {
        for (final Element child : children(parent)) {
            if (tag.equals(child.getTagName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> children(final Element parent) {
        final var out = new ArrayList<Element>();
        if (parent == null) {
            return out;
        }
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and other non-element nodes are skipped.
            if (nodes.item(i) instanceof Element child) {
                out.add(child);
            }
        }
        return out;
    }

    /**
     * The markup inside an element, kept as written; its text content if it cannot be serialised.
     */
    private static String inner(final Element element) {
        if (element == null) {
            return "";
        }
        try {
            // Each child node is serialised on its own and the pieces are concatenated, which
            // yields the element's inner markup without its own start and end tags.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final var out = new StringBuilder();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                final var buffer = new StringWriter();
                transformer.transform(new DOMSource(child), new StreamResult(buffer));
                out.append(buffer);
            }
            return out.toString();
        } catch (final TransformerException e) {
            // If serialisation fails, the text content is returned, and any markup is lost.
            return element.getTextContent();
        }
    }
}
