// Stand-in for a path mapper entry; the mapper only needs its local path.
package org.eclipse.php.internal.debug.core.pathmapper;

public class PathEntry {
	public enum Type {
		WORKSPACE, EXTERNAL
	}

	private final String path;

	public PathEntry(String path, Type type, Object container) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
