// Stand-in for the PHP host's servers manager event.
package org.eclipse.php.internal.server.core.manager;

import org.eclipse.php.internal.server.core.Server;

public class ServerManagerEvent {
	public static final int ADDED = 0, MODIFIED = 1, REMOVED = 2;
	private final Server server;
	private final String key, oldValue, newValue;

	// The type tells which listener method gets the event (see ServersManager).
	public ServerManagerEvent(int type, Server server, String key, String oldValue, String newValue) {
		this.server = server;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Server getServer() {
		return server;
	}

	public String getModifiedAttributeKey() {
		return key;
	}

	public String getOldAttributeValue() {
		return oldValue;
	}

	public String getNewAttributeValue() {
		return newValue;
	}
}
