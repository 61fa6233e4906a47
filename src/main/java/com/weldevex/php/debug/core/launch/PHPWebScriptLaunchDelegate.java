/*
 * Launches a PHP file on a configured web server for debugging or profiling. It first checks
 * earlier launches and the debug-all-pages setting. It then resolves the server from the "name"
 * attribute, takes the project from the first segment of the file path, and saves the project,
 * encodings, base URL and debug type into the configuration. In debug mode it also requires a Zend
 * debug daemon on the server's debug port. Finally it registers a new session id with the launch
 * and schedules the web-server dispatch job. saveBeforeLaunch skips saving for files whose parent
 * folder is "Untitled_Documents".
 */
package com.weldevex.php.debug.core.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.PHPDebugCoreMessages;
import org.eclipse.php.internal.debug.core.launching.DebugSessionIdGenerator;
import org.eclipse.php.internal.debug.core.launching.PHPLaunchUtilities;
import org.eclipse.php.internal.debug.core.launching.PHPWebPageLaunchDelegate;
import org.eclipse.php.internal.debug.core.preferences.PHPProjectPreferences;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

@SuppressWarnings("restriction")
public class PHPWebScriptLaunchDelegate extends PHPWebPageLaunchDelegate {
	private static final String UNTITLED_FOLDER_PATH = "Untitled_Documents"; //$NON-NLS-1$

	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Each early exit here signals cancellation through the monitor rather than throwing.
		if (!PHPLaunchUtilities.notifyPreviousLaunches(launch)) {
			monitor.setCanceled(true); // cancel the launching
			monitor.done();
			return;
		} else {
			if (!PHPLaunchUtilities.checkDebugAllPages(configuration, launch)) {
				monitor.setCanceled(true);
				monitor.done();
				return;
			}
		}

		PHPLaunchUtilities.showDebugView();
		this.launch = launch;

		Server server;
		server = ServersManager.getServer(configuration.getAttribute(
                "name", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown server is logged and the launch is ended through terminated(), without
		// cancelling the monitor.
		if (server == null) {
			Logger.log(Logger.ERROR, "Launch configuration could not find server"); //$NON-NLS-1$
			terminated();
			return;
		}

		String fileName = configuration.getAttribute("ATTR_FILE", (String) null); //$NON-NLS-1$

		// The file path is workspace-relative, so for "/demo/index.php" segment(0) gives the
		// project name "demo".
		IPath filePath = new Path(fileName);
		
		IProject proj = null;
		try {
			proj = ResourcesPlugin.getWorkspace().getRoot()
			.getProject(filePath.segment(0));
		} catch (Throwable t) {
			// continue
		}
		
		// store selected look for project in the new/existing config copy.
		ILaunchConfigurationWorkingCopy wc = configuration
				.getWorkingCopy();
		// The project's full path, for example "/demo", is what gets stored as the PHP project
		// attribute.
		String project = proj.getFullPath().toString();
		wc.setAttribute("org.eclipse.php.debug.core.PHP_Project", project); //$NON-NLS-1$
		wc.setAttribute("debugTransferEncoding", //$NON-NLS-1$
				PHPProjectPreferences.getTransferEncoding(proj));
		wc.setAttribute("debugOutputEncoding", //$NON-NLS-1$
				PHPProjectPreferences.getOutputEncoding(proj));
		wc.setAttribute("debugNoRemote", false); //$NON-NLS-1$
		// base_url holds the workspace file path taken from ATTR_FILE, not the server's URL.
		wc.setAttribute("base_url", fileName); //$NON-NLS-1$
		wc.setAttribute("php_debug_type", "php_web_script_debug"); //$NON-NLS-1$ //$NON-NLS-2$
		// Saving before the steps below means the attributes just set are persisted in the stored
		// configuration.
		wc.doSave();

		int requestPort = getDebugPort(server);

		String URL = server.getBaseURL();

		// Profile launches skip both the first-line breakpoint setup and the daemon check.
		boolean isDebugLaunch = (mode.equals(ILaunchManager.DEBUG_MODE));

		if (isDebugLaunch) {
			// A firstLineBreakpoint value in the configuration wins; otherwise the project's
			// stop-at-first-line preference is used.
			boolean stopAtFirstLine = wc.getAttribute(
					"firstLineBreakpoint", //$NON-NLS-1$
					PHPProjectPreferences.getStopAtFirstLine(proj));

			launch.setAttribute("installFirstLineBreakpoint", //$NON-NLS-1$
					Boolean.toString(stopAtFirstLine));

			// If no daemon for the Zend debugger is listening on the port, the user gets a
			// port-in-use error naming the port and server, and the launch is cancelled.
			if (!(PHPLaunchUtilities
					.isDebugDaemonActive(
							requestPort,
							"org.eclipse.php.debug.core.zendDebugger"))) { //$NON-NLS-1$
				PHPLaunchUtilities
						.showLaunchErrorMessage(NLS
								.bind(
										PHPDebugCoreMessages.WebLaunchConfigurationDelegate_PortInUse,
										new Object[] { requestPort,
												server.getName() }));
				monitor.setCanceled(true); // cancel the launching
				monitor.done();
				return;
			}
		}

		// The launch is registered under this id, and the same id is passed on below as the
		// debugSessionID attribute.
		int sessionID = DebugSessionIdGenerator.generateSessionID();
		PHPSessionLaunchMapper.put(sessionID, launch);

		launch.setAttribute("port", Integer.toString(requestPort)); //$NON-NLS-1$
		launch.setAttribute("webServerDebugger", Boolean.toString(true)); //$NON-NLS-1$
		launch.setAttribute("uriginalURL", URL); //$NON-NLS-1$
		launch.setAttribute("debugSessionID", Integer //$NON-NLS-1$
				.toString(sessionID));

		// The dispatch job is scheduled last, after every launch attribute it may read has been
		// set.
		runDispatch = new PHPWebPageLaunchDelegate.RunDispatchJobWebServer(this,
				launch);
		runDispatch.schedule();
	}
	
	/*
	 * If file is an untitled scratch buffer, we don't want to save anything up
	 * front -- if we did, it would be saved by filename, causing problems.
	 */
	@Override
	protected boolean saveBeforeLaunch(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
		// A missing attribute defaults to "", which sends the decision to the superclass.
		String filePath = configuration.getAttribute("ATTR_FILE", ""); //$NON-NLS-1$ //$NON-NLS-2$

		if ("".equals(filePath)) {
			// let super handle it / complain.
			return super.saveBeforeLaunch(configuration, mode, monitor);
		}
		// verify that the parent folder is not "Untitled Documents"
		// note that this covers the case where the file has
		// not been generated yet.
		IPath path = Path.fromOSString(filePath);
		// The second-to-last segment is the parent folder, so for
		// "Untitled_Documents/untitled1.php" segment(0) matches and true is returned without
		// saving anything.
		if (path.segmentCount() > 1) {
			String parentDir = path.segment(path.segmentCount() - 2);
			if (UNTITLED_FOLDER_PATH.equals(parentDir)) {
				return true;
			}
		}
		// fall back to default behavior
		return super.saveBeforeLaunch(configuration, mode, monitor);
	}
}
