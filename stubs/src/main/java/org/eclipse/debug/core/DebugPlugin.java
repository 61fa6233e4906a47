// Stand-in for Eclipse's debug core plug-in.
package org.eclipse.debug.core;

import org.eclipse.debug.internal.core.LaunchManager;

public class DebugPlugin {
	private static final DebugPlugin DEFAULT = new DebugPlugin();

	/**
	 * Always present here, with no bundle start needed.
	 */
	public static DebugPlugin getDefault() {
		return DEFAULT;
	}

	public ILaunchManager getLaunchManager() {
		return LaunchManager.INSTANCE;
	}
}
