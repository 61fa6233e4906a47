// Stand-in for the Eclipse IDE starting up: the workbench window, Equinox with the plug-in, plugin.xml applied.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.php.internal.debug.core.zend.communication.ICommunicationDaemon;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Launcher {
	private final String[] args;
	private final List<ICommunicationDaemon> daemons = new ArrayList<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private Display display;
	private Shell shell;
	private Bundle bundle;

	public Launcher(String... args) {
		this.args = args;
	}

	public static void main(String[] args) throws Exception {
		new Launcher(args).run();
		System.exit(0);
	}

	/** Starts the host on a UI thread of its own and returns once the plug-in runs (tests). */
	public static Launcher startInBackground(String... args) throws InterruptedException {
		Launcher launcher = new Launcher(args);
		Thread ui = new Thread(() -> {
			try {
				launcher.run();
			} catch (Exception e) {
				e.printStackTrace();
				launcher.started.countDown();
			}
		}, "UI");
		ui.setDaemon(true);
		ui.start();
		launcher.started.await();
		return launcher;
	}

	public void run() throws Exception {
		display = new Display();
		shell = new Shell(display);
		shell.setText("PHP Debug"); //$NON-NLS-1$
		shell.setSize(800, 600);
		PlatformUI.createWorkbench(display, shell);
		start();
		shell.open();
		started.countDown();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		stop();
		display.dispose();
	}

	private void start() throws Exception {
		File home = new File(System.getProperty("standin.home", ".")).getAbsoluteFile();
		String data = "workspace", custom = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("-data")) {
				data = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-pluginCustomization")) {
				custom = args[i + 1];
			}
		}
		File workspace = new File(data).getAbsoluteFile();
		workspace.mkdirs();
		ResourcesPlugin.setRoot(workspace);
		File area = Files.createTempDirectory("osgi").toFile();
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.configuration.area", area.toURI().toString());
		properties.put("osgi.install.area", home.toURI().toString());
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(args, null);
		Manifest manifest;
		try (FileInputStream in = new FileInputStream(new File(home, "META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in);
		}
		// Each required host bundle is an empty bundle; its classes come from the class path.
		for (String required : manifest.getMainAttributes().getValue("Require-Bundle").split(",")) {
			String name = required.split(";")[0].trim();
			Manifest empty = new Manifest();
			empty.getMainAttributes().putValue("Manifest-Version", "1.0");
			empty.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
			empty.getMainAttributes().putValue("Bundle-SymbolicName", name);
			File jar = new File(area, name + ".jar");
			new JarOutputStream(new FileOutputStream(jar), empty).close();
			context.installBundle(jar.toURI().toString());
		}
		bundle = context.installBundle("reference:" + home.toURI());
		Platform.setPluginXml(new File(home, "plugin.xml"));
		bundle.start();
		// This stub runs every preference initializer once, eagerly, at start-up, before the
		// plug-in customization defaults are applied. Eclipse instead runs a plug-in's initializer
		// lazily, when that plug-in's default scope is first read.
		for (IConfigurationElement element : elements("org.eclipse.core.runtime.preferences")) {
			((AbstractPreferenceInitializer) element.createExecutableExtension("class")).initializeDefaultPreferences();
		}
		// As in Eclipse: a properties file of default preferences, "qualifier/key=value" a line.
		if (custom != null) {
			Properties defaults = new Properties();
			try (FileInputStream in = new FileInputStream(custom)) {
				defaults.load(in);
			}
			for (String key : defaults.stringPropertyNames()) {
				int slash = key.indexOf('/');
				DefaultScope.INSTANCE.getNode(key.substring(0, slash)).put(key.substring(slash + 1), defaults.getProperty(key));
			}
		}
		for (IConfigurationElement element : elements("org.eclipse.php.debug.core.phpDaemonsListener")) {
			ICommunicationDaemon daemon = (ICommunicationDaemon) element.createExecutableExtension("class");
			daemon.init();
			daemons.add(daemon);
		}
	}

	private static IConfigurationElement[] elements(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}

	private void stop() throws Exception {
		bundle.stop();
		for (ICommunicationDaemon daemon : daemons) {
			daemon.stopListen();
		}
		EclipseStarter.shutdown();
	}

	/** Closes the window as a user would; returns when the host has stopped. */
	public void close() throws InterruptedException {
		Thread ui = display.getThread();
		display.asyncExec(() -> shell.close());
		ui.join(30000);
	}
}
