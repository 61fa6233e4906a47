package com.weldevex.php.debug.core.containers;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Editor input over a file read from the server. Two inputs are equal when their storages are.
 */
public class RemoteFileStorageEditorInput extends PlatformObject implements IStorageEditorInput {

	private RemoteFileStorage storage;

	public RemoteFileStorageEditorInput(RemoteFileStorage storage) {
		this.storage = storage;
	}

	public IStorage getStorage() {
		return storage;
	}

	public String getName() {
		return storage.getName();
	}

	@Override
	public int hashCode() {
		return storage.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RemoteFileStorageEditorInput && ((RemoteFileStorageEditorInput) obj).storage.equals(storage);
	}
}
