// Stand-in for Eclipse's plug-in base class.
package org.eclipse.core.runtime;

import org.osgi.framework.*;

/**
 * Every plug-in here shares Platform's one log, unlike Eclipse's per-bundle logs.
 */
public abstract class Plugin implements BundleActivator {
	private Bundle bundle;
	private Preferences preferences;

	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
	}

	public void stop(BundleContext context) throws Exception {
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ILog getLog() {
		return Platform.getLog();
	}

	public synchronized Preferences getPluginPreferences() {
		if (preferences == null) {
			preferences = new Preferences(getBundle().getSymbolicName());
		}
		return preferences;
	}
}
