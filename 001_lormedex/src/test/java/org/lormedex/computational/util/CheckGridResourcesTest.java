/*
 * Tests CheckGridResources against the local GRAM and GridFTP servers. It covers the timing of
 * authentication, job submission and file transfer, the directory checks, the report that
 * CheckGridResourcesMain prints for its own host list, and the errors for unreachable or unknown
 * services. Each test is skipped when credentials or servers are missing.
 */
package org.lormedex.computational.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Assume;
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
		// The file transfer writes lormedex_file_transfer_test.dat into dir, and the next line
		// checks its text word for word.
		assertTrue(CheckGridResources.timeFileTransfer("localhost", dir + "/") >= 0);
		assertEquals("This is a test file\n", new String(java.nio.file.Files.readAllBytes(new File(dir, "lormedex_file_transfer_test.dat").toPath())));
		File out = new File(dir, "lormedex_job_submission_test.out");
		// The submitted job runs on its own, so its output file is polled for up to 50 × 100 ms,
		// which is 5 seconds.
		for (int i = 0; i < 50 && !out.exists(); i++)
			Thread.sleep(100);
		assertTrue(out.exists());
		assertTrue(CheckGridResources.fileExists("localhost", dir));
		assertFalse(CheckGridResources.fileExists("localhost", dir + "/none"));
		// a GRAM contact with port and service names the same GridFTP host
		assertTrue(CheckGridResources.testFileTransfer("localhost:2119", dir));
		assertTrue(CheckGridResources.fileExists("localhost:2119/jobmanager-fork", dir));
	}

	@Test
	public void mainChecksItsHosts() throws Exception {
		// its host names resolve to loopback by scripts/add-grid-hosts.sh
		try {
			Assume.assumeTrue(InetAddress.getByName("node1.grid.example").isLoopbackAddress());
		} catch (UnknownHostException e) {
			Assume.assumeNoException(e);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// main prints to System.out, so the report is captured in a buffer, and the real stream is
		// put back in finally even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			CheckGridResourcesMain.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String report = bytes.toString();
		// Counts matches as the number of pieces minus one: six successes split the report into
		// seven pieces, as long as text follows the last match.
		assertEquals(report, 6, report.split("File transfer successful : true").length - 1);
		assertEquals(report, 6, report.split("Directory exists         : true").length - 1);
		// Both spacings of the duration line are checked for the value -1.
		assertFalse(report, report.contains("duration (msec.) : -1") || report.contains("duration (msec.): -1"));
	}

	@Test
	public void unreachable() throws Exception {
		try {
			// Port 2 on localhost is expected to refuse, so authentication must fail with a
			// message.
			CheckGridResources.testAuthentication("localhost:2");
			fail();
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
		try {
			// jobmanager-none names no job manager, so submission must fail with a message.
			CheckGridResources.testJobSubmission("localhost:2119/jobmanager-none", tmp.getRoot().getPath());
			fail();
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
	}
}
