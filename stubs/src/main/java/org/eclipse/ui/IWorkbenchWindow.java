// Stand-in for Eclipse's workbench window.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	Shell getShell();
	String getPerspectiveId();
	void setPerspectiveId(String perspectiveId);
}
