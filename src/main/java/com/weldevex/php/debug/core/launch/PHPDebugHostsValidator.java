/*
 * Checks debug host addresses through NetworkMonitor and, when any are reported invalid, schedules
 * a warning dialog on the UI thread. A server gets its own warning, and a null server gets a
 * shared default one. validate first reads the instance-scope "showInvalidIPsWarning" preference,
 * and the checkbox in every warning writes that same preference. activeMessages holds the key of
 * each warning that is queued or showing. A key is added before the dialog is scheduled and
 * removed once the dialog closes, so repeated validations for the same server produce no second
 * dialog in that time. The link in the server warning opens that server's editor on the debugger
 * page, and the link in the default warning opens the Zend Debugger configuration dialog.
 */
package com.weldevex.php.debug.core.launch;

import com.weldevex.php.core.utils.NetworkMonitor;
import com.weldevex.php.debug.core.DebugCoreMessages;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.php.internal.debug.core.debugger.AbstractDebuggerConfiguration;
import org.eclipse.php.internal.debug.core.preferences.PHPDebuggersRegistry;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.eclipse.php.internal.server.ui.ServerEditWizardRunner;
import org.eclipse.php.ui.util.LinkMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

public class PHPDebugHostsValidator {

	private static final String DEBUGGER_PAGE_ID = "org.eclipse.php.debug.ui.fragments.debuggerCompositeFragment"; //$NON-NLS-1$
	private static final String NO_SERVER_ID = "none"; //$NON-NLS-1$

	/**
	 * Base for both warnings: adds a checkbox spanning two grid columns below the dialog area, and
	 * its state feeds the preference that shouldValidate reads.
	 */
	abstract static class WarningDialog extends LinkMessageDialog {
		public WarningDialog(Shell parentShell, String dialogTitle,
				Image dialogTitleImage, String dialogMessage,
				int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
					dialogImageType, dialogButtonLabels, defaultIndex);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Control control = super.createDialogArea(parent);
			final Button button = new Button(parent, SWT.CHECK);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 2, 1);
			button.setLayoutData(gridData);
			button.setText("Don't show this message again."); //$NON-NLS-1$
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IEclipsePreferences preferences = InstanceScope.INSTANCE
							.getNode("com.weldevex.php.debug.core"); //$NON-NLS-1$
					// The stored value is the inverse of the checkbox, so checking it stores false
					// and unchecking it again stores true.
					preferences.putBoolean(
							"showInvalidIPsWarning", //$NON-NLS-1$
							!button.getSelection());
					try {
						// Flushing writes the change to the backing store right away; a failure
						// here is swallowed, leaving the value set on the node but not persisted.
						preferences.flush();
					} catch (BackingStoreException e1) {
						// Do nothing!
					}
				}
			});
			return control;
		}
	}

	/**
	 * Keys are a server's unique id, or "none" for the default warning.
	 */
	static final Set<String> activeMessages = new HashSet<String>();

	/**
	 * Returns at once when the user has opted out; otherwise the listener ignores an empty result
	 * and any key already in activeMessages.
	 */
	public static synchronized void validate(final Server server,
			String[] debugHosts) {

		if (!shouldValidate()) {
			return;
		}

		NetworkMonitor networkMonitor = new NetworkMonitor();
		networkMonitor.validate(debugHosts,
				new NetworkMonitor.ValidationListener() {
					public void validated(List<String> invalidAddresses) {
						if (!invalidAddresses.isEmpty()) {
							if (activeMessages
									.contains(getActiveMessageId(server))) {
								return;
							}
							// Added before the dialog is scheduled and removed only after it
							// closes, which keeps duplicates out while the asyncExec is still
							// pending.
							activeMessages.add(getActiveMessageId(server));

							if (server != null) {
								showWarningServer(server);
							} else {
								showWarningDefault();
							}

						}
					}
				});

	}

	private static boolean shouldValidate() {
		// Defaults to true, so the warning shows until the user ticks the checkbox.
		return InstanceScope.INSTANCE.getNode("com.weldevex.php.debug.core").getBoolean( //$NON-NLS-1$
				"showInvalidIPsWarning", true); //$NON-NLS-1$
	}

	/**
	 * A null server maps to the shared "none" key, so every server-less validation shares one
	 * warning.
	 */
	static String getActiveMessageId(Server server) {
		if (server == null) {
			return NO_SERVER_ID;
		}
		return server.getUniqueId();
	}

	private static synchronized void showWarningServer(final Server server) {
		// asyncExec queues the dialog on the display thread, so this method returns before the
		// dialog appears.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			public void run() {
				MessageDialog dialog = new WarningDialog(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow().getShell(),
						DebugCoreMessages
								.getString("PHPDebugHostsValidator_Zend_debugger"), //$NON-NLS-1$
						null,
						MessageFormat
								.format(DebugCoreMessages
										.getString("PHPDebugHostsValidator_Debugger_engine_may_not_respond_server_warning_message"), server.getName()), //$NON-NLS-1$
						MessageDialog.WARNING, new String[] {
								IDialogConstants.OK_LABEL, }, 0) {
					// The link opens the server editor on its debugger page; the server list is
					// saved only when the wizard is not cancelled.
					protected void linkActivated() {
						// Open edit server dialog on debugger tab
						int result = ServerEditWizardRunner.runWizard(
								getShell(), server, DEBUGGER_PAGE_ID);
						if (result == Window.CANCEL) {
							return;
						}
						ServersManager.save();
					}
				};
				// A JFace dialog blocks on open by default, so the removal below runs only once
				// the user has closed the dialog.
				dialog.open();
				// Freeing the key here lets a later validation of this server show the warning
				// again.
				activeMessages
						.remove(PHPDebugHostsValidator.getActiveMessageId(server));
			}
		});
	}

	private static synchronized void showWarningDefault() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			public void run() {
				MessageDialog dialog = new WarningDialog(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow().getShell(),
						DebugCoreMessages
								.getString("PHPDebugHostsValidator_Zend_debugger"), //$NON-NLS-1$
						null,
						DebugCoreMessages
								.getString("PHPDebugHostsValidator_Debugger_engine_may_not_respond_general_warning_message"), //$NON-NLS-1$
						MessageDialog.WARNING, new String[] {
								IDialogConstants.OK_LABEL, }, 0) {
					protected void linkActivated() {

						// Open Zend Debugger Options dialog
						AbstractDebuggerConfiguration debuggerConfiguration = PHPDebuggersRegistry
								.getDebuggerConfiguration("org.eclipse.php.debug.core.zendDebugger"); //$NON-NLS-1$
						debuggerConfiguration
								.openConfigurationDialog(getShell());
					}
				};
				dialog.open();
				activeMessages
						.remove(PHPDebugHostsValidator.getActiveMessageId(null));
			}
		});
	}
}
