// Stand-in for Eclipse's launch configuration type.
package org.eclipse.debug.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;

public interface ILaunchConfigurationType {
	String getIdentifier();
	ILaunchConfigurationWorkingCopy newInstance(IContainer container, String name) throws CoreException;
}
