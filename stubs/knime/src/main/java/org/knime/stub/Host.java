/*
 * Builds a whole plug-in runtime from the class path inside one process. start reads the options,
 * finds each bundle, fills the extension registry and starts the activators; stop undoes this in
 * reverse order and saves every preference store. The static lists and maps hold that state
 * between the two calls, so start has to run before the lookups, and stop before the next start.
 * Unlike Equinox, every bundle shares Host's one class loader, and a bundle's context answers only
 * the few calls its proxy handles.
 */
package org.knime.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IStartup;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the OSGi framework (Equinox) that loads the KNIME Analytics Platform: finds every bundle on
 * the class path by its own META-INF/MANIFEST.MF, fills a real extension registry from each bundle's
 * plugin.xml, keeps a preference store per bundle in the workspace, and starts the activators and the
 * org.eclipse.ui.startup entries. Eclipse's own bundles (org.eclipse.*, org.osgi.*) come as plain jars and
 * are listed but not started.
 */
public final class Host {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Host.class);

    private static final Object REGISTRY_TOKEN = new Object();

    private static Path workspace;

    private static final Properties CUSTOMIZATION = new Properties();

    private static final List<Bundle> BUNDLES = new ArrayList<>();

    private static final Map<Bundle, BundleActivator> ACTIVATORS = new HashMap<>();

    private static final Map<String, PreferenceStore> STORES = new HashMap<>();

    private static final Map<String, PreferenceStore> CONFIGURATION_STORES = new HashMap<>();

    private static IExtensionRegistry registry;

    static {
        try {
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
        } catch (final CoreException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Host() {}

    /** Reads the options (-data, -pluginCustomization), finds and registers the bundles, starts them. */
    public static synchronized void start(final String... args) throws Exception {
        Path data = Path.of(System.getProperty("user.home"), "knime-workspace");
        CUSTOMIZATION.clear();
        // a store that a job of the last run made after its stop holds that run's workspace and defaults
        STORES.clear();
        CONFIGURATION_STORES.clear();
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-data".equals(args[i])) {
                data = Path.of(args[++i]);
            } else if ("-pluginCustomization".equals(args[i])) {
                try (InputStream in = Files.newInputStream(Path.of(args[++i]))) {
                    CUSTOMIZATION.load(in);
                }
            }
        }
        workspace = data.toAbsolutePath();
        Files.createDirectories(workspace.resolve(".metadata"));
        System.setProperty("osgi.instance.area", "file:" + workspace + "/");
        System.setProperty("eclipse.product", "org.knime.product.KNIME_PRODUCT");
        // headless unless the launcher opened the workbench
        System.getProperties().putIfAbsent("eclipse.application", "org.knime.product.KNIME_BATCH_APPLICATION");
        NodeLogger.logTo(workspace.resolve(".metadata/knime/knime.log"));

        findBundles();
        registry = RegistryFactory.createRegistry(null, REGISTRY_TOKEN, null);
        for (final Bundle bundle : BUNDLES) {
            final URL pluginXml = isEclipse(bundle) ? null : bundle.getEntry("plugin.xml");
            if (pluginXml != null) {
                try (InputStream in = pluginXml.openStream()) {
                    registry.addContribution(in, ContributorFactorySimple.createContributor(bundle.getSymbolicName()),
                        false, bundle.getSymbolicName(), null, REGISTRY_TOKEN);
                }
            }
        }
        final List<Bundle> started = new ArrayList<>();
        // Activators start depth-first along Require-Bundle on the calling thread, each bundle
        // once. Equinox instead starts bundles by start level and activation policy, not by the
        // order of the bundles they require.
        BUNDLES.forEach(bundle -> startBundle(bundle, started));
        runStartupEntries();
    }

    /** Starts a bundle's activator once, after those of the bundles it requires (Require-Bundle). */
    private static void startBundle(final Bundle bundle, final List<Bundle> started) {
        if (bundle == null || started.contains(bundle) || isEclipse(bundle)) {
            return;
        }
        started.add(bundle);
        final String required = bundle.getHeaders().get("Require-Bundle");
        if (required != null) {
            for (final String name : required.split(",")) {
                startBundle(bundle(name.split(";")[0].trim()), started);
            }
        }
        final String activator = bundle.getHeaders().get("Bundle-Activator");
        if (activator == null) {
            // a started bundle without an activator is active at once
            ((BundleHandler)Proxy.getInvocationHandler(bundle)).state = Bundle.ACTIVE;
        } else {
            try {
                final BundleActivator instance =
                    (BundleActivator)Class.forName(activator).getDeclaredConstructor().newInstance();
                ACTIVATORS.put(bundle, instance);
                instance.start(bundle.getBundleContext());
                ((BundleHandler)Proxy.getInvocationHandler(bundle)).state = Bundle.ACTIVE;
            } catch (final Exception | LinkageError e) {
                // A failing activator is only logged, and start goes on with the next bundle;
                // OSGi's Bundle.start would throw a BundleException instead.
                LOGGER.error("Could not start bundle " + bundle.getSymbolicName(), e);
            }
        }
    }

    /** Stops the started bundles in reverse order and saves their preferences. */
    public static synchronized void stop() {
        ExplorerMountTable.reset();
        final List<Bundle> started = new ArrayList<>(BUNDLES);
        Collections.reverse(started);
        for (final Bundle bundle : started) {
            final BundleActivator activator = ACTIVATORS.remove(bundle);
            if (activator != null) {
                try {
                    activator.stop(bundle.getBundleContext());
                } catch (final Exception e) {
                    LOGGER.error("Could not stop bundle " + bundle.getSymbolicName(), e);
                }
                ((BundleHandler)Proxy.getInvocationHandler(bundle)).state = Bundle.RESOLVED;
            }
        }
        STORES.values().forEach(Host::save);
        STORES.clear();
        CONFIGURATION_STORES.values().forEach(Host::save);
        CONFIGURATION_STORES.clear();
        BUNDLES.clear();
        if (registry != null) {
            registry.stop(REGISTRY_TOKEN);
            registry = null;
        }
    }

    private static boolean isEclipse(final Bundle bundle) {
        return bundle.getSymbolicName().startsWith("org.eclipse.") || bundle.getSymbolicName().startsWith("org.osgi.");
    }

    private static void findBundles() throws IOException {
        final var manifests = Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            final URL url = manifests.nextElement();
            final Manifest manifest;
            try (InputStream in = url.openStream()) {
                manifest = new Manifest(in);
            }
            final String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            if (name == null || bundle(name.split(";")[0].trim()) != null) {
                continue;
            }
            final Dictionary<String, String> headers = new Hashtable<>();
            manifest.getMainAttributes().forEach((k, v) -> headers.put(k.toString(), v.toString()));
            final String root = url.toString().substring(0, url.toString().length() - "META-INF/MANIFEST.MF".length());
            BUNDLES.add(BundleHandler.create(BUNDLES.size(), name.split(";")[0].trim(), headers, new URL(root)));
        }
    }

    /** Runs the org.eclipse.ui.startup entries in a background job, as the workbench does once it is up. */
    private static void runStartupEntries() {
        new Job("Workbench early startup") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                // These entries run here even when eclipse.application names the batch
                // application. Eclipse runs org.eclipse.ui.startup entries only once a workbench
                // has started.
                for (final IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.ui.startup")) {
                    try {
                        // Without a class attribute the bundle's own activator is the IStartup.
                        final Object startup = element.getAttribute("class") == null
                            ? ACTIVATORS.get(bundle(element.getContributor().getName()))
                            : element.createExecutableExtension("class");
                        if (startup instanceof IStartup) {
                            ((IStartup)startup).earlyStartup();
                        }
                    } catch (final Exception e) {
                        LOGGER.error("Startup entry of " + element.getContributor().getName() + " failed", e);
                    }
                }
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    public static List<Bundle> bundles() {
        return BUNDLES;
    }

    public static Bundle bundle(final String symbolicName) {
        return BUNDLES.stream().filter(b -> b.getSymbolicName().equals(symbolicName)).findFirst().orElse(null);
    }

    /** The bundle whose class-path root holds the class. */
    public static Bundle bundleOf(final Class<?> clazz) {
        final var source = clazz.getProtectionDomain().getCodeSource();
        if (source == null) {
            return null;
        }
        final String location = source.getLocation().toString();
        return BUNDLES.stream().filter(b -> ((BundleHandler)Proxy.getInvocationHandler(b)).contains(location))
            .findFirst().orElse(null);
    }

    public static IExtensionRegistry registry() {
        return registry;
    }

    public static Path workspace() {
        return workspace;
    }

    /** Instance-scope preferences of a bundle, stored where Eclipse keeps them; defaults from -pluginCustomization. */
    public static synchronized IPreferenceStore preferenceStore(final String bundle) {
        return store(STORES, ".metadata/.plugins/org.eclipse.core.runtime/.settings/", bundle);
    }

    /** A node of the instance, default or configuration scope (configuration preferences kept under .metadata/configuration). */
    public static synchronized IEclipsePreferences preferences(final String scope, final String qualifier) {
        if ("Configuration".equals(scope)) {
            return new ScopedPreferences(store(CONFIGURATION_STORES, ".metadata/configuration/.settings/", qualifier), null);
        }
        final PreferenceStore store = store(STORES, ".metadata/.plugins/org.eclipse.core.runtime/.settings/", qualifier);
        return new ScopedPreferences(store, "Default".equals(scope) ? CUSTOMIZATION.stringPropertyNames().stream()
            .filter(k -> k.startsWith(qualifier + "/")).map(k -> k.substring(qualifier.length() + 1))
            .collect(Collectors.toSet()) : null);
    }

    private static PreferenceStore store(final Map<String, PreferenceStore> stores, final String folder,
        final String id) {
        return stores.computeIfAbsent(id, key -> {
            final Path file = workspace.resolve(folder + id + ".prefs");
            final PreferenceStore store = new PreferenceStore(file.toString()) {
                /**
                 * Writes aside, then replaces the file, as Eclipse does: a reader sees the old or the new one. Always
                 * and under the store's lock: a save running meanwhile may hold an older copy and clear the dirty flag.
                 */
                @Override
                public synchronized void save() throws IOException {
                    final Path aside = file.resolveSibling(file.getFileName() + ".new");
                    try (OutputStream out = Files.newOutputStream(aside)) {
                        save(out, null);
                    }
                    Files.move(aside, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            };
            try {
                if (Files.exists(file)) {
                    store.load();
                }
                Files.createDirectories(file.getParent());
            } catch (final IOException e) {
                LOGGER.warn("Could not read preferences of " + id, e);
            }
            CUSTOMIZATION.stringPropertyNames().stream().filter(k -> k.startsWith(id + "/"))
                .forEach(k -> store.setDefault(k.substring(id.length() + 1), CUSTOMIZATION.getProperty(k)));
            // Each property change writes the file at once. A plain JFace PreferenceStore writes
            // only when save is called.
            store.addPropertyChangeListener(event -> save(store));
            return store;
        });
    }

    private static void save(final PreferenceStore store) {
        try {
            store.save();
        } catch (final IOException e) {
            LOGGER.warn("Could not save preferences", e);
        }
    }

    /** The context handed to a bundle's activator. */
    static BundleContext context(final Bundle bundle) {
        return (BundleContext)Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{BundleContext.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getBundle":
                        return args == null ? bundle
                            : args[0] instanceof Long ? BUNDLES.get(((Long)args[0]).intValue()) : bundle((String)args[0]);
                    case "getBundles":
                        return BUNDLES.toArray(new Bundle[0]);
                    case "getProperty":
                        return System.getProperty((String)args[0]);
                    case "getDataFile":
                        // Data files go under the workspace's .metadata/.plugins folder. Equinox
                        // keeps a bundle's data in the framework's own storage area instead.
                        return workspace.resolve(".metadata/.plugins/" + bundle.getSymbolicName()).resolve((String)args[0])
                            .toFile();
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "BundleContext[" + bundle.getSymbolicName() + "]";
                    // Any other BundleContext call, such as registering a service or adding a
                    // listener, throws here, unlike a real framework context.
                    default:
                        throw new UnsupportedOperationException("BundleContext." + method.getName());
                }
            });
    }
}
