// Stand-in for Eclipse's debug stack frame.
package org.eclipse.debug.core.model;

public interface IStackFrame {
	IDebugTarget getDebugTarget();
	int getLineNumber();
	String getName();
}
