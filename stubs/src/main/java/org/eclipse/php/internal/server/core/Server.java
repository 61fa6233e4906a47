// Stand-in for the PHP host's server definition: name, base URL, document root and attributes.
package org.eclipse.php.internal.server.core;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.server.core.manager.ServersManager;

public class Server {
	private final Map<String, String> attributes = new ConcurrentHashMap<>();
	private final String id = UUID.randomUUID().toString();
	private final String host, baseURL;
	private String name;

	/**
	 * documentRoot is dropped here, while the PHP host's Server keeps it as its document root.
	 */
	public Server(String name, String host, String baseURL, String documentRoot) {
		this.name = name;
		this.host = host;
		this.baseURL = baseURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		ServersManager.modified(this, "name", old, name);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		try {
			URL u = new URL(baseURL);
			return u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		} catch (MalformedURLException e) {
			return 80;
		}
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String getUniqueId() {
		return id;
	}

	public String getAttribute(String key, String def) {
		return attributes.getOrDefault(key, def);
	}

	public void setAttribute(String key, String value) {
		String old = attributes.put(key, value);
		if (!value.equals(old)) {
			ServersManager.modified(this, key, old, value);
		}
	}

	public String getDebuggerId() {
		return getAttribute("debuggerId", PHPDebugPlugin.ZEND);
	}
}
