// Stand-in for the PHP debugger host's messages.
package org.eclipse.php.internal.debug.core;

public class PHPDebugCoreMessages {
	/**
	 * These are fixed texts, while the real class loads them through NLS.
	 */
	public static String DebuggerFileNotFound_1 = "The debugger could not find the file to debug.";
	public static String WebLaunchConfigurationDelegate_PortInUse = "No debugger listens on port {0} used by server {1}: the port may be taken, or the debugger is not running.";
}
