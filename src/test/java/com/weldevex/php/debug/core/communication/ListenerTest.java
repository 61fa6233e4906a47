/*
 * Checks the debug listener end to end. While a plain socket holds port 10137, starting the host
 * must raise an error shell whose label text names that port; the test reads that text and closes
 * the shell on the UI thread. With the port freed, a keytool-made PKCS12 store is installed as the
 * JVM key and trust store. The encrypted-data preference is then set on and then off, and each
 * time an engine session on that port must add a launch whose target is an AdvancedPHPDebugTarget.
 */
package com.weldevex.php.debug.core.communication;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;

import com.weldevex.php.debug.core.DebugCoreMessages;
import com.weldevex.php.debug.core.Host;
import com.weldevex.php.debug.core.debugger.AdvancedPHPDebugTarget;

import standin.Engine;
import standin.Launcher;

/** The debugger listener warns of its port in use, then serves engines with SSL and plain. */
class ListenerTest {
	/**
	 * Written on the UI thread inside the polled lambda and read by the waiting test thread; it
	 * stays null until the warning shell has been seen.
	 */
	private String message;

	@Test
	void warnsOfAPortInUseThenListensWithSslAndPlain() throws Exception {
		Launcher launcher;
		// The socket stays open through Host.start so the listener cannot bind, and the try closes
		// it only after the warning is checked, freeing the port for the sessions below.
		try (ServerSocket taken = new ServerSocket(10137)) {
			launcher = Host.start();
			Host.waitFor(() -> {
				Host.ui(() -> {
					for (Shell s : Display.getDefault().getShells())
						if (s.getText().equals(DebugCoreMessages.getString("Port_Error_Message_Title"))) {
							message = text(s);
							s.close();
						}
				});
				return message != null;
			}, "the port warning");
			assertTrue(message.contains("10137"), message);
		}
		File store = new File(Host.workspace, "keys.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-alias", "ide", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
		// One store serves as both key and trust store, so the self-signed localhost certificate
		// is both presented and accepted.
		for (String p : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + p, store.getPath());
			System.setProperty("javax.net.ssl." + p + "Password", "secret");
		}
		Host.file("p/a.php", "<?php\necho 1;\n");
		for (boolean ssl : new boolean[] { true, false }) {
			InstanceScope.INSTANCE.getNode("com.weldevex.php.debug.core").putBoolean("debuggingEncryptedData", ssl);
			// Counting first means only a launch added by this run passes, not one left from the
			// SSL round.
			int before = DebugPlugin.getDefault().getLaunchManager().getLaunches().length;
			new Engine("localhost", 10137, ssl, "debug_session_id=-1", "", new File(Host.workspace, "p")).run("a.php", "/a.php");
			ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
			assertTrue(launches.length > before, "no session with ssl " + ssl);
			assertInstanceOf(AdvancedPHPDebugTarget.class, launches[launches.length - 1].getDebugTarget());
		}
		launcher.close();
	}

	/**
	 * Joins Label texts depth first in child order; other leaf controls add nothing, so a shell
	 * with no labels gives "".
	 */
	private static String text(Composite c) {
		String t = "";
		for (Control k : c.getChildren())
			t += k instanceof Label l ? l.getText() : k instanceof Composite d ? text(d) : "";
		return t;
	}
}
