/*
 * Callbacks through which the port forwarder reports tunnel loss and debugger disconnects.
 */
package com.weldevex.php.debug.core.tunneling;

public interface TunnelingHandler {
	public void reconnectIfNeeded();
	public void notifyDisconnected(boolean isFatalError);
}
