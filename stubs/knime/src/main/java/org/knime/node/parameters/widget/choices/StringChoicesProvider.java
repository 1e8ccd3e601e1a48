package org.knime.node.parameters.widget.choices;

import java.util.List;

import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.updates.StateProvider;

/** Stand-in for KNIME's StringChoicesProvider: the choices of a string field, as plain ids or id and text. */
public interface StringChoicesProvider extends StateProvider<List<StringChoice>> {

    @Override
    default void init(final StateProviderInitializer initializer) {
        // computed when the dialog opens
    }

    default List<String> choices(final NodeParametersInput context) {
        return List.of();
    }

    @Override
    default List<StringChoice> computeState(final NodeParametersInput context) {
        return choices(context).stream().map(c -> new StringChoice(c, c)).toList();
    }
}
