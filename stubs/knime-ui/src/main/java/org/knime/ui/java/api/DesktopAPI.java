package org.knime.ui.java.api;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.gateway.impl.project.Project;
import org.knime.gateway.impl.project.ProjectManager;
import org.knime.gateway.impl.webui.service.DefaultSpaceService;
import org.knime.ui.java.browser.KnimeBrowserView;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the modern UI's desktop API: the functions its page calls in Java, listed in METHODS, with
 * the mapper that converts their arguments and results. They work on the stand-in's engine; none touches
 * an SWT widget, so none asks for the UI thread.
 */
public final class DesktopAPI {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DesktopAPI.class);

    public static final ObjectMapper MAPPER = new ObjectMapper();

    private record DesktopAPIFunction(Method method, boolean runInUIThread) {
    }

    private static final List<DesktopAPIFunction> METHODS = Arrays.stream(Functions.class.getDeclaredMethods())
        .filter(m -> Modifier.isPublic(m.getModifiers())).map(m -> new DesktopAPIFunction(m, false)).toList();

    private static volatile boolean injected;

    private DesktopAPI() {}

    public static boolean areDependenciesInjected() {
        return injected;
    }

    /** Set when the modern UI's view has started, cleared when the classic UI is shown again. */
    public static void injectDependencies(final boolean inject) {
        injected = inject;
    }

    /** Hands each function, by name, to the consumer as a call with its arguments. */
    public static void forEachAPIFunction(final BiConsumer<String, Consumer<Object[]>> consumer) {
        for (final DesktopAPIFunction function : METHODS) {
            consumer.accept(function.method().getName(), args -> {
                try {
                    function.method().invoke(null, args);
                } catch (final InvocationTargetException e) {
                    LOGGER.error(function.method().getName() + " failed", e.getCause());
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The desktop functions. */
    static final class Functions {

        private Functions() {}

        /** Opens a workflow of a space as the active project, or activates it where it is open already. */
        public static boolean openProject(final String spaceId, final String itemId, final String spaceProviderId)
            throws Exception {
            final File dir = DefaultSpaceService.file(spaceId, spaceProviderId, itemId);
            final ProjectManager projects = ProjectManager.getInstance();
            for (final String id : projects.getProjectIds()) {
                if (projects.getProject(id).flatMap(Project::getOrigin).map(o -> itemId.equals(o.itemId())).orElse(false)) {
                    projects.setProjectActive(id);
                    return true;
                }
            }
            final WorkflowManager loaded = KnimeBrowserView.loadedProject(dir);
            projects.addProject(loaded != null ? loaded : WorkflowManager.loadProject(dir),
                new Project.Origin(spaceProviderId, spaceId, itemId));
            return true;
        }

        public static void setProjectActiveAndEnsureItsLoaded(final String projectId, final String versionId,
            final boolean refresh) {
            ProjectManager.getInstance().setProjectActive(projectId);
        }

        /** Saves a project into its folder. */
        public static boolean saveProject(final String projectId, final boolean saveAs) throws Exception {
            final WorkflowManager wfm = workflow(projectId);
            if (wfm.getWorkingDir() == null) {
                throw new IllegalStateException(projectId + " has no folder to save into");
            }
            wfm.save(wfm.getWorkingDir().getFile(), new ExecutionMonitor(), true);
            return true;
        }

        /** Closes a project with no unsaved changes (a dirty one stays open); the next one becomes active. */
        public static boolean closeProject(final String projectId, final String nextProjectId) {
            if (workflow(projectId).isDirty()) {
                return false;
            }
            return forceCloseProjects(List.of(projectId)) && (nextProjectId == null
                || setActive(nextProjectId));
        }

        /** Closes projects, dropping their unsaved changes. */
        public static boolean forceCloseProjects(final List<String> projectIds) {
            for (final String id : projectIds) {
                final NodeContainer wfm = workflow(id);
                ProjectManager.getInstance().removeProject(id);
                WorkflowManager.ROOT.removeProject(wfm.getID());
            }
            return true;
        }

        /** Opens a node's dialog as a page of its own. */
        public static void openNodeDialog(final String projectId, final String versionId, final String nodeId) {
            workflow(projectId);
            KnimeBrowserView.openDialog(projectId, nodeId);
        }

        /** Shows the classic UI again. */
        public static void switchToJavaUI() {
            KnimeBrowserView.hide();
        }

        private static boolean setActive(final String projectId) {
            ProjectManager.getInstance().setProjectActive(projectId);
            return true;
        }

        private static WorkflowManager workflow(final String projectId) {
            return ProjectManager.getInstance().getProject(projectId)
                .orElseThrow(() -> new IllegalArgumentException("No project " + projectId))
                .getWorkflowManagerIfLoaded().get();
        }
    }
}
