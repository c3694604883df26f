/*
 * Exercises archiving, retrieval, access rights, variables, queries, delete marks, datagroups and
 * workflow templates in local mode. Chunk size is 1000 bytes, set once for the class. One
 * registered user is made the current user for the whole class. The store and database persist
 * across tests, so each test uses IDs of its own. The test that switches users restores the first
 * user in a finally block, so later tests still run as the owner of the data.
 */
package org.lormedex.database;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lormedex.database.util.DuplicateIDException;
import org.lormedex.database.util.LormedexDBException;

/**
 * The client tools in local mode: the server classes run in-process on the stand-in database and
 * files are copied into a local store. Query results come in chunks of 1000 bytes.
 */
public class LocalModeTest {

	/**
	 * An empty array for the last two array arguments of archiveFileAndMetadata.
	 */
	private static final String NONE[] = new String[0];

	@BeforeClass
	public static void setUp() throws Exception {
		// The string replaces the chunk_bytesize value in the client configuration.
		LocalMode.setUp("1000");
		// Registering this user also makes its certificate the one the client reads, so every
		// later call runs as this user.
		LocalMode.useUser("alice", true);
	}

	/**
	 * localName is required, as the fm2 case below shows.
	 */
	private static String fileMetadata(String localName, String format) {
		return "<filemetadata><standard><localName>" + localName + "</localName><format>" + format
				+ "</format></standard></filemetadata>";
	}

	private static String localFile(String text) throws Exception {
		File f = File.createTempFile("data", ".txt", TestEnvironment.home);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * The ID is used as the file content, and ID plus ".txt" as its localName. The host and
	 * directory are ignored in local mode, since locateFile reports the local store.
	 */
	private static String archiveWithMetadata(String id, String format, String custom) throws Exception {
		return new GdArchive().archiveFileAndMetadata(id, localFile(id), "unused", "/unused",
				fileMetadata(id + ".txt", format), custom, "", NONE, NONE);
	}

	@Test
	public void fileIsCopiedToTheStoreLocatedAndRetrieved() throws Exception {
		GdArchive archive = new GdArchive();
		archive.archiveFile("f1", localFile("hello"), "unused", "/unused");
		// The final argument selects file metadata; the call returns the ID it attached to.
		assertEquals("f1", archive.archiveMetadata(fileMetadata("f1.txt", "txt"), "<run>1</run>", "f1", "", "file"));
		GdRetrieve retrieve = new GdRetrieve();
		String[] location = retrieve.locateFile("f1");
		// The location is localhost and the store directory, whatever host and path were passed to
		// archiveFile.
		assertArrayEquals(new String[] {"localhost", LocalMode.store.getPath()}, location);
		File out = new File(TestEnvironment.home, "out.txt");
		assertEquals(out.getPath(), retrieve.retrieveFile("f1", location[0], location[1], out.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		assertTrue(retrieve.retrieveMetadata("f1").contains("<localName>f1.txt</localName><format>txt</format>"));
		// the store keeps the first file under an ID
		try {
			archive.archiveFile("f1", localFile("other"), "unused", "/unused");
			fail();
		} catch (Exception e) {
			assertEquals("hello", new String(Files.readAllBytes(new File(LocalMode.store, "f1").toPath()), "UTF-8"));
		}
	}

	@Test
	public void fileAndMetadataAreArchivedTogetherOrNotAtAll() throws Exception {
		assertEquals("fm1", archiveWithMetadata("fm1", "txt", "<run>1</run>"));
		// Index 1 of the location is the directory.
		assertEquals(LocalMode.store.getPath(), new GdRetrieve().locateFile("fm1")[1]);
		// metadata without the required localName: the copied file is removed again
		try {
			new GdArchive().archiveFileAndMetadata("fm2", localFile("x"), "unused", "/unused",
					"<filemetadata><standard><format>txt</format></standard></filemetadata>", "<run/>", "", NONE, NONE);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not archive metadata."));
		}
		// fm1 from the same test must survive while fm2's copied file is gone.
		assertTrue(new File(LocalMode.store, "fm1").exists());
		assertFalse(new File(LocalMode.store, "fm2").exists());
	}

	@Test
	public void metadataIsRefusedWithoutReadAccessUntilShared() throws Exception {
		archiveWithMetadata("s1", "txt", "<run>1</run>");
		try {
			// A second user is registered but not yet granted access, so reading the first user's
			// metadata must fail.
			LocalMode.useUser("bob", true);
			try {
				new GdRetrieve().retrieveMetadata("s1");
				fail();
			} catch (LormedexDBException e) {
				assertTrue(e.getMessage().startsWith("You do not have permission"));
			}
			LocalMode.useUser("alice", false);
			// Rejected names come back in rejected[0], one entry each with the name first; only
			// the unregistered name is rejected.
			String[][][] rejected = new GdArchive().addAuthorisation("s1", new String[] {"bob", "nobody"}, null);
			assertEquals(1, rejected[0].length);
			assertEquals("nobody", rejected[0][0][0]);
			// Switching without registering again reuses the registration made above.
			LocalMode.useUser("bob", false);
			assertTrue(new GdRetrieve().retrieveMetadata("s1").contains("<ID>s1</ID>"));
		} finally {
			LocalMode.useUser("alice", false);
		}
	}

	@Test
	public void variablesAreArchivedWithOrBeforeTheirMetadata() throws Exception {
		String varMetadata = "<varmetadata><standard><comment>c</comment></standard></varmetadata>";
		GdArchive archive = new GdArchive();
		// Data and metadata are stored in one call, which returns the ID.
		assertEquals("v1", archive.archiveVarAndMetadata("v1", "<x>42</x>", varMetadata, "<c>1</c>", "", null, null));
		// Here the variable is stored first and its metadata is attached afterwards with the
		// varmeta type.
		archive.archiveXmlData("v2", "<y>7</y>");
		archive.archiveMetadata(varMetadata, "<c>2</c>", "v2", "", "varmeta");
		GdRetrieve retrieve = new GdRetrieve();
		assertEquals("<x>42</x>", retrieve.retrieveVar("v1"));
		assertEquals("<y>7</y>", retrieve.retrieveVar("v2"));
		assertTrue(retrieve.retrieveMetadata("v2").contains("<c>2</c>"));
		try {
			// A duplicate ID must throw and keep the stored value at 42.
			archive.archiveVarAndMetadata("v1", "<x>43</x>", varMetadata, "<c>3</c>", "", null, null);
			fail();
		} catch (DuplicateIDException e) {
			assertEquals("<x>42</x>", retrieve.retrieveVar("v1"));
		}
	}

	@Test
	public void queryResultsArriveInChunksOrderedAndGrouped() throws Exception {
		// each document is more than a third of a chunk; q3's is longer than a chunk (segments)
		StringBuffer longText = new StringBuffer();
		// 70 × 10 gives a 700-character text, which q3 carries as its custom run value.
		for (int i = 0; i < 70; i++) longText.append("0123456789");
		for (int i = 0; i < 4; i++) {
			// Even indexes get format txt (q0, q2) and odd ones dat (q1, q3), giving two groups of
			// two.
			archiveWithMetadata("q" + i, i % 2 == 0 ? "txt" : "dat", "<run>" + (i == 3 ? longText.toString() : "" + i) + "</run>");
		}
		QueryOracle query = new QueryOracle();
		// With descending localName order, q3 comes first and q0 last. q3's long document must
		// arrive whole in one result.
		String[] results = query.getAuthorizedData("standard.localName like q%", "file", "*", "standard.localName desc", "orderby");
		assertEquals(4, results.length);
		assertTrue(results[0].contains("<localName>q3.txt</localName>") && results[0].contains(longText));
		assertTrue(results[3].contains("<localName>q0.txt</localName>"));
		// The three-argument form has no ordering but returns the same four documents.
		assertEquals(4, query.getAuthorizedData("standard.localName like q%", "file", "*").length);
		// Grouping by format with a count gives one row per format, each count typed as double.
		results = query.getAuthorizedData("standard.localName like q%", "file", "count(standard.ID)", "standard.format", "groupby");
		assertEquals(2, results.length);
		assertTrue(results[0], results[0].contains("<format>dat</format><count type=\"double\">2</count>"));
	}

	@Test
	public void markedDataLeavesQueriesUntilUnmarked() throws Exception {
		archiveWithMetadata("m1", "txt", "<run>1</run>");
		archiveWithMetadata("m2", "txt", "<run>2</run>");
		GdMarkDelete mark = new GdMarkDelete();
		// one ID per call at this chunk size; the rejections are joined
		String[][] rejected = mark.markForDelete(new String[] {"m1", "nosuch", "m2"});
		assertEquals(1, rejected.length);
		assertEquals("nosuch", rejected[0][0]);
		QueryOracle query = new QueryOracle();
		// Marked data is hidden from getAuthorizedData but returned by getAuthorizedMarkedData.
		assertEquals(0, query.getAuthorizedData("standard.localName like m%", "file", "standard.ID").length);
		assertEquals(2, query.getAuthorizedMarkedData("standard.localName like m%", "file", "standard.ID").length);
		String[] marked = query.getAuthorizedMarkedData("standard.localName like m%", "file", "standard.ID", "standard.ID desc", "orderby");
		assertTrue(marked[0].contains("<ID>m2</ID>") && marked[1].contains("<ID>m1</ID>"));
		// Unmarking returns an empty rejection list, and m1 becomes queryable again.
		assertEquals(0, mark.unmarkForDelete(new String[] {"m1"}).length);
		assertEquals(1, query.getAuthorizedData("standard.localName like m%", "file", "standard.ID").length);
	}

	@Test
	public void datagroupsCollectData() throws Exception {
		archiveWithMetadata("d1", "txt", "<run>1</run>");
		String group = "<datagroupmetadata><standard><datagroupname>g</datagroupname></standard></datagroupmetadata>";
		GdDatagroup datagroup = new GdDatagroup();
		assertEquals("dg1", datagroup.createDatagroup(group, "<a>1</a>", "dg1", null, null));
		// The extra "monitor" argument creates a monitor instead of a plain datagroup.
		assertEquals("mon1", datagroup.createDatagroup(group, "<a>2</a>", "mon1", null, null, "monitor"));
		assertEquals(1, datagroup.updateDatagroup("dg1", "d1", "file"));
		QueryOracle query = new QueryOracle();
		assertTrue(query.getAuthorizedData("standard.ID = dg1", "datagroup", "standard.files.fileID")[0].contains("<fileID>d1</fileID>"));
		// The monitor reports jobIndex 1 though none was given.
		assertTrue(query.getAuthorizedData("standard.ID = mon1", "monitor", "standard.jobIndex")[0].contains("<jobIndex>1</jobIndex>"));
		// A datagroup is not found when queried as a monitor.
		assertEquals(0, query.getAuthorizedData("standard.ID = dg1", "monitor", "standard.ID").length);
	}

	@Test
	public void workflowTemplatesCollectData() throws Exception {
		archiveWithMetadata("w1", "txt", "<run>1</run>");
		GdWFTemplate template = new GdWFTemplate();
		assertEquals("wf1", template.archiveWFMetadata("<wfmetadata><standard><workflowName>w</workflowName></standard></wfmetadata>", "<b>2</b>", "wf1"));
		// Linking file w1 to the template makes it appear under standard.files in the template's
		// query result.
		assertEquals(1, template.updateWFTemplate("wf1", "w1", "file"));
		String[] results = new QueryOracle().getAuthorizedData("standard.ID = wf1", "wftemplate", "standard.workflowName, standard.files.fileID");
		assertTrue(results[0], results[0].contains("<workflowName>w</workflowName>") && results[0].contains("<fileID>w1</fileID>"));
	}
}
