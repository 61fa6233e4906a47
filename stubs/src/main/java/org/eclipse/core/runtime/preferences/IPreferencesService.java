// Stand-in for Eclipse's preference service.
package org.eclipse.core.runtime.preferences;

public interface IPreferencesService {
	String getString(String qualifier, String key, String def, IScopeContext[] contexts);
	boolean getBoolean(String qualifier, String key, boolean def, IScopeContext[] contexts);
	int getInt(String qualifier, String key, int def, IScopeContext[] contexts);
}
