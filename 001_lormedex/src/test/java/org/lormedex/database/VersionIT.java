/*
 * Run against the packaged jar, checks that both Version classes report the project.version system
 * property read from the manifest.
 */
package org.lormedex.database;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionIT {

	@Test
	public void bothVersionsReadTheJarManifest() throws Exception {
		// The class must load from a jar: URL, because the manifest only exists in the jar.
		assertTrue(Version.class.getResource("Version.class").toString().startsWith("jar:"));
		assertEquals(System.getProperty("project.version"), new Version().getVersion());
		assertEquals(System.getProperty("project.version"), new org.lormedex.computational.Version().getVersion());
	}
}
