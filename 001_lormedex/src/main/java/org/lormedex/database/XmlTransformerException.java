package org.lormedex.database;

import org.lormedex.database.util.LormedexDBException;

/**
 
 * XmlTransformerException is thrown whe a XML translation using
 * stylesheet fails.
 */
public class XmlTransformerException extends LormedexDBException {
	/**
	 * Leaves the message unset.
	 */
	public XmlTransformerException() {}

	/**
	 * The message is passed to LormedexDBException.
	 */
	public XmlTransformerException(String msg) {
		super(msg);
	}

}
