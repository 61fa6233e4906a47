// Stand-in for DLTK's model exception.
package org.eclipse.dltk.core;

import org.eclipse.core.runtime.*;

public class ModelException extends CoreException {
	public ModelException(IStatus status) {
		super(status);
	}
}
