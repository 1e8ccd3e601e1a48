package org.knime.core.node.port;

import java.lang.reflect.ParameterizedType;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;

/** Stand-in for KNIME's AbstractSimplePortObjectSpec: a spec that saves itself to model content. */
public abstract class AbstractSimplePortObjectSpec implements PortObjectSpec {

    protected abstract void save(ModelContentWO model);

    protected abstract void load(ModelContentRO model) throws InvalidSettingsException;

    /** Saves and loads specs of the class it is declared for (its type argument). */
    public abstract static class AbstractSimplePortObjectSpecSerializer<T extends AbstractSimplePortObjectSpec> {

        /**
         * Takes the model content directly here, where KNIME's serializer writes to a port object
         * spec zip stream.
         */
        public void savePortObjectSpec(final T spec, final ModelContentWO model) {
            spec.save(model);
        }

        @SuppressWarnings("unchecked")
        public T loadPortObjectSpec(final ModelContentRO model) throws InvalidSettingsException {
            try {
                final Class<T> type = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
                final T spec = type.getDeclaredConstructor().newInstance();
                spec.load(model);
                return spec;
            } catch (final ReflectiveOperationException e) {
                throw new InvalidSettingsException("Cannot create the spec: " + e.getMessage(), e);
            }
        }
    }
}
