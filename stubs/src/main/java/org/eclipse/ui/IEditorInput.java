// Stand-in for Eclipse's editor input.
package org.eclipse.ui;

import org.eclipse.core.runtime.IAdaptable;

public interface IEditorInput extends IAdaptable {
	String getName();

	default <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
