// Stand-in for the PHP debugger's error report (e.g. a parse error) from the engine.
package org.eclipse.php.internal.debug.core.zend.debugger;

public record DebugError(int getCode, String getFullPathName, int getLineNumber, String getErrorText) {
}
