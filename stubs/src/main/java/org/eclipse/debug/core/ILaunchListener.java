// Stand-in for Eclipse's launch listener.
package org.eclipse.debug.core;

public interface ILaunchListener {
	void launchAdded(ILaunch launch);
	void launchChanged(ILaunch launch);
	void launchRemoved(ILaunch launch);
}
