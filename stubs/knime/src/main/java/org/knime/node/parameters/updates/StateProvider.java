package org.knime.node.parameters.updates;

import java.util.function.Supplier;

import org.knime.node.parameters.NodeParametersInput;

/** Stand-in for KNIME's StateProvider: computes a state of the dialog (choices, a message) when asked. */
public interface StateProvider<T> {

    void init(StateProviderInitializer initializer);

    T computeState(NodeParametersInput parametersInput);

    /** Declares when the state is computed and which values it reads. */
    interface StateProviderInitializer {

        void computeOnButtonClick(Class<? extends ButtonReference> reference);

        <V> Supplier<V> getValueSupplier(Class<? extends ParameterReference<V>> reference);
    }
}
