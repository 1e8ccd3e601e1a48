/*
 * Holds the dialog settings for the single-product request: an optional KNIME version that is
 * shown and sent only when its checkbox is ticked, a required product ID that fills the URL path,
 * and a result format that picks one of two mappers. The model calls validateSettings in configure
 * and uses getResponseMapper for both spec and table. The static mapper array is shared by all
 * instances. Its first entry reshapes the product JSON into one ten-column row, and its second
 * returns the response body as is.
 */
package com.bratavan.knime.nodes.operation.getproduct;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;
import com.bratavan.knime.nodes.TransformToTableMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.def.LongCell;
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

@SuppressWarnings({"restriction"})
class GetProductNodeSettings implements DefaultNodeSettings {
    // Unticked by default, so no version parameter is sent. @Migrate supplies this default when
    // saved settings lack the key.
    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    // Marker that ties the checkbox value to the Effect on the version field.
    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    // Visible only while the checkbox is ticked, yet stored either way. It is sent as text with no
    // check of the major.minor form.
    @Widget(title = "KNIME Version", description = """
            KNIME version following <tt>major.minor</tt> format.
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    // Required value that goes into the URL path. The dialog refuses an empty entry, and
    // validateSettings rejects null or empty during configure. Settings loaded without the key
    // fall back to this default.
    @Widget(title = "BrataVan ID", description = """
            Unique product identifier
            """)
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String brataVanId = "palladian";

    // Defaults to the first mapper's identifier. MAPPERS is static, so it is already set when this
    // instance initializer runs, even though it is declared below.
    @Widget(title = "Result Format", description = """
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
    @Migration(ResponseMapperMigration.class)
    @ChoicesProvider(ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    // Lists every mapper in array order, with its identifier stored and its label displayed.
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(final DefaultNodeSettingsContext context)
            throws StateComputationFailureException {
            return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    // When loaded settings have no resultFormat key, raw_response is used instead of the
    // structured default; settings that have the key keep it.
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(ConfigMigration.builder(s -> "raw_response").withMatcher(s -> s.getString("resultFormat", null) == null)
                .build());
        }
    }

    // The Jolt shift copies top-level fields of the single product object into row 0, columns 0 to
    // 9, in the same order as the addBodyColumn calls below. For example, name goes to rows[0][1],
    // the Name column, and downloadCount goes to rows[0][9], typed as a long. Features becomes a
    // JSON cell and the icon a PNG image cell. Only row 0 is written, so this mapper yields at
    // most one data row.
    private static final ResponseMapper[] MAPPERS = new ResponseMapper[] {
         new TransformToTableMapper.Builder()
             .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"nodePitId\":\"rows[0][0]\",\"name\":\"rows[0][1]\",\"description\":\"rows[0][2]\",\"text\":\"rows[0][3]\",\"url\":\"rows[0][4]\",\"features\":\"rows[0][5]\",\"iconBase64\":\"rows[0][6]\",\"version\":\"rows[0][7]\",\"releaseDate\":\"rows[0][8]\",\"downloadCount\":\"rows[0][9]\"}}]")
             .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Description", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Text", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Features", JSONCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Icon Base64", PNGImageCellFactory.TYPE).createSpec(), true)
             .addBodyColumn(new DataColumnSpecCreator("Version", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Release Date", StringCell.StringCellFactory.TYPE).createSpec())
             .addBodyColumn(new DataColumnSpecCreator("Download Count", LongCell.LongCellFactory.TYPE).createSpec())
             .build()

        , new SimpleResponseMapper.Builder().withBody().build()
                    };

    // Returns the first mapper whose identifier equals resultFormat; no match makes orElseThrow
    // raise NoSuchElementException.
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS).filter(m -> m.identifier().equals(resultFormat)).findFirst().orElseThrow();
    }

    // The ID is checked before the format, so when both are empty only the ID error is reported. A
    // format naming no known mapper passes here and fails later in getResponseMapper.
    void validateSettings() throws InvalidSettingsException {
        
        if (brataVanId == null || brataVanId.isEmpty()) {
            throw new InvalidSettingsException("Value for \u201cBrataVan ID\u201d is required.");
        }
        
        
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for \u201cResult Format\u201d is required.");
        }
        
        
        
    }
}
