// Stand-in for Eclipse's workspace container.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IContainer extends IResource {
	IResource findMember(String path);
	IFile getFile(IPath path);
}
