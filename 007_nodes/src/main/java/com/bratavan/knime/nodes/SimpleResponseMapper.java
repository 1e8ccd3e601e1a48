/*
 * Builds a one-row KNIME table from an HTTP response, holding an optional body cell, the status
 * code and a chosen set of response header values. The nested Builder collects header column specs
 * and the body flag, then hands them over as an array that getSpec and getTable share. getSpec
 * derives the column layout from the response media type. getTable creates its container from
 * getSpec, so it must append cells in the same order: body, then status, then headers.
 */
package com.bratavan.knime.nodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.Response;

import org.knime.base.data.xml.SvgCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.MissingCell;
import org.knime.core.data.blob.BinaryObjectDataCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.data.xml.XMLCellFactory;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

public final class SimpleResponseMapper implements ResponseMapper {

    public static final class Builder {

        private final List<DataColumnSpec> headerColSpecs = new ArrayList<>();

        /**
         * Stays false unless withBody() is called, so a default mapper emits only the status and
         * header columns.
         */
        private boolean withBody = false;

        public Builder addHeaderColumn(final DataColumnSpec spec) {
            headerColSpecs.add(spec);
            return this;
        }

        public Builder withBody() {
            this.withBody = true;
            return this;
        }

        public SimpleResponseMapper build() {
            // toArray copies the list into a new array, so columns added to the Builder after
            // build() do not reach a mapper that is already built.
            return new SimpleResponseMapper(headerColSpecs.toArray(DataColumnSpec[]::new), this.withBody);
        }

    }

    private final DataColumnSpec[] headerSpecs;

    private final boolean withBody;

    private SimpleResponseMapper(final DataColumnSpec[] headerSpecs, final boolean withBody) {
        this.headerSpecs = headerSpecs;
        this.withBody = withBody;
    }

    @Override
    public BufferedDataTable getTable(final ExecutionContext exec, final Response response, final String responseType) throws IOException {
        final List<DataCell> cells = new ArrayList<>();
        if (withBody) {
            final DataType bodyType = getKnimeDataType(responseType);
            // The body cell type is chosen from the media type, and its factory must read from a
            // stream; any other kind of factory ends the call with IllegalArgumentException.
            final DataCellFactory cellFactory = bodyType.getCellFactory(exec)
                    .orElseThrow(() -> new IllegalArgumentException("No cell factory"));

            if (!(cellFactory instanceof final DataCellFactory.FromInputStream fromStreamCellFactory)) {
                throw new IllegalArgumentException("Cell factory does not support FromInputStream");
            }

            // Only a declared length of 0 gives the missing cell; an unknown length, which OkHttp
            // reports as -1, still goes to the stream factory.
            if (response.body().contentLength() == 0) {
                cells.add(new MissingCell("Empty response body"));
            } else {
                cells.add(fromStreamCellFactory.createCell(response.body().byteStream()));
            }
        }
        cells.add(new IntCell(response.code()));
        for (final DataColumnSpec headerSpec : this.headerSpecs) {
            final DataCellFactory headerCellFactory = headerSpec.getType().getCellFactory(exec)
                    .orElseThrow(() -> new IllegalArgumentException("No cell factory"));
            if (!(headerCellFactory instanceof final DataCellFactory.FromString fromStringCellFactory)) {
                throw new IllegalArgumentException("Cell factory does not support FromString");
            }
            // Each header is looked up by its column name. An absent header yields a missing cell,
            // and a present value is parsed by the column type's string factory, so "42" becomes
            // an int cell in an int column.
            cells.add(Optional.ofNullable(response.header(headerSpec.getName())).map(fromStringCellFactory::createCell).orElse(
                    DataType.getMissingCell()));
        }

        final BufferedDataContainer container = exec.createDataContainer(getSpec(responseType));
        // Each call yields exactly one row, keyed "Result".
        container.addRowToTable(new DefaultRow("Result", cells));
        container.close();
        return container.getTable();
    }

    @Override
    public DataTableSpec getSpec(final String responseType) {
        final DataTableSpecCreator specCreator = new DataTableSpecCreator();

        if (this.withBody) {
            specCreator.addColumns(new DataColumnSpecCreator("body", getKnimeDataType(responseType))
                    .createSpec());
        }
        specCreator.addColumns(new DataColumnSpecCreator("status", IntCell.TYPE).createSpec());
        specCreator.addColumns(this.headerSpecs);
        return specCreator.createSpec();
    }

    /**
     * The checks run in order, so "image/svg+xml" must be tested before the general xml suffix or
     * it would become an XML cell. For example, "application/problem+json" gives JSON, "text/csv"
     * gives a string cell and "application/octet-stream" falls through to binary. A null media
     * type passes the two equality checks and then throws NullPointerException at endsWith.
     */
    private static DataType getKnimeDataType(final String mediaType) {
        if ("image/png".equals(mediaType)) {
            return PNGImageCellFactory.TYPE;
        } else if ("image/svg+xml".equals(mediaType)) {
            return SvgCellFactory.TYPE;
        } else if (mediaType.endsWith("xml")) {
            return XMLCellFactory.TYPE;
        } else if (mediaType.endsWith("json")) {
            return JSONCellFactory.TYPE;
        } else if (mediaType.startsWith("text/")) {
            return StringCell.StringCellFactory.TYPE;
        }
        return BinaryObjectDataCell.TYPE;
    }

    @Override
    public String label() {
        return "Raw Response";
    }

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public boolean supportsResponseType(final String responseType) {
        // Supports everything
        return true;
    }

    public static final String IDENTIFIER = "raw_response";

}
