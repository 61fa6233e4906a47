// Stand-in for the PHP debugger host's project preferences (here the host's own preferences).
package org.eclipse.php.internal.debug.core.preferences;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;

public class PHPProjectPreferences {
	private static Preferences prefs() {
		return PHPDebugPlugin.getDefault().getPluginPreferences();
	}

	private static String encoding(String key) {
		String e = prefs().getString(key);
		return e.isEmpty() ? "UTF-8" : e;
	}

	public static boolean getStopAtFirstLine(IProject project) {
		return prefs().getBoolean(PHPDebugCorePreferenceNames.STOP_AT_FIRST_LINE);
	}

	public static String getTransferEncoding(IProject project) {
		return encoding("transferEncoding");
	}

	public static String getOutputEncoding(IProject project) {
		return encoding("outputEncoding");
	}
}
