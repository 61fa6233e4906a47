// Stand-in for the PHP debugger's broadcast connection (one HTTP request for the debug settings).
package org.eclipse.php.internal.debug.core.zend.communication;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.debugger.ZendDebuggerSettingsUtil;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class BroadcastConnection {
	private Socket socket;

	public BroadcastConnection(Socket socket) { init(socket); }

	protected void init(Socket socket) {
		this.socket = socket;
		new ConnectionHandler().schedule();
	}

	protected class ConnectionHandler extends Job {
		protected ConnectionHandler() {
			super("Debug settings broadcast");
			setSystem(true);
		}

		protected IStatus run(IProgressMonitor monitor) {
			try (Socket s = socket) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				List<String> lines = new ArrayList<>();
				for (String l; (l = r.readLine()) != null && !l.isEmpty();)
					lines.add(l);
				Server server = lookupServer(lines);
				s.getOutputStream().write((getStandardHTTPResponse() + "&debug_port=" + lookupPort(server) + "&debug_host="
						+ lookupHosts(server) + "&debug_fastfile=1\r\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				PHPDebugPlugin.log(e);
			}
			return Status.OK_STATUS;
		}
	}

	private static String host(String url) {
		try {
			return URI.create(url.contains("://") ? url : "http://" + url).getHost();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String param(String line, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&\\s]*)").matcher(line == null ? "" : line);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	/** The server whose base URL host is the request's Host or Referer host or its `server` parameter. */
	protected Server lookupServer(List<String> requestLines) {
		for (String l : requestLines) {
			String low = l.toLowerCase(), h = low.startsWith("host:") ? l.substring(5).trim()
					: low.startsWith("referer:") ? l.substring(8).trim() : param(l, "server");
			String wanted = h == null ? null : host(h);
			for (Server s : ServersManager.getServers())
				if (wanted != null && wanted.equalsIgnoreCase(host(s.getBaseURL())))
					return s;
		}
		return null;
	}

	protected String lookupHosts(Server server) {
		return server == null ? PHPDebugPlugin.getDebugHosts() : ZendDebuggerSettingsUtil.getDebugHosts(server.getUniqueId());
	}

	protected int lookupPort(Server server) {
		return server == null ? PHPDebugPlugin.getDebugPort(DebuggerCommunicationDaemon.DEBUGGER_ID)
				: ZendDebuggerSettingsUtil.getDebugPort(server.getUniqueId());
	}

	protected String getStandardHTTPResponse() {
		return "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nConnection: close\r\n\r\n";
	}

	/** A request for the server's settings page (path /serverSettings). */
	protected boolean isRequestFromZendServer(String firstLine) {
		return firstLine != null && firstLine.contains("/serverSettings");
	}

	protected String getPlatformValue(String firstLine) { return param(firstLine, "platform"); }

	protected String getHTMLContent(String platform, String hosts, int port) {
		return "<html><body><p>Debug settings for " + platform + ": host " + hosts + ", port " + port + "</p></body></html>\r\n";
	}
}
