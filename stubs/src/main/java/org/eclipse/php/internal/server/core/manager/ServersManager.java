// Stand-in for the PHP host's servers manager: servers kept in memory, listeners told of changes.
package org.eclipse.php.internal.server.core.manager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.php.internal.server.core.Server;

public class ServersManager {
	private static final List<Server> SERVERS = new CopyOnWriteArrayList<>();
	private static final List<IServersManagerListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static Server[] getServers() {
		return SERVERS.toArray(new Server[0]);
	}

	public static Server getServer(String name) {
		for (Server s : SERVERS) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	// The server of that unique id, or null.
	public static Server findServer(String id) {
		for (Server s : SERVERS) {
			if (s.getUniqueId().equals(id)) {
				return s;
			}
		}
		return null;
	}

	public static void addServer(Server server) {
		if (((CopyOnWriteArrayList<Server>) SERVERS).addIfAbsent(server)) {
			fire(ServerManagerEvent.ADDED, server, null, null, null);
		}
	}

	public static Server removeServer(String name) {
		Server s = getServer(name);
		if (s != null && SERVERS.remove(s)) {
			fire(ServerManagerEvent.REMOVED, s, null, null, null);
		}
		return s;
	}

	public static void save() {
		// Servers live in memory only: nothing to write.
	}

	// The server whose base URL starts the URL, or which has the URL's host and port.
	public static Server findByURL(String url) {
		for (Server s : SERVERS) {
			try {
				URL b = new URL(s.getBaseURL()), u = new URL(url);
				if (url.startsWith(s.getBaseURL()) || b.getHost().equalsIgnoreCase(u.getHost())
						&& s.getPort() == (u.getPort() < 0 ? u.getDefaultPort() : u.getPort())) {
					return s;
				}
			} catch (MalformedURLException e) {
				// not comparable
			}
		}
		return null;
	}

	public static void addManagerListener(IServersManagerListener listener) {
		LISTENERS.add(listener);
	}

	// Called by Server when an attribute of a managed server changes.
	public static void modified(Server server, String key, String oldValue, String newValue) {
		if (SERVERS.contains(server)) {
			fire(ServerManagerEvent.MODIFIED, server, key, oldValue, newValue);
		}
	}

	private static void fire(int type, Server server, String key, String oldValue, String newValue) {
		ServerManagerEvent e = new ServerManagerEvent(type, server, key, oldValue, newValue);
		for (IServersManagerListener l : LISTENERS) {
			switch (type) {
			case ServerManagerEvent.ADDED -> l.serverAdded(e);
			case ServerManagerEvent.REMOVED -> l.serverRemoved(e);
			default -> l.serverModified(e);
			}
		}
	}
}
