// Stand-in for Eclipse's launch configuration delegate.
package org.eclipse.debug.core.model;

import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;

public interface ILaunchConfigurationDelegate {
	void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException;
}
