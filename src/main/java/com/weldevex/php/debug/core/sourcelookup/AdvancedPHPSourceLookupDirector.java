/*
 * Source lookup director that registers one participant of its own. When no source is found for a
 * stack frame, it returns an editor input for the missing source rather than null.
 */
package com.weldevex.php.debug.core.sourcelookup;

import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.internal.ui.views.launch.SourceNotFoundEditorInput;
import org.eclipse.php.internal.debug.core.sourcelookup.PHPSourceLookupDirector;

public class AdvancedPHPSourceLookupDirector extends PHPSourceLookupDirector {

	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] { new AdvancedPHPSourceLookupParticipant() });
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector#getSourceElement
	 * (java.lang.Object)
	 */
	@Override
	public Object getSourceElement(Object element) {
		Object res = super.getSourceElement(element);
		// Only stack frames get this placeholder, so other elements with no source still yield
		// null.
		if (res == null && element instanceof IStackFrame) {
			res = new SourceNotFoundEditorInput((IStackFrame) element);
		}
		return res;
	}
}
