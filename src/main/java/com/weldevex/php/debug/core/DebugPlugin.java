/*
 * Acts as the bundle activator for the PHP debug core. The constructor publishes the instance as a
 * static singleton, start reads the launch arguments, and stop shuts down the default tunnel and
 * clears the singleton. getDefault and the static log helpers rely on that singleton, so they work
 * only between construction and stop.
 */
package com.weldevex.php.debug.core;

import com.weldevex.php.debug.core.tunneling.TunnelConfiguration;
import com.weldevex.php.debug.core.tunneling.TunnelingManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class DebugPlugin extends Plugin {
	public static final String ID = "com.weldevex.php.debug.core";

	public static final int INTERNAL_ERROR = 10001;
	public static final int INTERNAL_WARNING = 10002;

	private static DebugPlugin plugin;

	public DebugPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);

		processCommandLine(context);
	}

	/*
	 * Handles command line arguments
	 */
	private void processCommandLine(BundleContext context) {
		// The environment service is fetched once through a short-lived tracker, and only the
		// returned object is used after the tracker is closed.
		ServiceTracker tracker = new ServiceTracker(context, EnvironmentInfo.class.getName(), null);
		tracker.open();
		EnvironmentInfo info = (EnvironmentInfo) tracker.getService();
		tracker.close();
		if (info == null)
			return;

		final String non_framework_arg[] = info.getNonFrameworkArgs();
		if (non_framework_arg == null || non_framework_arg.length == 0)
			return;

		// Any argument equal to -logDebug, in any letter case, sets the flag, and the scan stops
		// at the first match.
		for (int i = non_framework_arg.length - 1; i >= 0; i--) {
			if (non_framework_arg[i].equalsIgnoreCase("-logDebug")) { //$NON-NLS-1$
				// This is a JVM-wide system property, so every bundle in the process can see it.
				System.setProperty("loggingDebug", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		TunnelConfiguration tunnel = TunnelingManager.getDefaultTunnel();
		if (tunnel != null) {
			tunnel.stop();
		}
		// From here on getDefault returns null, and the static log methods can no longer reach a
		// log.
		plugin = null;
	}

	public String getID() {
		return ID;
	}

	public static DebugPlugin getDefault() {
		return plugin;
	}

	public String getVersion() {
		return getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, "com.weldevex.php.debug.core", INTERNAL_ERROR, "PHP Debug plugin internal error", t)); //$NON-NLS-1$
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, "com.weldevex.php.debug.core", INTERNAL_ERROR, message, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static boolean isDummyFile(String debugFileName) {
		String dummyFileFullPath = null;
		if (debugFileName != null) {
			// check if the debug filename is the same as dummy file
			dummyFileFullPath = Platform.getPreferencesService()
					.getString(DebugPlugin.ID, IDebugConstants.DEBUGGING_DUMMY_FILE, "", null); //$NON-NLS-1$

			// Keeps only the text after the later of the last '/' and the last '\\', so either
			// separator style works. For "C:\\work/dummy.php" the indexes are 2 and 7, which gives
			// "dummy.php".
			int idx1 = dummyFileFullPath.lastIndexOf('/');
			int idx2 = dummyFileFullPath.lastIndexOf('\\');
			int idx = Math.max(idx1, idx2);
			if (idx != -1) {
				dummyFileFullPath = dummyFileFullPath.substring(idx + 1);
			}
			idx1 = debugFileName.lastIndexOf('/');
			idx2 = debugFileName.lastIndexOf('\\');
			idx = Math.max(idx1, idx2);
			if (idx != -1) {
				debugFileName = debugFileName.substring(idx + 1);
			}

			// Compares base names only and is case-sensitive, so same-named files in different
			// folders also match.
			return debugFileName.equals(dummyFileFullPath);
		}

		return false;
	}
}
