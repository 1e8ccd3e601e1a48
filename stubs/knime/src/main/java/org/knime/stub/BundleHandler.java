package org.knime.stub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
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
            case "getState":
                return state;
            case "getBundleId":
                return id;
            case "getLocation":
                return root.toString();
            case "getBundleContext":
                return context;
            case "loadClass":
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
