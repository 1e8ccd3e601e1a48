/*
 * Holds the dialog settings of the "Get Node" node and turns them into an HTTP GET on
 * /api/nodes/{brataVanId}. A static list of response mappers is built and sorted once when the
 * class loads. That list backs the Result Format dropdown, sets the default format, and is
 * searched by getRequestParams to turn the JSON reply into a table. validate() must pass for a
 * non-empty ID and result format. The KNIME Version query parameter is added only while its
 * checkbox is ticked.
 */
package com.bratavan.knime.nodes.operation.getnode;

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
import org.knime.core.data.def.BooleanCell;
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
 * Package-private. GetNodeNodeFactory refers to it as the parameters class, and the node framework
 * creates it from there.
 */
final class GetNodeNodeParameters implements HttpRequestNodeParameters {

    /**
     * Settings saved without this key load as false. The value reference exposes the checkbox to
     * the Effect on knimeVersion.
     */
    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;
    /**
     * Carries no logic; it only connects the show effect on knimeVersion to knimeVersionEnabled.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    /**
     * This field is shown only while the checkbox is ticked. Its value stays stored when hidden,
     * but no query parameter is built from it. Nothing checks that it really has the major.minor
     * form.
     */
    @Widget(title = "KNIME Version", description = """
        KNIME version following <tt>major.minor</tt> format.
        """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    /**
     * Fills the {brataVanId} path segment and must be non-empty. The widget and validate() both
     * check this.
     */
    @Widget(title = "BrataVan ID", description = """
        Unique node (factory) identifier
        """)
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation.class)
    String brataVanId = "ws.palladian.nodes.retrieval.parser.HtmlParserNodeFactory";

    /**
     * The default resultFormat is read from MAPPERS.get(0) when each instance is created. This is
     * after the static block, so the list is already sorted and the default is the lowest-priority
     * mapper.
     */
    @Widget(title = "Result Format", description = """
        <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
        <p><b>Structured Table:</b> Returns a parsed table with data split into rows
        and columns.</p>
        <ul>
        	<li><b>BrataVan ID:</b> Unique node (factory) identifier</li>
        	<li><b>Name:</b> Human-readable name of the node</li>
        	<li><b>Type:</b> Type of the node.</li>
        	<li><b>Description:</b> A short description of the node.</li>
        	<li><b>Intro:</b> A long description of the node. Can be HTML-formatted.</li>
        	<li><b>URL:</b> BrataVan URL of node page</li>
        	<li><b>Options:</b> </li>
        	<li><b>Option Tabs:</b> </li>
        	<li><b>Predecessors:</b> </li>
        	<li><b>Successors:</b> </li>
        	<li><b>Input Ports:</b> </li>
        	<li><b>Output Ports:</b> </li>
        	<li><b>Dynamic Input Ports:</b> </li>
        	<li><b>Dynamic Output Ports:</b> </li>
        	<li><b>Path:</b> Path to this node within the category hierarchy</li>
        	<li><b>Deprecated:</b> Flag to indicate whether this node is deprecated; deprecated nodes typically continue to work just fine, but usually have a successor with improved functionality</li>
        	<li><b>Has Modern Dialog:</b> Flag to indicate whether this node has a “modern UI” configuration dialog</li>
        	<li><b>Hidden:</b> Flag to indicate whether this node is hidden in KNIME’s node repository</li>
        	<li><b>Feature Name:</b> Human-readable name of the “feature” (Eclipse terminology) which contains the node</li>
        	<li><b>Feature BrataVan ID:</b> Identifier of the “feature” (Eclipse terminology) which contains the node</li>
        	<li><b>Update Site URL:</b> The URL of the update site which contains the node</li>
        	<li><b>Update Site Name:</b> Human-readable name of the update site which contains this node</li>
        	<li><b>Icon Base64:</b> A 16 × 16 pixel Base64-encoded PNG image of the node</li>
        	<li><b>Replaced by Node Pit Id:</b> Unique node (factory) identifier</li>
        </ul>
        <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
        <ul>
        	<li><b>body:</b> Response body</li>
        	<li><b>status:</b> HTTP status code</li>
        </ul>
        """)
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    @ChoicesProvider(GetNodeNodeParametersResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS.get(0).identifier();
    /**
     * Returns the MAPPERS instance itself, so the dropdown offers exactly the mappers that
     * getRequestParams can pick from.
     */
    private static final class GetNodeNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    /**
     * A static, mutable list that is filled only by the static block below.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();

    static {
        // The shift spec places each JSON field into row 0 at a fixed column index, and these
        // indexes must match the order of the addBodyColumn calls. Example: deprecated goes to
        // rows[0][15], the sixteenth column, Deprecated, typed Boolean; replacedByNodePitId goes
        // to rows[0][23], the last of 24 columns. Text fields become strings, list-like fields
        // such as options and ports become JSON cells, and iconBase64 becomes a PNG image. The
        // icon column alone passes the extra true argument.
        MAPPERS.add(new TransformToTableMapper.Builder()
                .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"type\":\"rows[0][2]\",\"description\":\"rows[0][3]\",\"intro\":\"rows[0][4]\",\"url\":\"rows[0][5]\",\"options\":\"rows[0][6]\",\"optionTabs\":\"rows[0][7]\",\"predecessors\":\"rows[0][8]\",\"successors\":\"rows[0][9]\",\"inPorts\":\"rows[0][10]\",\"outPorts\":\"rows[0][11]\",\"dynamicInPorts\":\"rows[0][12]\",\"dynamicOutPorts\":\"rows[0][13]\",\"path\":\"rows[0][14]\",\"deprecated\":\"rows[0][15]\",\"hasModernDialog\":\"rows[0][16]\",\"hidden\":\"rows[0][17]\",\"featureName\":\"rows[0][18]\",\"featureNodePitId\":\"rows[0][19]\",\"updateSiteUrl\":\"rows[0][20]\",\"updateSiteName\":\"rows[0][21]\",\"iconBase64\":\"rows[0][22]\",\"replacedByNodePitId\":\"rows[0][23]\"}}]") // @formatter:off
                .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Type", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Description", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Intro", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Options", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Option Tabs", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Predecessors", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Successors", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Input Ports", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Output Ports", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Dynamic Input Ports", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Dynamic Output Ports", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Path", JSONCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Deprecated", BooleanCell.BooleanCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Has Modern Dialog", BooleanCell.BooleanCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Hidden", BooleanCell.BooleanCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Feature Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Feature BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Update Site URL", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Update Site Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(new DataColumnSpecCreator("Icon Base64", PNGImageCellFactory.TYPE).createSpec(), true)
                .addBodyColumn(new DataColumnSpecCreator("Replaced by Node Pit Id", StringCell.StringCellFactory.TYPE).createSpec()) // @formatter:on
                .build());
        // The second built-in choice, which backs the Raw Response format described in the dialog.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
        // Adds any mappers that declare the getNode operation id, possibly none.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getNode"));
        // The sort is stable, so ties in priority keep the insertion order: the table mapper, then
        // the raw mapper, then any additions. Whatever comes first after sorting is the default
        // format.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * Checks the same rule as the widget for the ID, and also rejects a null or empty
     * resultFormat. Each failure names the missing field, and knimeVersion is never checked here.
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
     * The PATH param name must match the {brataVanId} placeholder in the path.
     */
    @Override
    public HttpRequestParams getRequestParams() {
        // Example: the default ID with the version disabled gives only a GET on
        // /api/nodes/{brataVanId}, with one PATH param and no query.
        final HttpRequestParams.Builder builder = new HttpRequestParams.Builder();
        builder.setMethod("GET");
        builder.setPath("/api/nodes/{brataVanId}");
        builder.addParam(new Param(ParamType.PATH, "brataVanId", brataVanId));
        // With the checkbox ticked and "5.5" entered, knimeVersion=5.5 is added as a query
        // parameter; otherwise none is added.
        if (knimeVersionEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
        }
        // The request carries no body, and application/json is the response type the request sets.
        builder.setBodyType(BodyType.NONE);
        builder.setResponseType("application/json");
        // The resultFormat identifier selects the mapper from MAPPERS, which fixes the table
        // layout of the output.
        builder.pickResponseMapper(MAPPERS, resultFormat);
        return builder.build();
    }

}
