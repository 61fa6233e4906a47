// Stand-in for Eclipse's debug exception.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.*;

public class DebugException extends CoreException {
	public DebugException(IStatus status) {
		super(status);
	}
}
