// Stand-in for a server's debugger settings.
package org.eclipse.php.internal.debug.core.debugger;

public interface IDebuggerSettings {
}
