/*
 * Holds the start-page mode and the first-line break flag that URLGenerator turns into query
 * parameters. The mode is one of three int constants, and only DEBUG_FROM also uses the start URL
 * and the continue flag.
 */
package com.weldevex.php.debug.core.launch;

public class URLLaunchConfiguration 
{
	public static int DEBUG_ALL = 0;  //starts debugging in start block and continue.
	public static int DEBUG_FIRST = 1;
	public static int DEBUG_FROM = 2;
		
	private boolean debugContinue;
	private int debugSequence;
	private String startDebugFrom;
	private boolean breakAtFirstLine;
	
	/**
	 * Defaults to debugging all pages with a break at the first line.
	 */
	public URLLaunchConfiguration() {
		this(DEBUG_ALL, true);
	}
	
	public URLLaunchConfiguration(int sequenceID, boolean stopOnFirstLine){
		debugSequence = sequenceID;
		breakAtFirstLine = stopOnFirstLine;
	}

	/**
	 * This form leaves breakAtFirstLine false and debugContinue false.
	 */
	public URLLaunchConfiguration(int sequenceID, String startFrom) {
		debugSequence = sequenceID;
		startDebugFrom = startFrom;
	}

	public void setDebugSequenceID(int sequenceID) {
		this.debugSequence = sequenceID;
	}

	public int getDebugSequenceID() {
		return debugSequence;
	}

	public boolean isDebugAll() {
		if (this.debugSequence ==  DEBUG_ALL)
			return true;
		else
			return false;
	}

	public boolean isDebugFrom() {
		if (this.debugSequence == DEBUG_FROM)
			return true;
		else
			return false;
	}
	
	public boolean isDebugFirst() {
		if (this.debugSequence == DEBUG_FIRST)
			return true;
		else
			return false;
	}
	
	public void setDebugFrom(String from){
		this.startDebugFrom = from;
	}
	
	/**
	 * A null start URL is replaced by "" and stored, so later calls and URLGenerator never see
	 * null.
	 */
	public String getDebugFrom(){
		if (startDebugFrom == null){
			startDebugFrom = "";
		}
		return startDebugFrom;
	}
	
	public void setDebugContinue(boolean shouldContinue) {
		this.debugContinue = shouldContinue;
	}
	
	public boolean isDebugContinue() {
		return debugContinue;
	}

	/**
	 * Returns whether this launch configuration executes a breakpoint at the first line
	 * @return breakAtFirstLine
	 */
	public boolean isBreakAtFirstLine() {
		return breakAtFirstLine;
	}

	public void setBreakAtFirstLine(boolean breakAtFirstLine) {
		this.breakAtFirstLine = breakAtFirstLine;
	}

}
