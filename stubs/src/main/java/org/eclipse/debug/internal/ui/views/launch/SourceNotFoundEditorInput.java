// Stand-in for Eclipse's source-not-found editor input.
package org.eclipse.debug.internal.ui.views.launch;

import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.ui.IEditorInput;

public class SourceNotFoundEditorInput implements IEditorInput {
	private final IStackFrame frame;

	public SourceNotFoundEditorInput(IStackFrame frame) {
		this.frame = frame;
	}

	public String getName() {
		return frame.getName();
	}
}
