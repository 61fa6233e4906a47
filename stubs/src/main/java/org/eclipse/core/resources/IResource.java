// Stand-in for Eclipse's workspace resource.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.*;

/**
 * Declares only six of Eclipse's resource methods.
 */
public interface IResource extends IAdaptable {
	String getName();
	IPath getFullPath();
	IPath getLocation();
	IContainer getParent();
	boolean exists();
	IProject getProject();
}
