/*
 * Answers one HTTP-style broadcast request on a socket with debugger connection settings. init
 * stores the socket and schedules AdvancedConnectionHandler. Its run reads the request header
 * lines and takes hosts and port from the default tunnel when that tunnel is connected, or else
 * from the server matched to the request. It then writes a standard response header, followed by a
 * body in one of three formats chosen from the request line. getResponseString and
 * getJSonResponseString read the tunnel state and the isUseSSL preference afresh on each call, and
 * the handler closes the shared socket field when done.
 */
package com.weldevex.php.debug.core.communication;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.DebugUtils;
import com.weldevex.php.debug.core.IDebugConstants;
import com.weldevex.php.debug.core.launch.PHPDebugHostsValidator;
import com.weldevex.php.debug.core.tunneling.TunnelConfiguration;
import com.weldevex.php.debug.core.tunneling.TunnelingHostsCollector;
import com.weldevex.php.debug.core.tunneling.TunnelingManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.php.internal.debug.core.zend.communication.BroadcastConnection;
import org.eclipse.php.internal.server.core.Server;

public class AdvancedBroadcastConnection extends BroadcastConnection {

	private class AdvancedConnectionHandler extends ConnectionHandler {

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.php.internal.debug.core.zend.communication.BroadcastConnection.ConnectionHandler#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(
						outputStream));
				List<String> requestLines = new ArrayList<String>();
				String currentLine;
				// Collects header lines up to the first empty line, which ends an HTTP request
				// header, or up to end of stream; any body after the blank line is left unread.
				while ((currentLine = reader.readLine()) != null) {
					if (currentLine.isEmpty()) {
						break;
					}
					requestLines.add(currentLine);
				}
				// The first line is the request line that selects the body format below; an empty
				// request leaves it null.
				String firstLine = requestLines.isEmpty() ? null
						: requestLines.get(0);
				String hosts = null;
				int port = -1;
				TunnelConfiguration tunnel = TunnelingManager
						.getDefaultTunnel();
				// A connected default tunnel takes precedence over the server lookup, so the
				// reported hosts and port point at the tunnel end rather than at a server found
				// from the request.
				if (tunnel != null
						&& tunnel.getTunnelingInitializer().isConnected()) {
					hosts = TunnelingHostsCollector.getHosts();
					port = tunnel.getTunnelingInitializer().getPort();
				} else {
					Server server = lookupServer(requestLines);
					hosts = lookupHosts(server);
					port = lookupPort(server);
				}
				writer.write(getStandardHTTPResponse());
				// Body choice: a JSON script when isRequestFromZendServer accepts the request
				// line; otherwise a query-string fragment when no platform value is found;
				// otherwise HTML built for that platform.
				if (isRequestFromZendServer(firstLine)) {
					writer.println(getJSonResponseString(false, hosts, port));
				} else {
					String platform = getPlatformValue(firstLine);
					if (platform == null)
						writer.println(getResponseString(false, hosts, port));
					else {
						writer.write(getHTMLContent(platform, hosts, port));
					}
				}
				writer.flush();
			} catch (Exception e) {
				DebugPlugin.log(e);
			} finally {
				// Cleanup runs even after a failure, and exceptions are only logged, so the job
				// reports OK status in every case.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						DebugPlugin.log(e);
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						DebugPlugin.log(e);
					}
				}
			}
			return Status.OK_STATUS;
		}

	}

	private Socket socket;

	public AdvancedBroadcastConnection(Socket socket) {
		super(socket);
	}

	protected void init(Socket socket) {
		this.socket = socket;
		new AdvancedConnectionHandler().schedule();
	}

	protected String getResponseString(boolean addQuestionMark, String host,
			int port) {
		int useSSL = isUseSSL() ? 1 : 0;
		TunnelConfiguration tunnel = TunnelingManager.getDefaultTunnel();
		int useTunneling = (tunnel != null && tunnel.getTunnelingInitializer()
				.isConnected()) ? 1 : 0;

		String result = addQuestionMark ? "?" : "&"; //$NON-NLS-1$ //$NON-NLS-2$
		result += "debug_port" + '=' + port; //$NON-NLS-1$
		result += "&debug_host" + '=' + host; //$NON-NLS-1$
		result += "&debug_fastfile" + '=' + 1; //$NON-NLS-1$
		result += "&use_tunneling" + '=' + useTunneling; //$NON-NLS-1$
		if (isUseSSL()) {
			result += "&use_ssl" + '=' + useSSL; //$NON-NLS-1$
		}
		return result;
	}

	protected String getJSonResponseString(boolean addQuestionMark,
			String host, int port) {
		int useSSL = isUseSSL() ? 1 : 0;
		TunnelConfiguration tunnel = TunnelingManager.getDefaultTunnel();
		int useTunneling = (tunnel != null && tunnel.getTunnelingInitializer()
				.isConnected()) ? 1 : 0;
		JSONDescriptor json = new JSONDescriptor();
		// The host is quoted as a JSON string, while the numeric flags are inserted unquoted.
		json.put("debug_host", JSONDescriptor.quote(host)); //$NON-NLS-1$
		json.put("debug_port", String.valueOf(port)); //$NON-NLS-1$
		json.put("debug_fastfile", String.valueOf(1)); //$NON-NLS-1$
		json.put("use_tunneling", String.valueOf(useTunneling)); //$NON-NLS-1$
		// use_ssl is added only when SSL is on, so whenever it is present its value is 1.
		if (isUseSSL()) {
			json.put("use_ssl", String.valueOf(useSSL)); //$NON-NLS-1$
		}
		return "var zendStudioSettings = " + json.getString(); //$NON-NLS-1$
	}

	@Override
	protected String lookupHosts(Server server) {
		String debugHosts = super.lookupHosts(server);
		// Validation runs only for its side effect; the host list from the superclass is returned
		// unchanged.
		PHPDebugHostsValidator.validate(server,
				DebugUtils.getHostsArray(debugHosts));
		return debugHosts;
	}

	private boolean isUseSSL() {
		// Reads the instance-scope preference of this plugin's node and treats a missing value as
		// false.
		return InstanceScope.INSTANCE.getNode("com.weldevex.php.debug.core").getBoolean( //$NON-NLS-1$
				IDebugConstants.DEBUGGING_ENCRYPTED_SSL_DATA, false);
	}

}
