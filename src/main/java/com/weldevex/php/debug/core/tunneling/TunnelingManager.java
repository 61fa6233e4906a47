/*
 * Keeps a sorted set of tunnel configurations built from each PHP server whose "tunnelEnabled"
 * attribute is true, and tracks one of them as the default tunnel, whose name is saved in instance
 * preferences. A lazily created singleton loads the set from ServersManager, picks the default
 * (the saved name, or else the first entry in set order), auto-connects it when configured, and
 * then registers itself as a server listener. Server add, modify and remove events keep the set
 * and the default in step, disconnecting a default that is replaced or removed and reconnecting a
 * modified default that was connected. Access to the set is guarded by synchronizing on the set
 * itself.
 */
package com.weldevex.php.debug.core.tunneling;

import com.weldevex.php.debug.core.DebugPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.IServersManagerListener;
import org.eclipse.php.internal.server.core.manager.ServerManagerEvent;
import org.eclipse.php.internal.server.core.manager.ServersManager;

/**
 * This class manages the configuration - servers and inner list of these servers - and the current default one.
 */
public class TunnelingManager implements IServersManagerListener { 
	protected static final String PREFERENCES_DELIMITER = new String(new char [] { (char)5 } );
	
	/**
	 * Guards only the lazy creation of the singleton, not the manager's state.
	 */
	private static final Object lock = new Object();
	private static TunnelingManager instance;
	
	private TunnelConfiguration defaultTunnel;
	private TreeSet<TunnelConfiguration> tunnelsConfigurations;
	private IEclipsePreferences preferences;
	
	private TunnelingManager() {
		preferences = InstanceScope.INSTANCE.getNode(DebugPlugin.getDefault().getBundle().getSymbolicName());
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		if (debugPlugin != null) {
			load();
		}
		ServersManager.addManagerListener(this);
	}
	
	/**
	 * Makes the given tunnel the default, which disconnects a different, connected previous
	 * default, then returns the result of asking its initializer to connect.
	 */
	public static boolean connectDefaultTunnel(TunnelConfiguration newDefaultTunnel) {
		setDefaultTunnel(newDefaultTunnel);
		return instance.defaultTunnel.getTunnelingInitializer().connect();
	}
	
	/**
	 * The constructor runs inside the lock, so concurrent first calls still create a single
	 * instance, and it loads and registers only once.
	 */
	public static TunnelingManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new TunnelingManager();
			}
		}
		return instance;
	}
	
	public static TunnelConfiguration getDefaultTunnel() {
		return getInstance().defaultTunnel;
	}
	
	/**
	 * Checks if {@link Server} has tunnel settings.
	 * @param server - {@link Server}
	 * @return <code>true</code> if server has tunnel settings. Otherwise returns <code>false</code>.
	 */
	public static boolean hasTunnelSettings(Server server) {
		// An absent attribute gives null; Boolean.valueOf ignores case, so "TRUE" enables
		// tunneling while "yes" does not.
		String tunnelEnabled = server.getAttribute("tunnelEnabled", null);
		if(tunnelEnabled != null && Boolean.valueOf(tunnelEnabled)) {
			return true;
		}
		return false;
	}
	
	public static void setDefaultTunnel(TunnelConfiguration newDefaultTunnel) {
		TunnelingManager manager = getInstance();
		manager.innerSetDefaultTunnel(newDefaultTunnel);
	}
	
	/**
	 * Method which will be called if a new server was created.
	 */
	public void serverAdded(ServerManagerEvent event) {
		Server server = event.getServer();
		if (hasTunnelSettings(server)) {
			synchronized (tunnelsConfigurations) {
				// The new configuration is not made default here, even when it is the only one in
				// the set.
				tunnelsConfigurations.add(createTunnelConfiguration(server));
			}
		}
	}
	
	/**
	 * Method which will be called if some of the servers was modified.
	 */
	public void serverModified(ServerManagerEvent event) {
		Server server = event.getServer();
		// ignore server creation attribute modification
		if(event.getOldAttributeValue() ==  null && event.getNewAttributeValue() != null &&
				event.getNewAttributeValue().equals("")) {
			return;
		}
		
		if (hasTunnelSettings(server)) {
			// The configuration is first looked up by the server's current name.
			TunnelConfiguration configuration = findTunnelConfiguration(server.getName());
			boolean shouldReconnect = false;
			boolean wasDefault = false;
			
			// The old default's connection state is remembered before removal so the replacement
			// can be reconnected below.
			if (configuration != null && configuration == defaultTunnel) {
				wasDefault = true;
				shouldReconnect = defaultTunnel.getTunnelingInitializer().isConnected();
				removeTunnelConfiguration(defaultTunnel);
			} else if (configuration == null && event.getModifiedAttributeKey().equals("name")) {
				// After a rename, the configuration may still be found under the previous name.
				configuration = findTunnelConfiguration(event.getOldAttributeValue());
				if (configuration != null && configuration == defaultTunnel) {
					wasDefault = true;
					shouldReconnect = defaultTunnel.getTunnelingInitializer().isConnected();
					removeTunnelConfiguration(defaultTunnel);
				} else if (configuration != null) {
					removeFromSet(configuration);
				}
			} else if (configuration != null) {
				removeFromSet(configuration);
			}
			// A fresh configuration replaces the old one, so every tunnel attribute is read again.
			TunnelConfiguration newConfiguration = createTunnelConfiguration(server);
			synchronized (tunnelsConfigurations) {
				tunnelsConfigurations.add(newConfiguration);
			}
			// The replacement becomes default when it replaced the default or is now the only
			// entry, e.g. an empty set gets size 1 after the add.
			if (wasDefault || tunnelsConfigurations.size() == 1) {
				innerSetDefaultTunnel(newConfiguration);
				if (shouldReconnect) {
					defaultTunnel.getTunnelingInitializer().connect();
				}
			}
		} else {
			// Tunneling was turned off, so any configuration with this name is dropped and the
			// default is reassigned if needed.
			removeTunnelConfiguration(server.getName());
		}
	}
	
	/**
	 * Method which will be called if server was removed.
	 */
	public void serverRemoved(ServerManagerEvent event) {
		Server server = event.getServer();
		// Only a server whose tunnel flag is still true at removal has its configuration removed.
		if (hasTunnelSettings(server)) {
			removeTunnelConfiguration(server.getName());
		}
	}
	
	public List<TunnelConfiguration> getTunnelsConfigurations() {
		ArrayList<TunnelConfiguration> list;
	    // Callers get a snapshot in set order and can iterate it without holding the lock.
	    synchronized (tunnelsConfigurations) {
	      list = new ArrayList<TunnelConfiguration>(tunnelsConfigurations);
	    }
	    return list;
	}
	
	/**
	 * Method returns the {@link TunnelConfiguration} for {@link Server}, or null.
	 * @param server {@link Server}
	 * @return {@link TunnelConfiguration} for {@link Server} or null.
	 */
	public TunnelConfiguration getTunnelConfiguration(Server server) {
		if (server == null) {
			return null;
		}
		List<TunnelConfiguration> tunnels = getTunnelsConfigurations();
		// Linear search by name over the snapshot; the first match wins.
		for (TunnelConfiguration config : tunnels) {
			if (config.getName().equals(server.getName())) {
				return config;
			}
		}
		return null;
	}
	
	private void load() {
		tunnelsConfigurations = new TreeSet<TunnelConfiguration>();
		Server []servers = ServersManager.getServers();
		for (int i = 0; i < servers.length; i++) {
			Server server = servers[i];
			if (TunnelingManager.hasTunnelSettings(server)) {
				tunnelsConfigurations.add(createTunnelConfiguration(server));
			}
		}
		// A saved name that matches no configuration leaves the default null, so nothing connects.
		String defaultTunnelName = preferences.get("tunnelDefault", null);
		if (defaultTunnelName != null && !defaultTunnelName.equals("")) {
			for (TunnelConfiguration configuration : tunnelsConfigurations) {
				if (defaultTunnelName.equals(configuration.getName())) {
					// Assigned directly because the name is already stored in preferences.
					defaultTunnel = configuration;
					if (defaultTunnel.isAutoConnect()) {
						defaultTunnel.getTunnelingInitializer().connect();
					}
					break;
				}
			}
		}  else if (tunnelsConfigurations.size() > 0) {
			// With no saved name or an empty one, the first entry in set order becomes default,
			// and its name is written to preferences.
			innerSetDefaultTunnel(tunnelsConfigurations.first());
			if (defaultTunnel.isAutoConnect()) {
				defaultTunnel.getTunnelingInitializer().connect();
			}
		}
	}

	/**
	 * Does nothing when given the current default. The old initializer is captured before the
	 * switch so the disconnect hits the previous tunnel. A null default is stored as an empty
	 * string, which load treats as no saved name.
	 */
	private void innerSetDefaultTunnel(TunnelConfiguration newDefaultTunnel) {
		if (defaultTunnel != newDefaultTunnel) {
			TunnelingInitializer currentInitializer = defaultTunnel != null ? defaultTunnel.getTunnelingInitializer() : null;
			defaultTunnel = newDefaultTunnel;
			if (currentInitializer != null && currentInitializer.isConnected()) {
				currentInitializer.disconnect(true, false);
			}
			preferences.put("tunnelDefault", newDefaultTunnel != null ? newDefaultTunnel.getName() : "");
		}
	}
	
	private void removeTunnelConfiguration(String name) {
		// The lookup and removal run under one lock; findTunnelConfiguration re-enters the same
		// monitor.
		synchronized (tunnelsConfigurations) {
			TunnelConfiguration toRemove = findTunnelConfiguration(name);
			if (toRemove != null) {
				tunnelsConfigurations.remove(toRemove);
				// Removing the default disconnects it and promotes the first remaining entry, or
				// null, and saves the choice to preferences.
				if (toRemove == defaultTunnel) {
					toRemove.getTunnelingInitializer().disconnect(false, false);
					if (tunnelsConfigurations.size() > 0) {
						innerSetDefaultTunnel(tunnelsConfigurations.first());
					} else {
						innerSetDefaultTunnel(null);
					}
				}
			}
		}
	}
	
	/**
	 * Callers here pass only the current default. Afterwards defaultTunnel is set straight to the
	 * first remaining entry without writing preferences, and it still refers to the removed
	 * configuration if the set is empty.
	 */
	private void removeTunnelConfiguration(TunnelConfiguration configuration) {
		removeFromSet(configuration);
		if (configuration == defaultTunnel) {
			configuration.getTunnelingInitializer().disconnect(false, false);
		}
		if (tunnelsConfigurations.size() > 0) {
			defaultTunnel = tunnelsConfigurations.first();
		}
	}
	
	/**
	 * Removes the configuration itself: the set is ordered by the live server name, so after a
	 * rename the configuration's place no longer matches its name and a remove by comparison misses it.
	 */
	private void removeFromSet(TunnelConfiguration configuration) {
		synchronized (tunnelsConfigurations) {
			for (Iterator<TunnelConfiguration> i = tunnelsConfigurations.iterator(); i.hasNext();) {
				if (i.next() == configuration) {
					i.remove();
				}
			}
		}
	}

	private TunnelConfiguration findTunnelConfiguration(String name) {
		synchronized (tunnelsConfigurations) {
			// Scans by name rather than using the set's ordering lookup; a null name matches
			// nothing.
			for (TunnelConfiguration configuration : tunnelsConfigurations) {
				if (configuration.getName().equals(name)) {
					return configuration;
				}
			}
		}
		return null;
	}
	
	private TunnelConfiguration createTunnelConfiguration(Server server) {
	    // Missing attributes fall back to false or empty strings, and the flags parse without
	    // regard to case.
	    boolean autoConnect = Boolean.valueOf(server.getAttribute("autoConnectTunnel", "false"));
	    String password = server.getAttribute("tunnelAuthPassword", "");
	    String userName = server.getAttribute("tunnelAuthUsername", "");
	    String returnHost = server.getAttribute("tunnelReturnHost", "");
	    boolean useAuth = Boolean.valueOf(server.getAttribute("tunnelUseAuth", "false"));
		return new TunnelConfiguration(server, returnHost, useAuth, userName, password, autoConnect);
	}
}
