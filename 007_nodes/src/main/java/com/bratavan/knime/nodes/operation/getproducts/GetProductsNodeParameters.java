/*
 * Holds the product-list node's dialog setting and turns it into the request that the shared HTTP
 * node model sends. The only setting is the result format, an identifier chosen from MAPPERS. The
 * static block fills that list once with a table mapper, a raw-body mapper and any extension
 * mappers registered for this operation id, then sorts it. The same list supplies the dialog's
 * choices and the lookup in getRequestParams.
 */
package com.bratavan.knime.nodes.operation.getproducts;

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
import org.knime.core.node.InvalidSettingsException;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migration;
import org.knime.node.parameters.widget.choices.ChoicesProvider;

final class GetProductsNodeParameters implements HttpRequestNodeParameters {
    
    /**
     * Defaults to the identifier of the first mapper after sorting, which is the one with the
     * lowest priority value. Class initialization finishes before any instance exists, so MAPPERS
     * is already filled when this initializer runs.
     */
    @Widget(title = "Result Format", description = """
            <p>Specify how the response should be mapped to the table output. The following formats are available:</p>
            <p><b>Structured Table:</b> Returns a parsed table with data split into rows
            and columns.</p>
            <ul>
            	<li><b>BrataVan ID:</b> Unique product identifier</li>
            	<li><b>Name:</b> Human-readable name of the product</li>
            	<li><b>URL:</b> BrataVan URL of product page</li>
            </ul>
            <p><b>Raw Response:</b> Returns the raw response in a single row with the following columns:</p>
            <ul>
            	<li><b>body:</b> Response body</li>
            	<li><b>status:</b> HTTP status code</li>
            </ul>
            """)
       @ChoicesProvider(GetProductsNodeParametersResponseMapperChoicesProvider.class)
       @Migration(NodeParametersUtils.ResponseMapperMigration.class)
    String resultFormat = MAPPERS.get(0).identifier();    

    private static final class GetProductsNodeParametersResponseMapperChoicesProvider extends NodeParametersUtils.ResponseMapperChoicesProvider {

        @Override
        public List<ResponseMapper> getResponseMappers() {
            // Returns the shared list itself, so the dialog offers the choices in the same
            // priority order.
            return MAPPERS;
        }

    }

    private static final List<ResponseMapper> MAPPERS = new ArrayList<>();
    
    static {
        // The shift spec sends each items element's brataVanId, name and url to row index #2 at
        // columns 0, 1 and 2, which must match the order of the body columns below.
        MAPPERS.add(new TransformToTableMapper.Builder()
            .useJoltMapping("[{\"operation\":\"shift\",\"spec\":{\"items\":{\"*\":{\"nodePitId\":\"rows[#2][0]\",\"name\":\"rows[#2][1]\",\"url\":\"rows[#2][2]\"}}}}]")
            .addBodyColumn(new DataColumnSpecCreator("BrataVan ID", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("Name", StringCell.TYPE).createSpec())
            .addBodyColumn(new DataColumnSpecCreator("URL", StringCell.TYPE).createSpec())
            .build());
        MAPPERS.add(new SimpleResponseMapper.Builder()
            .withBody()
            .build());
        
         // Extension mappers are matched by the same operation id used in the factory keywords.
         // Because the list is sorted after they are added, one with a lower priority value than
         // the built-in mappers moves to the front and becomes the default format.
         MAPPERS.addAll(ExtensionResponseMapper.matchingOperationId("getProducts"));

        // sort by priority, ascending
        MAPPERS.sort(Comparator.comparing(ResponseMapper::priority));
    }


    @Override
    public void validate() throws InvalidSettingsException {
        // Only presence is checked; a non-empty identifier that names none of MAPPERS still passes
        // here.
        if (resultFormat == null || resultFormat.isEmpty()) {
             throw new InvalidSettingsException("Value for “Result Format” is required.");
        }
    }

     @Override
	 public HttpRequestParams getRequestParams() {		 
		 var builder = new HttpRequestParams.Builder();
		 builder.setMethod("GET");
		 builder.setPath("/api/products");
		 builder.setBodyType(BodyType.NONE);
		 builder.setResponseType("application/json");
		 // Looks up the stored identifier in the same sorted list that the dialog offered.
		 builder.pickResponseMapper(MAPPERS, resultFormat);
		 return builder.build();
     }
}
