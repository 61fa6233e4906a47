// Stand-in for Eclipse's plug-in preferences: instance over defaults.
package org.eclipse.core.runtime;

import java.util.Arrays;
import org.eclipse.core.runtime.preferences.*;

public class Preferences {
	private final IEclipsePreferences node, defaults;

	public Preferences(String qualifier) {
		node = InstanceScope.INSTANCE.getNode(qualifier);
		defaults = DefaultScope.INSTANCE.getNode(qualifier);
	}

	public void setDefault(String key, String value) {
		defaults.put(key, value);
	}

	public void setDefault(String key, int value) {
		defaults.putInt(key, value);
	}

	public void setDefault(String key, boolean value) {
		defaults.putBoolean(key, value);
	}

	/**
	 * Keeps a value equal to the default, so isDefault gives false; Eclipse removes it instead.
	 */
	public void setValue(String key, String value) {
		node.put(key, value);
	}

	public void setValue(String key, int value) {
		node.putInt(key, value);
	}

	public boolean getBoolean(String key) {
		return node.getBoolean(key, false);
	}

	public int getInt(String key) {
		return node.getInt(key, 0);
	}

	public String getString(String key) {
		return node.get(key, "");
	}

	public boolean isDefault(String key) {
		return !Arrays.asList(node.keys()).contains(key);
	}
}
