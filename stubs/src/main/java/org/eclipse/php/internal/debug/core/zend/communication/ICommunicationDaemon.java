// Stand-in for the PHP debugger's communication daemon interface.
package org.eclipse.php.internal.debug.core.zend.communication;

public interface ICommunicationDaemon {
	void init();

	boolean isListening();

	void stopListen();

	boolean isEnabled();
}
