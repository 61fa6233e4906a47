// Stand-in for the PHP debugger's "debug session started" notification.
package org.eclipse.php.internal.debug.core.zend.debugger.messages;

public class DebugSessionStartedNotification extends DebugMessage {
	public DebugSessionStartedNotification(Object... fields) {
		super(SESSION_STARTED, fields);
	}

	public int getProtocolId() { return getInt(0); }
	public String getFileName() { return getString(1); }
	public String getUri() { return getString(2); }
	public String getQuery() { return getString(3); }
	public String getOptions() { return getString(4); }
}
