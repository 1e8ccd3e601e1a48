/*
 * Holds the dialog settings for the single-workflow node and the table mappers they choose
 * between. resultFormat stores a mapper identifier, and getResponseMapper resolves that string
 * against MAPPERS whenever the model configures or executes. The dialog's choices provider lists
 * the same array, so stored values and offered choices come from one source. A migration fills
 * resultFormat for saved settings that lack it, and validateSettings repeats the non-empty checks
 * at configure.
 */
package com.bratavan.knime.nodes.operation.getworkflow;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.webui.node.dialog.configmapping.ConfigMigration;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsMigration;
import org.knime.core.webui.node.dialog.defaultdialog.util.updates.StateComputationFailureException;
import org.knime.core.webui.node.dialog.defaultdialog.widget.TextInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.ChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoice;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

/**
 * Settings for the single-workflow node: the BrataVan ID to fetch and the result format used to map
 * the response.
 */
class GetWorkflowNodeSettings implements DefaultNodeSettings {

// Parameter
// --------------------------------------------------------------------------------------------------

	@Widget(title = "BrataVan ID", description = "The path to the workflow; it consists of a location identifier (e.g. <tt>com.bratavan.workflows</tt>), the directory hierarchy, and the workflow name, all separated by <tt>/</tt>.\n")
	@Migrate(loadDefaultIfAbsent = true)
	@TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
	String brataVanId = "com.bratavan.workflows/elasticsearch/01-Query-Elasticsearch.knwf";

// Response Handling
// --------------------------------------------------------------------------------------------------

	@Widget(title = "Result Format", description = """
			<p>Specify how the response should be mapped to the table output. The following formats are available:</p>
			<p><b>Structured Table:</b> Returns a parsed table with data split into rows
			and columns.</p>
			<ul>
				<li><b>BrataVan ID:</b> </li>
				<li><b>Name:</b> </li>
				<li><b>Component:</b> </li>
				<li><b>URL:</b> </li>
				<li><b>Nodes:</b> </li>
				<li><b>Annotations:</b> </li>
				<li><b>Path:</b> </li>
				<li><b>Download URL:</b> </li>
			</ul>
			<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
			<ul>
				<li><b>body:</b> Response body</li>
				<li><b>status:</b> HTTP status code</li>
			</ul>
			""")
	@Migration(ResponseMapperMigration.class)
	@ChoicesProvider(ResponseMapperChoicesProvider.class)
	String resultFormat = MAPPERS[0].identifier();

	/**
	 * Builds the drop-down from MAPPERS, one choice per mapper in array order, with each mapper's
	 * identifier as the stored value and its label as the shown text.
	 */
	private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {

		@Override
		public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context) throws StateComputationFailureException {
			return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
		}
	}

	/**
	 * Array order matters: element 0 is the default resultFormat and the first choice. The static
	 * array is set up when the class loads, before any instance initializer reads MAPPERS[0]. The
	 * shift spec copies each top-level field of the JSON object into row 0. Each column index
	 * equals the position of the matching addBodyColumn call, e.g. "name" goes to rows[0][1], the
	 * second column "Name", so reordering columns means changing both places.
	 */
	private static final ResponseMapper[] MAPPERS = new ResponseMapper[] {
		new TransformToTableMapper.Builder()
			.useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"component\":\"rows[0][2]\",\"url\":\"rows[0][3]\",\"nodes\":\"rows[0][4]\",\"annotations\":\"rows[0][5]\",\"path\":\"rows[0][6]\",\"downloadUrl\":\"rows[0][7]\"}}]")
			.addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Component", BooleanCell.BooleanCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Nodes", JSONCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Annotations", JSONCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Path", JSONCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Download URL", StringCell.StringCellFactory.TYPE).createSpec())
			.build(),
		new SimpleResponseMapper.Builder()
			.withBody()
			.build(),
	};

	/**
	 * Applies when a saved configuration has no resultFormat key: getString with a null default
	 * returns null, the matcher fires, and the field is loaded as "raw_response".
	 */
	private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {

		@Override
		public List<ConfigMigration<String>> getConfigMigrations() {
			return Arrays.asList(
				ConfigMigration.builder((NodeSettingsRO settings) -> "raw_response")
					.withMatcher(t -> t.getString("resultFormat", null) == null)
					.build());
		}
	}

	/**
	 * Searches for the mapper whose identifier equals resultFormat, and the first match wins. If
	 * none matches, orElseThrow raises NoSuchElementException, which fails configure or execute.
	 */
	ResponseMapper getResponseMapper() {
		return Arrays.stream(MAPPERS)
			.filter(m -> m.identifier().equals(resultFormat))
			.findFirst()
			.orElseThrow();
	}

// Util
// ==================================================================================================

	void validateSettings() throws InvalidSettingsException {


		// Checked here as well as by the dialog's IsNotEmptyValidation; both null and "" fail.
		if (brataVanId == null || brataVanId.isEmpty()) {
			throw new InvalidSettingsException("Value for “BrataVan ID” is required.");
		}
		// A null or empty format stops configure here with a readable message instead of failing
		// later in getResponseMapper.
		if (resultFormat == null || resultFormat.isEmpty()) {
			throw new InvalidSettingsException("Value for “Result Format” is required.");
		}
	}
}
