/*
 * Uploads one local file into a Dropbox folder, using the client carried by the incoming connector
 * port. It then emits a one-row table describing the remote file and passes the connector through
 * unchanged. execute picks a single-request upload when the file fits in one chunk. Otherwise it
 * uses a session upload of start, appends and finish, retrying on server throttling, network
 * errors and offset mismatches. progress reports completion to the execution context and turns a
 * cancel into a runtime exception, so SDK progress callbacks can abort a transfer. The settings
 * models come from static factories shared with the dialog, so both sides use the same keys and
 * defaults.
 */
package com.bratavan.knime.dropbox.upload;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionAppendErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.bratavan.knime.dropbox.CancelledExecutionRuntimeException;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.Utils;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelLong;
import org.knime.core.node.defaultnodesettings.SettingsModelLongBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of the Dropbox upload node.
 *
 */
class DropboxUploadNodeModel extends NodeModel {

    /** The logger instance. */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(DropboxUploadNodeModel.class);

    /**
     * Also used by the dialog to attach a string flow variable to the remote folder path.
     */
    static final String CFGKEY_PATH = "path";

    /**
     * Besides being a settings key, this names the extra output column that holds the local file's
     * absolute path.
     */
    static final String CFGKEY_LOCAL_FILE = "localFile";

    private static final String CFGKEY_CHUNK_SIZE = "chunkSize";

    private static final String CFGKEY_ALL_PROPERTIES = "allProperties";

    /**
     * Chunk sizes are stored in kilobytes, and execute multiplies them by 1024. So the default of
     * 8192 means 8,388,608 bytes per request.
     */
    private static final long DEFAULT_CHUNK_SIZE = 8192;

    private static final long MIN_CHUNK_SIZE = 512;

    /**
     * 50 * 1024 kB is 50 MiB, the upper bound for one chunk. The lower bound is 512 kB.
     */
    private static final long MAX_CHUNK_SIZE = 50 * 1024;

    /**
     * Bounds the passes through the chunked-upload loop. Each recoverable failure consumes one
     * pass, including the first attempt.
     */
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    static SettingsModelString createSettingsModelRemoteDirectoryPath() {
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    static SettingsModelString createSettingsModelLocalFile() {
        return new SettingsModelString(CFGKEY_LOCAL_FILE, "");
    }

    static SettingsModelLong createSettingsModelChunkSize() {
        // The bounded model keeps the kilobyte value between MIN_CHUNK_SIZE and MAX_CHUNK_SIZE.
        return new SettingsModelLongBounded(CFGKEY_CHUNK_SIZE, DEFAULT_CHUNK_SIZE, MIN_CHUNK_SIZE, MAX_CHUNK_SIZE);
    }

    static SettingsModelBoolean createSettingsModelAllProperties() {
        return new SettingsModelBoolean(CFGKEY_ALL_PROPERTIES, false);
    }

    private final SettingsModelString settingsModelRemoteDirectory = createSettingsModelRemoteDirectoryPath();

    private final SettingsModelString settingsModelLocalFile = createSettingsModelLocalFile();

    private final SettingsModelLong settingsModelChunkSizeKb = createSettingsModelChunkSize();

    private final SettingsModelBoolean settingsModelAllProperties = createSettingsModelAllProperties();

    /**
     * Constructor for the node model.
     */
    protected DropboxUploadNodeModel() {
        // One connector input. The outputs are the result table and the same connector, so
        // downstream Dropbox nodes can be chained.
        super(new PortType[]{DropboxConnectorPortObject.TYPE},
                new PortType[]{BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];

        DbxClientV2 client = connector.getSpec().getClient();

        String path = settingsModelRemoteDirectory.getStringValue();

        File file = Utils.getFileFromUrlOrPath(settingsModelLocalFile.getStringValue());

        // With the default empty folder setting, a file named a.csv goes to "/a.csv".
        String fullPath = path + "/" + file.getName();
        long chunkSizeBytes = settingsModelChunkSizeKb.getLongValue() * 1024;
        FileMetadata metadata;
        // With the default chunk size, a file of exactly 8,388,608 bytes is sent in one request,
        // and one byte more switches to chunked upload. So chunkedUploadFile's size >= chunkSize
        // precondition always holds here.
        if (file.length() <= chunkSizeBytes) {
            LOGGER.debugWithFormat("%s bytes: Using normal upload", file.length());
            metadata = uploadFile(client, file, fullPath, exec);
        } else {
            LOGGER.debugWithFormat("%s bytes: Using chunked upload", file.length());
            metadata = chunkedUploadFile(client, file, fullPath, chunkSizeBytes, exec);
        }
        LOGGER.infoWithFormat("Uploaded file: %s", metadata);

        // create output table
        BufferedDataContainer container = exec.createDataContainer(createSpec());

        // Cell order must match createSpec: the mapper's metadata columns first, then the local
        // path column.
        List<DataCell> cells = new ArrayList<>();
        cells.addAll(getMapper().map(metadata));
        cells.add(Utils.createStringOrMissing(file.getAbsolutePath()));
        // Only one file is uploaded per execution, so the table has exactly one row.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), cells));
        container.close();
        BufferedDataTable outTable = container.getTable();
        return new PortObject[]{outTable, connector};
    }

    /**
     * The columns depend on the all-properties setting through getMapper. Configure and execute
     * both build the spec here, so they agree for the same settings.
     */
    private DataTableSpec createSpec() {
        return new DataTableSpecCreator(getMapper().getSpec())
                .addColumns(new DataColumnSpecCreator(CFGKEY_LOCAL_FILE, StringCell.TYPE).createSpec())
                .createSpec();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // The connector spec is passed through unchanged to the second output.
        return new PortObjectSpec[]{createSpec(), inSpecs[0]};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        this.settingsModelRemoteDirectory.saveSettingsTo(settings);
        this.settingsModelLocalFile.saveSettingsTo(settings);
        this.settingsModelChunkSizeKb.saveSettingsTo(settings);
        this.settingsModelAllProperties.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelRemoteDirectory.validateSettings(settings);
        this.settingsModelLocalFile.validateSettings(settings);
        this.settingsModelChunkSizeKb.validateSettings(settings);
        this.settingsModelAllProperties.validateSettings(settings);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelRemoteDirectory.loadSettingsFrom(settings);
        this.settingsModelLocalFile.loadSettingsFrom(settings);
        this.settingsModelChunkSizeKb.loadSettingsFrom(settings);
        this.settingsModelAllProperties.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {

    }

    private MetadataMapper getMapper() {
        boolean all = settingsModelAllProperties.getBooleanValue();
        // Both branches return a shared mapper constant. The choice decides which metadata columns
        // appear.
        return all ? MetadataMapper.ALL : MetadataMapper.DEFAULT;
    }

    /**
     * Uploads a file in a single request.
     *
     * @param dbxClient Dropbox user to use for the request
     * @param localFile The source file to upload
     * @param dropboxPath The destination path for the file in Dropbox
     * @return Metadata of the remote file
     * @throws DbxException Dropbox error
     * @throws IOException IO error
     */
    private static FileMetadata uploadFile(DbxClientV2 dbxClient, File localFile, String dropboxPath, ExecutionContext exec)
            throws DbxException, IOException {
        // The stream is closed by try-with-resources even when the upload fails. WriteMode.ADD
        // does not overwrite an existing file at the target path. The local modification time is
        // sent as the remote client-modified time.
        try (InputStream in = new FileInputStream(localFile)) {
            return dbxClient.files().uploadBuilder(dropboxPath)
                    .withMode(WriteMode.ADD)
                    .withClientModified(new Date(localFile.lastModified()))
                    .uploadAndFinish(in, b -> progress(b, localFile.length(), exec));
        }
    }

    /**
     * Uploads large files to Dropbox in chunks.
     *
     * @param dbxClient   Dropbox user to use for the request
     * @param localFile   The source file to upload
     * @param dropboxPath The destination path for the file in Dropbox
     * @return Metadata of the remote file
     * @throws DbxException Dropbox error
     * @throws IOException  IO error
     */
    private static FileMetadata chunkedUploadFile(DbxClientV2 dbxClient, File localFile, String dropboxPath,
                                                  final long chunkSize, ExecutionContext exec)
            throws DbxException, IOException {
        final long size = localFile.length();

        // assert our file is at least the chunk upload size; the chunked upload below relies on this
        if (size < chunkSize) {
            // Only reachable by direct misuse, since execute routes files no larger than one chunk
            // to uploadFile.
            throw new IllegalArgumentException("File too small, use upload() instead.");
        }

        // Byte offset the server has confirmed for the session. Each attempt skips the stream to
        // this offset, and server error responses realign it.
        long uploaded = 0L;
        DbxException thrown = null;
        // ProgressListener now reports the upload progress for the
        // currently executing upload.
        IOUtil.ProgressListener progressListener = new IOUtil.ProgressListener() {
            // Running total of full chunks already sent. It is added to the per-request byte
            // count, so progress covers the whole file rather than only the current chunk.
            long uploadedBytes = 0L;

            @Override
            public void onProgress(long bytesSinceCall) {
                progress(bytesSinceCall + uploadedBytes, size, exec);

                // a completed chunk is added to the bytes reported for later chunks
                if (bytesSinceCall == chunkSize) {
                    uploadedBytes += chunkSize;
                }
            }
        };

        String sessionId = null;

        for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
            if (i > 0) {
                LOGGER.infoWithFormat("Retrying chunked upload (%d / %d attempts)", i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
            }

            // The file is reopened on each attempt because a failed request may have consumed an
            // unknown part of the previous stream.
            try (InputStream in = new FileInputStream(localFile)) {
                // (1) start()
                in.skip(uploaded);

                // The session is started only once. Later attempts reuse its id and resume
                // appending from the confirmed offset.
                if (sessionId == null) { // ensures skip to working chunk upon failure
                    sessionId = dbxClient.files().uploadSessionStart()
                            .uploadAndFinish(in, chunkSize, progressListener)
                            .getSessionId();
                    uploaded += chunkSize;
                    progress(uploaded, size, exec);
                }

                // The cursor pairs the session with the offset at which the next bytes must land.
                // A mismatch is reported as an incorrect-offset error.
                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
                // (2) append()
                while ((size - uploaded) > chunkSize) {
                    LOGGER.debugWithFormat("Appending next chunk (uploaded %s / %s bytes)", uploaded, size);

                    dbxClient.files().uploadSessionAppendV2(cursor)
                            .uploadAndFinish(in, chunkSize, progressListener);
                    uploaded += chunkSize;
                    progress(uploaded, size, exec);
                    cursor = new UploadSessionCursor(sessionId, uploaded);
                }

                // Always between 1 and chunkSize, because the loop above stopped only when size -
                // uploaded <= chunkSize, and size > uploaded is guaranteed by the start step and
                // the loop condition.
                long remaining = size - uploaded;

                // (3) finish()
                CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
                        .withMode(WriteMode.ADD)
                        .withClientModified(new Date(localFile.lastModified()))
                        .build();

                // Sends the remaining bytes and commits the session to the target path in one
                // request. The returned metadata describes the new file.
                return dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                        .uploadAndFinish(in, remaining, progressListener);

            } catch (RetryException ex) {
                thrown = ex;
                // back off as requested by the server, then try again
                sleepQuietly(ex.getBackoffMillis());
                continue;
            } catch (NetworkIOException ex) {
                // Retried at once with the same offset and no delay.
                thrown = ex;
                // network issue with Dropbox (maybe a timeout?) try again
                continue;
            } catch (UploadSessionAppendErrorException ex) {
                // An append at a stale offset is realigned to the server's offset like a finish.
                if (ex.errorValue.isIncorrectOffset()) {
                    thrown = ex;
                    // The next attempt skips the reopened stream to the offset the server reports
                    // and builds its cursor from it.
                    uploaded = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                    continue;
                } else {
                    // Any other append error is not recoverable and ends the upload.
                    throw ex;
                }
            } catch (UploadSessionFinishErrorException ex) {
                if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    thrown = ex;
                    // server offset into the stream doesn't match our offset (uploaded). Seek to
                    // the expected offset according to the server and try again.
                    uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                    continue;
                } else {
                    // Some other error occurred, give up.
                    throw ex;
                }
            }
        }
        // thrown is set on every path that continues the loop, so it holds the last recoverable
        // error here.
        throw new IllegalStateException("Maxed out upload attempts to Dropbox. Most recent error: "
                + thrown.getMessage());
    }

    private static void progress(long uploaded, long size, ExecutionContext exec) {
        // Progress is the fraction of bytes sent. The message is built lazily through the
        // supplier.
        exec.setProgress((double) uploaded / size,
                () -> "Uploaded " + Utils.humanReadableByteCountSI(uploaded)
                        + " / " + Utils.humanReadableByteCountSI(size));
        try {
            // Runs inside SDK progress callbacks, which cannot throw the checked
            // CanceledExecutionException. It is wrapped in a runtime exception so it unwinds
            // through the upload call.
            exec.checkCanceled();
        } catch (CanceledExecutionException e) {
            // stop the upload
            throw new CancelledExecutionRuntimeException(e);
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // An interrupt during backoff ends the whole upload instead of retrying.
            throw new IllegalStateException("Error uploading to Dropbox: interrupted during backoff.");
        }
    }


}
