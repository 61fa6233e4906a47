package com.weldevex.php.debug.core.debugger;

import com.weldevex.php.debug.core.communication.FileContentRequestorsRegistry;
import com.weldevex.php.debug.core.coverage.CodeCoverageData;
import com.weldevex.php.debug.core.launch.URLGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;
import org.eclipse.php.internal.debug.core.zend.debugger.RemoteDebugger;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.ServerDebugHandler;

/**
 * Remote debugger that can also read a file's content and the code coverage from the engine, and
 * ask a server for a file content session.
 */
public class AdvancedRemoteDebugger extends RemoteDebugger {

	public AdvancedRemoteDebugger(ServerDebugHandler handler, DebugConnectionThread connection) {
		super(handler, connection);
	}

	/**
	 * Returns the engine's content of the file, or null when it has none.
	 */
	public byte[] getFileContent(String fileName) {
		DebugMessage response = connection.sendRequest(new DebugMessage(DebugMessage.GET_FILE_CONTENT, 0, fileName));
		if (response == null || response.getStatus() != 0) {
			return null;
		}
		return response.getBytes(2);
	}

	/**
	 * Returns the code coverage of the script, one entry per file, or null when the engine gives
	 * none.
	 */
	public CodeCoverageData[] getCodeCoverageData() {
		DebugMessage response = connection.sendRequest(new DebugMessage(DebugMessage.CODE_COVERAGE, 0));
		if (response == null || response.getStatus() != 0) {
			return null;
		}
		// After id and status: the number of files, then each file's name and covered lines.
		CodeCoverageData[] data = new CodeCoverageData[response.getInt(2)];
		for (int i = 0; i < data.length; i++) {
			data[i] = new CodeCoverageData(response.getString(3 + 2 * i), response.getInts(4 + 2 * i));
		}
		return data;
	}

	/**
	 * Asks the server at the original URL, in the background, for a file content session for the
	 * file. The content then goes to the requestor, registered for the file and line; a failed
	 * request reaches its requestCompleted with the error.
	 */
	public static void requestRemoteFile(final IFileContentRequestor requestor, final String fileName, final int lineNumber, final String originalURL) {
		FileContentRequestorsRegistry.getInstance().addRequester(requestor, fileName, lineNumber);
		Job job = new Job("Requesting " + fileName) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				try {
					String query = URLGenerator.generateQuery(originalURL, false, null) + "&get_file_content=" //$NON-NLS-1$
							+ URLEncoder.encode(fileName, "UTF-8") + "&line_number=" + lineNumber; //$NON-NLS-1$ //$NON-NLS-2$
					HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
					try {
						int code = connection.getResponseCode();
						if (code != HttpURLConnection.HTTP_OK) {
							throw new IOException("The server answered " + code + " to the file content request " + query); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// The answer comes once the session has ended; its body is not needed.
						try (InputStream in = connection.getInputStream()) {
							in.readAllBytes();
						}
					} finally {
						connection.disconnect();
					}
					requestor.requestCompleted(null);
				} catch (Exception e) {
					FileContentRequestorsRegistry.getInstance().removeRequester(fileName, lineNumber);
					requestor.requestCompleted(e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}
}
