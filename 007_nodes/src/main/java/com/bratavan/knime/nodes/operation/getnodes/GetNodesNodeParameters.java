/*
 * Holds the dialog settings for the Get Nodes request and turns them into a GET call to
 * /api/nodes. Each of the three optional query parameters pairs a boolean toggle with a value
 * field. The toggle shows that field in the dialog and decides whether getRequestParams sends it.
 * A static, priority-sorted list of response mappers feeds the Result Format choices and their
 * default, and the request picks its mapper from the same list by the stored identifier.
 */
package com.bratavan.knime.nodes.operation.getnodes;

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

/**
 * Operation: Get Nodes
 *
 * Get a summary list of all nodes.
 *
 * GET /api/nodes
 *
 */
final class GetNodesNodeParameters implements HttpRequestNodeParameters {

	/**
	 * The toggle is exposed through KnimeVersionEnabledRef so the version field's Effect can read
	 * it; loadDefaultIfAbsent lets settings saved without this key load as false.
	 */
	@Widget(title = "Set KNIME Version", //
			description = "Enable to set the optional field <b>KNIME Version</b>")
	@ValueReference(KnimeVersionEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean knimeVersionEnabled = false;

	private static final class KnimeVersionEnabledRef implements BooleanReference {

	}

	/**
	 * Shown only while knimeVersionEnabled is true; when the toggle is off the value is kept but
	 * not sent.
	 */
	@Widget(title = "KNIME Version", //
			description = "KNIME version following <tt>major.minor</tt> format.\n") //
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
	String knimeVersion = "5.5";


	@Widget(title = "Set Skip", //
			description = "Enable to set the optional field <b>Skip</b>")
	@ValueReference(SkipEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean skipEnabled = false;

	private static final class SkipEnabledRef implements BooleanReference {

	}

	/**
	 * SkipMinValidation sets the minimum of 0; with skipEnabled true and skip 20, getRequestParams
	 * adds a query parameter skip with value 20.
	 */
	@Widget(title = "Skip", //
			description = "The number of results to skip\n") //
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
	@NumberInputWidget(minValidation = SkipMinValidation.class)
	int skip = 0;

	private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
		@Override
		public double getMin() {
			return 0;
		}
	}


	@Widget(title = "Set Limit", //
			description = "Enable to set the optional field <b>Limit</b>")
	@ValueReference(LimitEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean limitEnabled = false;

	private static final class LimitEnabledRef implements BooleanReference {

	}

	/**
	 * The two validation classes below allow 1 to 50, and the default of 10 lies inside that
	 * range.
	 */
	@Widget(title = "Limit", //
			description = "Number of results to return\n") //
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
	@NumberInputWidget(minValidation = LimitMinValidation.class, //
			maxValidation = LimitMaxValidation.class)
	int limit = 10;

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
	 * The static block fills this list before any instance field initializer runs, and the default
	 * for resultFormat depends on that.
	 */
	private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
	static {
		// The shift spec turns each element of items into one row, with brataVanId, name and url in
		// columns 0, 1 and 2; the three column specs must stay in the same order.
		MAPPERS.add(new TransformToTableMapper.Builder()
				.useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
				.addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
				.addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
				.build());
		MAPPERS.add(new SimpleResponseMapper.Builder().withBody().build());
		MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getNodes"));
		// List.sort is stable, so mappers with equal priority keep the order they were added in;
		// index 0 afterwards holds the smallest priority value.
		MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
	}

	/**
	 * Gives the dialog the same MAPPERS list that getRequestParams picks from, so the offered
	 * identifiers and the looked-up ones come from one list.
	 */
	private static final class GetNodesNodeParametersResponseMapperChoicesProvider
		extends NodeParametersUtils.ResponseMapperChoicesProvider {
		@Override
		public List<ResponseMapper> getResponseMappers() {
			return MAPPERS;
		}
	}

	/**
	 * Defaults to the identifier of the first mapper after sorting; the stored identifier is later
	 * passed to pickResponseMapper.
	 */
	@Widget(title = "Result Format", //
			description = """
					<p>Specify how the response should be mapped to the table output. The following formats are available:</p>
					<p><b>Structured Table:</b> Returns a parsed table with data split into rows
					and columns.</p>
					<ul>
						<li><b>BrataVan ID:</b> Unique node (factory) identifier</li>
						<li><b>Name:</b> Human-readable name of the node</li>
						<li><b>URL:</b> BrataVan URL of node page</li>
					</ul>
					<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
					<ul>
						<li><b>body:</b> Response body</li>
						<li><b>status:</b> HTTP status code</li>
					</ul>
					""")
	@Migration(NodeParametersUtils.ResponseMapperMigration.class)
	@ChoicesProvider(GetNodesNodeParametersResponseMapperChoicesProvider.class)
	String resultFormat = MAPPERS.get(0).identifier();


	public GetNodesNodeParameters() {

	}

	/**
	 * Only resultFormat is checked here; a null or empty value raises InvalidSettingsException
	 * naming the Result Format field, and the numeric ranges come from the widget validations.
	 */
	@Override
	public void validate() throws InvalidSettingsException {
		if(resultFormat == null || resultFormat.isEmpty())
			throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");

	}

	/**
	 * Builds the request in a fixed shape: GET, path /api/nodes, no body, JSON expected. A
	 * disabled toggle drops its parameter entirely, so with only knimeVersionEnabled true the
	 * request carries just knimeVersion with 5.5.
	 */
	@Override
	public HttpRequestParams getRequestParams() {
		HttpRequestParams.Builder builder = new HttpRequestParams.Builder();

		// Method
		builder.setMethod("GET");

		// Path
		builder.setPath("/api/nodes");

		// Params: knimeVersion
		if (knimeVersionEnabled) {
			builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
		}

		// Params: skip
		if (skipEnabled) {
			builder.addParam(new Param(ParamType.QUERY, "skip", skip));
		}

		// Params: limit
		if (limitEnabled) {
			builder.addParam(new Param(ParamType.QUERY, "limit", limit));
		}

		// Body
		builder.setBodyType(BodyType.NONE);

		// Response
		builder.setResponseType("application/json");
		// Passes the shared MAPPERS list and the stored identifier so the builder can choose the
		// mapper for the response.
		builder.pickResponseMapper(MAPPERS, resultFormat);

		return builder.build();
	}

}
