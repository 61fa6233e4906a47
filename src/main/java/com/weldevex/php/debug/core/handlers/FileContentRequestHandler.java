/*
 * Answers file-content requests by passing each one to one of two handler implementations. The
 * implementation is chosen on first use from what the remote debugger can do, and is then reused.
 * handle must run before getResponseMessage, because only handle sets the target that the choice
 * depends on.
 */
package com.weldevex.php.debug.core.handlers;

import org.eclipse.php.debug.core.debugger.handlers.IDebugRequestHandler;
import org.eclipse.php.debug.core.debugger.messages.IDebugMessage;
import org.eclipse.php.debug.core.debugger.messages.IDebugResponseMessage;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

public class FileContentRequestHandler implements IDebugRequestHandler {

	private IDebugRequestHandler actual;
	private PHPDebugTarget debugTarget;
	
	// Chooses the handler implementation by the remote debugger's capabilities
	private IDebugRequestHandler getActual() {
		// The choice is cached, so later calls keep the first result even if the target changes.
		if (actual == null) {
			if (debugTarget.getRemoteDebugger().canDo(1)) {
				actual = new FileContentRequestHandler2();
			} else {
				actual = new FileContentRequestHandler1();
			}
		}
		return actual;
	}
	
	public void handle(IDebugMessage message, PHPDebugTarget debugTarget) {
		this.debugTarget = debugTarget;
		getActual().handle(message, debugTarget);
	}

	public IDebugResponseMessage getResponseMessage() {
		return getActual().getResponseMessage();
	}


}
