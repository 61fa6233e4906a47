// Stand-in for the PHP debugger host's path mapper registry: one mapper per server.
package org.eclipse.php.internal.debug.core.pathmapper;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class PathMapperRegistry {
	private static final Map<Server, PathMapper> MAPPERS = new WeakHashMap<>();

	// The mapper of the server named by the configuration's "name", or null without such a server.
	public static synchronized PathMapper getByLaunchConfiguration(ILaunchConfiguration configuration) {
		try {
			Server server = ServersManager.getServer(configuration.getAttribute("name", (String) null));
			return server == null ? null : MAPPERS.computeIfAbsent(server, s -> new PathMapper());
		} catch (CoreException e) {
			return null;
		}
	}
}
