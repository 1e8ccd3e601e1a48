/*
 * Holds the dialog settings for the workflow list node: optional paging values, each behind an
 * enable switch, and the result format that picks a table mapper. The switches are linked to their
 * number fields through reference classes, so a field is shown only while its switch is on. The
 * model likewise sends skip or limit only when the matching flag is set. resultFormat stores a
 * mapper identifier that getResponseMapper resolves against MAPPERS, and a migration covers saved
 * settings that lack it.
 */
package com.bratavan.knime.nodes.operation.getworkflows;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.webui.node.dialog.configmapping.ConfigMigration;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsMigration;
import org.knime.core.webui.node.dialog.defaultdialog.util.updates.StateComputationFailureException;
import org.knime.core.webui.node.dialog.defaultdialog.widget.NumberInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.ChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoice;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.BooleanReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.Effect;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.ValueReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.NumberInputWidgetValidation;

class GetWorkflowsNodeSettings implements DefaultNodeSettings {

// Parameter
// --------------------------------------------------------------------------------------------------

	@Widget(title = "Set Skip", description = "Enable to set the optional field <b>Skip</b>")
	@ValueReference(SkipEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean skipEnabled = false;

	/**
	 * Marker type through which the Effect on skip reads the value of skipEnabled.
	 */
	private static final class SkipEnabledRef implements BooleanReference {
	}

	/**
	 * Shown only while skipEnabled is true; a value missing from saved settings falls back to 0.
	 */
	@Widget(title = "Skip", description = "The number of results to skip\n")
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
	@NumberInputWidget(minValidation = SkipMinValidation.class)
	int skip = 0;

	/**
	 * The dialog refuses skip values below 0.
	 */
	private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
		@Override
		public double getMin() {
			return 0;
		}
	}

	@Widget(title = "Set Limit", description = "Enable to set the optional field <b>Limit</b>")
	@ValueReference(LimitEnabledRef.class)
	@Migrate(loadDefaultIfAbsent = true)
	boolean limitEnabled = false;

	/**
	 * Marker type through which the Effect on limit reads the value of limitEnabled.
	 */
	private static final class LimitEnabledRef implements BooleanReference {
	}

	/**
	 * Shown only while limitEnabled is true; the default of 10 lies inside the dialog's 1..50
	 * range.
	 */
	@Widget(title = "Limit", description = "Number of results to return\n")
	@Migrate(loadDefaultIfAbsent = true)
	@Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
	@NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
	int limit = 10;

	/**
	 * Together with LimitMaxValidation, this bounds limit to 1..50 in the dialog, so a value of 0
	 * or 51 is refused.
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

// Response Handling
// --------------------------------------------------------------------------------------------------

	@Widget(title = "Result Format", description = """
			<p>Specify how the response should be mapped to the table output. The following formats are available:</p>
			<p><b>Structured Table:</b> Returns a parsed table with data split into rows
			and columns.</p>
			<ul>
				<li><b>BrataVan ID:</b> </li>
				<li><b>Name:</b> </li>
				<li><b>URL:</b> </li>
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
	 * Offers one choice per MAPPERS entry in array order, storing the identifier and showing the
	 * label.
	 */
	private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {

		@Override
		public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context) throws StateComputationFailureException {
			return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
		}
	}

	/**
	 * Element 0 is the default format and the first choice. The shift spec walks every element of
	 * the items array and writes it to the row numbered by that element's index, taken via #2 from
	 * the "*" match. For example, items[3].name lands in rows[3][1], the "Name" column; the second
	 * index follows the order of the addBodyColumn calls.
	 */
	private static final ResponseMapper[] MAPPERS = new ResponseMapper[] {
		new TransformToTableMapper.Builder()
			.useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
			.addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
			.addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
			.build(),
		new SimpleResponseMapper.Builder()
			.withBody()
			.build(),
	};

	/**
	 * When saved settings have no resultFormat key, getString returns null, the matcher fires, and
	 * "raw_response" is loaded instead.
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
	 * Returns the first mapper whose identifier equals resultFormat. An identifier with no match
	 * makes orElseThrow raise NoSuchElementException during configure or execute.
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

		// Only resultFormat is checked here; a null or empty value fails configure.
		if (resultFormat == null || resultFormat.isEmpty()) {
			throw new InvalidSettingsException("Value for “Result Format” is required.");
		}
	}
}
