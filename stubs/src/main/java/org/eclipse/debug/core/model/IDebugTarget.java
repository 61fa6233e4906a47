// Stand-in for Eclipse's debug target.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.ILaunch;

public interface IDebugTarget extends ITerminate {
	ILaunch getLaunch();
}
