package org.knime.workbench.core.imports;

import java.net.URI;

/** Stand-in for KNIME's RepoObjectImport: a workflow or component from a repository. */
public interface RepoObjectImport extends EntityImport {

    /** What the imported object is. */
    enum RepoObjectType {
        Workflow, WorkflowTemplate
    }

    RepoObjectType getType();

    String getName();

    URI getKnimeURI();

    URI getDataURI();
}
