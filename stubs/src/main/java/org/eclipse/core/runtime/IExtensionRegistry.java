// Stand-in for Eclipse's extension registry.
package org.eclipse.core.runtime;

public interface IExtensionRegistry {
	IConfigurationElement[] getConfigurationElementsFor(String extensionPointId);
}
