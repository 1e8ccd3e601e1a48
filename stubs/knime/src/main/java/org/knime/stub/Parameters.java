/*
 * Copies a parameters object to and from node settings by reflection over the class's own declared
 * fields. Nested widget groups and array elements go under keys named by the field name or the
 * element index. create builds every instance, persistor and migration through its no-argument
 * constructor, so each such class needs one.
 */
package org.knime.stub;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.node.parameters.WidgetGroup;
import org.knime.node.parameters.migration.ConfigMigration;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.migration.NodeParametersMigration;
import org.knime.node.parameters.persistence.NodeParametersPersistor;
import org.knime.node.parameters.persistence.Persistor;

/**
 * Stand-in for KNIME's persistence of NodeParameters: every field is saved under its own name (strings,
 * numbers, booleans, enums, string arrays, nested widget groups and arrays of them), unless a @Persistor
 * does it; loading applies @Migration first and keeps the default of an absent @Migrate(loadDefaultIfAbsent)
 * field.
 */
public final class Parameters {

    private Parameters() {}

    /** A new instance with its default values. */
    public static <T> T create(final Class<T> type) {
        try {
            final Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** The persisted fields, in declaration order. */
    public static List<Field> fields(final Class<?> type) {
        final List<Field> fields = new ArrayList<>();
        for (final Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() != Void.class && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void save(final Object parameters, final NodeSettingsWO settings) {
        for (final Field field : fields(parameters.getClass())) {
            try {
                final Object value = field.get(parameters);
                final Persistor persistor = field.getAnnotation(Persistor.class);
                if (persistor != null) {
                    ((NodeParametersPersistor)create(persistor.value())).save(value, settings);
                } else {
                    saveValue(field.getName(), value, settings);
                }
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void saveValue(final String key, final Object value, final NodeSettingsWO settings) {
        if (value instanceof String || value == null) {
            settings.addString(key, (String)value);
        } else if (value instanceof Boolean b) {
            settings.addBoolean(key, b);
        } else if (value instanceof Integer i) {
            settings.addInt(key, i);
        } else if (value instanceof Long l) {
            settings.addLong(key, l);
        } else if (value instanceof Double d) {
            settings.addDouble(key, d);
        } else if (value instanceof Enum<?> e) {
            settings.addString(key, e.name());
        } else if (value instanceof String[] a) {
            settings.addStringArray(key, a);
        } else if (value instanceof WidgetGroup) {
            save(value, settings.addNodeSettings(key));
        } else if (value.getClass().isArray()) {
            final NodeSettingsWO elements = settings.addNodeSettings(key);
            for (int i = 0; i < Array.getLength(value); i++) {
                save(Array.get(value, i), elements.addNodeSettings(String.valueOf(i)));
            }
        } else {
            throw new IllegalArgumentException("Cannot save " + key + " of " + value.getClass());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T load(final Class<T> type, final NodeSettingsRO settings) throws InvalidSettingsException {
        final T parameters = create(type);
        for (final Field field : fields(type)) {
            try {
                final Object migrated = migrate(field, settings);
                final Persistor persistor = field.getAnnotation(Persistor.class);
                final Migrate migrate = field.getAnnotation(Migrate.class);
                if (migrated != null) {
                    field.set(parameters, migrated);
                } else if (persistor != null) {
                    field.set(parameters, ((NodeParametersPersistor)create(persistor.value())).load(settings));
                } else if (!settings.containsKey(field.getName()) && migrate != null && migrate.loadDefaultIfAbsent()) {
                    continue;
                } else {
                    field.set(parameters, loadValue(field.getName(), field.getType(), settings));
                }
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return parameters;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object migrate(final Field field, final NodeSettingsRO settings) throws InvalidSettingsException {
        final Migration migration = field.getAnnotation(Migration.class);
        if (migration != null) {
            for (final ConfigMigration<?> config : ((NodeParametersMigration<?>)create((Class)migration.value()))
                .getConfigMigrations()) {
                if (config.matches(settings)) {
                    return config.load(settings);
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object loadValue(final String key, final Class<?> type, final NodeSettingsRO settings)
        throws InvalidSettingsException {
        if (type == String.class) {
            return settings.getString(key);
        } else if (type == boolean.class || type == Boolean.class) {
            return settings.getBoolean(key);
        } else if (type == int.class || type == Integer.class) {
            return settings.getInt(key);
        } else if (type == long.class || type == Long.class) {
            return settings.getLong(key);
        } else if (type == double.class || type == Double.class) {
            return settings.getDouble(key);
        } else if (type.isEnum()) {
            try {
                return Enum.valueOf((Class<Enum>)type, settings.getString(key));
            } catch (final IllegalArgumentException e) {
                throw new InvalidSettingsException("Invalid value for " + key + ": " + e.getMessage(), e);
            }
        } else if (type == String[].class) {
            return settings.getStringArray(key);
        } else if (WidgetGroup.class.isAssignableFrom(type)) {
            return load(type, settings.getNodeSettings(key));
        } else if (type.isArray()) {
            final NodeSettingsRO elements = settings.getNodeSettings(key);
            final Object array = Array.newInstance(type.getComponentType(), elements.keySet().size());
            for (int i = 0; i < Array.getLength(array); i++) {
                Array.set(array, i, load(type.getComponentType(), elements.getNodeSettings(String.valueOf(i))));
            }
            return array;
        }
        throw new InvalidSettingsException("Cannot load " + key + " of " + type);
    }
}
