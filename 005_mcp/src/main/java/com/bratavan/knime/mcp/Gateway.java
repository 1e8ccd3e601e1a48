/*
 * Sends JSON-RPC requests to KNIME's web UI request handler inside this process, and calls
 * functions from the desktop API's non-public function table. It also builds a searchable
 * catalogue of both, plus the workflow command kinds. The call method serialises a request, passes
 * its bytes to one shared handler and turns an error reply into an exception; workflowCommand
 * wraps one service method on top of it. The desktop method looks a function up by name, converts
 * the arguments with the desktop's own mapper, runs the function on the UI thread or in a pool,
 * and can wait for it. The catalog method gathers entries by reflection, and search filters them
 * by words.
 */
package com.bratavan.knime.mcp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/** KNIME's own JSON-RPC API, spoken in process and documented by what it offers. */
final class Gateway {

    private static final String HANDLER =
            "org.knime.gateway.impl.webui.jsonrpc.DefaultJsonRpcRequestHandler";

    /** How long to wait for a desktop function's result. */
    private static final long DESKTOP_TIMEOUT_MS = 20_000;

    /**
     * Created lazily and shared by all calls; only the synchronized handler() method assigns it.
     */
    private static Object handler;

    private Gateway() {}

    /** One API call, with the parameter names written the way the API writes them. */
    static Object call(final String method, final Map<String, Object> params) throws Exception {
        WorkflowActions.requireModernUi();
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put("jsonrpc", "2.0");
        // Every request carries id 1; the reply is taken from the return value of this same
        // invocation and is not matched by id.
        request.put("id", 1);
        request.put("method", method);
        request.put("params", params);

        // handler() is called twice here but returns the same instance once it has been created.
        final Object response = handler().getClass()
            .getMethod("handle", byte[].class)
            .invoke(
                    handler(),
                    Json.write(request).getBytes(StandardCharsets.UTF_8));
        // A null reply yields null without any parsing.
        if (response == null) {
            return null;
        }
        final var reply = Json.parse(new String((byte[])response, StandardCharsets.UTF_8));
        // An error is raised only when the envelope holds an error map; the message has the form
        // "method failed: message" with the error data appended as JSON when present.
        if (reply instanceof Map<?, ?> envelope && envelope.get("error") instanceof Map<?, ?> error) {
            // KNIME's message and its data are passed on whole.
            final Object data = error.get("data");
            throw new IllegalStateException(
                    method
                            + " failed: "
                            + error.get("message")
                            + (data == null ? "" : " (" + Json.write(data) + ")"));
        }
        // A reply that is not a map, or a map without a result, yields null.
        return reply instanceof Map<?, ?> envelope ? envelope.get("result") : null;
    }

    private static synchronized Object handler() throws Exception {
        if (handler == null) {
            handler = JavaInspector.loadClass(HANDLER).getConstructor().newInstance();
        }
        return handler;
    }

    /** {@code WorkflowService.executeWorkflowCommand}, which edits a workflow in place. */
    static Object workflowCommand(
            final String projectId, final String workflowId, final Map<String, Object> command) throws Exception {
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("projectId", projectId);
        // A null workflowId addresses the project's root workflow.
        params.put("workflowId", workflowId == null ? "root" : workflowId);
        params.put("workflowCommand", command);
        return call("WorkflowService.executeWorkflowCommand", params);
    }

    /**
     * A function from the desktop API's own table of functions, which is read by reflection since
     * it is not public.
     */
    private record DesktopFunction(Method method, boolean uiThread) {}

    private static Map<String, DesktopFunction> desktopFunctions() throws Exception {
        // METHODS is a private static list whose entries expose method() and runInUIThread();
        // setAccessible lets it be read.
        final Field methods = JavaInspector.loadClass("org.knime.ui.java.api.DesktopAPI").getDeclaredField("METHODS");
        methods.setAccessible(true);
        final Map<String, DesktopFunction> out = new LinkedHashMap<>();
        for (final Object entry : (List<?>)methods.get(null)) {
            final Method method = (Method)JavaInspector.call(entry, "method");
            // Names ending in ForTesting are left out; entries with the same name overwrite one
            // another, so only the last one of a name remains.
            if (!method.getName().endsWith("ForTesting")) {
                out.put(
                        method.getName(),
                        new DesktopFunction(
                                method, Boolean.TRUE.equals(JavaInspector.call(entry, "runInUIThread"))));
            }
        }
        return out;
    }

    /**
     * One desktop function by name, with its arguments in the order of the function's parameters.
     *
     * <p>With {@code wait} false, the call is only scheduled and its result is not awaited.
     */
    static Object desktop(final String name, final List<?> args, final boolean wait) throws Exception {
        WorkflowActions.requireModernUi();
        // The function table is read again on every call.
        final DesktopFunction function = desktopFunctions().get(name);
        if (function == null) {
            throw new IllegalArgumentException(
                    "No desktop function " + name + "; knime_api lists them (query \"desktop\").");
        }
        final Method method = function.method();
        // Only the number of arguments is checked here; their types are left to the mapper
        // conversion below.
        if (args.size() != method.getParameterCount()) {
            throw new IllegalArgumentException(name + " takes " + method.getParameterCount() + " arguments: " + signature(method));
        }
        // The desktop's own mapper converts the arguments and serialises the result.
        final Object mapper = JavaInspector.loadClass("org.knime.ui.java.api.DesktopAPI").getField("MAPPER").get(null);
        final var converted = new Object[args.size()];
        for (int i = 0; i < converted.length; i++) {
            // Each argument is converted to its parameter's declared type, for example a map into
            // a bean type; a conversion failure throws before anything is scheduled.
            converted[i] = JavaInspector.call(mapper, "convertValue", args.get(i), method.getParameterTypes()[i]);
        }
        method.setAccessible(true);
        final CompletableFuture<Object> result = new CompletableFuture<>();
        final Runnable invoke =
                () -> {
                    try {
                        // The function is static, so it is invoked with a null target.
                        result.complete(method.invoke(null, converted));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        result.completeExceptionally(e);
                    }
                };
        // Functions flagged `runInUIThread` run on the SWT UI thread.
        if (function.uiThread()) {
            // asyncExec queues the call on the display's UI thread and returns immediately; the
            // future completes when it has run.
            Display.getDefault().asyncExec(invoke);
        } else {
            // Functions not flagged run on the common fork-join pool.
            CompletableFuture.runAsync(invoke);
        }
        // Without waiting, the future is dropped, so neither the result nor any failure is
        // returned.
        if (!wait) {
            return "scheduled";
        }
        try {
            final Object payload = result.get(DESKTOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A non-null result is serialised by the desktop mapper and parsed back into plain
            // JSON values; a null result becomes "done".
            return payload == null ? "done" : Json.parse(String.valueOf(JavaInspector.call(mapper, "writeValueAsString", payload)));
        } catch (final TimeoutException e) {
            // A timeout does not cancel the call; it only stops waiting for it.
            return "no result within " + DESKTOP_TIMEOUT_MS + " ms; the call may still be running";
        } catch (final ExecutionException e) {
            // The InvocationTargetException is unwrapped so that the message shows the function's
            // own exception.
            final Throwable cause =
                    e.getCause() instanceof InvocationTargetException invocation
                            ? invocation.getCause()
                            : e.getCause();
            throw new IllegalStateException(name + " failed: " + cause, cause);
        }
    }

    private static String signature(final Method method) {
        final var params = new ArrayList<String>();
        for (final Class<?> type : method.getParameterTypes()) {
            params.add(type.getSimpleName());
        }
        // This gives, for example, "f(String, int)" from simple type names, as used in error
        // messages and catalogue lines.
        return method.getName() + "(" + String.join(", ", params) + ")";
    }

    /**
     * The line is what is shown; the haystack is the text the query words are matched against.
     */
    record Entry(String line, String haystack) {}

    /**
     * Every API operation, read from the annotations on the wrappers themselves, together with the
     * desktop functions and the workflow commands.
     */
    static List<Entry> catalog() throws Exception {
        final var out = new ArrayList<Entry>();
        for (final Class<?> wrapper : serviceWrappers()) {
            // For example, JsonRpcFooServiceWrapper becomes FooService.
            final String service = wrapper.getSimpleName().replaceFirst("^JsonRpc", "").replaceFirst("Wrapper$", "");
            for (final Method method : wrapper.getDeclaredMethods()) {
                // Annotations are matched by simple name, so their types need not be on this class
                // path.
                final String name = annotationValue(method.getAnnotations(), "JsonRpcMethod");
                if (name == null || !Modifier.isPublic(method.getModifiers())) {
                    continue;
                }
                final var args = new ArrayList<String>();
                final var annotations = method.getParameterAnnotations();
                for (int i = 0; i < annotations.length; i++) {
                    final String param = annotationValue(annotations[i], "JsonRpcParam");
                    // A parameter without JsonRpcParam is named by its position, for example
                    // "arg0:String".
                    args.add((param == null ? "arg" + i : param) + ":" + method.getParameterTypes()[i].getSimpleName());
                }
                final String line = service + "." + name + "(" + String.join(", ", args) + ")";
                out.add(new Entry(line, line));
            }
        }
        for (final var function : desktopFunctions().entrySet()) {
            final String line = "desktop:" + signature(function.getValue().method());
            // The haystack is prefixed with "desktop " so that the query "desktop" matches every
            // desktop function.
            out.add(new Entry(line, "desktop " + line));
        }
        for (final Entry command : workflowCommands()) {
            out.add(command);
        }
        // In this ordering, service lines start with an uppercase letter and sort before the
        // lowercase "command:" and "desktop:" lines.
        out.sort((a, b) -> a.line().compareTo(b.line()));
        return out;
    }

    /**
     * The workflow command kinds, each with the fields of its command entity, derived from the
     * entities themselves.
     */
    private static List<Entry> workflowCommands() {
        final var out = new ArrayList<Entry>();
        try {
            final Class<?> kinds =
                    JavaInspector.loadClass("org.knime.gateway.api.webui.entity.WorkflowCommandEnt$KindEnum");
            for (final Object kind : kinds.getEnumConstants()) {
                final String name = String.valueOf(kind);
                final var fields = new ArrayList<String>();
                try {
                    final Class<?> entity =
                            JavaInspector.loadClass(
                                    "org.knime.gateway.api.webui.entity." + camel(name) + "CommandEnt");
                    for (final Method method : entity.getMethods()) {
                        final String getter = method.getName();
                        // Only no-argument getters declared on the entity itself count, without
                        // getKind and getTypeId; "getFooBar" becomes the field "fooBar".
                        if (method.getDeclaringClass() == entity
                                && method.getParameterCount() == 0
                                && getter.startsWith("get")
                                && !getter.equals("getKind")
                                && !getter.equals("getTypeId")) {
                            fields.add(Character.toLowerCase(getter.charAt(3)) + getter.substring(4));
                        }
                    }
                } catch (final ClassNotFoundException e) {
                    // No entity, no fields: the name alone is still listed.
                }
                Collections.sort(fields);
                final String line = "command:" + name + "{" + String.join(", ", fields) + "}";
                // The haystack holds the line with underscores turned into spaces, followed by the
                // original line, so the query "a b" matches a kind written "a_b".
                out.add(new Entry(line, line.replace('_', ' ') + " " + line));
            }
        } catch (final ClassNotFoundException e) {
            // No workflow commands on this version.
        }
        return out;
    }

    private static String camel(final String snake) {
        final var out = new StringBuilder();
        for (final String part : snake.split("_")) {
            // Empty parts from leading, trailing or doubled underscores are skipped.
            if (!part.isEmpty()) {
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return out.toString();
    }

    /** The API's own service wrappers, as the gateway bundle holds them. */
    private static List<Class<?>> serviceWrappers() {
        final var out = new ArrayList<Class<?>>();
        final Bundle bundle = Environment.bundle("org.knime.gateway.impl.jsonrpc");
        if (bundle == null) {
            return out;
        }
        final Enumeration<URL> found =
                bundle.findEntries(
                        "org/knime/gateway/impl/webui/jsonrpc/service", "JsonRpc*ServiceWrapper.class", false);
        for (final URL url : found == null ? List.<URL>of() : Collections.list(found)) {
            final String path = url.getPath();
            // The text from "org/knime" up to ".class" has its slashes turned into dots, giving
            // the class name to load.
            final String name =
                    path.substring(path.indexOf("org/knime"), path.length() - ".class".length()).replace('/', '.');
            try {
                out.add(bundle.loadClass(name));
            } catch (ClassNotFoundException | LinkageError e) {
                // A wrapper that cannot be loaded is skipped.
            }
        }
        return out;
    }

    private static String annotationValue(final Annotation[] annotations, final String simpleName) {
        for (final var annotation : annotations) {
            if (annotation.annotationType().getSimpleName().equals(simpleName)) {
                try {
                    // The annotation's value() is read reflectively and turned into a string.
                    return String.valueOf(annotation.annotationType().getMethod("value").invoke(annotation));
                } catch (final ReflectiveOperationException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The entries whose words all match the query, or the catalogue summary for no query. */
    static String search(final List<Entry> entries, final String query, final int limit) {
        final String[] words =
                query == null || query.isBlank() ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words.length == 0) {
            final Map<String, Integer> services = new LinkedHashMap<>();
            int desktop = 0;
            int commands = 0;
            for (final Entry entry : entries) {
                if (entry.line().startsWith("desktop:")) {
                    desktop++;
                } else if (entry.line().startsWith("command:")) {
                    commands++;
                } else {
                    // The service name is the text before the first dot of the line.
                    services.merge(entry.line().substring(0, entry.line().indexOf('.')), 1, Integer::sum);
                }
            }
            final var counts = new ArrayList<String>();
            services.forEach((service, count) -> counts.add(service + " (" + count + ")"));
            return "Services: "
                    + String.join(", ", counts)
                    + ". Desktop functions: "
                    + desktop
                    + ". Workflow commands: "
                    + commands
                    + ". Pass a query such as \"space\", \"port view\" or \"annotation\".";
        }
        final var hits = new ArrayList<String>();
        for (final Entry entry : entries) {
            final String haystack = entry.haystack().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (final String word : words) {
                // Every word must be a substring of the haystack, in any order; for example, "port
                // view" matches any haystack containing both "port" and "view".
                all &= haystack.contains(word);
            }
            if (all) {
                hits.add(entry.line());
            }
        }
        if (hits.isEmpty()) {
            return "No API matches \"" + query + "\".";
        }
        // With 25 hits and a limit of 20, twenty lines are shown, followed by "… 5 more, narrow
        // the query".
        final var shown = hits.subList(0, Math.min(limit, hits.size()));
        return String.join("\n", shown)
                + (hits.size() > limit ? "\n… " + (hits.size() - limit) + " more, narrow the query" : "");
    }
}
