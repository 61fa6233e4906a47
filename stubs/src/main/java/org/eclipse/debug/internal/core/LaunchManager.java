// Stand-in for Eclipse's launch manager, types, configurations, working copies.
package org.eclipse.debug.internal.core;

import java.util.*;
import java.util.concurrent.*;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;
import org.eclipse.debug.core.model.*;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;

public class LaunchManager implements ILaunchManager {
	public static final LaunchManager INSTANCE = new LaunchManager();
	private final CopyOnWriteArrayList<ILaunch> launches = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ILaunchListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Type> types = new ConcurrentHashMap<>();
	private final Map<String, Configuration> saved = new LinkedHashMap<>();

	static IConfigurationElement[] elements(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}

	public ILaunchConfigurationType getLaunchConfigurationType(String id) {
		return types.computeIfAbsent(id, k -> {
			for (IConfigurationElement e : elements("org.eclipse.debug.core.launchConfigurationTypes")) {
				if (k.equals(e.getAttribute("id"))) {
					return new Type(e);
				}
			}
			return null;
		});
	}

	public ILaunch[] getLaunches() {
		return launches.toArray(new ILaunch[0]);
	}

	public void addLaunch(ILaunch launch) {
		if (launches.addIfAbsent(launch)) {
			listeners.forEach(l -> l.launchAdded(launch));
		}
	}

	public void removeLaunch(ILaunch launch) {
		if (launches.remove(launch)) {
			listeners.forEach(l -> l.launchRemoved(launch));
		}
	}

	public void addLaunchListener(ILaunchListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeLaunchListener(ILaunchListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only configurations saved through doSave in this run are listed, while the real manager also
	 * lists configurations stored in .launch files.
	 */
	public synchronized ILaunchConfiguration[] getLaunchConfigurations() {
		return saved.values().toArray(new ILaunchConfiguration[0]);
	}

	// One handle per saved name, so every holder of it sees the attributes saved last.
	synchronized Configuration save(String name, Type type, Map<String, Object> attributes) {
		Configuration c = saved.get(name);
		if (c == null || c.type != type) {
			saved.put(name, c = new Configuration(name, type, attributes));
		}
		c.attributes = new ConcurrentHashMap<>(attributes);
		return c;
	}

	static class Type implements ILaunchConfigurationType {
		private final IConfigurationElement element;
		private ILaunchConfigurationDelegate delegate;

		Type(IConfigurationElement element) {
			this.element = element;
		}

		public String getIdentifier() {
			return element.getAttribute("id");
		}

		/**
		 * The container is ignored here, while in the real API a non-null container makes the
		 * configuration a shared file stored in that container.
		 */
		public ILaunchConfigurationWorkingCopy newInstance(IContainer container, String name) {
			return new WorkingCopy(name, this, Map.of(), null);
		}

		synchronized ILaunchConfigurationDelegate getDelegate() throws CoreException {
			if (delegate == null && element.getAttribute("delegate") != null) {
				delegate = (ILaunchConfigurationDelegate) element.createExecutableExtension("delegate");
			}
			return delegate;
		}

		ISourceLocator createSourceLocator(ILaunchConfiguration configuration) throws CoreException {
			String id = element.getAttribute("sourceLocatorId");
			for (IConfigurationElement e : elements("org.eclipse.debug.core.sourceLocators")) {
				if (id != null && id.equals(e.getAttribute("id"))) {
					Object locator = e.createExecutableExtension("class");
					if (locator instanceof AbstractSourceLookupDirector director) {
						director.setLaunchConfiguration(configuration);
						director.initializeParticipants();
					}
					return (ISourceLocator) locator;
				}
			}
			return null;
		}
	}

	static class Configuration implements ILaunchConfiguration {
		final String name;
		final Type type;
		volatile Map<String, Object> attributes;

		Configuration(String name, Type type, Map<String, Object> attributes) {
			this.name = name;
			this.type = type;
			this.attributes = new ConcurrentHashMap<>(attributes);
		}

		public String getName() {
			return name;
		}

		public ILaunchConfigurationType getType() {
			return type;
		}

		/**
		 * Any stored value is turned into text, and the int and boolean readers parse that text;
		 * the real configuration throws a CoreException when the stored value has another type.
		 */
		public String getAttribute(String key, String def) {
			Object v = attributes.get(key);
			return v == null ? def : v.toString();
		}

		public boolean getAttribute(String key, boolean def) {
			return Boolean.parseBoolean(getAttribute(key, String.valueOf(def)));
		}

		public int getAttribute(String key, int def) {
			return Integer.parseInt(getAttribute(key, String.valueOf(def)));
		}

		public Map<String, Object> getAttributes() {
			return new HashMap<>(attributes);
		}

		public ILaunchConfigurationWorkingCopy getWorkingCopy() {
			return new WorkingCopy(name, type, attributes, this);
		}

		public ILaunch launch(String mode, IProgressMonitor monitor) throws CoreException {
			monitor = monitor == null ? new NullProgressMonitor() : monitor;
			ILaunchConfigurationDelegate delegate = type.getDelegate();
			if (delegate instanceof ILaunchConfigurationDelegate2 d && !d.preLaunchCheck(this, mode, monitor)) {
				return null;
			}
			Launch launch = new Launch(this, mode);
			launch.setSourceLocator(type.createSourceLocator(this));
			INSTANCE.addLaunch(launch);
			// Here a declined save or a missing delegate still returns a registered launch that
			// never started; the real launch returns null or throws before registering one.
			if (delegate != null && LaunchConfigurationDelegate.saveBeforeLaunch(delegate, this, mode, monitor)) {
				delegate.launch(this, mode, launch, monitor);
			}
			return launch;
		}

		// A working copy equals the configuration it came from.
		public boolean equals(Object o) {
			return o instanceof Configuration c && c.name.equals(name) && c.type == type;
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

	static class WorkingCopy extends Configuration implements ILaunchConfigurationWorkingCopy {
		private Configuration original;

		WorkingCopy(String name, Type type, Map<String, Object> attributes, Configuration original) {
			super(name, type, attributes);
			this.original = original;
		}

		private void set(String key, Object value) {
			if (value == null) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}

		public void setAttribute(String key, String value) {
			set(key, value);
		}

		public void setAttribute(String key, boolean value) {
			set(key, value);
		}

		public void setAttribute(String key, int value) {
			set(key, value);
		}

		// A copy of a working copy saves into that working copy; others save in the manager.
		public synchronized ILaunchConfiguration doSave() {
			if (original instanceof WorkingCopy parent) {
				parent.attributes = new ConcurrentHashMap<>(attributes);
				return parent;
			}
			return original = INSTANCE.save(name, type, attributes);
		}

		public ILaunchConfiguration getOriginal() {
			return original;
		}

		public IPath getLocation() {
			return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".metadata/.launches/" + name + ".launch");
		}
	}
}
