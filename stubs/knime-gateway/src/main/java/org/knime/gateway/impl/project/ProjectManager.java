package org.knime.gateway.impl.project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.knime.core.node.workflow.WorkflowManager;

/**
 * Stand-in for KNIME's ProjectManager: the projects the modern UI has open, in the order they were opened,
 * one of them active. A project's id is its workflow's name, with a suffix where that is taken.
 */
public final class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    private final Map<String, Project> projects = new LinkedHashMap<>();

    private String active;

    private ProjectManager() {}

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<String> getProjectIds() {
        return new ArrayList<>(projects.keySet());
    }

    public synchronized Optional<Project> getProject(final String id) {
        return Optional.ofNullable(projects.get(id));
    }

    public synchronized boolean isActiveProject(final String id) {
        return id.equals(active);
    }

    public synchronized void setProjectActive(final String id) {
        if (!projects.containsKey(id)) {
            throw new IllegalArgumentException("No project " + id);
        }
        active = id;
    }

    /** The id of the project that holds the workflow, or null. */
    public synchronized String getProjectId(final WorkflowManager workflow) {
        return projects.values().stream().filter(p -> p.getWorkflowManagerIfLoaded().get() == workflow)
            .map(Project::getID).findFirst().orElse(null);
    }

    /** Adds a loaded workflow as the active project; its id. */
    public synchronized String addProject(final WorkflowManager workflow, final Project.Origin origin) {
        String id = workflow.getName();
        for (int n = 2; projects.containsKey(id); n++) {
            id = workflow.getName() + "_" + n;
        }
        projects.put(id, new Project(id, workflow, origin));
        active = id;
        return id;
    }

    /** Removes a project; the last one opened becomes active when it was. */
    public synchronized void removeProject(final String id) {
        projects.remove(id);
        if (id.equals(active)) {
            active = projects.isEmpty() ? null : getProjectIds().get(projects.size() - 1);
        }
    }
}
