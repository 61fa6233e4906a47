// Stand-in for Eclipse's launch delegate base class.
package org.eclipse.debug.core.model;

import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.PlatformUI;

public abstract class LaunchConfigurationDelegate implements ILaunchConfigurationDelegate2 {
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException {
		return true;
	}

	protected boolean saveBeforeLaunch(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException {
		PlatformUI.getWorkbench().saveAllEditors(false);
		return true;
	}

	// Lets the stand-in launch code call the protected hook of any delegate.
	public static boolean saveBeforeLaunch(ILaunchConfigurationDelegate delegate, ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException {
		return !(delegate instanceof LaunchConfigurationDelegate d) || d.saveBeforeLaunch(config, mode, monitor);
	}
}
