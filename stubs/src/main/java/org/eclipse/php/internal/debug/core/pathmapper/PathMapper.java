// Stand-in for the PHP debugger host's path mapper: server (remote) paths to local paths.
package org.eclipse.php.internal.debug.core.pathmapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathMapper {
	private final Map<String, PathEntry> entries = new ConcurrentHashMap<>();

	public String getLocalFile(String remoteFile) {
		PathEntry e = entries.get(remoteFile);
		return e == null ? null : e.getPath();
	}

	public void addEntry(String remoteFile, PathEntry entry) {
		entries.put(remoteFile, entry);
	}
}
