package org.lormedex.database.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.w3c.dom.Document;

/**
 * Converts SOAP messages to DOM documents and back, for signing (ClientHandler) and
 * signature checks (ServiceHandler).
 */
public class SOAPUtility {

	/**
	 * Returns the whole envelope of the message as a namespace-aware DOM document.
	 */
	public static Document toDocument(SOAPMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Builds an Axis request message from the bytes of a SOAP envelope.
	 */
	public static SOAPMessage toSOAPMessage(byte[] envelope) {
		return new Message(new ByteArrayInputStream(envelope));
	}
}
