// Stand-in for Eclipse's Platform: log, preferences, plugin.xml registry.
package org.eclipse.core.runtime;

import java.io.File;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.core.runtime.preferences.*;
import org.w3c.dom.*;

/**
 * Logged statuses go to standard error and LOGGED; extensions come only from one plugin.xml, none
 * until it is set.
 */
public final class Platform {
	public static final List<IStatus> LOGGED = Collections.synchronizedList(new ArrayList<>());
	private static final ILog LOG = status -> {
		LOGGED.add(status);
		System.err.println(status);
		if (status.getException() != null) {
			status.getException().printStackTrace();
		}
	};
	private static final IPreferencesService PREFERENCES = new IPreferencesService() {
		// Ignores the contexts and reads the instance node, which falls back to defaults.
		public String getString(String qualifier, String key, String def, IScopeContext[] contexts) {
			return InstanceScope.INSTANCE.getNode(qualifier).get(key, def);
		}

		public boolean getBoolean(String qualifier, String key, boolean def, IScopeContext[] contexts) {
			return InstanceScope.INSTANCE.getNode(qualifier).getBoolean(key, def);
		}

		public int getInt(String qualifier, String key, int def, IScopeContext[] contexts) {
			return InstanceScope.INSTANCE.getNode(qualifier).getInt(key, def);
		}
	};
	private static volatile IExtensionRegistry registry = id -> new IConfigurationElement[0];

	public static IPreferencesService getPreferencesService() {
		return PREFERENCES;
	}

	public static ILog getLog() {
		return LOG;
	}

	public static IExtensionRegistry getExtensionRegistry() {
		return registry;
	}

	// The elements of a point are the children of plugin.xml's <extension point="ID">.
	public static void setPluginXml(File pluginXml) {
		ConfigurationElement root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Built in full: a deferred DOM expands nodes when first read, which breaks reads from several threads.
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			root = new ConfigurationElement(factory.newDocumentBuilder().parse(pluginXml).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + pluginXml, e);
		}
		registry = id -> {
			List<IConfigurationElement> result = new ArrayList<>();
			for (IConfigurationElement extension : root.getChildren()) {
				if (id.equals(extension.getAttribute("point"))) {
					result.addAll(List.of(extension.getChildren()));
				}
			}
			return result.toArray(new IConfigurationElement[0]);
		};
	}

	private record ConfigurationElement(Element element) implements IConfigurationElement {
		public String getName() {
			return element.getTagName();
		}

		public String getAttribute(String name) {
			return element.hasAttribute(name) ? element.getAttribute(name) : null;
		}

		public IConfigurationElement[] getChildren() {
			List<IConfigurationElement> children = new ArrayList<>();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element e) {
					children.add(new ConfigurationElement(e));
				}
			}
			return children.toArray(new IConfigurationElement[0]);
		}

		public Object createExecutableExtension(String attribute) throws CoreException {
			try {
				// Loads by Class.forName with a no-argument constructor, without bundle class
				// loaders or setInitializationData.
				return Class.forName(getAttribute(attribute)).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.runtime", "Cannot create " + getAttribute(attribute), e));
			}
		}
	}
}
