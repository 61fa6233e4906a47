// Stand-in for the PHP debugger host's default debug parameters initializer.
package org.eclipse.php.internal.debug.core.zend.debugger.parameters;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.php.debug.core.debugger.parameters.IDebugParametersInitializer;
import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;

public class DefaultDebugParametersInitializer implements IDebugParametersInitializer {
	public Hashtable<String, String> getDebugParameters(ILaunch launch) {
		Hashtable<String, String> p = new Hashtable<>();
		p.put("start_debug", "1");
		String port = launch.getAttribute("port");
		p.put("debug_port", port != null ? port : Integer.toString(PHPDebugPlugin.getDebugPort(PHPDebugPlugin.ZEND)));
		p.put("debug_host", PHPDebugPlugin.getDebugHosts());
		p.put("send_sess_end", "1");
		put(p, "debug_session_id", launch.getAttribute("debugSessionID"));
		put(p, "original_url", launch.getAttribute("uriginalURL"));
		if ("true".equals(launch.getAttribute("installFirstLineBreakpoint"))) {
			p.put("debug_stop", "1");
		}
		try {
			put(p, "debug_file", launch.getLaunchConfiguration().getAttribute("ATTR_FILE", (String) null));
		} catch (CoreException e) {
			Logger.logException(e);
		}
		return p;
	}

	private static void put(Hashtable<String, String> p, String key, String value) {
		if (value != null) {
			p.put(key, value);
		}
	}

	// The configuration's base_url, resolved against the launch's server URL when it is not absolute.
	public URL getRequestURL(ILaunch launch) {
		try {
			String base = launch.getAttribute("uriginalURL");
			return new URL(base == null ? null : new URL(base), launch.getLaunchConfiguration().getAttribute("base_url", ""));
		} catch (CoreException | MalformedURLException e) {
			Logger.logException(e);
			return null;
		}
	}
}
