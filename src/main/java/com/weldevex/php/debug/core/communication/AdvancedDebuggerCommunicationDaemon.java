/*
 * Runs the debugger's listening socket as either a plain or an SSL server socket, choosing by the
 * encrypted-data preference. init reads that preference into useSSL, registers a listener so later
 * edits to it call setUseSSL, and then lets the base daemon initialize. When the mode actually
 * changes, resetSocket stops listening, rebinds the receiver port with the new socket type and
 * listens again. Each accepted connection is handed to a new AdvancedDebugConnectionThread.
 */
package com.weldevex.php.debug.core.communication;

import com.weldevex.php.debug.core.DebugCoreMessages;
import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.IDebugConstants;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.zend.communication.DebuggerCommunicationDaemon;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
public class AdvancedDebuggerCommunicationDaemon extends DebuggerCommunicationDaemon {

	private boolean useSSL;
	private IEclipsePreferences.IPreferenceChangeListener sslChangeListener;

	public void init() {
		IPreferencesService preferencesService = Platform.getPreferencesService();
		this.useSSL = preferencesService.getBoolean(DebugPlugin.ID, IDebugConstants.DEBUGGING_ENCRYPTED_SSL_DATA, false, null);
		// One listener instance is kept across repeated init calls.
		if (this.sslChangeListener == null) {
			this.sslChangeListener = new SSLChangeListener();
		}
		IEclipsePreferences instanceScope = new InstanceScope().getNode(DebugPlugin.ID);
		instanceScope.addPreferenceChangeListener(this.sslChangeListener);
		super.init();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.php.internal.debug.core.zend.communication.DebuggerCommunicationDaemon#resetSocket()
	 */
	public boolean resetSocket() {
		stopListen();
		final int port = getReceiverPort();
		try {
			// The inherited lock makes the socket replacement and the restart of listening a
			// single step.
			synchronized (lock) {
				if (this.useSSL) {
					SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
					SSLServerSocket sslServerSocket = (SSLServerSocket) factory.createServerSocket(port);
					sslServerSocket.setEnabledCipherSuites(factory.getDefaultCipherSuites());
					serverSocket = sslServerSocket;
				} else {
					serverSocket = new ServerSocket(port);
				}
				// Listening restarts only after serverSocket refers to the new socket.
				startListen();
				return true;
			}
		} catch (BindException e) {
			// After a bind failure, such as the port already being in use, no socket is listening;
			// the user is warned and the method returns false.
			handleMultipleBindingError();
		} catch (IOException e) {
			Logger.logException(DebugCoreMessages.getString("AdvancedDebuggerCommunicationDaemon.0"), e); //$NON-NLS-1$
		}
		return false;
	}

	public void handleMultipleBindingError() {
		final int port = getReceiverPort();
		final Display display = Display.getDefault();
		// The warning dialog is queued on the UI thread, so the caller returns without waiting for
		// it, and the port number is filled into the message text.
		display.asyncExec(new Runnable() {
			public void run() {
				final String message = NLS.bind(DebugCoreMessages.getString("Port_Error_Message_Message"), new String[] { String.valueOf(port) }); //$NON-NLS-1$
				MessageDialog.openWarning(display.getActiveShell(), DebugCoreMessages.getString("Port_Error_Message_Title"), message); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Return true if the debugger server should use the SSL protocol
	 */
	public synchronized boolean isUsingSSL() {
		return this.useSSL;
	}

	/**
	 * Set the debugger server should use the SSL protocol
	 * @param enable true - if should use SSL
	 */
	public synchronized void setUseSSL(boolean enable) {
		// Unchanged values return early, so the socket is rebuilt only on an actual switch.
		if (enable == this.isUsingSSL()) {
			return;
		}
		this.useSSL = enable;
		// The rebuild's result is not returned, and useSSL keeps the new value either way.
		resetSocket();
	}

	@Override
	protected void startConnectionThread(Socket socket) {
		// No reference to the thread is kept here; its constructor registers its own launch
		// listener.
		new AdvancedDebugConnectionThread(socket);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/*
	 * Changes the useSSL flag based on IDebugConstants.DEBUGGING_ENCRYPTED_SSL_DATA preference
	 */
	private class SSLChangeListener implements IEclipsePreferences.IPreferenceChangeListener {

		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (event.getKey().equals(IDebugConstants.DEBUGGING_ENCRYPTED_SSL_DATA)) {
				Object newValueObj = event.getNewValue();
				// Preference values, and so the event's, are strings.
				if (newValueObj != null) {
					// Any text other than "true", in any letter case, turns SSL off. A null new
					// value, as when the key is removed, leaves the setting unchanged.
					setUseSSL(Boolean.parseBoolean(newValueObj.toString()));
				}
			}
		}
	}
}
