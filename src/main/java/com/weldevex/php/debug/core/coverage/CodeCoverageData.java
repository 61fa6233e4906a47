package com.weldevex.php.debug.core.coverage;

/**
 * The code coverage of one file: the lines the engine ran.
 */
public class CodeCoverageData {

	private String fileName;
	private int[] coveredLines;

	public CodeCoverageData(String fileName, int[] coveredLines) {
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}

	/**
	 * Returns the name of the file, as the engine knows it.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the covered lines (1-based).
	 */
	public int[] getCoveredLines() {
		return coveredLines;
	}
}
