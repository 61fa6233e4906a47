// Stand-in for the debugger's settings access: a server's "debugPort"/"debugHosts" attributes, else the global ones.
package org.eclipse.php.internal.debug.core.zend.debugger;

import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class ZendDebuggerSettingsUtil {
	private static String attribute(String serverId, String key) {
		Server s = ServersManager.findServer(serverId);
		return s == null ? null : s.getAttribute(key, null);
	}

	public static int getDebugPort(String serverId) {
		String p = attribute(serverId, "debugPort");
		return p == null ? PHPDebugPlugin.getDebugPort(PHPDebugPlugin.ZEND) : Integer.parseInt(p.trim());
	}

	public static String getDebugHosts(String serverId) {
		String h = attribute(serverId, "debugHosts");
		return h == null ? PHPDebugPlugin.getDebugHosts() : h;
	}
}
