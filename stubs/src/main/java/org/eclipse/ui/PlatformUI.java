// Stand-in for Eclipse's workbench: one window (a real Shell) and editors.
package org.eclipse.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.*;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public final class PlatformUI {
	private static volatile IWorkbench workbench;

	public static IWorkbench getWorkbench() {
		// Gives null before createWorkbench, where Eclipse's PlatformUI throws
		// IllegalStateException instead.
		return workbench;
	}

	public static IWorkbench createWorkbench(Display display, Shell shell) {
		return workbench = new Workbench(display, shell);
	}

	private static final class Workbench implements IWorkbench, IWorkbenchWindow {
		private final Display display;
		private final Shell shell;
		private final List<IEditorPart> editors = new CopyOnWriteArrayList<>();
		private volatile String perspectiveId;

		Workbench(Display display, Shell shell) {
			this.display = display;
			this.shell = shell;
		}

		public IWorkbenchWindow getActiveWorkbenchWindow() {
			return this;
		}

		public Display getDisplay() {
			return display;
		}

		public Shell getShell() {
			return shell;
		}

		public String getPerspectiveId() {
			return perspectiveId;
		}

		public void setPerspectiveId(String perspectiveId) {
			this.perspectiveId = perspectiveId;
		}

		/**
		 * confirm is ignored and the result is always true; in Eclipse, true asks the user before
		 * each save and cancelling gives false.
		 */
		public boolean saveAllEditors(boolean confirm) {
			for (IEditorPart editor : editors) {
				if (editor.isDirty()) {
					editor.doSave(new NullProgressMonitor());
				}
			}
			return true;
		}

		public IEditorPart[] getEditors() {
			return editors.toArray(new IEditorPart[0]);
		}

		// An editor already open on an equal input is reused.
		public synchronized IEditorPart openEditor(IEditorInput input) {
			for (IEditorPart editor : editors) {
				if (editor.getEditorInput().equals(input)) {
					return editor;
				}
			}
			IEditorPart editor = new StructuredTextEditor(input);
			editors.add(editor);
			return editor;
		}
	}
}
