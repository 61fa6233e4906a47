// Stand-in for the PHP debugger's stack frame (where the engine stopped).
package org.eclipse.php.internal.debug.core.zend.model;

import org.eclipse.debug.core.model.IStackFrame;

public record PHPStackFrame(PHPDebugTarget getDebugTarget, String getFileName, int getLineNumber) implements IStackFrame {
	public String getName() {
		return getFileName.substring(getFileName.replace('\\', '/').lastIndexOf('/') + 1) + " : " + getLineNumber;
	}
}
