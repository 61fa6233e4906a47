// Stand-in for Eclipse's source lookup director base class.
package org.eclipse.debug.core.sourcelookup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.*;

public abstract class AbstractSourceLookupDirector implements ISourceLookupDirector, ISourceLocator {
	private final List<ISourceLookupParticipant> participants = new CopyOnWriteArrayList<>();
	private ILaunchConfiguration configuration;

	public abstract void initializeParticipants();

	public void addParticipants(ISourceLookupParticipant[] newParticipants) {
		for (ISourceLookupParticipant p : newParticipants) {
			participants.add(p);
			p.init(this);
		}
	}

	public Object getSourceElement(Object element) {
		for (ISourceLookupParticipant p : participants) {
			try {
				Object[] found = p.findSourceElements(element);
				if (found != null && found.length > 0) {
					return found[0];
				}
			} catch (CoreException e) {
				Platform.getLog().log(e.getStatus());
			}
		}
		return null;
	}

	public Object getSourceElement(IStackFrame stackFrame) {
		return getSourceElement((Object) stackFrame);
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return configuration;
	}

	public void setLaunchConfiguration(ILaunchConfiguration configuration) {
		this.configuration = configuration;
	}
}
