/*
 * Tests ProxyInfo's description of the proxy, its validity checks and proxy removal, using the
 * proxy named by the Globus configuration. The setup records the configured proxy path and the
 * teardown writes it back, because destroyCopy points the default CoG properties at other files.
 * Each test is skipped unless the credentials exist.
 */
package org.lormedex.computational;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GlobusCredential;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProxyInfo on the 12-hour, 2048-bit RFC 3820 proxy of scripts/make-credentials.sh. */
public class ProxyInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String proxy;

	@Before
	public void credentials() {
		GridHosts.assumeCredentials();
		proxy = CoGProperties.getDefault().getProxyFile();
	}

	@After
	public void restore() {
		if (proxy != null)
			CoGProperties.getDefault().setProxyFile(proxy);
	}

	@Test
	public void describe() throws Exception {
		// The expected prefix is the user certificate's subject in Globus slash form, followed by
		// the extra CN that the proxy adds.
		String user = CertUtil.toGlobusID(CertUtil.loadCertificate(CoGProperties.getDefault().getUserCertFile()).getSubjectDN().getName());
		assertTrue(ProxyInfo.returnSubject(), ProxyInfo.returnSubject().startsWith(user + "/CN="));
		String all = ProxyInfo.returnAll();
		assertTrue(all, all.startsWith("subject  : O=Grid,OU=Lormedex,CN=Test User,CN="));
		assertTrue(all, all.contains("\ntype     : RFC 3820 compliant impersonation proxy\nstrength : 2048 bits\ntimeleft : "));
	}

	@Test
	public void validity() throws Exception {
		// Counts whole hours left, rounded down. With 43000 seconds left, hours is 11, so a
		// minimum of 11 passes and 12 fails.
		int hours = (int) (new GlobusCredential(proxy).getTimeLeft() / 3600);
		assertTrue(ProxyInfo.isValidMinHours(0));
		assertTrue(ProxyInfo.isValidMinHours(hours));
		assertFalse(ProxyInfo.isValidMinHours(hours + 1));
		// The proxy's key is 2048 bits, so that minimum passes and 4096 fails.
		assertTrue(ProxyInfo.isValidMinStrength(2048));
		assertFalse(ProxyInfo.isValidMinStrength(4096));
	}

	@Test
	public void destroyCopy() throws Exception {
		File copy = tmp.newFile("proxy.pem");
		// Only a copy is destroyed, and the real proxy must survive because the other tests need
		// it.
		Files.copy(new File(proxy).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		CoGProperties.getDefault().setProxyFile(copy.getPath());
		ProxyInfo.destroyProxy();
		assertFalse(copy.exists());
		assertTrue(new File(proxy).exists());

		// A file that holds no credential must make destroyProxy throw and must stay in place.
		File notProxy = tmp.newFile("not-a-proxy.pem");
		Files.write(notProxy.toPath(), "no credential".getBytes());
		CoGProperties.getDefault().setProxyFile(notProxy.getPath());
		try {
			ProxyInfo.destroyProxy();
			fail();
		} catch (Exception e) {
			// jglobus 2.1.0 fails with a RuntimeException ("no certs") while building its GlobusCredentialException
			assertTrue(notProxy.exists());
		}
	}
}
