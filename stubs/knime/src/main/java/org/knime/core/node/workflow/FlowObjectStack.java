package org.knime.core.node.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for KNIME's FlowObjectStack: the flow variables a node sees; the engine passes on only knime.workspace. */
public final class FlowObjectStack {

    private final Map<String, FlowVariable> variables = new LinkedHashMap<>();

    FlowObjectStack(final FlowVariable... all) {
        for (final FlowVariable variable : all) {
            variables.put(variable.getName(), variable);
        }
    }

    public Map<String, FlowVariable> getAllAvailableFlowVariables() {
        return new LinkedHashMap<>(variables);
    }
}
