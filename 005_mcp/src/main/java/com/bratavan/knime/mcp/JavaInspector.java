package com.bratavan.knime.mcp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Reads a running KNIME from inside it, by reflection. */
final class JavaInspector {

  private static final int MAX_ITEMS = 200;

  private static BundleContext context;

  private JavaInspector() {}

  static void setContext(BundleContext bundleContext) {
    context = bundleContext;
  }

  // ---- explore a running KNIME ------------------------------------------------------------

  /**
   * Walks {@code Package.Class.staticField.method(args)[.method(args)]*}: the class name ends at
   * the first capitalised segment, the object it names is then ordinary navigation.
   * {@code Package.Class.class} yields the class itself.
   */
  @SuppressWarnings("boxing")
  static Object eval(String expression, int depth) throws Exception {
    Environment.requireStarted();
    List<String> segments = split(expression.trim(), '.');
    int classEnd = 0;
    while (classEnd < segments.size() && !Character.isUpperCase(segments.get(classEnd).charAt(0))) {
      classEnd++;
    }
    if (classEnd >= segments.size() - 1) {
      throw new IllegalArgumentException(
          "Expected Package.Class.staticMember(...)[.member(...)]* or Package.Class.class, got "
              + expression);
    }
    String className = String.join(".", segments.subList(0, classEnd + 1));
    Class<?> type = loadClass(className);
    String first = segments.get(classEnd + 1);
    Object current = "class".equals(first) ? type : member(type, null, first);
    for (int i = classEnd + 2; i < segments.size(); i++) {
      Object target = unwrap(current);
      current = member(target.getClass(), target, segments.get(i));
    }
    return render(current, depth);
  }

  /**
   * {@code {workflow, project id, open project ids}} for the given project, or the active one when
   * none is given.
   */
  static Object[] manager(String projectId) throws Exception {
    Environment.requireStarted();
    Class<?> projectManager;
    try {
      projectManager =
          loadClass("org.knime.gateway.impl.project.ProjectManager");
    } catch (ClassNotFoundException e) {
      // No modern project registry: a project is simply a workflow at the root level, identified
      // by its name or, unambiguously, its node id.
      return rootManager(projectId);
    }
    Object manager = projectManager.getMethod("getInstance").invoke(null);
    @SuppressWarnings("unchecked")
    List<Object> ids = (List<Object>) call(manager, "getProjectIds");
    if (ids.isEmpty() || (projectId != null && ids.stream().noneMatch(id -> projectId.equals(String.valueOf(id))))) {
      // No registered project matches: look among the workflows open at the root level.
      return rootManager(projectId);
    }
    String id = projectId;
    if (id == null) {
      for (Object candidate : ids) {
        if (Boolean.TRUE.equals(call(manager, "isActiveProject", candidate))) {
          id = String.valueOf(candidate);
        }
      }
      if (id == null) {
        id = String.valueOf(ids.get(ids.size() - 1));
      }
    }
    Object project = unwrap(call(manager, "getProject", id));
    return new Object[] {unwrap(call(project, "getWorkflowManagerIfLoaded")), id, ids};
  }

  /** The application root, holding the open projects as node containers. */
  static Object root() throws Exception {
    return loadClass("org.knime.core.node.workflow.WorkflowManager").getField("ROOT").get(null);
  }

  /**
   * Whether the given workflow is still open: its project is tracked by the modern registry, or
   * the workflow is among the root's node containers.
   */
  static boolean isOpen(Object workflow, String project) throws Exception {
    if (isModernProject(project)) {
      return true;
    }
    return ((Collection<?>) call(root(), "getNodeContainers")).contains(workflow);
  }

  /**
   * The id by which the modern registry knows a workflow, or its node id where there is no
   * registry.
   */
  static String projectIdOf(Object workflow) throws Exception {
    try {
      Object manager =
          loadClass("org.knime.gateway.impl.project.ProjectManager")
              .getMethod("getInstance")
              .invoke(null);
      for (Object id : (List<?>) call(manager, "getProjectIds")) {
        // A project whose workflow is not loaded yet holds no workflow to match.
        Object project = unwrap(call(manager, "getProject", String.valueOf(id)));
        Object loaded = call(project, "getWorkflowManagerIfLoaded");
        if ((loaded instanceof Optional<?> optional ? optional.orElse(null) : loaded) == workflow) {
          return String.valueOf(id);
        }
      }
    } catch (ClassNotFoundException e) {
      // No modern registry: the workflow is addressed by its node id.
    }
    return String.valueOf(call(workflow, "getID"));
  }

  /** Whether {@code projectId} names a project the modern registry presently tracks. */
  static boolean isModernProject(String projectId) throws Exception {
    try {
      Object manager =
          loadClass("org.knime.gateway.impl.project.ProjectManager")
              .getMethod("getInstance")
              .invoke(null);
      return ((List<?>) call(manager, "getProjectIds"))
          .stream().anyMatch(id -> String.valueOf(id).equals(projectId));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /** Place a workflow among those open at the root level, for KNIME builds predating projects. */
  private static Object[] rootManager(String projectId) throws Exception {
    Object root =
        loadClass("org.knime.core.node.workflow.WorkflowManager").getField("ROOT").get(null);
    List<String> ids = new java.util.ArrayList<>();
    Object found = null;
    String foundId = null;
    for (Object child : (Collection<?>) call(root, "getNodeContainers")) {
      if (!isProject(child)) {
        continue;
      }
      String id = String.valueOf(call(child, "getID"));
      ids.add(id);
      if (projectId == null
          || projectId.equals(id)
          || projectId.equals(String.valueOf(call(child, "getName")))) {
        found = child;
        foundId = id;
      }
    }
    if (found == null) {
      throw new IllegalStateException(
          projectId == null
              ? "No workflow is open"
              : "No open workflow is called " + projectId + "; open: " + ids);
    }
    return new Object[] {found, foundId, ids};
  }

  /**
   * Whether a workflow is a project rather than a metanode: a project carries a workflow context
   * while a metanode does not.
   */
  private static boolean isProject(Object workflow) {
    for (String getter : new String[] {"getContextV2", "getContext"}) {
      try {
        return call(workflow, getter) != null;
      } catch (Exception e) {
        // This build has no such getter.
      }
    }
    return false;
  }

  /** {@code {parent workflow, node container, node id}} for a gateway node id like {@code root:3}. */
  static Object[] container(String projectId, String nodeId) throws Exception {
    Object[] found = manager(projectId);
    Object wfm = found[0];
    // The gateway addresses the working workflow as "root"; map it to the workflow's own id
    // prefix before NodeID.fromString parses it.
    String prefix = String.valueOf(call(wfm, "getID"));
    String own =
        nodeId.equals("root")
            ? prefix
            : (nodeId.startsWith("root:") ? prefix + nodeId.substring(4) : nodeId);
    Object id =
        loadClass("org.knime.core.node.workflow.NodeID").getMethod("fromString", String.class)
            .invoke(null, own);
    Object container;
    try {
      container = call(wfm, "findNodeContainer", id);
    } catch (java.lang.reflect.InvocationTargetException e) {
      // A missing node only surfaces from the lookup; name it and point to the node list.
      throw new IllegalArgumentException(
          "No node " + nodeId + " in " + found[1] + "; knime_workflow lists the nodes.", e);
    }
    return new Object[] {wfm, container, id};
  }

  /** The working workflow: nodes, connections and whether it is dirty. */
  static Object workflow(String projectId) throws Exception {
    return workflow(projectId, null);
  }

  /** A workflow as {@code Map}. {@code workflowId} descends into a metanode or component. */
  static Object workflow(String projectId, String workflowId) throws Exception {
    Object[] found = manager(projectId);
    Object project = found[0];
    String id = (String) found[1];
    @SuppressWarnings("unchecked")
    List<Object> ids = (List<Object>) found[2];

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("projectId", id);
    result.put("openProjects", ids);

    String prefix = String.valueOf(call(project, "getID"));
    boolean nested = workflowId != null && !workflowId.isBlank() && !"root".equals(workflowId);
    Object wfm = nested ? workflowOf(projectId, workflowId) : project;
    if (nested) {
      result.put("workflowId", workflowId);
    }
    List<Object> nodes = new java.util.ArrayList<>();
    for (Object container : (Collection<?>) call(wfm, "getNodeContainers")) {
      nodes.add(node(container, prefix));
    }
    result.put("nodes", nodes);

    List<Object> connections = new java.util.ArrayList<>();
    for (Object connection : (Collection<?>) call(wfm, "getConnectionContainers")) {
      connections.add(
          gatewayId(call(connection, "getSource"), prefix)
              + ":"
              + call(connection, "getSourcePort")
              + " -> "
              + gatewayId(call(connection, "getDest"), prefix)
              + ":"
              + call(connection, "getDestPort"));
    }
    result.put("connections", connections);
    result.put("dirty", call(wfm, "isDirty"));
    return result;
  }

  /** The workflow held inside a {@code root:N} metanode or component. */
  static Object workflowOf(String projectId, String nodeId) throws Exception {
    Object container = container(projectId, nodeId)[1];
    if (instanceOf(container, "org.knime.core.node.workflow.WorkflowManager")) {
      return container; // a metanode
    }
    if (instanceOf(container, "org.knime.core.node.workflow.SubNodeContainer")) {
      return call(container, "getWorkflowManager"); // a component
    }
    throw new IllegalArgumentException(
        "Node " + nodeId + " is not a metanode or component; knime_workflow lists its kind.");
  }

  private static boolean instanceOf(Object value, String className) {
    try {
      return loadClass(className).isInstance(value);
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /** The settings a node is configured with, keyed exactly as its dialog stores them. */
  static Object nodeConfig(String projectId, String nodeId) throws Exception {
    Object[] found = container(projectId, nodeId);
    return renderConfig(call(found[1], "getNodeSettings"));
  }

  private static Object renderConfig(Object config) throws Exception {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Object key : (Collection<?>) call(config, "keySet")) {
      Object entry = call(config, "getEntry", String.valueOf(key));
      if (isConfig(entry)) {
        out.put(String.valueOf(key), renderConfig(entry));
      } else {
        out.put(String.valueOf(key), leaf(entry));
      }
    }
    return out;
  }

  private static boolean isConfig(Object entry) {
    for (Class<?> c = entry.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getName().equals("org.knime.core.node.config.Config")) {
        return true;
      }
    }
    return false;
  }

  private static Object leaf(Object entry) throws Exception {
    String type = String.valueOf(call(entry, "getType"));
    String text = String.valueOf(call(entry, "toStringValue"));
    return switch (type) {
      case "xint", "xlong", "xshort", "xbyte" -> Long.valueOf(text);
      case "xdouble", "xfloat" -> Double.valueOf(text);
      case "xboolean" -> Boolean.valueOf(text);
      default -> text;
    };
  }

  /**
   * Set node settings from a map of dialog keys to values. Each key is a dot-separated path into
   * the settings, and a nested JSON object sets the entries of a group. A value whose key the
   * settings already hold is stored as that type, otherwise guessed from the JSON scalar; {@code
   * string[]} is the one thing a scalar cannot say, so a list is the only way to store it.
   */
  static Object setNodeConfig(String projectId, String nodeId, String valuesJson) throws Exception {
    Object[] found = container(projectId, nodeId);
    Object wfm = call(found[1], "getParent");
    Object id = found[2];
    Class<?> settingsClass = loadClass("org.knime.core.node.NodeSettings");
    // Keyed by the name it stored itself under, so the dialog later reads back what this wrote.
    Object stored = call(found[1], "getNodeSettings");
    Object settings =
        settingsClass
            .getConstructor(String.class)
            .newInstance(String.valueOf(call(stored, "getKey")));
    call(stored, "copyTo", settings);

    @SuppressWarnings("unchecked")
    Map<String, Object> values = (Map<String, Object>) Json.parse(valuesJson);
    for (Map.Entry<String, Object> v : values.entrySet()) {
      applyValue(settings, v.getKey(), v.getValue());
    }
    call(wfm, "loadNodeSettings", id, settings);
    return renderConfig(settings);
  }

  @SuppressWarnings("unchecked")
  private static void applyValue(Object root, String path, Object value) throws Exception {
    String[] keys = path.split("\\.");
    Object current = root;
    for (int i = 0; i < keys.length - 1; i++) {
      Object next = call(current, "containsKey", keys[i]).equals(Boolean.TRUE)
          ? call(current, "getEntry", keys[i])
          : null;
      if (next == null) {
        next = call(current, "addNodeSettings", keys[i]);
      }
      if (!isConfig(next)) {
        throw new IllegalArgumentException(
            '"' + keys[i] + "\" in " + path + " is a value, not a group");
      }
      current = next;
    }
    String key = keys[keys.length - 1];
    if (value instanceof Map<?, ?> group) {
      if (!Boolean.TRUE.equals(call(current, "containsKey", key))) {
        call(current, "addNodeSettings", key);
      }
      for (Map.Entry<?, ?> inner : group.entrySet()) {
        applyValue(root, path + '.' + inner.getKey(), inner.getValue());
      }
      return;
    }
    boolean exists = Boolean.TRUE.equals(call(current, "containsKey", key));
    String type = exists ? String.valueOf(call(call(current, "getEntry", key), "getType")) : null;
    if (exists && isConfig(call(current, "getEntry", key)) && !(value instanceof List)) {
      throw new IllegalArgumentException(path + " is a group; set its entries instead");
    }
    if (value instanceof List<?> list) {
      String[] items = list.stream().map(String::valueOf).toArray(String[]::new);
      call(current, "addStringArray", key, items);
    } else if ("xboolean".equals(type) || type == null && value instanceof Boolean) {
      call(current, "addBoolean", key, Boolean.valueOf(String.valueOf(value)));
    } else if ("xdouble".equals(type) || "xfloat".equals(type) || type == null && value instanceof Double) {
      call(current, "addDouble", key, Double.valueOf(String.valueOf(value)));
    } else if ("xlong".equals(type) || type == null && value instanceof Long) {
      call(current, "addLong", key, Long.valueOf(String.valueOf(value)));
    } else if ("xint".equals(type) || "xshort".equals(type) || "xbyte".equals(type)
        || type == null && value instanceof Integer) {
      call(current, "addInt", key, Integer.valueOf(String.valueOf(value)));
    } else {
      call(current, "addString", key, value == null ? null : String.valueOf(value));
    }
  }

  /** the value a node produces on a port, or its flow variables on port 0. */
  static Object output(String projectId, String nodeId, int port, int maxRows) throws Exception {
    return output(projectId, nodeId, port, 0, maxRows);
  }

  /** Paged output: skip {@code offset} rows, then show {@code maxRows}. */
  @SuppressWarnings("boxing")
  static Object output(String projectId, String nodeId, int port, int offset, int maxRows)
      throws Exception {
    Object[] found = container(projectId, nodeId);
    Object container = found[1];
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("node", nodeId);
    result.put("port", port);
    if (port == 0) {
      result.put("flowVariables", flowVariables(container));
      return result;
    }
    Object portObject = call(call(container, "getOutPort", port), "getPortObject");
    if (portObject == null) {
      result.put("data", "none (the node is not executed)");
      return result;
    }
    Class<?> dataTable = loadClass("org.knime.core.data.DataTable");
    if (!dataTable.isInstance(portObject)) {
      result.put("summary", String.valueOf(call(portObject, "getSummary")));
      return result;
    }
    Object spec = call(portObject, "getDataTableSpec");
    List<Object> columns = new java.util.ArrayList<>();
    int numColumns = (int) call(spec, "getNumColumns");
    for (int i = 0; i < numColumns; i++) {
      Object column = call(spec, "getColumnSpec", i);
      columns.add(call(column, "getName") + ":" + call(call(column, "getType"), "toString"));
    }
    result.put("columns", columns);
    try {
      result.put("rowCount", call(portObject, "size"));
    } catch (NoSuchMethodException e) {
      // Not every table has a size method.
    }
    List<Object> rows = new java.util.ArrayList<>();
    Object iterator = call(portObject, "iterator");
    try {
      for (int skipped = 0; skipped < offset && Boolean.TRUE.equals(call(iterator, "hasNext")); skipped++) {
        call(iterator, "next");
      }
      while (rows.size() < maxRows && Boolean.TRUE.equals(call(iterator, "hasNext"))) {
        Object row = call(iterator, "next");
        List<Object> cells = new java.util.ArrayList<>();
        cells.add(String.valueOf(call(call(row, "getKey"), "getString")));
        for (int i = 0; i < numColumns; i++) {
          cells.add(String.valueOf(call(call(row, "getCell", i), "toString")));
        }
        rows.add(cells);
      }
    } finally {
      try {
        call(iterator, "close");
      } catch (Exception e) {
        // Closing is best-effort.
      }
    }
    result.put("rows", rows);
    if (offset > 0) {
      result.put("offset", offset);
    }
    return result;
  }

  private static Object flowVariables(Object container) throws Exception {
    Object stack = call(container, "getFlowObjectStack");
    Map<String, Object> out = new LinkedHashMap<>();
    if (stack != null) {
      for (Map.Entry<?, ?> entry :
          ((Map<?, ?>) call(stack, "getAllAvailableFlowVariables")).entrySet()) {
        out.put(String.valueOf(entry.getKey()), String.valueOf(call(entry.getValue(), "getValueAsString")));
      }
    }
    return out;
  }

  static Map<String, Object> node(Object container, String prefix) throws Exception {
    Map<String, Object> node = new LinkedHashMap<>();
    node.put("id", gatewayId(call(container, "getID"), prefix));
    node.put("name", call(container, "getName"));
    if (instanceOf(container, "org.knime.core.node.workflow.WorkflowManager")) {
      node.put("kind", "metanode");
    } else if (instanceOf(container, "org.knime.core.node.workflow.SubNodeContainer")) {
      node.put("kind", "component");
    }
    Object state = call(container, "getNodeContainerState");
    String label = "IDLE";
    for (String[] candidate : new String[][] {
      {"isExecuted", "EXECUTED"},
      {"isExecutionInProgress", "EXECUTING"},
      {"isConfigured", "CONFIGURED"}
    }) {
      if (Boolean.TRUE.equals(call(state, candidate[0]))) {
        label = candidate[1];
        break;
      }
    }
    node.put("state", label);
    String dialog = dialogType(container);
    if (dialog != null) {
      node.put("dialogType", dialog);
    }
    // The node's warning or error message, if it carries one.
    Object message = call(container, "getNodeMessage");
    String text = String.valueOf(call(message, "getMessage"));
    if (!text.isBlank() && !"null".equals(text)) {
      node.put(String.valueOf(call(message, "getMessageType")).equalsIgnoreCase("WARNING") ? "warning" : "error", text);
    }
    // Where the node sits on the canvas.
    try {
      Object bounds = call(call(container, "getUIInformation"), "getBounds");
      if (bounds instanceof int[] coords && coords.length >= 2) {
        node.put("position", Map.of("x", coords[0], "y", coords[1]));
      }
    } catch (Exception e) {
      // A node without canvas geometry simply omits the position.
    }
    return node;
  }

  /** The dialog stack behind a node: {@code web}, {@code swing}, or none. */
  static String dialogTypeOf(String projectId, String nodeId) throws Exception {
    return dialogType(container(projectId, nodeId)[1]);
  }

  private static String dialogType(Object container) {
    try {
      // A web dialog is checked first, then a swing one.
      Class<?> manager =
          loadClass("org.knime.core.webui.node.dialog.NodeDialogManager");
      for (Method method : manager.getMethods()) {
        if (method.getName().equals("hasNodeDialog")
            && method.getParameterCount() == 1
            && Boolean.TRUE.equals(method.invoke(null, container))) {
          return "web";
        }
      }
      return Boolean.TRUE.equals(call(container, "hasDialog")) ? "swing" : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** the gateway-style id of a node: the working workflow is {@code root}. */
  static String gatewayId(Object nodeId, String rootPrefix) {
    String text = String.valueOf(nodeId);
    return text.equals(rootPrefix)
        ? "root"
        : (text.startsWith(rootPrefix + ":") ? "root" + text.substring(rootPrefix.length()) : text);
  }

  // ---- reflection ------------------------------------------------------------------------

  /** Resolved against the installed bundles. */
  static Class<?> loadClass(String name) throws ClassNotFoundException {
    // Only bundles that are at least resolved are asked to load the class.
    for (Bundle bundle : context.getBundles()) {
      if (bundle.getState() >= Bundle.RESOLVED) {
        try {
          return bundle.loadClass(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
          // Not visible from this bundle; try the next.
        }
      }
    }
    throw new ClassNotFoundException(name + " is not visible from any installed bundle");
  }

  private static Object member(Class<?> type, Object target, String segment) throws Exception {
    int open = segment.indexOf('(');
    String name = open < 0 ? segment : segment.substring(0, open);
    if (open < 0) {
      try {
        Field field = type.getField(name);
        return field.get(target);
      } catch (NoSuchFieldException e) {
        // Not a field; try a method of that name.
      }
    }
    List<Object> args = open < 0 ? List.of() : arguments(segment.substring(open + 1, segment.lastIndexOf(')')));
    return call(type, target, name, args.toArray());
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    return call(target.getClass(), target, name, args);
  }

  private static Object call(Class<?> type, Object target, String name, Object... args)
      throws Exception {
    Method best = null;
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name)
          && method.getParameterCount() == args.length
          && (target != null || java.lang.reflect.Modifier.isStatic(method.getModifiers()))
          && compatible(method, args)) {
        best = method;
        break;
      }
    }
    if (best == null) {
      throw new NoSuchMethodException(type.getName() + '.' + name + '/' + args.length);
    }
    try {
      best.setAccessible(true);
    } catch (RuntimeException e) {
      // The module opens nothing to us; a public method needs no opening to be called.
    }
    return best.invoke(target, convert(best, args));
  }

  /**
   * Whether the arguments fit the method's parameters: null fits any reference, and a number fits
   * any numeric parameter, to which it is converted before the call.
   */
  private static boolean compatible(Method method, Object[] args) {
    Class<?>[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++) {
      Object arg = args[i];
      Class<?> type = types[i];
      if (arg == null) {
        // A primitive cannot be null.
        if (type.isPrimitive()) {
          return false;
        }
      } else if (!(wrap(type).isAssignableFrom(arg.getClass()) || numeric(type, arg))) {
        return false;
      }
    }
    return true;
  }

  private static boolean numeric(Class<?> type, Object arg) {
    if (arg instanceof Number && Number.class.isAssignableFrom(wrap(type))) {
      return true;
    }
    // Anything fits an Object parameter.
    return type == Object.class;
  }

  private static Object[] convert(Method method, Object[] args) {
    Class<?>[] types = method.getParameterTypes();
    Object[] converted = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Class<?> type = wrap(types[i]);
      Object arg = args[i];
      if (arg instanceof Number n && type != arg.getClass() && Number.class.isAssignableFrom(type)) {
        converted[i] =
            type == Integer.class
                ? n.intValue()
                : type == Long.class
                    ? n.longValue()
                    : type == Double.class
                        ? n.doubleValue()
                        : type == Float.class
                            ? n.floatValue()
                            : type == Short.class
                                ? n.shortValue()
                                : type == Byte.class ? n.byteValue() : arg;
      } else {
        converted[i] = arg;
      }
    }
    return converted;
  }

  private static Class<?> wrap(Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    return type == int.class
        ? Integer.class
        : type == long.class
            ? Long.class
            : type == boolean.class
                ? Boolean.class
                : type == double.class
                    ? Double.class
                    : type == float.class
                        ? Float.class
                        : type == short.class ? Short.class : type == byte.class ? Byte.class : Character.class;
  }

  /** KNIME's newer accessors hand back an {@code Optional}; name an absent value plainly. */
  static Object unwrap(Object value) {
    if (value instanceof Optional<?> optional) {
      return optional.orElseThrow(() -> new IllegalStateException("The call returned an empty Optional"));
    }
    return value;
  }

  /** Parses {@code "a",3,true,null} into runtime values. */
  private static List<Object> arguments(String text) {
    List<Object> args = new java.util.ArrayList<>();
    if (text.isBlank()) {
      return args;
    }
    for (String part : split(text, ',')) {
      String token = part.trim();
      if (token.startsWith("\"") && token.endsWith("\"") && token.length() >= 2) {
        args.add(token.substring(1, token.length() - 1));
      } else if (token.equals("null")) {
        args.add(null);
      } else if (token.equals("true") || token.equals("false")) {
        args.add(Boolean.valueOf(token));
      } else if (token.matches("-?\\d+")) {
        args.add(Integer.valueOf(token));
      } else if (token.matches("-?\\d*\\.\\d+")) {
        args.add(Double.valueOf(token));
      } else {
        throw new IllegalArgumentException(
            "Unsupported argument " + token + " (use strings, numbers, true, false, null)");
      }
    }
    return args;
  }

  /** Split on {@code separator} outside parentheses and quotes. */
  private static List<String> split(String text, char separator) {
    List<String> parts = new java.util.ArrayList<>();
    int depth = 0;
    boolean quoted = false;
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
        quoted = !quoted;
      } else if (!quoted && c == '(') {
        depth++;
      } else if (!quoted && c == ')') {
        depth--;
      }
      if (c == separator && depth == 0 && !quoted) {
        parts.add(current.toString());
        current.setLength(0);
      } else {
        current.append(c);
      }
    }
    parts.add(current.toString());
    return parts;
  }

  /**
   * Renders a value as plain data: collections, streams and arrays as lists of at most {@code
   * MAX_ITEMS}, other objects as their getters, followed down {@code depth} levels.
   */
  static Object render(Object value, int depth) {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    if (value instanceof Enum<?> e) {
      return e.name();
    }
    if (value instanceof Optional<?> optional) {
      return optional.map(inner -> render(inner, depth)).orElse(null);
    }
    if (value instanceof java.util.stream.Stream<?> stream) {
      return render(stream.limit(MAX_ITEMS).toList(), depth);
    }
    if (value instanceof java.util.Iterator<?> iterator) {
      List<Object> items = new java.util.ArrayList<>();
      while (iterator.hasNext() && items.size() < MAX_ITEMS) {
        items.add(render(iterator.next(), depth));
      }
      return items;
    }
    if (value instanceof Collection<?> collection) {
      List<Object> items = new java.util.ArrayList<>();
      for (Object item : collection) {
        if (items.size() >= MAX_ITEMS) {
          break;
        }
        items.add(render(item, depth));
      }
      return items;
    }
    if (value instanceof Map<?, ?> map) {
      Map<String, Object> result = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        if (result.size() >= MAX_ITEMS) {
          break;
        }
        result.put(String.valueOf(entry.getKey()), render(entry.getValue(), depth));
      }
      return result;
    }
    if (value.getClass().isArray()) {
      List<Object> items = new java.util.ArrayList<>();
      for (int i = 0; i < Math.min(java.lang.reflect.Array.getLength(value), MAX_ITEMS); i++) {
        items.add(render(java.lang.reflect.Array.get(value, i), depth));
      }
      return items;
    }
    if (depth <= 0) {
      return String.valueOf(value);
    }
    Map<String, Object> bean = new LinkedHashMap<>();
    bean.put("class", value.getClass().getName());
    bean.put("toString", String.valueOf(value));
    for (Method method : value.getClass().getMethods()) {
      String name = method.getName();
      if (method.getParameterCount() != 0
          || java.lang.reflect.Modifier.isStatic(method.getModifiers())
          || bean.size() >= 40) {
        continue;
      }
      if (!((name.startsWith("get") && name.length() > 3 && !name.equals("getClass"))
          || (name.startsWith("is") && name.length() > 2))) {
        continue;
      }
      try {
        bean.put(name, render(method.invoke(value), depth - 1));
      } catch (Exception ex) {
        bean.put(name, "(" + ex.getClass().getSimpleName() + ")");
      }
    }
    return bean;
  }
}
