// Stand-in for Eclipse's workspace: a folder whose sub-folders are projects.
package org.eclipse.core.resources;

import java.io.File;
import org.eclipse.core.internal.resources.Resource;
import org.eclipse.core.runtime.Path;

public final class ResourcesPlugin {
	private static volatile File root = new File(System.getProperty("user.dir")).getAbsoluteFile();

	/**
	 * Eclipse has no setRoot; the root is any folder.
	 */
	public static void setRoot(File folder) {
		root = folder.getAbsoluteFile();
	}

	public static IWorkspace getWorkspace() {
		IWorkspaceRoot workspaceRoot = new Resource.Folder(root, Path.ROOT);
		return () -> workspaceRoot;
	}
}
