// Stand-in for the PHP debugger's breakpoint as sent to the engine.
package org.eclipse.php.internal.debug.core.zend.debugger;

public class Breakpoint {
	private final String fileName;
	private final int lineNumber;
	private int type = 1, lifeTime = 2; // lifetime 1: removed after it hits

	public Breakpoint(String fileName, int lineNumber) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	public String getFileName() { return fileName; }
	public int getLineNumber() { return lineNumber; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getLifeTime() { return lifeTime; }
	public void setLifeTime(int lifeTime) { this.lifeTime = lifeTime; }
}
