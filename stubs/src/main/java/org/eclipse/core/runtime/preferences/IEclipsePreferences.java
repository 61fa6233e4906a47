// Stand-in for Eclipse's preference node.
package org.eclipse.core.runtime.preferences;

import org.osgi.service.prefs.BackingStoreException;

public interface IEclipsePreferences {
	String get(String key, String def);
	void put(String key, String value);
	boolean getBoolean(String key, boolean def);
	void putBoolean(String key, boolean value);
	int getInt(String key, int def);
	void putInt(String key, int value);
	void remove(String key);
	void flush() throws BackingStoreException;
	String[] keys();
	void addPreferenceChangeListener(IPreferenceChangeListener listener);
	void removePreferenceChangeListener(IPreferenceChangeListener listener);

	interface IPreferenceChangeListener {
		void preferenceChange(PreferenceChangeEvent event);
	}

	/**
	 * Carries no node or old value, unlike Eclipse's event with getNode and getOldValue.
	 */
	class PreferenceChangeEvent {
		private final String key;
		private final Object newValue;

		public PreferenceChangeEvent(String key, Object newValue) {
			this.key = key;
			this.newValue = newValue;
		}

		public String getKey() {
			return key;
		}

		public Object getNewValue() {
			return newValue;
		}
	}
}
