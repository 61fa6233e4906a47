/*
 * Keeps one shared registry that maps a "filename:lineno" key to the requester waiting for that
 * file's content, so a requester stored on add can be taken back later with the same file and
 * line.
 */
package com.weldevex.php.debug.core.communication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;

public class FileContentRequestorsRegistry {

	private static FileContentRequestorsRegistry instance;

	private Map<String, IFileContentRequestor> requesters = Collections
			.synchronizedMap(new HashMap<String, IFileContentRequestor>());

	public static synchronized FileContentRequestorsRegistry getInstance() {
		if (instance == null) {
			instance = new FileContentRequestorsRegistry();
		}

		return instance;
	}

	public void addRequester(IFileContentRequestor requester, String filename, int lineno) {
		// A second add with the same file and line replaces the earlier requester.
		requesters.put(filename + ":" + lineno, requester);
	}

	public IFileContentRequestor removeRequester(String filename, int lineno) {
		return requesters.remove(filename + ":" + lineno);
	}
}
