package org.eclipse.ui.handlers;

import org.eclipse.swt.widgets.Event;

/** Stand-in for Eclipse's IHandlerService: runs a command by id. */
public interface IHandlerService {

    Object executeCommand(String commandId, Event event) throws Exception;
}
