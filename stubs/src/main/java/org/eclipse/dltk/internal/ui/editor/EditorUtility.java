// Stand-in for DLTK's editor utility.
package org.eclipse.dltk.internal.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.dltk.core.ModelException;
import org.eclipse.ui.*;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class EditorUtility {
	public static IEditorPart openInEditor(Object input, boolean activate) throws PartInitException, ModelException {
		if (input instanceof IFile file) {
			input = new FileEditorInput(file);
		}
		if (!(input instanceof IEditorInput editorInput)) {
			throw new PartInitException("Cannot open an editor on " + input);
		}
		return PlatformUI.getWorkbench().openEditor(editorInput);
	}

	public static void revealInEditor(IEditorPart editor, int offset, int length) {
		// Only a StructuredTextEditor is revealed here, unlike DLTK's utility, which handles any
		// text editor.
		if (editor instanceof StructuredTextEditor textEditor) {
			textEditor.selectAndReveal(offset, length);
		}
	}
}
