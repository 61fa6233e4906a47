/*
 * Relays a debug session between a tunnel socket and a local debugger socket at zdeHost:zdePort,
 * using one thread per direction. The tunnel thread reads messages framed as a 4-byte big-endian
 * length plus payload and writes each payload raw to the debugger socket. That socket is opened
 * lazily on the first non-empty message, and a length of zero or less closes it. The debugger
 * thread reads raw chunks and writes each back to the tunnel with the same length framing. Both
 * loops stop when their run flag is cleared, and the close methods clear the flags before closing
 * sockets and nulling the fields, so forward must be called first.
 */
package com.weldevex.php.debug.core.tunneling;

import com.weldevex.php.debug.core.DebugPlugin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TunnelPortForward {
	/**
	 * Receives the reconnect request when the tunnel is lost, and the disconnect notice when a
	 * debugger connection ends with an error.
	 */
	private TunnelingHandler handler;
	private Socket tunnelSocket;
	private Socket zdeSocket;

	private DataInputStream tunnelSocket_in;
	private DataInputStream zdeSocket_in;
	private DataOutputStream tunnelSocket_out;
	private DataOutputStream zdeSocket_out;

	private InetAddress zdeHost;
	private int zdePort;

	private Thread zdeThread, tunnelThread;

	/**
	 * Each loop checks its flag once per pass, so clearing it ends the loop after the current read
	 * returns.
	 */
	private boolean runTunnelThread = true;
	private boolean runZDEThread = true;

	private boolean isDebugMode = TunnelingInitializer.IS_DEBUG;

	private byte[] byteArray;
	/**
	 * The debugger thread's read buffer: each read forwards at most 1024 bytes, so a longer reply
	 * reaches the tunnel as several frames.
	 */
	private byte[] bytes = new byte[1024];

	public TunnelPortForward(TunnelingHandler handler) {
		this.handler = handler;
	}

	public void closeAll() {
		closeZDEConnection(false);
		closeTunnelConnection();
	}

	/**
	 * Only the tunnel thread starts here; the debugger connection waits for the first non-empty
	 * tunnel message.
	 */
	public void forward(Socket tunnelSocket, InetAddress zdeHost, int zdePort) {
		this.tunnelSocket = tunnelSocket;
		this.zdeHost = zdeHost;
		this.zdePort = zdePort;

		initTunnelThread();
	}

	/**
	 * Returns false before forward has set up the streams and after closeTunnelConnection nulls
	 * them; otherwise available() throws once the socket stream is closed.
	 */
	public boolean isConnected() {
		if ((tunnelSocket == null) || (tunnelSocket_in == null)) {
			return false;
		}
		try {
			tunnelSocket_in.available();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void initTunnelThread() {
		try {
			// A timeout of 0 lets readInt block indefinitely, and TCP_NODELAY sends small frames
			// without delay.
			tunnelSocket.setSoTimeout(0);
			tunnelSocket.setTcpNoDelay(true);
			tunnelSocket_in = new DataInputStream(tunnelSocket.getInputStream());
			tunnelSocket_out = new DataOutputStream(tunnelSocket.getOutputStream());
		} catch (IOException e) {
			DebugPlugin.log(e);
		}

		runTunnelThread = true;
		tunnelThread = new Thread(new Runnable() {
			public void run() {
				while (runTunnelThread) {
					boolean duringWriteCommand = false;
					try {
						// each tunnel message is prefixed by its length; zero or less means close
						int length = tunnelSocket_in.readInt(); // listen from tunnel
						
						if (isDebugMode) {
							System.out.println("<-- recieved tunnel message size: " + length);
						}
						if (length > 0)  {
							byteArray = readMessage(tunnelSocket_in, length);
							if (zdeSocket == null) {
								initZDEThread();
							}
							// From here on, a failure (including a null stream after a failed
							// debugger connect) only skips this message instead of dropping the
							// tunnel.
							duringWriteCommand = true;
							zdeSocket_out.write(byteArray); // send to ZDE
							zdeSocket_out.flush();
							if (isDebugMode) {
								System.out.println("--> sending message to ZDE size " + length);
							}
						}
						if (length <= 0) {
							// Passing !runTunnelThread notifies the handler only if the tunnel
							// side has already been shut down.
							closeZDEConnection(!runTunnelThread);
						}
					} catch (Exception e) {
						if (duringWriteCommand) {
							continue;
						}
						// Once closeTunnelConnection has cleared the flag, the exceptions caused
						// by its own socket closing do not trigger a reconnect.
						if (runTunnelThread) {
							handleTunnelConnectionLost();
						}
					} finally {
						Thread.yield();
					}
				}
			}
		});

		tunnelThread.start();
	}
	
	private void handleTunnelConnectionLost() {
		closeAll();
		handler.reconnectIfNeeded();
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the buffer never exceeds 8192
	 * bytes. For example, 20000 is read as 8192, 8192 and 3616, and readFully throws EOFException
	 * if the stream ends early.
	 */
	private byte[] readMessage(DataInputStream in, int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void initZDEThread() {
		try {
			zdeSocket = new Socket(zdeHost, zdePort);
			zdeSocket.setTcpNoDelay(true);

			zdeSocket_in = new DataInputStream(zdeSocket.getInputStream());
			zdeSocket_out = new DataOutputStream(zdeSocket.getOutputStream());
		} catch (IOException e) {
			// On failure zdeSocket stays null, so the next message retries. The thread below still
			// starts, fails on its null stream, and closes with a fatal notice.
			DebugPlugin.log(e);
		}

		runZDEThread = true;
		zdeThread = new Thread(new Runnable() {
			public void run() {
				while (runZDEThread) {
					boolean closeZDEConnection = false;
					try {
						int r = zdeSocket_in.read(bytes); // listen from ZDE
						if (r > 0) {
							if (isDebugMode) {
								System.out.println("<-- recieved ZDE message size: " + r);
							}
							// Writes a big-endian length before the payload, matching readInt on
							// the receiving side: r=300 gives bytes 0,0,1,44 and then 300 bytes,
							// 304 in all.
							tunnelSocket_out.write(intIntoBytes(r)); // send back to tunnel
							tunnelSocket_out.write(bytes, 0, r);
							tunnelSocket_out.flush();
							if (isDebugMode) {
								System.out.println("--> sending message to Tunnel size " + (r + 4));
							}
						}
						else {
							// End of stream clears the flag first, so the close below passes false
							// and does not notify the handler.
							runZDEThread = false;
							closeZDEConnection = true;
						}
					} catch (EOFException e) {
						closeZDEConnection = true;
					} catch (SocketException e) {
						//connection lost - silently ignore
						closeZDEConnection = true;
					} catch (Exception e) {
						if (runZDEThread) {
							DebugPlugin.log(e);
						}
						closeZDEConnection = true;
					} finally {
						Thread.yield();
						if (closeZDEConnection) {
							// Passes true for an exception while the loop is still running, which
							// reports a fatal disconnect, and false after a clean end of stream.
							closeZDEConnection(runZDEThread);
						}
					}
				}
			}
		});

		zdeThread.start();
	}

	/**
	 * Big-endian, the order DataInputStream.readInt expects: 258 gives 0,0,1,2.
	 */
	private byte[] intIntoBytes(int num) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((num >>> 24) & 0xFF);
		bytes[1] = (byte)((num >>> 16) & 0xFF);
		bytes[2] = (byte)((num >>> 8) & 0xFF);
		bytes[3] = (byte)((num >>> 0) & 0xFF);
		return bytes;
	}

	private void closeZDEConnection(boolean isFatalError) {
		runZDEThread = false;
		if (isDebugMode) {
			System.out.println("*** close ZDE connection");
		}

		// Sends a zero-length frame, which a tunnel reader like this class's own loop treats as
		// close.
		tryToSendZeroMessage();

		// Each step swallows its own exception, including an NPE from null streams, so a failure
		// never skips the remaining closes.
		if (zdeSocket != null) {
			try {
				zdeSocket.shutdownInput();
			} catch (Exception e) {}

			try {
				zdeSocket.shutdownOutput();
			} catch (Exception e) {}
		}

		try {
			zdeSocket_in.close();
		} catch (Exception e) {}

		try {
			zdeSocket_out.close();
		} catch (Exception e) {}

		if (zdeSocket != null) {
			try {
				zdeSocket.close();
			} catch (Exception e) {}
		}
		
		if (isFatalError) {
			handler.notifyDisconnected(isFatalError);
		}


		// Nulling zdeSocket makes the next non-empty tunnel message reopen the connection through
		// initZDEThread.
		zdeSocket = null;
		zdeSocket_in = null;
		zdeSocket_out = null;
	}

	private void tryToSendZeroMessage() {
		try {
			if (tunnelSocket_out != null) {
				tunnelSocket_out.write(intIntoBytes(0));
				tunnelSocket_out.flush();
				if (isDebugMode) {
					System.out.println("--> sending 0 message to Tunnel");
				}
			}
		} catch (IOException e) {}

	}

	private void closeTunnelConnection() {
		if (isDebugMode) {
			System.out.println("*** close Tunnel connection");
		}
		// Cleared before the socket closes so the tunnel loop's catch sees false and skips the
		// reconnect.
		runTunnelThread = false;

		if (tunnelSocket != null) {
			try {
				tunnelSocket.shutdownInput();
			} catch (Exception e) {}

			try {
				tunnelSocket.shutdownOutput();
			} catch (Exception e) {}
		}

		try {
			tunnelSocket_in.close();
		} catch (Exception e) {}

		try {
			tunnelSocket_out.close();
		} catch (Exception e) {}


		if (tunnelSocket != null) {
			try {
				tunnelSocket.close();
			} catch (Exception e) {}
		}
		
		if (tunnelThread != null) {
			tunnelThread.interrupt();
		}

		tunnelSocket = null;
		tunnelSocket_in = null;
		tunnelSocket_out = null;
	}
}
