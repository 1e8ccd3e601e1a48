/*
 * Holds the version-list node's dialog settings and builds its GET request. Two optional filters,
 * architecture and operating system, each pair a Boolean switch with a text value. The switch
 * shows or hides the value field in the dialog and decides whether the value is sent as a query
 * parameter. The result format picks one entry of MAPPERS, which is filled and sorted once in the
 * static block and shared by the dialog choices and getRequestParams.
 */
package com.bratavan.knime.nodes.operation.getversions;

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
import org.knime.core.data.time.localdate.LocalDateCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.updates.Effect;
import org.knime.node.parameters.updates.ValueReference;
import org.knime.node.parameters.updates.util.BooleanReference;
import org.knime.node.parameters.widget.choices.ChoicesProvider;

final class GetVersionsNodeParameters implements HttpRequestNodeParameters {
    
    /**
     * While false, the Arch field is hidden and no arch query parameter is sent, whatever arch
     * holds. Settings saved without this key load the default false instead.
     */
    @Widget(title = "Set Arch", description = "Enable to set the optional field <b>Arch</b>")
       @ValueReference(ArchEnabledRef.class)
       @Migrate(loadDefaultIfAbsent = true)
    boolean archEnabled = false;
    
    /**
     * Memberless marker that links archEnabled to the Effect on arch.
     */
    private static final class ArchEnabledRef implements BooleanReference {} 
    
    /**
     * Sent as-is as the arch query value, but only while archEnabled is true.
     */
    @Widget(title = "Arch", description = "Filter by CPU architecture\n")
       @Migrate(loadDefaultIfAbsent = true)
       @Effect(predicate = ArchEnabledRef.class, type = Effect.EffectType.SHOW)
    String arch = "x86_64";
    
    
    /**
     * Works like archEnabled, but controls the os field and the os query parameter.
     */
    @Widget(title = "Set OS", description = "Enable to set the optional field <b>OS</b>")
       @ValueReference(OsEnabledRef.class)
       @Migrate(loadDefaultIfAbsent = true)
    boolean osEnabled = false;
    
    private static final class OsEnabledRef implements BooleanReference {} 
    
    @Widget(title = "OS", description = "Filter by operating system\n")
       @Migrate(loadDefaultIfAbsent = true)
       @Effect(predicate = OsEnabledRef.class, type = Effect.EffectType.SHOW)
    String os = "win32";

    
    /**
     * Defaults to the identifier of the first mapper after the ascending priority sort in the
     * static block.
     */
    @Widget(title = "Result Format", description = """
            <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
            <p><b>Structured Table:</b> Returns a parsed table with data split into rows
            and columns.</p>
            <ul>
            	<li><b>Version:</b> The version</li>
            	<li><b>URL:</b> Download link</li>
            	<li><b>Release Date:</b> Release date of this version</li>
            	<li><b>Arch:</b> CPU architecture</li>
            	<li><b>OS:</b> Operating system</li>
            	<li><b>MD5:</b> </li>
            </ul>
            <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
            <ul>
            	<li><b>body:</b> Response body</li>
            	<li><b>status:</b> HTTP status code</li>
            </ul>
            """)
       @ChoicesProvider(GetVersionsNodeParametersResponseMapperChoicesProvider.class)
       @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    String resultFormat = MAPPERS.get(0).identifier();    

    private static final class GetVersionsNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {

        @Override
        public List<ResponseMapper> getResponseMappers() {
            return MAPPERS;
        }

    }

    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
    
    static {
        // Each element of items becomes one row, so an items array of three elements yields three
        // rows. Its six fields land at indices 0 to 5, matching the order of the six body columns
        // below; changing either side alone moves values into the wrong columns. Release Date is
        // declared as a local date column rather than a string.
        MAPPERS.add(new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"version\":\"rows[#2][0]\",\"url\":\"rows[#2][1]\",\"releaseDate\":\"rows[#2][2]\",\"arch\":\"rows[#2][3]\",\"os\":\"rows[#2][4]\",\"md5\":\"rows[#2][5]\"}}}}]")
            .addBodyColumn(new DataColumnSpecCreator("Version", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Release Date", LocalDateCellFactory.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Arch", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("OS", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("MD5", StringCell.TYPE).createSpec())
            .build());
        MAPPERS.add(new SimpleResponseMapper.Builder()
            .withBody()
            .build());
        
         // Added before the sort, so an extension mapper with a lower priority value than the
         // built-in mappers becomes the default format.
         MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getVersions"));

        // sort by priority, ascending
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }


    @Override
    public void validate() throws InvalidSettingsException {
        // Only presence is checked; whether the identifier names a mapper is not checked here.
        if (resultFormat == null || resultFormat.isEmpty()) {
             throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

     @Override
	 public HttpRequestParams getRequestParams() {		 
		 var builder = new HttpRequestParams.Builder();
		 builder.setMethod("GET");
		 builder.setPath("/api/versions");
		 // For example, archEnabled true with arch x86_64 and osEnabled false yields GET
		 // /api/versions with the single query parameter arch=x86_64. With both switches off, no
		 // query parameters are added.
		 if (archEnabled) {
			 builder.addParam(new Param(ParamType.QUERY, "arch", arch));
		 }
		 if (osEnabled) {
			 builder.addParam(new Param(ParamType.QUERY, "os", os));
		 }
		 builder.setBodyType(BodyType.NONE);
		 builder.setResponseType("application/json");
		 // Resolves the stored identifier against the same sorted list the dialog offered.
		 builder.pickResponseMapper(MAPPERS, resultFormat);
		 return builder.build();
     }
}
