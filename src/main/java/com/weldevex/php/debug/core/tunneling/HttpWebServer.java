/*
 * Connects using a tunnel configuration, disconnects, and reports whether it is connected.
 */
package com.weldevex.php.debug.core.tunneling;

public interface HttpWebServer {

	public void connect(TunnelConfiguration configuration);
	
	public void disconnect();
	
	public boolean isConnected();
}
