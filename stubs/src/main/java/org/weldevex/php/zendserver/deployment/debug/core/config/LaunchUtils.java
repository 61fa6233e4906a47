// Stand-in for the product's deployment launch utilities: a project's server URL from its preferences file.
package org.weldevex.php.zendserver.deployment.debug.core.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;

public class LaunchUtils {
	public static String getURLFromPreferences(String projectName) {
		File f = new File(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getLocation().toFile(),
				".settings/org.weldevex.php.zendserver.deployment.debug.core.prefs");
		Properties p = new Properties();
		try (Reader r = new FileReader(f)) {
			p.load(r);
		} catch (IOException e) {
			return null;
		}
		return p.getProperty("applicationURL");
	}
}
