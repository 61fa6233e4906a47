// Stand-in for Eclipse's workspace project.
package org.eclipse.core.resources;

public interface IProject extends IContainer {
}
