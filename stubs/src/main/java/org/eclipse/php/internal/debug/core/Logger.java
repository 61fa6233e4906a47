// Stand-in for the PHP debugger host's logger.
package org.eclipse.php.internal.debug.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Logger {
	public static final int ERROR = IStatus.ERROR;

	public static void log(int severity, String message) {
		Platform.getLog().log(new Status(severity, PHPDebugPlugin.getID(), message));
	}

	public static void logException(String message, Throwable t) {
		Platform.getLog().log(new Status(ERROR, PHPDebugPlugin.getID(), message, t));
	}

	public static void logException(Throwable t) {
		logException(String.valueOf(t), t);
	}
}
