// Stand-in for PHP UI's perspective manager.
package org.eclipse.php.internal.ui.util;

import org.eclipse.ui.IWorkbenchWindow;

public class PerspectiveManager {
	public static boolean shouldSwitchPerspective(IWorkbenchWindow window, String perspectiveId) {
		return !perspectiveId.equals(window.getPerspectiveId());
	}

	public static void switchToPerspective(IWorkbenchWindow window, String perspectiveId) {
		window.setPerspectiveId(perspectiveId);
	}
}
