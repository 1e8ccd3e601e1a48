/*
 * Defines the dialog settings for the categories request. knimeVersion, skip and limit are
 * optional query parameters, each gated by its own enable flag. A value is shown in the dialog
 * only while its flag is on, and the model sends it only then. The result format string selects
 * one entry of a fixed mapper array by identifier, and the model uses that entry for both the
 * output spec and the executed table. Settings saved without a result format are migrated to
 * "raw_response".
 */
package com.bratavan.knime.nodes.operation.getcategories;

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

class GetCategoriesNodeSettings implements DefaultNodeSettings {

    /**
     * Offers one choice per MAPPERS entry, in array order, using each mapper's identifier as the
     * stored value and its label as the displayed text, with null as the third argument.
     */
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(final DefaultNodeSettings.DefaultNodeSettingsContext context)
            throws StateComputationFailureException {
            return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    /**
     * Referenced through KnimeVersionEnabledRef so the version field's SHOW effect can follow it.
     * It defaults to off, so no knimeVersion parameter is sent.
     */
    @Widget(title = "Set KNIME Version", description = """
            Enable to set the optional field <b>KNIME Version</b>""")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * Marker type that links the flag above to the SHOW effect on knimeVersion; it needs no
     * members.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {
    }

    /**
     * Sent unchanged as a string query parameter. The default 5.5 takes effect only once
     * knimeVersionEnabled is true.
     */
    @Widget(title = "KNIME Version", description = """
            KNIME version following <tt>major.minor</tt> format.
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    @Widget(title = "Set Skip", description = """
            Enable to set the optional field <b>Skip</b>""")
    @ValueReference(SkipEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean skipEnabled = false;

    private static final class SkipEnabledRef implements BooleanReference {
    }

    /**
     * Sent only while skipEnabled is true; the dialog enforces a minimum of 0 through
     * SkipMinValidation.
     */
    @Widget(title = "Skip", description = """
            The number of results to skip
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = SkipEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = SkipMinValidation.class)
    int skip = 0;

    /**
     * Bounds are returned as doubles even though skip and limit are ints.
     */
    private static final class SkipMinValidation extends NumberInputWidgetValidation.MinValidation {
        public double getMin() {
            return 0;
        }
    }

    @Widget(title = "Set Limit", description = """
            Enable to set the optional field <b>Limit</b>""")
    @ValueReference(LimitEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean limitEnabled = false;

    private static final class LimitEnabledRef implements BooleanReference {
    }

    /**
     * Defaults to 10, inside the dialog range of 1 to 50 set by LimitMinValidation and
     * LimitMaxValidation.
     */
    @Widget(title = "Limit", description = """
            Number of results to return
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = LimitEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = LimitMinValidation.class, maxValidation = LimitMaxValidation.class)
    int limit = 10;

    private static final class LimitMinValidation extends NumberInputWidgetValidation.MinValidation {
        public double getMin() {
            return 1;
        }
    }

    private static final class LimitMaxValidation extends NumberInputWidgetValidation.MaxValidation {
        public double getMax() {
            return 50;
        }
    }

    /**
     * The stored value is a mapper identifier. Its initializer reads MAPPERS[0] even though
     * MAPPERS is declared later. This works because static fields are set when the class
     * initializes, before any instance initializer runs, so the default is the Jolt table mapper.
     */
    @Widget(title = "Result Format", description = """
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
            """)
    @Migration(ResponseMapperMigration.class)
    @ChoicesProvider(ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    /**
     * Order matters: index 0 is the default result format, and the choices list follows this
     * order. The Jolt shift turns each element of the body's items array into one row at that
     * element's index (#2). It puts nodePitId, name and url into columns 0, 1 and 2, which line up
     * with the three body columns added next. For example, items [{nodePitId:a,name:b,url:c}]
     * gives one row a, b, c.
     */
    private static final ResponseMapper MAPPERS[] = {
        new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
                .addBodyColumn(
                    new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(
                    new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
                .addBodyColumn(
                    new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
                .build(),
        new SimpleResponseMapper.Builder().withBody().build()
    };

    /** Settings saved without a result format fall back to the raw response. */
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        /**
         * The matcher applies only when the saved settings hold no resultFormat string; then the
         * loader returns "raw_response" instead of reading the key, and settings that have the key
         * load as usual.
         */
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(ConfigMigration.builder(settings -> "raw_response")
                .withMatcher(t -> t.getString("resultFormat", null) == null) //
                .build());
        }
    }

    /**
     * Finds the mapper whose identifier equals resultFormat; if none matches, orElseThrow raises
     * NoSuchElementException, which fails configure or execute.
     */
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS).filter(m -> m.identifier().equals(resultFormat)) //
                .findFirst().orElseThrow();
    }

    /**
     * Checks only that a value is present; a non-empty value that matches no mapper passes here
     * and fails later in getResponseMapper.
     */
    void validateSettings() throws InvalidSettingsException {
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }
}
