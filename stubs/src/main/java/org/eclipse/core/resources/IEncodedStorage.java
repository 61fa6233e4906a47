// Stand-in for Eclipse's storage with a charset.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IEncodedStorage extends IStorage {
	String getCharset() throws CoreException;
}
