package com.weldevex.php.debug.core;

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
}
