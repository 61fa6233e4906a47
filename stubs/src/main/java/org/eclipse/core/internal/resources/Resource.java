// Stand-in for Eclipse's resources: workspace paths over a folder.
package org.eclipse.core.internal.resources;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.Path;

/**
 * Existence and contents come straight from disk under a root folder, not from Eclipse's workspace
 * tree, so no refresh is needed and nothing goes out of sync.
 */
public abstract class Resource extends PlatformObject implements IResource {
	final File root;
	final IPath path;

	Resource(File root, IPath path) {
		this.root = root;
		this.path = path.makeAbsolute();
	}

	public String getName() {
		return path.segmentCount() == 0 ? "" : path.lastSegment();
	}

	public IPath getFullPath() {
		return path;
	}

	public IPath getLocation() {
		return new Path(root.getPath()).append(path);
	}

	File file() {
		return getLocation().toFile();
	}

	public IContainer getParent() {
		return path.segmentCount() == 0 ? null : new Folder(root, path.removeLastSegments(1));
	}

	public IProject getProject() {
		return path.segmentCount() == 0 ? null : new Folder(root, path.uptoSegment(1));
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Resource) o).getLocation().equals(getLocation());
	}

	public int hashCode() {
		return getLocation().hashCode();
	}

	// The workspace root, projects and folders.
	public static class Folder extends Resource implements IProject, IWorkspaceRoot {
		public Folder(File root, IPath path) {
			super(root, path);
		}

		public boolean exists() {
			return file().isDirectory();
		}

		public IResource findMember(String member) {
			IPath p = path.append(member);
			Resource f = new FileResource(root, p);
			return f.exists() ? f : (f = new Folder(root, p)).exists() ? f : null;
		}

		public IFile getFile(IPath p) {
			return new FileResource(root, path.append(p));
		}

		public IProject[] getProjects() {
			File[] dirs = file().listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
			return dirs == null ? new IProject[0] : Arrays.stream(dirs).sorted().map(d -> getProject(d.getName())).toArray(IProject[]::new);
		}

		public IProject getProject(String name) {
			return new Folder(root, Path.ROOT.append(name));
		}
	}

	static class FileResource extends Resource implements IFile {
		FileResource(File root, IPath path) {
			super(root, path);
		}

		public boolean exists() {
			return file().isFile();
		}

		public InputStream getContents() throws CoreException {
			try {
				return Files.newInputStream(file().toPath());
			} catch (IOException e) {
				throw error(e);
			}
		}

		/**
		 * Creates a missing file and ignores force, history and the monitor, where Eclipse fails
		 * on a missing file.
		 */
		public void setContents(InputStream source, boolean force, boolean keepHistory, IProgressMonitor monitor) throws CoreException {
			try (source) {
				Files.copy(source, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw error(e);
			}
		}

		private CoreException error(IOException e) {
			return new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", path + ": " + e, e));
		}

		public String getCharset() {
			return "UTF-8";
		}

		public boolean isReadOnly() {
			return exists() && !file().canWrite();
		}
	}
}
