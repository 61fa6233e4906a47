/*
 * Registers defaults for this plugin's debugging and tunnel preferences, then sets the Zend
 * debugger port in the PHP debug plugin's own preferences.
 */
package com.weldevex.php.debug.core.preferences;

import com.weldevex.php.debug.core.DebugPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.preferences.PHPDebugCorePreferenceNames;

/**
 * Debugger preference initializer.
 * 
 */

public class PHPDebugPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences ()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// These defaults go into the legacy default scope, so they apply only where no explicit
		// value is stored.
		Preferences preferences = DebugPlugin.getDefault().getPluginPreferences();

		preferences.setDefault("tunnelDefault", ""); //$NON-NLS-1$ //$NON-NLS-2$
		preferences.setDefault("tunnels", ""); //$NON-NLS-1$ //$NON-NLS-2$
		preferences.setDefault("tunnelRandomPort", -1); //$NON-NLS-1$
		preferences.setDefault("debuggingHTTPServerPort", 20080); //$NON-NLS-1$
		preferences.setDefault("debuggingEncryptedData", false); //$NON-NLS-1$
		preferences.setDefault("showInvalidIPsWarning", true); //$NON-NLS-1$
		preferences.setDefault("debugPages", "debugAllPages"); //$NON-NLS-1$ //$NON-NLS-2$
		preferences.setDefault("debugDummyFile", "dummy.php"); //$NON-NLS-1$ //$NON-NLS-2$

		Preferences zendPreferences = PHPDebugPlugin.getDefault().getPluginPreferences();
		// The check runs before the default is changed. A port the user already set stays as it
		// is. Otherwise 10137 is stored as an explicit value, and then it is also made the
		// default.
		if (zendPreferences.isDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT)) {
			zendPreferences.setValue(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT, 10137);
		}
		zendPreferences.setDefault(PHPDebugCorePreferenceNames.ZEND_DEBUG_PORT, 10137);
	}

}
