// Stand-in for Eclipse's launch configuration.
package org.eclipse.debug.core;

import java.util.Map;
import org.eclipse.core.runtime.*;

public interface ILaunchConfiguration {
	String getName();
	String getAttribute(String name, String def) throws CoreException;
	boolean getAttribute(String name, boolean def) throws CoreException;
	int getAttribute(String name, int def) throws CoreException;
	/**
	 * Throws no CoreException here, unlike Eclipse's.
	 */
	Map<String, Object> getAttributes();
	ILaunchConfigurationType getType();
	ILaunchConfigurationWorkingCopy getWorkingCopy() throws CoreException;
	ILaunch launch(String mode, IProgressMonitor monitor) throws CoreException;
}
