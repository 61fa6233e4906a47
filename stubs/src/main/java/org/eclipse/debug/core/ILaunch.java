// Stand-in for Eclipse's launch.
package org.eclipse.debug.core;

import org.eclipse.debug.core.model.*;

public interface ILaunch extends ITerminate {
	String getAttribute(String key);
	void setAttribute(String key, String value);
	ILaunchConfiguration getLaunchConfiguration();
	String getLaunchMode();
	void addDebugTarget(IDebugTarget target);
	IDebugTarget getDebugTarget();
	void addProcess(IProcess process);
	ISourceLocator getSourceLocator();
	void setSourceLocator(ISourceLocator locator);
}
