// Stand-in for the PHP debugger host's debug parameters initializer.
package org.eclipse.php.debug.core.debugger.parameters;

import java.net.URL;
import java.util.Hashtable;

import org.eclipse.debug.core.ILaunch;

public interface IDebugParametersInitializer {
	Hashtable<String, String> getDebugParameters(ILaunch launch);

	URL getRequestURL(ILaunch launch);
}
