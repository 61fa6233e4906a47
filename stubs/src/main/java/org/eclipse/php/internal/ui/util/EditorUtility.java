// Stand-in for PHP UI's editor utility.
package org.eclipse.php.internal.ui.util;

import java.io.File;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jface.text.*;
import org.eclipse.ui.*;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class EditorUtility {
	public static IEditorPart openLocalFile(String fullPath, int lineNumber) throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(fullPath);
		IPath location = Path.fromOSString(new File(fullPath).getAbsolutePath());
		if (!(resource instanceof IFile) && root.getLocation().isPrefixOf(location)) {
			resource = root.findMember(location.removeFirstSegments(root.getLocation().segmentCount()).toString());
		}
		if (!(resource instanceof IFile file)) {
			return null;
		}
		IEditorPart editor = PlatformUI.getWorkbench().openEditor(new FileEditorInput(file));
		if (lineNumber > 0 && editor instanceof StructuredTextEditor textEditor) {
			try {
				IRegion line = textEditor.getTextViewer().getDocument().getLineInformation(lineNumber - 1);
				textEditor.selectAndReveal(line.getOffset(), line.getLength());
			} catch (BadLocationException e) {
				// no such line: nothing to reveal
			}
		}
		return editor;
	}
}
