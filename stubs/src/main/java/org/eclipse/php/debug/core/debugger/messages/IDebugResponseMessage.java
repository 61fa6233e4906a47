// Stand-in for the PHP debugger's response message interface.
package org.eclipse.php.debug.core.debugger.messages;

public interface IDebugResponseMessage extends IDebugMessage {
}
