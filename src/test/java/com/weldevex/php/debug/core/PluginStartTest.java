/*
 * Starts the host with -logDebug and checks the plug-in it brings up: its symbolic name and
 * manifest version, that its log reaches the platform log, its preference defaults, and that the
 * debug port is set to 10137 and accepts connections. Closing the launcher must then stop the
 * plug-in.
 */
package com.weldevex.php.debug.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The plug-in started by OSGi from the launcher, its defaults, and its stop. */
class PluginStartTest {

	@Test
	void startsWithDefaultsAndStopsWhenTheWindowCloses() throws Exception {
		Launcher launcher = Host.start("-logDebug");
		DebugPlugin plugin = DebugPlugin.getDefault();
		// The -logDebug argument must show up as this system property, which
		// TunnelingInitializer.IS_DEBUG reads.
		assertEquals("true", System.getProperty("loggingDebug"));
		assertEquals("com.weldevex.php.debug.core", plugin.getBundle().getSymbolicName());
		try (FileInputStream in = new FileInputStream("META-INF/MANIFEST.MF")) {
			// The manifest is read from the working directory, so the test must run from the
			// project root.
			assertEquals(new Manifest(in).getMainAttributes().getValue("Bundle-Version"), plugin.getVersion());
		}
		DebugPlugin.logErrorMessage("reaches the host log");
		// The error must reach the platform log with exactly this message.
		assertTrue(Platform.LOGGED.stream().anyMatch(s -> s.getSeverity() == IStatus.ERROR && s.getMessage().equals("reaches the host log")));

		// The plug-in's defaults, and the host's debug port written as 10137.
		assertEquals(20080, Platform.getPreferencesService().getInt(DebugPlugin.ID, "debuggingHTTPServerPort", 0, null));
		assertEquals("debugAllPages", Platform.getPreferencesService().getString(DebugPlugin.ID, "debugPages", "", null));
		assertTrue(Platform.getPreferencesService().getBoolean(DebugPlugin.ID, "showInvalidIPsWarning", false, null));
		// False here means the port was written to the preferences, not only left at its default.
		assertFalse(PHPDebugPlugin.getDefault().getPluginPreferences().isDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT));
		assertEquals(10137, PHPDebugPlugin.getDebugPort("org.eclipse.php.debug.core.zendDebugger"));
		// The connect throws, failing the test, if nothing listens on the port.
		new Socket("localhost", 10137).close();

		launcher.close();
		// A null default instance shows that the plug-in was stopped.
		assertNull(DebugPlugin.getDefault());
	}
}
