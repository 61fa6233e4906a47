package com.weldevex.php.debug.core.tunneling;

/**
 * This exception represents a tunneling server invalid/unknown response
 * 
 */
public class InvalidTunnelingServerResponse extends Exception {

	private static final long serialVersionUID = 1L;

	private String serverMessage;

	private static final String HTTP_OK_MESSAGE = "200 OK"; //$NON-NLS-1$

	/**
	 * Constructor
	 * 
	 * @param message the server response, may be null
	 */
	public InvalidTunnelingServerResponse(String message) {
		// A null response becomes an empty string, so getServerMessage never returns null. Any
		// other text is kept as given.
		if (message == null) {
			serverMessage = ""; //$NON-NLS-1$
		} else if (message.indexOf(HTTP_OK_MESSAGE) != -1) {
			this.serverMessage = message;
		} else {
			this.serverMessage = message;
		}
	}

	/**
	 * Gets the message that was returned from the server.
	 * 
	 * @return the message
	 */
	public String getServerMessage() {
		return serverMessage;
	}
}
