// Stand-in for Eclipse's storage editor input (a lambda can be one).
package org.eclipse.ui;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;

public interface IStorageEditorInput extends IEditorInput {
	IStorage getStorage() throws CoreException;

	default String getName() {
		try {
			return getStorage().getName();
		} catch (CoreException e) {
			return null;
		}
	}
}
