/*
 * Looks up localized strings in the DebugCoreMessages resource bundle and returns the key wrapped
 * in exclamation marks, such as "!key!", when the key is missing.
 */
package com.weldevex.php.debug.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DebugCoreMessages {
	private static final String BUNDLE_NAME = "com.weldevex.php.debug.core.DebugCoreMessages"; //$NON-NLS-1$
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private DebugCoreMessages() {		
	}
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}	
}
