// Stand-in for Eclipse's preference scope (a marker).
package org.eclipse.core.runtime.preferences;

public interface IScopeContext {
}
