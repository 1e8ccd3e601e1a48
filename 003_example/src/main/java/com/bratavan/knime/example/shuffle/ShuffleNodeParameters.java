/*
 * Holds the node's only setting, the name of the column to shuffle. The dialog lists
 * string-compatible columns, and rearrangeColumns resolves the name against the input spec.
 */
package com.bratavan.knime.example.shuffle;

import org.knime.node.parameters.NodeParameters;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.choices.util.CompatibleColumnsProvider.StringColumnsProvider;

class ShuffleNodeParameters implements NodeParameters {

    @Widget(title = "Input", description = "String column to shuffle")
    @ChoicesProvider(StringColumnsProvider.class)
    String inputColumn;

}
