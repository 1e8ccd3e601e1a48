/*
 * Turns the Get Workflow dialog settings into one GET request for a single workflow and chooses
 * how its JSON response becomes a table. A static list of response mappers is built once and
 * sorted by priority. That same list feeds the dialog's Result Format choices and the mapper
 * lookup at run time, so any stored identifier resolves against the list it was picked from.
 * validate() rejects empty settings. getRequestParams() then fills the path placeholder, sends no
 * body and attaches the chosen mapper.
 */
package com.bratavan.knime.nodes.operation.getworkflow;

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
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.text.TextInputWidget;
import org.knime.node.parameters.widget.text.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

/**
 * Settings for GET /api/workflows/{brataVanId}. They become one request, and a mapper turns its
 * response into the output table.
 */
final class GetWorkflowNodeParameters implements HttpRequestNodeParameters {
        /**
         * This value fills the {brataVanId} placeholder in the path. An empty value is rejected
         * twice: by the dialog widget and again in validate().
         */
        @Widget(title = "BrataVan ID", description =
            "The path to the workflow; it consists of a location identifier (e.g. <tt>com.bratavan.workflows</tt>), " +
            "the directory hierarchy, and the workflow name, all separated by <tt>/</tt>.\n")
        @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
        @Migrate(loadDefaultIfAbsent = true)
        String brataVanId = "com.bratavan.workflows/elasticsearch/01-Query-Elasticsearch.knwf";

    /**
     * The default is the identifier of whichever mapper sorts first by priority. MAPPERS is
     * static, so its initializer has already run when this instance field is set, even though it
     * appears further down.
     */
    @Widget(title = "Result Format", description = "<p>Specify how the response should be mapped to the table " +
            "output. The following formats are available:</p>\n" +
            "<p><b>Structured Table:</b> Returns a parsed table with data split into rows\n" +
            "and columns.</p>\n" +
            "<ul>\n" +
            "\t<li><b>BrataVan ID:</b> </li>\n" +
            "\t<li><b>Name:</b> </li>\n" +
            "\t<li><b>Component:</b> </li>\n" +
            "\t<li><b>URL:</b> </li>\n" +
            "\t<li><b>Nodes:</b> </li>\n" +
            "\t<li><b>Annotations:</b> </li>\n" +
            "\t<li><b>Path:</b> </li>\n" +
            "\t<li><b>Download URL:</b> </li>\n" +
            "</ul>\n" +
            "<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>\n" +
            "<ul>\n" +
            "\t<li><b>body:</b> Response body</li>\n" +
            "\t<li><b>status:</b> HTTP status code</li>\n" +
            "</ul>\n"
    )
    @ChoicesProvider(GetWorkflowNodeParametersResponseMapperChoicesProvider.class)
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    String resultFormat = MAPPERS.get(0).identifier();

    /**
     * Gives the dialog the same MAPPERS list that getRequestParams() searches, so each offered
     * choice can be found again at run time.
     */
    private static final class GetWorkflowNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {
        
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    /**
     * Filled and sorted once in the static block below; the other members here only read it.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
    
    static {
        // The Jolt shift copies each top-level response field into a single row, rows[0], at a
        // fixed column index. Index i must match the i-th addBodyColumn call: brataVanId goes to 0
        // and "BrataVan ID", downloadUrl goes to 7 and "Download URL". If you reorder either list,
        // data lands under the wrong column.
        MAPPERS.add(new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"component\":\"rows[0][2]\",\"url\":\"rows[0][3]\",\"nodes\":\"rows[0][4]\",\"annotations\":\"rows[0][5]\",\"path\":\"rows[0][6]\",\"downloadUrl\":\"rows[0][7]\"}}]")
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Component", BooleanCell.BooleanCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Nodes", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Annotations", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Path", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Download URL", StringCell.StringCellFactory.TYPE).createSpec())
            .build());
        // The raw-response choice, which the Result Format description says yields a single row
        // holding the body and the HTTP status.
        MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
        // Extension mappers are looked up by the operation id getWorkflow, the same id the factory
        // lists among its keywords.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getWorkflow"));
        // Sorting by ascending priority fixes the order of the dialog choices and also picks the
        // default. An added mapper with a lower priority than the structured table would become
        // the default resultFormat.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * These checks repeat in code what the dialog widgets enforce. Values that bypass the widgets
     * therefore still fail with a readable message before any request is built.
     */
    @Override
    public void validate() throws InvalidSettingsException {
        if (brataVanId == null || brataVanId.isEmpty()) throw new InvalidSettingsException("Value for \u201cBrataVan ID\u201d is required.");
        // The format identifier is what getRequestParams() uses to choose a mapper from MAPPERS,
        // so it cannot be empty.
        if (resultFormat == null || resultFormat.isEmpty()) throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");
    }

    /**
     * Builds the request in a fixed order: method, path template, path parameter, body type,
     * expected response type and, last, the mapper. With the default ID, {brataVanId} is filled
     * with com.bratavan.workflows/elasticsearch/01-Query-Elasticsearch.knwf.
     */
    @Override
    public HttpRequestParams getRequestParams() {
        final HttpRequestParams.Builder builder = new HttpRequestParams.Builder();

        builder.setMethod("GET");
        builder.setPath("/api/workflows/{brataVanId}");

        // The name "brataVanId" must match the placeholder in setPath, or the path is not filled.
        builder.addParam(new Param(ParamType.PATH, "brataVanId", brataVanId));

        // A GET here carries no request body.
        builder.setBodyType(BodyType.NONE);

        // Declares JSON as the expected response, which is the input the Jolt spec of the
        // structured mapper works on.
        builder.setResponseType("application/json");

        // Resolves resultFormat against the same sorted MAPPERS list that fed the dialog's
        // choices.
        builder.pickResponseMapper(MAPPERS, resultFormat);

        return builder.build();
    }
}
