// Stand-in for the PHP debugger's debug handler of a server session.
package org.eclipse.php.internal.debug.core.zend.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.debugger.*;

public class ServerDebugHandler {
	protected PHPDebugTarget fDebugTarget;
	protected DebugConnectionThread fConnectionThread;
	private IRemoteDebugger fRemoteDebugger;

	public void init(PHPDebugTarget target, DebugConnectionThread thread) {
		fDebugTarget = target;
		fConnectionThread = thread;
		fRemoteDebugger = createRemoteDebugger();
	}

	protected IRemoteDebugger createRemoteDebugger() { return new RemoteDebugger(this, fConnectionThread); }
	public IRemoteDebugger getRemoteDebugger() { return fRemoteDebugger; }
	protected boolean isUsingPathMapper() { return true; }

	public void sessionStarted(String remoteFile, String uri, String query, String options) {
		// nothing to prepare in this host; subclasses set up their session
	}

	public void parsingErrorOccured(DebugError e) {
		PHPDebugPlugin.log(new Status(IStatus.WARNING, PHPDebugPlugin.getID(), "PHP error " + e.getCode() + " at "
				+ e.getFullPathName() + ":" + e.getLineNumber() + ": " + e.getErrorText()));
	}

	public void handleScriptEnded() {
		if (fDebugTarget != null)
			fDebugTarget.scriptEnded();
	}
}
