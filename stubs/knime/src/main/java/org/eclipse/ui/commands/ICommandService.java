package org.eclipse.ui.commands;

import java.util.Collection;

/** Stand-in for Eclipse's ICommandService: the commands the workbench defines. */
public interface ICommandService {

    Collection<String> getDefinedCommandIds();
}
