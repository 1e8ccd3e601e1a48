/*
 * Turns the Get Workflows dialog settings into one GET request on the workflows collection, with
 * optional skip and limit query parameters, and chooses how the JSON response becomes a table.
 * Each optional number has a checkbox whose reference class drives an Effect that shows the number
 * field only while the box is ticked. getRequestParams() sends the number only in that same case.
 * A static, priority-sorted mapper list supplies both the Result Format choices and the mapper
 * chosen at run time.
 */
package com.bratavan.knime.nodes.operation.getworkflows;

import com.bratavan.knime.nodes.ExtensionResponseMapper;
import com.bratavan.knime.nodes.HttpRequestNodeParameters;
import com.bratavan.knime.nodes.NodeParametersUtils;
import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.updates.util.BooleanReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.number.NumberInputWidget;
import org.knime.node.parameters.widget.number.NumberInputWidgetValidation;

final class GetWorkflowsNodeParameters implements HttpRequestNodeParameters {
        /**
         * When ticked, this shows the Skip field and adds skip to the query. When unticked, skip
         * is left out of the request whatever its value.
         */
        @Widget(title = "Set Skip", description = "Enable to set the optional field <b>Skip</b>")
        @Migrate(loadDefaultIfAbsent = true)
        @ValueReference(SkipEnabledRef.class)
        boolean skipEnabled = false;

        /**
         * Marker type that ties this checkbox to the Effect on the skip field; it needs no
         * members.
         */
        private static final class SkipEnabledRef implements BooleanReference {}

        @Widget(title = "Skip", description =
            "The number of results to skip\n")
        @NumberInputWidget(minValidation = SkipMinValidation.class)
        @Migrate(loadDefaultIfAbsent = true)
        @Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
        int skip = 0;

        /**
         * Sets the lower bound of 0 for Skip in the dialog; validate() does not check this range.
         */
        private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
            @Override
            public double getMin() {
                return 0;
            }
        }

        /**
         * Works like Set Skip: the Limit field is shown, and limit is sent, only while this box is
         * ticked.
         */
        @Widget(title = "Set Limit", description = "Enable to set the optional field <b>Limit</b>")
        @Migrate(loadDefaultIfAbsent = true)
        @ValueReference(LimitEnabledRef.class)
        boolean limitEnabled = false;

        private static final class LimitEnabledRef implements BooleanReference {}

        /**
         * The default of 10 is sent only when Set Limit is ticked.
         */
        @Widget(title = "Limit", description = "Number of results to return\n")
        @NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
        @Migrate(loadDefaultIfAbsent = true)
        @Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
        int limit = 10;

        /**
         * Together with LimitMaxValidation, this keeps Limit between 1 and 50 in the dialog;
         * validate() does not check that range.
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

    /**
     * The default is the identifier of the mapper that sorts first by priority. MAPPERS is static,
     * so it is filled before any instance field is initialized.
     */
    @Widget(title = "Result Format", description = "<p>Specify how the response should be mapped to the table " +
            "output. The following formats are available:</p>\n" +
            "<p><b>Structured Table:</b> Returns a parsed table with data split into rows\n" +
            "and columns.</p>\n" +
            "<ul>\n" +
            "\t<li><b>BrataVan ID:</b> </li>\n" +
            "\t<li><b>Name:</b> </li>\n" +
            "\t<li><b>URL:</b> </li>\n" +
            "</ul>\n" +
            "<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>\n" +
            "<ul>\n" +
            "\t<li><b>body:</b> Response body</li>\n" +
            "\t<li><b>status:</b> HTTP status code</li>\n" +
            "</ul>\n"
    )
    @ChoicesProvider(GetWorkflowsNodeParametersResponseMapperChoicesProvider.class)
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    String resultFormat = MAPPERS.get(0).identifier();

    /**
     * Returns the same list that getRequestParams() searches, so every choice shown can be
     * resolved.
     */
    private static final class GetWorkflowsNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
    
    static {
        // The Jolt shift walks each element of the items array, and #2 uses that element's array
        // index, two levels up from the matched field, as the row number. For example,
        // items[2].name lands in rows[2][1] under Name, and items[0].url lands in rows[0][2] under
        // URL. Column indexes must follow the order of the addBodyColumn calls.
        MAPPERS.add(new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
            .build());
        // The raw-response choice: a single row with the body and the HTTP status, as the Result
        // Format description says.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
        // Extension mappers registered for the operation id getWorkflows join the list here.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getWorkflows"));
        // Ascending priority decides both the order of the dialog choices and which mapper becomes
        // the default format.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    @Override
    public void validate() throws InvalidSettingsException {
        // Only the format is required, because skip and limit are optional and already have
        // defaults.
        if (resultFormat == null || resultFormat.isEmpty()) throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");
    }

    @Override
    public HttpRequestParams getRequestParams() {
        final HttpRequestParams.Builder builder = new HttpRequestParams.Builder();

        builder.setMethod("GET");
        builder.setPath("/api/workflows");

        // For example, with Set Skip ticked at 20 and Set Limit unticked, the query carries only
        // skip=20.
        if (skipEnabled) builder.addParam(new Param(ParamType.QUERY, "skip", skip));
        if (limitEnabled) builder.addParam(new Param(ParamType.QUERY, "limit", limit));

        builder.setBodyType(BodyType.NONE);

        builder.setResponseType("application/json");

        // Looks up resultFormat in the same sorted MAPPERS list the dialog offered.
        builder.pickResponseMapper(MAPPERS, resultFormat);

        return builder.build();
    }
}
