/*
 * Runs the archive and retrieve client against grid services on this machine. A one-time set-up
 * starts the Axis services on a free loopback port. It registers the Globus subject of the current
 * user certificate as a database user, then rewrites the client configuration to central mode on
 * that port. Both tests archive into one shared directory under the test home, so each test uses
 * its own IDs. The server is stopped once, after all tests.
 */
package org.lormedex.database;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lormedex.computational.GridHosts;
import org.lormedex.database.server.StartServer;
import org.lormedex.database.util.DuplicateIDException;

/**
 * GdArchive and GdRetrieve in central mode with files over GridFTP: the services in Axis (StartServer on a free
 * loopback port) and the GridFTP server of scripts/start-globus.sh, both trusting the CA of
 * scripts/make-credentials.sh, whose proxy signs the requests and authenticates the transfers.
 */
public class GridArchiveTest {

	static File conf, dir;
	static SimpleAxisServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		GridHosts.assumeServers();
		CoGProperties.setDefault(null);
		// The certificate's subject DN is converted to Globus ID form, and that exact string is
		// registered for user1 below.
		String subject = CertUtil.toGlobusID(CertUtil.loadCertificate(CoGProperties.getDefault().getUserCertFile()).getSubjectDN().getName());
		// The CA file is found in the ca directory beside the file named by the
		// org.globus.config.file system property, and is copied into the configuration directory
		// at the next step.
		File ca = new File(new File(System.getProperty("org.globus.config.file")).getParentFile(), "ca/ca.pem");
		conf = TestEnvironment.newHome();
		TestEnvironment.createDatabase();
		TestEnvironment.addUser("user1", subject);
		Files.copy(ca.toPath(), new File(conf, "ca.pem").toPath());
		// This is a JKS keystore loaded from a null stream, so it holds no entries; it is saved as
		// client.ts in the configuration directory.
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(null, null);
		try (OutputStream out = new FileOutputStream(new File(conf, "client.ts"))) {
			ts.store(out, "changeit".toCharArray());
		}
		// Port 0 lets the system choose a free port; the chosen port is read back from the server
		// socket below.
		server = StartServer.start(0, true);
		File clientConfig = new File(conf, "ClientConfig.xml");
		// String.replace changes nothing when its text is absent, so this relies on the template
		// holding exactly port 8080 and local mode.
		Files.writeString(clientConfig.toPath(), Files.readString(clientConfig.toPath())
				.replace("http://127.0.0.1:8080/", "http://127.0.0.1:" + server.getServerSocket().getLocalPort() + "/")
				.replace("<mode>local</mode>", "<mode>central</mode>"));
		// The host passed with this directory is localhost, so the tests can read archived files
		// straight from it.
		dir = new File(TestEnvironment.home, "archive");
		dir.mkdir();
	}

	@AfterClass
	public static void stopServer() {
		// The server is still null when set-up stopped before StartServer.start, for example on a
		// failed assumption.
		if (server != null)
			server.stop();
	}

	/**
	 * Each call makes a new uniquely named file in the test home holding the given text.
	 */
	static File localFile(String text) throws Exception {
		File f = File.createTempFile("local", ".dat", TestEnvironment.home);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void archiveLocateRetrieve() throws Exception {
		GdArchive archive = new GdArchive();
		archive.archiveFile("f1", localFile("file one\n").getPath(), "localhost", dir.getPath());
		assertEquals("file one\n", Files.readString(new File(dir, "f1").toPath()));
		// A second archive under an existing ID must throw DuplicateIDException and leave the
		// first content in place.
		try {
			archive.archiveFile("f1", localFile("again").getPath(), "localhost", dir.getPath());
			fail("existing file name accepted");
		} catch (DuplicateIDException e) {
			assertEquals("file one\n", Files.readString(new File(dir, "f1").toPath()));
		}

		GdRetrieve retrieve = new GdRetrieve();
		String[] location = retrieve.locateFile("f1");
		// locateFile gives back the host and directory pair that archiveFile was given.
		assertArrayEquals(new String[] {"localhost", dir.getPath()}, location);
		File got = new File(TestEnvironment.home, "got.dat");
		// retrieveFile returns the local path it wrote to.
		assertEquals(got.getPath(), retrieve.retrieveFile("f1", location[0], location[1], got.getPath()));
		assertEquals("file one\n", Files.readString(got.toPath()));
	}

	@Test
	public void archiveWithMetadataAndRollback() throws Exception {
		GdArchive archive = new GdArchive();
		String metadata = "<filemetadata><standard><localName>f2.dat</localName></standard></filemetadata>";
		assertEquals("f2", archive.archiveFileAndMetadata("f2", localFile("two").getPath(), "localhost", dir.getPath(), metadata, null, null, null, null));
		assertTrue(new GdRetrieve().retrieveMetadata("f2").contains("f2.dat"));

		try {
			// This metadata has an empty standard element, so it is refused.
			archive.archiveFileAndMetadata("f3", localFile("three").getPath(), "localhost", dir.getPath(), "<filemetadata><standard/></filemetadata>", null, null, null, null);
			fail("invalid metadata accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not archive metadata. "));
		}
		// The refused metadata must also undo the file transfer, leaving no f3 in the directory.
		assertFalse(new File(dir, "f3").exists());
	}
}
