// Stand-in for the PHP debugger host's settings manager: a known server has settings of the one debugger.
package org.eclipse.php.internal.debug.core.debugger;

import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerServerSettings;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public enum DebuggerSettingsManager {
	INSTANCE;

	public IDebuggerSettings findSettings(String serverId, String debuggerId) {
		return PHPDebugPlugin.ZEND.equals(debuggerId) && ServersManager.findServer(serverId) != null
				? new ZendDebuggerServerSettings() : null;
	}
}
