// Stand-in for Eclipse's extension configuration element.
package org.eclipse.core.runtime;

public interface IConfigurationElement {
	String getName();
	String getAttribute(String name);
	IConfigurationElement[] getChildren();
	Object createExecutableExtension(String attribute) throws CoreException;
}
