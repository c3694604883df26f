/*
 * Signs each outgoing SOAP request as an Axis handler. invoke turns the message into a DOM, makes
 * sure a Header comes before the Body, and tags the Body with a SOAP-SEC id. It then adds an RSA
 * XML signature over that Body using the user's Globus proxy credential, with the proxy's
 * certificate chain and public key placed in the KeyInfo. The signed document is canonicalized and
 * rebuilt as a SOAPMessage that replaces the one in the context. GenericProxy adds it to the
 * request chain only, so responses are never signed.
 */
package org.lormedex.database.proxy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.lormedex.database.util.SOAPUtility;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GlobusCredential;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientHandler extends BasicHandler {
    /**
     * Fixed at false with no setter, so the trace prints at the start and end of invoke stay
     * silent.
     */
    private boolean verbose = false;

    public void invoke(MessageContext context) throws AxisFault  {
        if(verbose) System.out.println("ClientHandler: handleRequest ...");

        // The parameter is already typed MessageContext, so this test only rejects null, and then
        // the message passes through unchanged.
        if (context instanceof MessageContext){
            try{
                String soapNS =   "http://schemas.xmlsoap.org/soap/envelope/";
                String SOAPSECNS = "http://schemas.xmlsoap.org/soap/security/2000-12";
                MessageContext soapCtx = context;
                SOAPMessage soapMsg = soapCtx.getMessage();

                Document doc = SOAPUtility.toDocument(soapMsg);
                Element envelopeElement = doc.getDocumentElement();
                // Create and set SOAP-ENV:Header element
                Element bodyElement = (Element) envelopeElement.getElementsByTagName("soapenv:Body").item(0);
                // Both lookups use the literal prefixed names, so they only match an envelope that
                // uses the soapenv prefix. If no Body matches, bodyElement is null and the id step
                // below throws, which ends as an AxisFault.
                Element headerElem = (Element) envelopeElement.getElementsByTagName("soapenv:Header").item(0);
                // A missing Header is created and inserted before the Body, because the Signature
                // element must live in a Header.
                if(headerElem == null){
                    headerElem = doc.createElementNS(soapNS,"soapenv:Header");
                    envelopeElement.insertBefore(headerElem,bodyElement);
                }
                // Only whitespace between Header and Body, but it is kept in the canonical bytes
                // that are finally sent.
                envelopeElement.insertBefore(doc.createTextNode("\n"),bodyElement);

                // Declare the SOAP-SEC namespace and attributes on the envelope
                envelopeElement.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:SOAP-SEC",SOAPSECNS);
                // actor and mustUnderstand are set as unqualified attributes on the envelope
                // element itself.
                envelopeElement.setAttributeNS(null,"actor","some-uri");
                envelopeElement.setAttributeNS(null,"mustUnderstand","1");
                envelopeElement.appendChild(doc.createTextNode("\n"));

                // Register the Body element
                bodyElement.setAttributeNS(SOAPSECNS,"SOAP-SEC:id","Body");
                // Registering SOAP-SEC:id as a DOM ID attribute is what lets the "#Body" reference
                // below resolve to this element. Without it, the lookup by ID finds nothing.
                bodyElement.setIdAttributeNS(SOAPSECNS,"id",true);

                // Create Signature Element in the Header
                Element soapSignatureElem = doc.createElementNS(SOAPSECNS,"SOAP-SEC:Signature");
                // The container is appended as the last child of the Header, whether the Header
                // already existed or was just created.
                headerElem.appendChild(soapSignatureElem);

                // Initialize Security library
                try {
                    // The XML security library has to be initialised before any XMLSignature or
                    // Canonicalizer is created below.
                    Init.init();
                } catch (IllegalAccessError e){
                    // check if current running Java  version introduces problems with newer versions of Xalan
                    String javaVersion = System.getProperty("java.version");
                    // IllegalAccessError is an Error, so the catch(Exception) at the end of invoke
                    // does not wrap it. For the two listed runtime versions it is replaced by an
                    // Exception carrying setup advice, which then becomes an AxisFault. In every
                    // other case the original Error leaves invoke unwrapped.
                    if (javaVersion.equals("1.4.2_05") | javaVersion.equals("1.4.2_06")){
                        // notify the user about solution
                        throw new Exception("Java "+javaVersion + " contains an old version of Xalan which causes the following exception " +
                                "(copy xalan.jar from <INSTALL_DIR>/lib to "
                                + "<JAVA_HOME>/jre/lib/endorsed to correct this). "+e.toString());
                    } else {
                        // rethrow exception
                        throw e;
                    }
                }

                // Base URI given to XMLSignature for resolving relative references. The only
                // reference added is a same-document fragment.
                String BaseURI = "www.project.example";
                // Create a new signature object with the document
                XMLSignature sig = new XMLSignature(doc, BaseURI, XMLSignature.ALGO_ID_SIGNATURE_RSA);

                // ds:Signature sits inside SOAP-SEC:Signature in the Header, outside the Body, so
                // inserting it does not change the content that is digested.
                soapSignatureElem.appendChild(sig.getElement());
                // Fragment reference to the element whose ID is Body, so only the Body is covered
                // by the signature.
                sig.addDocument("#Body");

                // Get users proxy credential
                String proxyCertFile = CoGProperties.getDefault().getProxyFile();
                // The certificate is read from the same proxy file on its own. Only its public key
                // is used, in the addKeyInfo step.
                X509Certificate proxyCert = CertUtil.loadCertificate(proxyCertFile);
                GlobusCredential proxyCred = new GlobusCredential(proxyCertFile);

                // The private key produces the signature, and the chain feeds the X509Data element
                // built next.
                PrivateKey proxyPrivateKey = proxyCred.getPrivateKey();
                X509Certificate[] chain = proxyCred.getCertificateChain();

                // create a <ds:X509Data> element and add the certificates to it
                X509Data x509Data = new X509Data(sig.getDocument());

                // Every certificate in the chain is added, in chain order, to a single X509Data
                // element.
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate currentCert = chain[i];
                    // add the certificate
                    x509Data.addCertificate(currentCert);
                }

                // add the created <ds:X509Data> element to the <ds:KeyInfo>
                // so that KeyInfo contains all our certificates
                KeyInfo ki = sig.getKeyInfo();
                ki.add(x509Data);
                // KeyInfo therefore carries both the full certificate chain and the proxy
                // certificate's public key.
                sig.addKeyInfo(proxyCert.getPublicKey());

                // sign document with signature using proxyKey credentials
                sig.sign(proxyPrivateKey);

                // now canonicalize the whole document
                Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
                // The whole document, comments included, is canonicalized only after signing, so
                // the header changes made above are already part of the bytes.
                byte[] outputBytes = c14n.canonicalizeSubtree(doc);
                soapMsg = SOAPUtility.toSOAPMessage(outputBytes);

                // Replacing the context's message makes the later HTTPSender pivot transmit the
                // signed version.
                soapCtx.setMessage(soapMsg);


            } catch(Exception ex){
                // Any Exception, such as a missing or unreadable proxy file or a signing failure,
                // becomes an AxisFault, so the whole call fails.
                throw AxisFault.makeFault(ex);

            }
        }


        if(verbose) System.out.println("ClientHandler: ... handleRequest");

    }

}
