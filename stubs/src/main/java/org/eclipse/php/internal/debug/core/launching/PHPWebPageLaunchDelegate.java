// Stand-in for the PHP debugger host's web page launch delegate: requests the page that starts the debugger.
package org.eclipse.php.internal.debug.core.launching;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.php.debug.core.debugger.launching.ILaunchDelegateListener;
import org.eclipse.php.debug.core.debugger.parameters.IDebugParametersInitializer;
import org.eclipse.php.internal.debug.core.zend.debugger.DebugParametersInitializersRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerSettingsUtil;
import org.eclipse.php.internal.server.core.Server;

public abstract class PHPWebPageLaunchDelegate extends LaunchConfigurationDelegate {
	protected ILaunch launch;
	protected Job runDispatch;

	// Every registered launch delegate listener is asked; one that answers non-zero stops the launch.
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
			throws CoreException {
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.php.debug.core.launchDelegateListener")) {
			if (((ILaunchDelegateListener) e.createExecutableExtension("class")).preLaunch(configuration, mode, null,
					monitor) != 0) {
				return false;
			}
		}
		return true;
	}

	public void terminated() {
		try {
			if (launch != null) {
				launch.terminate();
			}
		} catch (Exception e) {
			PHPLaunchUtilities.showLaunchErrorMessage(e.toString());
		}
	}

	protected int getDebugPort(Server server) {
		return ZendDebuggerSettingsUtil.getDebugPort(server.getUniqueId());
	}

	// Sends the debug request to the web server and reads its answer.
	public static class RunDispatchJobWebServer extends Job {
		private final PHPWebPageLaunchDelegate delegate;
		private final ILaunch launch;

		public RunDispatchJobWebServer(PHPWebPageLaunchDelegate delegate, ILaunch launch) {
			super("PHP web page request");
			this.delegate = delegate;
			this.launch = launch;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			IDebugParametersInitializer init = DebugParametersInitializersRegistry.getBestMatchDebugParametersInitializer(launch);
			try (InputStream in = new URL(init.getRequestURL(launch) + "?" + PHPLaunchUtilities.generateQuery(launch, init))
					.openStream()) {
				in.readAllBytes();
			} catch (IOException e) {
				PHPLaunchUtilities.showLaunchErrorMessage("The debug request failed: " + e);
				delegate.terminated();
			}
			return Status.OK_STATUS;
		}
	}
}
