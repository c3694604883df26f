package org.lormedex.database.server;

import java.io.StringReader;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.DuplicateIDException;
import org.lormedex.database.util.FindConfigFile;
import org.lormedex.database.util.Reporter;
import org.lormedex.database.util.StringUtility;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class MetadataService extends GenericService
{
    private String driver;
    private String host;

    private boolean generateSchema = false;
    String url, username, passwd;

    // The names of things in the XML documents.
    private final String STANDARD_TAG = "standard";

    private final String DATAGROUP_FLAG = "datagroup";

    private final String DATAGROUP_ROOT;

    private final String DATAGROUP_ID_NODE = "ID";

    private final String DATAGROUP_TABLE;

    private final String DATAGROUP_SCHEMA;

    private final String DATAGROUP_SCHEMA_NS;

    private final String FILE_FLAG = "file";

    private final String FILE_ROOT;

    private final String FILE_ID_NODE = "ID";

    private final String FILE_TABLE;

    private final String FILE_SCHEMA;

    private final String FILE_SCHEMA_NS;

    private final String VARMETA_FLAG = "varmeta";

    private final String VARMETA_ROOT;

    private final String VARMETA_ID_NODE = "ID";

    private final String VARMETA_TABLE;

    private final String VARMETA_SCHEMA;

    private final String VARMETA_SCHEMA_NS;

    private final String WF_FLAG = "workflow";

    private final String WF_ROOT;

    private final String WF_ID_NODE = "ID";

    private final String WF_TABLE;

    private final String WF_SCHEMA;

    private final String WF_SCHEMA_NS;

    private final String MONITOR_FLAG = "monitor";

    private String FILE_DATAGROUP_TABLE;

    private String FILE_DATAGROUP_FILEID;

    private String FILE_DATAGROUP_DGID;

    private String VARMETA_DATAGROUP_TABLE;

    private String VARMETA_DATAGROUP_VARID;

    private String VARMETA_DATAGROUP_DGID;

    private String DATAGROUP_DATAGROUP_TABLE;

    private String DATAGROUP_DATAGROUP_CHILDID;

    private String DATAGROUP_DATAGROUP_PARENTID;

    private String FILE_WFTEMPLATE_TABLE;

    private String FILE_WFTEMPLATE_FILEID;

    private String FILE_WFTEMPLATE_WFID;

    private String VARMETA_WFTEMPLATE_TABLE;

    private String VARMETA_WFTEMPLATE_VARID;

    private String VARMETA_WFTEMPLATE_WFID;

    private String DATAGROUP_WFTEMPLATE_TABLE;

    private String DATAGROUP_WFTEMPLATE_DGID;

    private String DATAGROUP_WFTEMPLATE_WFID;

    private String METADATATYPE_TABLE;

    private String METADATATYPE_TYPECOL;

    private String METADATATYPE_IDCOL;

    private String JOBMONITORINDEX_TABLE;

    private final String USERID_ELEMENT = "userID";

    private final String ARCHIVEDATE_ELEMENT = "archiveDate";

    private final String ID_ELEMENT = "ID";

    private String SCHEMA_ID = "schemaID";

    private String XSDTABLE_TABLE;

    private String XSDTABLE_ID;

    private String XSDTABLE_XML;

    private String XSD_META_TABLE;

    private String XSD_META_METAID;

    private String XSD_META_SCHEMAID;


    private Config cfg;

    private Config clientCfg;

    private Reporter rep;

    private boolean useNamespace = false;

    private DBConn db;

    private String dbType;

    /**
     * ID of the user associated with the metadata received by the metadata web
     * service. This is cached so that it does not have to be retrieved from the
     * database.
     */
    private String userID = null;

    private final int DATAGROUPTYPE = 1;

    private final int WFTEMPLATETYPE = 2;

    public MetadataService() throws Exception
    {
        cfg = new Config("ServerConfig.xml");

        /*
         * TODO: Decide on how to check database type on startup.
         */
        db = new OracleXMLColConn(cfg);

        dbType = db.getDatabaseType();
        // The final table, root and schema fields are assigned only in this branch. The else
        // branch must throw, or they would not be definitely assigned and the class would not
        // compile. Only database types starting with "oracle" are accepted.
        if (dbType.startsWith("oracle"))
        {
            cfg.parseNodes("jdbcdatabase");
            DATAGROUP_TABLE = cfg.getConfig("dgmetatable");
            FILE_TABLE = cfg.getConfig("filemetatable");
            VARMETA_TABLE = cfg.getConfig("varmetatable");

            FILE_DATAGROUP_TABLE = cfg.getConfig("filedatagrouptable");
            FILE_DATAGROUP_FILEID = cfg.getConfig("filedatagroupfileid");
            FILE_DATAGROUP_DGID = cfg.getConfig("filedatagroupdgid");
            VARMETA_DATAGROUP_TABLE = cfg.getConfig("varmetadatagrouptable");
            VARMETA_DATAGROUP_VARID = cfg.getConfig("varmetadatagroupvarid");
            VARMETA_DATAGROUP_DGID = cfg.getConfig("varmetadatagroupdgid");
            DATAGROUP_DATAGROUP_TABLE = cfg.getConfig("datagroupdatagrouptable");
            DATAGROUP_DATAGROUP_CHILDID = cfg.getConfig("datagroupdatagroupchildid");
            DATAGROUP_DATAGROUP_PARENTID = cfg.getConfig("datagroupdatagroupparentid");

            WF_TABLE = cfg.getConfig("wfmetatable");
            FILE_WFTEMPLATE_TABLE = cfg.getConfig("fileworkflowtable");
            FILE_WFTEMPLATE_FILEID = cfg.getConfig("fileworkflowfileid");
            FILE_WFTEMPLATE_WFID = cfg.getConfig("fileworkflowwfid");
            VARMETA_WFTEMPLATE_TABLE = cfg.getConfig("varmetaworkflowtable");
            VARMETA_WFTEMPLATE_VARID = cfg.getConfig("varmetaworkflowvarid");
            VARMETA_WFTEMPLATE_WFID = cfg.getConfig("varmetaworkflowwfid");
            DATAGROUP_WFTEMPLATE_TABLE = cfg.getConfig("dgmetaworkflowtable");
            DATAGROUP_WFTEMPLATE_DGID = cfg.getConfig("dgmetaworkflowdgid");
            DATAGROUP_WFTEMPLATE_WFID = cfg.getConfig("dgmetaworkflowwfid");


            METADATATYPE_TABLE = cfg.getConfig("metatypetable");
            METADATATYPE_IDCOL = cfg.getConfig("metatypeidcolumn");
            METADATATYPE_TYPECOL = cfg.getConfig("metatypedatatypecolumn");

            XSDTABLE_TABLE = cfg.getConfig("xsdtable");
            XSDTABLE_ID = cfg.getConfig("xsdidcolumn");
            XSDTABLE_XML = cfg.getConfig("xsdxmlcolumn");

            XSD_META_TABLE = cfg.getConfig("meta_xsdtable");
            XSD_META_METAID = cfg.getConfig("meta_xsdmetaid");
            XSD_META_SCHEMAID = cfg.getConfig("meta_xsdschemaid");

            // jdbcurl and dbname are joined with no separator, so jdbcurl must already end with
            // whatever the driver expects before the database name.
            url = new StringBuffer().append(cfg.getConfig("jdbcurl")).append(
                cfg.getConfig("dbname")).toString();
            username = cfg.getConfig("username");
            passwd = cfg.getConfig("passwd");
            driver = cfg.getConfig("driver");

            DATAGROUP_ROOT = cfg.getConfig("dgmetaroot");

            FILE_ROOT = cfg.getConfig("filemetaroot");

            VARMETA_ROOT = cfg.getConfig("varmetaroot");

            WF_ROOT = cfg.getConfig("wfmetaroot");

            /*
             * TODO: Get rid of this and use getResourceAsStream() instead.
             */

            cfg.parseNodes("schemas");
            DATAGROUP_SCHEMA = cfg.getConfig("dgmetaschema");
            DATAGROUP_SCHEMA_NS = cfg.getConfig("dgmetaschemaNs");

            FILE_SCHEMA = cfg.getConfig("filemetaschema");
            FILE_SCHEMA_NS = cfg.getConfig("filemetaschemaNs");

            VARMETA_SCHEMA = cfg.getConfig("varmetaschema");
            VARMETA_SCHEMA_NS = cfg.getConfig("varmetaschemaNs");

            WF_SCHEMA = cfg.getConfig("wfmetaschema");
            WF_SCHEMA_NS = cfg.getConfig("wfmetaschemaNs");

            // The local host name is used only to label error messages from this server.
            host = InetAddress.getLocalHost().getHostName();

            rep = new Reporter(true, "<<Metadata service>>");
        }
        else
        {
            throw new ConfigException(
                "Database type "
                    + dbType
                    + " not recognised. Please correct config file "
                    + cfg.getConfigFilename() + ".");
        }
    }

    /**
     * Stores the list of file locations in the database and adds metadata about
     * it. Database connection is opened and closed within this subroutine.
     * 
     * @param xmlStandard standard metadata, must conform to the schema for
     * metadata of this type that is given in the config file
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param ID ID of data (not of metadata) being archived
     * @param certificateSubject certificate subject of user making request
     * @param datagroupID id of datagroup file is to be added to, or null if
     * file is not to be part of a datagroup
     * @param metadataType type of metadata to be archived
     * @param users list of users who are allowed to access the data. Should
     * contain user IDs.
     * @param groups list of groups allowed to access the data
     * @param hostName name of host the archived data is stored on
     * @param hostDir directory on the host that the archived data is stored
     * in (not including file name)
     * @throws Exception
     * @return array of users and groups to whom permissions could not be added
     */
    public String[][][] ArchiveFileMetadata(String xmlStandard,
        String xmlCustom,
        String ID,
        String certificateSubject,
        String datagroupID,
        String metadataType,
        String[] users,
        String[] groups,
        String hostName,
        String hostDir) throws Exception
    {

        // Sized for rejected users and rejected groups. It is replaced by whatever AddPermissions
        // returns.
        String[][][] rejectedUsersAndGroups = new String[2][][];
        try
        {
            db.connect();
            // Permissions, metadata and location are all written through this db with autocommit
            // off. AddPermissions and AddLocation are handed its connection, and ArchiveMetadata
            // sees the open connection and leaves commit and close to this method, so the rollback
            // below covers all three steps.
            db.setAutoCommit(false);

            // Add permissions first. If this fails, check whether the ID is
            // already in the database to give a more meaningful error.
            try
            {
                // Give every user and group READ permission.
                String[][] perms = makeAccessPermissions(users, groups);
                users = perms[0];
                String[] userPerms = perms[1];
                groups = perms[2];
                String[] groupPerms = perms[3];
                AuthorisationRPC auth = new AuthorisationRPC();

                rejectedUsersAndGroups = auth.AddPermissions(ID,
                    certificateSubject,
                    users,
                    userPerms,
                    groups,
                    groupPerms,
                    db.getConnection());
            }
            catch (Exception e)
            {
                /*
                 * Check whether ID is already in the db and throw more
                 * meaningful exception than the auth.AddPermissions() call
                 * generates if it is. This code will only be reached if
                 * the exception occurred while doing the authorisation step.
                 */
                db.setTableName(METADATATYPE_TABLE);
                db.setIDColumn(METADATATYPE_IDCOL);
                if (db.idExists(ID))
                {
                    throw new DuplicateIDException("Data with ID " + ID
                        + " is already in the database.");
                }
                // If ID does not yet exist, the problem must be something else
                throw e;
            }

            ArchiveMetadata(xmlStandard,
                xmlCustom,
                ID,
                certificateSubject,
                datagroupID,
                metadataType);

            // Store details of location of the file on the specified host
            LocationRPC loc = new LocationRPC();
            // The location is recorded only after the metadata has been stored, inside the same
            // transaction.
            loc.AddLocation(ID,
                hostName,
                hostDir,
                "SUCCESS",
                "",
                certificateSubject,
                db.getConnection());

            db.commit();
        }
        catch (DuplicateIDException dupIDe)
        {
            db.rollback();
            // A duplicate-ID failure is rethrown with this server's host name prepended. Other
            // exceptions pass through unchanged after the rollback.
            throw new DuplicateIDException("Database error on " + host
                + ". " + dupIDe.getMessage());
        }
        catch (Exception e)
        {
            db.rollback();
            throw e;
        }
        finally
        {
            // An exception from close() replaces any exception already leaving the try block, so
            // the caller then sees only the close failure.
            try
            {
                db.close();
            }
            catch (Exception exception)
            {
                throw exception;
            }
        }
        return rejectedUsersAndGroups;
    }

    /**
     * Stores metadata in the database and the variable data through the
     * VarDataService. Can throw a DuplicateIDException if problem with ID is
     * that it is already in the database. Database connection is opened and
     * closed within this subroutine.
     * 
     * @param xmlStandard standard metadata, must conform to the schema for
     * metadata of this type that is given in the config file
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param ID ID of data (not of metadata) being archived
     * @param certificateSubject certificate subject of user making request
     * @param datagroupID id of datagroup file is to be added to, or null if
     * file is not to be part of a datagroup
     * @param metadataType type of metadata to be archived
     * @param users list of users who are allowed to access the data. Should
     * contain user IDs.
     * @param groups list of groups allowed to access the data
     * @param xmlData variable data to be archived
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with storing the metadata.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     * @return array of users and groups to whom permissions could not be added
     */
    public String[][][] ArchiveVarAndMetadata(String xmlStandard,
        String xmlCustom,
        String ID,
        String certificateSubject,
        String datagroupID,
        String metadataType,
        String[] users,
        String[] groups,
        String xmlData) throws Exception
    {

        String[][][] rejectedUsersAndGroups = new String[2][][];
        try
        {
            db.connect();
            db.setAutoCommit(false);

            // Add permissions first. If this fails, check whether the ID is
            // already in the database to give a more meaningful error.
            try
            {
                // Give every user and group READ permission.
                String[][] perms = makeAccessPermissions(users, groups);
                users = perms[0];
                String[] userPerms = perms[1];
                groups = perms[2];
                String[] groupPerms = perms[3];
                AuthorisationRPC auth = new AuthorisationRPC();

                rejectedUsersAndGroups = auth.AddPermissions(ID,
                    certificateSubject,
                    users,
                    userPerms,
                    groups,
                    groupPerms,
                    db.getConnection());
            }
            catch (Exception e)
            {
                /*
                 * Check whether ID is already in the db and throw more
                 * meaningful exception than the auth.AddPermissions() call
                 * generates if it is. This code will only be reached if
                 * the exception occurred while doing the authorisation step.
                 */
                db.setTableName(METADATATYPE_TABLE);
                db.setIDColumn(METADATATYPE_IDCOL);
                if (db.idExists(ID))
                {
                    throw new DuplicateIDException("Data with ID " + ID
                        + " is already in the database.");
                }
                // If ID does not yet exist, the problem must be something else
                throw e;
            }

            ArchiveMetadata(xmlStandard,
                xmlCustom,
                ID,
                certificateSubject,
                datagroupID,
                metadataType);

            VarDataService varService = new VarDataService();
            // The variable data service is given the same db, which is still connected and inside
            // the transaction that is committed below.
            varService.ArchiveVar(xmlData, ID, certificateSubject, db);

            db.commit();
        }
        catch (DuplicateIDException dupIDe)
        {
            db.rollback();
            throw new DuplicateIDException("Database error on " + host
                + ". " + dupIDe.getMessage());
        }
        catch (Exception e)
        {
            db.rollback();
            throw e;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (Exception exception)
            {
                throw exception;
            }
        }
        return rejectedUsersAndGroups;
    }

    /**
     * Stores metadata in the database. Can throw a DuplicateIDException if
     * problem with ID is that it is already in the database. Database
     * connection is opened and closed within this subroutine.
     * 
     * @param xmlStandard standard metadata, must conform to the schema for
     * metadata of this type that is given in the config file
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param ID ID of data (not of metadata) being archived
     * @param certificateSubject certificate subject of user making request
     * @param datagroupID id of datagroup file is to be added to, or null if
     * file is not to be part of a datagroup
     * @param metadataType type of metadata to be archived ("workflow",
     * "datagroup", "file" or "varmeta")
     * @param users list of users who are allowed to access the data. Should
     * contain user IDs.
     * @param groups list of groups allowed to access the data
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with storing the metadata.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     * @return array of users and groups to whom permissions could not be added
     */
    public String[][][] ArchiveGeneralMetadata(String xmlStandard,
        String xmlCustom,
        String ID,
        String certificateSubject,
        String datagroupID,
        String metadataType,
        String[] users,
        String[] groups) throws Exception
    {

        String[][][] rejectedUsersAndGroups = new String[2][][];
        try
        {
            db.connect();
            db.setAutoCommit(false);

            // Add permissions first. If this fails, check whether the ID is
            // already in the database to give a more meaningful error.
            try
            {
                // Give every user and group READ permission.
                String[][] perms = makeAccessPermissions(users, groups);
                users = perms[0];
                String[] userPerms = perms[1];
                groups = perms[2];
                String[] groupPerms = perms[3];
                AuthorisationRPC auth = new AuthorisationRPC();

                rejectedUsersAndGroups = auth.AddPermissions(ID,
                    certificateSubject,
                    users,
                    userPerms,
                    groups,
                    groupPerms,
                    db.getConnection());
            }
            catch (Exception e)
            {
                /*
                 * Check whether ID is already in the db and throw more
                 * meaningful exception than the auth.AddPermissions() call
                 * generates if it is. This code will only be reached if
                 * the exception occurred while doing the authorisation step.
                 */
                db.setTableName(METADATATYPE_TABLE);
                db.setIDColumn(METADATATYPE_IDCOL);
                if (db.idExists(ID))
                {
                    throw new DuplicateIDException("Data with ID " + ID
                        + " is already in the database.");
                }
                // If ID does not yet exist, the problem must be something else
                throw e;
            }

            ArchiveMetadata(xmlStandard,
                xmlCustom,
                ID,
                certificateSubject,
                datagroupID,
                metadataType);

            db.commit();
        }
        catch (DuplicateIDException dupIDe)
        {
            db.rollback();
            throw new DuplicateIDException("Database error on " + host
                + ". " + dupIDe.getMessage());
        }
        catch (Exception e)
        {
            db.rollback();
            throw e;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (Exception exception)
            {
                throw exception;
            }
        }
        return rejectedUsersAndGroups;
    }

    /**
     * Stores metadata in the database and marks as data to be scanned by
     * monitor. Can throw a DuplicateIDException if problem with ID is that it is
     * already in the database. Database connection is opened and closed
     * within this subroutine.
     * 
     * @param xmlStandard standard metadata, must conform to the schema for
     * metadata of this type that is given in the config file
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param ID ID of data (not of metadata) being archived
     * @param certificateSubject certificate subject of user making request
     * @param datagroupID id of datagroup file is to be added to, or null if
     * file is not to be part of a datagroup
     * @param metadataType type of metadata to be archived (must be
     * "datagroup")
     * @param users list of users who are allowed to access the data. Should
     * contain user IDs.
     * @param groups list of groups allowed to access the data
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with storing the metadata.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     * @return array of users and groups to whom permissions could not be added
     */
    public String[][][] ArchiveForMonitoring(String xmlStandard,
        String xmlCustom,
        String ID,
        String certificateSubject,
        String datagroupID,
        String metadataType,
        String[] users,
        String[] groups) throws Exception
    {

        // If datatype is not datagroup, throw an exception.
        // This is needed as the monitor currently cannot deal with files and
        // vars.
        if (metadataType.equals(DATAGROUP_FLAG) == false)
        {
            // Checked before connecting, so a wrong type leaves the database untouched.
            // ArchiveMetadata would also accept "monitor", but only "datagroup" passes here.
            throw new Exception("Only datagroups can currently be flagged for monitoring in the database. "
                + "Data received was of type "
                + metadataType
                + ".");
        }

        String[][][] rejectedUsersAndGroups = new String[2][][];
        try
        {
            db.connect();
            db.setAutoCommit(false);

            // Add permissions first. If this fails, check whether the ID is
            // already in the database to give a more meaningful error.
            try
            {
                // Give every user and group READ permission.
                String[][] perms = makeAccessPermissions(users, groups);
                users = perms[0];
                String[] userPerms = perms[1];
                groups = perms[2];
                String[] groupPerms = perms[3];
                AuthorisationRPC auth = new AuthorisationRPC();

                rejectedUsersAndGroups = auth.AddPermissions(ID,
                    certificateSubject,
                    users,
                    userPerms,
                    groups,
                    groupPerms,
                    db.getConnection());
            }
            catch (Exception e)
            {
                /*
                 * Check whether ID is already in the db and throw more
                 * meaningful exception than the auth.AddPermissions() call
                 * generates if it is. This code will only be reached if
                 * the exception occurred while doing the authorisation step.
                 */
                db.setTableName(METADATATYPE_TABLE);
                db.setIDColumn(METADATATYPE_IDCOL);
                if (db.idExists(ID))
                {
                    throw new DuplicateIDException("Data with ID " + ID
                        + " is already in the database.");
                }
                // If ID does not yet exist, the problem must be something else
                throw e;
            }

            ArchiveMetadata(xmlStandard,
                xmlCustom,
                ID,
                certificateSubject,
                datagroupID,
                metadataType);

            /*
             * ArchiveMetadata sets the user ID, which addMonitoringInfo
             * needs to index the monitored datagroup.
             */
            if (userID == null)
            {
                // ArchiveMetadata assigns userID from GetUserID before storing anything. After it
                // returns normally, userID is null only if GetUserID returned null.
                throw new Exception("Internal error - userID was not set by ArchiveMetadata");
            }
            // The index row joins the open transaction. addMonitoringInfo sees the connection is
            // open and does not commit, so the commit below covers it together with the metadata.
            addMonitoringInfo(ID, userID);

            db.commit();
        }
        catch (DuplicateIDException dupIDe)
        {
            db.rollback();
            throw new DuplicateIDException("Database error on " + host
                + ". " + dupIDe.getMessage());
        }
        catch (Exception e)
        {
            db.rollback();
            throw e;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (Exception exception)
            {
                throw exception;
            }
        }
        return rejectedUsersAndGroups;
    }

    /**
     * Stores metadata in the database. Can throw a DuplicateIDException if
     * problem with ID is that it is already in the database. Database
     * connection is opened and closed within this subroutine unless it is
     * already open.
     * 
     * @param xmlStandard standard metadata, must conform to the schema for
     * metadata of this type that is given in the config file
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param ID ID of data (not of metadata) being archived
     * @param certificateSubject certificate subject of user making request
     * @param datagroupID id of datagroup file is to be added to, or null if
     * file is not to be part of a datagroup
     * @param metadataType type of metadata to be archived
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with storing the metadata.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     */
    public void ArchiveMetadata(String xmlStandard,
        String xmlCustom,
        String ID,
        String certificateSubject,
        String datagroupID,
        String metadataType) throws Exception
    {
        String subject = getSubject(certificateSubject);
        String tableString = null;
        boolean inAGroup = false;
        String idElement = "";
        String schemaName = "";
        String schemaNs = "";
        boolean dbAlreadyConnected = false;


        // A monitor entry is stored exactly like a datagroup. Datagroup and workflow metadata are
        // never linked into a datagroup here, even when datagroupID is given.
        if (metadataType.equals(DATAGROUP_FLAG)
            || metadataType.equals(MONITOR_FLAG))
        {
            tableString = DATAGROUP_TABLE;
            idElement = DATAGROUP_ID_NODE;
            schemaName = DATAGROUP_SCHEMA;
            schemaNs = DATAGROUP_SCHEMA_NS;
            inAGroup = false;
        }
        else if (metadataType.equals(WF_FLAG))
        {
            tableString = WF_TABLE;
            idElement = WF_ID_NODE;
            schemaName = WF_SCHEMA;
            schemaNs = WF_SCHEMA_NS;
            inAGroup = false;
        }
        else
        {
            /*
             * File and variable metadata can have a datagroupID, but are not
             * required to.
             */
            if ((datagroupID != null) && (!datagroupID.equals("")))
            {
                // An empty datagroupID counts as absent, the same as null.
                inAGroup = true;
            }

            if (metadataType.equals(FILE_FLAG))
            {
                tableString = FILE_TABLE;
                idElement = FILE_ID_NODE;
                schemaName = FILE_SCHEMA;
                schemaNs = FILE_SCHEMA_NS;
            }
            else if (metadataType.equals(VARMETA_FLAG))
            {
                tableString = VARMETA_TABLE;
                idElement = VARMETA_ID_NODE;
                schemaName = VARMETA_SCHEMA;
                schemaNs = VARMETA_SCHEMA_NS;
            }
            else
            {
                throw new Exception("Invalid metadata type, "
                    + metadataType
                    + " in XML Document. "
                    + "Metadata type should be one of "
                    + DATAGROUP_FLAG + ", " + FILE_FLAG + " or "
                    + VARMETA_FLAG + ".");
            }
        }

        /*
         * The standard metadata is validated against the schema for its
         * metadata type.
         */
        Document doc = validateAgainstSchema(xmlStandard,
            schemaName,
            schemaNs);
        // Validation and column extraction run before any database work, so malformed or
        // schema-invalid metadata fails without opening a connection.
        HashMap colInserts = getColumnInserts(doc);


        // An already open connection means a caller owns the transaction. This method then only
        // switches the table, and it leaves commit, rollback and close to that caller.
        if (db.isConnected())
        {
            dbAlreadyConnected = true;
        }

        try
        {
            if (!dbAlreadyConnected)
            {
                db.connect(tableString);
            }
            else
            {
                db.setTableName(tableString);
            }
            db.setAutoCommit(false);

            AuthorisationRPC auth = new AuthorisationRPC();

            // userID is kept in a field and read again by ArchiveForMonitoring after this method
            // returns. It must be set before archiveToDatabase, which stores it with the metadata.
            userID = auth.GetUserID(subject, db.getConnection());

            if (!dbAlreadyConnected)
            {
                // Ownership of ID is checked only when this method opened the connection itself.
                // Under a caller's connection, as in the Archive* methods, no check is made here.
                if (auth.CheckOwnership(ID, subject, db.getConnection()) == false)
                {
                    throw new Exception("User with certificate subject "
                        + subject
                        + " does not own "
                        + ID
                        + ".");
                }
            }

            if (generateSchema)
            {
            }

            // The idcolumn can be set, so that it can check whether
            // the table already contains data with that idcolumn value.
            db.setIDColumn(idElement);

            // Archive data in the db. If the ID is already in the db,
            // an exception will be thrown.
            archiveToDatabase(colInserts, userID, ID, xmlCustom, metadataType);

            // The metadata is committed only with the datagroup link below, so a failure in
            // UpdateDatagroup rolls back the metadata row and its type entry too.
            if (!dbAlreadyConnected && !inAGroup)
            {
                db.commit();
            }

            if (inAGroup)
            {
                // db is connected at this point, so UpdateContainer uses this same connection and
                // neither closes it nor commits. Its ownership checks run on the connection that
                // has just written ID.
                UpdateDatagroup(datagroupID,
                    ID,
                    subject,
                    metadataType);

            }

            if (!dbAlreadyConnected)
            {
                db.commit();
            }
        }
        catch (Exception e)
        {
            if (!dbAlreadyConnected)
            {
                // Rollback happens only on a connection this method opened. Under a caller's
                // connection, the caller rolls back.
                db.rollback();
            }
            throw e;
        }
        finally
        {
            if (!dbAlreadyConnected)
            {
                try
                {
                    db.close();
                }
                catch (Exception exception)
                {
                    throw exception;
                }
            }
        }
    }

    /**
     * Adds dataID (a file, variable or datagroup) to a workflow template.
     * 
     * @param parentWFID id of workflow template being added to
     * @param dataID id of file/variable/datagroup to be added
     * @param certificateSubject certificate subject of user making request
     * @param metadataType type of metadata of dataID being added to the
     * workflow template - if not supplied it is determined from the DB
     * @return 1 if the data was added, 0 if no workflow template ID was given
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with updating the workflow template.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     */
    public int UpdateWFTemplate(String parentWFID,
        String dataID,
        String certificateSubject,
        String metadataType) throws Exception
    {
        return UpdateContainer(parentWFID,
            dataID,
            certificateSubject,
            metadataType,
            WFTEMPLATETYPE);
    }

    /**
     * Adds dataID (a file, variable or datagroup) to a datagroup.
     * 
     * @param parentDgID id of datagroup being added to
     * @param dataID id of file/variable/datagroup to be added
     * @param certificateSubject certificate subject of user making request
     * @param metadataType type of metadata of dataID being added to datagroup
     * - if not supplied it is determined from the DB
     * @return 1 if the data was added, 0 if no datagroup ID was given
     * @throws Exception This can be any kind of exception, depending on
     * the type of problem with updating the datagroup.
     * e.g.: null argument or object, xml parse
     * exception, authentication exception, database
     * error etc.
     */
    public int UpdateDatagroup(String parentDgID,
        String dataID,
        String certificateSubject,
        String metadataType) throws Exception
    {
        return UpdateContainer(parentDgID,
            dataID,
            certificateSubject,
            metadataType,
            DATAGROUPTYPE);
    }

    /**
     * Retrieves metadata purely based on an ID.
     * This is for clients who do not know the type of metadata, i.e.
     * whether it is datagroup or varmeta metadata.
     * 
     * @param handle ID of the metadata to be returned
     * @param certificateSubject certificate subject of user making request
     * (this is the subject in the proxy)
     * @return Standard metadata in xml format
     * @throws Exception This can be any kind of exception, such as a null
     * argument or object, xml parse
     * exception, authentication exception, database
     * error, or the metadata not being found.
     */
    public String RetrieveMetadata(String handle,
        String certificateSubject) throws Exception
    {
        String subject = getSubject(certificateSubject);
        String xmlData = null;
        String metadataType = null;

        try
        {

            // The connection is used only for the type lookup and is closed before the query
            // service runs.
            db.connect();
            // Get metadata type from handle
            db.setTableName(METADATATYPE_TABLE);
            String[] metadataTypeIDCol =
                {
                    METADATATYPE_IDCOL
                };
            String[] metadataTypeIDVal =
                {
                    handle
                };
            metadataType =
                db.getIDByQuery(METADATATYPE_TYPECOL,
                    metadataTypeIDCol,
                    metadataTypeIDVal,
                    false);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (Exception exception)
            {
                // A close failure replaces any exception from the lookup and is reported with this
                // host's name.
                throw new Exception("Metadata database error on "
                    + host
                    + ". "
                    + exception.getMessage());
            }
        }
        // If ID does not exist, metadata type will be null
        if (metadataType == null)
        {
            throw new Exception("Could not find "
                + handle
                + " in the database.");
        }

        QueryOracleWS queryService = new QueryOracleWS();
        // For example, handle "abc" gives "standard.ID=abc". The stored type flag doubles as the
        // data source name; workflow templates are the data source wftemplate.
        String queryString = "standard.ID=" + handle;
        String dataSource = metadataType.equals(WF_FLAG) ? "wftemplate" : metadataType;
        String returnedItems = "*";
        String[] xmlStrList =
            queryService.getAuthorizedData(subject,
                queryString,
                dataSource,
                returnedItems);
        // Only the first result is used. An empty list means the type row exists but no metadata
        // came back, and it is reported as not found.
        if (xmlStrList.length > 0)
        {
            // There should only ever be one item in the list (if there is
            // an item at all)
            xmlData = xmlStrList[0];
        }
        else
        {
            throw new Exception("Could not find " +
                metadataType +
                " metadata for " +
                handle +
                " in the database.");
        }
        return xmlData;
    }

    /**
     * Builds the parallel arrays {users, userPerms, groups, groupPerms}, giving every entry READ;
     * a null list becomes an empty one. Example: users {"a","b"} and groups null give {{"a","b"},
     * {"READ","READ"}, {}, {}}. Callers take users and groups back from the result because null
     * inputs are replaced.
     */
    private String[][] makeAccessPermissions(String[] users, String[] groups)
    {
        String[] userPerms;
        if (users != null)
        {
            userPerms = new String[users.length];
            for (int i = 0; i < userPerms.length; i++)
            {
                userPerms[i] = "READ";
            }
        }
        else
        {
            users = new String[0];
            userPerms = new String[0];
        }

        String[] groupPerms;
        if (groups != null)
        {
            groupPerms = new String[groups.length];
            for (int i = 0; i < groupPerms.length; i++)
            {
                groupPerms[i] = "READ";
            }
        }
        else
        {
            groups = new String[0];
            groupPerms = new String[0];
        }
        String[][] perms =
            {
                users, userPerms, groups, groupPerms
            };
        return perms;
    }

    /**
     * Parses xml string against a schema. The schema file location is found
     * through FindConfigFile.
     * 
     * @param xml xml string of the standard metadata for a particular entry
     * @param schemaName name of schema file
     * @param schemaNs namespace of the schema
     * @return xml document in w3c format
     * @throws Exception if there is a problem parsing the xml against the
     * schema or reading in the xml string
     */
    private Document validateAgainstSchema(String xml,
        String schemaName,
        String schemaNs) throws Exception
    {
        // The schema file is located by name and a fresh validating parser is built on every call.
        FindConfigFile findSchema = new FindConfigFile();
        String schemaPath = findSchema.getFileLocation(schemaName);
        DOMParser parser = createValidatingDOMParser(schemaNs, schemaPath);

        StringReader reader = new StringReader(xml);
        InputSource source = new InputSource(reader);
        try
        {
            parser.parse(source);
        }
        catch (SAXException e)
        {
            throw new Exception("Error validating standard XML metadata "
                + "against schema "
                + schemaName
                + ". "
                + e.getMessage());
        }
        // Reached only when neither error() nor fatalError() threw, so the document is well-formed
        // and valid against the schema.
        return parser.getDocument();
    }

    /**
     * Maps each element under the first <standard> element to its text. Every descendant counts,
     * not only direct children. An empty element maps to "", and a repeated element name keeps the
     * value of the last one in document order. Example: <standard><name>O'Hara</name><size/></standard> gives name to O'Hara and
     * size to "".
     */
    private HashMap getColumnInserts(Document doc) throws Exception
    {
        Element root = doc.getDocumentElement();
        // item(0) is null when there is no <standard> element, and the getElementsByTagName call
        // on it then throws a NullPointerException.
        NodeList childEls =
            ((Element) root.getElementsByTagName(STANDARD_TAG).item(0)).getElementsByTagName("*");
        // ^ note the above may throw an exception
        int numEls = childEls.getLength();
        // The three spare slots are for the userID, archiveDate and ID entries added in
        // archiveToDatabase.
        HashMap colInserts = new HashMap(numEls + 3);
        for (int i = 0; i < numEls; i++)
        {
            Element el = (Element) childEls.item(i);
            // Only the first child node is read. For an element holding just text, that node is
            // its text.
            Node text = el.getFirstChild();
            String value;
            if (text == null)
            {
                value = "";
            }
            else
            {
                value = text.getNodeValue();
            }
            colInserts.put(el.getNodeName(), value);
        }
        return colInserts;
    }



    /**
     * Archive metadata in the database, together with its entry in the
     * metadata type table. Database connection is opened outside this method.
     * 
     * @param colInserts hashmap of columns, with their
     * corresponding values, to be inserted in the database
     * @param userID user id (known as "userID") of the
     * user who owns the document
     * @param ID ID in the database for this Document
     * @param xmlCustom custom metadata, can be any valid xml document, without a
     * root element
     * @param metadataType flag specifying input metadata type
     * @throws Exception
     */
    private void archiveToDatabase(HashMap colInserts,
        String userID,
        String ID,
        String xmlCustom,
        String metadataType) throws Exception
    {
        // A column called userID with the associated user ID is added to
        // the database insert, so that all the metadata associated with that
        // user can be retrieved easily from the database. Similarly, the ID
        // of the data (NOT metadata) and the archive date are added.
        colInserts.put(USERID_ELEMENT, userID);
        // These entries overwrite any element of the same name taken from the standard metadata.
        // The document's own ID element is replaced by the ID argument, and an archiveDate element
        // by the current date; the userID entry put just above overwrites a userID element in the
        // same way.
        colInserts.put(ARCHIVEDATE_ELEMENT, getArchiveDate());
        colInserts.put(ID_ELEMENT, ID);

        // keySet() and values() of an unmodified HashMap iterate in matching order, so each column
        // name lines up with its value in the two arrays passed to store.
        try
        {
            // db connection does not need to be opened here as this is done
            // already
            db.store((String[]) colInserts.keySet().toArray(new String[0]),
                (String[]) colInserts.values().toArray(new String[0]),
                xmlCustom,
                true);

        }
        catch (Exception e)
        {
            // idExists uses the table and ID column that ArchiveMetadata set before this call. An
            // insert that fails while the ID is present is reported as a duplicate; any other
            // failure is rethrown unchanged.
            if (db.idExists(ID))
            {
                throw new DuplicateIDException("Data with ID " + ID
                    + " is already in the database.");
            }
            else
            {
                // if ID does not yet exist, the problem is with something else
                throw e;
            }
        }

        // table METADATATYPE_TABLE stores id of metadata (METADATATYPE_IDCOL)
        // and type (METADATATYPE_TYPECOL) - so that ID will be unique over all
        // metadata and it can be determined which table the metadata is stored
        // in
        String[] metadataTypeCols =
            {
                METADATATYPE_IDCOL, METADATATYPE_TYPECOL
            };
        // The flag stored here, for example "file" or "datagroup", is what RetrieveMetadata and
        // UpdateContainer read back to pick a table. It must therefore match the FLAG constants.
        String[] metadataTypeValues =
            {
                ID, metadataType
            };

        // This leaves db pointed at METADATATYPE_TABLE. Later steps set their own table before
        // they use db.
        db.setTableName(METADATATYPE_TABLE);
        db.store(metadataTypeCols, metadataTypeValues, false);
    }

    /**
     * Gives the datagroup the next job index for its user: one more than the user's current
     * highest index, or 1 if the user has none. Example: existing indexes 2 and 5 give 6.
     */
    private void addMonitoringInfo(String datagroupID, String userID)
        throws Exception
    {
        // These keys are read from cfg on each call, not in the constructor.
        String monitorTable = cfg.getConfig("jobmonitorindextable");
        String monitorID = cfg.getConfig("jobmonitorindexid");
        String monitorUserID = cfg.getConfig("jobmonitorindexuserid");
        String monitorIndex = cfg.getConfig("jobmonitorindexjobindex");

        // FOR UPDATE locks the user's existing index rows until the transaction ends, so two
        // archives for the same user in parallel cannot both read the same maximum. The user ID
        // goes into the SQL literal with single quotes doubled, so O'Hara becomes O''Hara.
        String selectForUpdate = "SELECT "
            + monitorIndex
            + " FROM "
            + monitorTable
            + " WHERE "
            + monitorUserID
            + " = '"
            + new StringUtility().replaceAll(userID, "'", "''")
            + "'"
            + " ORDER BY "
            + monitorIndex
            + " DESC FOR UPDATE";

        ResultSet r;
        int newMaxIndex;
        boolean dbAlreadyConnected = false;

        if (db.isConnected())
        {
            dbAlreadyConnected = true;
        }

        newMaxIndex = 1;

        r = db.executeQuery(selectForUpdate);
        // Because of DESC, the first row holds the highest index, and it is the only row read.
        if (r.next())
        {
            newMaxIndex = r.getInt(1);
            newMaxIndex++;
        }

        db.closeStmtAndCon(r, true);

        /*
         * TODO: Consider looking the user ID up using their certificate
         * subject and using that instead.
         * 
         * If this is done, it must be made sure that scanner only scans
         * metadata which could have been added by the monitor.
         */
        db.setTableName(monitorTable);
        db.store(new String[]
            {
                monitorID, monitorUserID, monitorIndex
            }, new String[]
            {
                datagroupID, userID, Integer.toString(newMaxIndex)
            }, false);

        // Commits only when no caller holds the connection. Under ArchiveForMonitoring, the
        // caller's commit covers this insert.
        if (!dbAlreadyConnected)
        {
            db.commit();
        }
    }

    /**
     * Links dataID into a datagroup or workflow template by inserting a (child, parent) row into
     * the link table chosen by the child's type and parentType. It returns 0 without touching the
     * database when no parent ID is given, and 1 otherwise. This method never commits. When db is
     * already connected, the caller's connection is used and is not closed.
     */
    private int UpdateContainer(String parentDgID,
        String dataID,
        String certificateSubject,
        String metadataType,
        int parentType) throws Exception
    {
        if ((parentDgID == null) || (parentDgID.equals("")))
        {
            // No datagroup ID specified
            return 0;
        }

        String subject = getSubject(certificateSubject);
        String dataIDCol = null;
        String dgIDCol = null;
        String table = null;
        String[] columns = new String[2];
        boolean dbAlreadyConnected = false;
        if (db.isConnected())
        {
            dbAlreadyConnected = true;
        }

        // parentString is used only in error messages, and it is capitalised in the SQLException
        // handler.
        String parentString;
        parentString = DATAGROUP_FLAG;
        if (parentType == WFTEMPLATETYPE)
        {
            parentString = "workflow template";
        }

        try
        {
            if (!dbAlreadyConnected)
            {
                db.connect();
            }

            /*
             * Client does not know type of data being added to a
             * datagroup/wfTemplate - get metadataType from the metadata
             * database.
             */
            if (metadataType == null || metadataType.equals(""))
            {
                // The type lookup switches the current table to METADATATYPE_TABLE. Each branch
                // below sets its link table before that table is used.
                db.setTableName(METADATATYPE_TABLE);
                String[] metadataTypeIDCol =
                    {
                        METADATATYPE_IDCOL
                    };
                String[] metadataTypeIDVal =
                    {
                        dataID
                    };
                metadataType =
                    db.getIDByQuery(METADATATYPE_TYPECOL,
                        metadataTypeIDCol,
                        metadataTypeIDVal,
                        false);
                // If ID does not exist, metadata type will be null
                if (metadataType == null)
                {
                    throw new Exception("Could not find "
                        + dataID
                        + " in the database.");
                }
            }


            // Both the parent and the child must belong to the subject. Both checks are made on
            // the open connection.
            AuthorisationRPC auth = new AuthorisationRPC();

            // Ownership of the parent is always checked, for datagroups and
            // workflow templates alike.
            if (auth.CheckOwnership(parentDgID, subject, db.getConnection()) == false)
            {
                throw new Exception("User with certificate subject "
                    + subject
                    + " does not own "
                    + parentString
                    + " "
                    + parentDgID
                    + ".");
            }

            if (auth.CheckOwnership(dataID, subject, db.getConnection()) == false)
            {
                throw new Exception("User with certificate subject "
                    + subject
                    + " does not own "
                    + dataID
                    + ".");
            }


            // Determine datagroup collection (or wf) name and insert into it
            if (metadataType.equals(FILE_FLAG))
            {
                if (parentType == DATAGROUPTYPE)
                {
                    db.setTableName(FILE_DATAGROUP_TABLE);
                    columns[0] = FILE_DATAGROUP_FILEID;
                    columns[1] = FILE_DATAGROUP_DGID;
                }
                else
                {
                    if (parentType == WFTEMPLATETYPE)
                    {
                        db.setTableName(FILE_WFTEMPLATE_TABLE);
                        columns[0] = FILE_WFTEMPLATE_FILEID;
                        columns[1] = FILE_WFTEMPLATE_WFID;
                    }
                }
            }
            else if (metadataType.equals(VARMETA_FLAG))
            {
                if (parentType == DATAGROUPTYPE)
                {
                    db.setTableName(VARMETA_DATAGROUP_TABLE);
                    columns[0] = VARMETA_DATAGROUP_VARID;
                    columns[1] = VARMETA_DATAGROUP_DGID;
                }
                else
                {
                    if (parentType == WFTEMPLATETYPE)
                    {
                        db.setTableName(VARMETA_WFTEMPLATE_TABLE);
                        columns[0] = VARMETA_WFTEMPLATE_VARID;
                        columns[1] = VARMETA_WFTEMPLATE_WFID;
                    }
                }
            }
            else if (metadataType.equals(DATAGROUP_FLAG))
            {
                if (parentType == DATAGROUPTYPE)
                {
                    // Check for circular references, where a child is added
                    // to its own group, or child and parent are more
                    // indirectly related. Such circular references would
                    // confuse any routine attempting to parse a datagroup.
                    if (parentDgID.equals(dataID))
                    {
                        // This is rejected before the cycle check, because isCircularReference
                        // only follows existing links and would not catch a group added to itself.
                        throw new Exception("Cannot add a datagroup to itself.");
                    }

                    // isCircularReference queries through db, so the datagroup link table must be
                    // current before it is called.
                    db.setTableName(DATAGROUP_DATAGROUP_TABLE);
                    columns[0] = DATAGROUP_DATAGROUP_CHILDID;
                    columns[1] = DATAGROUP_DATAGROUP_PARENTID;

                    // Adding dataID under parentDgID closes a loop if dataID is already an
                    // ancestor of parentDgID.
                    if (isCircularReference(parentDgID, dataID, columns))
                    {
                        throw new Exception("Cannot add child datagroup "
                            + dataID
                            + " to parent datagroup "
                            + parentDgID
                            + ". Parent datagroup is already directly or indirectly "
                            + "in child datagroup.");
                    }
                }
                else
                {
                    if (parentType == WFTEMPLATETYPE)
                    {
                        db.setTableName(DATAGROUP_WFTEMPLATE_TABLE);
                        columns[0] = DATAGROUP_WFTEMPLATE_DGID;
                        columns[1] = DATAGROUP_WFTEMPLATE_WFID;

                        // Check that the datagroup being added is not
                        // already associated with a workflow template
                        String[] countColumns =
                            {
                                DATAGROUP_WFTEMPLATE_DGID
                            };
                        // A datagroup may belong to at most one workflow template. Any existing
                        // row for dataID is rejected, whichever template it names.
                        String[] countValues =
                            {
                                dataID
                            };
                        if (db.rowExists(
                            countColumns,
                            countValues,
                            false))
                        {
                            throw new Exception(
                                dataID
                                    + " is already associated with a workflow "
                                    + "template.");
                        }
                    }
                }
            }
            else
            {
                // Only file, varmeta and datagroup data can be added. Workflow templates and any
                // other type are refused as children.
                throw new Exception("Invalid metadata type, "
                    + metadataType
                    + " in XML Document.");
            }

            // columns[0] always names the child ID column and columns[1] the parent column, and
            // values is filled in the same order.
            String[] values = new String[columns.length];
            values[0] = dataID;
            values[1] = parentDgID;

            // Check that data ID is not already in collection (or wf)
            if (db.rowExists(columns, values, false))
            {
                // An identical link that already exists is an error, not a no-op.
                throw new Exception(dataID
                    + " is already in datagroup "
                    + parentDgID
                    + ".");
            }
            else
            {
                db.store(columns, values, false);
            }
        }
        catch (SQLException sqlExn)
        {
            // If this fails, it may be because the parent or the data is
            // missing. Check both and give an appropriate error if so.
            String parentIdcl;
            // A failed SQL statement is diagnosed by looking up the parent first and then the
            // child in their own metadata tables, so the message names the one that is missing.
            String parentTableName;
            if (parentType == DATAGROUPTYPE)
            {
                parentIdcl = DATAGROUP_ID_NODE;
                parentTableName = DATAGROUP_TABLE;
            }
            else if (parentType == WFTEMPLATETYPE)
            {
                parentIdcl = WF_ID_NODE;
                parentTableName = WF_TABLE;
            }
            else
            {
                throw new Exception("Unknown parent collection type.");
            }

            String[] IdCol =
                {
                    parentIdcl
                };
            String[] IdVal =
                {
                    parentDgID
                };
            db.setTableName(parentTableName);
            if (db.rowExists(IdCol, IdVal, true) == false)
            {
                // Capitalize first letter of parentString
                throw new Exception(parentString.substring(0, 1).toUpperCase()
                    + parentString.substring(1)
                    + " with ID "
                    + parentDgID
                    + " is not in the database.");
            }
            if (metadataType.equals(FILE_FLAG))
            {
                db.setTableName(FILE_TABLE);
                IdCol[0] = FILE_ID_NODE;
                IdVal[0] = dataID;
                if (db.rowExists(IdCol, IdVal, true) == false)
                {
                    throw new Exception("File with ID "
                        + dataID
                        + " is not in the database.");
                }
            }
            else if (metadataType.equals(VARMETA_FLAG))
            {
                db.setTableName(VARMETA_TABLE);
                IdCol[0] = VARMETA_ID_NODE;
                IdVal[0] = dataID;
                if (db.rowExists(IdCol, IdVal, true) == false)
                {
                    throw new Exception("Var with ID "
                        + dataID
                        + " is not in the database.");
                }
            }
            else if (metadataType.equals(DATAGROUP_FLAG))
            {
                db.setTableName(DATAGROUP_TABLE);
                IdCol[0] = DATAGROUP_ID_NODE;
                IdVal[0] = dataID;
                if (db.rowExists(IdCol, IdVal, true) == false)
                {
                    throw new Exception("Datagroup with ID "
                        + dataID
                        + " is not in the database.");
                }
            }
            else
            {
                throw sqlExn;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (!dbAlreadyConnected)
            {
                try
                {
                    db.close();
                }
                catch (Exception exception)
                {
                    throw new Exception("Metadata database error on "
                        + host
                        + ". "
                        + exception.getMessage());
                }
            }
        }
        return 1;
    }

    /**
     * Returns true if childDatagroup is an ancestor of parentDatagroup, walking up the parent
     * links in the current table. Example: with B inside A and C inside B, adding A to C walks C
     * to B to A and finds A. Recursion ends because the stored links have no loops, which this
     * check exists to keep. A group reachable along two paths is visited once per path.
     */
    private boolean isCircularReference(String parentDatagroup,
        String childDatagroup,
        String[] columns) throws Exception
    {
        boolean cRef = false;
        String[] gpDatagroups =
            db.getIDsByQuery(DATAGROUP_DATAGROUP_PARENTID,
                new String[]
                    {
                    DATAGROUP_DATAGROUP_CHILDID
                    },
                new String[]
                    {
                    parentDatagroup
                    },
                false);

        if (gpDatagroups.length > 0)
        {
            for (int i = 0; i < gpDatagroups.length; i++)
            {
                if (gpDatagroups[i].equals(childDatagroup))
                {
                    // child is parent's (grand)parent
                    cRef = true;
                    break;
                }
                else
                {
                    cRef =
                        isCircularReference(gpDatagroups[i],
                            childDatagroup,
                            columns);
                    if (cRef)
                    {
                        break;
                    }
                }
            }
        }
        return cRef;
    }

    private Element addAttribute(String name, String value, Element elm)
    {
        elm.setAttribute(name, value);
        return elm;
    }

    private String getArchiveDate() throws Exception
    {
        return getCurrentDate();
    }


    /**
     * Creates a namespace-aware validating DOM parser.
     */
    private DOMParser createValidatingDOMParser(String schemaNs,
        String schemaPath) throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        DOMParser parser = new DOMParser();
        // With only the first feature, Xerces validates against a DTD. The schema feature makes it
        // use the XSD given below, and full checking adds the costlier checks on the schema
        // itself.
        parser.setFeature("http://xml.org/sax/features/validation", true);
        parser.setFeature("http://apache.org/xml/features/validation/schema",
            true);
        parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking",
            true);
        // Schema validation needs a namespace-aware parser.
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        // Do not resolve external entities from the incoming metadata
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Get schema location, convert spaces to "%20", and replace all
        // back slashes with forward slashes
        ReplaceString replacer = new ReplaceString();
        schemaPath = replacer.replaceString(schemaPath, " ", "%20");
        String schemaLocation =
            "file:///" + schemaPath.replace('\\', '/');

        // Tell the parser to use the right schema for the metadata that is
        // being passed in
        if (useNamespace)
        {
            // This expects a namespace location as well as the schema location
            parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
                schemaNs + " " + schemaLocation);
        }
        else
        {
            // This mode requires a schema without a target namespace
            parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                schemaLocation);
        }


        // Set the error handler. If document error is encountered, exception is
        // thrown up stack.
        parser.setErrorHandler(new ErrorHandler()
        {

            public void fatalError(SAXParseException e) throws SAXException
            {
                throw e;
            }

            // Schema validity problems are reported through error(), which SAX treats as
            // recoverable. Without this rethrow the parse would finish and return a document that
            // breaks the schema. validateAgainstSchema turns the rethrown exception into its
            // "Error validating" message.
            public void error(SAXParseException e) throws SAXParseException
            {
                throw e;
            }

            // Warnings do not stop the parse. The document is still returned, and the warning only
            // goes to standard output.
            public void warning(SAXParseException e) throws SAXParseException
            {
                System.out.println("Warning");
                System.out.println("Description: "
                    + e.getMessage());
            }
        });
        return (parser);
    }

    private static class XMLErrorHandler implements ErrorHandler
    {

        /** Warning. */
        public void warning(SAXParseException ex)
        {

            System.out.println("Warning: "
                + ex.getMessage());
            System.out.println(" at line "
                + ex.getLineNumber()
                + ", column "
                + ex.getColumnNumber());

            System.out.println(" in entity "
                + ex.getSystemId());
        }

        /** Error. */
        public void error(SAXParseException ex) throws SAXException
        {

            System.out.println("Error: "
                + ex.getMessage());
            System.out.println(" at line "
                + ex.getLineNumber()
                + ", column "
                + ex.getColumnNumber());

            System.out.println(" in entity "
                + ex.getSystemId());
            throw ex;
        }

        /** Fatal error. */
        public void fatalError(SAXParseException ex)
        {
            System.out.println("Fatal Error: "
                + ex.getMessage());
            System.out.println(" at line "
                + ex.getLineNumber()
                + ", column "
                + ex.getColumnNumber());

            System.out.println(" in entity "
                + ex.getSystemId());
        }
    }


}
