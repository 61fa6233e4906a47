// Stand-in for the PHP debugger host's launch utilities.
package org.eclipse.php.internal.debug.core.launching;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.php.debug.core.debugger.parameters.IDebugParametersInitializer;
import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.zend.communication.DebuggerCommunicationDaemon;
import org.eclipse.ui.PlatformUI;

public class PHPLaunchUtilities {
	// The host would ask about earlier launches still running; the stand-in lets every launch go on.
	public static boolean notifyPreviousLaunches(ILaunch launch) {
		return true;
	}

	public static boolean checkDebugAllPages(ILaunchConfiguration configuration, ILaunch launch) {
		return true;
	}

	public static void showDebugView() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.setPerspectiveId("org.eclipse.debug.ui.DebugPerspective"));
	}

	public static boolean isDebugDaemonActive(int port, String debuggerId) {
		// The debugger id is ignored, while the real check asks whether that debugger's daemon
		// listens on the port.
		return DebuggerCommunicationDaemon.isListeningOn(port);
	}

	public static void showLaunchErrorMessage(String message) {
		Logger.log(Logger.ERROR, message);
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog
				.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Launch Error", message));
	}

	public static String generateQuery(ILaunch launch, IDebugParametersInitializer initializer) {
		StringJoiner q = new StringJoiner("&");
		initializer.getDebugParameters(launch).forEach((k, v) -> q.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
		return q.toString();
	}
}
