// Stand-in for Eclipse's editor input of a workspace file.
package org.eclipse.ui.part;

import org.eclipse.core.resources.*;
import org.eclipse.ui.IStorageEditorInput;

public class FileEditorInput implements IStorageEditorInput {
	private final IFile file;

	public FileEditorInput(IFile file) {
		this.file = file;
	}

	public IFile getFile() {
		return file;
	}

	public IStorage getStorage() {
		return file;
	}

	public boolean equals(Object o) {
		// Eclipse's version also equals any IFileEditorInput of that file.
		return o instanceof FileEditorInput i && i.file.equals(file);
	}

	public int hashCode() {
		return file.hashCode();
	}
}
