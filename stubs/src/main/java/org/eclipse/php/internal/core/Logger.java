// Stand-in for the PHP core plug-in's logger.
package org.eclipse.php.internal.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Logger {
	public static void logException(Throwable t) {
		Platform.getLog().log(new Status(IStatus.ERROR, "org.eclipse.php.core", String.valueOf(t), t));
	}
}
