// Stand-in for Eclipse's source lookup director.
package org.eclipse.debug.core.sourcelookup;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface ISourceLookupDirector {
	ILaunchConfiguration getLaunchConfiguration();
}
