package com.weldevex.php.debug.core;

/**
 * Keys for launch configuration attributes and preferences. DEBUGGING_ENCRYPTED_SSL_DATA is also
 * read as a boolean preference that defaults to false.
 */
public interface IDebugConstants {
	
	/**
	 * Specifies whether user-defined source files should be overridden during
	 * execution. It is a boolean attribute whose value is <code>true</code> if
	 * the file over-write should take place. Default value is a boolean value
	 * <code>false</code>.
	 */
	public static final String DEBUGGING_USE_SERVER_FILES = "debugNoRemote";
	
	/**
	 * A launch configuration attribute that specifies whether a encrypted connection
	 * will be used to transfer the debugging data.
	 */
	public static final String DEBUGGING_ENCRYPTED_SSL_DATA = "debuggingEncryptedData";
	
	public static final String GET_FILE_CONTENT_SESSION = "getFileContentSession";

	/**
	 * The preference holding the path of the dummy file that starts script debug sessions.
	 */
	public static final String DEBUGGING_DUMMY_FILE = "debugDummyFile";
	
	/**
	 * Specifies whether a line breakpoint should be set at the first line of the
	 * debugged main script.
	 */
	public static final String INSTALL_FIRST_LINE_BREAKPOINT = "installFirstLineBreakpoint";
	
	/**
	 * Configures whether the warning about the invalid hosts collection found in server configurations
	 * should be displayed.
	 */
	public static final String SHOW_INVALID_IPS_WARNING = "showInvalidIPsWarning";
	
	/**
	 * The container holding cookies data for a launch configuration
	 */
	public static final String COOKIES = "cookies"; 
	/**
	 * Stored attributes are matched by these exact strings, so changing any value here means
	 * entries saved under the old string are no longer found.
	 */
	public static final String REQUEST_HEADERS = "reqeustHeaders";
	public static final String REQUEST_PARAMETERS = "requestParameters";
	public static final String REQUEST_RAWDATA = "requestRawdata";
	public static final String REQUEST_METHOD = "requestMethod";
	
	public static final String DEBUG_PARAMETERS = "debugParameters";
}
