/*
 * Checks the output of URLGenerator.generateQuery by splitting the generated URL's query into a
 * map of decoded keys and values. It also checks that opening such a URL against a local web
 * server yields a session the IDE maps to a launch. The web server serves the site folder and is
 * started once alongside the launcher, and both are closed after all tests. Each test builds
 * URLLaunchConfiguration or Server objects, generates a query and asserts on the keys returned by
 * query.
 */
package com.weldevex.php.debug.core.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.weldevex.php.debug.core.Host;
import com.weldevex.php.debug.core.debugger.AdvancedPHPDebugTarget;

import standin.Launcher;
import standin.WebServer;

/** Debug URLs from URLGenerator.generateQuery, and the session such a URL starts. */
class DebugURLTest {
	static Launcher launcher;
	/**
	 * Started on port 0, so the system picks a free port, which getPort returns when URLs are
	 * built.
	 */
	static WebServer web;

	@BeforeAll
	static void start() throws Exception {
		launcher = Host.start();
		web = new WebServer(0, Host.file("site/index.php", "<?php\necho 1;\n").getParentFile(), null, null).start();
	}

	@AfterAll
	static void stop() throws Exception {
		web.close();
		launcher.close();
	}

	static Map<String, String> query(String url) {
		Map<String, String> map = new HashMap<>();
		for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] p = kv.split("=", 2);
			map.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
		}
		return map;
	}

	@Test
	void aDebugURLStartsASessionThatTheIDEHooks() throws Exception {
		String base = "http://localhost:" + web.getPort() + "/index.php";
		String url = URLGenerator.generateQuery(base, false, new URLLaunchConfiguration(URLLaunchConfiguration.DEBUG_ALL, false));
		new URL(url).openStream().readAllBytes(); // answered once the session has ended
		// The session id comes from the generated URL itself, so the launch looked up is the one
		// this URL started.
		ILaunch launch = PHPSessionLaunchMapper.get(Integer.parseInt(query(url).get("debug_session_id")));
		assertEquals("PHP Debug", launch.getLaunchConfiguration().getName());
		assertTrue(launch.getDebugTarget() instanceof AdvancedPHPDebugTarget);
		// base_url is the URL without its debug query.
		assertEquals(base, launch.getLaunchConfiguration().getAttribute("base_url", ""));
	}

	@Test
	void startPageOptionsProfileAndFirstLine() {
		URLLaunchConfiguration from = new URLLaunchConfiguration(URLLaunchConfiguration.DEBUG_FROM, "http://h/a.php?b=1&c=2");
		from.setDebugContinue(true);
		// The true flag adds start_profile and isProfileURL, and the base's own a=1 is kept, with
		// the generated keys appended after '&'.
		String url = URLGenerator.generateQuery("http://h/x.php?a=1", true, from);
		Map<String, String> q = query(url);
		assertTrue(url.startsWith("http://h/x.php?a=1&"), url);
		// The start page's query b=1&c=2 comes back as one decoded value, so it must have been
		// encoded inside the outer query.
		assertEquals("http://h/a.php?b=1&c=2 1 http://h/x.php?a=1", q.get("debug_start_url") + " " + q.get("debug_cont_session") + " " + q.get("original_url"));
		assertEquals("1 1", q.get("start_profile") + " " + q.get("isProfileURL"));
		assertFalse(q.containsKey("isDebugURL") || q.containsKey("debug_stop") || q.containsKey("debug_start_session"));

		// This base already ends in '&'; the default configuration must add the start-session,
		// stop and debug-URL keys and no profile key.
		q = query(URLGenerator.generateQuery("http://h/x.php?a=1&", false, new URLLaunchConfiguration()));
		assertEquals("1 1 1", q.get("debug_start_session") + " " + q.get("debug_stop") + " " + q.get("isDebugURL"));
		assertFalse(q.containsKey("start_profile"));

		q = query(URLGenerator.generateQuery("http://h/x.php", false, new URLLaunchConfiguration(URLLaunchConfiguration.DEBUG_FIRST, false)));
		assertEquals("1", q.get("debug_new_session"));
		assertFalse(q.containsKey("debug_stop") || q.containsKey("debug_start_session") || q.containsKey("debug_start_url"));
		assertEquals(11, query(URLGenerator.generateQuery("http://h/x.php", false, null)).size()); // no start-page keys
	}

	@Test
	void aServerWithItsOwnSettingsElseTheGlobalOnes() {
		Server own = new Server("own", "own.test", "http://own.test:8080", "/var/www");
		own.setAttribute("debugPort", "10200");
		own.setAttribute("debugHosts", "10.1.2.3,127.0.0.1");
		Server other = new Server("other", "other.test", "http://other.test", "/var/www");
		other.setAttribute("debuggerId", "another.debugger");
		other.setAttribute("debugPort", "10300");
		ServersManager.addServer(own);
		ServersManager.addServer(other);
		// The expected pair is chosen by whether the URL contains "own", so the other.test and
		// nowhere.test URLs share one expectation.
		for (String url : new String[] { "http://own.test:8080/b.php", "http://other.test/b.php", "http://nowhere.test/b.php" }) {
			Map<String, String> q = query(URLGenerator.generateQuery(url, false, null));
			assertEquals(url.contains("own") ? "10200 10.1.2.3,127.0.0.1" : "10137 127.0.0.1", q.get("debug_port") + " " + q.get("debug_host"));
		}
	}
}
