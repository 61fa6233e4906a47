// Stand-in for Eclipse's launch working copy.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.*;

public interface ILaunchConfigurationWorkingCopy extends ILaunchConfiguration {
	void setAttribute(String name, String value);
	void setAttribute(String name, boolean value);
	void setAttribute(String name, int value);
	ILaunchConfiguration doSave() throws CoreException;
	ILaunchConfiguration getOriginal();
	IPath getLocation();
}
