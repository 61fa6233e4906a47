/*
 * A broadcast daemon that hands each accepted socket to an AdvancedBroadcastConnection.
 */
package com.weldevex.php.debug.core.communication;

import java.net.Socket;

import org.eclipse.php.internal.debug.core.zend.communication.BroadcastDaemon;

public class AdvancedBroadcastDaemon extends BroadcastDaemon {

	/* (non-Javadoc)
	 * @see org.eclipse.php.internal.debug.core.zend.communication.BroadcastDaemon#startConnection(java.net.Socket)
	 */
	@Override
	protected void startConnection(Socket socket) {
		// The new connection is not kept; from here on, it owns the socket.
		new AdvancedBroadcastConnection(socket);
	}

}
