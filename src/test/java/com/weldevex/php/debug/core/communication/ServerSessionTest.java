/*
 * Drives engine sessions that reach the listener without an IDE launch and checks what the host
 * makes of them: the launch and its saved configuration, the project picked from applicationURL
 * settings, protocol negotiation, stale session ids and file content requests. One launcher serves
 * the whole class, and three projects get preference files with overlapping URLs before any test
 * runs. Each test calls run, which connects a plain engine to port 10137 rooted in the sub
 * project, then inspects the newest launch through last.
 */
package com.weldevex.php.debug.core.communication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.*;
import org.eclipse.php.internal.debug.core.launching.DebugSessionIdGenerator;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.*;

import com.weldevex.php.debug.core.Host;
import com.weldevex.php.debug.core.debugger.AdvancedPHPDebugTarget;

import standin.Engine;
import standin.Launcher;

/** Sessions the IDE did not start, and the rules they rest on. */
class ServerSessionTest {
	/**
	 * Shared by all tests, so launches from earlier tests stay in the launch manager; that is why
	 * tests compare against the newest launch or a count taken beforehand.
	 */
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = Host.start();
		// the project whose URL is the longest prefix sorts before a shorter one and one that is no prefix
		String prefs = "/.settings/org.weldevex.php.zendserver.deployment.debug.core.prefs";
		Host.file("app" + prefs, "applicationURL=http://h/app/sub");
		Host.file("sub" + prefs, "applicationURL=http://h/app");
		Host.file("zz" + prefs, "applicationURL=http://h/other/and/longer");
		// The engine root is this folder, so every session here runs this index.php.
		Host.file("sub/index.php", "<?php\necho 1;\n");
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.close();
	}

	private static Engine run(int protocol, String query, String options) throws Exception {
		Engine e = new Engine("localhost", 10137, false, query, options, new File(Host.workspace, "sub"));
		// Set after construction and read back after run, because the engine's field holds the
		// negotiated protocol once the session ends.
		e.protocol = protocol;
		e.run("index.php", "/sub/index.php");
		return e;
	}

	private static ILaunch last() {
		ILaunch[] all = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		// Gives null when there are no launches, which assertSame then compares as an unchanged
		// state.
		return all.length == 0 ? null : all[all.length - 1];
	}

	/** The saved configuration of the launch, by its name. */
	private static ILaunchConfiguration saved(ILaunch launch, String name) {
		// Matches both the name and the launch's own configuration, so an older saved
		// configuration with the same name is not enough; fail throws, so its return value only
		// satisfies the compiler.
		for (ILaunchConfiguration c : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations())
			if (c.getName().equals(name) && c.equals(launch.getLaunchConfiguration()))
				return c;
		return fail(name + " not saved");
	}

	@Test
	void debugSessionIsLaunchedMappedAndAttached() throws Exception {
		// Protocol 2012121701 goes out and 2012121702 comes back after run, while 2013000000 below
		// is returned unchanged.
		Engine e = run(2012121701, "debug_session_id=-1", "a=1&original_url=http://h/app/sub/x.php");
		ILaunch launch = last();
		// With id -1 the host generates an id, so the launch is looked up under the last generated
		// one.
		assertSame(launch, PHPSessionLaunchMapper.get(DebugSessionIdGenerator.getLastGenerated()));
		assertEquals(ILaunchManager.DEBUG_MODE, launch.getLaunchMode());
		ILaunchConfiguration saved = saved(launch, "PHP Debug");
		assertEquals("com.weldevex.php.debug.core.remoteLaunchConfigurationType", saved.getType().getIdentifier());
		assertTrue(saved.getAttribute("org.eclipse.php.debug.core.RunWithDebugInfo", false));
		assertEquals("true", saved.getAttribute("webServerDebugger", ""));
		// base_url takes original_url from the options when given; the profile test, which has
		// none, gets the run path /sub/index.php.
		assertEquals("http://h/app/sub/x.php", saved.getAttribute("base_url", ""));
		assertFalse(saved.getAttribute("debugNoRemote", false));
		AdvancedPHPDebugTarget target = (AdvancedPHPDebugTarget) launch.getDebugTarget();
		assertEquals("app", target.getProject().getName());
		// 1002 with a target reaches its handler; the protocol was raised to the minimum
		assertEquals("index.php", target.getLastFileName());
		assertEquals(2012121702, e.protocol);
		assertEquals(2013000000, run(2013000000, "debug_session_id=-1", "").protocol);
	}

	@Test
	void profileSessionUsesTheProfileConfigurationAndPerspective() throws Exception {
		run(2012121702, "debug_session_id=-1", "start_profile=1&no_remote=1");
		ILaunch launch = last();
		assertEquals(ILaunchManager.PROFILE_MODE, launch.getLaunchMode());
		ILaunchConfiguration c = saved(launch, "PHP Profile");
		assertTrue(c.getAttribute("debugNoRemote", false));
		assertEquals("/sub/index.php", c.getAttribute("base_url", ""));
		assertEquals("com.weldevex.php.profile.ui.perspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPerspectiveId());
	}

	@Test
	void staleSessionIdIsRefusedUnlessADebugUrl() throws Exception {
		// An id generated here but never mapped to a launch is what this test treats as stale.
		int stale = DebugSessionIdGenerator.generateSessionID();
		ILaunch before = last();
		run(2012121702, "debug_session_id=" + stale, "");
		assertSame(before, last());
		// The same id with isDebugURL=1 is accepted and mapped to the new launch.
		run(2012121702, "isDebugURL=1&debug_session_id=" + stale, "");
		assertSame(last(), PHPSessionLaunchMapper.get(stale));
		// An id one past the generated one is accepted without isDebugURL.
		run(2012121702, "debug_session_id=" + (stale + 1), "");
		assertSame(last(), PHPSessionLaunchMapper.get(stale + 1));
	}

	@Test
	void startOfFileWithoutTargetIsOnlyAnswered() throws Exception {
		// A one-slot array lets the anonymous requester hand the content back to the test method.
		byte[][] got = new byte[1][];
		FileContentRequestorsRegistry.getInstance().addRequester(new org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor() {
			public void fileContentReceived(byte[] content, String fileName, int lineNumber) {
				got[0] = content;
			}

			public void requestCompleted(Exception e) {
			}
		}, "index.php", 2);
		// Cleared so that only entries logged by this session are checked.
		Platform.LOGGED.clear();
		run(2012121702, "get_file_content=index%2Ephp&line_number=2", "");
		// The content can arrive after run returns, hence the fixed wait before got[0] is read.
		Thread.sleep(1000);
		assertEquals("<?php\necho 1;\n", new String(got[0]));
		assertTrue(Platform.LOGGED.stream().noneMatch(s -> s.getSeverity() == IStatus.ERROR), Platform.LOGGED::toString);
	}
}
