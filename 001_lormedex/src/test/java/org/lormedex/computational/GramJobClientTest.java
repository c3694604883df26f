/*
 * Tests GRAM job submission, status and kill against a local gatekeeper, and the errors raised for
 * malformed input.
 */
package org.lormedex.computational;

import static org.junit.Assert.*;

import java.net.MalformedURLException;

import org.globus.rsl.ParseException;
import org.junit.Test;

/** GramJobClient against the GRAM2 gatekeeper of scripts/start-globus.sh on 127.0.0.1:2119. */
public class GramJobClientTest {

	@Test
	public void submitStatusKill() throws Exception {
		// The assumption is made here rather than in a @Before method, so badInput still runs when
		// no servers are up.
		GridHosts.assumeServers();
		String handle = GramJobClient.jobSubmit("&(executable=/bin/sleep)(arguments=60)", "localhost:2119/jobmanager-fork");
		assertTrue(handle, handle.startsWith("https://localhost:"));
		// A status counts as running only if it is one of these words; after the kill any other
		// state passes.
		String running = "UNSUBMITTED PENDING ACTIVE";
		String status = GramJobClient.jobStatus(handle);
		assertTrue(status, running.contains(status));
		GramJobClient.jobKill(handle);
		status = GramJobClient.jobStatus(handle);
		assertFalse(status, running.contains(status));
	}

	@Test
	public void badInput() throws Exception {
		try {
			// The RSL has no closing parenthesis, so parsing fails before the unused port 1 could
			// matter.
			GramJobClient.jobSubmit("&(executable=/bin/true", "localhost:1/jobmanager-fork");
			fail();
		} catch (ParseException e) {
		}
		try {
			GramJobClient.jobStatus("no handle");
			fail();
		} catch (MalformedURLException e) {
		}
	}
}
