// Stand-in for the PHP debugger host's registry of debug parameters initializers (from plugin.xml).
package org.eclipse.php.internal.debug.core.zend.debugger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.php.debug.core.debugger.parameters.IDebugParametersInitializer;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.debugger.parameters.DefaultDebugParametersInitializer;

public class DebugParametersInitializersRegistry {
	// The first registered initializer, else the default one.
	public static IDebugParametersInitializer getBestMatchDebugParametersInitializer(ILaunch launch) {
		// The launch is ignored here: the first registered initializer wins, unlike the public
		// registry, which chooses by launch.
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.php.debug.core.debugParametersInitializers")) {
			try {
				return (IDebugParametersInitializer) e.createExecutableExtension("class");
			} catch (CoreException x) {
				PHPDebugPlugin.log(x);
			}
		}
		return new DefaultDebugParametersInitializer();
	}
}
