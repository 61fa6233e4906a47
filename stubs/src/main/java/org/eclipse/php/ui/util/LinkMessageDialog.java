// Stand-in for PHP UI's message dialog with a link.
package org.eclipse.php.ui.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.*;

public abstract class LinkMessageDialog extends MessageDialog {
	public LinkMessageDialog(Shell parentShell, String title, Image titleImage, String message, int imageType, String[] buttonLabels, int defaultIndex) {
		super(parentShell, title, titleImage, message, imageType, defaultIndex, buttonLabels);
	}

	protected abstract void linkActivated();

	// The image as usual; the message in a Link, so "<a>..</a>" calls linkActivated().
	@Override
	protected Control createMessageArea(Composite composite) {
		String text = message;
		message = null;
		super.createMessageArea(composite);
		Link link = new Link(composite, SWT.WRAP);
		link.setText(message = text);
		link.addListener(SWT.Selection, e -> linkActivated());
		link.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		return composite;
	}
}
