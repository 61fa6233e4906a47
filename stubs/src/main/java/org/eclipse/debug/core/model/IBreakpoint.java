// Stand-in for Eclipse's breakpoint (no markers).
package org.eclipse.debug.core.model;

import org.eclipse.core.resources.IResource;

public interface IBreakpoint {
	IResource getResource();
	int getLineNumber();
}
