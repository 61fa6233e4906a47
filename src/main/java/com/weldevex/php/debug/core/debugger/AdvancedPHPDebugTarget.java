/*
 * A PHP debug target whose three constructors pass their arguments unchanged to PHPDebugTarget,
 * covering URL launches and executable launches given either a workspace IFile or a path string.
 * It adds only installDeferredBreakpoints, which creates a run-to-line breakpoint for the launched
 * file when the launch requests one.
 */
package com.weldevex.php.debug.core.debugger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.php.internal.debug.core.model.PHPRunToLineBreakpoint;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

public class AdvancedPHPDebugTarget extends PHPDebugTarget {

	public AdvancedPHPDebugTarget(DebugConnectionThread connectionThread, ILaunch launch, String URL, int requestPort, IProcess process, boolean runAsDebug, boolean stopAtFirstLine, IProject project) throws CoreException {
		super(connectionThread, launch, URL, requestPort, process, runAsDebug, stopAtFirstLine, project);
	}

	public AdvancedPHPDebugTarget(DebugConnectionThread connectionThread, ILaunch launch, String phpExe, IFile fileToDebug, int requestPort, IProcess process, boolean runAsDebug, boolean stopAtFirstLine, IProject project) throws CoreException {
		super(connectionThread, launch, phpExe, fileToDebug, requestPort, process, runAsDebug, stopAtFirstLine, project);
	}
	
	public AdvancedPHPDebugTarget(DebugConnectionThread connectionThread, ILaunch launch, String phpExe, String fileToDebug, int requestPort, IProcess process, boolean runAsDebug, boolean stopAtFirstLine, IProject project) throws CoreException {
		super(connectionThread, launch, phpExe, fileToDebug, requestPort, process, runAsDebug, stopAtFirstLine, project);
	}

	/**
	 * Adds a run-to-line breakpoint for the launched file when the launch
	 * asks for a first line breakpoint.
	 */
	public void installDeferredBreakpoints() throws CoreException {
		// parseBoolean treats a missing attribute or any value other than "true" (ignoring case)
		// as false, so no breakpoint is added.
		boolean shouldInstallFirstLineBreakpoint = Boolean.parseBoolean(fLaunch.getAttribute("installFirstLineBreakpoint")); //$NON-NLS-1$
		if (shouldInstallFirstLineBreakpoint) {
			IBreakpoint breakpoint;
			// A CoreException from reading ATTR_FILE or creating the breakpoint is swallowed, and
			// the launch continues without it.
			try {
				String fileName = fLaunch.getLaunchConfiguration().getAttribute("ATTR_FILE", (String)null); //$NON-NLS-1$
				if (fileName != null) {
					// ATTR_FILE is resolved as a workspace path with OS separators; getFile
					// returns a handle even if no such file exists.
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromOSString(fileName));
					breakpoint = new PHPRunToLineBreakpoint(file, -1);
					// The new breakpoint is passed to this target's breakpointAdded.
					breakpointAdded(breakpoint);
				}
			} catch (CoreException e) {
			}
		}
	}
}
