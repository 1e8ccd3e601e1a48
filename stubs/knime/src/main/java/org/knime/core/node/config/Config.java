package org.knime.core.node.config;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.knime.core.node.InvalidSettingsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for KNIME's Config: an ordered tree of typed entries (xstring, xint, xlong, xdouble, xboolean,
 * xpassword, string arrays) and child configs by key, saved and loaded as KNIME's XML config files (a string array as
 * a child config of array-size and its indices).
 */
public abstract class Config {

    private static final String NAMESPACE = "http://www.knime.org/2008/09/XMLConfig";

    /** A typed value of a config: its type as KNIME writes it and the value. */
    public record Entry(String type, Object value) {

        public String getType() {
            return type;
        }

        public String toStringValue() {
            return value instanceof String[] a ? Arrays.toString(a) : String.valueOf(value);
        }
    }

    private final String key;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    protected Config(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public boolean containsKey(final String k) {
        return entries.containsKey(k);
    }

    /** The child config or the typed entry under the key; null when absent. */
    public Object getEntry(final String k) {
        return entries.get(k);
    }

    protected abstract Config newConfig(String k);

    private Object value(final String k) {
        return entries.get(k) instanceof Entry e ? e.value() : null;
    }

    private <T> T get(final String k, final Class<T> type) throws InvalidSettingsException {
        if (!entries.containsKey(k)) {
            throw new InvalidSettingsException("Config for key \"" + k + "\" not found.");
        }
        final Object value = entries.get(k) instanceof Config c ? c : value(k);
        if (value != null && !type.isInstance(value)) {
            throw new InvalidSettingsException("Config for key \"" + k + "\" is not of type " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public void addString(final String k, final String value) {
        entries.put(k, new Entry("xstring", value));
    }

    public String getString(final String k) throws InvalidSettingsException {
        return get(k, String.class);
    }

    public String getString(final String k, final String def) {
        return entries.get(k) instanceof Entry e && "xstring".equals(e.type()) ? (String)e.value() : def;
    }

    public void addInt(final String k, final int value) {
        entries.put(k, new Entry("xint", value));
    }

    public int getInt(final String k) throws InvalidSettingsException {
        return get(k, Integer.class);
    }

    public int getInt(final String k, final int def) {
        return value(k) instanceof Integer i ? i : def;
    }

    public void addLong(final String k, final long value) {
        entries.put(k, new Entry("xlong", value));
    }

    public long getLong(final String k) throws InvalidSettingsException {
        return get(k, Number.class).longValue();
    }

    public long getLong(final String k, final long def) {
        return value(k) instanceof Long l ? l : def;
    }

    public void addDouble(final String k, final double value) {
        entries.put(k, new Entry("xdouble", value));
    }

    public double getDouble(final String k) throws InvalidSettingsException {
        return get(k, Number.class).doubleValue();
    }

    public void addBoolean(final String k, final boolean value) {
        entries.put(k, new Entry("xboolean", value));
    }

    public boolean getBoolean(final String k) throws InvalidSettingsException {
        return get(k, Boolean.class);
    }

    public boolean getBoolean(final String k, final boolean def) {
        return value(k) instanceof Boolean b ? b : def;
    }

    /** Stores the value encrypted with the key (AES, Base64), as an xpassword entry. */
    public void addPassword(final String k, final String encryptionKey, final String value) {
        entries.put(k, new Entry("xpassword", value == null ? null
            : Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, encryptionKey, value.getBytes(UTF_8)))));
    }

    public String getPassword(final String k, final String encryptionKey) throws InvalidSettingsException {
        if (!(entries.get(k) instanceof Entry e && "xpassword".equals(e.type()))) {
            throw new InvalidSettingsException("Config for key \"" + k + "\" is not a password.");
        }
        return e.value() == null ? null
            : new String(cipher(Cipher.DECRYPT_MODE, encryptionKey, Base64.getDecoder().decode((String)e.value())), UTF_8);
    }

    private static byte[] cipher(final int mode, final String encryptionKey, final byte[] input) {
        try {
            final byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(UTF_8));
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(input);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addStringArray(final String k, final String... values) {
        // Keeps the array as one xstring[] entry, while KNIME's Config adds a child config of
        // array-size and indexed xstring entries. So here getConfig on this key throws, and the
        // child form appears only in the saved XML.
        entries.put(k, new Entry("xstring[]", values == null ? null : values.clone()));
    }

    public String[] getStringArray(final String k) throws InvalidSettingsException {
        final String[] values = get(k, String[].class);
        return values == null ? null : values.clone();
    }

    public String[] getStringArray(final String k, final String... def) {
        return value(k) instanceof String[] a ? a.clone() : def;
    }

    public Config addConfig(final String k) {
        final Config child = newConfig(k);
        entries.put(k, child);
        return child;
    }

    public Config getConfig(final String k) throws InvalidSettingsException {
        return get(k, Config.class);
    }

    /** Copies every entry of this config into another one. */
    public void copyTo(final Config target) {
        entries.forEach((k, v) -> {
            if (v instanceof Config c) {
                c.copyTo(target.addConfig(k));
            } else {
                final Entry e = (Entry)v;
                target.entries.put(k, e.value() instanceof String[] a ? new Entry(e.type(), a.clone()) : e);
            }
        });
    }

    /** Writes the config as a KNIME XML config file. */
    public void saveToXML(final OutputStream out) throws IOException {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = doc.createElementNS(NAMESPACE, "config");
            doc.appendChild(root);
            write(doc, root);
            final var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (final Exception e) {
            throw new IOException("Cannot write config " + key + ": " + e.getMessage(), e);
        }
    }

    private void write(final Document doc, final Element element) {
        element.setAttribute("key", key);
        entries.forEach((k, v) -> {
            if (v instanceof Config c) {
                final Element child = doc.createElementNS(NAMESPACE, "config");
                element.appendChild(child);
                c.write(doc, child);
            } else if (((Entry)v).value() instanceof String[] values) {
                final Element child = doc.createElementNS(NAMESPACE, "config");
                child.setAttribute("key", k);
                element.appendChild(child);
                child.appendChild(entry(doc, "array-size", "xint", String.valueOf(values.length)));
                for (int i = 0; i < values.length; i++) {
                    child.appendChild(entry(doc, String.valueOf(i), "xstring", values[i]));
                }
            } else {
                final Entry e = (Entry)v;
                element.appendChild(entry(doc, k, e.type(), e.value() == null ? null : String.valueOf(e.value())));
            }
        });
    }

    private static Element entry(final Document doc, final String k, final String type, final String value) {
        final Element entry = doc.createElementNS(NAMESPACE, "entry");
        entry.setAttribute("key", k);
        entry.setAttribute("type", type);
        if (value == null) {
            entry.setAttribute("isnull", "true");
            entry.setAttribute("value", "");
        } else {
            entry.setAttribute("value", value);
        }
        return entry;
    }

    /** Reads the entries of a KNIME XML config file into this config. */
    public void loadFromXML(final InputStream in) throws IOException {
        try {
            final var factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            read(factory.newDocumentBuilder().parse(in).getDocumentElement());
        } catch (final Exception e) {
            throw new IOException("Cannot read config " + key + ": " + e.getMessage(), e);
        }
    }

    private void read(final Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element child)) {
                continue;
            }
            final String k = child.getAttribute("key");
            if ("config".equals(child.getLocalName())) {
                final Config config = newConfig(k);
                config.read(child);
                final Object size = config.value("array-size");
                if (size instanceof Integer n && config.entries.size() == n + 1) {
                    final String[] values = new String[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = (String)config.value(String.valueOf(i));
                    }
                    addStringArray(k, values);
                } else {
                    entries.put(k, config);
                }
            } else {
                final String type = child.getAttribute("type");
                final String text = "true".equals(child.getAttribute("isnull")) ? null : child.getAttribute("value");
                entries.put(k, new Entry(type, text == null ? null : switch (type) {
                    case "xint" -> Integer.valueOf(text);
                    case "xlong" -> Long.valueOf(text);
                    case "xdouble" -> Double.valueOf(text);
                    case "xboolean" -> Boolean.valueOf(text);
                    default -> text;
                }));
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        entries.forEach((k, v) -> text.append(text.length() == 0 ? "" : ", ").append(k).append('=')
            .append(v instanceof Config c ? "{" + c + "}" : ((Entry)v).toStringValue()));
        return text.toString();
    }
}
