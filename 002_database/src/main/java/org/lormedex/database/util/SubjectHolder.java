/*
 * Holds one process-wide certificate subject in a static field. setSubject stores it directly;
 * otherwise getSubject loads the user certificate named by the default CoG properties on first use
 * and caches its Globus-form subject.
 */
package org.lormedex.database.util;

import java.security.cert.X509Certificate;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;

public class SubjectHolder {
	
	private static String subject = null;
	
	public static void setSubject(String certSubject) {
		subject = certSubject;
	}
	
	public static String getSubject() throws Exception {	
		if (subject == null) {	    
    		// set the owner to the subject of the user credentials		
			X509Certificate userCert = null;
    		try {
				String file = CoGProperties.getDefault().getUserCertFile();
				userCert = CertUtil.loadCertificate(file);
    		}
			catch (Exception e) {
				throw new Exception("Could not load user credentials:" + e.getMessage());
    		}
    
			subject = CertUtil.toGlobusID(userCert.getSubjectDN().toString());
			
			//truncate proxy
    		int index = subject.indexOf("/CN=proxy");
    		if (index != -1) subject = subject.substring(0, index);		
		}
		return subject;
	}
	
}
