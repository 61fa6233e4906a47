// Stand-in for a PHP debugger's configuration; its dialog shows the debugger's global settings.
package org.eclipse.php.internal.debug.core.debugger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDebuggerConfiguration {
	private final String id;

	protected AbstractDebuggerConfiguration(String id) {
		this.id = id;
	}

	public void openConfigurationDialog(Shell shell) {
		MessageDialog.openInformation(shell, "Debugger options", id + "\nport: " + PHPDebugPlugin.getDebugPort(id)
				+ "\nhosts: " + PHPDebugPlugin.getDebugHosts());
	}
}
