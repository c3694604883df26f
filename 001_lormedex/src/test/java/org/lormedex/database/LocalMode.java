package org.lormedex.database;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.lormedex.database.server.GdProxyPathValidatorTest;
import org.lormedex.database.util.SubjectHolder;

/**
 * Local-mode set-up for the client's tests: a fresh home with the configuration files (mode local),
 * the stand-in database, a local file store and user certificates made here.
 */
public class LocalMode {

	public static File store;

	/** Fresh home and database; the local file store in the home; chunks of chunkBytes bytes. */
	public static void setUp(String chunkBytes) throws Exception {
		File conf = TestEnvironment.newHome();
		store = new File(TestEnvironment.home, "store");
		store.mkdir();
		File clientConfig = new File(conf, "ClientConfig.xml");
		String xml = new String(Files.readAllBytes(clientConfig.toPath()), "UTF-8")
				.replaceFirst("<mode>\\w+</mode>", "<mode>local</mode>")
				.replaceFirst("<localdir>[^<]*</localdir>", "<localdir>" + store.getPath() + "</localdir>")
				.replaceFirst("<chunk_bytesize>\\d+</chunk_bytesize>", "<chunk_bytesize>" + chunkBytes + "</chunk_bytesize>");
		Files.write(clientConfig.toPath(), xml.getBytes("UTF-8"));
		TestEnvironment.createDatabase();
	}

	/**
	 * Makes a self-signed certificate for CN=name (once per name), registers its subject as userID
	 * if register is true, and makes it the user certificate that the client reads.
	 */
	public static String useUser(String userID, boolean register) throws Exception {
		File cert = new File(TestEnvironment.home, userID + "cert.pem");
		if (!cert.exists()) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024);
			KeyPair keys = kpg.generateKeyPair();
			String dn = "CN=" + userID + ", OU=Lormedex, O=Grid";
			try (FileOutputStream out = new FileOutputStream(cert)) {
				CertUtil.writeCertificate(out, GdProxyPathValidatorTest.cert(dn, keys, dn, keys.getPrivate(), false, 0));
			}
		}
		CoGProperties.getDefault().setUserCertFile(cert.getPath());
		SubjectHolder.setSubject(null);
		String subject = SubjectHolder.getSubject();
		if (register) {
			TestEnvironment.addUser(userID, subject);
		}
		return subject;
	}
}
