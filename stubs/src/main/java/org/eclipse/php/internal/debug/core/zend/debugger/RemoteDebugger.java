// Stand-in for the PHP debugger's remote debugger (engine commands as requests).
package org.eclipse.php.internal.debug.core.zend.debugger;

import static org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage.*;

import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.ServerDebugHandler;

public class RemoteDebugger implements IRemoteDebugger {
	protected DebugConnectionThread connection;

	/**
	 * The handler argument is ignored in this stub, unlike the public class, which keeps it as the
	 * session's debug handler.
	 */
	public RemoteDebugger(ServerDebugHandler handler, DebugConnectionThread connection) {
		this.connection = connection;
	}

	/** The response's status, or the given value when closed. */
	private int status(int closed, short type, Object... fields) {
		DebugMessage r = connection.sendRequest(new DebugMessage(type, fields));
		return r == null ? closed : r.getStatus();
	}

	public boolean isActive() { return connection.isConnected(); }
	public boolean setProtocol(int protocolID) { return connection.setProtocol(protocolID); }
	public int getCurrentProtocolID() { return connection.getProtocolID(); }
	public boolean canDo(int capability) { return status(0, CAN_DO, 0, capability) == 1; }
	public boolean resume() { return status(-1, RESUME, 0) == 0; }
	public DebugConnectionThread getConnectionThread() { return connection; }

	/** Returns the engine's breakpoint id, -1 when not added. */
	public int addBreakpoint(Breakpoint b) {
		DebugMessage r = connection.sendRequest(new DebugMessage(ADD_BREAKPOINT, 0, b.getFileName(), b.getLineNumber(), b.getType(), b.getLifeTime()));
		return r == null || r.getStatus() != 0 ? -1 : r.getInt(2);
	}

	public void closeDebugSession() {
		if (isActive())
			status(0, CLOSE_SESSION, 0);
	}
}
