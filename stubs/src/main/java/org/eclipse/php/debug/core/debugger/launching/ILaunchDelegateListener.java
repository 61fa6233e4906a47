// Stand-in for the PHP debugger host's launch delegate listener (0 lets the launch go on).
package org.eclipse.php.debug.core.debugger.launching;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface ILaunchDelegateListener {
	int preLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor);
}
