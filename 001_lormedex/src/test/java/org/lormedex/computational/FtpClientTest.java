package org.lormedex.computational;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.globus.ftp.FileInfo;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.exception.ServerException;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FtpClient against the GridFTP server of scripts/start-globus.sh on 127.0.0.1:2811 (same machine, so the
 *  remote paths are local ones). */
public class FtpClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpClient ftp = new FtpClient();

	@Before
	public void servers() {
		GridHosts.assumeServers();
	}

	@Test
	public void putGetAndRemove() throws Exception {
		File local = tmp.newFile("local.dat");
		byte[] data = "line one\nline two\n\u0000\u00ff binary tail".getBytes("ISO-8859-1");
		Files.write(local.toPath(), data);
		String dir = tmp.getRoot() + "/remote";
		ftp.makeDir("localhost", dir);
		assertTrue(new File(dir).isDirectory());
		ftp.putFile("localhost", local.getPath(), dir + "/put.dat", "-B");
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "put.dat").toPath()));
		File got = new File(tmp.getRoot(), "got.dat");
		ftp.getFile("localhost", dir + "/put.dat", got.getPath(), "-b");
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		ftp.rmFile("localhost", dir + "/put.dat");
		assertFalse(new File(dir, "put.dat").exists());
		ftp.rmDir("localhost", dir);
		assertFalse(new File(dir).exists());
	}

	@Test
	public void transferAndList() throws Exception {
		File from = tmp.newFile("from.txt");
		Files.write(from.toPath(), "third party\n".getBytes());
		ftp.transferFile("localhost", "localhost", from.getPath(), tmp.getRoot() + "/to.txt");
		assertEquals("third party\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "to.txt").toPath())));

		GridFTPClient client = new GridFTPClient("localhost", ftp.hostPort);
		client.authenticate(((ExtendedGSSManager) ExtendedGSSManager.getInstance()).createCredential(GSSCredential.INITIATE_AND_ACCEPT));
		client.changeDir(tmp.getRoot().getPath());
		Vector list = FtpClient.listAll(client);
		client.close();
		Vector<String> names = new Vector<String>();
		for (Object o : list)
			names.add(((FileInfo) o).getName());
		assertTrue(names.toString(), names.contains("from.txt") && names.contains("to.txt"));
	}

	@Test
	public void failures() throws Exception {
		File got = new File(tmp.getRoot(), "missing.out");
		try {
			ftp.getFile("localhost", tmp.getRoot() + "/missing", got.getPath());
			fail();
		} catch (ServerException e) {
		}
		try {
			ftp.putFile("localhost", tmp.newFile("x").getPath(), tmp.getRoot() + "/y", "-C");
			fail();
		} catch (IllegalArgumentException e) {
			assertFalse(new File(tmp.getRoot(), "y").exists());
		}
	}
}
