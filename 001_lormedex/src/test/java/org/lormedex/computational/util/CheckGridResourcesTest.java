package org.lormedex.computational.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lormedex.computational.GridHosts;

/** CheckGridResources against the servers of scripts/start-globus.sh (GRAM2 and GridFTP on localhost). */
public class CheckGridResourcesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void servers() {
		GridHosts.assumeServers();
	}

	@Test
	public void checkAndTime() throws Exception {
		String dir = tmp.getRoot().getPath();
		assertTrue(CheckGridResources.timeAuthentication("localhost") >= 0);
		assertTrue(CheckGridResources.timeJobSubmission("localhost", dir) >= 0);
		assertTrue(CheckGridResources.timeFileTransfer("localhost", dir + "/") >= 0);
		assertEquals("This is a test file\n", new String(java.nio.file.Files.readAllBytes(new File(dir, "lormedex_file_transfer_test.dat").toPath())));
		File out = new File(dir, "lormedex_job_submission_test.out");
		for (int i = 0; i < 50 && !out.exists(); i++)
			Thread.sleep(100);
		assertTrue(out.exists());
		assertTrue(CheckGridResources.fileExists("localhost", dir));
		assertFalse(CheckGridResources.fileExists("localhost", dir + "/none"));
	}

	@Test
	public void unreachable() throws Exception {
		try {
			CheckGridResources.testAuthentication("localhost:2");
			fail();
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
		try {
			CheckGridResources.testJobSubmission("localhost:2119/jobmanager-none", tmp.getRoot().getPath());
			fail();
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
	}
}
