// Stand-in for the PHP debugger's message handler interface.
package org.eclipse.php.debug.core.debugger.handlers;

import org.eclipse.php.debug.core.debugger.messages.IDebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

public interface IDebugMessageHandler {
	void handle(IDebugMessage message, PHPDebugTarget debugTarget);
}
