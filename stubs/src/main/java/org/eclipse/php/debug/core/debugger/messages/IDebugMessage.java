// Stand-in for the PHP debugger's debug message interface.
package org.eclipse.php.debug.core.debugger.messages;

public interface IDebugMessage {
	short getType();
}
