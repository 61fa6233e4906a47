// Stand-in for Eclipse's debug terminate capability.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.DebugException;

public interface ITerminate {
	boolean isTerminated();
	void terminate() throws DebugException;
}
