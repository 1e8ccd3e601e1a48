package com.bratavan.knime.dropbox;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.util.FileUtil;

/**
 * Helpers shared by the Dropbox nodes: cells, the rules of Dropbox paths, local files and the content hash.
 */
public final class Utils {

	private Utils() {
	}

	public static DataCell createStringOrMissing(String value) {
		return value == null ? DataType.getMissingCell() : new StringCell(value);
	}

	/**
	 * A Dropbox path is empty (the root) or starts with "/" and does not end with "/".
	 */
	public static void validateDropboxPath(String path) throws InvalidSettingsException {
		if (path == null || path.isEmpty()) {
			return;
		}
		if (!path.startsWith("/")) {
			throw new InvalidSettingsException("The Dropbox path \"" + path + "\" must start with \"/\".");
		}
		if (path.endsWith("/")) {
			throw new InvalidSettingsException(
					"The Dropbox path \"" + path + "\" must not end with \"/\"; the root is the empty path.");
		}
	}

	/**
	 * As {@link #validateDropboxPath(String)}, but the root ("" or "/") is refused.
	 */
	public static void validateDropboxPathNotRoot(String path) throws InvalidSettingsException {
		if (path == null || path.isEmpty() || "/".equals(path)) {
			throw new InvalidSettingsException("Please choose a file or folder; the root cannot be chosen.");
		}
		validateDropboxPath(path);
	}

	/**
	 * The local file or folder of a path or URL; knime: URLs resolve through the host.
	 */
	public static File getFileFromUrlOrPath(String urlOrPath) throws IOException {
		final File file = FileUtil.getFileFromURL(FileUtil.toURL(urlOrPath));
		if (file == null) {
			throw new IOException("\"" + urlOrPath + "\" is not a local file or folder.");
		}
		return file;
	}

	public static String humanReadableByteCountSI(long bytes) {
		return com.bratavan.knime.nodes.Utils.humanReadableByteCountSI(bytes);
	}

	public static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Dropbox's content hash: SHA-256 of each 4 MiB block of the content, then SHA-256 of those block hashes in
	 * order.
	 */
	public static final class DropboxContentHasher extends MessageDigest {

		static final int BLOCK_SIZE = 4 * 1024 * 1024;

		private final MessageDigest overall = sha256();

		private final MessageDigest block = sha256();

		private int blockLength;

		public DropboxContentHasher() {
			super("Dropbox-Content-Hash");
		}

		private static MessageDigest sha256() {
			try {
				return MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void engineUpdate(byte input) {
			engineUpdate(new byte[] { input }, 0, 1);
		}

		@Override
		protected void engineUpdate(byte[] input, int offset, int length) {
			while (length > 0) {
				if (blockLength == BLOCK_SIZE) {
					overall.update(block.digest());
					blockLength = 0;
				}
				final int n = Math.min(length, BLOCK_SIZE - blockLength);
				block.update(input, offset, n);
				blockLength += n;
				offset += n;
				length -= n;
			}
		}

		@Override
		protected byte[] engineDigest() {
			if (blockLength > 0) {
				overall.update(block.digest());
				blockLength = 0;
			}
			return overall.digest();
		}

		@Override
		protected void engineReset() {
			overall.reset();
			block.reset();
			blockLength = 0;
		}
	}
}
