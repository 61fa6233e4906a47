package com.weldevex.php.debug.core.debugger;

import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.debugger.IRemoteDebugger;
import org.eclipse.php.internal.debug.core.zend.model.ServerDebugHandler;

/**
 * Debug handler of a file content session: it has no debug target, and its remote debugger is an
 * {@link AdvancedRemoteDebugger} on the session's connection.
 */
public class FileContentDebugHandler extends ServerDebugHandler {

	public FileContentDebugHandler(DebugConnectionThread connectionThread) {
		init(null, connectionThread);
	}

	protected IRemoteDebugger createRemoteDebugger() {
		return new AdvancedRemoteDebugger(this, fConnectionThread);
	}
}
