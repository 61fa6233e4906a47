// Stand-in for the PHP debugger host's virtual (server or local) path.
package org.eclipse.php.internal.debug.core.pathmapper;

public class VirtualPath {
	private final String path;

	public VirtualPath(String path) {
		this.path = path;
	}

	// "/a", "\\a" and "C:\a" are absolute.
	public static boolean isAbsolute(String path) {
		return path.startsWith("/") || path.startsWith("\\") || path.matches("[A-Za-z]:[/\\\\].*");
	}

	public String getLastSegment() {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
