// Stand-in for Eclipse's instance preference scope.
package org.eclipse.core.runtime.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceScope implements IScopeContext {
	public static final InstanceScope INSTANCE = new InstanceScope();
	private static final Map<String, IEclipsePreferences> NODES = new ConcurrentHashMap<>();

	public IEclipsePreferences getNode(String qualifier) {
		// Its reads fall back to default values, unlike Eclipse's instance nodes.
		return NODES.computeIfAbsent(qualifier, q -> new DefaultScope.Node((DefaultScope.Node) DefaultScope.INSTANCE.getNode(q)));
	}
}
