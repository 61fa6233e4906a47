// Stand-in for the PHP debugger's request handler interface (a handler that answers).
package org.eclipse.php.debug.core.debugger.handlers;

import org.eclipse.php.debug.core.debugger.messages.IDebugResponseMessage;

public interface IDebugRequestHandler extends IDebugMessageHandler {
	IDebugResponseMessage getResponseMessage();
}
