/*
 * Starts one host for the whole class and sends raw HTTP requests to port 20080, checking each
 * answer's body. A plain request gets the debug settings as a query string, /serverSettings gets a
 * JSON variable and /settings gets HTML. A Referer under a known server's URL selects that
 * server's port and hosts, and encrypted data adds use_ssl. Hosts judged invalid open a warning
 * dialog naming the server, or a general one about the debugger options. Shared preferences are
 * restored in finally blocks, but the servers that are added stay registered for the rest of the
 * class.
 */
package com.weldevex.php.debug.core.communication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.Host;

import standin.Launcher;

/** The debug settings served over HTTP on the broadcast port. */
class BroadcastTest {
	/**
	 * Static, so that the BeforeAll and AfterAll methods share one host.
	 */
	static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = Host.start();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	/** Returns the response's head and body. */
	static String[] send(String... lines) throws Exception {
		try (Socket s = new Socket("localhost", 20080)) {
			// The lines are joined with CRLF and closed by an empty line, ending the head; no body
			// is sent.
			s.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(UTF_8));
			// readAllBytes returns only when the server closes the connection. The split stops at
			// the first blank line, so a body with blank lines stays whole, but an answer without
			// a blank line leaves no second element.
			String[] response = new String(s.getInputStream().readAllBytes(), UTF_8).split("\r\n\r\n", 2);
			// The trim drops the body's trailing line break, so exact comparisons work.
			response[1] = response[1].trim();
			return response;
		}
	}

	@Test
	void anHttpRequestGetsTheSettingsAsAQuery() throws Exception {
		String[] response = send("GET /?a=1 HTTP/1.1", "Host: localhost:20080");
		assertTrue(response[0].startsWith("HTTP/1.1 200 OK"), response[0]);
		assertEquals("&debug_port=10137&debug_host=127.0.0.1&debug_fastfile=1&use_tunneling=0", response[1]);
	}

	@Test
	void jsonForTheServerHtmlForAPlatformAServersOwnSettingsAndSsl() throws Exception {
		assertEquals("var zendStudioSettings = {\"debug_host\":\"127.0.0.1\",\"debug_port\":10137,\"debug_fastfile\":1,\"use_tunneling\":0}",
				send("GET /serverSettings HTTP/1.1")[1]);
		String html = send("GET /settings?platform=linux HTTP/1.1")[1];
		assertTrue(html.startsWith("<html>") && html.contains("linux") && html.contains("10137"), html);

		Server own = new Server("own", "own.test", "http://own.test", "/var/www");
		own.setAttribute("debugPort", "10200");
		own.setAttribute("debugHosts", "127.0.0.1,localhost");
		ServersManager.addServer(own);
		// The Referer lies under own's URL, so its debugPort 10200 and both of its hosts replace
		// the defaults.
		assertEquals("&debug_port=10200&debug_host=127.0.0.1,localhost&debug_fastfile=1&use_tunneling=0",
				send("GET / HTTP/1.1", "Referer: http://own.test/index.php")[1]);

		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(DebugPlugin.ID);
		// Turning this on must add use_ssl=1 to both the query and the JSON form; the finally
		// block restores it so tests that run later see the plain form.
		node.putBoolean("debuggingEncryptedData", true);
		try {
			assertEquals("&debug_port=10137&debug_host=127.0.0.1&debug_fastfile=1&use_tunneling=0&use_ssl=1", send("GET / HTTP/1.1")[1]);
			assertTrue(send("GET /serverSettings HTTP/1.1")[1].endsWith("\"use_tunneling\":0,\"use_ssl\":1}"));
		} finally {
			node.putBoolean("debuggingEncryptedData", false);
		}
	}

	@Test
	void invalidHostsOpenTheWarningOfTheServerElseTheGeneralOne() throws Exception {
		Server far = new Server("far", "far.test", "http://far.test", "/var/www");
		far.setAttribute("debugHosts", "10.255.255.1");
		ServersManager.addServer(far);
		send("GET / HTTP/1.1", "Referer: http://far.test/");
		assertTrue(warning().contains("\"far\""));

		// When no server matches the request, the global hosts decide, so they are set to a value
		// that is judged invalid here.
		Preferences preferences = PHPDebugPlugin.getDefault().getPluginPreferences();
		preferences.setValue(PHPDebugCorePreferenceNames.ZEND_DEBUG_HOSTS, "10.255.255.1");
		try {
			send("GET / HTTP/1.1");
			assertTrue(warning().contains("debugger options"));
		} finally {
			// Restores the host that the other tests expect in debug_host.
			preferences.setValue(PHPDebugCorePreferenceNames.ZEND_DEBUG_HOSTS, "127.0.0.1");
		}
	}

	/** Closes the warning dialog; returns its message. */
	static String warning() throws InterruptedException {
		// A one-element array lets the lambda hand out the text.
		String[] text = { null };
		// Polls up to 200 times, 100 ms apart. Each poll runs synchronously on the UI thread,
		// takes the link text of a visible shell titled PHP Debugger and closes that shell.
		Host.waitFor(() -> {
			Host.ui(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					if (shell.isVisible() && "PHP Debugger".equals(shell.getText())) {
						text[0] = links(shell);
						shell.close();
					}
				}
			});
			return text[0] != null;
		}, "the warning dialog");
		return text[0];
	}

	/**
	 * Walks the widget tree depth first and joins the text of every Link; other controls add
	 * nothing.
	 */
	static String links(Composite composite) {
		String text = "";
		for (Control control : composite.getChildren()) {
			text += control instanceof Link link ? link.getText() : control instanceof Composite c ? links(c) : "";
		}
		return text;
	}
}
