/*
 * Drives a running KNIME instance through reflective calls into its space service, project
 * manager, workflow managers and desktop API, and returns insertion-ordered maps as results. It
 * opens or creates local-space workflows, lists them, adds and wires nodes, and executes, resets
 * or cancels them. It also reports the instance's status. In the modern UI these calls first wait,
 * through requireModernUi, until the desktop API has its dependencies. When modernUiActive is
 * false, opening and listing go to FileSpace on disk instead. Opening hands the work to the SWT
 * display thread and then polls the project manager until the project becomes active.
 */
package com.bratavan.knime.mcp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/** The workflow operations behind the tools: open, build, run, and introspect. */
final class WorkflowActions {

  /**
   * No instances; every member is static.
   */
  private WorkflowActions() {}

  /**
   * Opens the workflow at a path on KNIME's local space: an existing one becomes the active project;
   * otherwise one is created. Without a name, the active project is returned if there is one. In the
   * classic UI the workflow is opened off disk instead.
   */
  static Object openWorkflow(String requested) throws Exception {
    // In the classic UI the modern checks below are never reached; a blank name becomes a
    // millisecond-timestamped one before FileSpace opens it.
    if (!modernUiActive()) return FileSpace.open(requested == null || requested.isBlank() ? "workflow-" + System.currentTimeMillis() : requested);
    // Blocks for up to 30 s until the desktop API's dependencies are injected, and throws
    // otherwise.
    requireModernUi();
    // A blank name returns the active project unchanged. When no project is active, it falls
    // through and creates a new timestamped workflow.
    if (requested == null || requested.isBlank()) {
      String active = activeProject();
      if (active != null) {
        Map<String, Object> already = new LinkedHashMap<>();
        already.put("projectId", active);
        already.put("created", false);
        return already;
      }
    }
    String name = requested == null || requested.isBlank() ? "workflow-" + System.currentTimeMillis() : requested;
    Object spaces = spaces();
    // LocalSpace.find resolves the name against the folder-by-folder listing; a null
    // place.workflow() means nothing matched, so one is created in place.folderId.
    LocalSpace.Place place = LocalSpace.find(name, listing(spaces));
    boolean created = place.workflow() == null;
    String leaf = created ? place.leafName() : place.workflow().name();
    // The new workflow's space item id comes from getId on the object that createWorkflow returns;
    // openProject below needs that id.
    String id = created ? String.valueOf(JavaInspector.call(JavaInspector.call(spaces, "createWorkflow", "local", "local", place.folderId(), place.leafName()), "getId"))
        : place.workflow().id();
    // For an existing workflow, this looks for a project already open on that item; null means it
    // still has to be opened.
    String open = created ? null : openProjectOf(id);
    // KNIME's desktop functions run asynchronously on the display thread; this thread then polls
    // for the project to become active.
    if (open != null) {
      // Nothing is posted when that project is already active; the poll below then succeeds on its
      // first check.
      if (!open.equals(activeProject())) {
        Consumer<Object[]> activate = desktopFunction("setProjectActiveAndEnsureItsLoaded");
        // asyncExec returns at once, and the desktop function runs later on the display thread, so
        // success is known only from the polling.
        Display.getDefault().asyncExec(() -> activate.accept(new Object[]{open, null, false}));
      }
    } else {
      Consumer<Object[]> openProject = desktopFunction("openProject");
      Display.getDefault().asyncExec(() -> openProject.accept(new Object[]{"local", id, "local"}));
    }
    // The opened project's id is the leaf name, or the leaf name with a suffix.
    long deadline = System.currentTimeMillis() + 30000;
    while (true) {
      if (System.currentTimeMillis() >= deadline)
        throw new IllegalStateException("Asked KNIME to open \"" + place.path() + "\", but it did not become the active project.");
      Thread.sleep(250);
      String active = activeProject();
      // Example: with leaf "sales", an active id "sales" or "sales_2" counts as opened, but
      // "sales2" does not.
      if (active != null && (active.equals(leaf) || active.startsWith(leaf + "_"))) {
        Map<String, Object> opened = new LinkedHashMap<>();
        opened.put("projectId", active);
        opened.put("created", created);
        opened.put("path", place.path());
        if (created) {
          // The ternary nests: a path with a slash gets no qualifier. Otherwise searchCut chooses
          // between the 5000-item note and " in any folder".
          String where = place.path().contains("/") ? "" : place.searchCut()
              ? " (the search stopped after " + LocalSpace.MAX_SCANNED + " items)" : " in any folder";
          opened.put("hint", "No workflow \"" + place.path() + "\" existed" + where
              + ", so a new one was created. knime_workflows lists what exists.");
        }
        return opened;
      }
    }
  }

  private static Object spaces() throws Exception {
    // The space service singleton is fetched reflectively on each call.
    return JavaInspector.loadClass("org.knime.gateway.impl.webui.service.DefaultSpaceService").getMethod("getInstance").invoke(null);
  }

  /**
   * One folder's workflows and subfolders in the local space. Workflow groups are the folders; other
   * item types are skipped.
   */
  private static LocalSpace.Listing listing(Object spaces) {
    // The returned listing makes one listWorkflowGroup call on provider "local", space "local"
    // each time it is asked for a folder id.
    return (id, path) -> {
      Object group = JavaInspector.call(spaces, "listWorkflowGroup", "local", "local", id);
      List<LocalSpace.Item> items = new ArrayList<>();
      for (Object entry : (Collection<?>) JavaInspector.call(group, "getItems")) {
        String type = String.valueOf(JavaInspector.call(entry, "getType"));
        // Types are compared as case-insensitive strings. Workflow groups become folders,
        // workflows are kept, and every other item type is dropped.
        boolean folder = "WORKFLOWGROUP".equalsIgnoreCase(type);
        if (!folder && !"WORKFLOW".equalsIgnoreCase(type)) continue;
        String name = String.valueOf(JavaInspector.call(entry, "getName"));
        // The path is the parent's path joined with the name, and the space id is kept so the
        // folder can be listed or the workflow opened later.
        items.add(new LocalSpace.Item(LocalSpace.join(path, name), name, String.valueOf(JavaInspector.call(entry, "getId")), folder));
      }
      return items;
    };
  }

  /** The local space's listing: through the space service in the modern UI, off disk in the classic UI. */
  static LocalSpace.Listing localListing() throws Exception {
    // Makes the same choice as workflows, but without waiting for the modern UI to finish
    // starting.
    return modernUiActive() ? listing(spaces()) : FileSpace.listing(FileSpace.root());
  }

  /** The local space's workflows and folders as paths, those knime_open_workflow opens. */
  static Object workflows(String folder, boolean recursive, int limit) throws Exception {
    boolean modern = modernUiActive();
    // Only the modern path waits; the classic listing reads the disk directly.
    if (modern) requireModernUi();
    LocalSpace.Listing listing = modern ? listing(spaces()) : FileSpace.listing(FileSpace.root());
    LocalSpace.Item start = LocalSpace.folder(folder, listing);
    // One item more than the limit is requested so truncation shows without a full listing. For
    // example, with limit 50 up to 51 are collected, and if 51 return, 50 are shown and truncated
    // is set.
    List<LocalSpace.Item> items = LocalSpace.list(start, recursive, limit + 1, listing);
    List<Object> shown = new ArrayList<>();
    for (LocalSpace.Item item : items.subList(0, Math.min(limit, items.size()))) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("path", item.path());
      entry.put("type", item.folder() ? "folder" : "workflow");
      shown.add(entry);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    // The root folder has an empty path and is reported as "/".
    result.put("folder", start.path().isEmpty() ? "/" : start.path());
    result.put("items", shown);
    if (items.size() > limit) result.put("truncated", true);
    return result;
  }

  /** Waits until the modern UI's dependencies are injected, loading its page once if none has appeared. */
  static void requireModernUi() throws Exception {
    Environment.requireStarted();
    if (!Environment.isActive("org.knime.ui.java"))
      throw new IllegalStateException("KNIME's modern UI is not running (still starting, or the classic UI is shown).");
    // The 30 s deadline bounds the whole wait, and since marks the start of the 4 s grace period
    // before a reload is tried.
    long deadline = System.currentTimeMillis() + 30000;
    long since = System.currentTimeMillis();
    boolean retried = false;
    while (!modernUiInjected() && System.currentTimeMillis() < deadline) {
      // After 4 s without a main page, this asks for the modern UI to be loaded. retried takes the
      // call's result, so a false return lets later polls try again.
      if (!retried && System.currentTimeMillis() > since + 4000 && Page.targets().stream().noneMatch(Page::isMain)) {
        retried = EclipseInspector.loadModernUi();
      }
      Thread.sleep(250);
    }
    // The loop ends either on injection or at the deadline, so injection is checked once more to
    // tell the two apart.
    if (!modernUiInjected())
      throw new IllegalStateException(
          "KNIME's modern UI has not finished starting (or the classic UI is shown); try again in a few seconds. knime_ui shows whether a dialog is in the way.");
  }

  /**
   * Whether the modern UI is what runs: its bundle is active and the classic perspective is not.
   * Assumed modern when the perspective cannot be asked.
   */
  static boolean modernUiActive() {
    // Without a UI, or with the modern bundle inactive, the classic path is used.
    if (!Environment.hasUi() || !Environment.isActive("org.knime.ui.java")) return false;
    try {
      return !Boolean.TRUE.equals(JavaInspector.loadClass("org.knime.ui.java.util.PerspectiveUtil")
          .getMethod("isClassicPerspectiveActive").invoke(null));
    } catch (ReflectiveOperationException | LinkageError e) {
      // A missing class or method, or a failing invocation, counts as modern.
      return true;
    }
  }

  private static boolean modernUiInjected() throws Exception {
    // Boolean.TRUE.equals treats a null or non-Boolean result as not injected.
    return Boolean.TRUE.equals(JavaInspector.loadClass("org.knime.ui.java.api.DesktopAPI").getMethod("areDependenciesInjected").invoke(null));
  }

  private static Consumer<Object[]> desktopFunction(String wanted) throws Exception {
    // The lambda cannot assign a local variable, so the match goes into an AtomicReference; if a
    // name repeats, the last function seen wins.
    var found = new AtomicReference<Consumer<Object[]>>();
    BiConsumer<String, Consumer<Object[]>> collect = (name, function) -> {
      if (wanted.equals(name)) found.set(function);
    };
    // forEachAPIFunction hands every name and function pair to collect, and only the wanted name
    // is kept.
    JavaInspector.loadClass("org.knime.ui.java.api.DesktopAPI").getMethod("forEachAPIFunction", BiConsumer.class).invoke(null, collect);
    if (found.get() == null) throw new IllegalStateException("This KNIME has no desktop function " + wanted);
    return found.get();
  }

  /** The id of the project already open on a local-space item, or null. */
  static String openProjectOf(String id) throws Exception {
    Object manager = JavaInspector.loadClass("org.knime.gateway.impl.project.ProjectManager").getMethod("getInstance").invoke(null);
    Iterator<?> iterator = ((List<?>) JavaInspector.call(manager, "getProjectIds")).iterator();
    while (iterator.hasNext()) {
      Object key = iterator.next();
      // getProject and getOrigin may each return an Optional; both are unwrapped, and projects
      // without an origin are skipped.
      Object origin = unwrap(JavaInspector.call(unwrap(JavaInspector.call(manager, "getProject", key)), "getOrigin"));
      // A match needs provider "local" and the same space item id.
      if (origin != null && "local".equals(String.valueOf(JavaInspector.call(origin, "providerId")))
          && id.equals(String.valueOf(JavaInspector.call(origin, "itemId")))) {
        return String.valueOf(key);
      }
    }
    return null;
  }

  /** An Optional's value, or null; other values as they are. */
  private static Object unwrap(Object value) {
    return value instanceof Optional<?> optional ? optional.orElse(null) : value;
  }

  /** The active project's id, or null. */
  private static String activeProject() throws Exception {
    Object manager = JavaInspector.loadClass("org.knime.gateway.impl.project.ProjectManager").getMethod("getInstance").invoke(null);
    // The first project that reports itself active is returned.
    for (Object key : (List<?>) JavaInspector.call(manager, "getProjectIds"))
      if (Boolean.TRUE.equals(JavaInspector.call(manager, "isActiveProject", key))) return String.valueOf(key);
    return null;
  }

  /** A node to add, by the factory to instantiate and a ref the connections name. */
  record NodeSpec(String ref, String factory, Map<?, ?> settings, Integer x, Integer y) {}
  /**
   * from and to name either a ref from the same build or an existing node id; fromPort 0 is the
   * flow variable port.
   */
  record ConnectionSpec(String from, String to, int fromPort, int toPort) {}

  /**
   * Adds the given nodes, wires them, sets their settings, and optionally executes the workflow.
   * Ports: data ports from 1, the flow variable port 0. Returns every node's id, the settings that
   * failed, whether execution, if requested, finished within the wait, and the workflow.
   */
  static Object build(String projectId, String workflowId, List<NodeSpec> nodes,
                      List<ConnectionSpec> connections, boolean execute, long timeoutMs) throws Exception {
    // Element 0 of the result is the project's root workflow manager and element 1 is its project
    // id.
    Object[] found = JavaInspector.manager(projectId);
    String project = (String) found[1];
    // The root workflow's ID is the prefix against which new NodeIDs are turned into gateway ids.
    String prefix = String.valueOf(JavaInspector.call(found[0], "getID"));
    // A null, blank or "root" workflow id targets the top level; any other id selects a nested
    // workflow.
    boolean nested = workflowId != null && !workflowId.isBlank() && !"root".equals(workflowId);
    Object wfm = nested ? JavaInspector.workflowOf(project, workflowId) : found[0];

    // Every factory is resolved before any node is added, so a duplicate ref or an unknown factory
    // throws while the workflow is still unchanged.
    var provider = JavaInspector.loadClass("org.knime.core.node.extension.NodeFactoryProvider").getMethod("getInstance").invoke(null);
    Map<String, Object> factories = new LinkedHashMap<>();
    for (NodeSpec n : nodes) {
      if (factories.containsKey(n.ref())) throw new IllegalArgumentException("Duplicate node ref \"" + n.ref() + "\"");
      @SuppressWarnings("unchecked")
      Optional<Object> factory = (Optional<Object>) JavaInspector.call(provider, "getNodeFactory", n.factory());
      if (factory.isEmpty())
        throw new IllegalArgumentException("No node has the factory " + n.factory() + "; knime_node_search gives the factory id.");
      factories.put(n.ref(), factory.get());
    }

    // Place after the rightmost existing node.
    int nextX = rightmost(wfm) + 150;
    Map<String, Object> ids = new LinkedHashMap<>();
    Map<String, Object> created = new LinkedHashMap<>(); // the NodeIDs of the nodes added here
    for (NodeSpec n : nodes) {
      Object id = JavaInspector.call(wfm, "createAndAddNode", factories.get(n.ref()));
      int x = n.x() != null ? n.x() : nextX;
      int y = n.y() != null ? n.y() : 100;
      // nextX moves past both default and explicit positions. From 550, a node placed at x 1000
      // sends the next default node to 1150; y defaults to 100.
      nextX = Math.max(nextX, x) + 150;
      // The node is placed with width and height -1 through place.
      place(JavaInspector.call(wfm, "getNodeContainer", id), x, y);
      // The returned ids are in the gateway's form, relative to the project's workflow id.
      String gatewayId = JavaInspector.gatewayId(id, prefix);
      ids.put(n.ref(), gatewayId);
      created.put(n.ref(), id);
    }
    // Connections follow only once every node exists, so any ref in this build resolves. A
    // rejected connection throws, leaving the added nodes and earlier connections in place.
    for (ConnectionSpec c : connections) {
      Object from = nodeId(project, created, c.from());
      Object to = nodeId(project, created, c.to());
      // canAddConnection is asked first so that a bad port produces the port-numbering message.
      if (!Boolean.TRUE.equals(JavaInspector.call(wfm, "canAddConnection", from, c.fromPort(), to, c.toPort())))
        throw new IllegalArgumentException("Cannot connect " + c.from() + " port " + c.fromPort()
            + " to " + c.to() + " port " + c.toPort() + ". Data ports start at 1; port 0 is the flow variable port.");
      JavaInspector.call(wfm, "addConnection", from, c.fromPort(), to, c.toPort());
    }
    // Settings after wiring, so configuration sees the input structure.
    Map<String, Object> failed = new LinkedHashMap<>();
    // Nodes with null or empty settings are not configured.
    for (NodeSpec n : nodes) if (n.settings() != null && !n.settings().isEmpty()) {
      try {
        // Configuration addresses the node by its gateway id string, not by its NodeID.
        Operations.configure(project, String.valueOf(ids.get(n.ref())), n.settings(), false, Set.of());
      } catch (Exception e) { // one bad mapping does not discard the rest of the build
        // When an exception has no message, its toString is stored instead.
        failed.put(n.ref(), e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }
    boolean finished = true;
    if (execute) {
      JavaInspector.call(wfm, "executeAll");
      // Only a TRUE result counts as finished; on false or null, the result carries the
      // still-executing note.
      finished = Boolean.TRUE.equals(JavaInspector.call(wfm, "waitWhileInExecution", timeoutMs, TimeUnit.MILLISECONDS));
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("ids", ids);
    if (!failed.isEmpty()) result.put("settingsFailed", failed);
    if (!finished) result.put("finished", stillExecuting(timeoutMs));
    // The snapshot covers the same nested or top-level workflow that was built in.
    result.put("workflow", JavaInspector.workflow(project, workflowId));
    return result;
  }

  /** The ref of a node added in this build, or else a node id in the project. */
  private static Object nodeId(String project, Map<String, Object> created, String id) throws Exception {
    // created is keyed by ref, so a ref shadows an existing node id with the same text.
    Object local = created.get(id);
    // Element 2 of the container lookup is the node's NodeID, which the workflow manager's
    // connection calls take.
    return local != null ? local : JavaInspector.container(project, id)[2];
  }

  /** The largest x position of the workflow's nodes, 0 when none has one. */
  private static int rightmost(Object wfm) throws Exception {
    // Starting at 0 means nodes at negative x never lower the result, so an empty workflow yields
    // 0.
    int right = 0;
    for (Object container : (Collection<?>) JavaInspector.call(wfm, "getNodeContainers")) {
      try {
        Object bounds = JavaInspector.call(JavaInspector.call(container, "getUIInformation"), "getBounds");
        // The first bounds entry is taken as the x position; empty or non-int[] bounds are
        // ignored.
        if (bounds instanceof int[] b && b.length > 0) right = Math.max(right, b[0]);
      } catch (Exception ignored) { /* no UI information; the node is skipped */ }
    }
    return right;
  }

  /** Sets a node's location through its stored UI information. */
  private static void place(Object nodeContainer, int x, int y) throws Exception {
    Object builder = JavaInspector.loadClass("org.knime.core.node.workflow.NodeUIInformation").getMethod("builder").invoke(null);
    // Width and height -1 are passed together with the location.
    JavaInspector.call(builder, "setNodeLocation", x, y, -1, -1);
    JavaInspector.call(nodeContainer, "setUIInformation", JavaInspector.call(builder, "build"));
  }

  /**
   * Executes, resets, or cancels the given nodes, or the whole workflow when none are given.
   * Execution is awaited for up to timeoutMs.
   */
  static Object execute(String projectId, List<String> nodeIds, String action, long timeoutMs) throws Exception {
    Object[] found = JavaInspector.manager(projectId);
    var wfm = found[0];
    String project = (String) found[1];
    List<Object[]> nodes = new ArrayList<>();
    // Every id is looked up before any action runs.
    for (String id : nodeIds) nodes.add(JavaInspector.container(project, id));
    boolean finished = true;
    switch (action) {
      case "execute" -> {
        if (nodes.isEmpty()) JavaInspector.call(wfm, "executeAll");
        else {
          // Nodes are executed per parent workflow, handed over as an array of NodeIDs.
          var nodeId = JavaInspector.loadClass("org.knime.core.node.workflow.NodeID");
          var byParent = new LinkedHashMap<Object, List<Object>>();
          // Nodes are grouped by the parent of their container (element 1), so each nested
          // workflow gets one executeUpToHere call, in the order its groups were first seen.
          for (Object[] n : nodes) byParent.computeIfAbsent(JavaInspector.call(n[1], "getParent"), p -> new ArrayList<>()).add(n[2]);
          for (var group : byParent.entrySet()) {
            // The reflective call gets a NodeID array rather than an Object array.
            Object array = Array.newInstance(nodeId, group.getValue().size());
            for (int i = 0; i < group.getValue().size(); i++) Array.set(array, i, group.getValue().get(i));
            JavaInspector.call(group.getKey(), "executeUpToHere", array);
          }
        }
        // The wait is always on the project's root manager, even when only nested nodes were
        // started.
        finished = Boolean.TRUE.equals(JavaInspector.call(wfm, "waitWhileInExecution", timeoutMs, TimeUnit.MILLISECONDS));
      }
      case "reset" -> {
        // Reset and cancel do not wait, so finished stays true and the note is never added.
        if (nodes.isEmpty()) JavaInspector.call(wfm, "resetAndConfigureAll");
        else for (Object[] n : nodes)
          JavaInspector.call(JavaInspector.call(n[1], "getParent"), "resetAndConfigureNode", n[2]);
      }
      case "cancel" -> {
        if (nodes.isEmpty()) JavaInspector.call(wfm, "cancelExecution");
        else for (Object[] n : nodes) JavaInspector.call(wfm, "cancelExecution", n[1]);
      }
      // An unknown action throws only after the node lookups and before any change is made.
      default -> throw new IllegalArgumentException("action must be execute, reset, or cancel, not " + action);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("action", action);
    if (!finished) result.put("finished", stillExecuting(timeoutMs));
    result.put("workflow", JavaInspector.workflow(project));
    return result;
  }

  private static String stillExecuting(long timeoutMs) {
    // Reports the wait that was used and points to knime_execute for waiting again or cancelling.
    return "no: still executing after " + timeoutMs + " ms; knime_execute waits again, or cancels";
  }

  /** Where this instance stands: version, active project, readiness. */
  static Object status() throws Exception {
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("knimeVersion", Environment.knimeVersion());
    status.put("ui", Environment.hasUi());
    // The UI kind is reported only once startup is over and a UI exists.
    if (Environment.hasUi() && !Environment.isStarting())
      status.put("userInterface", modernUiActive() ? "modern" : "classic");
    // readOnly appears only when set; it is never written as false.
    if (Settings.readOnly(System.getProperties())) status.put("readOnly", true);
    status.put("workspace", Environment.workspace());
    status.put("pid", ProcessHandle.current().pid());
    if (Environment.isStarting()) {
      status.put("starting", true);
      status.put("hint", "KNIME is still starting; the workflow tools work once it is up.");
    } else try {
      // With null, the lookup uses the active project; element 2 holds the open projects. An
      // IllegalStateException stands for no open workflow, and any other exception propagates.
      var found = JavaInspector.manager(null);
      status.put("activeProject", found[1]);
      status.put("openProjects", found[2]);
    } catch (IllegalStateException notOpen) {
      status.put("activeProject", null);
      status.put("hint", "No workflow is open; knime_open_workflow opens or creates one.");
    }
    status.put("bundlesInDevelopment", Environment.bundlesInDevelopment());
    return status;
  }
}
