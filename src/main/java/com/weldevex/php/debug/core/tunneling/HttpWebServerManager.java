/*
 * Singleton wrapper around one HttpWebServerImpl. It runs each connect on a background Eclipse job
 * and restarts the server when the HTTP server port preference changes. connect stores the
 * configuration in a field that the job reads, so the job connects with whatever configuration was
 * stored last when it runs. The preference listener reconnects using that same field.
 */
package com.weldevex.php.debug.core.tunneling;

import com.weldevex.php.debug.core.DebugPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class HttpWebServerManager implements HttpWebServer {

	private Job connectJob; // call server asynchronously
	private HttpWebServer server;
	private TunnelConfiguration configuration;
	private IEclipsePreferences.IPreferenceChangeListener serverListener;

	private IEclipsePreferences preferences;

	private class WebServerListener implements IEclipsePreferences.IPreferenceChangeListener {

		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (event.getKey().equals(ITunnelingConstants.DEBUGGING_HTTP_SERVER_PORT)) {
				// It reconnects only when the server is already connected, so a port change while
				// disconnected does not start a connection.
				if (isConnected()) {
					disconnect();
					connect(configuration);
				}
			}

		}
	}

	private HttpWebServerManager() {
		// The listener watches the plugin's instance-scope node, where the user's port is stored.
		preferences = InstanceScope.INSTANCE.getNode(DebugPlugin.getDefault().getBundle().getSymbolicName());
		server = new HttpWebServerImpl();
		initCustomizationListener();
	}

	/**
	 * The instance is built when the class loads, and its constructor calls
	 * DebugPlugin.getDefault(), so the plugin must be available by then.
	 */
	private static HttpWebServerManager ourInstance = new HttpWebServerManager();

	public static HttpWebServerManager getInstance() {
		return ourInstance;
	}

	public void connect(final TunnelConfiguration configuration) {
		this.configuration = configuration;
		// The job is created once and then rescheduled on every later call.
		if (connectJob == null) {
			connectJob = new Job("TunnelSeverConnect") { //$NON-NLS-1$

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					server.connect(HttpWebServerManager.this.configuration);
					// Finished on return, so a later schedule() runs the job again.
					return Status.OK_STATUS;
				}
			};
		}
		connectJob.schedule();
	}

	public void disconnect() {
		server.disconnect();
	}

	public boolean isConnected() {
		return server.isConnected();
	}

	private void initCustomizationListener() {
		serverListener = new WebServerListener();
		preferences.addPreferenceChangeListener(serverListener);
	}
}
