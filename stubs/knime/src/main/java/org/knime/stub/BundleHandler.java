/*
 * Answers Bundle proxy calls by method name, resolving paths under one root: a folder URL, or a
 * jar: URL ending in !/, which contains matches against a code-source location.
 */
package org.knime.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Stand-in for an OSGi bundle of the framework: a class-path root with its manifest headers, whose entries
 * resolve inside that root.
 */
final class BundleHandler implements InvocationHandler {

    private final long id;

    private final String name;

    private final Dictionary<String, String> headers;

    private final URL root;

    private BundleContext context;

    volatile int state = Bundle.RESOLVED;

    private BundleHandler(final long id, final String name, final Dictionary<String, String> headers, final URL root) {
        this.id = id;
        this.name = name;
        this.headers = headers;
        this.root = root;
    }

    static Bundle create(final long id, final String name, final Dictionary<String, String> headers, final URL root) {
        final BundleHandler handler = new BundleHandler(id, name, headers, root);
        final Bundle bundle = (Bundle)Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Bundle.class},
            handler);
        handler.context = Host.context(bundle);
        return bundle;
    }

    /** Whether a code-source location (a folder or a jar) is this bundle's root. */
    boolean contains(final String location) {
        final String r = root.toString();
        return r.equals(location) || r.equals("jar:" + location + "!/");
    }

    private URL entry(final String path) {
        try {
            final URL url = new URL(root, path.startsWith("/") ? path.substring(1) : path);
            try (InputStream in = url.openStream()) {
                return url;
            }
        } catch (final IOException e) {
            return null;
        }
    }

    /** The entries in a folder of the bundle whose names match a pattern (* for any text); null for none. */
    private Enumeration<URL> entries(final String path, final String pattern) throws IOException {
        final String folder = path.replaceFirst("^/", "").replaceFirst("/?$", "/");
        final String regex = pattern.replace(".", "\\.").replace("*", ".*");
        final List<URL> found = new ArrayList<>();
        final String r = root.toString();
        if (r.startsWith("jar:")) {
            try (JarFile jar = new JarFile(new File(URI.create(r.substring(4, r.length() - 2))))) {
                for (final JarEntry entry : Collections.list(jar.entries())) {
                    final String name = entry.getName();
                    if (name.startsWith(folder) && name.indexOf('/', folder.length()) < 0
                        && name.substring(folder.length()).matches(regex)) {
                        found.add(new URL(root, name));
                    }
                }
            }
        } else {
            final File[] files = new File(URI.create(r + folder)).listFiles((d, name) -> name.matches(regex));
            for (final File file : files == null ? new File[0] : files) {
                found.add(file.toURI().toURL());
            }
        }
        return found.isEmpty() ? null : Collections.enumeration(found);
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getSymbolicName":
                return name;
            case "getVersion":
                return Version.parseVersion(headers.get("Bundle-Version"));
            case "getHeaders":
                return headers;
            case "getEntry":
            case "getResource":
                return entry((String)args[0]);
            case "findEntries":
                // The third argument, recurse, is ignored, so only direct children of the folder
                // are listed, whereas OSGi's findEntries searches subfolders when it is true; a
                // null pattern also fails here, where OSGi treats it as *.
                return entries((String)args[0], (String)args[1]);
            case "getState":
                return state;
            case "getBundleId":
                return id;
            case "getLocation":
                return root.toString();
            case "getBundleContext":
                return context;
            case "loadClass":
                // Loads through this class's own loader, not a loader per bundle as in OSGi.
                return Class.forName((String)args[0]);
            case "compareTo":
                return Long.compare(id, ((Bundle)args[0]).getBundleId());
            case "hashCode":
                return Long.hashCode(id);
            case "equals":
                return proxy == args[0];
            case "toString":
                return name + "_" + headers.get("Bundle-Version");
            default:
                throw new UnsupportedOperationException("Bundle." + method.getName());
        }
    }
}
