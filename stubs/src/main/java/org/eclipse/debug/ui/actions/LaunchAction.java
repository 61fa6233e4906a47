// Stand-in for Eclipse's debug UI launch action.
package org.eclipse.debug.ui.actions;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;

public class LaunchAction {
	private final ILaunchConfiguration config;
	private final String mode;

	public LaunchAction(ILaunchConfiguration config, String mode) {
		this.config = config;
		this.mode = mode;
	}

	public void run() {
		DebugUITools.launch(config, mode);
	}
}
