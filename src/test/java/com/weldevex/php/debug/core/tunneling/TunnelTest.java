/*
 * Tests debug tunnels to a web server's tunnel end. It checks connecting a default tunnel and
 * routing URL and launch sessions through it, and how server change, rename and removal move the
 * default tunnel and its stored preference. It also covers parsing the PORT answer and rejected
 * answers, and the frame relay between the tunnel link and a local listener. Tests run in
 * method-name order with a 30 second limit each. The last, sessionsReachTheIdeThroughTheTunnel,
 * stores the default tunnel's initializer in tunnel; stop then checks it is still connected before
 * closing the host and waiting for its port to stop listening.
 */
package com.weldevex.php.debug.core.tunneling;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.php.internal.debug.core.zend.debugger.DebugParametersInitializersRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.junit.jupiter.api.*;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.Host;
import com.weldevex.php.debug.core.launch.URLGenerator;

import standin.Launcher;
import standin.WebServer;

/** Debug tunnels to the web server's tunnel end; the end-to-end test runs last (by name). */
@TestMethodOrder(MethodOrderer.MethodName.class)
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TunnelTest {
	static Launcher launcher;
	/**
	 * Set only by sessionsReachTheIdeThroughTheTunnel, which runs last by name, so stop depends on
	 * that test having run.
	 */
	static TunnelingInitializer tunnel;

	@BeforeAll
	static void start() throws Exception {
		// -logDebug makes the host print its debug messages, which the sessions test captures from
		// System.out.
		launcher = Host.start("-logDebug");
	}

	@AfterAll
	static void stop() throws Exception {
		int port = tunnel.getPort();
		assertTrue(tunnel.isConnected());
		launcher.close();
		// The port must stop accepting after the host closes, which shows the tunnel is shut on
		// stop.
		Host.waitFor(() -> !listens(port), "the tunnel closed on stop");
	}

	static boolean listens(int port) {
		// Connecting is the probe: a refused connection, or any other IOException, counts as not
		// listening.
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static Server server(String name, int port, String... attributes) {
		// Every server made here starts with tunnelEnabled true; attributes given after it can
		// override that.
		Server server = new Server(name, "localhost", "http://localhost:" + port, Host.workspace.getPath());
		server.setAttribute("tunnelEnabled", "true");
		// Attributes come as key and value pairs; an odd count throws on the last key.
		for (int i = 0; i < attributes.length; i += 2) {
			server.setAttribute(attributes[i], attributes[i + 1]);
		}
		ServersManager.addServer(server);
		return server;
	}

	/** The stored default tunnel; the default scope, which Eclipse does not save for a restart, keeps its "". */
	static String preference() {
		assertEquals("", DefaultScope.INSTANCE.getNode(DebugPlugin.ID).get("tunnelDefault", null));
		// With no scopes given the service searches instance before default, so it returns the
		// stored name, or the default "" when none is stored.
		return Platform.getPreferencesService().getString(DebugPlugin.ID, "tunnelDefault", null, null);
	}

	@Test
	void sessionsReachTheIdeThroughTheTunnel() throws Exception {
		Host.file("site/index.php", "<?php\necho 1;\n");
		// The web server requires user u and password p, which match the tunnel auth attributes
		// below.
		WebServer web = new WebServer(0, Host.workspace, "u", "p").start();
		Server server = server("tunnelled", web.getPort(), "tunnelUseAuth", "true", "tunnelAuthUsername", "u", "tunnelAuthPassword", "p", "tunnelReturnHost", "127.0.0.2");
		assertTrue(TunnelingManager.connectDefaultTunnel(TunnelingManager.getInstance().getTunnelConfiguration(server)));
		tunnel = TunnelingManager.getDefaultTunnel().getTunnelingInitializer();
		int port = tunnel.getPort();

		// A debug URL names the tunnel; the web server's engine reaches the IDE through it, printed (-logDebug).
		String url = URLGenerator.generateQuery(server.getBaseURL() + "/site/index.php", false, null);
		// For a tunnelled server the URL carries the tunnel's local port instead of the
		// listener's.
		assertTrue(url.contains("debug_port=" + port) && url.contains("debug_host=127.0.0.2"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// stdout is redirected only while the URL is read, and restored in finally even if the
		// read throws.
		System.setOut(new PrintStream(printed, true));
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		} finally {
			System.setOut(out);
		}
		// The id is cut from the URL by a regex that captures the digits after debug_session_id=.
		int id = Integer.parseInt(url.replaceAll(".*debug_session_id=(\\d+).*", "$1"));
		Host.waitFor(() -> PHPSessionLaunchMapper.get(id) != null && PHPSessionLaunchMapper.get(id).getDebugTarget() != null, "the URL's session");
		assertTrue(printed.toString().contains("--> sending message to ZDE"));

		// The broadcast answer.
		try (Socket s = new Socket("localhost", 20080)) {
			s.getOutputStream().write("GET /?x HTTP/1.1\r\n\r\n".getBytes());
			// The answer to a bare GET must carry the current tunnel port and return host, along
			// with use_tunneling=1.
			assertTrue(new String(s.getInputStream().readAllBytes()).contains("&debug_port=" + port + "&debug_host=127.0.0.2&debug_fastfile=1&use_tunneling=1"));
		}

		// Dropped, it reconnects; a web-script launch's parameters name the new tunnel, and its session comes through it.
		web.dropTunnels();
		// port still holds the first tunnel's port, so the wait ends only on a connected tunnel
		// with a different port.
		Host.waitFor(() -> tunnel.isConnected() && tunnel.getPort() != port, "a reconnect");
		var wc = LaunchManager.INSTANCE.getLaunchConfigurationType(DebugPlugin.ID + ".launching.webScriptLaunchConfigurationType").newInstance(null, "web");
		wc.setAttribute("name", "tunnelled");
		wc.setAttribute("ATTR_FILE", "/site/index.php");
		var launch = DebugUITools.launch(wc.doSave(), "debug");
		// Parameters are computed for the running launch and must name the reconnected tunnel's
		// port, read again from tunnel.
		var parameters = DebugParametersInitializersRegistry.getBestMatchDebugParametersInitializer(launch).getDebugParameters(launch);
		assertEquals(String.valueOf(tunnel.getPort()), parameters.get("debug_port"));
		assertEquals("127.0.0.2", parameters.get("debug_host"));
		Host.waitFor(() -> launch.getDebugTarget() != null, "the web-script session");
	}

	@Test
	void defaultTunnelFollowsServerEvents() throws Exception {
		WebServer web = new WebServer(0, Host.workspace, null, null).start();
		TunnelingManager manager = TunnelingManager.getInstance();
		// All three share one web server without auth; d is renamed to 0d, which still leaves
		// three configurations, and is then removed under the new name.
		Server a = server("a", web.getPort()), b = server("b", web.getPort()), d = server("d", web.getPort());
		// A changed tunnel server gets a new configuration; renamed, it replaces its old one.
		a.setAttribute("tunnelReturnHost", "127.0.0.3");
		// Looked up again after the change, the configuration shows the new return host.
		assertEquals("127.0.0.3", manager.getTunnelConfiguration(a).getReturnHost());
		d.setName("0d");
		assertEquals(3, manager.getTunnelsConfigurations().size());
		ServersManager.removeServer("0d");
		// Connecting b makes it the default and stores its name under tunnelDefault.
		assertTrue(TunnelingManager.connectDefaultTunnel(manager.getTunnelConfiguration(b)));
		assertEquals("b", preference());
		int port = TunnelingManager.getDefaultTunnel().getTunnelingInitializer().getPort();

		// Changed and renamed, the default stays the default, reconnected with its new settings.
		b.setAttribute("tunnelReturnHost", "127.0.0.2");
		// The change and the rename both happen before the default is read, which must be the very
		// object b now maps to.
		b.setName("c");
		TunnelConfiguration c = TunnelingManager.getDefaultTunnel();
		assertSame(manager.getTunnelConfiguration(b), c);
		assertEquals("127.0.0.2", c.getReturnHost());
		assertEquals("c", preference());
		assertTrue(c.getTunnelingInitializer().isConnected());
		// The old tunnel's port, taken before the change, must stop listening once the new tunnel
		// is up.
		Host.waitFor(() -> !listens(port), "the replaced tunnel closed");

		// Removed, the default goes to the next, unconnected; then to none.
		int cPort = c.getTunnelingInitializer().getPort();
		// Removing the default moves it to a, which is not connected.
		ServersManager.removeServer("c");
		assertSame(manager.getTunnelConfiguration(a), TunnelingManager.getDefaultTunnel());
		assertEquals("a", preference());
		assertFalse(TunnelingManager.getDefaultTunnel().getTunnelingInitializer().isConnected());
		Host.waitFor(() -> !listens(cPort), "the removed tunnel closed");
		a.setAttribute("tunnelEnabled", "false");
		// Disabling tunnelling on a leaves no default, and the stored preference goes back to "".
		assertNull(TunnelingManager.getDefaultTunnel());
		assertEquals("", preference());
	}

	/**
	 * Wraps the string in a BufferedReader for HTTPContentParser.getPort.
	 */
	static int parse(String answer) throws Exception {
		return HTTPContentParser.getPort(new BufferedReader(new StringReader(answer)));
	}

	@Test
	void portAnswerAndBadAnswers() throws Exception {
		// The port follows PORT: with or without a space, anywhere in a line, so "x PORT:7 " gives
		// 7. A first line without PORT, such as debug_port=1, rejects the answer with that line as
		// the server message even though PORT: 2 follows, and empty input gives "".
		assertEquals(5000, parse("PORT: 5000\r\nmore"));
		assertEquals(7, parse("x PORT:7 "));
		assertEquals("debug_port=1", assertThrows(InvalidTunnelingServerResponse.class, () -> parse("debug_port=1\nPORT: 2")).getServerMessage());
		assertEquals("", assertThrows(InvalidTunnelingServerResponse.class, () -> parse("")).getServerMessage());

		// Wrong credentials (401), and a 200 answer without a PORT line (the broadcast daemon's).
		WebServer web = new WebServer(0, Host.workspace, "u", "p").start();
		for (int port : new int[] { web.getPort(), 20080 }) {
			Server server = new Server("bad", "localhost", "http://localhost:" + port, "");
			// Password x does not match the web server's p, and port 20080 answers without a PORT
			// line; both connects return false, and together they must log exactly two
			// InvalidTunnelingServerResponse entries.
			TunnelingInitializer initializer = new TunnelConfiguration(server, "", true, "u", "x", false).getTunnelingInitializer();
			assertFalse(initializer.connect());
			assertFalse(initializer.isConnected());
		}
		assertEquals(2, Platform.LOGGED.stream().filter(s -> s.getException() instanceof InvalidTunnelingServerResponse).count());
	}

	@Test
	void framesAreRelayedBothWays() throws Exception {
		try (ServerSocket listener = new ServerSocket(0); ServerSocket end = new ServerSocket(0)) {
			TunnelingHandler handler = new TunnelConfiguration(null, "", false, "", "", false).getTunnelingInitializer().getTunnelingHandler();
			// Frames on the link are an int length followed by that many bytes; a length of 0
			// marks a closed connection.
			new TunnelPortForward(handler).forward(new Socket("localhost", end.getLocalPort()), InetAddress.getLoopbackAddress(), listener.getLocalPort());
			Socket link = end.accept();
			DataOutputStream out = new DataOutputStream(link.getOutputStream());
			DataInputStream in = new DataInputStream(link.getInputStream());

			// The first frame opens the listener connection; one longer than a read chunk comes whole.
			byte[] big = new byte[20000];
			// 20000 bytes is more than one read chunk, and the non-zero last byte shows the tail
			// arrived rather than padding.
			big[19999] = 7;
			out.writeInt(big.length);
			out.write(big);
			Socket debugger = listener.accept();
			assertArrayEquals(big, debugger.getInputStream().readNBytes(big.length));
			debugger.getOutputStream().write(new byte[] { 1, 2, 3 });
			// Bytes the debugger writes come back framed: length 3, then the bytes.
			assertEquals(3, in.readInt());
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readNBytes(3));
			// The listener closing sends a 0 frame; the next frame opens a new connection, a 0 frame closes it.
			debugger.close();
			assertEquals(0, in.readInt());
			out.writeInt(1);
			out.write(9);
			Socket second = listener.accept();
			assertEquals(9, second.getInputStream().read());
			out.writeInt(0);
			// A 0 frame from the link closes the listener-side connection, so the read sees end of
			// stream.
			assertEquals(-1, second.getInputStream().read());
		}
	}
}
