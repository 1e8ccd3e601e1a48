/*
 * Holds the node's dialog settings and maps the chosen result format to one of the response
 * mappers in MAPPERS. The format is stored as a mapper identifier string, and getResponseMapper
 * finds the matching mapper again. The choices provider lists the same array, so every option
 * offered in the dialog has a mapper that the lookup can find. A migration sets a format for saved
 * settings that have none, and validateSettings rejects an empty ID or format before the model
 * builds its request.
 */
package com.bratavan.knime.nodes.operation.getcategory;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.StringCell;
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

class GetCategoryNodeSettings implements DefaultNodeSettings {

    /**
     * The order matters because element 0, the structured table, is the default format. The Jolt
     * shift places each top-level JSON field in row 0 at the column index that matches the order
     * of the addBodyColumn calls, e.g. "name" goes to rows[0][1], the "Name" column, and "path"
     * goes to index 4, which is stored as a JSON cell.
     */
    private static final ResponseMapper[] MAPPERS = {
            new TransformToTableMapper.Builder() //
                .useJoltMapping( "[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"description\":\"rows[0][2]\",\"url\":\"rows[0][3]\",\"path\":\"rows[0][4]\",\"featureName\":\"rows[0][5]\",\"featureNodePitId\":\"rows[0][6]\",\"updateSiteUrl\":\"rows[0][7]\",\"updateSiteName\":\"rows[0][8]\",\"iconBase64\":\"rows[0][9]\"}}]" ) //
                .addBodyColumn( new DataColumnSpecCreator( "BrataVan ID", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Name", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Description", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "URL", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Path", JSONCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Feature Name", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Feature BrataVan ID", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Update Site URL", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Update Site Name", StringCell.StringCellFactory.TYPE ).createSpec() ) //
                .addBodyColumn( new DataColumnSpecCreator( "Icon Base64", PNGImageCellFactory.TYPE ).createSpec(), true ) //
                .build(), //
        new SimpleResponseMapper.Builder() //
            .withBody() //
            .build() //
    };

    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context)
            throws StateComputationFailureException {
            // Produces one choice per mapper, using the identifier as the stored value and the
            // label as the displayed text.
            return Arrays.stream(MAPPERS)
                .map(m -> new TypedStringChoice(m.identifier(), m.label(), null))
                .toList();
        }
    }

    /**
     * Lets the Effect on knimeVersion read the toggle's current value in the dialog.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {
    }

    /**
     * loadDefaultIfAbsent means that saved settings lacking this key load as false rather than
     * failing.
     */
    @Widget(
        title = "Set KNIME Version",
        description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(
        KnimeVersionEnabledRef.class)
    @Migrate(
        loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * Shown only while the toggle is on; the text is sent unchanged as the query value, e.g.
     * "5.5".
     */
    @Widget(
        title = "KNIME Version",
        description = "KNIME version following <tt>major.minor</tt> format.\n")
    @Migrate(
        loadDefaultIfAbsent = true)
    @Effect(
        predicate = KnimeVersionEnabledRef.class, // predicate class reference
        type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    /**
     * The dialog blocks an empty value, and validateSettings checks the same rule again for
     * settings that do not pass through the dialog.
     */
    @Widget(
        title = "BrataVan ID",
        description = "The path of the category\n")
    @Migrate(
        loadDefaultIfAbsent = true)
    @TextInputWidget( //
        minLengthValidation = IsNotEmptyValidation.class)
    String brataVanId = "/bratavan/bratavan-api";

    /**
     * Defaults to the first mapper's identifier, i.e. the structured table.
     */
    @Widget(
        title = "Result Format",
        description = "<p>Specify how the response should be mapped to the table output. The following formats are available:</p>\n"
                + "<p><b>Structured Table:</b> Returns a parsed table with data split into rows\n"
                + "and columns.</p>\n" + "<ul>\n"
                + "\t<li><b>BrataVan ID:</b> The path of the category</li>\n"
                + "\t<li><b>Name:</b> Human-readable name of the category.</li>\n"
                + "\t<li><b>Description:</b> A description of the category.</li>\n"
                + "\t<li><b>URL:</b> BrataVan URL of category page.</li>\n"
                + "\t<li><b>Path:</b> Path to this category within the hierarchy.</li>\n"
                + "\t<li><b>Feature Name:</b> Human-readable name of the “feature” (Eclipse terminology) which contains the category.</li>\n"
                + "\t<li><b>Feature BrataVan ID:</b> Identifier of the “feature” (Eclipse terminology) which contains the category.</li>\n"
                + "\t<li><b>Update Site URL:</b> The URL of the update site which contains the category.</li>\n"
                + "\t<li><b>Update Site Name:</b> Human-readable name of the update site which contains this category.</li>\n"
                + "\t<li><b>Icon Base64:</b> A 16 × 16 pixel Base64-encoded PNG image of the category.</li>\n"
                + "</ul>\n"
                + "<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>\n"
                + "<ul>\n"
                + "\t<li><b>body:</b> Response body</li>\n"
                + "\t<li><b>status:</b> HTTP status code</li>\n"
                + "</ul>\n")
    @Migration(
        value = ResponseMapperMigration.class)
    @ChoicesProvider(
        ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    /**
     * The matcher fires only when the saved settings have no resultFormat string; such settings
     * then load "raw_response" instead of the field default.
     */
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList( //
                ConfigMigration.builder( //
                    settings -> "raw_response" //
                ) //
                    .withMatcher( //
                        t -> t.getString( "resultFormat", null ) == null //
                    ) //
                    .build() //
            );
        }
    }

    /**
     * Linear search by identifier; a stored value that matches no mapper makes orElseThrow throw
     * NoSuchElementException.
     */
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS)
            .filter(m -> m.identifier().equals(resultFormat))
            .findFirst()
            .orElseThrow();
    }

    /**
     * Only null and empty are rejected, so a value made only of spaces passes this check.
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
