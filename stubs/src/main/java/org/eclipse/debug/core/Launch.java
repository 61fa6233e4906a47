// Stand-in for Eclipse's launch implementation.
package org.eclipse.debug.core;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.debug.core.model.*;

public class Launch implements ILaunch {
	private final ILaunchConfiguration config;
	private final String mode;
	private final Map<String, String> attributes = Collections.synchronizedMap(new HashMap<>());
	private final List<ITerminate> children = new CopyOnWriteArrayList<>();
	private volatile ISourceLocator locator;
	private volatile boolean terminated;

	public Launch(ILaunchConfiguration config, String mode) {
		this.config = config;
		this.mode = mode;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return config;
	}

	public String getLaunchMode() {
		return mode;
	}

	/**
	 * Notifies no launch listeners here, unlike Eclipse, which reports the change to the launch
	 * manager.
	 */
	public void addDebugTarget(IDebugTarget target) {
		children.add(target);
	}

	public IDebugTarget getDebugTarget() {
		return (IDebugTarget) children.stream().filter(IDebugTarget.class::isInstance).findFirst().orElse(null);
	}

	public void addProcess(IProcess process) {
		children.add(process);
	}

	public ISourceLocator getSourceLocator() {
		return locator;
	}

	public void setSourceLocator(ISourceLocator locator) {
		this.locator = locator;
	}

	public void terminate() throws DebugException {
		terminated = true;
		for (ITerminate child : children) {
			if (!child.isTerminated()) {
				child.terminate();
			}
		}
	}

	// Terminated when all its targets and processes are, or (having none) when terminate() was called.
	public boolean isTerminated() {
		return children.isEmpty() ? terminated : children.stream().allMatch(ITerminate::isTerminated);
	}
}
