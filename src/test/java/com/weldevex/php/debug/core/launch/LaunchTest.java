/*
 * Launches web-script and executable configurations through the debug UI and checks the stops,
 * saved attributes, error paths, debug parameters in the query and breakpoints the host sends.
 * Setup starts a host, writes /proj/a.php and registers three servers on one empty web server that
 * differ only by a debug attribute. config builds each working copy with the delegate class, exe
 * adds executable settings, and stops resumes each suspension until the launch ends. flags reduces
 * the text of a query or a parameter map to a sorted string of a few keys, so assertions compare
 * stable text.
 */
package com.weldevex.php.debug.core.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.preferences.*;
import org.eclipse.debug.core.*;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;
import org.eclipse.php.internal.debug.core.zend.debugger.*;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;
import org.eclipse.php.internal.debug.core.zend.model.*;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.jupiter.api.*;

import com.weldevex.php.debug.core.Host;

import standin.*;

/** Web-script and executable launches, with the peers. */
class LaunchTest {
	/**
	 * DUMMY is in the JVM temp folder; executableLaunch expects the launch to create it, and
	 * startOfFile sees it passed as the script argument.
	 */
	static final String A = "/proj/a.php", DUMMY = new File(System.getProperty("java.io.tmpdir"), "dummy.php").getPath();
	/**
	 * The instance node these tests write, for encrypted data and the invalid-IPs warning;
	 * debugParameters puts its change back, but debugHostWarning's stays.
	 */
	static final IEclipsePreferences PREFS = InstanceScope.INSTANCE.getNode("com.weldevex.php.debug.core");
	static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = Host.start();
		Host.file(A, "<?php\necho 1;\n");
		int port = new WebServer(0, Files.createTempDirectory("root").toFile(), null, null).start().getPort();
		// deaf differs only by debugPort 10139 and its launch ends in a cancelled monitor and a
		// Launch Error shell; far sets only debugHosts, which brings up the PHP Debugger warning.
		server("web", port, "debugPort", "10137");
		server("deaf", port, "debugPort", "10139");
		server("far", port, "debugHosts", "192.0.2.1");
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	static void server(String name, int port, String key, String value) {
		// The base URL ends in /app/ on the given port, and no document root is set.
		Server s = new Server(name, "localhost", "http://localhost:" + port + "/app/", null);
		s.setAttribute(key, value);
		ServersManager.addServer(s);
	}

	static ILaunchConfigurationWorkingCopy config(String type, String name, String file) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.weldevex.php.debug.core.launching." + type + "LaunchConfigurationType").newInstance(null, name + file);
		wc.setAttribute("name", name);
		wc.setAttribute("ATTR_FILE", file);
		wc.setAttribute(PHPDebugCorePreferenceNames.CONFIGURATION_DELEGATE_CLASS, PHPWebScriptLaunchDelegate.class.getName()); // as the UI does
		return wc;
	}

	static ILaunch exe(String exe, String mode, String type) throws CoreException {
		// The configuration name joins mode and type, so each combination is saved as a separate
		// configuration.
		var wc = config("executable", mode + type, A);
		wc.setAttribute("ATTR_LOCATION", exe);
		wc.setAttribute("firstLineBreakpoint", true);
		wc.setAttribute("php_debug_type", type);
		// Saved before launching, so the launch reads the stored attributes.
		return DebugUITools.launch(wc.doSave(), mode);
	}

	/** Resumes stops, at a.php:1, until the end; their count. */
	static int stops(ILaunch launch) throws InterruptedException {
		int[] stops = { 0 };
		Host.waitFor(() -> {
			if (launch.getDebugTarget() instanceof PHPDebugTarget t && t.isSuspended()) {
				assertEquals(new PHPStackFrame(t, A, 1), t.getTopFrame());
				t.resume();
				stops[0]++;
			}
			return launch.isTerminated();
		}, "the end");
		return stops[0];
	}

	static String flags(String query) {
		// Splits on '&', braces, commas and spaces, so both a raw query a=1&b=2 and a map's {a=1,
		// b=2} become pairs, and keeps use_, no_ and debug_fa/st/co keys sorted: {use_remote=1,
		// debug_stop=1, name=x} gives {debug_stop=1, use_remote=1}.
		var m = new TreeMap<String, String>();
		for (var kv : query.split("[&{}, ]+"))
			if (kv.matches("(use|no)_.*|debug_(fa|st|co).*"))
				m.put(kv.split("=")[0], kv.split("=")[1]);
		return m.toString();
	}

	static List<Shell> shells(String title) {
		var shells = new ArrayList<Shell>();
		// Shells are read on the UI thread and the list filled there, so the caller gets a
		// snapshot of that moment.
		Host.ui(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().equals(title)).forEach(shells::add));
		return shells;
	}

	@Test
	void webScriptLaunch() throws Exception {
		var c = config("webScript", "web", A).doSave();
		var launch = DebugUITools.launch(c, "debug");
		assertEquals(1, stops(launch)); // hooked to this launch; a.php read from the IDE
		assertEquals("php_web_script_debug", c.getAttribute("php_debug_type", "")); // saved
	}

	@Test
	void webScriptErrorPaths() throws Exception {
		var u = "/proj/Untitled_Documents/u.php";
		Host.file(u, "<?php\n");
		// Opens an editor on the untitled-folder file and edits it, making it dirty.
		var editor = (StructuredTextEditor) PlatformUI.getWorkbench().openEditor(new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(u))));
		editor.getDocument().set("changed");
		// Launching the untitled file ends at once and leaves the editor dirty, while the next
		// launch, of a.php, leaves it no longer dirty.
		assertTrue(config("webScript", "none", u).doSave().launch("debug", null).isTerminated());
		assertTrue(editor.isDirty());
		config("webScript", "none", A).doSave().launch("debug", null);
		assertFalse(editor.isDirty());

		var monitor = new NullProgressMonitor();
		// The launch on deaf cancels the monitor passed in; the error shell shows up later, hence
		// the wait before closing it on the UI thread.
		config("webScript", "deaf", A).doSave().launch("debug", monitor);
		assertTrue(monitor.isCanceled());
		Host.waitFor(() -> !shells("Launch Error").isEmpty(), "the error");
		Host.ui(() -> shells("Launch Error").get(0).close());
	}

	@Test
	void executableLaunch() throws Exception {
		// Deleted first so that isFile below proves this launch created it.
		new File(DUMMY).delete();
		assertEquals(1, stops(exe(new File("stubs/php").getAbsolutePath(), "debug", "php_exe_script_debug")));
		assertTrue(new File(DUMMY).isFile());
	}

	@Test
	void debugParameters() throws Exception {
		// A bare socket serves as the web server so the test can read the exact request line the
		// launch sends.
		try (ServerSocket ss = new ServerSocket(0)) {
			server("capture", ss.getLocalPort(), "debugPort", "10137");
			var wc = config("webScript", "capture", A);
			wc.setAttribute("debugNoRemote", true); // the launch writes false
			wc.doSave().launch("debug", null);
			try (Socket s = ss.accept()) {
				// Splitting at spaces and '?' puts the path at index 1 and the query at index 2.
				var line = new Scanner(s.getInputStream()).nextLine().split("[ ?]");
				// A minimal reply lets the launch's request complete.
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				assertEquals("/dummy.php", line[1]);
				assertEquals("{debug_fastfile=1, debug_stop=1, use_remote=1}", flags(line[2]));
			}
		}
		// server files, coverage, SSL
		var p = config("webScript", "p", A);
		p.setAttribute("debugNoRemote", true);
		// A Launch built directly and never run, so the parameters can be computed with coverage
		// and SSL set.
		var launch = new Launch(p, "debug");
		launch.setAttribute("collectCodeCoverage", "true");
		PREFS.putBoolean("debuggingEncryptedData", true);
		var query = DebugParametersInitializersRegistry.getBestMatchDebugParametersInitializer(launch).getDebugParameters(launch).toString();
		// Put back at once so later launches use plain connections.
		PREFS.putBoolean("debuggingEncryptedData", false);
		assertEquals("{debug_coverage=1, debug_fastfile=1, no_remote=1, use_ssl=1}", flags(query));
	}

	@Test
	void startOfFile() throws Exception {
		// The script writes its first argument, its physical working directory and QUERY_STRING,
		// joined by '|', to out, which breakpoints reads back.
		File out = new File(Host.workspace, "out"), exe = Host.file("bin/php", "#!/bin/sh\necho \"$1|$(pwd -P)|$QUERY_STRING\" > " + out + "\n");
		exe.setExecutable(true);
		// Dummy file skipped; the one-shot breakpoint (besides the target's) for php_exe_script_debug in debug mode only.
		String run = DUMMY + " " + new File(Host.workspace, "proj").getCanonicalPath() + " {debug_fastfile=1, use_remote=1} ";
		// In debug mode the executable type yields two breakpoint requests for a.php, run mode
		// none, and the web type one.
		assertEquals(run + List.of(A, A), breakpoints(exe, out, "debug", "php_exe_script_debug"));
		assertEquals(run + List.of(), breakpoints(exe, out, "run", "php_exe_script_debug"));
		assertEquals(run + List.of(A), breakpoints(exe, out, "debug", "php_web_script_debug"));
	}

	/** Runs the recording executable, then the engine as it would. */
	static String breakpoints(File exe, File out, String mode, String type) throws Exception {
		// Deleted so that the wait below ends only once this run has written it.
		out.delete();
		exe(exe.getPath(), mode, type);
		Host.waitFor(() -> out.length() > 0, "the executable");
		var run = Files.readString(out.toPath()).trim().split("\\|");
		var breakpoints = new ArrayList<String>();
		// The engine is started from the recorded directory with the recorded query, so it
		// connects as the executable was told to.
		new Engine("localhost", 10137, false, run[2], "", new File(run[1])) {
			protected void received(byte[] p) throws IOException {
				// ADD_BREAKPOINT messages skip the default handling: their second string is
				// recorded and a response is sent; ArrayList.add always returns true, so every one
				// is answered.
				var m = DebugMessage.parse(p);
				if (m.getType() != DebugMessage.ADD_BREAKPOINT)
					super.received(p);
				else if (breakpoints.add(m.getString(1)))
					sendNotification(m.response(0, 1));
			}
		}.run(run[0], run[0]);
		// For example: DUMMY, the proj path, {debug_fastfile=1, use_remote=1} and [/proj/a.php,
		// /proj/a.php].
		return run[0] + " " + run[1] + " " + flags(run[2]) + " " + breakpoints;
	}

	@Test
	void debugHostWarning() throws Exception {
		var c = config("webScript", "far", A).doSave();
		// Run mode shows no warning; after two profile launches exactly one warning shell is open.
		var launches = new ArrayList<>(List.of(c.launch("run", null)));
		assertTrue(shells("PHP Debugger").isEmpty());
		launches.add(c.launch("profile", null));
		launches.add(c.launch("profile", null));
		var shown = shells("PHP Debugger");
		assertEquals(1, shown.size());
		var link = new StringBuilder();
		// Ticking the opt-out box and firing its selection event is what turns
		// showInvalidIPsWarning off, so the fourth launch shows nothing.
		Host.ui(() -> tick(shown.get(0), link));
		Host.ui(shown.get(0)::close);
		// The link text must name the server in quotes and hold a non-empty anchor.
		assertTrue(link.toString().matches(".*\"far\".*<a>.+</a>.*"));
		assertFalse(PREFS.getBoolean("showInvalidIPsWarning", true));
		launches.add(c.launch("profile", null));
		assertTrue(shells("PHP Debugger").isEmpty());
		// Every launch must terminate before the test ends.
		for (var l : launches)
			Host.waitFor(l::isTerminated, "the launch");
	}

	/**
	 * Walks the control tree depth first, appending the text of each Link and ticking the checkbox
	 * found by its label.
	 */
	static void tick(Control c, StringBuilder link) {
		if (c instanceof Link l)
			link.append(l.getText());
		if (c instanceof Button b && b.getText().equals("Don't show this message again.")) {
			b.setSelection(true);
			b.notifyListeners(SWT.Selection, new Event());
		}
		if (c instanceof Composite k)
			for (Control d : k.getChildren())
				tick(d, link);
	}
}
