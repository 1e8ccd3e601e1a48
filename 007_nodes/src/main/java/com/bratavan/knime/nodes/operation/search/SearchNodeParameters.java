/*
 * Holds the Search node's dialog settings and turns them into a GET request on /api/search. Query
 * is always sent. Knime version, limit and kind are each paired with a toggle, which both shows
 * the value field in the dialog and decides whether getRequestParams sends that value. The static
 * MAPPERS list defines how the JSON response becomes a table, and it is shared by the
 * result-format choices, the field default and the request builder. Kind values are stored through
 * a custom persistor as a plain string array.
 */
package com.bratavan.knime.nodes.operation.search;

import com.bratavan.knime.nodes.ExtensionResponseMapper;
import com.bratavan.knime.nodes.HttpRequestNodeParameters;
import com.bratavan.knime.nodes.NodeParametersUtils;
import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell.StringCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.WidgetGroup;
import org.knime.node.parameters.array.ArrayWidget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.persistence.NodeParametersPersistor;
import org.knime.node.parameters.persistence.Persistor;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.updates.util.BooleanReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.choices.StringChoicesProvider;
import org.knime.node.parameters.widget.number.NumberInputWidget;
import org.knime.node.parameters.widget.number.NumberInputWidgetValidation;
import org.knime.node.parameters.widget.text.TextInputWidget;
import org.knime.node.parameters.widget.text.TextInputWidgetValidation;

@SuppressWarnings("restriction")
final class SearchNodeParameters implements HttpRequestNodeParameters {

    /**
     * Stores the kind array as one flat string array under a single key rather than as nested
     * element groups. When the key is absent, load yields a single element holding the first entry
     * of KIND_VALUES.
     */
    private static final class KindPersistor implements NodeParametersPersistor<Kind[]> {

        static final String DEFAULT_ELEMENT_VALUE = KIND_VALUES[0];
        static final String CONFIG_KEY = "kind";

        @Override
        public Kind[] load(final NodeSettingsRO settings) throws InvalidSettingsException {
            // The default applies only when the key is missing, so a saved empty array loads as an
            // empty array.
            return Arrays.stream(settings.getStringArray(CONFIG_KEY, new String[]{DEFAULT_ELEMENT_VALUE}))
                    .map(Kind::new)
                    .toArray(Kind[]::new);
        }

        @Override
        public void save(final Kind[] obj, final NodeSettingsWO settings) {
            String[] stringArray = Arrays.stream(obj)
                    .map(s -> s.text)
                    .toArray(String[]::new);
            settings.addStringArray(CONFIG_KEY, stringArray);
        }

        /**
         * Reports the one settings key this persistor writes, so the framework knows which stored
         * path the field owns.
         */
        @Override
        public String[][] getConfigPaths() {
            return new String[][]{{CONFIG_KEY}};
        }

    }

    /**
     * Wraps one kind string so the array widget can show each entry as its own dropdown, with
     * choices taken from KIND_VALUES.
     */
    static final class Kind implements WidgetGroup {

        @Widget(title = "", description = "")
        @ChoicesProvider(KindChoicesProvider.class)
        String text;

        private static final class KindChoicesProvider implements StringChoicesProvider {

            @Override
            public List<String> choices(final NodeParametersInput context) {
                return Arrays.asList(KIND_VALUES);
            }
        }

        /**
         * Leaves text null until the dialog or the persistor fills it.
         */
        Kind() {
        }

        Kind(String text) {
            this.text = text;
        }

    }

    /**
     * Required in two places: here through the non-empty validation, and again in validate.
     * Because of loadDefaultIfAbsent, settings saved without this key fall back to barcode.
     */
    @Widget(title = "Query", description = """
            The query matching against the name
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(
            minLengthValidation = TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation.class)
    String query = "barcode";

    /**
     * Acts only as a toggle: through its reference it drives the SHOW effect on knimeVersion, and
     * it gates the knimeVersion query parameter in getRequestParams.
     */
    @Widget(title = "Set KNIME Version", description = """
            Enable to set the optional field <b>KNIME Version</b>""")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    private static final class KnimeVersionEnabledRef implements BooleanReference {
    }

    /**
     * Sent as given; this class does not check the major.minor format.
     */
    @Widget(title = "KNIME Version", description = """
            KNIME version following <tt>major.minor</tt> format.
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    @Widget(title = "Set Limit", description = """
            Enable to set the optional field <b>Limit</b>""")
    @ValueReference(LimitEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean limitEnabled = false;

    private static final class LimitEnabledRef implements BooleanReference {
    }

    /**
     * Bounded to 1 through 50 by the two validation classes below, and sent only when limitEnabled
     * is set.
     */
    @Widget(title = "Limit", description = """
            Number of results to return
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
    int limit = 10;

    private static final class LimitMinValidation extends NumberInputWidgetValidation.MinValidation {
        public double getMin() {
            return 1;
        }
    }

    private static final class LimitMaxValidation extends NumberInputWidgetValidation.MaxValidation {
        public double getMax() {
            return 50;
        }
    }

    @Widget(title = "Set Kind", description = """
            Enable to set the optional field <b>Kind</b>""")
    @ValueReference(KindEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean kindEnabled = false;

    private static final class KindEnabledRef implements BooleanReference {
    }

    /**
     * Each element becomes a separate kind query parameter, so searching for nodes and users sends
     * kind twice. The default is one element holding node.
     */
    @Widget(title = "Kind", description = """
            Specify the type(s) to search for
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KindEnabledRef.class, type = Effect.EffectType.SHOW)
    @ArrayWidget(elementLayout = ArrayWidget.ElementLayout.HORIZONTAL_SINGLE_LINE, addButtonText = "Add")
    @Persistor(KindPersistor.class)
    Kind[] kind = {new Kind(KindPersistor.DEFAULT_ELEMENT_VALUE)};

    /**
     * Order matters: the first entry is the default kind, and the dropdown lists choices in this
     * order.
     */
    private static final String[] KIND_VALUES = new String[]{"node", "iu", "category", "workflow", "server", "port", "user", "product"};

    /**
     * Defaults to the identifier of the first mapper after MAPPERS is sorted by priority, so the
     * default changes if a mapper with a lower priority is added.
     */
    @Widget(title = "Result Format", description = """
            <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
            <p><b>Structured Table:</b> Returns a parsed table with data split into rows
            and columns.</p>
            <ul>
            \t<li><b>Name:</b> Human-readable name of the search result</li>
            \t<li><b>BrataVan ID:</b> Type-specific identifier of the search result</li>
            \t<li><b>URL:</b> Bratavan URL with the search result</li>
            \t<li><b>Icon Src:</b> Image of the search result as <tt>data:</tt> URL which can be used as <tt>src</tt> in <tt>&lt;img&gt;</tt> elements.</li>
            \t<li><b>Kind:</b> The type of the search result</li>
            </ul>
            <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
            <ul>
            \t<li><b>body:</b> Response body</li>
            \t<li><b>status:</b> HTTP status code</li>
            </ul>
            """)
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    @ChoicesProvider(SearchNodeParametersResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS.get(0).identifier();

    /**
     * Filled once in the static block and read by the dialog choices, the field default and
     * getRequestParams. In the Jolt spec, #2 is the item's index within items, so for example
     * items[3].url lands in row 3, column 2.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();

    static {
        // The shift puts each item's name, brataVanId, url, iconSrc and kind into columns 0 to 4 of
        // its row, matching the five body columns added below in the same order.
        MAPPERS.add(new TransformToTableMapper.Builder()
                .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"name\":\"rows[#2][0]\",\"nodePitId\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\",\"iconSrc\":\"rows[#2][3]\",\"kind\":\"rows[#2][4]\"}}}}]")
                .addBodyColumn(new DataColumnSpecCreator("Name", StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("URL", StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Icon Src", StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Kind", StringCellFactory.TYPE).createSpec())
                .build());
        // Adds the raw-response option, built with the body included.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
        // Adds any extension-provided mappers registered for the search operation id, so the list
        // can grow beyond the two built-in formats.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("search"));
        // Sorting by ascending priority sets the dropdown order and decides which mapper index 0,
        // the default format, refers to.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * Supplies the shared MAPPERS list to the common choices logic in NodeParametersUtils.
     */
    private static final class SearchNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    @Override
    public void validate() throws InvalidSettingsException {
        // Rejects a null or empty query or result format with an error naming the field; a query
        // made only of spaces still passes.
        if (query == null || query.isEmpty()) throw new InvalidSettingsException("Value for “Query” is required.");
        if (resultFormat == null || resultFormat.isEmpty())
            throw new InvalidSettingsException("Value for “Result Format” is required.");
    }

    @Override
    public HttpRequestParams getRequestParams() {
        // Parameters are added in this order. For query barcode, with limit 10 enabled and kinds
        // node and user enabled, the request carries query=barcode, limit=10, kind=node and
        // kind=user.
        var builder = new HttpRequestParams.Builder();
        builder.setMethod("GET");
        builder.setPath("/api/search");
        builder.addParam(new Param(ParamType.QUERY, "query", query));
        if (knimeVersionEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
        }
        if (limitEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "limit", limit));
        }
        if (kindEnabled) {
            // If kind is enabled but the array is empty, no kind parameter is sent at all.
            Arrays.stream(kind).forEach(value ->
                    builder.addParam(new Param(ParamType.QUERY, "kind", value.text))
            );
        }
        // A GET carries no request body, and the response is expected as JSON for the chosen
        // mapper to convert.
        builder.setBodyType(BodyType.NONE);
        builder.setResponseType("application/json");
        // Looks up the mapper whose identifier matches resultFormat, in the same list the dialog
        // offers.
        builder.pickResponseMapper(MAPPERS, resultFormat);
        return builder.build();
    }

}
