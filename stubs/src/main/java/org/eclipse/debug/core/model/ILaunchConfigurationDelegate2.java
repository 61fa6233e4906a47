// Stand-in for Eclipse's launch delegate with a pre-launch check.
package org.eclipse.debug.core.model;

import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface ILaunchConfigurationDelegate2 extends ILaunchConfigurationDelegate {
	boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException;
}
