package org.lormedex.database.server;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.DocumentException;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.FindConfigFile;
import org.lormedex.database.util.GdXpathClient;

/**
 * Builds an XML tree of element names and types from schemas stored in the database, following
 * genie sub-schemas into nested elements. The writer and buffer are created once per instance, so
 * a second parseSchema call on the same instance returns the earlier output followed by the new
 * tree.
 */
public class CreateSchemaTree {

    /**
     * URLs of the schemas included by the parsed schemas.
     */
    private ArrayList externalSchema = new ArrayList();

    /**
     * XML streamreader: factory.
     */
    private XMLInputFactory inFactory;

    /**
     * XML streamwriter: factory.
     */
    private XMLOutputFactory outFactory;

    /**
     * Buffer holding the created XML document.
     */

    private StringWriter buffer;

    /**
     * XML streamwriter: to create XML document.
     */
    private XMLStreamWriter xmlw;

    /**
     * XPath client
     */
    private GdXpathClient xpathClient;

    /**
     * Hash table stores schemas. [key: URL] [value: schema XML string]
     */
    private Hashtable schemaHash;

    /**
     * Url head of all Lormedex schemas.
     */
    private String schemaUrlHead;

    /**
     * URL location of main schema.
     */
    private String mainSchemaURL;

    /**
     * Location of config file.
     */
    private String configLocation;

    /**
     * Constructor.
     * 
     * @throws Exception
     */
    public CreateSchemaTree() throws Exception {

        // This sets a JVM-wide system property before newInstance is called, so this and every
        // later XMLInputFactory lookup in the process picks that parser factory.
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.bea.xml.stream.MXParserFactory");

        inFactory = XMLInputFactory.newInstance();
        outFactory = XMLOutputFactory.newInstance();

        buffer = new StringWriter();
        // No document start is ever written, so the buffer holds only the element tree, with no
        // XML declaration.
        xmlw = outFactory.createXMLStreamWriter(buffer);

        // find config file and create xpath client
        FindConfigFile find = new FindConfigFile();
        // The config must hold one /xmlschema/schema entry per schema name, each with
        // schema_url_head and main_schema children.
        this.configLocation = find.getFileLocation("ServerQuerySchema.xml");
        File configFile = new File(configLocation);

        xpathClient = new GdXpathClient(configFile);
    }

    /**
     * Parses schema. Parse starting from the main schema and retrieve all sub-schemas.
     * 
     * @param certificateSubject
     *            The user's certificate subject.
     * @param schemaName
     *            Name of schema.
     * @return String - the XML structure of the schema.
     * @throws Exception
     */
    public String parseSchema(String certificateSubject, String schemaName) throws Exception {

        // Both URLs must be resolved before retrieveSchemas and parse run. The database query
        // filters on the URL head, and parse starts from the main schema URL. parse also reads
        // schemaHash, which stays null until retrieveSchemas fills it.
        try {
            String xpath = new StringBuffer().append("/xmlschema/schema[@name=\'").append(schemaName).append(
                    "\']/schema_url_head").toString();
            // The head is reused as the SQL LIKE prefix and as the prefix of every sub-schema URL
            // built in addElement.
            this.schemaUrlHead = xpathClient.firstValueOf(xpath);

            // A schema name with no config entry ends here with a ConfigException naming the
            // config file.
            if (schemaUrlHead == null) {
                String err = new StringBuffer().append("Cannot find necessary information about schema \'").append(
                        schemaName).append("\' in ").append(this.configLocation).toString();
                throw new ConfigException(err);
            }

            xpath = new StringBuffer().append("/xmlschema/schema[@name=\'").append(schemaName).append(
                    "\']/main_schema").toString();
            this.mainSchemaURL = xpathClient.firstValueOf(xpath);

            if (mainSchemaURL == null) {
                String err = new StringBuffer().append("Cannot find necessary information about schema \'").append(
                        schemaName).append("\' in ").append(this.configLocation).toString();
                throw new ConfigException(err);
            }
        }
        catch (DocumentException ed) {
            // Only the config file location is reported; the parser's own message is dropped.
            String err = new StringBuffer().append("Error occurred when parsing ").append(this.configLocation)
                    .toString();
            throw new Exception(err);
        }

        // retrieve main schema and the sub-schemas from database
        this.retrieveSchemas(certificateSubject);

        // parsing the schema
        this.parse(this.mainSchemaURL);

        // This is everything written to the buffer so far, including output from earlier calls on
        // this instance.
        xmlw.flush();
        return buffer.toString();
    }

    /**
     * Recursively retrieves elements information of a schema or subschema.
     * 
     * @param schemaURL
     *            Schema URL.
     * @throws Exception
     */
    private void parse(String schemaURL) throws Exception {
        // Recursion happens through addElement, which calls back here for included genie
        // sub-schemas. A URL missing from the fetched schemas ends that branch silently.
        String schemaXML = null;

        // if the schema doesn't exist in the DB,
        // don't parse it and just return.
        if (!this.schemaHash.containsKey(schemaURL)) {
            return;
        }

        schemaXML = this.schemaHash.get(schemaURL).toString();

        // parsing...
        StringReader read = new StringReader(schemaXML);

        XMLStreamReader xmlr = inFactory.createXMLStreamReader(read);

        // The current event is handled before next() advances, so the opening START_DOCUMENT also
        // passes through processEvent, which ignores it.
        while(xmlr.hasNext()) {
            processEvent(xmlr);
            xmlr.next();
        }
    }

    /**
     * Processes event during elements parsing in a schema.
     * 
     * @param xmlr
     *            XMLStreamReader
     * @throws Exception
     */
    private void processEvent(XMLStreamReader xmlr) throws Exception {
        // Only element starts and ends affect the output; text, comments and other events are
        // skipped.
        int event = xmlr.getEventType();

        switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                this.processStartElement(xmlr);
                break;

            case XMLStreamConstants.END_ELEMENT:
                this.processEndElement(xmlr);
                break;
        }
    }

    /**
     * Processes "start element" while parsing.
     * 
     * @param xmlr
     *            XMLStreamReader
     * @throws Exception
     */
    private void processStartElement(XMLStreamReader xmlr) throws Exception {
        String localName;

        try {
            // Matching is on the local name alone, so the namespace prefix of include and element
            // is not checked.
            localName = xmlr.getLocalName();

            // if it's included schema, extract schema information and return
            if (localName.equals("include")) {
                // The include declarations must come before the elements that refer to them.
                // addElement only follows a type whose URL is already in externalSchema.
                this.includeSchema(xmlr);
                return;
            }

            // if it's not an element, don't do anything
            if (localName.equals("element")) {
                this.addElement(xmlr);
            }
        }
        catch (XMLStreamException e) {
            throw (new Exception(new StringBuffer().append("Problem in processing the XML document. ").append(
                    e.getMessage()).toString()));
        }
    }

    /**
     * Processes "end element" while parsing.
     * 
     * @param xmlr
     *            XMLStreamReader
     * @throws Exception
     */
    private void processEndElement(XMLStreamReader xmlr) throws Exception {
        String LocalName;
        try {
            LocalName = xmlr.getLocalName();

            // if it's element end tag, do writing (to xmlw writer) to create the structure
            if (LocalName.equals("element")) {
                // Each closing element tag ends exactly one element written by addElement. This
                // balance holds because addElement either writes a start element or throws.
                xmlw.writeEndElement();
            }
        }
        catch (XMLStreamException e) {
            throw (new Exception(new StringBuffer().append("Problem in processing the XML document. ").append(
                    e.getMessage()).toString()));
        }
    }

    /**
     * Adds elements to the structure.
     * 
     * @param xmlr
     *            XMLStreamReader
     * @throws Exception
     */
    private void addElement(XMLStreamReader xmlr) throws Exception {
        String elmName = null;
        String elmType = null;

        String attrName;
        String attrValue;
        String pref;

        try {
            // get the prefix of this element
            pref = xmlr.getPrefix();

            // writeAttribute applies to the element most recently started, so the type is written
            // after the loop, once the name has started this element, whatever the attribute order.
            for (int i = 0; i < xmlr.getAttributeCount(); i++) {
                attrName = xmlr.getAttributeLocalName(i);
                attrValue = xmlr.getAttributeValue(i);

                // find out name (and type)
                if (attrName.equalsIgnoreCase("name")) {
                    elmName = attrValue;
                    xmlw.writeStartElement(elmName);
                }
                else if (attrName.equalsIgnoreCase("type")) {
                    elmType = attrValue;
                }
            }
            if (elmName != null && elmType != null) {
                // remove prefix
                if (elmType.startsWith(new StringBuffer().append(pref).append(":").toString())) {
                    String elmTypeNoPrefix = elmType.substring(pref.length() + 1);
                    xmlw.writeAttribute("type", elmTypeNoPrefix);
                }
                else {
                    xmlw.writeAttribute("type", elmType);
                }
            }
        }
        catch (XMLStreamException e) {
            throw (new Exception(new StringBuffer().append("Problems in processing the XML document. ").append(
                    e.getMessage()).toString()));
        }

        // An element with no name attribute, such as one using ref, stops the whole parse.
        if (elmName == null) {
            throw (new Exception("Cannot find element name."));
        }

        // if the element is a genie element, it will recursively parse the sub-schema to extract the
        // contents
        if (elmType != null) {
            // Every underscore is replaced, not just the first. For example, type "genie_model_a"
            // becomes "genie-model-a", giving the URL head + "genie-model-a.xsd". The type here
            // still carries any prefix; only the written attribute was stripped.
            if (elmType.indexOf("genie_") >= 0) elmType = elmType.replace('_', '-');
            String url = new StringBuffer().append(this.schemaUrlHead).append(elmType).append(".xsd").toString();

            // The sub-schema must both be included by a schema already parsed and be present in
            // the fetched schemas. Its elements are written while this element is still open, so
            // they nest inside it.
            if (this.externalSchema.contains(url) && schemaHash.containsKey(url)) {
                this.parse(url);
            }
        }
    }

    /**
     * Extracts schema URL from "include" tag. e.g. <xs:include schemaLocation="http://schemas.example/a.xsd" />
     * 
     * @param xmlr
     *            XMLStreamReader.
     * @throws Exception
     */
    private void includeSchema(XMLStreamReader xmlr) throws Exception {
        String schemaURL = null;

        String attrName;
        String attrValue;

        // Only the first schemaLocation attribute is used. The same URL may be added more than
        // once, which contains() tolerates.
        for (int i = 0; i < xmlr.getAttributeCount(); i++) {
            attrName = xmlr.getAttributeLocalName(i);
            attrValue = xmlr.getAttributeValue(i);

            // find out schemaLocation
            if (attrName.equals("schemaLocation")) {
                schemaURL = attrValue;
                break;
            }
        }

        if (schemaURL == null) {
            throw (new Exception("Error: Cannot find external schema file."));
        }

        this.externalSchema.add(schemaURL);

    }

    /**
     * Retrieves schemas (all sub-schemas) from database which are needed for parsing the structure.
     * 
     * @param certificateSubject
     *            User's certificate subject.
     * @throws Exception
     */
    private void retrieveSchemas(String certificateSubject) throws Exception {

        // A new connection is opened on every call, and closed before it returns.
        OracleXMLColConn db = new OracleXMLColConn();
        db.connect();

        try {
            // Before retrieving schemas, check whether the user is in the usercertificate table of the
            // database.
            // Only registered user should have access to the database.
            if (this.schemaAccessGranted(certificateSubject, db)) {
                // all the schema needed begin with the URL head
                String sql = new StringBuffer().append("SELECT u.schema_url, u.schema.getClobVal() ").append(
                        "FROM user_xml_schemas u ").append("WHERE u.schema_url like \'").append(this.schemaUrlHead)
                        .append("%\'").toString();

                // This replaces any map from an earlier call with every stored schema whose URL starts
                // with the head.
                schemaHash = db.getXMLSchemas(sql);
            }
            else { // if not granted
                throw new Exception(new StringBuffer().append("User with certificate subject \'").append(certificateSubject)
                        .append("\' should register as a database user before accessing ").append(
                                "the metadata structures. ").toString());
            }
        }
        finally {
            db.close();
        }
    }

    /**
     * Checks if user's certificate subject is in database user table. User with subject that is not
     * in the database should not have the access rights to query data.
     * 
     * @param subject
     *            User's certificate subject.
     * @param db
     *            The OracleXMLColConn object.
     * @return If access is granted.
     * @throws Exception
     */
    private boolean schemaAccessGranted(String subject, OracleXMLColConn db) throws Exception {

        boolean hasAccess = false;
        ResultSet result = null;

        // quotes in the subject are doubled so it stays inside the SQL string literal
        String sql = new StringBuffer().append("SELECT userID FROM usercertificates WHERE certificatesubject = '")
                .append(String.valueOf(subject).replace("'", "''")).append("'").toString();

        Statement stmt;

        try {
            result = db.executeQuery(sql);

            // handle the result
            if (result != null && result.next()) {
                hasAccess = true;
            }

            return hasAccess;
        }
        catch (Exception exp) {
            // Only the message survives; the original exception type and stack are not kept.
            throw new Exception(exp.getMessage());
        }
        finally {
            // close the statement behind the resultSet
            if (result != null) {
                // The finally block runs after the return value is fixed, so closing the statement
                // cannot change the result.
                stmt = result.getStatement();

                if (stmt != null) {
                    stmt.close();
                }
            }

        }
    }

}
