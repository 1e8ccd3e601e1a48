package org.knime.core.node.port;

import java.lang.reflect.ParameterizedType;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;

/** Stand-in for KNIME's AbstractSimplePortObject: a port object that saves itself to model content. */
public abstract class AbstractSimplePortObject implements PortObject {

    protected abstract void save(ModelContentWO model, ExecutionMonitor exec) throws CanceledExecutionException;

    protected abstract void load(ModelContentRO model, PortObjectSpec spec, ExecutionMonitor exec)
        throws InvalidSettingsException, CanceledExecutionException;

    /** Saves and loads port objects of the class it is declared for (its type argument). */
    public abstract static class AbstractSimplePortObjectSerializer<T extends AbstractSimplePortObject> {

        /**
         * Takes the model content directly here. KNIME's serializer writes to a port object zip
         * stream and builds the model content itself.
         */
        public void savePortObject(final T object, final ModelContentWO model, final ExecutionMonitor exec)
            throws CanceledExecutionException {
            object.save(model, exec);
        }

        @SuppressWarnings("unchecked")
        public T loadPortObject(final ModelContentRO model, final PortObjectSpec spec, final ExecutionMonitor exec)
            throws InvalidSettingsException, CanceledExecutionException {
            try {
                final Class<T> type = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
                final T object = type.getDeclaredConstructor().newInstance();
                object.load(model, spec, exec);
                return object;
            } catch (final ReflectiveOperationException e) {
                throw new InvalidSettingsException("Cannot create the port object: " + e.getMessage(), e);
            }
        }
    }
}
