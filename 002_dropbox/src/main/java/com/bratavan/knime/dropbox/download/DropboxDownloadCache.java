/*
 * Keeps a local cache of remote files under a directory in the user's home, named by content hash,
 * and serves downloads from it. Each request first fetches the remote metadata. If a cached file
 * with that hash exists and re-hashes to the same value, it is copied to the target. Otherwise the
 * file is downloaded into a temporary ".downloading" file, moved into the cache and then copied.
 * After each fresh download the cache is pruned, oldest modification time first, until it fits the
 * size set in the plugin preferences, so cache file modification times act as last-use stamps.
 */
package com.bratavan.knime.dropbox.download;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.bratavan.knime.dropbox.Activator;
import com.bratavan.knime.dropbox.CancelledExecutionRuntimeException;
import com.bratavan.knime.dropbox.DropboxPreferencePage;
import com.bratavan.knime.dropbox.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;

public final class DropboxDownloadCache {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DropboxDownloadCache.class);

    public static final String CACHE_DIR_NAME = ".dropboxKnimeNodesCache";
    /**
     * Shared by every caller in the JVM; each download call creates it if it does not exist.
     */
    private static final Path CACHE_DIR_PATH = Paths.get(System.getProperty("user.home"), CACHE_DIR_NAME);
    /**
     * Marks in-progress downloads so that pruning skips them, and so that a complete cache entry
     * appears only after the move.
     */
    private static final String DOWNLOAD_FILE_EXTENSION = ".downloading";

    public static final class CacheResult {
        public final File file;
        public final FileMetadata meta;

        CacheResult(File file, FileMetadata meta) {
            this.file = file;
            this.meta = meta;
        }
    }

    /**
     * Get the last download for the given remote path from the cache, or download the file if not in cache.
     * <p>
     * The returned file gets a last modified time stamp from meta.getClientModified().
     *
     * @param client The logged-in DbxClient.
     * @param path The remote path to download.
     * @param target The directory of the target file, or a URL.
     * @return The CacheResult.
     */
    public static CacheResult getFromCacheOrDownload(DbxClientV2 client, String path, String target,
                                                   ExecutionContext exec)
            throws DbxException, IOException, CanceledExecutionException {
        Files.createDirectories(CACHE_DIR_PATH);
        // The path must name a file, because metadata for a folder would fail this cast.
        FileMetadata metadata = (FileMetadata) client.files().getMetadata(path);
        String remoteHash = metadata.getContentHash();

        File targetDirectory = Utils.getFileFromUrlOrPath(target);
        // Entries are keyed only by content hash, so identical content under different remote
        // paths shares one cache entry.
        Path cachedFile = Paths.get(CACHE_DIR_PATH.toString(), remoteHash);
        // The local copy takes the remote file name inside the target directory and overwrites any
        // file already there.
        Path resultFile = Paths.get(targetDirectory.toPath().toString(), metadata.getName());

        if(Files.exists(cachedFile)) {
            LOGGER.infoWithFormat("Cache hit for %s", remoteHash);
            // Re-hashing catches a truncated or altered entry. On a mismatch, control falls
            // through to a new download, whose move replaces the entry.
            String cachedHash = dropboxHash(cachedFile);
            if(remoteHash.equals(cachedHash)) {
                Files.copy(cachedFile, resultFile, StandardCopyOption.REPLACE_EXISTING);
                // "unprune" by changing the modification date
                Files.setLastModifiedTime(cachedFile, FileTime.from(Instant.now()));
                // The target copy gets the remote client-modified time, while the cache entry
                // keeps the current time so pruning treats it as recently used.
                Files.setLastModifiedTime(resultFile, FileTime.fromMillis(metadata.getClientModified().getTime()));
                return new CacheResult(resultFile.toFile(), metadata);
            } else {
                LOGGER.debugWithFormat("Hashes do not match; expected %s, got %s", remoteHash, cachedHash);
            }
        }

        // if we have not returned already, download the file to the destination
        DbxDownloader<FileMetadata> downloader = client.files().download(path);
        // The total size drives the progress fraction; for example, 25,000,000 of 100,000,000
        // bytes written gives 0.25.
        long totalBytes = downloader.getResult().getSize();
        Path downloadFile = Paths.get(CACHE_DIR_PATH.toString(), remoteHash + DOWNLOAD_FILE_EXTENSION);
        try (OutputStream out = new FileOutputStream(downloadFile.toFile())) {
            metadata = (FileMetadata) downloader.download(out,
                    (bytesWritten) -> {
                        try {
                            exec.checkCanceled();
                        } catch (CanceledExecutionException e) {
                            throw new CancelledExecutionRuntimeException(e);
                        }
                        exec.setProgress((double) bytesWritten / totalBytes, () ->
                                "Downloaded " + Utils.humanReadableByteCountSI(bytesWritten)
                                        + " / " + Utils.humanReadableByteCountSI(totalBytes));
                    });
        } catch (DbxException | IOException | RuntimeException e) {
            // a cancelled or failed download leaves no partial file, which pruning would never remove
            Files.deleteIfExists(downloadFile);
            throw e;
        }
        // REPLACE_EXISTING lets a fresh download overwrite an entry whose hash check failed.
        Files.move(downloadFile, cachedFile, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(cachedFile, resultFile, StandardCopyOption.REPLACE_EXISTING);
        Files.setLastModifiedTime(resultFile, FileTime.fromMillis(metadata.getClientModified().getTime()));
        LOGGER.infoWithFormat("Downloaded file: %s", metadata);
        // The result file is a copy outside the cache, so the returned file remains even if
        // pruning removes the new entry.
        pruneCache(exec);
        return new CacheResult(resultFile.toFile(), metadata);
    }

    /**
     * Streams the file through the content hasher in 1 KB chunks and returns the digest as hex,
     * for comparison with the remote hash string.
     */
    private static String dropboxHash(Path file) throws IOException {
        MessageDigest hasher = new Utils.DropboxContentHasher();
        byte[] buf = new byte[1024];
        InputStream in = new FileInputStream(file.toFile());
        try {
            while (true) {
                int n = in.read(buf);
                if (n < 0) break;
                hasher.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return Utils.hex(hasher.digest());
    }

    /**
     * Lists regular cache files other than in-progress downloads, sorted oldest modification time
     * first. It then deletes from the front until the summed size is at most the limit or no files
     * remain. Example with a 100 MB limit and files of 60, 50 and 30 MB, oldest first: 140 MB
     * exceeds the limit, deleting the 60 MB file leaves 80 MB, and pruning stops.
     */
    public static void pruneCache(ExecutionMonitor exec) throws IOException, CanceledExecutionException {

        List<Path> filesInCache;
        try (Stream<Path> listing = Files.list(DropboxDownloadCache.CACHE_DIR_PATH)) {
            filesInCache = listing
                .filter((p) -> Files.isRegularFile(p))
                .filter((p) -> !p.getFileName().toString().endsWith(DropboxDownloadCache.DOWNLOAD_FILE_EXTENSION))
                .sorted(Comparator.comparing((p) -> p.toFile().lastModified()))
                .collect(Collectors.toList());
        }

        long maxCacheSize = getMaxCacheSizeBytes();
        Long currentCacheSize = filesInCache.stream().collect(Collectors.summingLong((p) -> p.toFile().length()));
        while(currentCacheSize > maxCacheSize && !filesInCache.isEmpty()) {
            exec.setMessage("Pruning cache " + Utils.humanReadableByteCountSI(currentCacheSize));
            // Checked once per file, so a long prune can be cancelled between deletions.
            exec.checkCanceled();
            Path oldestFile = filesInCache.remove(0);
            long oldestFileSize = oldestFile.toFile().length();
            try {
                Files.delete(oldestFile);
                LOGGER.debugWithFormat("Deleted %s (%s bytes)", oldestFile, Utils.humanReadableByteCountSI(oldestFileSize));
                currentCacheSize -= oldestFileSize;
            } catch (IOException e) {
                // A file that cannot be deleted is skipped and its size stays counted, so the loop
                // moves on to the next oldest file.
                LOGGER.debugWithFormat("Could not delete %s (%s bytes): %s", oldestFile, Utils.humanReadableByteCountSI(oldestFileSize), e);
            }
        }
        LOGGER.debugWithFormat("Size of cache is %s -- no further pruning needed", Utils.humanReadableByteCountSI(currentCacheSize));
    }

    private static long getMaxCacheSizeBytes() {
        // Decimal megabytes: a preference of 500 yields 500,000,000 bytes, and 0 makes pruning
        // remove every listed file.
        IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
        // preference value is in megabytes
        return prefStore.getLong(DropboxPreferencePage.CACHE_SIZE_MB_KEY) * 1000L * 1000L;
    }

    private DropboxDownloadCache() {
        // utility class
    }
}
