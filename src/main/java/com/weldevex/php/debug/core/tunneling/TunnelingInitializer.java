package com.weldevex.php.debug.core.tunneling;

import com.weldevex.php.debug.core.DebugPlugin;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;

/**
 * Opens the debug tunnel of a configuration: asks the server's tunnel end over HTTP for the port
 * it listens on for the engine, then relays that connection to the IDE's debugger listener.
 */
public class TunnelingInitializer {

	/**
	 * True when the IDE was started with -logDebug; turns on the tunnel's debug printing.
	 */
	public static final boolean IS_DEBUG = "true".equals(System.getProperty("loggingDebug")); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String TUNNEL_PATH = "/debugTunnel"; //$NON-NLS-1$
	private static final int TIMEOUT = 10000;

	private TunnelConfiguration configuration;
	private TunnelPortForward portForward;
	private int port;
	private TunnelingHandler handler = new TunnelingHandler() {
		public void reconnectIfNeeded() {
			// Only the default tunnel is kept alive. The caller is the relay thread of the lost
			// connection, so the new connection is made on a thread of its own.
			if (TunnelingManager.getDefaultTunnel() == configuration) {
				new Thread(new Runnable() {
					public void run() {
						connect();
					}
				}, "Debug tunnel reconnect").start(); //$NON-NLS-1$
			}
		}

		public void notifyDisconnected(boolean isFatalError) {
			disconnect(false, isFatalError);
		}
	};

	public TunnelingInitializer(TunnelConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Connects the tunnel, closing a previous connection first.
	 * 
	 * @return true when the tunnel is connected
	 */
	public synchronized boolean connect() {
		disconnect(true, false);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(configuration.getHost(), configuration.getPort()), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			StringBuilder request = new StringBuilder("GET ").append(TUNNEL_PATH).append(" HTTP/1.1\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			request.append("Host: ").append(configuration.getHost()).append(':').append(configuration.getPort()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			if (configuration.isUsingAuthentication()) {
				String credentials = configuration.getUserName() + ':' + configuration.getPassword();
				request.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			request.append("\r\n"); //$NON-NLS-1$
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();

			// The relay reads the same socket afterwards, so no byte past the answer may be read.
			OneByteInputStream in = new OneByteInputStream(socket.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 1);
			String statusLine = reader.readLine();
			String[] status = statusLine == null ? new String[0] : statusLine.split(" "); //$NON-NLS-1$
			if (status.length < 2 || !status[1].equals("200")) { //$NON-NLS-1$
				throw new InvalidTunnelingServerResponse(statusLine);
			}
			String header;
			do {
				header = reader.readLine();
				if (header == null) {
					throw new InvalidTunnelingServerResponse(statusLine);
				}
			} while (header.length() > 0);
			int serverPort = HTTPContentParser.getPort(reader);
			// readLine stops at a CR; the LF after it is still unread.
			if (in.last == '\r') {
				in.read();
			}
			socket.setSoTimeout(0);
			port = serverPort;
			portForward = new TunnelPortForward(handler);
			portForward.forward(socket, InetAddress.getLoopbackAddress(), PHPDebugPlugin.getDebugPort("org.eclipse.php.debug.core.zendDebugger")); //$NON-NLS-1$
			if (IS_DEBUG) {
				System.out.println("*** tunnel " + configuration.getName() + " connected, server port " + port); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return true;
		} catch (InvalidTunnelingServerResponse e) {
			DebugPlugin.log(new Status(IStatus.ERROR, DebugPlugin.ID, DebugPlugin.INTERNAL_ERROR, "Invalid answer from the tunneling server " + configuration.getName() + ": " + e.getServerMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			DebugPlugin.log(e);
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		return false;
	}

	public boolean isConnected() {
		TunnelPortForward forward = portForward;
		return forward != null && forward.isConnected();
	}

	/**
	 * Returns the port the server listens on for the engine.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Closes the tunnel.
	 * 
	 * @param isUserRequest true when it is closed on purpose (another default, the plug-in
	 *            stops), false when its configuration went away or the connection failed
	 * @param isFatalError true when the connection was lost by an error, which is logged
	 */
	public synchronized void disconnect(boolean isUserRequest, boolean isFatalError) {
		if (portForward != null) {
			portForward.closeAll();
			portForward = null;
			if (isFatalError) {
				DebugPlugin.log(new Status(IStatus.WARNING, DebugPlugin.ID, DebugPlugin.INTERNAL_WARNING, "The debug tunnel " + configuration.getName() + " was disconnected.", null)); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (IS_DEBUG) {
				System.out.println("*** tunnel " + configuration.getName() + " disconnected" + (isUserRequest ? " on request" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
	}

	public TunnelingHandler getTunnelingHandler() {
		return handler;
	}

	/*
	 * Hands out one byte per read, and nothing as available, so a reader above it never reads
	 * ahead.
	 */
	private static class OneByteInputStream extends FilterInputStream {

		int last = -1;

		OneByteInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			last = in.read();
			return last;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			int c = read();
			if (c == -1) {
				return -1;
			}
			b[off] = (byte) c;
			return 1;
		}

		public int available() {
			return 0;
		}
	}
}
