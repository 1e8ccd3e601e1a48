/*
 * Turns a JSON response body into a multi-row KNIME table by running a Jolt transformation and
 * reading its output as a list of rows. The Builder gathers the Jolt spec text and the ordered
 * output columns, each flagged as binary or not. The constructor compiles the spec once into a
 * Chainr, which every getTable call reuses. getTable parses the body, transforms it and binds the
 * result to MappingSpec. It then turns each value into a cell, position by position, using the
 * factory of the matching column. The output layout depends only on the configured columns.
 */
package com.bratavan.knime.nodes;

import com.bazaarvoice.jolt.Chainr;
import com.bazaarvoice.jolt.chainr.ChainrBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

public final class TransformToTableMapper implements ResponseMapper {

    public static final class Builder {

        private String joltMappingJson;

        private final List<DataColumnSpecEntry> colSpecs = new ArrayList<>();

        public Builder useJoltMapping(final String joltMappingJson) {
            this.joltMappingJson = joltMappingJson;
            return this;
        }

        /**
         * The order of these calls is the position order: the n-th value in each transformed row
         * fills the n-th added column.
         */
        public Builder addBodyColumn(final DataColumnSpec spec, final boolean isBinary) {
            colSpecs.add(new DataColumnSpecEntry(spec, isBinary));
            return this;
        }

        public Builder addBodyColumn(final DataColumnSpec spec) {
            return addBodyColumn(spec, false);
        }

        public TransformToTableMapper build() {
            return new TransformToTableMapper(this.joltMappingJson, this.colSpecs.toArray(DataColumnSpecEntry[]::new));
        }

    }

    private static final class DataColumnSpecEntry {

        final DataColumnSpec spec;

        /**
         * When true, the row value is read as Base64 text and decoded to bytes before it reaches
         * the column's stream factory.
         */
        final boolean isBinary;

        DataColumnSpecEntry(final DataColumnSpec spec, final boolean isBinary) {
            this.spec = spec;
            this.isBinary = isBinary;
        }

    }

    /**
     * Target shape of the Jolt output, such as {"rows": [["a", 1], ["b", null]]}, where each inner
     * list becomes one table row.
     */
    public static final class MappingSpec {

        public List<List<Object>> rows;

    }

    private final Chainr chainr;

    private final DataColumnSpecEntry[] colSpecs;

    private TransformToTableMapper(final String joltMappingJson, final DataColumnSpecEntry[] colSpecs) {
        // Jackson parses the spec into plain maps and lists, the form ChainrBuilder takes.
        // Malformed spec text fails here at construction as IllegalArgumentException from
        // parseJson.
        final Object jsonMappingSpec = parseJson(joltMappingJson, Object.class);
        this.chainr = new ChainrBuilder(jsonMappingSpec).build();
        this.colSpecs = colSpecs;
    }


    @Override
    public DataTableSpec getSpec(final String responseType) {
        // The response type has no influence on the output
        return getSpec();
    }

    @SuppressWarnings("unchecked")
    @Override
    public BufferedDataTable getTable(final ExecutionContext exec, final Response response, final String responseType) throws IOException {
        final var jsonObject = parseJson(response.body().string(), Object.class);
        final var transformed = this.chainr.transform(jsonObject);
        // The transformed object is written back to text and read again so that Jackson can bind
        // it to MappingSpec. Under Jackson's default settings, any top-level key other than "rows"
        // fails the binding, which surfaces as IllegalArgumentException.
        final var transformedString = stringifyJson(transformed);
        final MappingSpec mappingSpec = parseJson(transformedString, MappingSpec.class);

        final DataTableSpec outputSpec = getSpec();
        final BufferedDataContainer container = exec.createDataContainer(outputSpec);

        // Jackson returns null when the transformed output is JSON null; the table is then closed
        // with no rows.
        if (mappingSpec != null) {
            long idx = 0;
            for (final List<Object> row : mappingSpec.rows) {
                final List<DataCell> tableCells = new ArrayList<>();
                // The loop runs over the configured columns, not over the row. A shorter row is
                // padded with missing cells, and values past the last column are dropped; with
                // three columns, the row ["a"] gives "a", missing, missing.
                for (int cellIdx = 0; cellIdx < outputSpec.getNumColumns(); cellIdx++) {
                    final DataCell cell;

                    if (cellIdx >= row.size()) {
                        cell = DataType.getMissingCell();
                    } else {
                        final var value = row.get(cellIdx);
                        final DataColumnSpecEntry specEntry = this.colSpecs[cellIdx];
                        final DataType type = specEntry.spec.getType();

                        if (value == null) {
                            cell = DataType.getMissingCell();

                        } else if (specEntry.isBinary) {
                            // Text that is not valid Base64 makes the decoder throw
                            // IllegalArgumentException.
                            final byte[] bytes = Base64.getDecoder().decode(String.valueOf(value));
                            final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                            final DataCellFactory cellFactory = type.getCellFactory(exec).orElseThrow();
                            if (!(cellFactory instanceof final DataCellFactory.FromInputStream fs)) {
                                throw new IllegalStateException(cellFactory + " does not implement FromInputStream");
                            } else {
                                cell = fs.createCell(inputStream);
                            }

                        } else {

                            final String stringValue;
                            // Nested arrays and objects are written back as JSON text, so JSON or
                            // string columns receive valid JSON. Scalars go through
                            // String.valueOf, so 42 becomes "42" and true becomes "true" before
                            // the column factory parses them.
                            if (value instanceof List || value instanceof Map) {
                                stringValue = stringifyJson(value);
                            } else {
                                stringValue = String.valueOf(value);
                            }

                            final DataCellFactory cellFactory = type.getCellFactory(exec).orElseThrow();
                            if (!(cellFactory instanceof final DataCellFactory.FromString fs)) {
                                throw new IllegalStateException(cellFactory + " does not implement FromString");
                            } else {
                                cell = fs.createCell(stringValue);
                            }
                        }
                    }
                    tableCells.add(cell);
                }

                // Row keys come from a counter starting at 0, one per entry in rows, so the keys
                // follow the list order.
                final DataRow tableRow = new DefaultRow(
                        RowKey.createRowKey(idx++),
                        tableCells.toArray(DataCell[]::new));

                container.addRowToTable(tableRow);
            }
        }

        container.close();
        return container.getTable();
    }


    private DataTableSpec getSpec() {
        final DataTableSpecCreator specCreator = new DataTableSpecCreator();
        specCreator.addColumns(Arrays.stream(this.colSpecs)
                .map(spec -> spec.spec)
                .toArray(DataColumnSpec[]::new));
        return specCreator.createSpec();
    }

    private static <T> T parseJson(final String json, final Class<T> type) {
        try {
            // A new ObjectMapper is created on each call. JsonProcessingException covers both
            // malformed text and binding failures, and it is rethrown unchecked.
            return new ObjectMapper().readValue(json, type);
        } catch (final JsonProcessingException e) {
            throw new IllegalArgumentException("Could not parse JSON", e);
        }
    }

    private static String stringifyJson(final Object object) {
        try {
            return new ObjectMapper().writeValueAsString(object);
        } catch (final JsonProcessingException e) {
            throw new IllegalArgumentException("Could not stringify JSON", e);
        }
    }

    @Override
    public String label() {
        return "Structured Table";
    }

    @Override
    public String identifier() {
        return "table";
    }

    @Override
    public boolean supportsResponseType(final String responseType) {
        // Supports everything that's JSON
        return (responseType != null && responseType.endsWith("json"));
    }

}
