// Stand-in for Eclipse's launch manager.
package org.eclipse.debug.core;

public interface ILaunchManager {
	String RUN_MODE = "run";
	String DEBUG_MODE = "debug";
	String PROFILE_MODE = "profile";

	ILaunchConfigurationType getLaunchConfigurationType(String id);
	ILaunch[] getLaunches();
	void addLaunch(ILaunch launch);
	void removeLaunch(ILaunch launch);
	void addLaunchListener(ILaunchListener listener);
	void removeLaunchListener(ILaunchListener listener);
	/**
	 * Throws no CoreException, unlike Eclipse's.
	 */
	ILaunchConfiguration[] getLaunchConfigurations();
}
