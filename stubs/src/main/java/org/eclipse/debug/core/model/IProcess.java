// Stand-in for Eclipse's debug process.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.ILaunch;

public interface IProcess extends ITerminate {
	ILaunch getLaunch();
}
