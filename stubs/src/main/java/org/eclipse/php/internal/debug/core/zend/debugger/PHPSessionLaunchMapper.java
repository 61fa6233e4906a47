// Stand-in for the PHP debugger's map from debug session ids to launches.
package org.eclipse.php.internal.debug.core.zend.debugger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.debug.core.ILaunch;

public class PHPSessionLaunchMapper {
	private static final Map<Integer, ILaunch> MAP = new ConcurrentHashMap<>();

	public static void put(int id, ILaunch launch) {
		MAP.put(id, launch);
	}

	public static ILaunch get(int id) {
		return MAP.get(id);
	}
}
