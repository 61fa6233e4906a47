// Stand-in for Eclipse's workspace file.
package org.eclipse.core.resources;

import java.io.InputStream;
import org.eclipse.core.runtime.*;

/**
 * Declares only setContents of Eclipse's file operations.
 */
public interface IFile extends IResource, IEncodedStorage {
	void setContents(InputStream source, boolean force, boolean keepHistory, IProgressMonitor monitor) throws CoreException;
}
