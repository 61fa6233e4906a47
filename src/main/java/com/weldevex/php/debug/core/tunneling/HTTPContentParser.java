/*
 * Reads one line of a tunneling server response and returns the integer after the first "PORT:"
 * marker, throwing InvalidTunnelingServerResponse if the stream has ended or the marker is absent.
 */
package com.weldevex.php.debug.core.tunneling;

import java.io.BufferedReader;
import java.io.IOException;

public class HTTPContentParser
{
    public static final String PORT_STRING = "PORT:";

    public static int getPort( BufferedReader in ) throws IOException, InvalidTunnelingServerResponse
    {
        String line = in.readLine();
        if ((line != null) && (line.indexOf(PORT_STRING) != -1))
        {
            String rv = line.substring( line.indexOf(PORT_STRING) + PORT_STRING.length() );
            // For example, "OK PORT: 8080 " yields 8080; non-numeric text after the marker throws
            // NumberFormatException instead.
            return Integer.parseInt(rv.trim());
        }
        throw new InvalidTunnelingServerResponse(line);
    }
}
