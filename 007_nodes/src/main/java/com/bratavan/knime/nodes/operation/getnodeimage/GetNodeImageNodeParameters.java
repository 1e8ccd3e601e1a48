/*
 * Holds the dialog settings for the node-image request and turns them into HTTP request
 * parameters. Each optional query field is paired with a boolean "Set ..." toggle: the toggle's
 * BooleanReference drives a SHOW Effect on the value field, and getRequestParams adds the query
 * parameter only while that toggle is true. A static MAPPERS list is built once when the class
 * loads. It supplies both the Result Format choices and the mapper picked when the request is
 * built, so the saved identifier is looked up in the same list that offered it.
 */
package com.bratavan.knime.nodes.operation.getnodeimage;

import com.bratavan.knime.nodes.ExtensionResponseMapper;
import com.bratavan.knime.nodes.HttpRequestNodeParameters;
import com.bratavan.knime.nodes.NodeParametersUtils;
import com.bratavan.knime.nodes.ResponseMapper;
import com.bratavan.knime.nodes.SimpleResponseMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.persistence.Persistor;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.updates.util.BooleanReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;
import org.knime.node.parameters.widget.choices.StringChoicesProvider;
import org.knime.node.parameters.widget.number.NumberInputWidget;
import org.knime.node.parameters.widget.number.NumberInputWidgetValidation;
import org.knime.node.parameters.widget.text.TextInputWidget;
import org.knime.node.parameters.widget.text.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

@SuppressWarnings("restriction")
final class GetNodeImageNodeParameters implements HttpRequestNodeParameters {

    private static final class ResponseTypeChoicesProvider implements StringChoicesProvider {

        @Override
        public List<String> choices(final NodeParametersInput context) {
            // Arrays.stream(...).toList() gives an unmodifiable copy, so callers cannot alter the
            // offered response types.
            return Arrays.stream(RESPONSE_TYPE_VALUES).toList();
        }

    }

    private static final class ExecutionStateChoicesProvider implements StringChoicesProvider {

        @Override
        public List<String> choices(final NodeParametersInput context) {
            // Arrays.asList is a fixed-size view backed by EXECUTION_STATE_VALUES, so the dropdown
            // order is the array order.
            return Arrays.asList(EXECUTION_STATE_VALUES);
        }

    }

    @Widget( //
            title = "Set KNIME Version", //
            description = "Enable to set the optional field <b>KNIME Version</b>")
    @ValueReference(KnimeVersionEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean knimeVersionEnabled = false;

    /**
     * Marker type only; the Effect on knimeVersion names it, which ties the version field's
     * visibility to knimeVersionEnabled.
     */
    private static final class KnimeVersionEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "KNIME Version", //
            description = """
                    KNIME version following <tt>major.minor</tt> format.
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = KnimeVersionEnabledRef.class, type = Effect.EffectType.SHOW)
    String knimeVersion = "5.5";

    @Widget( //
            title = "Set Execution State", //
            description = "Enable to set the optional field <b>Execution State</b>")
    @ValueReference(ExecutionStateEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean executionStateEnabled = false;

    private static final class ExecutionStateEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Execution State", //
            description = """
                    The state of the traffic lights shown below the node. If unset, no traffic lights are shown.
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = ExecutionStateEnabledRef.class, type = Effect.EffectType.SHOW)
    @ChoicesProvider(ExecutionStateChoicesProvider.class)
    String executionState = EXECUTION_STATE_VALUES[0];
    private static final String[] EXECUTION_STATE_VALUES = new String[]{"red", "yellow", "green"};

    @Widget( //
            title = "Set Add Node Name", //
            description = "Enable to set the optional field <b>Add Node Name</b>")
    @ValueReference(AddNodeNameEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean addNodeNameEnabled = false;

    private static final class AddNodeNameEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Add Node Name", //
            description = """
                    Enable to show the node name. Make sure to set approriate <tt>canvasWidth</tt> and <tt>canvasHeight</tt> so that the node name can be fully displayed.
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = AddNodeNameEnabledRef.class, type = Effect.EffectType.SHOW)
    @ChoicesProvider(NodeParametersUtils.BooleanChoicesProvider.class)
    @Persistor(AddNodeNamePersistor.class)
    String addNodeName = "false";

    /**
     * Only supplies the config key "addNodeName"; how the value is read and written is left to the
     * BooleanChoicesPersistor base class.
     */
    private static final class AddNodeNamePersistor extends NodeParametersUtils.BooleanChoicesPersistor {
        static final String CONFIG_KEY = "addNodeName";

        @Override
        public String getConfigKey() {
            return CONFIG_KEY;
        }
    }

    @Widget( //
            title = "Set Width", //
            description = "Enable to set the optional field <b>Width</b>")
    @ValueReference(WidthEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean widthEnabled = false;

    private static final class WidthEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Width", //
            description = """
                    Width of the generated image (only when type is <tt>png</tt>)
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = WidthEnabledRef.class, type = Effect.EffectType.SHOW)
    @NumberInputWidget(minValidation = WidthMinValidation.class)
    int width = 0;

    /**
     * Lower bound for width. Height, canvas width and canvas height repeat the same pattern with
     * their own classes.
     */
    private static final class WidthMinValidation extends NumberInputWidgetValidation.MinValidation {
        @Override
        public double getMin() {
            return 0;
        }
    }

    @Widget( //
            title = "Set Height", //
            description = "Enable to set the optional field <b>Height</b>")
    @ValueReference(HeightEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean heightEnabled = false;

    private static final class HeightEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Height", //
            description = """
                    Height of the generated image (only when type is <tt>png</tt>)
                    """
    )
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

    @Widget( //
            title = "Set Canvas Width", //
            description = "Enable to set the optional field <b>Canvas Width</b>")
    @ValueReference(CanvasWidthEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean canvasWidthEnabled = false;

    private static final class CanvasWidthEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Canvas Width", //
            description = """
                    Width of the canvas in pixels. If unset, the canvas size will be sufficient to show the entire node (but not necessarily the node name).
                    """
    )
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

    @Widget( //
            title = "Set Canvas Height", //
            description = "Enable to set the optional field <b>Canvas Height</b>")
    @ValueReference(CanvasHeightEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean canvasHeightEnabled = false;

    private static final class CanvasHeightEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Canvas Height", //
            description = """
                    Height of the canvas in pixels. If unset, the canvas size will be sufficient to show the entire node (but not necessarily the node name).
                    """
    )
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

    @Widget( //
            title = "Set Background Color", //
            description = "Enable to set the optional field <b>Background Color</b>")
    @ValueReference(BackgroundColorEnabledRef.class)
    @Migrate(loadDefaultIfAbsent = true)
    boolean backgroundColorEnabled = false;

    private static final class BackgroundColorEnabledRef implements BooleanReference {
    }

    @Widget( //
            title = "Background Color", //
            description = """
                    Background color of the canvas. You can use HTML color names such as <tt>white</tt> or hex codes such as <tt>#fff</tt>. If unset, the background color will be transparent.
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @Effect(predicate = BackgroundColorEnabledRef.class, type = Effect.EffectType.SHOW)
    String backgroundColor = null;

    @Widget( //
            title = "BrataVan ID", //
            description = """
                    Unique node (factory) identifier
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String brataVanId = "ws.palladian.nodes.retrieval.parser.HtmlParserNodeFactory";

    /**
     * These are the only response types the dialog offers, and RESPONSE_TYPE_DEFAULT_VALUE is one
     * of them.
     */
    private static final String[] RESPONSE_TYPE_VALUES = new String[]{"image/png", "image/svg+xml"};
    private static final String RESPONSE_TYPE_DEFAULT_VALUE = "image/png";

    @Widget( //
            title = "Response Type", //
            description = """
                    Specify the response type. The following response types are available:
                    <ul>
                    \t<li><tt>image/png</tt> \u2013 </li>
                    \t<li><tt>image/svg+xml</tt> \u2013 </li>
                    </ul>
                    """
    )
    @Migrate(loadDefaultIfAbsent = true)
    @ChoicesProvider(ResponseTypeChoicesProvider.class)
    String responseType = RESPONSE_TYPE_DEFAULT_VALUE;

    @Widget( //
            title = "Result Format", //
            description = """
                    <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
                    <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
                    <ul>
                    \t<li><b>body:</b> Response body</li>
                    \t<li><b>status:</b> HTTP status code</li>
                    </ul>
                    """
    )
    @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    @ChoicesProvider(GetNodeImageNodeParametersResponseMapperChoicesProvider.class)
    String resultFormat = MAPPERS.get(0).identifier();

    /**
     * Shared by all instances and filled only in the static block below. Both the choices provider
     * and getRequestParams read this one list.
     */
    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();

    // Built-in raw mapper plus extension mappers for this operation, ordered by priority
    static {
        // The built-in mapper behind "Raw Response". It is added first so that, after the stable
        // sort, it stays ahead of extension mappers of equal priority.
        MAPPERS.add(new SimpleResponseMapper.Builder() //
                .withBody() //
                .build());
        // The id must match the operation id "getNodeImage", or no extension mappers are found.
        MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getNodeImage"));
        // List.sort is stable and the order is ascending by priority(). A lower priority value
        // moves to the front and becomes the default Result Format, while equal values keep their
        // insertion order.
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }

    /**
     * Returns the shared list itself, so the choices shown and the mapper later picked come from
     * the same entries.
     */
    private static final class GetNodeImageNodeParametersResponseMapperChoicesProvider extends
            NodeParametersUtils.ResponseMapperChoicesProvider {
        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }
    }

    @Override
    public void validate() throws InvalidSettingsException {
        if (brataVanId == null || brataVanId.isEmpty()) {
            throw new InvalidSettingsException("Value for “BrataVan ID” is required.");
        }
        if (resultFormat == null || resultFormat.isEmpty()) {
            throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

    @Override
    public HttpRequestParams getRequestParams() {
        final HttpRequestParams.Builder builder = new HttpRequestParams.Builder();

        builder.setMethod("GET");
        builder.setPath("/api/nodes/{brataVanId}/image");

        // The path parameter name must match the {brataVanId} placeholder in the path set above.
        // validate() rejects a null or empty value before the request is built.
        builder.addParam(new Param(ParamType.PATH, "brataVanId", brataVanId));

        // Each query parameter follows the same rule: a disabled toggle leaves the parameter out
        // entirely, even if its value field holds a non-default value.
        if (knimeVersionEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "knimeVersion", knimeVersion));
        }
        if (executionStateEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "executionState", executionState));
        }
        if (addNodeNameEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "addNodeName", addNodeName));
        }
        if (widthEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "width", width));
        }
        if (heightEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "height", height));
        }
        if (canvasWidthEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "canvasWidth", canvasWidth));
        }
        if (canvasHeightEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "canvasHeight", canvasHeight));
        }
        if (backgroundColorEnabled) {
            builder.addParam(new Param(ParamType.QUERY, "backgroundColor", backgroundColor));
        }

        // A GET request carries no body, so the body type is NONE.
        builder.setBodyType(BodyType.NONE);

        builder.setResponseType(responseType);

        // The mapper is chosen by matching resultFormat against identifiers in MAPPERS, the same
        // list the dialog offered.
        builder.pickResponseMapper(MAPPERS, resultFormat);

        return builder.build();
    }

}
