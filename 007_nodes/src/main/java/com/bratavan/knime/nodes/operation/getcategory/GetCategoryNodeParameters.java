/*
 * Holds the dialog settings of the "Get Category" node and turns them into an HTTP GET on
 * /api/categories/{brataVanId}. The static MAPPERS list is filled once when the class loads. It is
 * then shared by three users: the Result Format choices provider, the default value of
 * resultFormat, and getRequestParams, which picks the mapper named by resultFormat. validate()
 * rejects an empty ID or an empty result format. The optional KNIME Version is sent as a query
 * parameter only while its checkbox is ticked.
 */
package com.bratavan.knime.nodes.operation.getcategory;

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
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.updates.util.BooleanReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.text.TextInputWidget;
import org.knime.node.parameters.widget.text.TextInputWidgetValidation;

/**
 * Package-private, and reached only through GetCategoryNodeFactory, which names it as the
 * parameters class.
 */
final class GetCategoryNodeParameters implements HttpRequestNodeParameters {

    /**
     * The value reference lets the KNIME Version field react to this checkbox. Settings saved
     * without this key load as false.
     */
    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;
    /**
     * A marker type with no members, which links the Effect on knimeVersion to this boolean.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    /**
     * This field is visible only while knimeVersionEnabled is true. Hiding it keeps the stored
     * value, but getRequestParams ignores the value then. The text is sent as is, with no check of
     * the major.minor shape.
     */
    @Widget(title = "KNIME Version", description = """
        KNIME version following <tt>major.minor</tt> format.
        """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    /**
     * Substituted into the {brataVanId} path segment, so it must not be empty. Both the widget and
     * validate() enforce this.
     */
    @Widget(title = "BrataVan ID", description = """
        The path of the category
        """)
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation.class)
    String brataVanId = "/bratavan/bratavan-api";

    /**
     * The default is the identifier of the first mapper after MAPPERS has been sorted, so it
     * follows whichever mapper has the lowest priority. Instance fields are initialized after the
     * static block has run, so MAPPERS is already filled when this default is read.
     */
    @Widget(title = "Result Format", description = """
        <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
        <p><b>Structured Table:</b> Returns a parsed table with data split into rows
        and columns.</p>
        <ul>
        	<li><b>BrataVan ID:</b> The path of the category</li>
        	<li><b>Name:</b> Human-readable name of the category.</li>
        	<li><b>Description:</b> A description of the category.</li>
        	<li><b>URL:</b> BrataVan URL of category page.</li>
        	<li><b>Path:</b> Path to this category within the hierarchy.</li>
        	<li><b>Feature Name:</b> Human-readable name of the “feature” (Eclipse terminology) which contains the category.</li>
        	<li><b>Feature BrataVan ID:</b> Identifier of the “feature” (Eclipse terminology) which contains the category.</li>
        	<li><b>Update Site URL:</b> The URL of the update site which contains the category.</li>
        	<li><b>Update Site Name:</b> Human-readable name of the update site which contains this category.</li>
        	<li><b>Icon Base64:</b> A 16 × 16 pixel Base64-encoded PNG image of the category.</li>
        </ul>
        <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
        <ul>
        	<li><b>body:</b> Response body</li>
        	<li><b>status:</b> HTTP status code</li>
        </ul>
        """)
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    @ChoicesProvider(GetCategoryNodeParametersResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS.get(0).identifier();
    /**
     * Feeds the dropdown from the same MAPPERS instance that getRequestParams searches, so the
     * choices and the later lookup always see one list.
     */
    private static final class GetCategoryNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    /**
     * A shared, mutable static list, written only in the static block below and read afterwards.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();

    static {
        // The Jolt shift moves each top-level JSON field into one cell of row 0. The second index
        // is the column position, so it must match the order of the addBodyColumn calls. Example:
        // name goes to rows[0][1], which is the second column, Name; nodePitId goes to rows[0][0],
        // which is BrataVan ID. Path is typed as JSON and Icon Base64 as a PNG image, and only the
        // PNG column passes the extra true argument.
        MAPPERS.add(new TransformToTableMapper.Builder()
                .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"description\":\"rows[0][2]\",\"url\":\"rows[0][3]\",\"path\":\"rows[0][4]\",\"featureName\":\"rows[0][5]\",\"featureNodePitId\":\"rows[0][6]\",\"updateSiteUrl\":\"rows[0][7]\",\"updateSiteName\":\"rows[0][8]\",\"iconBase64\":\"rows[0][9]\"}}]") // @formatter:off
                .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Description", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Path", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Feature Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Feature BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Update Site URL", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Update Site Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Icon Base64", PNGImageCellFactory.TYPE).createSpec(), true) // @formatter:on
                .build());
        // The second built-in choice, which matches the Raw Response format that the dialog text
        // describes.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
        // Adds any contributed mappers that declare the getCategory operation id. This may add
        // none.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getCategory"));
        // List.sort is stable, so mappers with equal priority keep the order in which they were
        // added above. The first element after sorting becomes the resultFormat default.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * A null or empty value fails with a message that names the field. knimeVersion is not
     * checked, even while it is enabled.
     */
    @Override
    public void validate() throws InvalidSettingsException {
        if (brataVanId == null || brataVanId.isEmpty()) {
            throw new InvalidSettingsException("Value for “BrataVan ID” is required.");
        }
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

    /**
     * Builds the request from the current settings. The placeholder name in the path must equal
     * the PATH param name "brataVanId".
     */
    @Override
    public HttpRequestParams getRequestParams() {
        // Example: brataVanId "/bratavan/bratavan-api" with the version enabled at "5.5" gives a
        // GET on /api/categories/{brataVanId}. The ID is the path value and knimeVersion=5.5 is
        // the query.
        final HttpRequestParams.Builder builder = new HttpRequestParams.Builder();
        builder.setMethod("GET");
        builder.setPath("/api/categories/{brataVanId}");
        builder.addParam(new Param(ParamType.PATH, "brataVanId", brataVanId));
        // When the checkbox is off, no knimeVersion parameter is sent at all, rather than an empty
        // one.
        if (knimeVersionEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
        }
        // The GET sends no request body.
        builder.setBodyType(BodyType.NONE);
        builder.setResponseType("application/json");
        // Chooses from MAPPERS by the resultFormat identifier, so the dropdown decides the layout
        // of the output table.
        builder.pickResponseMapper(MAPPERS, resultFormat);
        return builder.build();
    }

}
