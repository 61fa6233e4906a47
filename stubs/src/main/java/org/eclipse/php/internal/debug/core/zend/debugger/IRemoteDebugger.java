// Stand-in for the PHP debugger's remote debugger interface.
package org.eclipse.php.internal.debug.core.zend.debugger;

import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;

public interface IRemoteDebugger {
	boolean isActive();
	boolean setProtocol(int protocolID);
	int getCurrentProtocolID();
	boolean canDo(int capability);
	int addBreakpoint(Breakpoint breakpoint);
	boolean resume();
	void closeDebugSession();
	DebugConnectionThread getConnectionThread();
}
