// Stand-in for the PHP debugger's debug session id generator (ids only grow).
package org.eclipse.php.internal.debug.core.launching;

public class DebugSessionIdGenerator {
	private static int last;

	public static synchronized int generateSessionID() {
		return ++last;
	}

	public static synchronized int getLastGenerated() {
		return last;
	}
}
