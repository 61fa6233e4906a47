/*
 * Builds the query parameters and request URL sent to the PHP debugger. getDebugParameters starts
 * from the default parameters: executable launches get use_remote and lose debug_stop, while other
 * launches take debug_host and debug_port from a connected default tunnel and get no_remote or
 * use_remote from the launch configuration. Coverage, SSL and the fast-file flag are then added
 * for every launch kind. getRequestURL replaces the path of web script launches with the
 * configured dummy file, keeping protocol, host and port.
 */
package com.weldevex.php.debug.core.debugger;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.launch.PHPWebScriptLaunchDelegate;
import com.weldevex.php.debug.core.tunneling.TunnelConfiguration;
import com.weldevex.php.debug.core.tunneling.TunnelingHostsCollector;
import com.weldevex.php.debug.core.tunneling.TunnelingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.php.internal.core.Logger;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;
import org.eclipse.php.internal.debug.core.zend.debugger.parameters.DefaultDebugParametersInitializer;

public class AdvancedDebugParametersInitializer extends DefaultDebugParametersInitializer {
	public static final String USE_SSL = "use_ssl"; //$NON-NLS-1$
	/**
	 * AdvancedDebugHandler searches the session query for this name to decide whether to collect
	 * coverage.
	 */
	public static final String CODE_COVERAGE = "debug_coverage"; //$NON-NLS-1$
	public static final String DEBUG_NO_REMOTE = "no_remote"; //$NON-NLS-1$
	public static final String DEBUG_USE_REMOTE = "use_remote"; //$NON-NLS-1$
	public static final String DEBUG_FASTFILE = "debug_fastfile"; //$NON-NLS-1$
	public static final String START_PROFILE = "start_profile"; //$NON-NLS-1$
	public static final String GET_FILE_CONTENT = "get_file_content"; //$NON-NLS-1$
	public static final String LINE_NUMBER = "line_number"; //$NON-NLS-1$
	public static final String IS_DEBUG_URL = "isDebugURL"; //$NON-NLS-1$
	public static final String IS_PROFILE_URL = "isProfileURL"; //$NON-NLS-1$
	public static final String DEBUG_LINE_BP = "debug_line_bp";

	@Override
	public Hashtable<String, String> getDebugParameters(ILaunch launch) {
		Hashtable<String, String> parameters = super.getDebugParameters(launch);

		String isExecutableLaunch = launch.getAttribute(
				"executable_launch"); //$NON-NLS-1$

		// Boolean.valueOf accepts only "true", ignoring case, so any other value takes the
		// non-executable branch.
		if (isExecutableLaunch != null && Boolean.valueOf(isExecutableLaunch)) {
			parameters.put(DEBUG_USE_REMOTE, "1"); //$NON-NLS-1$
			parameters.remove("debug_stop"); //$NON-NLS-1$
		} else {
			TunnelConfiguration tunnelConfiguration = TunnelingManager
					.getDefaultTunnel();
			if (tunnelConfiguration != null) {
				// The tunnel's port and host replace the defaults only while it is connected;
				// otherwise the values from the superclass stay.
				if (tunnelConfiguration.getTunnelingInitializer()
						.isConnected()) {
					parameters.put("debug_port", Integer //$NON-NLS-1$
							.toString(tunnelConfiguration.getTunnelingInitializer()
									.getPort()));
					parameters.put("debug_host", TunnelingHostsCollector //$NON-NLS-1$
							.getHosts());
				}
			}
			ILaunchConfiguration launchConfiguration = launch
					.getLaunchConfiguration();
			if (launchConfiguration != null) {
				// Exactly one of no_remote or use_remote is set here; neither is set when the
				// configuration is null or the read throws.
				try {
					if (launchConfiguration.getAttribute(
							"debugNoRemote", false)) { //$NON-NLS-1$
						parameters.put(DEBUG_NO_REMOTE, "1"); //$NON-NLS-1$
					} else {
						parameters.put(DEBUG_USE_REMOTE, "1"); //$NON-NLS-1$
					}
				} catch (CoreException e) {
				}
			}
		}
		
		// Any value, even empty, enables coverage; only absence of the attribute leaves it off.
		if (launch.getAttribute("collectCodeCoverage") != null) { //$NON-NLS-1$
			parameters.put(CODE_COVERAGE, "1"); //$NON-NLS-1$
		}
		
		boolean useSSL = DebugPlugin.getDefault().getPluginPreferences().getBoolean("debuggingEncryptedData"); //$NON-NLS-1$
		if (useSSL) {
			parameters.put(USE_SSL, "1"); //$NON-NLS-1$
		}
		
		// Added for every launch, unlike the conditional flags above.
		parameters.put(DEBUG_FASTFILE, "1"); //$NON-NLS-1$

		return parameters;
	}

	@Override
	public URL getRequestURL(ILaunch launch) {
		URL requestURL = super.getRequestURL(launch);
		if (isPHPWebScriptLaunch(launch)) {
			String dummyFile = Platform.getPreferencesService().getString("com.weldevex.php.debug.core", "debugDummyFile", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!dummyFile.startsWith("/")) { //$NON-NLS-1$
				dummyFile = "/" + dummyFile; //$NON-NLS-1$
			}
			try {
				return new URL(requestURL.getProtocol(), requestURL.getHost(), requestURL.getPort(), dummyFile);
			} catch (MalformedURLException e) {
				// A malformed result is logged and the unchanged request URL is used.
				Logger.logException(e);
				return requestURL;
			}
		}
		return requestURL;
	}

	/**
	 * True only when the delegate class attribute names PHPWebScriptLaunchDelegate; a missing
	 * configuration, a missing attribute or a failed read all give false.
	 */
	protected boolean isPHPWebScriptLaunch(ILaunch launch) {
		ILaunchConfiguration configuration = launch.getLaunchConfiguration();
		if (configuration == null) {
			return false;
		}
		String delegateName = null;
		try {
			delegateName = configuration.getAttribute(PHPDebugCorePreferenceNames.CONFIGURATION_DELEGATE_CLASS, ""); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		return PHPWebScriptLaunchDelegate.class.getName().equals(delegateName);
	}

}
