// Stand-in for Eclipse's readable storage.
package org.eclipse.core.resources;

import java.io.InputStream;
import org.eclipse.core.runtime.*;

public interface IStorage extends IAdaptable {
	InputStream getContents() throws CoreException;
	IPath getFullPath();
	String getName();
	boolean isReadOnly();
}
