/*
 * Holds the settings of one tunnel. The server supplies its name, host and port, while the return
 * host, authentication flag, credentials and auto-connect flag are kept here and can be changed. A
 * TunnelingInitializer for this configuration is created on first request and then reused.
 * Configurations sort by server name.
 */
package com.weldevex.php.debug.core.tunneling;

import org.eclipse.php.internal.server.core.Server;

/**
 * This class manages a single Tunnel.
 *
 */
public class TunnelConfiguration implements Comparable<TunnelConfiguration> {

	private Server server;
	private String returnHost;
	private boolean useAuthentication;
	private String userName;
	private String password;
	private boolean isAutoConnect;

	private TunnelingInitializer tunnelInitializer;

	public TunnelConfiguration(Server server, String returnHost, boolean useAuthentication, String userName,
			String password, boolean isAutoConnect) {
		this.server = server;
		this.returnHost = returnHost;
		this.useAuthentication = useAuthentication;
		this.userName = userName;
		this.password = password;
		this.isAutoConnect = isAutoConnect;
	}

	public TunnelingInitializer getTunnelingInitializer() {
		// The initializer is created lazily and cached, so every caller gets the same one.
		if (tunnelInitializer == null) {
			tunnelInitializer = new TunnelingInitializer(this);
		}
		return tunnelInitializer;
	}

	/**
	 * Disconnects that tunnel.
	 */
	public void stop() {
		// If no initializer has been requested yet, there is nothing to disconnect.
		if (tunnelInitializer != null) {
			tunnelInitializer.disconnect(true, false);
		}
	}

	public boolean isAutoConnect() {
		return isAutoConnect;
	}

	public String getName() {
		return server.getName();
	}

	public String getHost() {
		return server.getHost();
	}

	public String getPassword() {
		// A null string field reads back as an empty string, and the return host and user name
		// getters work the same way.
		if (password == null) {
			return ""; //$NON-NLS-1$
		}
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return server.getPort();
	}

	public String getReturnHost() {
		if (returnHost == null) {
			return ""; //$NON-NLS-1$
		}
		return returnHost;
	}

	public void setReturnHost(String returnHost) {
		this.returnHost = returnHost;
	}

	public boolean isUsingAuthentication() {
		return useAuthentication;
	}

	public void setUseAuthentication(boolean useAuthentication) {
		this.useAuthentication = useAuthentication;
	}

	public String getUserName() {
		if (userName == null) {
			return ""; //$NON-NLS-1$
		}
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setAutoConnect(boolean isAutoConnect) {
		this.isAutoConnect = isAutoConnect;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[TunnelConfiguration : "); //$NON-NLS-1$
		sb.append(getName());
		sb.append(']');
		return sb.toString();
	}

	public int compareTo(TunnelConfiguration o) {
		// Identical objects compare equal without calling getName. Otherwise the order follows
		// server names, so two tunnels whose servers share a name compare as 0.
		if (this == o) {
			return 0;
		}
		return getName().compareTo(o.getName());
	}
}
