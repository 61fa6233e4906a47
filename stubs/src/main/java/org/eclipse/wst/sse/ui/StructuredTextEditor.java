// Stand-in for WST's text editor: a document of the input's storage.
package org.eclipse.wst.sse.ui;

import java.io.*;
import java.nio.charset.StandardCharsets;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jface.text.*;
import org.eclipse.ui.*;

public class StructuredTextEditor implements IEditorPart {
	private final IEditorInput input;
	private final Document document;
	private volatile String savedText;
	private volatile int selectionOffset;

	public StructuredTextEditor(IEditorInput input) {
		this.input = input;
		String text = "";
		if (input instanceof IStorageEditorInput storageInput) {
			try (InputStream in = storageInput.getStorage().getContents()) {
				// Always decoded as UTF-8 here, where the WST editor uses the file's own charset.
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (CoreException | IOException e) {
				throw new IllegalStateException("Cannot read " + input.getName(), e);
			}
		}
		document = new Document(text);
		savedText = text;
	}

	public IEditorInput getEditorInput() {
		return input;
	}

	// The editor is its own text viewer.
	public StructuredTextEditor getTextViewer() {
		return this;
	}

	public IDocument getDocument() {
		return document;
	}

	public void selectAndReveal(int offset, int length) {
		// Only the offset is kept and length is ignored, where the WST editor selects the whole
		// range and scrolls to it.
		selectionOffset = offset;
	}

	public int getSelectionOffset() {
		return selectionOffset;
	}

	public boolean isDirty() {
		return !document.get().equals(savedText);
	}

	// Writes the document back when the input is a workspace file.
	public void doSave(IProgressMonitor monitor) {
		String text = document.get();
		try {
			if (input instanceof IStorageEditorInput s && s.getStorage() instanceof IFile file) {
				file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, monitor);
				savedText = text;
			}
		} catch (CoreException e) {
			Platform.getLog().log(e.getStatus());
		}
	}
}
