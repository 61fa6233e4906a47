// Stand-in for the debugger's per-server settings (kept as server attributes, see ZendDebuggerSettingsUtil).
package org.eclipse.php.internal.debug.core.zend.debugger;

import org.eclipse.php.internal.debug.core.debugger.IDebuggerSettings;

public class ZendDebuggerServerSettings implements IDebuggerSettings {
}
