package com.weldevex.php.debug.core.debugger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.*;
import org.eclipse.debug.internal.ui.views.launch.SourceNotFoundEditorInput;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapperRegistry;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;
import org.eclipse.php.internal.debug.core.zend.model.*;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.eclipse.ui.*;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.jupiter.api.*;

import com.weldevex.php.debug.core.Host;
import com.weldevex.php.debug.core.communication.FileContentRequestorsRegistry;
import com.weldevex.php.debug.core.containers.*;
import com.weldevex.php.debug.core.coverage.CodeCoverageData;

import standin.*;

/** File content sessions and requests, the debug handler, source lookup, remote files. */
class DebugHandlerTest {
	static Launcher launcher;
	static File srv;
	static WebServer web;
	static String url, B = "<?php\n$a = 1;\n$b = 2;\n";

	@BeforeAll
	static void start() throws Exception {
		launcher = Host.start();
		srv = Host.file("srv/b.php", B).getParentFile();
		web = new WebServer(0, srv, null, null).start();
		url = "http://localhost:" + web.getPort();
		ServersManager.addServer(new Server("srv", "localhost", url, srv.getPath()));
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	/** Runs an engine session on the listener; its id -1 makes the host start a "PHP Debug" launch for it. */
	static Engine run(String query, String options, File root, String file, String caps) throws Exception {
		Engine engine = new Engine("localhost", 10137, false, query + "&debug_session_id=-1", options, root);
		engine.capabilities = caps;
		engine.run(file, url + file);
		return engine;
	}

	static PHPDebugTarget target() {
		ILaunch[] all = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		return (PHPDebugTarget) all[all.length - 1].getDebugTarget();
	}

	static String name() throws Exception {
		return target().getLaunch().getLaunchConfiguration().getAttribute("name", "");
	}

	static StructuredTextEditor editor(String name) throws Exception {
		Host.waitFor(() -> find(name) != null, "an editor on " + name);
		return find(name);
	}

	static StructuredTextEditor find(String name) {
		return (StructuredTextEditor) Arrays.stream(PlatformUI.getWorkbench().getEditors()).filter(e -> e.getEditorInput().getName().equals(name)).findFirst().orElse(null);
	}

	static void assertAt(StructuredTextEditor e, String text, int line) throws Exception {
		assertEquals(text, e.getDocument().get());
		assertEquals(e.getDocument().getLineOffset(line - 1), e.getSelectionOffset());
	}

	@Test // F opens in an editor at line N, else goes to the requester registered for F:N; the 1002 logs no error.
	void fileContentSession() throws Exception {
		int logged = Platform.LOGGED.size();
		run("get_file_content=%2Fb.php&line_number=3", "", srv, "/index.php", "1");
		StructuredTextEditor e = editor("b.php");
		assertInstanceOf(RemoteFileStorageEditorInput.class, e.getEditorInput());
		assertAt(e, B, 3);
		byte[][] got = new byte[1][];
		FileContentRequestorsRegistry.getInstance().addRequester(new IFileContentRequestor() {
			public void fileContentReceived(byte[] content, String fileName, int lineNumber) {
				got[0] = content;
			}

			public void requestCompleted(Exception x) {
			}
		}, "/c d.php", 2);
		Files.writeString(new File(srv, "c d.php").toPath(), "c");
		run("get_file_content=%2Fc%20d.php&line_number=2", "", srv, "/index.php", "1");
		assertEquals("c", new String(got[0]));
		assertNull(find("c d.php"));
		assertTrue(Platform.LOGGED.stream().skip(logged).noneMatch(s -> s.getSeverity() == IStatus.ERROR));
	}

	@Test // Without a debugger the web server's engine delivers F by a file content session; a failed request
	// throws, as does one that delivers nothing (the broadcast daemon answers without a session).
	void remoteFileStorage() throws Exception {
		assertEquals(B, new String(new RemoteFileStorage(null, "/b.php", url).getContents().readAllBytes()));
		assertThrows(IllegalStateException.class, () -> new RemoteFileStorage(null, "/b.php", "http://localhost:1/").getContents());
		assertThrows(IllegalStateException.class, () -> new RemoteFileStorage(null, "/b.php", "http://localhost:20080/").getContents());
	}

	@Test // An engine without the file runs the IDE's copy; handler 2 (capability 1) answers 302 to an equal copy, handler 1 sends it.
	void fileContentRequests() throws Exception {
		Host.file("proj/c.php", "<?php\n$a = 1;\n\n$b = 2;\n");
		assertEquals(0, run("debug_coverage=1", "", srv, "/proj/c.php", "1").contentStatus);
		CodeCoverageData c = ((AdvancedDebugHandler) target().getDebugHandler()).getLastCodeCoverageData()[0];
		assertEquals("/proj/c.php", c.getFileName());
		assertArrayEquals(new int[] { 2, 4 }, c.getCoveredLines());
		assertEquals(302, run("use_remote=1", "", Host.workspace, "/proj/c.php", "1").contentStatus);
		assertEquals(0, run("use_remote=1", "", Host.workspace, "/proj/c.php", "").contentStatus);
	}

	@Test // The URL's server, found or created, names the configuration (not with no_remote); coverage only when
	// asked; parse error 4 opens the local file at its line, else the server's copy through the debugger.
	void debugHandler() throws Exception {
		run("", "", srv, "/b.php", "1");
		assertEquals("srv", name());
		assertNull(((AdvancedDebugHandler) target().getDebugHandler()).getLastCodeCoverageData());
		run("", "&original_url=http://127.0.0.1:8/b.php", srv, "/b.php", "1");
		assertEquals("http://127.0.0.1:8", name());
		assertNotNull(ServersManager.getServer("http://127.0.0.1:8"));
		run("", "&no_remote=1&original_url=http://127.0.0.1:9/b.php", srv, "/b.php", "1");
		assertEquals("", name());
		assertNull(ServersManager.getServer("http://127.0.0.1:9"));
		Host.file("proj/e.php", "<?php\n}\n");
		run("", "", srv, "/proj/e.php", "1");
		assertInstanceOf(FileEditorInput.class, editor("e.php").getEditorInput());
		assertAt(editor("e.php"), "<?php\n}\n", 2);
		Files.writeString(new File(srv, "f.php").toPath(), "<?php\n\n}\n");
		run("", "", srv, "/f.php", "1");
		assertInstanceOf(RemoteFileStorageEditorInput.class, editor("f.php").getEditorInput());
		assertAt(editor("f.php"), "<?php\n\n}\n", 3);
	}

	@Test // A web-script launch stops at its first line; the source is the workspace file, else the
	// server's file through the debugger, else not found. The launch maps the server's full path to the file,
	// also to a file outside the workspace.
	void sourceLookup() throws Exception {
		Host.file("proj/w.php", "<?php\n$w = 1;\n");
		Host.file("srv/proj/r.php", "<?php\n$r = 1;\n");
		PHPDebugTarget t = launch("/proj/w.php");
		assertEquals("/proj/w.php", ((IFile) t.getLastSourceElement()).getFullPath().toString());
		assertEquals("/proj/w.php", PathMapperRegistry.getByLaunchConfiguration(t.getLaunch().getLaunchConfiguration()).getLocalFile("/var/www/proj/w.php"));
		t.resume();
		t = launch("/proj/r.php");
		assertInstanceOf(RemoteFileStorage.class, t.getLastSourceElement());
		assertEquals("<?php\n$r = 1;\n", editor("r.php").getDocument().get());
		assertInstanceOf(SourceNotFoundEditorInput.class, t.getLaunch().getSourceLocator().getSourceElement(new PHPStackFrame(null, "/x.php", 1)));
		t.resume();
		String x = Files.writeString(Files.createTempDirectory("ext").resolve("x.php"), "<?php\n$x = 1;\n").toString();
		t = launch(x);
		assertEquals(x, PathMapperRegistry.getByLaunchConfiguration(t.getLaunch().getLaunchConfiguration()).getLocalFile("/var/www" + x));
		t.resume();
	}

	static PHPDebugTarget launch(String file) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.weldevex.php.debug.core.launching.webScriptLaunchConfigurationType").newInstance(null, file);
		wc.setAttribute("name", "srv");
		wc.setAttribute("ATTR_FILE", file);
		wc.setAttribute("ATTR_FILE_FULL_PATH", "/var/www" + file);
		wc.setAttribute("firstLineBreakpoint", true);
		ILaunch launch = DebugUITools.launch(wc.doSave(), "debug");
		Host.waitFor(() -> launch.getDebugTarget() instanceof PHPDebugTarget t && t.getLastSourceElement() != null, "a stop in " + file);
		return (PHPDebugTarget) launch.getDebugTarget();
	}
}
