// Stand-in for the PHP debugger's debug target of a session.
package org.eclipse.php.internal.debug.core.zend.model;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.*;
import org.eclipse.dltk.internal.ui.editor.EditorUtility;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.model.PHPRunToLineBreakpoint;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.debugger.*;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugSessionStartedNotification;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.*;

public class PHPDebugTarget implements IDebugTarget {
	protected ILaunch fLaunch;
	private final DebugConnectionThread fConnection;
	private final String fURL;
	private final IProcess fProcess;
	private final IProject fProject;
	private ServerDebugHandler fHandler;
	private volatile String fLastFileName;
	private volatile PHPStackFrame fTopFrame;
	private volatile Object fLastSourceElement;
	private volatile boolean fSuspended, fTerminated;

	/**
	 * port, debug and stop are ignored here, while the PHP debugger's target keeps them for its
	 * session, such as for stopping at the first line.
	 */
	public PHPDebugTarget(DebugConnectionThread c, ILaunch launch, String URL, int port, IProcess p, boolean debug, boolean stop, IProject project) throws CoreException {
		fConnection = c;
		fLaunch = launch;
		fURL = URL;
		fProcess = p;
		fProject = project;
	}

	public PHPDebugTarget(DebugConnectionThread c, ILaunch launch, String phpExe, IFile file, int port, IProcess p, boolean debug, boolean stop, IProject project) throws CoreException {
		this(c, launch, phpExe, file.getFullPath().toString(), port, p, debug, stop, project);
	}

	/** An executable's session: no URL. */
	public PHPDebugTarget(DebugConnectionThread c, ILaunch launch, String phpExe, String file, int port, IProcess p, boolean debug, boolean stop, IProject project) throws CoreException {
		this(c, launch, (String) null, port, p, debug, stop, project);
	}

	public ILaunch getLaunch() { return fLaunch; }
	public String getURL() { return fURL; }
	public IProject getProject() { return fProject; }
	public ServerDebugHandler getDebugHandler() { return fHandler; }
	public IRemoteDebugger getRemoteDebugger() { return fHandler == null ? null : fHandler.getRemoteDebugger(); }
	public void setLastFileName(String fileName) { fLastFileName = fileName; }
	public String getLastFileName() { return fLastFileName; }

	/** Creates the debug handler (extension point, else a ServerDebugHandler) and starts it. */
	public void sessionStarted(DebugSessionStartedNotification n) throws CoreException {
		ServerDebugHandler h = null;
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.php.debug.core.phpDebugHandlers"))
			if (h == null && "handler".equals(e.getName()))
				h = (ServerDebugHandler) e.createExecutableExtension("class");
		fHandler = h == null ? new ServerDebugHandler() : h;
		fHandler.init(this, fConnection);
		fHandler.sessionStarted(n.getFileName(), n.getUri(), n.getQuery(), n.getOptions());
		installDeferredBreakpoints();
	}

	/** This host keeps no breakpoints of its own. */
	public void installDeferredBreakpoints() throws CoreException {
	}

	public void breakpointAdded(IBreakpoint breakpoint) {
		Breakpoint b = new Breakpoint(breakpoint.getResource().getFullPath().toString(), breakpoint.getLineNumber());
		if (breakpoint instanceof PHPRunToLineBreakpoint)
			b.setLifeTime(1);
		getRemoteDebugger().addBreakpoint(b);
	}

	/** The engine stopped: the frame's source from the launch's locator opens in an editor. */
	public void suspended(String file, int line) {
		// Only the flags change here and in resume and terminate, and no suspend, resume or
		// terminate DebugEvent is fired, unlike the PHP debugger's target, which fires debug
		// events on these changes.
		fSuspended = true;
		PHPStackFrame frame = fTopFrame = new PHPStackFrame(this, file, line);
		ISourceLocator locator = fLaunch.getSourceLocator();
		Object element = fLastSourceElement = locator == null ? null : locator.getSourceElement(frame);
		Object input = element instanceof IStorage s && !(element instanceof IFile) ? (IStorageEditorInput) () -> s : element;
		if (input instanceof IEditorInput || input instanceof IFile)
			Display.getDefault().asyncExec(() -> {
				try {
					EditorUtility.openInEditor(input, true);
				} catch (CoreException e) {
					PHPDebugPlugin.log(e);
				}
			});
	}

	public boolean isSuspended() { return fSuspended; }

	public void resume() {
		fSuspended = false;
		getRemoteDebugger().resume();
	}

	void scriptEnded() {
		fSuspended = false;
		fTopFrame = null;
	}

	public IStackFrame getTopFrame() { return fTopFrame; }
	public Object getLastSourceElement() { return fLastSourceElement; }

	/** Ends the session, its process and launch. */
	public void terminate() {
		if (fTerminated)
			return;
		fTerminated = true;
		fSuspended = false;
		IRemoteDebugger d = getRemoteDebugger();
		if (d != null && d.isActive())
			d.closeDebugSession();
		try {
			fProcess.terminate();
			fLaunch.terminate();
		} catch (DebugException e) {
			PHPDebugPlugin.log(e);
		}
	}

	public boolean isTerminated() { return fTerminated; }
}
