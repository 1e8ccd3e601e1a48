/*
 * Lists and drives the running Eclipse application from static methods: installed OSGi bundles,
 * workbench windows, editors, views, commands and preferences. Each query or action that touches
 * the workbench builds its result inside a lambda handed to SwtInspector.onUi, and most return
 * plain maps and lists keyed by strings rather than Eclipse objects. Page-wide operations share
 * pages(), which flattens every page of every open window. Bundle listing needs setContext to be
 * called first, because the static context is read without a null check; openPreferences and
 * executeCommand post to the SWT display asynchronously instead.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Inspection and light control of the running Eclipse application: installed bundles and the
 * front-end windows, editors, and views.
 */
final class EclipseInspector {

    /**
     * Set once through setContext and read by bundles; stays null until then.
     */
    private static BundleContext context;

    private EclipseInspector() {
    }

    static void setContext(final BundleContext bundleContext) {
        context = bundleContext;
    }

    static List<Object> bundles(final String nameFilter) {
        final var result = new ArrayList<Object>();
        // A null filter becomes the empty needle, which skips the name test entirely and keeps
        // every bundle.
        final var needle = nameFilter == null ? "" : nameFilter.toLowerCase();
        for (final Bundle bundle : context.getBundles()) {
            // String.valueOf turns a bundle without a symbolic name into "null", so the lowercase
            // match and the map entry never see a null name.
            final var name = String.valueOf(bundle.getSymbolicName());
            // Matching is a case-insensitive substring test: the filter "CORE" keeps
            // "org.knime.core" and "org.eclipse.core.runtime".
            if (!needle.isEmpty() && !name.toLowerCase().contains(needle)) {
                continue;
            }
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", bundle.getBundleId());
            entry.put("name", name);
            entry.put("version", bundle.getVersion().toString());
            entry.put("state", state(bundle.getState()));
            result.add(entry);
        }
        return result;
    }

    static List<Object> editors() throws Exception {
        return SwtInspector.onUi(() -> {
            final var result = new ArrayList<Object>();
            // Walks every page of every window, so an editor open in two windows is reported once
            // per page.
            for (final var page : pages()) {
                for (final IEditorReference ref : page.getEditorReferences()) {
                    final Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("title", ref.getTitle());
                    entry.put("id", ref.getId());
                    // A dirty editor has unsaved changes; this flag is read, never acted on.
                    entry.put("dirty", ref.isDirty());
                    result.add(entry);
                }
            }
            return result;
        });
    }

    static List<Object> views() throws Exception {
        return SwtInspector.onUi(() -> {
            final var result = new ArrayList<Object>();
            for (final var page : pages()) {
                for (final IViewReference ref : page.getViewReferences()) {
                    final Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("title", ref.getTitle());
                    entry.put("id", ref.getId());
                    result.add(entry);
                }
            }
            return result;
        });
    }

    /**
     * Hides every view reference whose id equals viewId exactly, on all pages, and reports how
     * many it hid; an unknown id gives "closed 0 view(s)".
     */
    static String closeView(final String viewId) throws Exception {
        return SwtInspector.onUi(() -> {
            var closed = 0;
            for (final var page : pages()) {
                for (final IViewReference ref : page.getViewReferences()) {
                    if (ref.getId().equals(viewId)) {
                        page.hideView(ref);
                        closed++;
                    }
                }
            }
            return "closed " + closed + " view(s)";
        });
    }

    /** Closes every editor without saving. */
    static String closeEditors() throws Exception {
        return SwtInspector.onUi(() -> {
            var closed = 0;
            for (final var page : pages()) {
                // The editor count is taken before closeAllEditors, because the references are
                // gone once the page has closed them.
                closed += page.getEditorReferences().length;
                // The false argument closes editors without asking to save, so unsaved changes are
                // lost.
                page.closeAllEditors(false);
            }
            return "closed " + closed + " editor(s)";
        });
    }

    /** The views registered with the workbench, identifiers included. */
    static List<Object> registeredViews() throws Exception {
        return SwtInspector.onUi(() -> {
            final var result = new ArrayList<Object>();
            // Reads the view registry rather than the pages, so views that are defined but not
            // currently open are listed as well.
            for (final var descriptor : PlatformUI.getWorkbench().getViewRegistry().getViews()) {
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", descriptor.getId());
                entry.put("title", descriptor.getLabel());
                result.add(entry);
            }
            return result;
        });
    }

    /**
     * Re-initializes the modern KNIME UI's browser view on the UI thread. Returns false without doing
     * anything unless the org.knime.ui.java bundle is active, the classic perspective is inactive and
     * the browser already exists.
     */
    static boolean loadModernUi() throws Exception {
        // Bundle state is checked first, because loadClass on a missing or inactive bundle would
        // fail or start it.
        final var bundle = Environment.bundle("org.knime.ui.java");
        if (bundle == null || bundle.getState() != Bundle.ACTIVE) {
            return false;
        }
        final var perspectiveUtil = bundle.loadClass("org.knime.ui.java.util.PerspectiveUtil");
        // The static isClassicPerspectiveActive is invoked with a null receiver, and only an exact
        // Boolean.TRUE result stops here.
        if (Boolean.TRUE.equals(perspectiveUtil.getMethod("isClassicPerspectiveActive").invoke(null))) {
            return false;
        }
        final var viewClass = bundle.loadClass("org.knime.ui.java.browser.KnimeBrowserView");
        final var browser = viewClass.getDeclaredField("browser");
        browser.setAccessible(true);
        // Both browser and viewInitializer are static fields, which is why the reflective get and
        // set take null as the instance.
        if (browser.get(null) == null) {
            return false;
        }
        // All reflective lookups happen before the UI work, so a missing field or method throws
        // here and nothing has been changed yet.
        final var initializer = viewClass.getDeclaredField("viewInitializer");
        initializer.setAccessible(true);
        final var initView = viewClass.getDeclaredMethod("initView", boolean.class, boolean.class);
        initView.setAccessible(true);
        // On the UI thread, viewInitializer is reset to null and initView is then invoked with the
        // arguments false and true.
        SwtInspector.onUi(() -> {
            initializer.set(null, null);
            initView.invoke(null, false, true);
            return null;
        });
        return true;
    }

    static String openView(final String viewId) throws Exception {
        return SwtInspector.onUi(() -> {
            final var window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Uses the active page of the active window, or the first page of any window when no
            // window is active.
            final var page = window != null ? window.getActivePage() : pages().get(0);
            page.showView(viewId);
            return "opened view " + viewId;
        });
    }

    /**
     * Opens a preference page asynchronously on the UI thread. Fire and forget: returns without
     * waiting for the dialog.
     */
    static String openPreferences(final String pageId) {
        final var display = Display.getDefault();
        // asyncExec only queues the runnable, so the method returns before the dialog exists, and
        // a bad page id is never reported to the caller.
        display.asyncExec(() -> {
            final var shell = display.getActiveShell();
            final var dialog = PreferencesUtil.createPreferenceDialogOn(shell, pageId, null, null);
            if (dialog != null) {
                // Blocking on open holds the queued runnable until the user closes the dialog, not
                // the caller of this method.
                dialog.setBlockOnOpen(true);
                dialog.open();
            }
        });
        return "requested preferences page " + pageId;
    }

    /** Identifiers of every defined Eclipse command containing the filter. */
    static List<Object> commandIds(final String nameFilter) throws Exception {
        return SwtInspector.onUi(() -> {
            final var commands = (ICommandService)PlatformUI.getWorkbench().getService(ICommandService.class);
            final var needle = nameFilter == null ? "" : nameFilter.toLowerCase();
            final var result = new ArrayList<Object>();
            for (final var id : commands.getDefinedCommandIds()) {
                // Unlike bundles, the test always runs, but contains("") is true for every id, so
                // a null filter still returns all defined commands.
                if (String.valueOf(id).toLowerCase().contains(needle)) {
                    result.add(id);
                }
            }
            return result;
        });
    }

    /**
     * Executes an Eclipse command by identifier. Some commands open blocking dialogs; the call waits
     * at most three seconds for the command to finish.
     */
    static String executeCommand(final String commandId) throws Exception {
        final var display = Display.getDefault();
        final var outcome = new AtomicReference<String>();
        // The latch lets the calling thread learn the result of work queued on the display thread,
        // which is the only place it is written.
        final var done = new CountDownLatch(1);
        // asyncExec rather than a synchronous call, so a command that opens a modal dialog cannot
        // block the caller indefinitely.
        display.asyncExec(() -> {
            try {
                final var handlers = (IHandlerService)PlatformUI.getWorkbench()
                    .getService(IHandlerService.class);
                handlers.executeCommand(commandId, null);
                outcome.set("executed " + commandId);
            } catch (final Exception e) {
                // Any exception from the handler service becomes the returned text instead of
                // propagating to the caller.
                outcome.set("failed: " + e);
            } finally {
                done.countDown();
            }
        });
        // Give commands that open dialogs an answer instead of a permanent hang.
        if (!done.await(3, TimeUnit.SECONDS)) {
            // On timeout the runnable keeps running; its later outcome is written but never
            // returned.
            return "started " + commandId + " and it is still running, probably showing a dialog";
        }
        // When the latch has been released, outcome has always been set, either to the success or
        // to the failure message.
        return outcome.get();
    }

    /**
     * Reads an Eclipse preference in instance, default and effective form, or every instance and
     * default value of the node when no key is given.
     */
    static Object preferences(final String qualifier, final String key) throws Exception {
        // Reads the instance and default scopes of the same qualifier, so each key can be shown as
        // set by the user or as shipped.
        final var instanceNode = InstanceScope.INSTANCE.getNode(qualifier);
        final var defaultNode = DefaultScope.INSTANCE.getNode(qualifier);
        final Map<String, Object> result = new LinkedHashMap<>();
        if (key != null) {
            result.put("key", key);
            result.put("instance", instanceNode.get(key, null));
            result.put("default", defaultNode.get(key, null));
            // The effective value comes from the preferences service's lookup across scopes, so it
            // may equal the instance value, the default, or null when neither is set.
            result.put("effective", Platform.getPreferencesService().getString(qualifier, key, null, null));
        } else {
            final Map<String, Object> instance = new LinkedHashMap<>();
            // keys() lists only keys stored in that node, not inherited ones, and can throw a
            // backing-store exception that this method passes on.
            for (final var k : instanceNode.keys()) {
                instance.put(k, instanceNode.get(k, null));
            }
            final Map<String, Object> defaults = new LinkedHashMap<>();
            for (final var k : defaultNode.keys()) {
                defaults.put(k, defaultNode.get(k, null));
            }
            result.put("node", qualifier);
            result.put("instance", instance);
            result.put("defaults", defaults);
        }
        return result;
    }

    /** Sets an instance-scope preference; a null value removes it again. */
    static String setPreference(final String qualifier, final String key, final String value) throws Exception {
        final var node = InstanceScope.INSTANCE.getNode(qualifier);
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
        // flush writes the change to the backing store; without it the value would live only in
        // memory.
        node.flush();
        return "set " + qualifier + "/" + key;
    }

    /**
     * Collects pages into a list before callers use them, and callers index or loop over it on the
     * workbench thread.
     */
    private static List<IWorkbenchPage> pages() {
        final var result = new ArrayList<IWorkbenchPage>();
        for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (final var page : window.getPages()) {
                result.add(page);
            }
        }
        return result;
    }

    /**
     * Maps the OSGi bundle state constants to their names; any other value is returned as its
     * decimal number.
     */
    private static String state(final int state) {
        return switch (state) {
            case Bundle.UNINSTALLED -> "UNINSTALLED";
            case Bundle.INSTALLED -> "INSTALLED";
            case Bundle.RESOLVED -> "RESOLVED";
            case Bundle.STARTING -> "STARTING";
            case Bundle.STOPPING -> "STOPPING";
            case Bundle.ACTIVE -> "ACTIVE";
            default -> String.valueOf(state);
        };
    }
}
