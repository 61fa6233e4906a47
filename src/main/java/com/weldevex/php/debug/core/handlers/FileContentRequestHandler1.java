package com.weldevex.php.debug.core.handlers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.php.debug.core.debugger.handlers.IDebugRequestHandler;
import org.eclipse.php.debug.core.debugger.messages.IDebugMessage;
import org.eclipse.php.debug.core.debugger.messages.IDebugResponseMessage;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapper;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapperRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

/**
 * Answers the engine's request for a file with the IDE's copy of it: status 0 and its content, or
 * status -1 and no content when the IDE has none.
 */
public class FileContentRequestHandler1 implements IDebugRequestHandler {

	protected static final int STATUS_CONTENT = 0;
	protected static final int STATUS_NONE = -1;

	private DebugMessage response;

	public void handle(IDebugMessage message, PHPDebugTarget debugTarget) {
		DebugMessage request = (DebugMessage) message;
		// Fields: id, file, the engine's size and checksum of its copy.
		response = createResponse(request, getLocalContent(request.getString(1), debugTarget));
	}

	public IDebugResponseMessage getResponseMessage() {
		return response;
	}

	/**
	 * Returns the response to the request, given the IDE's content of the file (null for none).
	 */
	protected DebugMessage createResponse(DebugMessage request, byte[] content) {
		if (content == null) {
			return request.response(STATUS_NONE, new byte[0]);
		}
		return request.response(STATUS_CONTENT, content);
	}

	/**
	 * Returns the IDE's content of an engine file: the workspace file at that path, else the
	 * file the launch configuration's path mapper maps it to, else the OS file at that path;
	 * null when there is none.
	 */
	protected static byte[] getLocalContent(String fileName, PHPDebugTarget debugTarget) {
		byte[] content = readWorkspaceFile(fileName);
		if (content == null && debugTarget != null && debugTarget.getLaunch() != null && debugTarget.getLaunch().getLaunchConfiguration() != null) {
			PathMapper pathMapper = PathMapperRegistry.getByLaunchConfiguration(debugTarget.getLaunch().getLaunchConfiguration());
			String localFile = pathMapper != null ? pathMapper.getLocalFile(fileName) : null;
			if (localFile != null) {
				// A mapping names a workspace path or an OS path.
				content = readWorkspaceFile(localFile);
				if (content == null) {
					content = readFile(localFile);
				}
			}
		}
		if (content == null) {
			content = readFile(fileName);
		}
		return content;
	}

	private static byte[] readWorkspaceFile(String path) {
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (resource instanceof IFile) {
			try (InputStream in = ((IFile) resource).getContents()) {
				return in.readAllBytes();
			} catch (CoreException e) {
			} catch (IOException e) {
			}
		}
		return null;
	}

	private static byte[] readFile(String path) {
		File file = new File(path);
		if (file.isFile()) {
			try {
				return Files.readAllBytes(file.toPath());
			} catch (IOException e) {
			}
		}
		return null;
	}
}
