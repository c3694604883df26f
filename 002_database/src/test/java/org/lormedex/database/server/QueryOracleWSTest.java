/*
 * Runs queries through QueryOracleWS against one database built once for the whole class. It
 * checks the XML documents returned for each data source, the syntax of items, conditions,
 * orderby, groupby and limits, chunked and segmented results, and what other users may read. The
 * forms of getAuthorizedData that take chunk and maximum sizes return a status line, the number of
 * results not yet fully returned and then the documents. Later getChunkResults calls on the same
 * instance hand out the rest. The tests only read the shared data.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lormedex.database.TestEnvironment;
import org.lormedex.database.util.SubjectHolder;

/**
 * Queries through QueryOracleWS on metadata archived through MetadataService: user1 owns files
 * f1 (in datagroup dg1, shared with user2), f2 (shared with group3, which holds user3), f3 (in dg1)
 * and f4 (marked for deletion), a variable, two monitored jobs and a workflow template wf1 of dg1.
 */
public class QueryOracleWSTest {

	/**
	 * user3 reaches data only through group3, whose sole member it is.
	 */
	static final String S1 = "/O=Grid/OU=Lormedex/CN=User One";
	static final String S2 = "/O=Grid/OU=Lormedex/CN=User Two";
	static final String S3 = "/O=Grid/OU=Lormedex/CN=User Three";
	static final String[] NONE = new String[0];

	/**
	 * f3 is given the localName user2 so that a test can show that matching the caller's user name
	 * grants no access.
	 */
	static String file(String name, int size, String format, String date) {
		return "<filemetadata><standard><localName>" + name + "</localName><byteSize>" + size + "</byteSize><format>" + format
				+ "</format><createDate>" + date + "</createDate></standard></filemetadata>";
	}

	/**
	 * The document a query for standard.ID alone returns for one file, used as the expected value
	 * throughout.
	 */
	static String id(String id) {
		return "<file_metadata><standard><ID>" + id + "</ID></standard></file_metadata>";
	}

	/**
	 * The database is built once for the class rather than per test, so every test sees the same
	 * archived data.
	 */
	@BeforeClass
	public static void archive() throws Exception {
		TestEnvironment.newHome();
		TestEnvironment.createDatabase();
		TestEnvironment.addUser("user1", S1);
		TestEnvironment.addUser("user2", S2);
		TestEnvironment.addUser("user3", S3);
		TestEnvironment.addGroup("group3", "user3");
		MetadataService ms = new MetadataService();
		String dg = "<datagroupmetadata><standard><datagroupname>runs</datagroupname></standard></datagroupmetadata>";
		ms.ArchiveGeneralMetadata(dg, "", "dg1", S1, null, "datagroup", null, null);
		ms.ArchiveFileMetadata(file("a.dat", 100, "txt", "2005-03-01T10:15:00"), "<run>7</run><site>north</site>", "f1", S1, "dg1",
				"file", new String[] {"user2"}, null, "gridhost", "/data/f1");
		ms.ArchiveFileMetadata(file("b.dat", 300, "txt", "2006-07-01T00:00:00"), "<run>12</run>", "f2", S1, null, "file", null,
				new String[] {"group3"}, "gridhost", "/data/f2");
		ms.ArchiveFileMetadata(file("user2", 200, "nc", "2006-07-01T00:00:00"), "", "f3", S1, "dg1", "file", null, null, "gridhost", "/data/f3");
		ms.ArchiveFileMetadata(file("d.dat", 50, "nc", "2006-07-01T00:00:00"), "", "f4", S1, null, "file", null, null, "gridhost", "/data/f4");
		// MarkService takes no subject argument, so the caller is set in SubjectHolder before f4
		// is marked.
		SubjectHolder.setSubject(S1);
		new MarkService().MarkForDeletion(new String[] {"f4"});
		ms.ArchiveVarAndMetadata("<varmetadata><standard><comment>a variable</comment></standard></varmetadata>", "", "v1", S1, null,
				"varmeta", null, null, "<vardata><var>3.5</var></vardata>");
		ms.ArchiveForMonitoring(dg, "", "job1", S1, null, "datagroup", null, null);
		ms.ArchiveForMonitoring(dg, "", "job2", S1, null, "datagroup", null, null);
		// ArchiveMetadata refuses an ID the caller does not own, so ownership of wf1 is granted
		// first.
		new AuthorisationRPC().AddPermissions("wf1", S1, NONE, NONE, NONE, NONE);
		ms.ArchiveMetadata("<wfmetadata><standard><workflowName>flow</workflowName></standard></wfmetadata>", "<step>1</step>", "wf1", S1, "",
				"workflow");
		// Makes dg1 a workflow of template wf1, which the workflow and wftemplate sources then
		// report.
		ms.UpdateWFTemplate("wf1", "dg1", S1, "");
	}

	/** The documents of a first chunk, as user1, with no size limits. */
	static String[] query(String query, String dataSource, String items, String orderby, String limit) throws Exception {
		// Chunk and maximum sizes of 0 put the whole result in one chunk, and the first two
		// entries, the status line and the pending count, are dropped.
		String[] chunk = new QueryOracleWS().getAuthorizedData(S1, query, dataSource, items, orderby, limit, "0", "0");
		return Arrays.copyOfRange(chunk, 2, chunk.length);
	}

	@Test
	public void aPlainQueryReturnsStandardAndCustomMetadata() throws Exception {
		// The four-argument form returns only documents, with no status entries. The custom
		// elements come after the standard element, and createDate comes back with a space in
		// place of the T.
		String[] docs = new QueryOracleWS().getAuthorizedData(S1, "standard.format = txt", "file", "*");
		assertEquals(2, docs.length);
		assertTrue(docs[0], docs[0].startsWith("<file_metadata><standard><ID>f1</ID><userID>user1</userID><archiveDate>"));
		assertTrue(docs[0], docs[0].endsWith("<localName>a.dat</localName><byteSize>100</byteSize><format>txt</format><createDate>2005-03-01 10:15:00"
				+ "</createDate><datagroups><datagroupID>dg1</datagroupID></datagroups></standard><run>7</run><site>north</site></file_metadata>"));
		assertTrue(docs[1], docs[1].startsWith("<file_metadata><standard><ID>f2</ID>"));
	}

	@Test
	public void chosenItemsOrderbyAndResultLimits() throws Exception {
		// Sorted by byteSize descending the files run f2 300, f3 200, f1 100, so a limit of 2
		// keeps f2 and f3, and '2nd' keeps only the second, f3.
		assertArrayEquals(new String[] {"<file_metadata><standard><ID>f2</ID><byteSize>300</byteSize></standard><run>12</run></file_metadata>",
				"<file_metadata><standard><ID>f3</ID><byteSize>200</byteSize></standard></file_metadata>"},
				query("", "file", "standard.ID, standard.byteSize, run", "orderby standard.byteSize desc", "2"));
		assertArrayEquals(new String[] {id("f3")}, query("", "file", "standard.ID", "orderby standard.byteSize desc", "2nd"));
		// num(run) sorts run as a number, giving 12 then 7, with f3, which has no run, last.
		assertArrayEquals(new String[] {id("f2"), id("f1"), id("f3")}, query("", "file", "standard.ID", "orderby num(run) desc", ""));
	}

	@Test
	public void groupbyWithAnAggregateAndDistinct() throws Exception {
		// Per format, txt counts f1 and f2 and nc only f3, since the marked f4 is left out, and
		// aggregates come back typed as double.
		assertArrayEquals(new String[] {"<file_metadata><standard><format>txt</format><count type=\"double\">2</count></standard></file_metadata>",
				"<file_metadata><standard><format>nc</format><count type=\"double\">1</count></standard></file_metadata>"},
				query("", "file", "count(*) groupby standard.format", "orderby count(*) desc", ""));
		assertArrayEquals(new String[] {"<file_metadata><standard><format>txt</format></standard></file_metadata>",
				"<file_metadata><standard><format>nc</format></standard></file_metadata>"},
				query("", "file", "distinct standard.format", "orderby standard.format desc", ""));
		// dg1 holds f1 and f3, so the count is 2, and the ID of the condition is appended after
		// the count.
		assertArrayEquals(new String[] {"<datagroup_metadata><standard><count type=\"double\">2</count><ID>dg1</ID></standard></datagroup_metadata>"},
				query("standard.ID = dg1", "datagroup", "count(standard.files.fileID)", "", ""));
		// a plain field after an aggregate in the orderby list is not aggregated
		assertArrayEquals(new String[] {"<file_metadata><standard><format>txt</format><count type=\"double\">2</count></standard></file_metadata>",
				"<file_metadata><standard><format>nc</format><count type=\"double\">1</count></standard></file_metadata>"},
				query("", "file", "count(*) groupby standard.format", "orderby sum(standard.byteSize) desc, standard.format", ""));
	}

	@Test
	public void joinDateAndCustomMetadataFields() throws Exception {
		// An empty datagroupID matches files in no datagroup, leaving f2, because f4 is marked.
		assertArrayEquals(new String[] {"<file_metadata><standard><ID>f1</ID><datagroups><datagroupID>dg1</datagroupID></datagroups></standard></file_metadata>",
				"<file_metadata><standard><ID>f3</ID><datagroups><datagroupID>dg1</datagroupID></datagroups></standard></file_metadata>"},
				query("standard.datagroups.datagroupID = dg1", "file", "standard.ID, standard.datagroups.datagroupID", "", ""));
		assertArrayEquals(new String[] {id("f2")}, query("standard.datagroups.datagroupID = ''", "file", "standard.ID", "", ""));
		// A bare date matches the whole day, while a date-time compares by time, so both 2006
		// files other than the marked f4 pass.
		assertArrayEquals(new String[] {id("f1")}, query("standard.createDate = 2005-03-01", "file", "standard.ID", "", ""));
		assertArrayEquals(new String[] {id("f2"), id("f3")}, query("standard.createDate > 2006-01-01 10:00:00", "file", "standard.ID", "", ""));
		assertArrayEquals(new String[] {"<file_metadata><standard><ID>f2</ID></standard><run>12</run></file_metadata>"},
				query("run > 10", "file", "standard.ID, run", "", ""));
		// NOR% matches the stored value north, so #like# here ignores case.
		assertArrayEquals(new String[] {id("f1")}, query("site #like# NOR%", "file", "standard.ID", "", ""));
	}

	@Test
	public void everyDataSourceAnswers() throws Exception {
		// Each row gives a data source, the start its first document must have and a piece it must
		// contain; the workflow source reports dg1 by its datagroup name, linked to template wf1.
		String[][] expected = {{"datagroup", "<datagroup_metadata><standard><ID>dg1</ID>", "<files><fileID>f1</fileID><fileID>f3</fileID></files>"},
				{"varmeta", "<varmeta_metadata><standard><ID>v1</ID>", "<comment>a variable</comment>"},
				{"var", "<var_data><standard><varID>v1</varID>", "</standard><var>3.5</var></var_data>"},
				{"monitor", "<monitor_metadata><standard><ID>job1</ID>", "<jobIndex>1</jobIndex>"},
				{"workflow", "<workflow_metadata><standard><ID>dg1</ID>", "<workflowName>runs</workflowName><wftemplate><ID>wf1</ID></wftemplate>"},
				{"wftemplate", "<wftemplate_metadata><standard><ID>wf1</ID>", "<workflows><workflowID>dg1</workflowID></workflows>"}};
		for (String[] e : expected) {
			String doc = query(e[0].equals("var") ? "standard.varID = v1" : "", e[0], "*", "", "")[0];
			assertTrue(doc, doc.startsWith(e[1]) && doc.contains(e[2]));
		}
		// 'var.*' (QueryGUI.findMetaByID) gives the <var> element of the stored <vardata> document
		assertArrayEquals(new String[] {"<var_data><var>3.5</var></var_data>"}, query("standard.varID = v1", "var", "var.*", "", ""));
		// jobIndex = max picks the user's latest job, job2 with index 2.
		assertArrayEquals(new String[] {"<monitor_metadata><standard><ID>job2</ID><jobIndex>2</jobIndex></standard></monitor_metadata>"},
				query("standard.jobIndex = max", "monitor", "standard.ID, standard.jobIndex", "", ""));
	}

	@Test
	public void resultsComeInChunksSegmentsAndUpToTheMaximumSize() throws Exception {
		// each document is 63 characters, 126 bytes
		QueryOracleWS qws = new QueryOracleWS();
		// A 260-byte chunk holds two 126-byte documents (252 bytes), the third comes through
		// getChunkResults, and once everything is handed out an empty array follows.
		assertArrayEquals(new String[] {"2 out of 3 returned", "1", id("f1"), id("f2")},
				qws.getAuthorizedData(S1, "", "file", "standard.ID", "orderby standard.ID", "", "260", "0"));
		assertArrayEquals(new String[] {"3 out of 3 returned", "0", id("f3")}, qws.getChunkResults());
		assertEquals(0, qws.getChunkResults().length);
		// This six-argument form takes a chunk of 80 bytes, which is 40 characters, so f1's
		// 63-character document is split into 40 and 23 characters.
		assertArrayEquals(new String[] {"first segment of result 1 (Total results: 1 )", "1", id("f1").substring(0, 40)},
				qws.getAuthorizedData(S1, "standard.ID = f1", "file", "standard.ID", "80", "0"));
		assertArrayEquals(new String[] {"last segment of result 1 (Total results: 1 )", "0", id("f1").substring(40)}, qws.getChunkResults());
		// A 260-byte maximum with no chunk size stops after two documents and warns, and the
		// pending count is 0 because the rest is dropped.
		assertArrayEquals(new String[] {"Warning: 2 out of 3 returned due to maximum size limit 260 (bytes) defined in ClientConfig.xml.", "0",
				id("f1"), id("f2")}, qws.getAuthorizedData(S1, "", "file", "standard.ID", "orderby standard.ID", "", "0", "260"));
	}

	@Test
	public void dataMarkedForDeletionComesOnlyFromTheMarkedQuery() throws Exception {
		// f4 is also nc but marked, so plain queries leave it out and only getAuthorizedMarkedData
		// returns it.
		assertArrayEquals(new String[] {id("f3")}, query("standard.format = nc", "file", "standard.ID", "", ""));
		assertArrayEquals(new String[] {id("f1"), id("f2"), id("f3")}, query("", "file", "standard.ID", "orderby standard.ID", ""));
		QueryOracleWS qws = new QueryOracleWS();
		assertArrayEquals(new String[] {"1 out of 1 returned", "0", id("f4")}, qws.getAuthorizedMarkedData(S1, "", "file", "standard.ID", "0", "0"));
		assertArrayEquals(new String[] {"1 out of 1 returned", "0", id("f4")},
				qws.getAuthorizedMarkedData(S1, "standard.format = nc", "file", "standard.ID", "0", "0"));
		try {
			// The marked query parses its condition the same way and throws ParseException on ==.
			qws.getAuthorizedMarkedData(S1, "standard.ID == f4", "file", "standard.ID", "0", "0");
			fail();
		} catch (java.text.ParseException e) {
		}
		assertArrayEquals(new String[] {id("f3")}, qws.getAuthorizedData(S1, "standard.format = nc", "file", "standard.ID"));
	}

	@Test
	public void otherUsersSeeOnlyWhatIsSharedDirectlyOrThroughAGroup() throws Exception {
		// user2 sees only f1, shared with it directly, and user3 sees only f2, through group3.
		assertArrayEquals(new String[] {id("f1")}, new QueryOracleWS().getAuthorizedData(S2, "", "file", "standard.ID"));
		assertArrayEquals(new String[] {id("f2")}, new QueryOracleWS().getAuthorizedData(S3, "standard.format = txt", "file", "standard.ID"));
		// a value equal to the caller's user ID does not lift the access check
		assertEquals(0, new QueryOracleWS().getAuthorizedData(S2, "standard.localName = user2", "file", "standard.ID").length);
	}

	@Test
	public void schemaTreeAndStandardMetadataFields() throws Exception {
		// The schema tree lists each standard field as an empty element carrying its type.
		assertEquals("<filemetadata><standard><ID type=\"string\"></ID><userID type=\"string\"></userID><archiveDate type=\"dateTime\"></archiveDate>"
				+ "<localName type=\"string\"></localName><byteSize type=\"long\"></byteSize><format type=\"string\"></format>"
				+ "<createDate type=\"dateTime\"></createDate><comment type=\"string\"></comment><version type=\"string\"></version></standard>"
				+ "</filemetadata>", new QueryOracleWS().getXMLSchemaTree(S1, "filemetadata"));
		java.util.List<String> sessions = ServerTestCase.sessions();
		new QueryOracleWS().getXMLSchemaTree(S1, "dgmetadata");
		assertEquals(sessions, ServerTestCase.sessions());
		// The standard fields come back as query paths under standard, in schema order.
		assertArrayEquals(new String[] {"standard.ID", "standard.userID", "standard.archiveDate", "standard.datagroupname", "standard.comment",
				"standard.version"}, new QueryOracleWS().getStandardMetadataFields("datagroup"));
	}

	@Test
	public void retrieveMetadataReturnsTheStoredDocument() throws Exception {
		// RetrieveMetadata gives the same document as a '*' query by ID, and a workflow template's
		// document ends with its custom step.
		assertEquals(new QueryOracleWS().getAuthorizedData(S1, "standard.ID = f1", "file", "*")[0], new MetadataService().RetrieveMetadata("f1", S1));
		assertTrue(new MetadataService().RetrieveMetadata("wf1", S1).endsWith("</standard><step>1</step></wftemplate_metadata>"));
		try {
			new MetadataService().RetrieveMetadata("nope", S1);
			fail();
		} catch (Exception e) {
			assertEquals("Could not find nope in the database.", e.getMessage());
		}
	}

	@Test
	public void aMalformedQueryIsRefused() throws Exception {
		try {
			new QueryOracleWS().getAuthorizedData(S1, "standard.ID == f1", "file", "*");
			fail();
		} catch (java.text.ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Query 'standard.ID == f1' is not formed correctly! Supported operators are:"));
		}
	}
}
