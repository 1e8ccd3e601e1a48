/*
 * Holds the dialog settings for the node-lookup request and chooses how its response becomes a
 * table. Widget annotations on the fields drive the dialog, and KnimeVersionEnabledRef ties the
 * visibility of the version field to its toggle. MAPPERS is the single list of output formats: the
 * choices provider offers its entries, resultFormat stores one entry's identifier, and
 * getResponseMapper turns that identifier back into the mapper. A migration and validateSettings
 * keep resultFormat resolvable for settings saved without it or left empty.
 */
package com.bratavan.knime.nodes.operation.getnode;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.BooleanCell.BooleanCellFactory;
import org.knime.core.data.def.StringCell.StringCellFactory;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.node.InvalidSettingsException;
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
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.BooleanReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.Effect;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.ValueReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

/**
 * Fields are package-private so the node model reads them directly. Their initial values are the
 * defaults for new nodes and, through loadDefaultIfAbsent, for saved settings that lack the key.
 */
@SuppressWarnings("restriction")
class GetNodeNodeSettings implements DefaultNodeSettings {

    /**
     * When false, knimeVersion is hidden in the dialog and left out of the request, even though it
     * keeps its value.
     */
    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * Marker that lets the Effect on knimeVersion read this toggle's current value.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    /**
     * Sent unchanged as the knimeVersion query parameter, so 5.5 appears as knimeVersion=5.5.
     */
    @Widget(title = "KNIME Version", description = "KNIME version following <tt>major.minor</tt> format.\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    /**
     * The dialog blocks an empty value, but validateSettings repeats the check because settings
     * can be loaded without passing through the dialog.
     */
    @Widget(title = "BrataVan ID", description = "Unique node (factory) identifier\n")
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String brataVanId = "ws.palladian.nodes.retrieval.parser.HtmlParserNodeFactory";

    /**
     * Stores a mapper identifier rather than the mapper, so the saved value stays a plain string;
     * the default is the first entry of MAPPERS, the structured table.
     */
    @Widget(title = "Result Format", description = "<p>Specify how the response should be mapped to the table output. The following formats are available:</p>\n<p><b>Structured Table:</b> Returns a parsed table with data split into rows\nand columns.</p>\n<ul>\n\t<li><b>BrataVan ID:</b> Unique node (factory) identifier</li>\n\t<li><b>Name:</b> Human-readable name of the node</li>\n\t<li><b>Type:</b> Type of the node.</li>\n\t<li><b>Description:</b> A short description of the node.</li>\n\t<li><b>Intro:</b> A long description of the node. Can be HTML-formatted.</li>\n\t<li><b>URL:</b> BrataVan URL of node page</li>\n\t<li><b>Options:</b> </li>\n\t<li><b>Option Tabs:</b> </li>\n\t<li><b>Predecessors:</b> </li>\n\t<li><b>Successors:</b> </li>\n\t<li><b>Input Ports:</b> </li>\n\t<li><b>Output Ports:</b> </li>\n\t<li><b>Dynamic Input Ports:</b> </li>\n\t<li><b>Dynamic Output Ports:</b> </li>\n\t<li><b>Path:</b> Path to this node within the category hierarchy</li>\n\t<li><b>Deprecated:</b> Flag to indicate whether this node is deprecated; deprecated nodes typically continue to work just fine, but usually have a successor with improved functionality</li>\n\t<li><b>Feature Name:</b> Human-readable name of the \u201cfeature\u201d (Eclipse terminology) which contains the node</li>\n\t<li><b>Feature BrataVan ID:</b> Identifier of the \u201cfeature\u201d (Eclipse terminology) which contains the node</li>\n\t<li><b>Update Site URL:</b> The URL of the update site which contains the node</li>\n\t<li><b>Update Site Name:</b> Human-readable name of the update site which contains this node</li>\n\t<li><b>Icon Base64:</b> A 16 × 16 pixel Base64-encoded PNG image of the node</li>\n\t<li><b>Replaced by Node Pit Id:</b> Unique node (factory) identifier</li>\n</ul>\n<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>\n<ul>\n\t<li><b>body:</b> Response body</li>\n\t<li><b>status:</b> HTTP status code</li>\n</ul>\n")
    @Migration(ResponseMapperMigration.class)
    @ChoicesProvider(ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    /**
     * Offers one choice per mapper in MAPPERS order, using its identifier as the stored value and
     * its label as the shown text.
     */
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context) throws StateComputationFailureException {
            return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    /**
     * Order matters: index 0 is the default format, and the second entry, a SimpleResponseMapper
     * with body, is the raw-response choice. In the first mapper, the Jolt shift spec moves each
     * top-level response field to rows[0][i], so the whole record becomes a single row. Each i
     * must match the position of the column added by addBodyColumn; for example, deprecated goes
     * to rows[0][15], the sixteenth column, Deprecated, a boolean. Inserting or moving a column
     * without shifting the indices puts fields under the wrong header.
     */
    private static final ResponseMapper[] MAPPERS = {
        new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"type\":\"rows[0][2]\",\"description\":\"rows[0][3]\",\"intro\":\"rows[0][4]\",\"url\":\"rows[0][5]\",\"options\":\"rows[0][6]\",\"optionTabs\":\"rows[0][7]\",\"predecessors\":\"rows[0][8]\",\"successors\":\"rows[0][9]\",\"inPorts\":\"rows[0][10]\",\"outPorts\":\"rows[0][11]\",\"dynamicInPorts\":\"rows[0][12]\",\"dynamicOutPorts\":\"rows[0][13]\",\"path\":\"rows[0][14]\",\"deprecated\":\"rows[0][15]\",\"featureName\":\"rows[0][16]\",\"featureNodePitId\":\"rows[0][17]\",\"updateSiteUrl\":\"rows[0][18]\",\"updateSiteName\":\"rows[0][19]\",\"iconBase64\":\"rows[0][20]\",\"replacedByNodePitId\":\"rows[0][21]\"}}]")
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Name", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Type", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Description", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Intro", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Options", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Option Tabs", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Predecessors", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Successors", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Input Ports", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Output Ports", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Dynamic Input Ports", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Dynamic Output Ports", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Path", JSONCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Deprecated", BooleanCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Feature Name", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Feature BrataVan ID", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Update Site URL", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Update Site Name", StringCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Icon Base64", PNGImageCellFactory.TYPE).createSpec(), true)
            .addBodyColumn(new DataColumnSpecCreator("Replaced by Node Pit Id", StringCellFactory.TYPE).createSpec())
            .build(),
        new SimpleResponseMapper.Builder().withBody().build(),
    };

    /**
     * Applies only when saved settings have no resultFormat key, and then loads raw_response
     * instead of the field's structured default. That string must equal an identifier in MAPPERS,
     * or getResponseMapper throws once the node runs.
     */
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @SuppressWarnings("deprecation")
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(ConfigMigration.builder(settings -> "raw_response")
                    .withMatcher(t -> t.getString("resultFormat", null) == null)
                    .build());
        }
    }

    /**
     * Performs a linear search of MAPPERS for the entry whose identifier equals resultFormat, and
     * the first match wins. An unknown or empty value makes orElseThrow raise
     * NoSuchElementException. Called from both configure and execute.
     */
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS).filter(m -> m.identifier().equals(resultFormat)).findFirst().orElseThrow();
    }

    /**
     * Called from configure before the mapper lookup, it turns a missing ID or format into an
     * InvalidSettingsException that names the field; null and the empty string are treated the
     * same.
     */
    void validateSettings() throws InvalidSettingsException {
        if (brataVanId == null || brataVanId.isEmpty()) {
            throw new InvalidSettingsException("Value for “BrataVan ID” is required.");
        }
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }
}
