// Stand-in for the PHP debugger's receiver of a file's content read through the debugger.
package org.eclipse.php.internal.debug.core.zend.communication;

public interface IFileContentRequestor {
	void fileContentReceived(byte[] content, String fileName, int lineNumber);

	void requestCompleted(Exception e);
}
