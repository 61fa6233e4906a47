// Stand-in for Eclipse's debug source locator.
package org.eclipse.debug.core.model;

public interface ISourceLocator {
	Object getSourceElement(IStackFrame stackFrame);
}
