package org.lormedex.computational;

import java.io.File;
import java.net.Socket;

import org.junit.Assume;

/**
 * Skips a grid test unless the credentials of scripts/make-credentials.sh (named by the JVM flag
 * -Dorg.globus.config.file, set by the pom) and, where asked, the servers of scripts/start-globus.sh
 * are there.
 */
public class GridHosts {

	public static void assumeCredentials() {
		String cog = System.getProperty("org.globus.config.file");
		Assume.assumeTrue("no grid credentials (scripts/make-credentials.sh)", cog != null && new File(cog).isFile());
	}

	public static void assumeServers() {
		assumeCredentials();
		for (int port : new int[] {2811, 2119}) {
			try (Socket s = new Socket("127.0.0.1", port)) {
			} catch (Exception e) {
				Assume.assumeNoException("no grid server on 127.0.0.1:" + port + " (scripts/start-globus.sh)", e);
			}
		}
	}
}
