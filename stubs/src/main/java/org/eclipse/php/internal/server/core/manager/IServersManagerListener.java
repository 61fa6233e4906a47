// Stand-in for the PHP host's servers manager listener.
package org.eclipse.php.internal.server.core.manager;

public interface IServersManagerListener {
	void serverAdded(ServerManagerEvent event);

	void serverModified(ServerManagerEvent event);

	void serverRemoved(ServerManagerEvent event);
}
