/*
 * Stand-in for Oracle XML DB (not part of the product): the Java functions behind the Oracle SQL/XML
 * constructs that H2 lacks. OracleXmlDbDriver registers them with CREATE ALIAS / CREATE AGGREGATE and
 * OracleSqlRewriter points the Oracle syntax at them. An XMLType value is a CLOB holding its XML text;
 * a value of any other type is text, escaped when it goes into XML. The functions take H2's Value so
 * that they see the SQL type of each argument.
 */
package org.lormedex.stubs.xmldb;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.h2.api.AggregateFunction;
import org.h2.value.DataType;
import org.h2.value.Value;
import org.h2.value.ValueNull;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDbFunctions {

	/** Marks the result of XMLAttributes, which only XMLElement takes. */
	private static final char ATTRIBUTES = '\uE000';

	/** XMLElement(name, [XMLAttributes(..),] value, ...). */
	public static Reader element(String name, Value... content) throws Exception {
		StringBuilder attributes = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (Value c : content) {
			String s = text(c);
			if (s != null && s.length() > 0 && s.charAt(0) == ATTRIBUTES) {
				attributes.append(s.substring(1));
			} else if (s != null) {
				body.append(toXml(c));
			}
		}
		return new StringReader("<" + name + attributes + ">" + body + "</" + name + ">");
	}

	/** XMLAttributes(value as "name", ...), here (name, value, ...). */
	public static String attributes(Value... nameValues) throws Exception {
		StringBuilder s = new StringBuilder().append(ATTRIBUTES);
		for (int i = 0; i < nameValues.length; i += 2) {
			if (text(nameValues[i + 1]) != null) {
				s.append(' ').append(text(nameValues[i])).append("=\"")
					.append(escape(text(nameValues[i + 1])).replace("\"", "&quot;")).append('"');
			}
		}
		return s.toString();
	}

	/** XMLForest(value as "name", ...), here (name, value, ...): one element per non-null value. */
	public static Reader forest(Value... nameValues) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			if (text(nameValues[i + 1]) != null) {
				String name = text(nameValues[i]);
				s.append('<').append(name).append('>').append(toXml(nameValues[i + 1])).append("</").append(name).append('>');
			}
		}
		return s.length() == 0 ? null : new StringReader(s.toString());
	}

	/** XMLConcat(xml, ...): null when every part is null. */
	public static Reader concat(Value... parts) throws Exception {
		StringBuilder s = null;
		for (Value p : parts) {
			if (text(p) != null) {
				s = (s == null ? new StringBuilder() : s).append(toXml(p));
			}
		}
		return s == null ? null : new StringReader(s.toString());
	}

	/** XMLType(text): the text as an XMLType value. */
	public static Reader xmltype(Value xml) throws Exception {
		return text(xml) == null ? null : new StringReader(text(xml));
	}

	/** xml.getClobVal(). */
	public static Reader clobval(Value xml) throws Exception {
		return xmltype(xml);
	}

	/** xml.getStringVal(). */
	public static String stringval(Value xml) throws Exception {
		return text(xml);
	}

	/** extract(xml, xpath): the matching nodes as XML, null when none match. */
	public static Reader extract(Value xml, String xpath) throws Exception {
		if (text(xml) == null) {
			return null;
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Node doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(text(xml))));
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
		if (nodes.getLength() == 0) {
			return null;
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				t.transform(new DOMSource(n), new StreamResult(out));
			} else {
				out.write(escape(n.getNodeValue()));
			}
		}
		return new StringReader(out.toString());
	}

	/** The PL/SQL function get_number(VARCHAR2) RETURN NUMBER of lormedex-schema.sql: NULL for non-numbers. */
	public static BigDecimal get_number(String s) {
		try {
			return s == null ? null : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * DBMS_XMLSCHEMA.registerSchema(url, bfilename(dir, file)), for each (url, file) pair: the file is
	 * read from the configuration folder (~/.lormedex, then the working directory) and listed in
	 * user_xml_schemas.
	 */
	public static int registerSchemas(Connection con, String... urlFiles) throws Exception {
		for (int i = 0; i < urlFiles.length; i += 2) {
			File file = new File(new File(System.getProperty("user.home"), ".lormedex"), urlFiles[i + 1]);
			if (!file.isFile()) {
				file = new File(System.getProperty("user.dir"), urlFiles[i + 1]);
			}
			try (PreparedStatement p = con.prepareStatement("INSERT INTO USER_XML_SCHEMAS (SCHEMA_URL, SCHEMA) VALUES (?, ?)")) {
				p.setString(1, urlFiles[i]);
				p.setString(2, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				p.executeUpdate();
			}
		}
		return urlFiles.length / 2;
	}

	/** XMLAgg(xml): the XML values of a group in one, null for none. */
	public static class XmlAgg implements AggregateFunction {
		private StringBuilder s;

		public void init(Connection con) {
		}

		public int getType(int[] inputTypes) {
			return Types.CLOB;
		}

		public void add(Object value) throws SQLException {
			if (value != null) {
				try {
					String xml = value instanceof Clob || value instanceof Reader ? text(value) : escape(text(value));
					s = (s == null ? new StringBuilder() : s).append(xml);
				} catch (Exception e) {
					throw new SQLException(e);
				}
			}
		}

		public Object getResult() {
			return s == null ? null : new StringReader(s.toString());
		}
	}

	/** An XMLType (CLOB) value goes in as it is, any other value as escaped text. */
	private static String toXml(Value value) throws Exception {
		return value.getValueType() == Value.CLOB ? text(value) : escape(text(value));
	}

	/** The text of a value; numbers in their shortest form, dates as xs:dateTime. */
	private static String text(Value value) throws Exception {
		if (value == null || value == ValueNull.INSTANCE) {
			return null;
		}
		if (DataType.isNumericType(value.getValueType())) {
			return text(value.getBigDecimal());
		}
		if (DataType.isDateTimeType(value.getValueType())) {
			String s = value.getString().replace(' ', 'T');
			return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
		}
		return value.getString();
	}

	private static String text(Object value) throws Exception {
		if (value instanceof Clob) {
			Clob c = (Clob) value;
			return c.getSubString(1, (int) c.length());
		}
		if (value instanceof Reader) {
			StringWriter w = new StringWriter();
			((Reader) value).transferTo(w);
			return w.toString();
		}
		if (value instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
		}
		return value.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
