// Stand-in for the PHP debugger's handler of the engine's "start of a file" message (1002).
package org.eclipse.php.internal.debug.core.zend.debugger.handlers;

import org.eclipse.php.debug.core.debugger.handlers.IDebugMessageHandler;
import org.eclipse.php.debug.core.debugger.messages.IDebugMessage;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

public class StartProcessFileNotificationHandler implements IDebugMessageHandler {
	protected boolean isFirstFileToDebug = true;

	public void handle(IDebugMessage message, PHPDebugTarget debugTarget) {
		prepareForProcessing(((DebugMessage) message).getString(1), debugTarget);
	}

	/**
	 * Only records the file name here; the public handler also sends breakpoints.
	 */
	protected void prepareForProcessing(String remoteFileName, PHPDebugTarget debugTarget) {
		debugTarget.setLastFileName(remoteFileName);
		isFirstFileToDebug = false;
	}
}
