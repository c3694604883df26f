/*
 * Tests Config and FindConfigFile in throwaway folders. Each test points user.home and user.dir at
 * fresh temporary directories, writes XML files there, and checks the values, the lookup order and
 * the error messages. setUp creates the .lormedex folder under the fake home before each test, and
 * tearDown restores the real properties so later tests in the same JVM see them.
 */
package org.lormedex.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigTest {

	/**
	 * JUnit builds a new instance for each test, so these fields read the real values before setUp
	 * replaces them; tearDown relies on that.
	 */
	private String userHome = System.getProperty("user.home");
	private String userDir = System.getProperty("user.dir");
	private File home;
	private File workDir;

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		workDir = Files.createTempDirectory("work").toFile();
		new File(home, ".lormedex").mkdir();
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", workDir.getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
		System.setProperty("user.dir", userDir);
	}

	private File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	@Test
	public void readsSectionsAndRepeatedKeys() throws Exception {
		write(new File(home, ".lormedex"), "Test.xml", "<config><common><databasetype>oracle10g</databasetype></common>"
				+ "<certificates><trustedCAfile>a.pem</trustedCAfile><trustedCAfile>b.pem</trustedCAfile></certificates></config>");
		Config cfg = new Config("Test.xml");
		// Both sections are parsed into the same Config, since keys from each are read afterwards
		// through one getConfig call.
		cfg.parseNodes("common");
		cfg.parseNodes("certificates");
		assertEquals("oracle10g", cfg.getConfig("databasetype"));
		assertEquals(Arrays.asList("a.pem", "b.pem"), cfg.getConfigAsArrayList("trustedCAfile"));
		// A key that occurs once still comes back from getConfigAsArrayList, as a one-element
		// list.
		assertEquals(Arrays.asList("oracle10g"), cfg.getConfigAsArrayList("databasetype"));
		try {
			cfg.getConfig("driver");
			fail();
		} catch (ConfigException e) {
			// Only the end of the message is fixed here; the text before the first period is left
			// open.
			assertTrue(e.getMessage(), e.getMessage().endsWith(". Could not find property driver in config file " + cfg.getConfigFilename() + "."));
		}
		try {
			// A section that is not in the file throws ConfigException rather than being skipped.
			cfg.parseNodes("jdbcdatabase");
			fail();
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(". Could not find node jdbcdatabase in config file " + cfg.getConfigFilename() + "."));
		}
	}

	@Test
	public void findsTheHomeFolderFirstThenTheWorkingDirectory() throws Exception {
		FindConfigFile find = new FindConfigFile();
		File inWorkDir = write(workDir, "A.xml", "<a/>");
		// With the file only in the working directory, the lookup falls back to it.
		assertEquals(inWorkDir.getAbsolutePath(), find.getFileLocation("A.xml"));
		File inHome = write(new File(home, ".lormedex"), "A.xml", "<a/>");
		// Once the same name also exists under home/.lormedex, that copy wins over the working
		// directory.
		assertEquals(inHome.getAbsolutePath(), find.getFileLocation("A.xml"));
		try {
			find.getFileLocation("B.xml");
			fail();
		} catch (ConfigException e) {
			// The message names both places searched, home first, as full paths.
			assertTrue(e.getMessage(), e.getMessage().endsWith(". Could not find file " + new File(home, ".lormedex/B.xml") + " or " + new File(workDir, "B.xml")));
		}
	}
}
