package org.lormedex.database;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlDisplayTest {

	static final String DATAGROUP = "<datagroup_metadata><standard><ID>dg1</ID><datagroupname>run</datagroupname>"
			+ "<files><fileID>f1</fileID><fileID>f2</fileID></files></standard>"
			+ "<custom><solver>euler</solver></custom></datagroup_metadata>";
	static final String FILE = "<file_metadata><standard><ID>abc</ID><userID>u1</userID>"
			+ "<datagroups><datagroupID>dg1</datagroupID></datagroups></standard></file_metadata>";
	static final String VAR = "<var_data><standard><ID>v2</ID><varID>vm1</varID></standard></var_data>";

	@BeforeClass
	public static void home() throws Exception {
		TestEnvironment.newHome();
	}

	@Test
	public void displayShowsLinksTheLinkedWindowFollows() throws Exception {
		DisplayXml disp = new DisplayXml();
		disp.setHtmlOutput(true);
		String html = disp.transform(DATAGROUP, "xml2display.xsl");
		assertTrue(html, html.contains("<a href=\"http://standard.files.fileID=f1\">f1</a>"));
		assertTrue(html, html.contains("<a href=\"http://standard.files.fileID=f2\">f2</a>"));
		assertTrue(html, html.contains("<li>solver: euler</li>"));
		// The datagroup's own ID is shown without a link.
		assertFalse(html, html.contains("=dg1"));

		html = disp.transform(FILE, "xml2display.xsl");
		// The file's own ID is linked under the file_metadata path, which is the link the query
		// screen follows to save a file.
		assertTrue(html, html.contains("href=\"http://file_metadata.standard.ID=abc\""));
		assertTrue(html, html.contains("href=\"http://standard.datagroups.datagroupID=dg1\""));
		assertTrue(html, html.contains("<li>userID: u1</li>"));

		html = disp.transform(VAR, "xml2display.xsl");
		assertTrue(html, html.contains("href=\"http://var_data.standard.varID=vm1\""));
		// The variable's own ID is not linked; only the varID it refers to is.
		assertFalse(html, html.contains("=v2"));

		// without setHtmlOutput(true) the IDs are plain text
		html = new DisplayXml().transform(FILE, "xml2display.xsl");
		assertFalse(html, html.contains("<a "));
		assertTrue(html, html.contains("<li>ID: abc</li>"));
	}

	@Test
	public void transformerTakesOneStringParametersOrAnArray() throws Exception {
		XmlTransformer trans = new XmlTransformer();
		assertFalse(trans.transform(FILE, "xml2display.xsl").contains("<a "));
		// An ishtml parameter given as a name-value pair has the same effect as
		// setHtmlOutput(true).
		assertTrue(trans.transform(FILE, "xml2display.xsl", new String[][] {{"ishtml", "true"}}).contains("<a "));
		// The array form returns one output per input, in input order.
		String[] html = trans.transform(new String[] {FILE, VAR}, "xml2display.xsl", new String[][] {{"ishtml", "true"}});
		assertEquals(2, html.length);
		assertTrue(html[0].contains("=abc\""));
		assertTrue(html[1].contains("=vm1\""));
		try {
			trans.transform(FILE, "missing.xsl");
			fail();
		} catch (Exception e) {
			// A missing stylesheet throws an exception whose message names it.
			assertTrue(e.getMessage(), e.getMessage().contains("missing.xsl"));
		}
	}

	@Test
	public void domDocumentBecomesOneLine() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(FILE)));
		// With true, the output has no XML declaration and equals the input after trimming; the
		// one-argument form starts with the declaration.
		assertEquals(FILE, new DomDoc2String(doc, true).toString().trim());
		assertTrue(new DomDoc2String(doc).toString().startsWith("<?xml"));
	}
}
