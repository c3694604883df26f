package org.lormedex.database.util;

/**
 * Checked subtype of LormedexDBException, carrying an optional message.
 */
public class DuplicateIDException extends LormedexDBException {
	
	public DuplicateIDException() {
		super();
	}
	
	public DuplicateIDException(String msg) {
		super(msg);
	}	
}
