/*
 * Hooks into web page launches: before a debug or profile launch it finds the server named by the
 * configuration's "name" attribute, reads that server's Zend debugger hosts, splits them into an
 * array and hands them to PHPDebugHostsValidator.validate. Every path returns 0.
 */
package com.weldevex.php.debug.core.launch;

import com.weldevex.php.debug.core.DebugUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.php.debug.core.debugger.launching.ILaunchDelegateListener;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerSettingsUtil;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class PHPWebPageLaunchDebugHostsValidator implements
		ILaunchDelegateListener {

	public int preLaunch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) {
		// Run mode and any mode other than debug or profile skip the check.
		if (!(mode.equals(ILaunchManager.DEBUG_MODE) || mode
				.equals(ILaunchManager.PROFILE_MODE))) {
			return 0;
		}

		Server server = null;
		try {

			String serverName = configuration.getAttribute(
					"name", ""); //$NON-NLS-1$ //$NON-NLS-2$
			server = ServersManager.getServer(serverName);

		} catch (CoreException ignore) {
		}

		// An unreadable attribute or an unknown server name leaves server null, and then no hosts
		// are checked.
		if (server == null) {
			return 0;
		}

		final String debugHosts = ZendDebuggerSettingsUtil
				.getDebugHosts(server.getUniqueId());
		String[] debugHostsArray = DebugUtils.getHostsArray(debugHosts);
		PHPDebugHostsValidator.validate(server, debugHostsArray);
		return 0;
	}

}
