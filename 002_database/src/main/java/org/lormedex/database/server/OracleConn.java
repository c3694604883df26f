package org.lormedex.database.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.Reporter;

/**
 * This class is to communicate with a repository in the database.
 * 
 */
public abstract class OracleConn extends DBConn {
    private String url;
    private String username;
    private String passwd; 
    private String dbName;    
    /**
     * Protected so that subclasses run their statements on this same connection.
     */
    protected Connection connection = null;
    protected String tbName;
    private final String DATAGROUP_ROOT;
    private final String DATAGROUP_ID_NODE = "ID";
    private final String DATAGROUP_LOCATION;
    private final String FILE_ROOT;
    private final String FILE_ID_NODE = "ID";
    private final String FILE_LOCATION;
    private final String VARMETA_ROOT;
    private final String VARMETA_ID_NODE = "ID";
    private final String VARMETA_LOCATION;
    private final String VARDATA_ROOT;
    private final String VARDATA_LOCATION;
    private final String VARDATA_ID_COLUMN;
    private final String VARDATA_XML_COLUMN;
    
	private Reporter rep;
    

    /**
     * OracleConn constructor that sets the driver, url, username, and password of the database.
     * 
     * @throws ConfigException
     */
    public OracleConn() throws ConfigException {
    	this(new Config("ServerConfig.xml"));
    }


    /**
     * OracleConn constructor that sets the driver, url, username, and password of the database.
     * 
     * @throws ConfigException
     */
    public OracleConn(Config cfg) throws ConfigException {
    	getDatabaseType(cfg);
    	// Identifiers are delimited with double quotes, Oracle's quoted-identifier form.
    	this.delimL = "\"";
    	this.delimR = "\"";

		cfg.parseNodes("jdbcdatabase");
		driver = cfg.getConfig("driver");
		dbName = cfg.getConfig("dbname");
		// The database name is appended to jdbcurl with no separator, so jdbcurl must already end
		// with what the driver expects before the name.
		url = (new StringBuffer()).append(cfg.getConfig("jdbcurl")).append(dbName).toString();
		username = cfg.getConfig("username");
		passwd = cfg.getConfig("passwd");
		DATAGROUP_LOCATION = cfg.getConfig("dgmetatable");
		DATAGROUP_ROOT = cfg.getConfig("dgmetaroot");
		FILE_LOCATION = cfg.getConfig("filemetatable");
		FILE_ROOT = cfg.getConfig("filemetaroot");
		VARMETA_LOCATION = cfg.getConfig("varmetatable");
		VARMETA_ROOT = cfg.getConfig("varmetaroot");
		VARDATA_LOCATION = cfg.getConfig("vartable");
		VARDATA_ROOT = cfg.getConfig("vardataroot");
		VARDATA_ID_COLUMN = cfg.getConfig("varidcolumn");
		VARDATA_XML_COLUMN = cfg.getConfig("varxmlcolumn");

		rep = new Reporter(false,"<< OracleConn >>");
		// Only the driver and URL are reported; the credentials are not.
		rep.report("driver = "+this.driver);
		rep.report("url = "+this.url);
    }


    /**
     * A set method to change the URL
     * 
     * @param url
     */
    public void setUrl(String url) {
		this.url = url;
    }


    /**
     * Connects the application to the database.
     * 
     * @throws Exception
     */

    public void connect() throws Exception {
		try {
		    // Loading the class registers older JDBC drivers with DriverManager. A missing driver
		    // is logged and then rethrown unchanged.
		    Class.forName(driver);
		} catch (ClassNotFoundException e) {
		    System.err.println("Failed to load JDBC driver " + driver + ".");
		    throw e;
		}

		//create connection
		try {
	    	// The field is overwritten, replacing any connection from an earlier connect call.
	    	connection = DriverManager.getConnection(url, username, passwd);
		} catch (SQLException sqlEx) {
	    	System.err.println("Error connecting to " + dbName + " database. "
					+ sqlEx.getMessage());
			throw new Exception("Could not connect to database. " + sqlEx.getMessage());
		}
		// connected is set only after a connection has been obtained.
		connected = true;
    }    

    /**
     * Connects the application to the database.
     * 
     * @throws Exception
     */

    public void connect(String tbName) throws Exception {
    	rep.report("Start of connect");
		// The table name is stored before connecting, so it is kept even when connecting fails.
		this.tbName = tbName;
		try {
		    Class.forName(driver);
		} catch (ClassNotFoundException e) {
		    System.err.println("Failed to load JDBC driver " + driver + ".");
		    throw e;
		}

		try {
		    connection = DriverManager.getConnection(url, username, passwd);
		} catch (SQLException sqlEx) {
		    throw new Exception("Could not connect to database " + url +". "
			+ sqlEx.getMessage());
		}
		connected = true;
    }


    /**
     * Returns an XML document stored in an XMLType column of a table. 
     * 
     * @param ID
     *                The file identification number.
     * @return String representation of the XML.
     * @throws Exception
     */
    public abstract String getXmlByID(String ID) throws Exception;


    /**
     * Returns true if the ID exists in the database
     * 
     * @param id
     * @return boolean
     * @throws Exception
     */
    public abstract boolean idExists(String id) throws Exception;

    /**
     * Returns true if the row exists in the database
     * 
     * @param columns
     * @param values
     * @return boolean
     * @throws Exception
     */
    public abstract boolean rowExists(String[] columns, String[] values) throws Exception;

	/**
	 * Returns true if the row exists in the database
	 * 
	 * @param columns
	 * @param values
	 * @return boolean
	 * @throws Exception
	 */
	public abstract boolean rowExists(String[] columns, String[] values, boolean caseSens) throws Exception;


    /**
     * Closes the connection to the database.
     * 
     * @throws SQLException
     */

    public void close() throws SQLException {
		try {
		    if (connection != null) 
		    {
		    	connection.close();
		    }
		} catch (SQLException e) {
		    throw e;
		}
		// connected is cleared only when close succeeds or no connection existed. If close throws,
		// connected stays true.
		this.connected = false;
    }


	/**
	 * Sets the auto commit behaviour of the connection.
	 * 
	 * @throws SQLException
	 */

	public void setAutoCommit(boolean commit) throws SQLException {
		// Needs a prior connect, because unlike commit and rollback there is no null check here.
		connection.setAutoCommit(commit);
	}

	
	public void commit() throws SQLException {
		// Both commit and rollback do nothing before connect.
		if (connection!=null) connection.commit();
	}

	public void rollback() throws SQLException {
		if (connection!=null) connection.rollback();
	}

	/**
	 * Sets the table name used by this connection.
	 * 
	 */
	public void setTableName(String table) {
		tbName = table;
	}
    
    /**
     * Stores the ID and associated XML document in a column of the table. If
     * the ID node doesn't exist
     * within the xmlDoc then it will be added. Returns AuthenticationFailure if
     * the ID node exists
     * and the user doesn't have permission to make the change.
     * 
     * @param ID
     *                The file identification number.
     * @param xmlDoc
     *                String representation of the XML.
     * @throws Exception
     */
    public abstract void store(String ID, String xmlDoc) throws Exception;

	
	/**
	 * Stores columns and values in a table. values can include pure SQL that is evaluated in the database,
	 * for example to insert today's date. Otherwise values must be enclosed in single quotes.
	 * This method checks if a row with these column values already exists, in which case no insertion happens.
	 * 
	 * @param columns
	 *                The columns the data should be added to.
	 * @param values
	 *                The values for the specified columns for the row to be added.
	 * @throws Exception
	 */
	public abstract void store(String[] columns, String[] values) throws SQLException, Exception;


    /**
     * Replaces the XML document associated with the ID.
     * 
     * @param ID
     *                The file identification number.
     * @param columnName
     *                The XML column to be updated.
     * @param xml
     *                The new XML document.
     * @throws Exception
     */
    public abstract void updateByID(String ID, String columnName, String xml) throws Exception;
    
	public Connection getConnection(){
		// Null until connect succeeds. Callers hand this connection to other code, so it stays
		// open until close.
		return connection;
	}
	
	/**
	 * Returns the name of the root element.
	 */
	 protected String getRootElm(){
	 	return rootElm;
	 }
	 
	 /**
	  * Returns the table name being used by this connection.
	  *
	  */
	 public String getTableName(){
	 	return tbName;
	 }
	 	 
	 public abstract String getIDByQuery(String column, String[] columns, String[] values, boolean caseSens) throws Exception;
	 public abstract String getIDByQuery(String column, String[] columns, String[] values) throws Exception ;
	 public abstract ResultSet executeQuery(String sql) throws SQLException;
	 public abstract int executeUpdate(String sql) throws SQLException;
	 public abstract void closeStmtAndCon(ResultSet result, boolean sharedCon) throws SQLException;
	 
	 //methods for retrieving variables by ID
	 protected String getVarDataIDCol(){
	 	return VARDATA_ID_COLUMN;
	 }
	 
	 public abstract String[] getIDsByQuery(String column, String[] columns, String[] values, boolean caseSens) throws Exception;	
	 public abstract String[] getIDsByQuery(String column, String[] columns, String[] values) throws Exception;

	 /**
	  * Ignores its argument in this class.
	  */
	 public void setIDColumn(String IDCol) {}

	 /**
	  * Sets the column to be searched for XML types in getVarsByOuery.
	  *
	  */
	 public abstract void setXMLColumn(String xmlCol);
	 	 
	 protected String getVarDataXMLCol(){
	 	return VARDATA_XML_COLUMN;
	 }
	 
	/**
	 * Returns the name of the column used in getVarsByQuery.
	 * 
	 */
	 public abstract String getXMLColumnName();
	 
	/**
	 * Deletes the row where the ID matches the supplied value.
	 */
	 public abstract int deleteByID(String specID, String table, String IDCol)
	 throws Exception;

}
