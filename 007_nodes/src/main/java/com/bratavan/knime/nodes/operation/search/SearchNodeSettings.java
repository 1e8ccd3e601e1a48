/*
 * Holds the dialog settings of the search node: a required query, three optional parameters and a
 * result format. Each optional parameter has an enable flag whose ValueReference drives an Effect
 * that shows or hides the matching field. The model still reads the flag itself at execute time to
 * decide whether the parameter is sent. Kind entries are widget groups but are stored as one flat
 * string array by a custom persistor. The result format stores a mapper identifier that
 * getResponseMapper resolves against MAPPERS. validateSettings checks the required strings before
 * configure computes a spec.
 */
package com.bratavan.knime.nodes.operation.search;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.webui.node.dialog.configmapping.ConfigMigration;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.layout.WidgetGroup;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsMigration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsPersistor;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Persistor;
import org.knime.core.webui.node.dialog.defaultdialog.util.updates.StateComputationFailureException;
import org.knime.core.webui.node.dialog.defaultdialog.widget.ArrayWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.NumberInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.TextInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.ChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.StringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoice;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.BooleanReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.Effect;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.ValueReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.NumberInputWidgetValidation;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

@SuppressWarnings("restriction")
class SearchNodeSettings implements DefaultNodeSettings {

    /**
     * The query is always sent. Emptiness is rejected both by the widget's minimum-length
     * validation and by validateSettings. loadDefaultIfAbsent makes saved settings that lack this
     * key load "barcode" instead of failing.
     */
    @Widget(title = "Query",
        description = """
            The query matching against the name
            """
        )
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String query = "barcode";

    /**
     * The flag only toggles visibility in the dialog; a hidden knimeVersion keeps its value but is
     * not sent while the flag is false.
     */
    @Widget(title = "Set KNIME Version",
        description = """
            Enable to set the optional field <b>KNIME Version</b>
            """
        )
    @ValueReference(SearchNodeSettings.KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * This marker class ties the flag's ValueReference to the Effect predicate on knimeVersion;
     * the limit and kind flags use the same pattern.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {
    }

    /**
     * Nothing checks the major.minor form; the string is sent exactly as typed.
     */
    @Widget(title = "KNIME Version",
        description = """
            KNIME version following <tt>major.minor</tt> format.
            """
        )
    @Effect(predicate = SearchNodeSettings.KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    @Migrate(loadDefaultIfAbsent = true)
    String knimeVersion = "5.5";

    @Widget(title = "Set Limit",
        description = """
            Enable to set the optional field <b>Limit</b>
            """
        )
    @ValueReference(SearchNodeSettings.LimitEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean limitEnabled = false;

    private static final class LimitEnabledRef implements BooleanReference {
    }

    /**
     * The dialog limits the value to 1..50 through the two validation classes below.
     * validateSettings does not check this range, and the model sends the value as given.
     */
    @Widget(title = "Limit",
        description = """
            Number of results to return
            """
        )
    @NumberInputWidget(
        minValidation = SearchNodeSettings.LimitMinValidation.class,
        maxValidation = SearchNodeSettings.LimitMaxValidation.class)
    @Effect(predicate = SearchNodeSettings.LimitEnabledRef.class, type = Effect.EffectType.SHOW)
    @Migrate(loadDefaultIfAbsent = true)
    int limit = 10;

    /**
     * The minimum of 1 and the maximum of 50 are both inclusive bounds for the limit input.
     */
    private static final class LimitMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 1;
        }
    }
    private static final class LimitMaxValidation extends NumberInputWidgetValidation.MaxValidation {
        @Override
        public double getMax() {
            return 50;
        }
    }

    @Widget(title = "Set Kind",
        description = """
            Enable to set the optional field <b>Kind</b>
            """
        )
    @ValueReference(SearchNodeSettings.KindEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean kindEnabled = false;

    private static final class KindEnabledRef implements BooleanReference {
    }

    /**
     * Wraps one string so that ArrayWidget can render each kind as its own row with a dropdown.
     * The one-argument constructor is what KindPersistor.load uses to rebuild entries.
     */
    static final class Kind implements WidgetGroup {
        Kind() {}
        Kind(String text) {
            this.text = text;
        }

        @Widget(title = "",
            description = """
                """
            )
        @ChoicesProvider(SearchNodeSettings.Kind.KindChoicesProvider.class)
        String text;

        /**
         * The dropdown offers KIND_VALUES in array order.
         */
        private static final class KindChoicesProvider implements StringChoicesProvider {
            @Override
            public List<String> choices(DefaultNodeSettingsContext context) {
                return Arrays.asList(SearchNodeSettings.KIND_VALUES);
            }
        }
    }

    /**
     * The default array holds a single entry, KIND_VALUES[0], which is "node". KIND_VALUES is
     * static, so it is initialized before this instance field even though it is declared later.
     */
    @Widget(title = "Kind",
        description = """
            Specify the type(s) to search for
            """
        )
    @Effect(predicate = SearchNodeSettings.KindEnabledRef.class, type = Effect.EffectType.SHOW)
    @ArrayWidget
    @Migrate(loadDefaultIfAbsent = true)
    @Persistor(SearchNodeSettings.KindPersistor.class)
    Kind[] kind = new Kind[] {new Kind(SearchNodeSettings.KIND_VALUES[0])};
    /**
     * Saves the kinds as a flat string array under "kind" rather than as nested groups; load maps
     * each string back to a Kind. For example, [node, workflow] round-trips through a two-element
     * string array. getConfigPaths reports that single key.
     */
    static private final class KindPersistor implements NodeSettingsPersistor<SearchNodeSettings.Kind[]> {
        static String CONFIG_KEY = "kind";

        @Override
        public SearchNodeSettings.Kind[] load(NodeSettingsRO settings) throws InvalidSettingsException {
            // getStringArray throws InvalidSettingsException when the key is absent.
            return Arrays.stream(settings.getStringArray(CONFIG_KEY))
                .map(SearchNodeSettings.Kind::new)
                .toArray(SearchNodeSettings.Kind[]::new);
        }

        @Override
        public void save(SearchNodeSettings.Kind[] obj, NodeSettingsWO settings) {
            final var stringArray = Arrays.stream(obj)
                .map(s -> s.text)
                .toArray(String[]::new);
            settings.addStringArray(CONFIG_KEY, stringArray);
        }

        @Override
        public String[][] getConfigPaths() {
            return new String[][] {new String[] {CONFIG_KEY}};
        }
    }
    /**
     * Index 0 supplies the default kind, and the array order is the order of the dropdown choices.
     */
    private static final String[] KIND_VALUES = new String[]{"node", "iu", "category", "workflow", "server", "port", "user", "product"};

    /**
     * The default is the identifier of MAPPERS[0], the structured-table mapper.
     */
    @Widget(title = "Result Format",
        description = """
            <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
            <p><b>Structured Table:</b> Returns a parsed table with data split into rows
            and columns.</p>
            <ul>
            	<li><b>Name:</b> Human-readable name of the search result</li>
            	<li><b>BrataVan ID:</b> Type-specific identifier of the search result</li>
            	<li><b>URL:</b> Bratavan URL with the search result</li>
            	<li><b>Icon Src:</b> Image of the search result as <tt>data:</tt> URL which can be used as <tt>src</tt> in <tt>&lt;img&gt;</tt> elements.</li>
            	<li><b>Kind:</b> The type of the search result</li>
            </ul>
            <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
            <ul>
            	<li><b>body:</b> Response body</li>
            	<li><b>status:</b> HTTP status code</li>
            </ul>
            """)
    @Migration(SearchNodeSettings.ResponseMapperMigration.class)
    @ChoicesProvider(SearchNodeSettings.ResponseMapperChoicesProvider.class)
    String resultFormat = SearchNodeSettings.MAPPERS[0].identifier();

    /**
     * Saved settings without a resultFormat string load "raw_response" instead of the field
     * default. The value must equal some mapper's identifier, or getResponseMapper throws.
     */
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(ConfigMigration
                .builder(settings -> "raw_response")
                .withMatcher(t -> t.getString("resultFormat", null) == null).build());

        }
    }

    /**
     * Each choice stores the mapper's identifier and shows its label, in MAPPERS order.
     */
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(DefaultNodeSettingsContext context) throws StateComputationFailureException {
            return Arrays.stream(SearchNodeSettings.MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    /**
     * Order matters: index 0 is the default format. The Jolt shift sends each item's name,
     * brataVanId, url, iconSrc and kind to columns 0..4 of row #2, the item index; e.g.
     * items[3].url goes to rows[3][2]. The column specs below must follow that same order.
     */
    private static final ResponseMapper[] MAPPERS = new ResponseMapper[] {
        new TransformToTableMapper.Builder()
            .useJoltMapping(""
            	+ "[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"name\":\"rows[#2][0]\",\"nodePitId\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\",\"iconSrc\":\"rows[#2][3]\",\"kind\":\"rows[#2][4]\"}}}}]"
            	+ ""
            	)
            .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Icon Src", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Kind", StringCell.StringCellFactory.TYPE).createSpec())
            .build(),
        new SimpleResponseMapper.Builder()
            .withBody()
            .build()
    };

    /**
     * Returns the first mapper whose identifier equals resultFormat. An identifier that matches no
     * mapper makes orElseThrow throw NoSuchElementException. Both configure and execute call this
     * method.
     */
    ResponseMapper getResponseMapper() {
        return Arrays.stream(SearchNodeSettings.MAPPERS).filter(m -> m.identifier().equals(resultFormat)).findFirst().orElseThrow();
    }

    /**
     * Only the query and the result format are checked, e.g. an empty query "" is rejected; the
     * limit range and the KNIME version format are not checked here.
     */
    void validateSettings() throws InvalidSettingsException {
        if (query == null || query.isEmpty()) {
        	throw new InvalidSettingsException("Value for “Query” is required.");
        }
        if (resultFormat == null || resultFormat.isEmpty()) {
        	throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

}
