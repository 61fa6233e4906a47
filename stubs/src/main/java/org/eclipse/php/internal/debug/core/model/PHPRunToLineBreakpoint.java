// Stand-in for the PHP debugger's run-to-line (one-shot) breakpoint.
package org.eclipse.php.internal.debug.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.model.IBreakpoint;

public record PHPRunToLineBreakpoint(IResource getResource, int getLineNumber) implements IBreakpoint {
}
