package org.lormedex.database.server;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.lormedex.database.util.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAX-RPC service handler that checks the XML signature of incoming
 * SOAP messages and validates the signer's certificate chain against
 * the trusted CAs.
 *
 */
public class ServiceHandler implements Handler
{

	private boolean verbose = false;

	/**
	 * @param context
	 * @return true if process ok, false otherwise
	 **/
	public boolean handleRequest(MessageContext context)
	{
		String configFile = "ServerConfig.xml";

		if (verbose)
		{
			System.out.println(context.getProperty(org.apache.axis.transport.http.HTTPConstants.MC_HTTP_SERVLETPATHINFO) + " ServiceHandler: handleRequest ...");
		}

		// The Sun providers are optional. When present they are placed at positions 1 and 2, ahead
		// of BouncyCastle.
		boolean sunProvExists = true;
		try
		{
			Class.forName("sun.security.provider.Sun");
		}
		catch (ClassNotFoundException e)
		{
			sunProvExists = false;
		}

		if (sunProvExists)
		{
			try
			{
				java.security.Security.insertProviderAt(java.security.Security.getProvider("SUN"), 1);
				java.security.Security.insertProviderAt(java.security.Security.getProvider("SunJCE"), 2);
			}
			catch (Exception e)
			{
				// we have already tested for this and is should be ok
				e.printStackTrace();
			}
		}

		// insertProviderAt does nothing if the provider is already installed, so BC is removed
		// first to force it into position 3 on every request.
		java.security.Security.removeProvider("BC");
		java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 3);

		// Only SOAP contexts are signature-checked. Other contexts are logged and the method
		// returns true.
		if (context instanceof SOAPMessageContext) {
			try
			{
				String SignatureSpecNS = "http://www.w3.org/2000/09/xmldsig#";

				// must be called before validating
				org.apache.xml.security.Init.init();

				SOAPMessageContext soapCtx = (SOAPMessageContext) context;
				SOAPMessage soapMsg = soapCtx.getMessage();

				// creating the document
				Document doc = org.lormedex.database.util.SOAPUtility.toDocument(soapMsg);
				String BaseURI = "www.lormedex.org"; 

				org.apache.xpath.CachedXPathAPI xpathAPI = new org.apache.xpath.CachedXPathAPI();
				// This element binds the ds prefix to the XML Signature namespace and env to the SOAP
				// envelope's, so the XPaths below can resolve //ds:Signature and the Body.
				Element nsctx = doc.createElementNS(null, "nsctx");
				nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", SignatureSpecNS);
				nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:env", "http://schemas.xmlsoap.org/soap/envelope/");
				// Takes the first ds:Signature found anywhere in the document.
				Element signatureElem = (Element) xpathAPI.selectSingleNode(doc, "//ds:Signature", nsctx);
				org.apache.xml.security.signature.XMLSignature sig = new org.apache.xml.security.signature.XMLSignature(signatureElem, BaseURI);
				// The Body of the envelope, which the service acts on, is the element the signature must cover.
				Element body = (Element) xpathAPI.selectSingleNode(doc, "/env:Envelope/env:Body", nsctx);
				body.setIdAttributeNS("http://schemas.xmlsoap.org/soap/security/2000-12", "id", true);

				org.apache.xml.security.keys.content.X509Data x509Data = sig.getKeyInfo().itemX509Data(0);
				int numCerts = x509Data.lengthCertificate();
				java.util.ArrayList certList = new java.util.ArrayList(numCerts);
				// CA certificates (basic constraints not -1) are dropped. The rest keep the order
				// they have in X509Data.
				for (int i = 0; i < numCerts; i++)
				{
					// if cert is not an CA cert - add to chain
					java.security.cert.X509Certificate cert = x509Data.itemCertificate(i).getX509Certificate();
					if (cert.getBasicConstraints() == -1)
					{
						certList.add(cert);
					}
				}

				java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[certList.size()];
				certList.toArray(certs);
				// The last non-CA certificate is taken as the user's. If none is present this
				// index throws, and the outer catch turns that into a SOAP fault.
				java.security.cert.X509Certificate userCert = certs[certs.length - 1];

				org.lormedex.database.util.FindConfigFile findFile = new org.lormedex.database.util.FindConfigFile();

				org.lormedex.database.util.Config cfg = new Config(configFile);
				cfg.parseNodes("certificates");
				java.util.ArrayList trustedCAs = cfg.getConfigAsArrayList("trustedCAfile");

				java.security.cert.X509Certificate[] CAs = new java.security.cert.X509Certificate[trustedCAs.size()];
				for (int i = 0; i < CAs.length; i++) {
					String CACertFile = findFile.getFileLocation( (String) trustedCAs.get(i));
					CAs[i] = org.globus.gsi.CertUtil.loadCertificate(CACertFile);
				}

				org.lormedex.database.server.GdProxyPathValidator pv = new org.lormedex.database.server.GdProxyPathValidator();
				try {
					// The signature is verified with the first certificate's key before the chain
					// is path-validated. One of its references must be the Body.
					boolean verified = sig.checkSignatureValue(certs[0].getPublicKey());
					boolean bodySigned = false;
					for (int i = 0; i < sig.getSignedInfo().getLength(); i++) {
						bodySigned |= sig.getSignedInfo().getReferencedContentBeforeTransformsItem(i).getSubNode() == body;
					}
					if (!verified || !bodySigned) {
						throw new Exception("Security error. Signature of message is not valid.");
					}
					pv.validate(certs, CAs);
				} catch (org.globus.gsi.proxy.ProxyPathValidatorException ppve){

					String message = ppve.getMessage();
					String extendedMessage = "Problem validating certificate. ";
					// For an unknown CA the fault lists the subject DNs of every configured
					// trusted CA.
					if (message.equals("Unknown CA")) {
						String CACertDNs = "[";
						for (int j = 0; j < CAs.length; j++) {
							CACertDNs += org.globus.gsi.CertUtil.toGlobusID(CAs[j].getSubjectDN().getName(), true);
							if (j < CAs.length - 1) {
								CACertDNs += ", ";
							}
						}
						CACertDNs += "]";
						extendedMessage += "Please make sure you are using a valid certificate issued by one of the following: " + CACertDNs + ".";
					}
					else {
						extendedMessage += message;
					}

					throw new Exception(extendedMessage);
				}

				String subject = userCert.getSubjectDN().getName();
				// convert the subject DN to Globus form
				if (subject.startsWith("CN=")) {
					subject = org.globus.gsi.CertUtil.toGlobusID(subject, false);
				}
				else {
					subject = org.globus.gsi.CertUtil.toGlobusID(subject, true);
				}
				context.setProperty("subject", subject);

			}
			catch (Exception e)
			{
				System.err.println("ServiceHandler::handleRequest -- Exception: " + e);

				String faultCode = "";
				String faultString = e.getMessage();
				QName qn = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
				javax.xml.soap.SOAPFactory fact = null;
				javax.xml.soap.Detail det = null;
				try
				{
					fact = SOAPFactory.newInstance();

					det = fact.createDetail();
				}
				catch (SOAPException se)
				{
					System.err.println(e.getMessage()); // this shouldn't happen
				}
				// The detail is null if the SOAPFactory could not be created.
				throw new SOAPFaultException(qn, faultString, faultCode, det);
			}
		} else {
			System.out.println("ServiceHandler: context.getClass() = " + context.getClass());
		}

		if (verbose)
		{
			System.out.println(context.getProperty(org.apache.axis.transport.http.HTTPConstants.MC_HTTP_SERVLETPATHINFO) + " ServiceHandler: ... handleRequest");
		}

		return true;
	}

	/**
	 * @param context message context.
	 * @return true if process ok, false otherwise
	 */
	public boolean handleResponse(MessageContext context)
	{
		if (verbose)
		{
			System.out.println(context.getProperty(org.apache.axis.transport.http.HTTPConstants.MC_HTTP_SERVLETPATHINFO) + " ServiceHandler: handleResponse");
		}
		return true;
	}

	/**
	 * Currently not used.
	 * @param context
	 * @return boolean
	 */
	public boolean handleFault(MessageContext context)
	{
		// Returning false stops further fault processing in the handler chain.
		return false;
	}

	/**
	 * @see javax.xml.rpc.handler.Handler#getHeaders()
	 * @return QName[]
	 */
	public QName[] getHeaders()
	{
		return null;
	}

	/**
	 * @param info
	 */
	public void init(HandlerInfo info)
	{	}

	public void destroy()
	{
	}
}
