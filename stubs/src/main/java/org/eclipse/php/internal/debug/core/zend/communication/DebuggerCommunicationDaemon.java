// Stand-in for the PHP debugger's listener for engine connections.
package org.eclipse.php.internal.debug.core.zend.communication;

import java.io.IOException;
import java.net.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.php.internal.debug.core.*;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;

public class DebuggerCommunicationDaemon implements ICommunicationDaemon {
	static final String DEBUGGER_ID = "org.eclipse.php.debug.core.zendDebugger";
	private static final Map<ServerSocket, Thread> LISTENING = new ConcurrentHashMap<>();
	protected ServerSocket serverSocket;
	protected Object lock = new Object();

	public void init() {
		resetSocket();
		InstanceScope.INSTANCE.getNode(PHPDebugPlugin.getID()).addPreferenceChangeListener(e -> {
			if (PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT.equals(e.getKey()))
				resetSocket();
		});
	}

	public boolean resetSocket() {
		stopListen();
		try {
			synchronized (lock) {
				serverSocket = new ServerSocket(getReceiverPort());
				startListen();
				return true;
			}
		} catch (BindException e) {
			handleMultipleBindingError();
		} catch (IOException e) {
			Logger.logException("Debug daemon could not listen", e);
		}
		return false;
	}

	public void stopListen() {
		synchronized (lock) {
			close(serverSocket);
			serverSocket = null;
		}
	}

	public void startListen() { accept(serverSocket, this::startConnectionThread); }
	protected void startConnectionThread(Socket socket) { new DebugConnectionThread(socket); }
	public int getReceiverPort() { return PHPDebugPlugin.getDebugPort(DEBUGGER_ID); }
	public boolean isListening() { return serverSocket != null && LISTENING.containsKey(serverSocket); }
	public boolean isEnabled() { return true; }

	public void handleMultipleBindingError() {
		Logger.log(Logger.ERROR, "The debug port " + getReceiverPort() + " is in use");
	}

	/** True when some daemon of this host listens on the port. */
	public static boolean isListeningOn(int port) {
		return LISTENING.keySet().stream().anyMatch(s -> s.getLocalPort() == port);
	}

	/** Hands each connection accepted on s to c, until s is closed. */
	static void accept(ServerSocket s, Consumer<Socket> c) {
		Thread t = new Thread(() -> {
			try {
				while (true)
					c.accept(s.accept());
			} catch (IOException e) {
				LISTENING.remove(s);
			}
		}, "Listener on " + s.getLocalPort());
		t.setDaemon(true);
		LISTENING.put(s, t);
		t.start();
	}

	/** Returns when the port is free: a socket closed while its listener waits in accept is freed when it wakes. */
	static void close(ServerSocket s) {
		if (s != null)
			try {
				Thread t = LISTENING.remove(s);
				s.close();
				if (t != null)
					t.join(5000);
			} catch (IOException | InterruptedException e) {
			}
	}
}
