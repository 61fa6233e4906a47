// Stand-in for the PHP debugger host's preference and attribute names.
package org.eclipse.php.internal.debug.core.preferences;

public interface PHPDebugCorePreferenceNames {
	String ZEND_DEBUG_PORT = "debug_port";
	String ZEND_DEBUG_BROADCAST_PORT = "broadcast_port";
	String ZEND_DEBUG_HOSTS = "debug_hosts";
	String CONFIGURATION_DELEGATE_CLASS = "configurationDelegateClass";
	String STOP_AT_FIRST_LINE = "stop_at_first_line";
}
