package org.lormedex.database.proxy;

import com.sun.net.ssl.HostnameVerifier;

public class HostnameVerifierFix implements HostnameVerifier {
    public boolean verify(String hostname,String certHostname){
        // Accepts only a host name that matches the certificate's host name
        return hostname != null && hostname.equalsIgnoreCase(certHostname);
    }

}
