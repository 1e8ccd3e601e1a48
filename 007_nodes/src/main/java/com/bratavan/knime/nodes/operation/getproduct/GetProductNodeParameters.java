/*
 * Holds the dialog settings for the Get Product request and turns them into a GET call to
 * /api/products/{brataVanId}. The product id is always sent as a path parameter. The KNIME version
 * is an optional query parameter gated by a toggle, which also shows or hides the version field. A
 * static, priority-sorted list of response mappers supplies the Result Format choices and their
 * default, and the request uses the mapper picked from it. validate rejects a null or empty
 * product id or result format.
 */
package com.bratavan.knime.nodes.operation.getproduct;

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
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.data.time.localdate.LocalDateCellFactory;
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
 * Operation: Get Product
 *
 * Get detail infos about a specific product.
 *
 * GET /api/products/{brataVanId}
 *
 */
final class GetProductNodeParameters implements HttpRequestNodeParameters {

	/**
	 * The version field's Effect reads this toggle through KnimeVersionEnabledRef; settings stored
	 * without this key load as false.
	 */
	@Widget(title = "Set KNIME Version", //
			description = "Enable to set the optional field <b>KNIME Version</b>")
	@ValueReference(KnimeVersionEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean knimeVersionEnabled = false;

	private static final class KnimeVersionEnabledRef implements BooleanReference {

	}

	/**
	 * Visible only while the toggle is on; when it is off the value stays but is not sent.
	 */
	@Widget(title = "KNIME Version", //
			description = "KNIME version following <tt>major.minor</tt> format.\n") //
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
	String knimeVersion = "5.5";


	/**
	 * Required: the widget rejects an empty value in the dialog and validate checks for null or
	 * empty again; the value is always sent and defaults to palladian.
	 */
	@Widget(title = "BrataVan ID", //
			description = "Unique product identifier\n") //
	@Migrate(loadDefaultIfAbsent = true)
	@TextInputWidget(minLengthValidation = TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation.class)
	String brataVanId = "palladian";


	/**
	 * The static block below fills this list before any instance exists, so the default for
	 * resultFormat can read index 0.
	 */
	private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
	static {
		// The shift spec writes the top-level fields of the response object into row 0 only. Index
		// k in rows[0][k] must match the k-th column added below; for example, downloadCount lands
		// in column 9, Download Count.
		MAPPERS.add(new TransformToTableMapper.Builder()
				.useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"description\":\"rows[0][2]\",\"text\":\"rows[0][3]\",\"url\":\"rows[0][4]\",\"features\":\"rows[0][5]\",\"iconBase64\":\"rows[0][6]\",\"version\":\"rows[0][7]\",\"releaseDate\":\"rows[0][8]\",\"downloadCount\":\"rows[0][9]\"}}]")
				.addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Description", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Text", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Features", JSONCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Icon Base64", PNGImageCellFactory.TYPE).createSpec(), true)
				.addBodyColumn(new DataColumnSpecCreator("Version", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Release Date", LocalDateCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Download Count", LongCell.LongCellFactory.TYPE).createSpec())
				.build());
		// The raw-response mapper keeps the body and is added after the structured one; the sort
		// below, not insertion order, decides which one becomes the default.
		MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
		MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getProduct"));
		// Stable sort by priority, so equal priorities keep insertion order; the first element
		// after the sort sets the Result Format default.
		MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
	}

	/**
	 * Lets the dialog offer exactly the mappers in MAPPERS, the same list that getRequestParams
	 * picks from.
	 */
	private static final class GetProductNodeParametersResponseMapperChoicesProvider
		extends NodeParametersUtils.ResponseMapperChoicesProvider {
		@Override
		public List<ResponseMapper> getResponseMappers() {
			return MAPPERS;
		}
	}

	/**
	 * Defaults to the identifier of the first mapper after sorting; the stored identifier is what
	 * getRequestParams hands to pickResponseMapper.
	 */
	@Widget(title = "Result Format", //
			description = """
					<p>Specify how the response should be mapped to the table output. The following formats are available:</p>
					<p><b>Structured Table:</b> Returns a parsed table with data split into rows
					and columns.</p>
					<ul>
						<li><b>BrataVan ID:</b> Unique product identifier</li>
						<li><b>Name:</b> Human-readable name of the product</li>
						<li><b>Description:</b> A short description of the product.</li>
						<li><b>Text:</b> A long text about the product in markdown format.</li>
						<li><b>URL:</b> BrataVan URL of product page</li>
						<li><b>Features:</b> </li>
						<li><b>Icon Base64:</b> A 16 × 16 pixel Base64-encoded PNG image of the product</li>
						<li><b>Version:</b> Latest version determined by the changelog</li>
						<li><b>Release Date:</b> Latest release date determined by the changelog</li>
						<li><b>Download Count:</b> Total number of downloads (version-independent)</li>
					</ul>
					<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
					<ul>
						<li><b>body:</b> Response body</li>
						<li><b>status:</b> HTTP status code</li>
					</ul>
					""")
	@Migration(NodeParametersUtils.ResponseMapperMigration.class)
	@ChoicesProvider(GetProductNodeParametersResponseMapperChoicesProvider.class)
	String resultFormat = MAPPERS.get(0).identifier();


	public GetProductNodeParameters() {

	}

	/**
	 * Checks brataVanId first, so when both it and resultFormat are empty the error names BrataVan
	 * ID; knimeVersion is not checked here.
	 */
	@Override
	public void validate() throws InvalidSettingsException {
		if(brataVanId == null || brataVanId.isEmpty())
			throw new InvalidSettingsException("Value for \u201cBrataVan ID\u201d is required.");

		if(resultFormat == null || resultFormat.isEmpty())
			throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");

	}

	/**
	 * The path keeps the literal {brataVanId} placeholder, which is filled from the PATH parameter
	 * added below.
	 */
	@Override
	public HttpRequestParams getRequestParams() {
		HttpRequestParams.Builder builder = new HttpRequestParams.Builder();

		// Method
		builder.setMethod("GET");

		// Path
		builder.setPath("/api/products/{brataVanId}");

		// Params: brataVanId
		builder.addParam(new Param(ParamType.PATH, "brataVanId", brataVanId));

		// Params: knimeVersion
		if (knimeVersionEnabled) {
			// Added only when the toggle is on; with the toggle on and the default value, the
			// request gets knimeVersion with 5.5 as a query parameter next to the path parameter.
			builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
		}

		// Body
		builder.setBodyType(BodyType.NONE);

		// Response
		builder.setResponseType("application/json");
		// Chooses the response mapper from the shared MAPPERS list by the stored identifier.
		builder.pickResponseMapper(MAPPERS, resultFormat);

		return builder.build();
	}

}
