package com.weldevex.php.debug.core;

import java.util.ArrayList;
import java.util.List;

public class DebugUtils {

    /**
     * Determines if this is IBM System 5
     * @return True - if this is system5, False - otherwise
     */
    public static boolean isSystem5() {
	String system = System.getProperty("os.name").toLowerCase();
	if ("os400".equals(system) || "aix".equals(system)) {
	    return true;
	}
	return false;
    }

	/**
	 * Splits a debug hosts string, e.g. "a, b,c", into its hosts.
	 * @return the trimmed hosts, without empty ones; an empty array for null
	 */
	public static String[] getHostsArray(String debugHosts) {
		List<String> hosts = new ArrayList<String>();
		if (debugHosts != null) {
			for (String host : debugHosts.split(",")) { //$NON-NLS-1$
				host = host.trim();
				if (host.length() > 0) {
					hosts.add(host);
				}
			}
		}
		return hosts.toArray(new String[hosts.size()]);
	}
}
