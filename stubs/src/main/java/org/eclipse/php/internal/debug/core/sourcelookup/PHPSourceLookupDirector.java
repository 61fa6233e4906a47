// Stand-in for the PHP debugger host's source lookup director; subclasses add the participants.
package org.eclipse.php.internal.debug.core.sourcelookup;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;

public abstract class PHPSourceLookupDirector extends AbstractSourceLookupDirector {
}
