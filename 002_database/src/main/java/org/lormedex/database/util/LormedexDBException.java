/*
 * Checked base exception of ConfigException and DuplicateIDException, with optional message.
 */
package org.lormedex.database.util;

public class LormedexDBException extends Exception {

	public LormedexDBException() {
		super();
	}
	
	public LormedexDBException(String msg) {
		super(msg);
	}	
}
