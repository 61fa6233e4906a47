// Stand-in for the product's network monitor: a debug host is valid when it is an address of this machine.
package com.weldevex.php.core.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {
	public interface ValidationListener {
		void validated(List<String> invalidAddresses);
	}

	public void validate(String[] hosts, ValidationListener listener) {
		List<String> invalid = new ArrayList<>();
		for (String host : hosts) {
			if (!isLocal(host)) {
				invalid.add(host);
			}
		}
		listener.validated(invalid);
	}

	private static boolean isLocal(String host) {
		try {
			for (InetAddress a : InetAddress.getAllByName(host)) {
				if (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null) {
					return true;
				}
			}
		} catch (IOException e) {
			// does not resolve
		}
		return false;
	}
}
