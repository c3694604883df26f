/*
 * Runs the database client tools in central mode from end to end. startServer builds a home and a
 * database with two users, then a test CA, a user and a stranger with their proxies. It starts the
 * services on a free port and rewrites ClientConfig.xml to point at them; stopServer stops the
 * server and resets the CoG defaults. The tests archive, retrieve, query in chunks, update
 * datagroups and templates, and mark records. They also check that a duplicate ID, unsigned,
 * altered or untrusted requests and a missing proxy are refused. Tests that swap the proxy file
 * put the default one back in finally, because later tests rely on it.
 */
package org.lormedex.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPSender;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.globus.common.CoGProperties;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lormedex.database.server.GdProxyPathValidatorTest;
import org.lormedex.database.proxy.ClientHandler;
import org.lormedex.database.proxy.LocationRPCProxy;
import org.lormedex.database.proxy.WebServiceException;
import org.lormedex.database.server.StartServer;
import org.lormedex.database.util.DuplicateIDException;

/**
 * The client tools in central mode, over HTTP to the services in Axis (StartServer on a free loopback port):
 * every request is signed by ClientHandler with the proxy of a test CA's user and checked by ServiceHandler.
 * The user certificate the client reads names a stranger the database doesn't know, so each job works only if
 * the services act as the proxy's subject.
 */
public class CentralModeTest {

	/**
	 * The user certificate's DN in slash form, registered as user1; AddLocation and the raw calls
	 * in refusals send it as the subject.
	 */
	static final String SUBJECT = "/O=Lormedex/CN=Test User";
	/**
	 * queryInChunks swaps central for chunk, so its query matches only the five records it
	 * creates.
	 */
	static final String VAR = "<varmetadata><standard><comment>central</comment></standard></varmetadata>";
	static File conf, proxy, strangerProxy;
	static SimpleAxisServer server;
	static String services;

	@BeforeClass
	public static void startServer() throws Exception {
		conf = TestEnvironment.newHome();
		TestEnvironment.createDatabase();
		TestEnvironment.addUser("user1", SUBJECT);
		TestEnvironment.addUser("user2", "/O=Lormedex/CN=Other User");
		// Bouncy Castle is registered before any certificate or proxy is built.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair caKeys = gen.generateKeyPair(), userKeys = gen.generateKeyPair(), otherKeys = gen.generateKeyPair();
		// The CA is self-signed: its subject and issuer are the same name, it is signed by its own
		// key, and it is marked as a CA.
		X509Certificate ca = GdProxyPathValidatorTest.cert("CN=Test CA,O=Lormedex", caKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(), true, 0);
		X509Certificate user = GdProxyPathValidatorTest.cert("CN=Test User,O=Lormedex", userKeys, "CN=Test CA,O=Lormedex", caKeys.getPrivate(), false, 0);
		X509Certificate otherCa = GdProxyPathValidatorTest.cert("CN=Other CA,O=Elsewhere", otherKeys, "CN=Other CA,O=Elsewhere", otherKeys.getPrivate(), true, 0);
		// The stranger reuses the user's key pair but is issued by the other CA, so its proxy
		// fails only on the chain of trust.
		X509Certificate stranger = GdProxyPathValidatorTest.cert("CN=Stranger,O=Elsewhere", userKeys, "CN=Other CA,O=Elsewhere", otherKeys.getPrivate(), false, 0);
		// Only the test CA is written to conf, which is why the refusal in refusals lists just
		// that issuer.
		Files.writeString(new File(conf, "ca.pem").toPath(), pem(ca));
		File strangerCert = new File(TestEnvironment.home, "usercert.pem");
		Files.writeString(strangerCert.toPath(), pem(stranger));
		proxy = proxyFile("proxy.pem", user, userKeys.getPrivate());
		strangerProxy = proxyFile("stranger.pem", stranger, userKeys.getPrivate());
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(null, null);
		try (OutputStream out = new FileOutputStream(new File(conf, "client.ts"))) {
			ts.store(out, "changeit".toCharArray());
		}
		CoGProperties.getDefault().setUserCertFile(strangerCert.getPath());
		CoGProperties.getDefault().setProxyFile(proxy.getPath());

		// Port 0 lets the system pick a free port, which the next line reads back to form the
		// services URL.
		server = StartServer.start(0, true);
		services = "http://127.0.0.1:" + server.getServerSocket().getLocalPort() + "/axis/services/";
		File clientConfig = new File(conf, "ClientConfig.xml");
		// Points the client at this server, switches it to central mode and sets chunks to 150
		// bytes, so a query over five records needs several chunks.
		Files.writeString(clientConfig.toPath(), Files.readString(clientConfig.toPath())
				.replace("http://127.0.0.1:8080/axis/services/", services).replace("<mode>local</mode>", "<mode>central</mode>")
				.replaceAll("<chunk_bytesize>\\d+</chunk_bytesize>", "<chunk_bytesize>150</chunk_bytesize>"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Drops the CoG defaults whose proxy and user-certificate paths this class changed.
		CoGProperties.setDefault(null);
	}

	static String pem(X509Certificate cert) throws Exception {
		// The MIME encoder breaks the Base64 body into 76-character lines, the layout PEM uses.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	static File proxyFile(String name, X509Certificate cert, PrivateKey key) throws Exception {
		// Builds a 1024-bit proxy valid for 3600 seconds, of the GSI 4 impersonation type, signed
		// with the given certificate's key.
		GlobusCredential cred = BouncyCastleCertProcessingFactory.getDefault().createCredential(new X509Certificate[] {cert}, key,
				1024, 3600, GSIConstants.GSI_4_IMPERSONATION_PROXY);
		File file = new File(TestEnvironment.home, name);
		try (OutputStream out = new FileOutputStream(file)) {
			cred.save(out);
		}
		return file;
	}

	/** Calls a service through the given request handlers only (no session, no ClientHandler unless given). */
	static Object call(String service, String method, Object[] args, Handler... handlers) throws Exception {
		SimpleChain request = new SimpleChain();
		// Handlers run in the order given, so a handler placed after ClientHandler sees the
		// message already signed.
		for (Handler h : handlers) {
			request.addHandler(h);
		}
		SimpleProvider provider = new SimpleProvider();
		// The chain holds only the given handlers ahead of an HTTPSender, with no response chain.
		provider.deployTransport("http", new SimpleTargetedChain(request, new HTTPSender(), null));
		Call call = (Call) new Service(provider).createCall();
		call.setTargetEndpointAddress(services + service);
		call.setOperationName(new QName(services + service, method));
		return call.invoke(args);
	}

	@Test
	public void archiveAndRetrieve() throws Exception {
		GdArchive archive = new GdArchive();
		// archiveVarAndMetadata returns the ID it stored, here v1.
		assertEquals("v1", archive.archiveVarAndMetadata("v1", "<data>1</data>", VAR, null, null, null, null));
		archive.archiveXmlData("x1", "<data>2</data>");
		archive.archiveMetadata(VAR, null, "x1", null, "varmeta");
		// Index 0 holds the rejected users; user2 is a known user, and the test expects none to be
		// rejected.
		assertEquals(0, archive.addAuthorisation("x1", new String[] {"user2"}, null)[0].length);
		// The location is added through the raw proxy, which names SUBJECT directly.
		new LocationRPCProxy(services + "LocationRPC").AddLocation("x1", "127.0.0.1", "/archive", "SUCCESS", "", SUBJECT);

		GdRetrieve retrieve = new GdRetrieve();
		assertEquals("<data>2</data>", retrieve.retrieveVar("x1"));
		// The stored metadata names user1, the database user of the proxy's subject, not the
		// stranger of usercert.pem.
		assertTrue(retrieve.retrieveMetadata("v1"), retrieve.retrieveMetadata("v1").contains("<userID>user1</userID>"));
		assertArrayEquals(new String[] {"127.0.0.1", "/archive"}, retrieve.locateFile("x1"));
	}

	/** Two results fit in a chunk: the rest comes from the session in later calls. */
	@Test
	public void queryInChunks() throws Exception {
		for (int i = 0; i < 5; i++) {
			new GdArchive().archiveVarAndMetadata("q" + i, "<data/>", VAR.replace("central", "chunk"), null, null, null, null);
		}
		// With 150-byte chunks the five results arrive over several calls, so a count of five,
		// with q4 last, shows that the later chunks were fetched and joined.
		String[] results = new QueryOracle().getAuthorizedData("standard.comment = chunk", "varmeta", "standard.ID");
		assertEquals(java.util.Arrays.toString(results), 5, results.length);
		assertTrue(results[4], results[4].contains("<ID>q4</ID>"));
	}

	@Test
	public void datagroupsAndTemplates() throws Exception {
		GdDatagroup datagroups = new GdDatagroup();
		String group = "<datagroupmetadata><standard><datagroupname>g</datagroupname></standard></datagroupmetadata>";
		datagroups.createDatagroup(group, null, "dg1", null, null);
		// The extra monitor argument uses the six-argument form of createDatagroup.
		datagroups.createDatagroup(group, null, "mon1", null, null, "monitor");
		new GdArchive().archiveVarAndMetadata("v2", "<data/>", VAR, null, null, null, null);
		// Adding v2 must return 1, both for the datagroup and for the template.
		assertEquals(1, datagroups.updateDatagroup("dg1", "v2", "varmeta"));
		GdWFTemplate templates = new GdWFTemplate();
		templates.archiveWFMetadata("<wfmetadata><standard><workflowName>w</workflowName></standard></wfmetadata>", null, "wf1");
		assertEquals(1, templates.updateWFTemplate("wf1", "v2", "varmeta"));
	}

	@Test
	public void markAndUnmark() throws Exception {
		new GdArchive().archiveVarAndMetadata("m1", "<data/>", VAR, null, null, null, null);
		GdMarkDelete marks = new GdMarkDelete();
		// An empty result means every ID was marked; the unknown ID comes back as one entry.
		assertEquals(0, marks.markForDelete(new String[] {"m1"}).length);
		assertEquals(1, marks.markForDelete(new String[] {"nothing"}).length);
		assertEquals(0, marks.unmarkForDelete(new String[] {"m1"}).length);
	}

	@Test
	public void duplicateIDReachesTheClient() throws Exception {
		GdArchive archive = new GdArchive();
		archive.archiveVarAndMetadata("dup", "<data/>", VAR, null, null, null, null);
		try {
			// Archiving the same ID a second time must reach the client as DuplicateIDException
			// rather than as a generic fault.
			archive.archiveVarAndMetadata("dup", "<data/>", VAR, null, null, null, null);
			fail("duplicate accepted");
		}
		catch (DuplicateIDException e) {
			// as the callers expect
		}
	}

	@Test
	public void refusals() throws Exception {
		Object[] args = {"v1", SUBJECT};
		// Without ClientHandler the request is unsigned, and the server answers with the fault
		// code Server.
		try {
			call("VarDataService", "RetrieveVar", args);
			fail("unsigned request accepted");
		}
		catch (AxisFault f) {
			assertEquals(f.getFaultString(), "Server", f.getFaultCode().getLocalPart());
		}
		// This handler runs after ClientHandler has signed and replaces the ID v1 with x1, so the
		// signed content no longer matches.
		Handler tamper = new BasicHandler() {
			public void invoke(MessageContext context) throws AxisFault {
				context.setMessage(new Message(context.getRequestMessage().getSOAPPartAsString().replace(">v1<", ">x1<")));
			}
		};
		try {
			call("VarDataService", "RetrieveVar", args, new ClientHandler(), tamper);
			fail("changed request accepted");
		}
		catch (AxisFault f) {
			assertEquals("Security error. Signature of message is not valid.", f.getFaultString());
		}
		// The stranger's proxy is signed with the right key but chains to an untrusted CA.
		CoGProperties.getDefault().setProxyFile(strangerProxy.getPath());
		try {
			new GdRetrieve().retrieveVar("v1");
			fail("proxy of an untrusted CA accepted");
		}
		catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("issued by one of the following: [/O=Lormedex/CN=Test CA]"));
		}
		finally {
			CoGProperties.getDefault().setProxyFile(proxy.getPath());
		}
		// With a proxy file that does not exist, ClientHandler must fail before sending, and the
		// fault must name the file.
		CoGProperties.getDefault().setProxyFile(new File(TestEnvironment.home, "missing.pem").getPath());
		try {
			call("VarDataService", "RetrieveVar", args, new ClientHandler());
			fail("request sent without a signature");
		}
		catch (AxisFault f) {
			assertTrue(f.getFaultString(), f.getFaultString().contains("missing.pem"));
		}
		finally {
			CoGProperties.getDefault().setProxyFile(proxy.getPath());
		}
	}

	/** A fault's message is the text after the last "Exception:" of its first line. */
	@Test
	public void faultMessages() {
		// The first line ends in SQLException:, so nothing follows the last Exception: and the
		// message is empty.
		assertEquals("", new WebServiceException("Query failed. java.sql.SQLException:\nTable not found").getMessage());
	}
}
