// Stand-in for Eclipse's editor.
package org.eclipse.ui;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IEditorPart {
	IEditorInput getEditorInput();
	boolean isDirty();
	void doSave(IProgressMonitor monitor);
}
