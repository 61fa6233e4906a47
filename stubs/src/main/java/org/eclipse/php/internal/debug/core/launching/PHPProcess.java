// Stand-in for the PHP debugger's process of a debug session.
package org.eclipse.php.internal.debug.core.launching;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

public class PHPProcess implements IProcess {
	private final ILaunch launch;
	private volatile boolean terminated;

	public PHPProcess(ILaunch launch, String name) {
		this.launch = launch;
	}

	public ILaunch getLaunch() { return launch; }
	public void terminate() { terminated = true; }
	public boolean isTerminated() { return terminated; }
}
