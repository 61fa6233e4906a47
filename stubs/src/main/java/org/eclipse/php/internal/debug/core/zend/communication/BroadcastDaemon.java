// Stand-in for the PHP debugger's broadcast daemon (serves the debug settings over HTTP).
package org.eclipse.php.internal.debug.core.zend.communication;

import java.io.IOException;
import java.net.*;

import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;

public class BroadcastDaemon implements ICommunicationDaemon {
	private ServerSocket serverSocket;

	public synchronized void init() {
		stopListen();
		int port = PHPDebugPlugin.getDefault().getPluginPreferences().getInt(PHPDebugCorePreferenceNames.ZEND_DEBUG_BROADCAST_PORT);
		try {
			serverSocket = new ServerSocket(port);
			DebuggerCommunicationDaemon.accept(serverSocket, this::startConnection);
		} catch (IOException e) {
			Logger.logException("Broadcast daemon could not listen on port " + port, e);
		}
	}

	protected void startConnection(Socket socket) { new BroadcastConnection(socket); }
	public boolean isListening() { return serverSocket != null && !serverSocket.isClosed(); }
	public boolean isEnabled() { return true; }

	public synchronized void stopListen() {
		DebuggerCommunicationDaemon.close(serverSocket);
		serverSocket = null;
	}
}
