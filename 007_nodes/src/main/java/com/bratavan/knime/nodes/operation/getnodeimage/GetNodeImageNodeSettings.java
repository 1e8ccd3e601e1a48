/*
 * Holds the dialog settings for the node image request: an ID, a response type, a result format
 * and seven optional query fields. Each optional field has an enable flag whose checkbox shows the
 * value widget only while checked. The node model reads these fields directly, and the flags
 * decide which query parameters are sent. Nested providers fill the choice lists from static
 * arrays, and min validations keep the numeric fields at zero or above. getResponseMapper resolves
 * resultFormat against MAPPERS, and validateSettings rechecks the two required text fields at
 * configure time.
 */
package com.bratavan.knime.nodes.operation.getnodeimage;

import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;

import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.webui.node.dialog.configmapping.ConfigMigration;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsMigration;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsPersistor;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Persistor;
import org.knime.core.webui.node.dialog.defaultdialog.util.updates.StateComputationFailureException;
import org.knime.core.webui.node.dialog.defaultdialog.widget.NumberInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.TextInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.ChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.StringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoice;
import org.knime.core.webui.node.dialog.defaultdialog.widget.choices.TypedStringChoicesProvider;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.BooleanReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.Effect;
import org.knime.core.webui.node.dialog.defaultdialog.widget.updates.ValueReference;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.NumberInputWidgetValidation;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

@SuppressWarnings("restriction")
class GetNodeImageNodeSettings implements DefaultNodeSettings {

    /**
     * Lists the response types from RESPONSE_TYPE_VALUES, currently "image/png" and
     * "image/svg+xml".
     */
    private static final class ResponseTypeChoicesProvider implements StringChoicesProvider {
        @Override
        public List<String> choices(DefaultNodeSettings.DefaultNodeSettingsContext context) {
            return Arrays.stream(RESPONSE_TYPE_VALUES).toList();
        }
    }

    /**
     * Exposes each mapper by identifier and label; MAPPERS has one entry, so the dialog offers a
     * single choice.
     */
    private static final class ResponseMapperChoicesProvider implements TypedStringChoicesProvider {
        @Override
        public List<TypedStringChoice> computeState(DefaultNodeSettings.DefaultNodeSettingsContext context) throws StateComputationFailureException {
            return Arrays.stream(MAPPERS).map(m -> new TypedStringChoice(m.identifier(), m.label(), null)).toList();
        }
    }

    /**
     * Offers the three traffic-light states in array order.
     */
    private static final class ExecutionStateChoicesProvider implements StringChoicesProvider {
        @Override
        public List<String> choices(DefaultNodeSettings.DefaultNodeSettingsContext context) {
            return Arrays.asList(EXECUTION_STATE_VALUES);
        }
    }

    /**
     * The dialog treats addNodeName as the string "true" or "false" for its choice widget, while
     * the stored settings keep a boolean under the key addNodeName. load uses getBoolean, which
     * throws InvalidSettingsException if the key is missing. save uses Boolean.parseBoolean, so
     * only "true", in any case, is stored as true; any other string, null included, is stored as
     * false.
     */
    private static final class AddNodeNamePersistor implements NodeSettingsPersistor<String> {

        static String CONFIG_KEY = "addNodeName";

        @Override
        public String load(NodeSettingsRO settings) throws InvalidSettingsException {
            return Boolean.toString(settings.getBoolean(CONFIG_KEY));
        }

        @Override
        public void save(String obj, NodeSettingsWO settings) {
            settings.addBoolean(CONFIG_KEY, Boolean.parseBoolean(obj));                
        }

        @Override
        public String[][] getConfigPaths() {
            // Reports the single stored key, so the framework knows the one config entry this
            // persistor owns.
            return new String[][] {{ CONFIG_KEY }};
        }

    }

    /**
     * Offers exactly the two strings that the persistor's load produces, so a loaded value always
     * matches a choice.
     */
    private static final class AddNodeNameChoicesProvider implements StringChoicesProvider {
        @Override
        public List<String> choices(DefaultNodeSettings.DefaultNodeSettingsContext context) {
            return Arrays.asList(Boolean.TRUE.toString(), Boolean.FALSE.toString());
        }
    }

    @Widget(title = "Set KNIME Version", description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    private static final class KnimeVersionEnabledRef implements BooleanReference {}

    /**
     * Visible only while knimeVersionEnabled is true; the text is sent unchanged as the
     * knimeVersion query parameter.
     */
    @Widget(title = "KNIME Version", description = "KNIME version following <tt>major.minor</tt> format.\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    @Widget(title = "Set Execution State", description = "Enable to set the optional field <b>Execution State</b>")
    @ValueReference(ExecutionStateEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean executionStateEnabled = false;

    private static final class ExecutionStateEnabledRef implements BooleanReference {}

    /**
     * Defaults to the first array entry, "red", and is sent only when executionStateEnabled is
     * true.
     */
    @Widget(title = "Execution State", description = "The state of the traffic lights shown below the node. If unset, no traffic lights are shown.\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = ExecutionStateEnabledRef.class, type = Effect.EffectType.SHOW)
    @ChoicesProvider(ExecutionStateChoicesProvider.class)
    String executionState = EXECUTION_STATE_VALUES[0];
    /**
     * Being static, the array is set at class initialisation, before any instance initialiser
     * reads index 0, even though it is declared after the field that uses it.
     */
    private static final String[] EXECUTION_STATE_VALUES = {"red", "yellow", "green"};

    @Widget(title = "Set Add Node Name", description = "Enable to set the optional field <b>Add Node Name</b>")
    @ValueReference(AddNodeNameEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean addNodeNameEnabled = false;

    private static final class AddNodeNameEnabledRef implements BooleanReference {}

    /**
     * Stored through AddNodeNamePersistor as a boolean; sent as the string "true" or "false" when
     * addNodeNameEnabled is set.
     */
    @Widget(title = "Add Node Name", description = "Enable to show the node name. Make sure to set approriate <tt>canvasWidth</tt> and <tt>canvasHeight</tt> so that the node name can be fully displayed.\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = AddNodeNameEnabledRef.class, type = Effect.EffectType.SHOW)
    @ChoicesProvider(AddNodeNameChoicesProvider.class)
    @Persistor(AddNodeNamePersistor.class)
    String addNodeName = "false";

    @Widget(title = "Set Width", description = "Enable to set the optional field <b>Width</b>")
    @ValueReference(WidthEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean widthEnabled = false;

    private static final class WidthEnabledRef implements BooleanReference {}

    /**
     * The dialog rejects values below 0 through WidthMinValidation. The default 0 is still sent
     * when widthEnabled is set.
     */
    @Widget(title = "Width", description = "Width of the generated image (only when type is <tt>png</tt>)\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = WidthEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = WidthMinValidation.class)
    int width = 0;

    /**
     * Returns 0 as the lowest allowed width; the height and canvas validations below do the same
     * for their fields.
     */
    private static final class WidthMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    @Widget(title = "Set Height", description = "Enable to set the optional field <b>Height</b>")
    @ValueReference(HeightEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean heightEnabled = false;

    private static final class HeightEnabledRef implements BooleanReference {}

    @Widget(title = "Height", description = "Height of the generated image (only when type is <tt>png</tt>)\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = HeightEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = HeightMinValidation.class)
    int height = 0;

    private static final class HeightMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    @Widget(title = "Set Canvas Width", description = "Enable to set the optional field <b>Canvas Width</b>")
    @ValueReference(CanvasWidthEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean canvasWidthEnabled = false;

    private static final class CanvasWidthEnabledRef implements BooleanReference {}

    /**
     * Same rules as width: minimum 0, sent only while canvasWidthEnabled is true.
     */
    @Widget(title = "Canvas Width", description = "Width of the canvas in pixels. If unset, the canvas size will be sufficient to show the entire node (but not necessarily the node name).\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = CanvasWidthEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = CanvasWidthMinValidation.class)
    int canvasWidth = 0;

    private static final class CanvasWidthMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    @Widget(title = "Set Canvas Height", description = "Enable to set the optional field <b>Canvas Height</b>")
    @ValueReference(CanvasHeightEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean canvasHeightEnabled = false;

    private static final class CanvasHeightEnabledRef implements BooleanReference {}

    @Widget(title = "Canvas Height", description = "Height of the canvas in pixels. If unset, the canvas size will be sufficient to show the entire node (but not necessarily the node name).\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = CanvasHeightEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = CanvasHeightMinValidation.class)
    int canvasHeight = 0;

    private static final class CanvasHeightMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    @Widget(title = "Set Background Color", description = "Enable to set the optional field <b>Background Color</b>")
    @ValueReference(BackgroundColorEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean backgroundColorEnabled = false;

    private static final class BackgroundColorEnabledRef implements BooleanReference {}

    /**
     * Free text with no validation in this class; shown and sent only while backgroundColorEnabled
     * is true.
     */
    @Widget(title = "Background Color", description = "Background color of the canvas. You can use HTML color names such as <tt>white</tt> or hex codes such as <tt>#fff</tt>. If unset, the background color will be transparent.\n")
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = BackgroundColorEnabledRef.class, type = Effect.EffectType.SHOW)
    String backgroundColor = null;

    /**
     * The dialog requires a non-empty value; validateSettings repeats the check for settings that
     * did not pass through the dialog.
     */
    @Widget(title = "BrataVan ID", description = "Unique node (factory) identifier\n")
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String brataVanId = "ws.palladian.nodes.retrieval.parser.HtmlParserNodeFactory";

    /**
     * The default equals the first entry, so a fresh node asks for PNG.
     */
    private static final String[] RESPONSE_TYPE_VALUES = {"image/png", "image/svg+xml"};
    private static final String RESPONSE_TYPE_DEFAULT_VALUE = "image/png";
    @Widget(title = "Response Type", description = "Specify the response type. The following response types are available:\n<ul>\n\t<li><tt>image/png</tt></li>\n\t<li><tt>image/svg+xml</tt></li>\n</ul>\n")
    @Migrate(loadDefaultIfAbsent = true)
    @ChoicesProvider(ResponseTypeChoicesProvider.class)
    String responseType = RESPONSE_TYPE_DEFAULT_VALUE;

    /**
     * Loaded through ResponseMapperMigration instead of loadDefaultIfAbsent; a new instance
     * defaults to the identifier of the only mapper.
     */
    @Widget(title = "Result Format", description = "<p>Specify how the response should be mapped to the table output. The following formats are available:</p>\n<p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>\n<ul>\n\t<li><b>body:</b> Response body</li>\n\t<li><b>status:</b> HTTP status code</li>\n</ul>\n")
    @Migration(ResponseMapperMigration.class)
    @ChoicesProvider(ResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS[0].identifier();

    /**
     * One mapper that includes the response body; its identifier is the value stored in
     * resultFormat.
     */
    private static final ResponseMapper[] MAPPERS = {
            new SimpleResponseMapper.Builder().withBody().build(),
    };

    /**
     * The matcher fires when the stored settings have no resultFormat string (getString falls back
     * to null), and the value "raw_response" is then used.
     */
    private static final class ResponseMapperMigration implements NodeSettingsMigration<String> {
        @Override
        public List<ConfigMigration<String>> getConfigMigrations() {
            return Arrays.asList(
                ConfigMigration.builder(settings -> "raw_response")
                    .withMatcher(t -> t.getString("resultFormat", null) == null)
                    .build()
            );
        }

    }

    /**
     * Finds the first mapper whose identifier equals resultFormat. If none matches, orElseThrow
     * throws NoSuchElementException, which surfaces from configure or execute.
     */
    ResponseMapper getResponseMapper() {
        return Arrays.stream(MAPPERS).filter(m -> m.identifier().equals(resultFormat)).findFirst().orElseThrow();
    }

    /**
     * Called by the model's configure; checks only the ID and result format for null or empty,
     * leaving the other fields to their widget validations.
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
