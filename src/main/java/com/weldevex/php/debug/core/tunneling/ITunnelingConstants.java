package com.weldevex.php.debug.core.tunneling;

/**
 * Contains various tunneling constants
 * 
 */
public interface ITunnelingConstants {

	/**
	 * The local id of the PHP Debug Tools plug-in.
	 */
	public static final String ID_PHP_DEBUG = "com.weldevex.php.debug.core"; //$NON-NLS-1$

	// Preferences: Common
	public static final String DEBUGGING_TUNNEL_ENABLED = "tunnelEnabled"; //$NON-NLS-1$
	/**
	 * These strings are the stored preference names, so renaming one loses values saved under the
	 * old name.
	 */
	public static final String DEBUGGING_TUNNEL_PORT = "tunnelPort"; //$NON-NLS-1$
	public static final String DEBUGGING_TUNNEL_HOST = "tunnelHost"; //$NON-NLS-1$
	public static final String DEBUGGING_TUNNEL_RETURN_HOST = "tunnelReturnHost"; //$NON-NLS-1$
	public static final String DEBUGGING_AUTO_CONNECT_TUNNEL = "autoConnectTunnel"; //$NON-NLS-1$
	/**
	 * Defaults to -1 in PHPDebugPreferenceInitializer.
	 */
	public static final String DEBUGGING_TUNNEL_RANDOM_PORT = "tunnelRandomPort"; //$NON-NLS-1$
	public static final String DEBUGGING_TUNNEL_USE_AUTHENTICATION = "tunnelUseAuth"; //$NON-NLS-1$

	public static final String DEBUGGING_TUNNEL_AUTH_USERNAME = "tunnelAuthUsername"; //$NON-NLS-1$

	public static final String DEBUGGING_TUNNEL_AUTH_PASSWORD = "tunnelAuthPassword"; //$NON-NLS-1$
	/**
	 * Defaults to 20080. Changing it restarts a connected server through HttpWebServerManager.
	 */
	public static final String DEBUGGING_HTTP_SERVER_PORT = "debuggingHTTPServerPort"; //$NON-NLS-1$

	/**
	 * Both this key and DEBUGGING_TUNNELS default to an empty string.
	 */
	public static final String DEBUGGING_TUNNEL_DEFAULT = "tunnelDefault"; //$NON-NLS-1$
	public static final String DEBUGGING_TUNNELS = "tunnels"; //$NON-NLS-1$
}
