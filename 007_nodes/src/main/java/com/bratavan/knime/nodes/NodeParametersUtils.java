/*
 * Small building blocks for KNIME node parameter dialogs. They include state providers for a JSON
 * validation message and for response-mapper choices, and persistors for a message that is never
 * saved and for booleans held as strings. There is also a migration that fills a missing result
 * format and a predicate that is always true. Each nested class stands alone, and the outer class
 * cannot be instantiated.
 */
package com.bratavan.knime.nodes;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.migration.ConfigMigration;
import org.knime.node.parameters.migration.NodeParametersMigration;
import org.knime.node.parameters.persistence.NodeParametersPersistor;
import org.knime.node.parameters.updates.ButtonReference;
import org.knime.node.parameters.updates.EffectPredicate;
import org.knime.node.parameters.updates.EffectPredicateProvider;
import org.knime.node.parameters.updates.ParameterReference;
import org.knime.node.parameters.updates.StateProvider;
import org.knime.node.parameters.widget.choices.StringChoice;
import org.knime.node.parameters.widget.choices.StringChoicesProvider;

public final class NodeParametersUtils {

    /**
     * Subclasses fix the schema file and the button and value references. init must run before
     * computeState, because it stores the value supplier that computeState reads. The message is
     * recomputed only when the referenced button is clicked.
     */
    public static abstract class ValidateMessageProvider implements StateProvider<String> {

        private final String schemaFileName;
        private final Class<? extends ButtonReference> buttonRef;
        private final Class<? extends ParameterReference<String>> valueRef;
        private Supplier<String> valueSupplier;

        protected ValidateMessageProvider(String schemaFileName, Class<? extends ButtonReference> buttonRef, Class<? extends ParameterReference<String>> valueRef) {
            this.schemaFileName = schemaFileName;
            this.buttonRef = buttonRef;
            this.valueRef = valueRef;
        }

        @Override
        public void init(StateProviderInitializer initializer) {
            initializer.computeOnButtonClick(buttonRef);
            valueSupplier = initializer.getValueSupplier(valueRef);
        }

        @Override
        public String computeState(NodeParametersInput parametersInput) {
            String value = valueSupplier.get();
            // The schema is resolved relative to the concrete subclass through getClass(). An
            // empty error list gives the success message; otherwise each error becomes its own
            // marked paragraph, separated by blank lines.
            var errors = Utils.validateJsonBySchemaGetErrors(value, schemaFileName, getClass());
            if (errors.isEmpty()) {
                return "\uD83D\uDFE2 The JSON value is valid.";
            } else {
                return "The JSON value does not conform to the schema:\n\n" + errors.stream().map(e -> "\uD83D\uDD34 " + e).collect(Collectors.joining("\n\n"));
            }
        }
    }

    public static abstract class ResponseMapperChoicesProvider implements StringChoicesProvider {

        @Override
        public List<StringChoice> computeState(NodeParametersInput context) {
            // Each mapper becomes a choice that stores its identifier and shows its label; the
            // stored identifier is what pickResponseMapper later matches as resultFormat.
            return getResponseMappers().stream()
                    .map(m -> new StringChoice(m.identifier(), m.label()))
                    .toList();
        }

        public abstract List<ResponseMapper> getResponseMappers();

    }

    /**
     * load always returns the hint and save writes nothing, and an empty config path list means no
     * settings keys back the value. After every load the message field therefore starts from the
     * hint.
     */
    public static final class DoNotPersistValidationMessage implements NodeParametersPersistor<String> {
        public static final String INFO = "\uD83D\uDCA1 Click “Validate JSON” to check the data against the schema.";

        @Override
        public String load(NodeSettingsRO settings) throws InvalidSettingsException {
            return INFO;
        }

        @Override
        public void save(String param, NodeSettingsWO settings) {
            // nothing to save - no-op
        }

        @Override
        public String[][] getConfigPaths() {
            return new String[][]{};
        }

    }

    public static final class BooleanChoicesProvider implements StringChoicesProvider {
        @Override
        public List<String> choices(NodeParametersInput context) {
            // The choices are the strings "true" and "false", the same text
            // BooleanChoicesPersistor produces with Boolean.toString.
            return Arrays.asList(Boolean.TRUE.toString(), Boolean.FALSE.toString());
        }
    }

    /**
     * Stores the string choice as a real boolean under the subclass key. parseBoolean maps
     * anything but a case-insensitive "true" to false, and load throws InvalidSettingsException
     * when the key is missing.
     */
    public static abstract class BooleanChoicesPersistor implements NodeParametersPersistor<String> {

        @Override
        public String load(NodeSettingsRO settings) throws InvalidSettingsException {
            return Boolean.toString(settings.getBoolean(getConfigKey()));
        }

        @Override
        public void save(String obj, NodeSettingsWO settings) {
            settings.addBoolean(getConfigKey(), Boolean.parseBoolean(obj));
        }

        @Override
        public String[][] getConfigPaths() {
            return new String[][]{{getConfigKey()}};
        }

        public abstract String getConfigKey();
    }

    public static final class ResponseMapperMigration implements NodeParametersMigration<String> {
        /**
         * The matcher fires only when getString with a null default yields null, meaning
         * resultFormat is absent or null. The loader then ignores the settings and returns the
         * fixed identifier.
         */
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            // Settings without a result format fall back to the raw response mapper
            return Arrays.asList(ConfigMigration.builder(settings -> {
                        return SimpleResponseMapper.IDENTIFIER;
                    })
                    .withMatcher(t -> {
                        return t.getString("resultFormat", null) == null;
                    })
                    .build());
        }
    }

    public static final class AlwaysTruePredicate implements EffectPredicateProvider {

        @Override
        public EffectPredicate init(PredicateInitializer initializer) {
            // The predicate is constant, so any effect tied to it applies unconditionally.
            return initializer.getConstant(t -> true);
        }

    }

    private NodeParametersUtils() {}
}
