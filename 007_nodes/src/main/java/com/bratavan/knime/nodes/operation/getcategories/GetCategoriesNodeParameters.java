/*
 * Describes a GET request to /api/categories with optional knimeVersion, skip and limit query
 * parameters, each sent only when its checkbox is on. It also holds how the JSON response becomes
 * a table. A static list of response mappers is sorted by priority: a Jolt-based structured table,
 * a body mapper, and any extension mappers registered for "getCategories". That list is offered as
 * the Result Format choices and is passed along when the request parameters are built.
 */
package com.bratavan.knime.nodes.operation.getcategories;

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

final class GetCategoriesNodeParameters implements HttpRequestNodeParameters {

    /**
     * KnimeVersionEnabledRef exposes this checkbox, and the Effect on knimeVersion reads it to
     * show that field only while it is true.
     */
    @Widget( //
            title = "Set KNIME Version", //
            description = "Enable to set the optional field <b>KNIME Version</b>" //
    )
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * Sent unchanged as a query value; nothing here checks the major.minor format.
     */
    @Widget( //
            title = "KNIME Version", //
            description = "KNIME version following <tt>major.minor</tt> format.\n" //
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    @Widget( //
            title = "Set Skip", //
            description = "Enable to set the optional field <b>Skip</b>" //
    )
    @ValueReference(SkipEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean skipEnabled = false;

    /**
     * SkipMinValidation sets the lower bound to 0; there is no upper bound.
     */
    @Widget( //
            title = "Skip", //
            description = "The number of results to skip\n" //
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = SkipMinValidation.class)
    int skip = 0;

    @Widget( //
            title = "Set Limit", //
            description = "Enable to set the optional field <b>Limit</b>" //
    )
    @ValueReference(LimitEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean limitEnabled = false;

    /**
     * LimitMinValidation and LimitMaxValidation restrict this to 1 through 50. The default of 10
     * is sent only when limitEnabled is true.
     */
    @Widget( //
            title = "Limit", //
            description = "Number of results to return\n" //
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
    int limit = 10;

    /**
     * The default is the identifier of whichever mapper sorts first by priority. MAPPERS is
     * static, so it is filled when the class loads, before any instance initializer calls
     * MAPPERS.get(0).
     */
    @Widget( //
        title = "Result Format", //
        description = """
            <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
            <p><b>Structured Table:</b> Returns a parsed table with data split into rows
            and columns.</p>
            <ul>
            \t<li><b>BrataVan ID:</b> The path of the category</li>
            \t<li><b>Name:</b> Human-readable name of the category.</li>
            \t<li><b>URL:</b> BrataVan URL of category page.</li>
            </ul>
            <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
            <ul>
            \t<li><b>body:</b> Response body</li>
            \t<li><b>status:</b> HTTP status code</li>
            </ul>
            """ //
    )
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    @ChoicesProvider(GetCategoriesNodeParametersResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS.get(0).identifier();

    /**
     * Empty marker classes suffice, because each only ties a boolean field to the Effect that
     * reads it.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    private static final class SkipEnabledRef implements BooleanReference {}

    private static final class LimitEnabledRef implements BooleanReference {}

    private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override public double getMin() { return 0; }
    }

    private static final class LimitMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override public double getMin() { return 1; }
    }

    private static final class LimitMaxValidation extends NumberInputWidgetValidation.MaxValidation {
        @Override public double getMax() { return 50; }
    }

    /**
     * One mutable list shared by all instances. The choices provider returns it directly, and
     * getRequestParams reads it.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();

    static {

        // The shift spec moves each entry of "items" into row #2 (its index), putting brataVanId,
        // name and url into columns 0, 1 and 2.
        MAPPERS.add(new TransformToTableMapper.Builder() //
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]") //
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.TYPE).createSpec()) //
            .addBodyColumn(new DataColumnSpecCreator("Name",StringCell.TYPE).createSpec()) //
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.TYPE).createSpec()) //
            .build());

        // A SimpleResponseMapper configured with withBody.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());

        // Adds mappers contributed from outside this class; the operation id must match the one
        // used in the node's keywords.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getCategories"));

        // List.sort is stable, so mappers with equal priority keep the order they were added in.
        // Because of this sort, the structured table mapper is first only if its priority sorts
        // lowest.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * Returning the same MAPPERS list keeps the dialog choices and the lookup in getRequestParams
     * on one set of identifiers.
     */
    private static final class GetCategoriesNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    @Override
    public void validate() throws InvalidSettingsException {
        // Rejects a missing or empty Result Format, for example one that was never chosen.
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

    @Override
    public HttpRequestParams getRequestParams() {
        var builder = new HttpRequestParams.Builder();
        builder.setMethod("GET");
        builder.setPath("/api/categories");
        // Each optional parameter is added only when its checkbox is on. For example, skipEnabled
        // true with skip 20 and limitEnabled false yields only skip=20, and no limit is sent at
        // all.
        if(knimeVersionEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
        }
        if(skipEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "skip", skip));
        }
        if(limitEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "limit", limit));
        }
        // A GET carries no request body.
        builder.setBodyType(BodyType.NONE);
        builder.setResponseType("application/json");
        // Passes the full mapper list and the stored identifier, so the chosen mapper is resolved
        // from the same list the dialog offered.
        builder.pickResponseMapper(MAPPERS, resultFormat);
        return builder.build();
    }
}
