// Stand-in for the PHP debugger host plug-in: its preferences (debug port and hosts) and its log.
package org.eclipse.php.internal.debug.core;

import java.net.InetAddress;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;

public class PHPDebugPlugin extends Plugin {
	public static final String ZEND = "org.eclipse.php.debug.core.zendDebugger";
	public static boolean DEBUG = Boolean.getBoolean("loggingDebug");
	private static PHPDebugPlugin plugin;
	private final Preferences preferences = new Preferences(getID());

	/**
	 * The instance is made on first use, not by the OSGi framework starting the bundle.
	 */
	private PHPDebugPlugin() {
		preferences.setDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT, 10000);
		preferences.setDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_BROADCAST_PORT, 20080);
		preferences.setDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_HOSTS, InetAddress.getLoopbackAddress().getHostAddress());
		preferences.setDefault(PHPDebugCorePreferenceNames.STOP_AT_FIRST_LINE, true);
	}

	public static synchronized PHPDebugPlugin getDefault() {
		if (plugin == null) {
			plugin = new PHPDebugPlugin();
		}
		return plugin;
	}

	@Override
	public Preferences getPluginPreferences() {
		return preferences;
	}

	// The host knows one debugger; other ids have no port.
	public static int getDebugPort(String debuggerId) {
		return ZEND.equals(debuggerId) ? getDefault().preferences.getInt(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT) : -1;
	}

	public static String getDebugHosts() {
		return getDefault().preferences.getString(PHPDebugCorePreferenceNames.ZEND_DEBUG_HOSTS);
	}

	public static String getID() {
		return "org.eclipse.php.debug.core";
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, getID(), String.valueOf(t), t));
	}

	public static void log(IStatus status) {
		Platform.getLog().log(status);
	}
}
