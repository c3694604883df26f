package org.lormedex.database.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;

/**
 * This class acts as the wrapper for handling the connection to a generic database. It is the
 * superclass for the class that handles connection to an Oracle database.
 * 
 */
public abstract class DBConn {

    /**
     * Driver for the database
     */
    protected String driver;

    /**
     * Root element name.
     */
    protected String rootElm;

    /**
     * Left delimiter for tags
     */
    protected String delimL;

    /**
     * Right delimiter for tags
     */
    protected String delimR;

    /**
     * Flag indicating if the XMLStore is connected to the database.
     */
    protected boolean connected = false;

    /**
     * Type of database to connect to.
     */
    protected String databaseType;

    /**
     * Constructor.
     */
    public DBConn() throws ConfigException {

    }

    /**
     * Constructor.
     */
    public DBConn(Config cfg) throws ConfigException {

    }

    /**
     * Gets the database type, reading it from ServerConfig.xml if not yet known.
     * 
     * @return String - The database type.
     * @throws ConfigException
     *             The Exception is thrown when there is a problem
     *             reading the config file.
     */
    protected String getDatabaseType() throws ConfigException {

        // The type is read at most until a non-null value is cached; after that the config file is
        // not consulted.
        if (this.databaseType == null || this.databaseType.length() < 0) {
            // A fresh Config on ServerConfig.xml is created on each call while the type is still
            // unknown.
            Config cfg = new Config("ServerConfig.xml");
            // Delegating to the overload also caches the value in databaseType.
            return this.getDatabaseType(cfg);
        }
        return this.databaseType;
    }

    /**
     * Gets the database type.
     * 
     * @return String - The database type.
     * @throws ConfigException
     *             The Exception is thrown when there is a problem reading the config file.
     */
    protected String getDatabaseType(Config cfg) throws ConfigException {
        if (this.databaseType == null || this.databaseType.length() < 0) {
            // The "common" section must be parsed before getConfig, which reads keys from the
            // parsed section.
            cfg.parseNodes("common");
            // Whatever getConfig returns is cached. The next call rereads the config only if that
            // value was null.
            this.databaseType = cfg.getConfig("databasetype");
        }
        return this.databaseType;
    }

    /**
     * Create a connection to a database.
     * 
     * @throws Exception
     *             Exception thrown if reading the config file fails or if the connection fails or
     *             an invalid db type has been in the config file.
     */
    public abstract void connect() throws Exception;

    /**
     * Connects to the database and sets the table to perform queries on.
     * 
     * @param tableName
     *            name of the table
     * @throws Exception
     */
    public abstract void connect(String tableName) throws Exception;

    /**
     * Closes the connection to the database.
     * 
     * @throws SQLException
     */
    public abstract void close() throws SQLException;

    /**
     * Set the Auto Commit for the connection such that database updates/inserts are comitted
     * automatically.
     * 
     * @param b
     *            true to enable auto commit, false to disable auto commit.
     * @throws SQLException
     */
    public abstract void setAutoCommit(boolean b) throws SQLException;

    /**
     * Commits database updates if auto.commit is set to false.
     * 
     * @throws SQLException
     */
    public abstract void commit() throws SQLException;

    /**
     * Rolls back database updates if auto.commit is set to false.
     * 
     * @throws SQLException
     */
    public abstract void rollback() throws SQLException;

    /**
     * Determines if a given ID exists in a database table.
     * 
     * @param id
     *            ID to check for.
     * @return boolean - true / false indicating if the id exists.
     * @throws Exception
     *             The Exception is thrown when there is a problem communicating to the database or
     *             an invalid database type is specified.
     */
    public abstract boolean idExists(String id) throws Exception;

    /**
     * Determines if a row exists in the database table with a combination of column name-value
     * mappings.
     * 
     * @param columnNames
     *            array of column names.
     * @param columnValues
     *            array of column values corresponding to the column names required to match on.
     * @return boolean - true or false indicating if the row exists
     * @throws Exception
     *             The Exception is thrown when a problem occurs when communicating to the database.
     */
    public abstract boolean rowExists(String[] columnNames, String[] columnValues) throws Exception;

    /**
     * Determines if a row exists with a case sensitive match on a combination of column name-value
     * mappings.
     * 
     * @param columnNames
     *            array of column names.
     * @param columnValues
     *            array of column values corresponding to the column names required to match on.
     * @return boolean - true or false indicating if the row exists
     * @throws Exception
     *             The Exception is thrown when a problem occurs when communicating to the database.
     */
    public abstract boolean rowExists(String[] columnNames, String[] columnValues, boolean caseSens) throws Exception;

    /**
     * Retrieves the ID for a given query.
     * 
     * @param column
     *            column whose value is returned.
     * @return String - The ID that meets the query.
     * @throws Exception
     *             The Exception is thrown when there is a problem communicating to the database or
     *             an invalid database type is specified.
     */
    public abstract String getIDByQuery(String column, String[] columnNames, String[] columnValues) throws Exception;

    /**
     * Retrieves the ID for a given query.
     * 
     * @param column
     *            column whose value is returned.
     * @param caseSense
     *            Is the query case sensitive.
     * @return String - The ID that meets the query.
     * @throws Exception
     *             The Exception is thrown when there is a problem communicating to the database or
     *             an invalid database type is specified.
     */
    public abstract String getIDByQuery(String column, String[] columnNames, String[] columnValues, boolean caseSense)
            throws Exception;

    /**
     * Retrieves the ID(s) for a given query.
     * 
     * @param column
     *            column whose values are returned
     * @param caseSense
     *            Is the query case sensitive.
     */
    public abstract String[] getIDsByQuery(String column, String[] columnNames, String[] columnValues, boolean caseSense)
            throws Exception;

    /**
     * Retrieves the ID(s) for a given query.
     * 
     * @param column
     *            column whose values are returned
     */
    public abstract String[] getIDsByQuery(String column, String[] columnNames, String[] columnValues) throws Exception;

    /**
     * Inserts a row with a given XML string to the column of the row in the current database table.
     * 
     * @param id
     *            ID of the row.
     * @param xml
     *            xml for inserting the row.
     * @throws Exception
     */
    public abstract void store(String id, String xml) throws Exception;

    /**
     * Creates an row in the database table from a mapping between columns names to values.
     * 
     * @param columnNames
     *            array of column names
     * @param columnValues
     *            array of column values corresponding to the column names.
     * @throws Exception
     *             The Exception is thrown when there is a problem aasting to the database.
     */
    public abstract void store(String[] columnNames, String[] columnValues) throws Exception;

    /**
     * Creates an row in the database table from a mapping between columns names to values.
     * 
     * @param columnNames
     *            array of column names
     * @param columnValues
     *            array of column values corresponding to the column names.
     * @param ignoreConstraints
     *            true to ignore contraints, false not to ignore contraints.
     * @throws Exception
     *             The Exception is thrown when there is a problem aasting to the database.
     */
    public abstract void store(String[] columnNames, String[] columnValues, boolean ignoreConstraints) throws Exception;

    /**
     * Creates an row with a specified column that holds the ID in the database table with an XML
     * mapping between columns names to values.
     * 
     * @param columnNames
     *            array of column names
     * @param columnValues
     *            array of column values corresponding to the column names.
     * @param columnName
     *            name of the column that holds the ID.
     * @throws Exception
     *             The Exception is thrown when there is a problem casting to the database.
     */
    public abstract void store(String[] columnNames, String[] columnValues, String columnName) throws Exception;

    /**
     * Creates an row with a specified column that holds the ID in the database table with an XML
     * mapping between columns names to values.
     * 
     * @param columnNames
     *            array of column names
     * @param columnValues
     *            array of column values corresponding to the column names.
     * @param columnName
     *            name of the column that holds the ID.
     * @param ignoreConstraints
     *            true to ignore constraints, false not to ignore constraints.
     * @throws Exception
     *             The Exception is thrown when there is a problem casting to the database.
     */
    public abstract void store(String[] columnNames, String[] columnValues, String columnName, boolean ignoreConstraints)
            throws Exception;

    /**
     * Updates a row in the database table where id column is equal to id with the xml string given
     * in xml.
     * 
     * @param id
     *            id of the row to update.
     * @param columnName
     *            name of the xml column.
     * @param xml
     *            xml data to be inserted to the row.
     * @throws Exception
     *             The Exception is thrown when there is a problem aasting to the database.
     */
    public abstract void updateByID(String id, String columnName, String xml) throws Exception;

    /**
     * Retrieves the meta data given an id.
     * 
     * @param id
     *            ID to search for meta data.
     * @return String - The XML meta data associated with the ID.
     * @throws Exception
     *             The Exception is thrown if there is a problem with communication to the database
     *             or if an invalid database type has been specified.
     */
    public abstract String getXmlByID(String id) throws Exception;

    /**
     * Deletes a row in the given table whose idColumn matches the id specified.
     * 
     * @param id
     *            value to search and match for deleting.
     * @param table
     *            table to delete the row from.
     * @param idColumn
     *            column to search.
     * @throws Exception
     *             The Exception is thrown if there is a problem aasting to the database.
     */
    public abstract int deleteByID(String id, String table, String idColumn) throws Exception;

    /**
     * Sets the table name to perform queries on. A connection needs to be connected with connect()
     * before this can be called.
     * 
     * @param tableName
     *            name of the table
     */
    public abstract void setTableName(String tableName);

    /**
     * Gets the name of the table specified.
     * 
     * @return String - name of the table specifed.
     */
    public abstract String getTableName();

    /**
     * Set the ID column name of the table.
     * 
     * @param idcolumn
     *            Name of the id column.
     */
    public abstract void setIDColumn(String idcolumn);

    /**
     * Set the Root element.
     * 
     * @param rootelement
     *            The root element of the xml
     */
    public void setRootElm(String rootelement) {
        // The value is stored as given, with no check for null or empty.
        this.rootElm = rootelement;
    }

    /**
     * Executes a given query. Convenience method.
     * 
     * @param sql
     */
    public abstract ResultSet executeQuery(String sql) throws SQLException;

    /**
     * Executes a given SQL update. Convienience method
     * 
     * @param sql
     */
    public abstract int executeUpdate(String sql) throws SQLException;

    /**
     * Closes a given ResultSet and it associated Statement and Connection. Convienience method
     * 
     * @param res
     * @param sharedCon
     * @throws SQLException
     */
    public abstract void closeStmtAndCon(ResultSet res, boolean sharedCon) throws SQLException;

    /**
     * Sets the XML column for the table.
     * 
     * @param columnName
     */
    public abstract void setXMLColumn(String columnName);

    /**
     * Gets the xml column name.
     * 
     * @return String - xml column name.
     */
    public abstract String getXMLColumnName();

    /**
     * Gets a handle to the current connection.
     * 
     * @return Connection - database connection.
     */
    public abstract Connection getConnection();

    /**
     * Checks if an active connection has been established to a database.
     * 
     * @return boolean - true if connected.
     */
    public boolean isConnected() {
        // This class only initialises the flag to false; subclasses are responsible for setting it
        // once connected.
        return this.connected;
    }

}
