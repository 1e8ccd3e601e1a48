/*
 * Defines the workflow tools for reading, listing, opening, closing, deleting, building,
 * executing, saving and editing workflows, each as a Tool with a name, description, argument
 * schema, two flags and a handler. Each handler reads its values from Arguments and hands them to
 * JavaInspector, WorkflowActions, Lifecycle or Operations. The class keeps no state of its own, so
 * the handlers share nothing between calls. Results that describe a workflow pass through
 * withoutPositions, which returns copies without node positions unless the caller asks for them.
 * build turns the raw nodes and connections arrays into NodeSpec and ConnectionSpec records before
 * it delegates.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Workflow state, building, execution, and explicit saves. */
final class WorkflowTools {

   /** Default number of items that knime_workflows lists. */
   private static final int LIST_LIMIT = 200;

   /**
    * The private constructor stops instantiation, since the class offers only static members.
    */
   private WorkflowTools() {
   }

   /**
    * Returns a new list on every call, built with List.of, so it cannot be modified and may not
    * hold null entries. The optional arguments' defaults live in two places: in the schema the
    * client sees, and again in each handler's fallback. A default changed in one place must also
    * be changed in the other.
    */
   static List<Tool> all() {
      // In knime_workflow the positions flag becomes withoutPositions' keep argument, so positions
      // are dropped unless positions is true. knime_execute always passes false and so always
      // strips them. knime_execute falls back to the action "execute" when none is given and to
      // 120_000 ms when timeoutMs is absent, matching its schema defaults. knime_delete_workflow
      // reads both path and confirm as required strings, and the schema marks both as required.
      return List.of( //
            new Tool("knime_workflow",
                  "The state of a workflow read from KNIME's backend: nodes with state, error, warning, "
                        + "and dialog type, plus connections. "
                        + "Reliable, unlike reading the screen. "
                        + "A metanode or component says kind; workflowId reads inside it, and its nodes keep their "
                        + "ids for knime_node_output and knime_edit_workflow.",
                  Tool.schema(List.of(), //
                        "positions", Tool.bool("Include node positions", false),
                        "workflowId", Tool.property("string",
                              "Metanode or component id such as root:5; default the top level"),
                        "projectId", Tools.PROJECT),
                  true, false,
                  arguments -> withoutPositions(
                        JavaInspector.workflow(arguments.string("projectId"), arguments.string("workflowId")),
                        arguments.bool("positions", false))),

            new Tool("knime_workflows",
                  "Lists the workflows and folders of the local space: one folder (default the root), or everything "
                        + "below it with recursive. "
                        + "Paths such as Projects/Sales are what knime_open_workflow takes.",
                  Tool.schema(List.of(), //
                        "folder", Tool.property("string", "Folder path, e.g. Projects; default the root"),
                        "recursive", Tool.bool("Also list everything below the folder", false),
                        "limit", Tool.integer("Maximum items", LIST_LIMIT, 1, 5000)),
                  true, false,
                  arguments -> WorkflowActions.workflows(arguments.string("folder"), arguments.bool("recursive", false),
                        arguments.integer("limit", LIST_LIMIT))),

            new Tool("knime_open_workflow",
                  "Opens a workflow of the local space and makes it the active project. "
                        + "The name is searched in all folders, nearest first; a path such as Projects/Sales names the "
                        + "folder (it has to exist). "
                        + "A workflow that does not exist is created, and the result says so. "
                        + "With no name, keeps the open workflow or creates a new one.",
                  Tool.schema(List.of(), "name", Tool.property("string", "Workflow name, or folder path and name")),
                  false, false, arguments -> WorkflowActions.openWorkflow(arguments.string("name"))),

            new Tool("knime_close_workflow",
                  "Closes an open workflow (default the active one), so a workspace does not fill up with test "
                        + "workflows. "
                        + "A workflow with unsaved changes stays open and the call says so: knime_save keeps the "
                        + "changes, discard: true drops them.",
                  Tool.schema(List.of(), "discard", Tool.bool("Close even with unsaved changes, and lose them", false),
                        "projectId", Tools.PROJECT),
                  false, false,
                  arguments -> Lifecycle.close(arguments.string("projectId"), arguments.bool("discard", false))),

            new Tool("knime_delete_workflow",
                  "Deletes a workflow of the local space for good, by name or path, to clean up test workflows. "
                        + "confirm must repeat the path, or nothing happens. "
                        + "A workflow that is open is closed first, and one with unsaved changes is never deleted. "
                        + "Folders and workflows of other spaces cannot be deleted.",
                  Tool.schema(List.of("path", "confirm"), //
                        "path", Tool.property("string", "Workflow name or path, e.g. Projects/Sales"),
                        "confirm", Tool.property("string", "The same path again")),
                  false, false,
                  arguments -> Lifecycle.delete(arguments.requiredString("path"), arguments.requiredString("confirm"))),

            new Tool("knime_build_workflow",
                  "Adds nodes to a workflow, sets their settings, wires them, and optionally executes, "
                        + "in one call. "
                        + "nodes: {ref, factory, settings?, x?, y?} with the factory id from knime_node_search and "
                        + "settings by path as knime_configure shows them. "
                        + "connections: {from, to, fromPort?, toPort?} naming a ref of this call or a node that already "
                        + "exists such as root:3; ports default to 1, the first data port. "
                        + "Returns the new ids and the final state.",
                  Tool.schema(List.of("nodes"), //
                        "nodes", Tool.property("array", "Nodes to add", Tool.schema(List.of("ref", "factory"), //
                              "ref", Tool.property("string", "Name for connections"),
                              "factory", Tool.property("string", "Factory id"),
                              "settings", Tool.property("object", "Settings by path"),
                              "x", Tool.property("integer", "Position"),
                              "y", Tool.property("integer", "Position"))),
                        "connections", Tool.property("array", "Connections", Tool.schema(List.of("from", "to"),
                              "from", Tool.property("string", "Ref or node id"),
                              "to", Tool.property("string", "Ref or node id"),
                              "fromPort", Tool.integer("Port", Tools.FIRST_DATA_PORT, 0),
                              "toPort", Tool.integer("Port", Tools.FIRST_DATA_PORT, 0))),
                        "execute", Tool.bool("Execute the workflow afterwards", false),
                        "workflowId", Tool.property("string",
                              "Metanode or component id such as root:5 to build inside; default the top level"),
                        "projectId", Tools.PROJECT),
                  false, false, WorkflowTools::build),

            new Tool("knime_execute",
                  "Executes nodes (all when none are given) and waits until nothing runs, then returns "
                        + "the workflow state with errors and warnings. "
                        + "action reset or cancel does that instead.",
                  Tool.schema(List.of(),
                        "nodeIds", Tool.property("array", "Node ids, also of nodes inside metanodes and components",
                              Map.of("type", "string")),
                        "action", Tool.enumProperty("Default execute",
                              "execute", "reset", "cancel"),
                        "timeoutMs", Tool.integer("How long to wait, in milliseconds", 120_000, 0, 3_600_000),
                        "projectId", Tools.PROJECT),
                  false, false,
                  arguments -> withoutPositions(WorkflowActions.execute(arguments.string("projectId"),
                        Tools.strings(arguments.list("nodeIds")),
                        arguments.string("action") == null ? "execute" : arguments.string("action"),
                        arguments.integer("timeoutMs", 120_000)), false)),

            new Tool("knime_save",
                  "Saves a workflow to its space, like Save in the UI. "
                        + "Without saving, nodes and settings exist only in memory and are lost when KNIME stops.",
                  Tool.schema(List.of(), "projectId", Tools.PROJECT),
                  false, false,
                  arguments -> Operations.save(arguments.string("projectId"))),

            new Tool("knime_edit_workflow",
                  "Changes a workflow and returns what changed. "
                        + "delete: nodes and connections by id. "
                        + "connect: wires between nodes that exist (ports default to 1, the first data port; "
                        + "0 is the flow variable port). "
                        + "command: any other workflow command as {kind, …fields}, e.g. "
                        + "{kind:\"update_node_label\", nodeId, label}; knime_api lists the kinds (query \"command\"). "
                        + "To add nodes use knime_build_workflow. "
                        + "Without KNIME's modern UI only delete and connect work.",
                  Tool.schema(List.of(),
                        "delete", Tool.schema(List.of(),
                              "nodeIds", Tool.property("array", "Node ids", Map.of("type", "string")),
                              "connectionIds", Tool.property("array", "Connection ids", Map.of("type", "string"))),
                        "connect", Tool.property("array", "Connections", Tool.schema(List.of("from", "to"),
                              "from", Tool.property("string", "Node id such as root:1"),
                              "to", Tool.property("string", "Node id"),
                              "fromPort", Tool.integer("Port", Tools.FIRST_DATA_PORT, 0),
                              "toPort", Tool.integer("Port", Tools.FIRST_DATA_PORT, 0))),
                        "command", Tool.property("object", "A workflow command {kind, …fields}"),
                        "workflowId", Tool.property("string", "Workflow or metanode id; default root"),
                        "projectId", Tools.PROJECT),
                  false, false,
                  arguments -> Operations.edit(arguments.string("projectId"), arguments.string("workflowId"),
                        arguments.map("delete"), arguments.list("connect"), arguments.map("command"))));
   }

   /** Drops node positions, also those of a nested workflow, unless keep is set. */
   @SuppressWarnings("unchecked")
   static Object withoutPositions(Object workflow, boolean keep) {
      // Anything that is not a Map, such as a plain string or a list, comes back unchanged, as the
      // same object. The same happens when keep is true, so the caller then gets the original map
      // rather than a copy.
      if (keep || !(workflow instanceof Map)) {
         return workflow;
      }
      // Works on a shallow copy so the caller's map is never changed. LinkedHashMap keeps the
      // source's key order, so the output lists its entries in the same order as the input.
      var map = new LinkedHashMap<Object, Object>((Map<Object, Object>) workflow);
      // A result that wraps its state under the key workflow has that inner map stripped too, by
      // recursion with keep false. The recursion goes as deep as the workflow keys are nested.
      if (map.get("workflow") instanceof Map<?, ?> nested) {
         map.put("workflow", withoutPositions(nested, false));
      }
      // Only a nodes value that is a List is rewritten; any other value, or a missing key, stays
      // as it is. Each element is cast to a map, so an element of another type fails with
      // ClassCastException. A null element makes the LinkedHashMap copy constructor throw
      // NullPointerException.
      if (map.get("nodes") instanceof List<?> nodes) {
         // Builds a new list instead of editing the old one, which may be immutable or shared with
         // the source of the result.
         var slim = new ArrayList<Object>();
         for (var node : nodes) {
            var copy = new LinkedHashMap<Object, Object>((Map<Object, Object>) node);
            // Removing an absent key does nothing, so nodes without a position pass through
            // untouched.
            copy.remove("position");
            slim.add(copy);
         }
         map.put("nodes", slim);
      }
      return map;
   }

   /**
    * Handler for knime_build_workflow. It turns every element of nodes and connections into a map
    * with Tools.asMap and reads that map through a new Arguments. Each node needs ref and factory,
    * and each connection needs from and to. If one of these is missing, requiredString rejects it
    * before WorkflowActions.build is called, so nothing is added.
    */
   private static Object build(Arguments arguments) throws Exception {
      // The specs keep the order of the input arrays, so WorkflowActions.build sees nodes and
      // connections in the order the client sent them.
      var nodes = new ArrayList<WorkflowActions.NodeSpec>();
      for (var item : arguments.list("nodes")) {
         var node = new Arguments(Tools.asMap(item));
         // A coordinate's presence is tested through string before integer is read, so a missing x
         // or y becomes null instead of 0. For example, {ref:"a", factory:"f", x:40} gives x=40
         // and y=null. settings is passed through as given, or as whatever map returns when it is
         // absent.
         nodes.add(new WorkflowActions.NodeSpec(node.requiredString("ref"), node.requiredString("factory"),
               node.map("settings"),
               node.string("x") == null ? null : Integer.valueOf(node.integer("x", 0)),
               node.string("y") == null ? null : Integer.valueOf(node.integer("y", 0))));
      }
      // A connection's from and to can each name a ref from this call or an existing node id.
      // Telling the two apart is left to WorkflowActions.build.
      var connections = new ArrayList<WorkflowActions.ConnectionSpec>();
      for (var item : arguments.list("connections")) {
         var connection = new Arguments(Tools.asMap(item));
         // Each missing port falls back to 1, the default stated in the schema. For example,
         // {from:"a", to:"root:3"} becomes ConnectionSpec("a", "root:3", 1, 1).
         connections.add(new WorkflowActions.ConnectionSpec(connection.requiredString("from"),
               connection.requiredString("to"), connection.integer("fromPort", Tools.FIRST_DATA_PORT),
               connection.integer("toPort", Tools.FIRST_DATA_PORT)));
      }
      // The wait is fixed at 120_000 ms, the same as knime_execute's default, and the caller
      // cannot change it here. Positions are always stripped from the returned state. execute
      // defaults to false, so nodes only run when the caller asks.
      return withoutPositions(WorkflowActions.build(arguments.string("projectId"), arguments.string("workflowId"),
            nodes, connections, arguments.bool("execute", false), Tools.DEFAULT_TIMEOUT_MS), false);
   }
}
