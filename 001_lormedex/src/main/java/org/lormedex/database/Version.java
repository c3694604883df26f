package org.lormedex.database;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 
 *Utility class for printing build info.
 */

public class Version{
	private String version="UNKNOWN";	
	/*Constructor to get version*/
	public Version() throws IOException	{
    String versionPath= this.getClass().getName();
    // Turns the class name into its resource path, e.g. "org.lormedex.database.Version" gives
    // "/org/lormedex/database/Version.class".
    versionPath= "/" + versionPath.replace('.', '/') + ".class";
		URL jarURL = this.getClass().getResource(versionPath);
		URLConnection urlCon = jarURL.openConnection();
		// Only a class loaded from a jar has a manifest to read; otherwise the version stays
		// "UNKNOWN".
		if(urlCon instanceof JarURLConnection){
			JarURLConnection jurlConn = (JarURLConnection)urlCon;
			Manifest mf = jurlConn.getManifest();
			Attributes attr = mf == null ? new Attributes() : mf.getMainAttributes(); // a jar without a manifest keeps "UNKNOWN"
			String tempVersion = attr.getValue("Implementation-Version");
			// A manifest without Implementation-Version keeps "UNKNOWN".
			if (tempVersion != null) version = tempVersion;
		}
	}	
	/**
	 * This method returns version number
	 * @return version number
	 */
	public String getVersion(){
		return version;		
	}
	
	/**
	 * Main method which run the Version class.
	 * Prints the version of the Lormedex DB.
	 */
	public static void main(String[] args) throws Exception{
		Version v = new Version();
		System.out.print(v.getVersion());
	}	
}
