// Stand-in for PHP's server editor wizard: a message dialog.
package org.eclipse.php.internal.server.ui;

import org.eclipse.jface.dialogs.*;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.swt.widgets.Shell;

public class ServerEditWizardRunner {
	public static int runWizard(Shell shell, Server server, String pageId) {
		// Unlike the real wizard, this changes no server settings.
		return new MessageDialog(shell, "Edit Server", null, "Server: " + server.getName() + "\nPage: " + pageId,
				MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL).open();
	}
}
