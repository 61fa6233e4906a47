// Stand-in for Eclipse's source lookup participant.
package org.eclipse.debug.core.sourcelookup;

import org.eclipse.core.runtime.CoreException;

public interface ISourceLookupParticipant {
	Object[] findSourceElements(Object object) throws CoreException;
	void init(ISourceLookupDirector director);
}
