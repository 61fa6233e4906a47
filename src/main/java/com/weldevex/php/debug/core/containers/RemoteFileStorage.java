/*
 * Serves a debugged file's bytes as read-only Eclipse storage, loading them lazily on the first
 * getContents call and caching them. The content comes from the constructor, from the active
 * debugger, or, when the debugger is inactive, from an asynchronous remote request that the
 * calling thread waits on through a latch. Equality and hash depend only on the file name.
 */
package com.weldevex.php.debug.core.containers;

import com.weldevex.php.debug.core.debugger.AdvancedRemoteDebugger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.php.internal.debug.core.pathmapper.VirtualPath;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;

public class RemoteFileStorage extends PlatformObject implements IEncodedStorage {

	/**
	 * Guards content so only one thread loads at a time, and later calls reuse the cached bytes.
	 */
	private Object lock = new Object();
	private byte[] content;
	private String charset;
	private AdvancedRemoteDebugger debugger;
	private String fileName;
	private String originalURL;

	public RemoteFileStorage(AdvancedRemoteDebugger debugger, String fileName, String originalURL) {
		this.debugger = debugger;
		this.fileName = fileName;
		this.originalURL = originalURL;
	}

	public RemoteFileStorage(byte[] content, String fileName) {
		this.content = content;
		this.fileName = fileName;
	}

	@Override
	public InputStream getContents() throws CoreException {
		synchronized (lock) {
			// Null means not yet loaded, while an empty array from the debugger counts as loaded.
			if (content == null) {
				readContent();
			}
			return new ByteArrayInputStream(content);
		}
	}

	@Override
	public IPath getFullPath() {
		return Path.fromPortableString(fileName);
	}

	@Override
	public String getName() {
		// An absolute path such as /var/www/index.php gives index.php, and a relative name is
		// returned whole.
		if (VirtualPath.isAbsolute(fileName)) {
			return new VirtualPath(fileName).getLastSegment();
		} else {
			return fileName;
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String getCharset() throws CoreException {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	private void readContent() {
		if (debugger != null && debugger.isActive()) {
			content = debugger.getFileContent(fileName);
			// A null answer from an active debugger is treated as an empty file rather than a
			// failure.
			if (content == null) {
				content = new byte[0];
			}
		} else {
			if (originalURL == null) {
				throw new IllegalStateException("Could not read the content of the file. The debugger is not connected."); //$NON-NLS-1$
			}
			final CountDownLatch waitForFileOpen = new CountDownLatch(1);
			// This is a one-element array so the anonymous callback, which may run on another
			// thread, can hand an error back to the waiting thread.
			final Exception[] exception = new Exception[1];
			IFileContentRequestor contentRequestor = new IFileContentRequestor() {
				public void fileContentReceived(byte[] content, String fileName, int lineNumber) {
					RemoteFileStorage.this.content = content;
					waitForFileOpen.countDown();
				}

				// Only a failure releases the latch here, so a successful completion without
				// content leaves the wait to time out.
				public void requestCompleted(Exception e) {
					if (e != null) {
						exception[0] = e;
						waitForFileOpen.countDown();
					}
				}
			};
			AdvancedRemoteDebugger.requestRemoteFile(contentRequestor, fileName, 0, originalURL);
			try {
				// Waits at most 5 seconds; on timeout or interruption it continues with whatever
				// content has arrived, and fails without any.
				waitForFileOpen.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for callers, then falls through to the checks below.
				Thread.currentThread().interrupt();
			}
			// A reported error wins over any content already received.
			if (exception[0] != null) {
				throw new IllegalStateException(exception[0]);
			}
			if (content == null) {
				throw new IllegalStateException("Could not read the content of the file " + fileName + " from " + originalURL + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Returns the name of the file.
	 * 
	 * @return the file name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the original URL from which the file was requested. This value can
	 * be <code>null</code>.
	 * 
	 * @return the original URL
	 */
	public String getOriginalURL() {
		return originalURL;
	}

	@Override
	public int hashCode() {
		return fileName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Two storages with the same file name are equal even if one was built from bytes and the
		// other from a URL.
		if (obj instanceof RemoteFileStorage) {
			return ((RemoteFileStorage) obj).fileName.equals(fileName);
		}

		return super.equals(obj);
	}

}
