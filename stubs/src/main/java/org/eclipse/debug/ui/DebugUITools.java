// Stand-in for Eclipse's debug UI tools.
package org.eclipse.debug.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;
import org.eclipse.ui.PlatformUI;

public class DebugUITools {
	private static final Map<String, String> PERSPECTIVES = new ConcurrentHashMap<>();

	public static String getLaunchPerspective(ILaunchConfigurationType type, String mode) {
		// A pair that was never set gives null here; the real tools fall back to a default
		// perspective.
		return PERSPECTIVES.get(type.getIdentifier() + '/' + mode);
	}

	public static void setLaunchPerspective(ILaunchConfigurationType type, String mode, String perspectiveId) {
		PERSPECTIVES.put(type.getIdentifier() + '/' + mode, perspectiveId);
	}

	public static ILaunch launch(ILaunchConfiguration config, String mode) {
		try {
			ILaunch launch = config.launch(mode, new NullProgressMonitor());
			String perspective = getLaunchPerspective(config.getType(), mode);
			if (launch != null && perspective != null) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().setPerspectiveId(perspective);
			}
			return launch;
		} catch (CoreException e) {
			Platform.getLog().log(e.getStatus());
			return null;
		}
	}
}
