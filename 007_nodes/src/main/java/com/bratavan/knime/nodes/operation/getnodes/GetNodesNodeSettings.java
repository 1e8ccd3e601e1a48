/*
 * Holds the dialog settings for the node-listing request: three optional query values, each shown
 * only while its checkbox is ticked, and a result format that picks one of two response mappers.
 * The model reads each flag to decide whether to send the matching value, calls validateSettings
 * during configure, and uses getResponseMapper for both the output spec and the table. The static
 * mapper array is shared by every instance. Its first entry reshapes the JSON into a three-column
 * table, and its second returns the response body as is.
 */
package com.bratavan.knime.nodes.operation.getnodes;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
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

@SuppressWarnings({"restriction"})
class GetNodesNodeSettings implements DefaultNodeSettings {
    // Unticked by default, so no version parameter is sent. @Migrate loads this default when saved
    // settings lack the key.
    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    // Marker that ties the checkbox value to the Effect on the version field below.
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    // Shown only while its checkbox is ticked, but the value is stored even while hidden. The
    // model sends it as text without checking the major.minor form.
    @Widget(title = "KNIME Version", description = """
            KNIME version following <tt>major.minor</tt> format.
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    // Gates the skip parameter; when unticked, the model leaves skip out of the URL whatever value
    // it holds.
    @Widget(title = "Set Skip", description = "Enable to set the optional field <b>Skip</b>")
    @ValueReference(SkipEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean skipEnabled = false;

    private static final class SkipEnabledRef implements BooleanReference {}

    // SkipMinValidation keeps the value at 0 or above in the dialog, and no upper bound is set.
    @Widget(title = "Skip", description = """
            The number of results to skip
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = SkipMinValidation.class)
    int skip = 0;
    // The minimum of 0 lets the default skip nothing while rejecting negative offsets.
    private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    // Gates the limit parameter; when unticked, the server's own default applies because no limit
    // is sent.
    @Widget(title = "Set Limit", description = "Enable to set the optional field <b>Limit</b>")
    @ValueReference(LimitEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean limitEnabled = false;

    private static final class LimitEnabledRef implements BooleanReference {}

    // The dialog restricts limit to the range 1 to 50. The default of 10 is sent only when Set
    // Limit is ticked.
    @Widget(title = "Limit", description = """
            Number of results to return
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
    int limit = 10;
    // Lower bound of 1, so an enabled limit never asks for zero results.
    private static final class LimitMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 1;
        }
    }
    // Upper bound of 50 for the number of results requested per call.
    private static final class LimitMaxValidation extends NumberInputWidgetValidation.MaxValidation {
        @Override
        public double getMax() {
            return 50;
        }
    }

    // Defaults to the first mapper's identifier. MAPPERS is static, so it is already filled when
    // this instance initializer runs, even though it is declared further down.
    @Widget(title = "Result Format", description = """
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
    @Migration(ResponseMapperMigration.class)
    @ChoicesProvider(ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    // Offers every entry of MAPPERS in array order, with its identifier as the stored value and
    // its label as the display text.
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context)
            throws StateComputationFailureException {
            return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    // Settings loaded without a resultFormat key get raw_response instead of the structured
    // default. Settings that contain the key keep their stored value.
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(ConfigMigration.builder(s -> "raw_response").withMatcher(s -> s.getString("resultFormat", null) == null)
                .build());
        }
    }

    // The Jolt shift walks the items array and writes each element's id, name and url into
    // rows[i][0], rows[i][1] and rows[i][2], where #2 resolves to the element's index i. For
    // example, items[3].name lands in rows[3][1], the Name column. The order of the addBodyColumn
    // calls must match these indices.
    private static final ResponseMapper[] MAPPERS = new ResponseMapper[] {
         new TransformToTableMapper.Builder()
             .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
             .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
             .build()

        , new SimpleResponseMapper.Builder().withBody().build()
                    };

    // Compares resultFormat with each identifier in array order. An unmatched or null value makes
    // orElseThrow raise NoSuchElementException.
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS).filter(m -> m.identifier().equals(resultFormat)).findFirst().orElseThrow();
    }

    // Checks only that a format is present; whether it names a known mapper is left to
    // getResponseMapper.
    void validateSettings() throws InvalidSettingsException {
        
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");
        }
        
        
    }
}
