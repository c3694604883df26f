package org.lormedex.database.server;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Connection to an Oracle XML DB repository whose metadata tables hold one relational column per
 * standard metadata element and the custom metadata in an XMLType column. Every statement runs on
 * the inherited connection, so callers can share it and its transaction.
 */
public class OracleXMLColConn extends OracleConn {

    /** XMLType column of the metadata tables, holding the custom metadata. */
    private static final String METADATA_XML_COLUMN = "xmlData";

    /** Root element wrapped around the custom metadata, which arrives without one. */
    private static final String CUSTOM_ROOT = "custom";

    /** Mask of the dates in standard metadata, for example 2005-03-01T10:15:00. */
    private static final String DATE_MASK = "'YYYY-MM-DD\"T\"HH24:MI:SS'";

    private String idColumn = "ID";
    private String xmlColumn;

    public OracleXMLColConn() throws ConfigException {
        this(new Config("ServerConfig.xml"));
    }

    public OracleXMLColConn(Config cfg) throws ConfigException {
        super(cfg);
        xmlColumn = getVarDataXMLCol();
    }

    public void setIDColumn(String IDCol) {
        idColumn = IDCol;
    }

    public void setXMLColumn(String xmlCol) {
        xmlColumn = xmlCol;
    }

    public String getXMLColumnName() {
        return xmlColumn;
    }

    /** Builds "c1 = ? AND c2 = ?", comparing upper-cased values when not case sensitive. */
    private String where(String[] columns, boolean caseSens) {
        StringBuffer sql = new StringBuffer(" WHERE ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sql.append(" AND ");
            sql.append(caseSens ? columns[i] + " = ?" : "upper(" + columns[i] + ") = upper(?)");
        }
        return sql.toString();
    }

    /** Runs a query with the values as parameters and returns column 1 of every row. */
    private String[] column(String sql, String[] values) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql);
        try {
            for (int i = 0; values != null && i < values.length; i++) stmt.setString(i + 1, values[i]);
            ResultSet result = stmt.executeQuery();
            ArrayList rows = new ArrayList();
            while (result.next()) rows.add(result.getString(1));
            return (String[]) rows.toArray(new String[rows.size()]);
        } finally {
            stmt.close();
        }
    }

    private int update(String sql, String[] values) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) stmt.setString(i + 1, values[i]);
            return stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public boolean idExists(String id) throws Exception {
        return rowExists(new String[] {idColumn}, new String[] {id}, true);
    }

    public boolean rowExists(String[] columns, String[] values) throws Exception {
        return rowExists(columns, values, true);
    }

    public boolean rowExists(String[] columns, String[] values, boolean caseSens) throws Exception {
        return column("SELECT 1 FROM " + tbName + where(columns, caseSens), values).length > 0;
    }

    public String getIDByQuery(String column, String[] columns, String[] values) throws Exception {
        return getIDByQuery(column, columns, values, true);
    }

    /** Returns the named column of the first matching row of the current table, or null. */
    public String getIDByQuery(String column, String[] columns, String[] values, boolean caseSens)
            throws Exception {
        String[] ids = getIDsByQuery(column, columns, values, caseSens);
        return ids.length > 0 ? ids[0] : null;
    }

    public String[] getIDsByQuery(String column, String[] columns, String[] values) throws Exception {
        return getIDsByQuery(column, columns, values, true);
    }

    /** Returns the named column of every matching row of the current table. */
    public String[] getIDsByQuery(String column, String[] columns, String[] values, boolean caseSens)
            throws Exception {
        return column("SELECT " + column + " FROM " + tbName + where(columns, caseSens), values);
    }

    /** Inserts the ID and the XML document into the ID and XML columns of the current table. */
    public void store(String ID, String xmlDoc) throws Exception {
        update("INSERT INTO " + tbName + " (" + idColumn + ", " + delimL + xmlColumn + delimR
                + ") VALUES (?, XMLType(?))", new String[] {ID, xmlDoc});
    }

    public void store(String[] columns, String[] values) throws Exception {
        store(columns, values, false);
    }

    /** Inserts a row of the given values into the current table. The flag has no effect. */
    public void store(String[] columns, String[] values, boolean ignoreConstraints) throws Exception {
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < columns.length; i++) marks.append(i > 0 ? ", ?" : "?");
        update("INSERT INTO " + tbName + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")",
                values);
    }

    public void store(String[] columns, String[] values, String xmlCustom) throws Exception {
        store(columns, values, xmlCustom, false);
    }

    /**
     * Inserts a metadata row: each standard element into the column of the same name, dates
     * given as yyyy-MM-dd'T'HH:mm:ss, and the custom metadata, wrapped in a root element, into
     * the XMLType column. The flag has no effect.
     */
    public void store(String[] columns, String[] values, String xmlCustom, boolean ignoreConstraints)
            throws Exception {
        Statement probe = connection.createStatement();
        ResultSetMetaData meta = probe.executeQuery("SELECT * FROM " + tbName + " WHERE 1 = 0").getMetaData();
        ArrayList dates = new ArrayList();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnType(i) == Types.DATE || meta.getColumnType(i) == Types.TIMESTAMP) {
                dates.add(meta.getColumnName(i).toUpperCase());
            }
        }
        probe.close();
        StringBuffer cols = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < columns.length; i++) {
            cols.append(delimL + columns[i] + delimR + ", ");
            marks.append(dates.contains(columns[i].toUpperCase()) ? "to_date(?, " + DATE_MASK + "), " : "?, ");
        }
        String[] all = new String[values.length + 1];
        System.arraycopy(values, 0, all, 0, values.length);
        all[values.length] = "<" + CUSTOM_ROOT + ">" + (xmlCustom == null ? "" : xmlCustom) + "</" + CUSTOM_ROOT + ">";
        update("INSERT INTO " + tbName + " (" + cols + delimL + METADATA_XML_COLUMN + delimR + ") VALUES ("
                + marks + "XMLType(?))", all);
    }

    /** Replaces the XML document in the named column of the row with the given ID. */
    public void updateByID(String id, String columnName, String xml) throws Exception {
        update("UPDATE " + tbName + " SET " + delimL + columnName + delimR + " = XMLType(?) WHERE "
                + idColumn + " = ?", new String[] {xml, id});
    }

    /** Returns the document in the XML column of the row with the given ID, or null. */
    public String getXmlByID(String ID) throws Exception {
        String[] xml = column("SELECT t." + delimL + xmlColumn + delimR + ".getClobVal() FROM " + tbName
                + " t WHERE t." + idColumn + " = ?", new String[] {ID});
        return xml.length > 0 ? xml[0] : null;
    }

    public int deleteByID(String specID, String table, String IDCol) throws Exception {
        return update("DELETE FROM " + table + " WHERE " + IDCol + " = ?", new String[] {specID});
    }

    /** Runs a query; the caller closes the statement, for example with closeStmtAndCon. */
    public ResultSet executeQuery(String sql) throws SQLException {
        return connection.createStatement().executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        Statement stmt = connection.createStatement();
        try {
            return stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /** Closes the statement behind the result set, and the connection unless it is shared. */
    public void closeStmtAndCon(ResultSet result, boolean sharedCon) throws SQLException {
        if (result != null) result.getStatement().close();
        if (!sharedCon) close();
    }

    /** Returns column 1 (a CLOB) of each row of the query. */
    public String[] getAuthorizedData(String sql) throws SQLException {
        return column(sql, null);
    }

    /** Returns column 1 (a VARCHAR2) of each row of the query. */
    public String[] getAuthorizedData_getStringVal(String sql) throws SQLException {
        return column(sql, null);
    }

    /**
     * Returns the document in column 2 of each row, adding for each join item (such as
     * standard.datagroups.datagroupID) one element per row of its SQL, which is run with the row's
     * ID (column 1) as its parameter.
     */
    public String[] getAuthorizedData(String sql, String[] joinItems, String[] joinSQL) throws Exception {
        Statement stmt = connection.createStatement();
        ArrayList rows = new ArrayList();
        try {
            ResultSet result = stmt.executeQuery(sql);
            while (result.next()) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(result.getString(2))));
                for (int i = 0; i < joinItems.length; i++) {
                    String[] path = joinItems[i].split("\\.");
                    Node parent = doc.getDocumentElement();
                    for (int p = 0; p < path.length - 1; p++) {
                        Node child = null;
                        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                            if (path[p].equals(n.getNodeName())) child = n;
                        }
                        parent = child != null ? child : parent.appendChild(doc.createElement(path[p]));
                    }
                    String[] values = column(joinSQL[i], new String[] {result.getString(1)});
                    for (int v = 0; v < values.length; v++) {
                        Element el = doc.createElement(path[path.length - 1]);
                        el.setTextContent(values[v]);
                        parent.appendChild(el);
                    }
                }
                StringWriter out = new StringWriter();
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.transform(new DOMSource(doc), new StreamResult(out));
                rows.add(out.toString());
            }
        } finally {
            stmt.close();
        }
        return (String[]) rows.toArray(new String[rows.size()]);
    }

    /** Returns the XML schemas of the query, keyed by URL (column 1), with the schema (column 2). */
    public Hashtable getXMLSchemas(String sql) throws SQLException {
        Hashtable schemas = new Hashtable();
        Statement stmt = connection.createStatement();
        try {
            ResultSet result = stmt.executeQuery(sql);
            while (result.next()) schemas.put(result.getString(1), result.getString(2));
        } finally {
            stmt.close();
        }
        return schemas;
    }
}
