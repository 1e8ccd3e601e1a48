/*
 * Builds one static node description when the class loads and passes it to DefaultNodeFactory. It
 * declares one input and one output table and uses ShuffleNodeParameters for settings. It hands
 * execution to ShuffleNodeModel.rearrangeColumns, so each run appends a column to the input table.
 */
package com.bratavan.knime.example.shuffle;

import org.knime.core.node.NodeFactory;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;

/**
 * Factory of the Shuffle node, which appends a column with the shuffled characters of a string column.
 */
public class ShuffleNodeFactory extends DefaultNodeFactory {

    /**
     * One description shared by every factory instance, built with a fluent builder.
     */
    private static final DefaultNode NODE = DefaultNode //
            .create() //
            .name("Shuffle") //
            .icon("./shuffle.png")
            .shortDescription("Shuffles text like a pro!")
            .fullDescription("Feed your preferred texts and watch the magic happen!") //
            .sinceVersion(4, 0, 0) //
            .ports(
                p -> p.addInputTable(
                        "Text",
                        "Table with a string column which contains the texts to shuffle.")
                .addOutputTable(
                        "Shuffled Text",
                        "Table with an appended column which contains the shuffled texts."))
            .model(
                m -> m.parametersClass(ShuffleNodeParameters.class)
                .rearrangeColumns(ShuffleNodeModel::rearrangeColumns))
            .nodeType(NodeFactory.NodeType.Manipulator);

    public ShuffleNodeFactory() {
        // Hands the prebuilt description to DefaultNodeFactory.
        super(NODE);
    }

}
