// Stand-in for the PHP debugger host's executable launch delegate.
package org.eclipse.php.internal.debug.core.launching;

import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;

public abstract class PHPExecutableLaunchDelegate extends LaunchConfigurationDelegate {
	protected String[] envVariables;

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		String file = ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(configuration.getAttribute("ATTR_FILE", "")).toOSString();
		int id = DebugSessionIdGenerator.generateSessionID();
		PHPSessionLaunchMapper.put(id, launch);
		launch.setAttribute("debugSessionID", Integer.toString(id));
		launch.setAttribute("port", Integer.toString(PHPDebugPlugin.getDebugPort(PHPDebugPlugin.ZEND)));
		Object env = configuration.getAttributes().get("org.eclipse.debug.core.environmentVariables");
		envVariables = env instanceof Map<?, ?> m
				? m.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new) : null;
		debugPHPExecutable(launch, configuration.getAttribute("ATTR_LOCATION", (String) null), file);
	}

	public abstract void debugPHPExecutable(ILaunch launch, String phpExe, String fileToDebug) throws DebugException;
}
