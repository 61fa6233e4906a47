// Stand-in for Eclipse's default preference scope, with the in-memory node.
package org.eclipse.core.runtime.preferences;

import java.util.*;
import java.util.concurrent.*;

public class DefaultScope implements IScopeContext {
	public static final DefaultScope INSTANCE = new DefaultScope();
	private static final Map<String, IEclipsePreferences> NODES = new ConcurrentHashMap<>();

	public IEclipsePreferences getNode(String qualifier) {
		return NODES.computeIfAbsent(qualifier, q -> new Node(null));
	}

	// Values kept as strings, as Eclipse keeps them (so events carry strings); a missing value comes from the defaults node.
	static final class Node implements IEclipsePreferences {
		private final Map<String, String> values = new ConcurrentHashMap<>();
		private final List<IPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();
		private final Node defaults;

		Node(Node defaults) {
			this.defaults = defaults;
		}

		private String value(String key) {
			String v = values.get(key);
			return v == null && defaults != null ? defaults.value(key) : v;
		}

		private void set(String key, String value) {
			String old = value == null ? values.remove(key) : values.put(key, value);
			if (!Objects.equals(old, value)) {
				PreferenceChangeEvent event = new PreferenceChangeEvent(key, value);
				for (IPreferenceChangeListener l : listeners) {
					l.preferenceChange(event);
				}
			}
		}

		public String get(String key, String def) {
			String v = value(key);
			return v == null ? def : v;
		}

		public void put(String key, String value) {
			set(key, value);
		}

		public boolean getBoolean(String key, boolean def) {
			return Boolean.parseBoolean(get(key, String.valueOf(def)));
		}

		public void putBoolean(String key, boolean value) {
			set(key, String.valueOf(value));
		}

		public int getInt(String key, int def) {
			// Throws NumberFormatException on a stored non-number, where Eclipse returns the
			// default.
			return Integer.parseInt(get(key, String.valueOf(def)));
		}

		public void putInt(String key, int value) {
			set(key, String.valueOf(value));
		}

		public void remove(String key) {
			set(key, null);
		}

		/**
		 * Does nothing for either scope's nodes, so nothing outlives the process.
		 */
		public void flush() {
		}

		public String[] keys() {
			return values.keySet().toArray(new String[0]);
		}

		public void addPreferenceChangeListener(IPreferenceChangeListener listener) {
			listeners.add(listener);
		}

		public void removePreferenceChangeListener(IPreferenceChangeListener listener) {
			listeners.remove(listener);
		}
	}
}
