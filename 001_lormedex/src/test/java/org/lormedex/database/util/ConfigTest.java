/*
 * Writes a small client configuration into a fresh home and checks that Config finds it there by
 * name. Values are only readable after parseNodes loads a section. Repeated elements come back as
 * lists, and an unknown section throws an error naming it. Updates must survive saveConfig. Also
 * checks that StringUtils treats its patterns as regular expressions.
 */
package org.lormedex.database.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.lormedex.database.TestEnvironment;

public class ConfigTest {

	@Test
	public void readUpdateAndSave() throws Exception {
		File file = new File(TestEnvironment.newHome(), "ClientConfigTest.xml");
		Files.write(file.toPath(), ("<ClientConfig><repository><mode>central</mode><localdir/></repository>"
				+ "<webservices><markWS>https://h/axis/services/MarkService</markWS>"
				+ "<host>a</host><host>b</host></webservices></ClientConfig>").getBytes());
		Config cfg = new Config("ClientConfigTest.xml");
		// Canonical paths are compared so that relative and absolute forms of the same file match.
		assertEquals(file.getCanonicalPath(), new File(cfg.getConfigFilename()).getCanonicalPath());
		try {
			cfg.getConfig("mode");
			fail();
		} catch (ConfigException e) {
			// nothing is read before parseNodes
		}
		Hashtable nodes = cfg.parseNodes("webservices");
		// The section has three elements but two distinct names, so the table holds two entries.
		assertEquals(2, nodes.size());
		assertEquals("https://h/axis/services/MarkService", cfg.getConfig("markWS"));
		assertEquals(Arrays.asList("a", "b"), cfg.getConfigAsArrayList("host"));
		assertEquals(Arrays.asList("https://h/axis/services/MarkService"), cfg.getConfigAsArrayList("markWS"));
		// parseValues maps each value to its element name, the reverse of getConfig.
		assertEquals("mode", cfg.parseValues("repository").get("central"));
		try {
			cfg.parseNodes("fileserver");
			fail();
		} catch (ConfigException e) {
			assertTrue(e.getMessage().contains("fileserver"));
		}

		cfg.updateConfig("repository", "mode", "local");
		cfg.updateConfig("repository", "localdir", "archive");
		cfg.saveConfig();
		// A new Config reads the saved file; the untouched webservices section must come through
		// the save intact.
		Config saved = new Config("ClientConfigTest.xml");
		saved.parseNodes("repository");
		assertEquals("local", saved.getConfig("mode"));
		assertEquals("archive", saved.getConfig("localdir"));
		saved.parseNodes("webservices");
		assertEquals(Arrays.asList("a", "b"), saved.getConfigAsArrayList("host"));
	}

	@Test
	public void stringUtilsUseRegularExpressions() throws Exception {
		StringUtils s = new StringUtils("a, b,c");
		// ", *" matches a comma followed by any number of spaces, so "a, b,c" splits into three
		// parts.
		assertArrayEquals(new String[] {"a", "b", "c"}, s.split(", *"));
		assertEquals("a;b;c", s.replaceAll(", *", ";"));
		assertEquals("a;b,c", s.replaceFirst(", *", ";"));
	}
}
