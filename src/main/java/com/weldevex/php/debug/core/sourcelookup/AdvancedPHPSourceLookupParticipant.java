/*
 * Finds the source of a PHP stack frame of a PHPDebugTarget. The engine's file name is first
 * mapped through the launch configuration's path mapper, and then, if that finds nothing, the raw
 * name is tried. Each path is looked up as a workspace path and then as an OS path inside a
 * project's location. When no workspace file matches and the target's remote debugger is an
 * AdvancedRemoteDebugger, the result is a RemoteFileStorage on that debugger instead. Every other
 * case gives an empty array, and the class keeps no state.
 */
package com.weldevex.php.debug.core.sourcelookup;

import com.weldevex.php.debug.core.containers.RemoteFileStorage;
import com.weldevex.php.debug.core.debugger.AdvancedRemoteDebugger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapper;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapperRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.IRemoteDebugger;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;
import org.eclipse.php.internal.debug.core.zend.model.PHPStackFrame;

/**
 * Finds the source of a PHP stack frame: the workspace file that maps to the engine's file, else
 * the server's copy read through the debugger.
 */
public class AdvancedPHPSourceLookupParticipant implements ISourceLookupParticipant {

	/**
	 * Shared empty result for every case without a source, so callers get zero elements rather
	 * than null.
	 */
	private static final Object[] NONE = new Object[0];

	public void init(ISourceLookupDirector director) {
	}

	public Object[] findSourceElements(Object object) throws CoreException {
		if (!(object instanceof PHPStackFrame) || !(((PHPStackFrame) object).getDebugTarget() instanceof PHPDebugTarget)) {
			return NONE;
		}
		String fileName = ((PHPStackFrame) object).getFileName();
		PHPDebugTarget target = (PHPDebugTarget) ((PHPStackFrame) object).getDebugTarget();
		ILaunch launch = target.getLaunch();
		// Without a file name or a launch there is nothing to map or look up.
		if (fileName == null || launch == null) {
			return NONE;
		}
		IFile file = null;
		if (launch.getLaunchConfiguration() != null) {
			PathMapper pathMapper = PathMapperRegistry.getByLaunchConfiguration(launch.getLaunchConfiguration());
			String localFile = pathMapper != null ? pathMapper.getLocalFile(fileName) : null;
			// A mapped path takes precedence; if it names no workspace file, the engine's own name
			// is tried next.
			if (localFile != null) {
				file = findWorkspaceFile(localFile);
			}
		}
		if (file == null) {
			file = findWorkspaceFile(fileName);
		}
		if (file != null) {
			return new Object[] { file };
		}
		IRemoteDebugger debugger = target.getRemoteDebugger();
		if (debugger instanceof AdvancedRemoteDebugger) {
			// Reached only when no workspace file matched; the storage gets the debugger, the
			// engine's file name and the launch attribute's value, which may be null.
			return new Object[] { new RemoteFileStorage((AdvancedRemoteDebugger) debugger, fileName, launch.getAttribute("uriginalURL")) }; //$NON-NLS-1$
		}
		return NONE;
	}

	/*
	 * The workspace file at that workspace path, else the one whose location is that OS path.
	 */
	private static IFile findWorkspaceFile(String path) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(path);
		if (resource instanceof IFile) {
			return (IFile) resource;
		}
		// Example: with a project at /home/u/ws/proj (4 segments) and path
		// /home/u/ws/proj/src/a.php, removing 4 segments leaves src/a.php for findMember;
		// setDevice(null) drops a drive letter so the relative path has none. The first project
		// that contains the file wins.
		IPath location = Path.fromOSString(path);
		for (IProject project : root.getProjects()) {
			IPath projectLocation = project.getLocation();
			// Projects without a location on disk have a null location and are skipped.
			if (projectLocation != null && projectLocation.isPrefixOf(location)) {
				resource = project.findMember(location.removeFirstSegments(projectLocation.segmentCount()).setDevice(null).toString());
				if (resource instanceof IFile) {
					return (IFile) resource;
				}
			}
		}
		return null;
	}
}
