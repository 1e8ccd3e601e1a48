/*
 * Static helpers that share no state. They turn a path or URL string into an upload request body,
 * validate JSON text against a bundled schema, format byte counts, encode URL path segments, read
 * bundled text resources and wrap text to a line width. Schema and text resources are looked up
 * relative to the class the caller passes in.
 */
package com.bratavan.knime.nodes;

import com.networknt.schema.InputFormat;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SchemaRegistryConfig;
import com.networknt.schema.dialect.Dialects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.knime.core.util.FileUtil;

public final class Utils {

    /**
     * Keeps the text after the last slash, so "data/in/a.csv" gives "a.csv". With no slash,
     * lastIndexOf returns -1 and the whole string comes back; a trailing slash gives an empty
     * name.
     */
    public static String getFilename(final String stringValue) {
        return stringValue.substring(stringValue.lastIndexOf('/') + 1);
    }

    public static RequestBody getRequestBody(final String stringValue) {
        final File file = resolveFile(stringValue);
        // The content type is guessed only from the file name's extension; when there is no guess,
        // the body gets a null media type.
        final String contentType = URLConnection.guessContentTypeFromName(file.getName());
        final MediaType mediaType = (contentType != null) ? MediaType.parse(contentType) : null;
        return RequestBody.create(file, mediaType);
    }

    private static File resolveFile(final String filePath) {
        Objects.requireNonNull(filePath, "filePath was null");

        // A string that already parses as a URL skips the readable-file check below and goes
        // straight to FileUtil.
        URL url;
        try {
            // try to parse argument as URL
            url = new URL(filePath);
        } catch (final MalformedURLException urlError) {
            // if argument was no valid URL
            // check whether URL can be created via standard file path
            File file = new File(filePath);
            // Only a readable regular file is accepted; directories and missing paths fall through
            // to the exception below.
            if (file.isFile() && file.canRead()) {
                try {
                    // if file exists and can be read, create URL
                    url = file.getAbsoluteFile().toURI().toURL();
                } catch (final MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                // otherwise argument is not a valid URL
                throw new IllegalArgumentException("File/URL \""
                        + filePath
                        + "\" cannot be parsed as a URL"
                        + " or represents a non exising file location");
            }
        }
        // resolve file from URL
        File resolvedFile = FileUtil.getFileFromURL(url);

        if (resolvedFile == null) {
            throw new IllegalStateException("Could not resolve " + filePath);
        }
        return resolvedFile;
    }

    public static boolean validateJsonBySchema(final String json, final String schemaFile, final Class<?> cls) {
        final List<String> errors = validateJsonBySchemaGetErrors(json, schemaFile, cls);
        return errors.isEmpty();
    }

    public static List<String> validateJsonBySchemaGetErrors(final String json, final String schemaFile, final Class<?> cls) {
        Objects.requireNonNull(json, "json was null");
        Objects.requireNonNull(schemaFile, "schemaFile was null");
        Objects.requireNonNull(cls, "cls was null");

        // The schema is loaded relative to cls and read with the OpenAPI 3.1 dialect. Messages
        // come out in English whatever the default locale is.
        try (final InputStream stream = cls.getResourceAsStream(schemaFile)) {
            final SchemaRegistry schemaRegistry = SchemaRegistry.withDialect(
                    Dialects.getOpenApi31(),
                    builder -> builder.schemaRegistryConfig(
                            SchemaRegistryConfig.builder()
                                    .locale(Locale.ENGLISH)
                                    .build()
                    ));

            final Schema schema = schemaRegistry.getSchema(stream);

            final List<com.networknt.schema.Error> errors = schema.validate(json, InputFormat.JSON);
            // The regex strips a leading colon and any spaces that follow it from each error text.
            return errors.stream().map(com.networknt.schema.Error::toString).map(s -> s.replaceAll("^: +", "")).toList();
        } catch (final Exception e) {
            return Collections.singletonList("Could not validate the JSON: " + e);
        }
    }

    /**
     * Uses decimal units in steps of 1000, walking the prefix letters once per division. For
     * example, 1_500_000 is divided once to 1500, moving to prefix M, and prints "1.5 MB". 2_500
     * skips the loop and prints "2.5 kB". Values from -999 to 999 print as plain bytes.
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format(Locale.ENGLISH, "%.1f %cB", bytes / 1000.0, ci.current());
    }

    public static String encodeUrlPathComponent(final String pathComponent) {
        Objects.requireNonNull(pathComponent, "name was null");

        try {
            // URLEncoder uses form encoding, which writes spaces as '+'. A literal '+' is already
            // encoded as %2B, so the replace touches only spaces: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(pathComponent, "utf8")
                    .replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException("utf8 encoding not supported", e);
        }
    }

    public static String readToString(final String filename, final Class<?> cls) {
        Objects.requireNonNull(filename, "filename was null");
        Objects.requireNonNull(cls, "cls was null");

        // getResourceAsStream returns null for a missing resource, so readAllBytes throws a
        // NullPointerException that the IOException handler does not wrap.
        try (final InputStream stream = cls.getResourceAsStream(filename)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException ioe) {
            throw new IllegalStateException("Could not read " + filename, ioe);
        }
    }

    /**
     * Wraps text at spaces to a fixed line length.
     *
     * @param input The input text.
     * @param length The fixed line length to wrap text to.
     * @return The wrapped text.
     */
    public static String wrap(final String input, final int length) {
        return wrap(input, length, "");
    }

    /**
     * Prefixes every line with margin, including the first. Splitting on single spaces yields
     * empty words for repeated spaces, so "a  b" keeps both spaces when it fits. An empty input
     * returns just the margin.
     */
    public static String wrap(final String input, final int length, final String margin) {
        final StringBuilder result = new StringBuilder();
        int lineLength = 0;

        for (String word : input.split(" ")) {
            // The margin counts toward the line length. With length 10 and margin "  ", a word
            // goes to a new line once the current line plus a space and that word would pass 8
            // characters. A single word longer than that still stays whole on its own line, the
            // first line too.
            if (lineLength > 0 && lineLength + 1 + word.length() > length - margin.length()) {
                result.append("\n").append(margin);
                lineLength = margin.length();
            } else if (lineLength > 0) {
                result.append(" ");
                lineLength += 1;
            } else {
                result.append(margin);
                lineLength += margin.length();
            }

            result.append(word);
            lineLength += word.length();
        }

        return result.toString();
    }

    private Utils() {
        // Utility class
    }

}
