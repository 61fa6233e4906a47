// Stand-in for Eclipse's plug-in log.
package org.eclipse.core.runtime;

public interface ILog {
	void log(IStatus status);
}
