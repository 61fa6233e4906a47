// Stand-in for the PHP debugger host's executable starter: runs the PHP executable with the debug query.
package org.eclipse.php.internal.debug.core.zend.debugger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.php.internal.debug.core.launching.PHPProcess;

public class PHPExecutableDebuggerInitializer {
	private final ILaunch launch;

	public PHPExecutableDebuggerInitializer(ILaunch launch) {
		this.launch = launch;
	}

	public void initializeDebug(String phpExe, String file, String workingDir, String query, String[] env,
			String phpIni) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(phpExe, file).directory(new File(workingDir)).inheritIO();
		Map<String, String> e = pb.environment();
		e.put("QUERY_STRING", query);
		// The stand-in executable runs Java: it gets the IDE's class path (made absolute: it runs elsewhere) and Java.
		e.put("CLASSPATH", String.join(File.pathSeparator, Arrays.stream(System.getProperty("java.class.path")
				.split(File.pathSeparator)).map(c -> new File(c).getAbsolutePath()).toArray(String[]::new)));
		e.put("JAVA_HOME", System.getProperty("java.home"));
		if (phpIni != null) {
			e.put("PHPRC", phpIni);
		}
		if (env != null) {
			for (String kv : env) {
				int i = kv.indexOf('=');
				e.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		Process p = pb.start();
		PHPProcess process = new PHPProcess(launch, phpExe);
		launch.addProcess(process);
		p.onExit().thenRun(() -> {
			try {
				process.terminate();
			} catch (Exception x) {
				// already ended
			}
		});
	}
}
