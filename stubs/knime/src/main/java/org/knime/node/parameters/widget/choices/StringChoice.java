package org.knime.node.parameters.widget.choices;

/** Stand-in for KNIME's StringChoice: a stored id and the text shown for it. */
public record StringChoice(String id, String text) {
}
