/*
 * Checked configuration error whose getMessage prefixes the local host name, as "Error on host.
 * msg"; a failed host lookup leaves the message unprefixed.
 */
package org.lormedex.database.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConfigException extends LormedexDBException {
	
	public ConfigException() {
		super();
	}
	
	public ConfigException (String msg) {
		super(msg);
	}
	
	public String getMessage() {
		String msg = super.getMessage();
		try {
			msg = "Error on " + InetAddress.getLocalHost().getHostName() + ". " + msg;
		}
		catch (UnknownHostException e) {
			
		}
		return msg;
	}
}
