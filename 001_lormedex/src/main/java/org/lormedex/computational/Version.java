package org.lormedex.computational;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Version {

	private String version = "UNKNOWN"; //the default version is UNKNOWN

    /**
     * Constructs a new Version object.
     * Sets the version of this Lormedex Toolkit from the Manifest file stored within the jar file.
     * If no version is found, the version is said to be UNKNOWN.
     * thowns IOException if an I/O error occurs.
     */
	public Version()
			throws IOException {

		// For this class, the path is "/org/lormedex/computational/Version.class". The leading
		// slash makes getResource resolve it from the classpath root rather than relative to the
		// package.
		String versionPath = this.getClass().getName();
		versionPath = "/" + versionPath.replace('.', '/') + ".class";

		//get the URL of a resoure and construct a JarURLConnection to the resource .
		URL jarURL = this.getClass().getResource(versionPath);
		// Only a class loaded from a jar gives a JarURLConnection. Loaded from a directory, the
		// version stays "UNKNOWN".
		URLConnection urlCon = jarURL.openConnection();

		// if the version information is found within the jar file,
		// read it from the Manifest
		if (urlCon instanceof JarURLConnection) {
			JarURLConnection jurlConn = (JarURLConnection) urlCon;
			Manifest mf = jurlConn.getManifest(); //return the Manifest object associated with this JarURLConnection object
			Attributes attr = mf == null ? new Attributes() : mf.getMainAttributes(); //return the main attributes for the Manifest; a jar without one keeps UNKNOWN
			String tempVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION); //return the value to which the specified attribute is mapped, or null if there is no mapping for the attribute name
			// A manifest without Implementation-Version keeps the default "UNKNOWN".
			if (tempVersion != null) {
				version = tempVersion;
			}
		}
	}
    
    /**
     * Returns the version of this Lormedex Toolkit.
     *
     * @return  A String representing the version of this Lormedex Toolkit.
     */
	public String getVersion() {
		return version;
	}
    
    /**
     * Main program for the <code>Version</code> class.<br>
     * Creates a <code>Version</code> object and prints its version to the standard output.
     * @throws IOException if an I/O error occurs.
     */
	public static void main(String[] args)
			throws Exception {
		Version v = new Version();
		// Prints without a trailing newline, so callers capturing the output get the bare version
		// string.
		System.out.print(v.getVersion());
	}
}
