package org.lormedex.database.server;

import org.lormedex.database.util.Config;

/**
 * Web service that archives and retrieves variable data: one XML document per ID, kept in the
 * XMLType column of the variable data table.
 */
public class VarDataService extends GenericService {

    private final String VAR_TABLE;
    private final String VAR_ID_COLUMN;
    private final String VAR_XML_COLUMN;

    public VarDataService() throws Exception {
        Config cfg = new Config("ServerConfig.xml");
        cfg.parseNodes("jdbcdatabase");
        VAR_TABLE = cfg.getConfig("vartable");
        VAR_ID_COLUMN = cfg.getConfig("varidcolumn");
        VAR_XML_COLUMN = cfg.getConfig("varxmlcolumn");
    }

    /**
     * Archives the variable data under ID, which the user must own, on its own connection.
     *
     * @param xmlData XML representation of the variable
     * @param ID ID of the variable
     * @param certificateSubject certificate subject of the user making the request
     * @throws Exception if the user does not own ID or the data cannot be stored
     */
    public void ArchiveVar(String xmlData, String ID, String certificateSubject) throws Exception {
        OracleXMLColConn db = new OracleXMLColConn();
        db.connect();
        try {
            db.setAutoCommit(false);
            ArchiveVar(xmlData, ID, certificateSubject, db);
            db.commit();
        } catch (Exception e) {
            db.rollback();
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Archives the variable data under ID, which the user must own, inside the transaction of the
     * given connected db; the caller commits and closes it.
     */
    public void ArchiveVar(String xmlData, String ID, String certificateSubject, DBConn db) throws Exception {
        String subject = getSubject(certificateSubject);
        if (!new AuthorisationRPC().CheckOwnership(ID, subject, db.getConnection())) {
            throw new Exception("User with certificate subject " + subject + " does not own " + ID + ".");
        }
        db.setTableName(VAR_TABLE);
        db.setIDColumn(VAR_ID_COLUMN);
        db.setXMLColumn(VAR_XML_COLUMN);
        db.store(ID, xmlData);
    }

    /**
     * Retrieves the variable data archived under ID, if the user may read it.
     *
     * @param ID ID of the variable
     * @param certificateSubject certificate subject of the user making the request
     * @return the XML representation of the variable
     * @throws Exception if the user may not read ID or no variable data is stored under it
     */
    public String RetrieveVar(String ID, String certificateSubject) throws Exception {
        String subject = getSubject(certificateSubject);
        OracleXMLColConn db = new OracleXMLColConn();
        db.connect();
        try {
            if (!new AuthorisationRPC().CheckReadAccess(ID, subject, db.getConnection())) {
                throw new Exception("User with certificate subject " + subject
                        + " does not have permission to retrieve the variable, "
                        + "or a variable does not exist with ID " + ID + ".");
            }
            db.setTableName(VAR_TABLE);
            db.setIDColumn(VAR_ID_COLUMN);
            db.setXMLColumn(VAR_XML_COLUMN);
            String xml = db.getXmlByID(ID);
            if (xml == null) {
                throw new Exception("Could not find variable data for " + ID + " in the database.");
            }
            return xml;
        } finally {
            db.close();
        }
    }
}
