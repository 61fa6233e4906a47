/*
 * Takes the content of a server file, delivered after a file content request, and on the UI thread
 * opens it in an editor and reveals the requested line. Failures in opening or revealing, and a
 * failed request reported through requestCompleted, are logged through DebugPlugin.
 */
package com.weldevex.php.debug.core.communication;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.containers.RemoteFileStorage;
import com.weldevex.php.debug.core.containers.RemoteFileStorageEditorInput;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.dltk.internal.ui.editor.EditorUtility;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

/**
 * Opens the received content of a server file in an editor and reveals the requested line.
 */
public class OpenRemoteFileRequester implements IFileContentRequestor {

	public void fileContentReceived(final byte[] content, final String fileName, final int lineNumber) {
		// Editors can only be opened on the UI thread, so the work is queued with asyncExec and
		// this method returns at once; the final parameters are captured for the later run.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					IEditorPart editorPart = EditorUtility.openInEditor(new RemoteFileStorageEditorInput(new RemoteFileStorage(content, fileName)), true);
					// Lines are 1-based; 0 or less means no line to reveal.
					if (editorPart instanceof StructuredTextEditor && lineNumber > 0) {
						IRegion region = ((StructuredTextEditor) editorPart).getTextViewer().getDocument().getLineInformation(lineNumber - 1);
						EditorUtility.revealInEditor(editorPart, region.getOffset(), region.getLength());
					}
				} catch (CoreException e) {
					DebugPlugin.log(e);
				} catch (BadLocationException e) {
					DebugPlugin.log(e);
				}
			}
		});
	}

	/**
	 * A null argument means the request succeeded and the content arrives through
	 * fileContentReceived, so there is nothing to do.
	 */
	public void requestCompleted(Exception e) {
		if (e != null) {
			DebugPlugin.log(e);
		}
	}
}
