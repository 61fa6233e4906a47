package com.weldevex.php.debug.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import standin.Launcher;

/** Starts the host through the launcher, as the tests' one way in, and makes workspace files. */
public class Host {
	public static File workspace;

	public static Launcher start(String... args) throws Exception {
		workspace = Files.createTempDirectory("ws").toFile();
		String[] all = new String[args.length + 2];
		all[0] = "-data";
		all[1] = workspace.getPath();
		System.arraycopy(args, 0, all, 2, args.length);
		return Launcher.startInBackground(all);
	}

	/** Writes a workspace file, e.g. file("proj/a.php", "<?php ..."); returns it. */
	public static File file(String path, String text) throws IOException {
		File file = new File(workspace, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs on the UI thread and waits for it. */
	public static void ui(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}
}
