// Stand-in for the PHP debugger host's registry of debuggers (it knows one).
package org.eclipse.php.internal.debug.core.preferences;

import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.debugger.AbstractDebuggerConfiguration;

public class PHPDebuggersRegistry {
	public static AbstractDebuggerConfiguration getDebuggerConfiguration(String id) {
		return PHPDebugPlugin.ZEND.equals(id) ? new AbstractDebuggerConfiguration(id) {} : null;
	}
}
