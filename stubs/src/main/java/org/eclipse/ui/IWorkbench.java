// Stand-in for Eclipse's workbench.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {
	IWorkbenchWindow getActiveWorkbenchWindow();
	Display getDisplay();
	boolean saveAllEditors(boolean confirm);
	/**
	 * In Eclipse, IWorkbenchPage declares these two.
	 */
	IEditorPart[] getEditors();
	IEditorPart openEditor(IEditorInput input);
}
