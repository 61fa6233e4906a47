// Stand-in for Eclipse's preference initializer.
package org.eclipse.core.runtime.preferences;

public abstract class AbstractPreferenceInitializer {
	public abstract void initializeDefaultPreferences();
}
