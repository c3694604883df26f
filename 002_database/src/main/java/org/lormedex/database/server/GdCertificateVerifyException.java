package org.lormedex.database.server;

import org.lormedex.database.util.LormedexDBException;

/**
 * Raised by the proxy path validator when a chain link fails a name, signature, date or length
 * check.
 */
public class GdCertificateVerifyException extends LormedexDBException  {

	/**
	 * Exception thrown when a client certificate cannot be verified against
	 * the stored trusted certificates.
	 * 
	 * @param msg Error message.
	 */
	public GdCertificateVerifyException(String msg) {
		super(msg);
	}
	
}
