/*
 * Chooses which host string the debugger uses. When the default tunnel is connected this is the
 * tunnel's return host; otherwise it is the plugin's configured debug hosts.
 */
package com.weldevex.php.debug.core.tunneling;

import org.eclipse.php.internal.debug.core.PHPDebugPlugin;

public class TunnelingHostsCollector {
	private TunnelingHostsCollector () {
	}

	public static String getHosts() {
		TunnelConfiguration configuration = TunnelingManager.getDefaultTunnel();
		
		if (configuration != null && configuration.getTunnelingInitializer().isConnected()) {
			return getTunnelReturnHost();
		}
		return PHPDebugPlugin.getDebugHosts();
	}

	/**
	 * Falls back to localhost when the return host is null or empty; it re-reads the default
	 * tunnel, so it does not depend on the caller's check.
	 */
	private static String getTunnelReturnHost() {
		TunnelConfiguration configuration = TunnelingManager.getDefaultTunnel();

		String returnHost = null;
		if (configuration != null) {
			returnHost = configuration.getReturnHost();
		}
		if (returnHost == null || returnHost.equals("")) {
			returnHost = "localhost";
		}

		return returnHost;
	}

}
