/*
 * Builds a debug or profile start URL by appending query parameters to a base URL. The parameters
 * are first gathered in a map. The debugger port and hosts come from the default tunnel when it is
 * connected. Otherwise they come from the server matching the base URL when it uses Zend debugger
 * settings, and from the global settings in every other case. Start-page options come from a
 * URLLaunchConfiguration, SSL from a preference, and the remaining fixed flags are added alongside
 * a timestamp, the original URL and a fresh session id. The pairs are then written out in the
 * Hashtable's iteration order, not the order they were put.
 */
package com.weldevex.php.debug.core.launch;

import com.weldevex.php.debug.core.tunneling.TunnelConfiguration;
import com.weldevex.php.debug.core.tunneling.TunnelingHostsCollector;
import com.weldevex.php.debug.core.tunneling.TunnelingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.debugger.DebuggerSettingsManager;
import org.eclipse.php.internal.debug.core.debugger.IDebuggerSettings;
import org.eclipse.php.internal.debug.core.launching.DebugSessionIdGenerator;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerServerSettings;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerSettingsUtil;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class URLGenerator {

	private static void addTunnelingSettings(Map<String, String> map, String url) {
		TunnelConfiguration tunnelingConfiguration = TunnelingManager
				.getDefaultTunnel();
		// A missing or disconnected tunnel falls back to server-derived or global port and hosts.
		if (tunnelingConfiguration == null
				|| !tunnelingConfiguration.getTunnelingInitializer()
						.isConnected()) {
			// there is no tunneling configuration
			map.put("debug_port", String.valueOf(fetchDebugPort(url)));
			map.put("debug_host", fetchDebugHosts(url));

		} else {
			// With a connected tunnel, the debugger reaches the IDE through the tunnel's port and
			// the collected tunnel hosts.
			map.put("debug_port", Integer.toString(tunnelingConfiguration
					.getTunnelingInitializer().getPort()));
			map
					.put("debug_host",
							TunnelingHostsCollector.getHosts());
		}
	}

	private static void addStartPageSettings(Map<String, String> map,
			URLLaunchConfiguration launchConfiguration) {
		// The modes are exclusive; only DEBUG_FROM adds a start URL, and debug_cont_session is
		// added only together with it. A sequence id outside the three constants adds nothing.
		if (launchConfiguration.isDebugAll()) {
			map.put("debug_start_session", "1");
		} else if (launchConfiguration.isDebugFirst()) {
			map.put("debug_new_session", "1");
		} else if (launchConfiguration.isDebugFrom()) {
			map.put("debug_start_url", launchConfiguration.getDebugFrom());
			if (launchConfiguration.isDebugContinue()) {
				map.put("debug_cont_session", "1");
			}
		}
	}

	private static void addSSLSettings(Map<String, String> map) {
		// An absent preference counts as false, so use_ssl is added only after it has been
		// enabled.
		boolean isSSLEnabled = InstanceScope.INSTANCE.getNode(
				"com.weldevex.php.debug.core").getBoolean( //$NON-NLS-1$
				"debuggingEncryptedData", false); //$NON-NLS-1$
		if (isSSLEnabled) {
			map.put("use_ssl", "1");
		}
	}

	private static int fetchDebugPort(String baseURL) {
		// The per-server port is used only when the server's debugger settings are
		// ZendDebuggerServerSettings; any other case uses the global Zend Debugger port.
		Server server = ServersManager.findByURL(baseURL);

		if (server != null) {
			final IDebuggerSettings settings = DebuggerSettingsManager.INSTANCE
					.findSettings(server.getUniqueId(), server.getDebuggerId());

			if (settings instanceof ZendDebuggerServerSettings) {
				return ZendDebuggerSettingsUtil.getDebugPort(server
						.getUniqueId());
			}
		}
		// If we got here, either we don't have a server, or its the wrong
		// version of Zend Debugger. just return the global port
		return PHPDebugPlugin.getDebugPort("org.eclipse.php.debug.core.zendDebugger"); //$NON-NLS-1$

	}

	/**
	 * Follows the same lookup as fetchDebugPort, but returns hosts instead.
	 */
	private static String fetchDebugHosts(String baseURL) {
		Server server = ServersManager.findByURL(baseURL);
		if (server != null) {
			final IDebuggerSettings settings = DebuggerSettingsManager.INSTANCE
					.findSettings(server.getUniqueId(), server.getDebuggerId());
			if (settings instanceof ZendDebuggerServerSettings) {
				return ZendDebuggerSettingsUtil.getDebugHosts(server
						.getUniqueId());
			}
		}
		// If we got here, either we don't have a server, or its the wrong
		// version of Zend Debugger. just return the global hosts
		return PHPDebugPlugin.getDebugHosts();
	}

    public static String generateQuery(String baseURL, boolean isProfile,
                    URLLaunchConfiguration launch) {
            StringBuffer result = new StringBuffer(baseURL);

            // construct the query string
            if (baseURL.indexOf("?") == -1) { // NON-NLS-1$
                    result.append('?');
            } else {
                    if (!baseURL.endsWith("&")) { // NON-NLS-1$
                            result.append('&');
                    }
            }
            // Hashtable rejects null values, so every value put here, including hosts and the
            // start URL, must be non-null.
            Map<String, String> map = new Hashtable<String, String>();
            map.put("start_debug", "1");
            addTunnelingSettings(map, baseURL);

            if (launch != null) {
                    addStartPageSettings(map, launch);
            }
            map.put("send_sess_end", "1");
            // The current time in milliseconds makes each generated URL differ from the last.
            map.put("debug_no_cache", Long.toString(System.currentTimeMillis()));
            // This is the base URL as passed in, before any query is appended.
            map.put("original_url", baseURL); //$NON-NLS-1$
            // Every call draws a new session id, so two URLs for the same launch never share one.
            map.put("debug_session_id", String.valueOf(DebugSessionIdGenerator.generateSessionID()));
            map.put("no_remote", "1");
            addSSLSettings(map);
            map.put("debug_fastfile", "1");
            map.put("ZRayDisable", "1");

            // isDebugURL and isProfileURL are set to 1 when URLs are launched
            if (isProfile) {
                    map.put("start_profile", "1");
                    map.put("isProfileURL", "1");
            } else {
                    map.put("isDebugURL", "1");
            }
            // With no launch configuration, no debug_stop is added.
            if (launch != null && launch.isBreakAtFirstLine()) {
                    map.put("debug_stop", "1");
            }

            // now add it on the query string
            for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
                    String key = iter.next();
                    result.append(key).append('=');
                    try {
                            result.append(URLEncoder.encode(map.get(key), "UTF-8")); 
                    } catch (UnsupportedEncodingException e) {
                            // ignore
                    }
                    // Separators go only between pairs, so the query never ends with "&".
                    if (iter.hasNext()) {
                            result.append('&');
                    }
            }
            return result.toString();
    }

}
