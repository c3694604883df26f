/*
 * Stores and looks up where a file's data is held, as a server and full path pair in the
 * FileLocation table, over JDBC connections built from the jdbcdatabase section of
 * ServerConfig.xml. FindLocation opens one connection, checks read access through AuthorisationRPC
 * on it, then runs a SELECT on the same connection and reads the last row. AddLocation checks
 * ownership unless the caller passes a connection, then runs a timestamped INSERT that
 * ExecuteNonQuery commits. SQL text is built by concatenation, with single quotes doubled by
 * escapeQuotes.
 */
package org.lormedex.database.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.lormedex.database.util.Config;

public class LocationRPC extends GenericService
{
	private String subject = null;
	private String dbConnection = null;
	private String url, WEBSERVER, LOGIN, PASSWD, SID, driver;

	private final String LOCTABLE = "FileLocation";
	/**
	 * AddLocation rejects longer IDs before it opens a connection: a 255-character ID passes, 256
	 * characters throws; a null fileID fails there with NullPointerException.
	 */
	private final int MAXIDSIZE = 255;  // maximum length for the id attribute
	
	//Read the database connection settings from the server config
	public LocationRPC() throws Exception
	{
		Config cfg = null;
		cfg = new Config("ServerConfig.xml");	
		cfg.parseNodes("jdbcdatabase");
		this.driver = cfg.getConfig("driver");
		this.SID = cfg.getConfig("dbname");
		// The database name is appended to jdbcurl with no separator, so jdbcurl must end exactly
		// where the name belongs.
		this.url = (new StringBuffer()).append(cfg.getConfig("jdbcurl")).append(SID).toString();
		this.LOGIN = cfg.getConfig("username");
		this.PASSWD = cfg.getConfig("passwd");
	}
	
	public String[] FindLocation(String fileID, String certificateSubject) throws SQLException,Exception 
	{
		String subject = this.getSubject(certificateSubject);
		ResultSet result = null;

		Connection con = getConnection();
		try
		{
			AuthorisationRPC auth = new AuthorisationRPC();
			if (!auth.CheckReadAccess(fileID, subject, con))
			{
				con.close();
				throw (new Exception("User with certificate subject " +
					subject + " does not have permission to retrieve the file, " +
					"or a file does not exist with ID "+fileID+"."));
			}
		}
		catch (Exception e)
		{
			// Catches both the access-denied exception thrown above and any failure inside
			// AuthorisationRPC, so con is closed before the exception propagates unchanged; JDBC
			// treats closing an already closed connection as a no-op.
			con.close();
			throw e;
		}
		String query = createFindLocationQuery(fileID);
		// Starts as two empty strings, so when no row matches the caller gets {"",""} rather than
		// null.
		String[] loc = {"",""};
		
		try 
		{
			result = ExecuteQuery(query,con);
			if (result != null) 
			{
				// last() needs the scrollable result set that ExecuteQuery creates; getRow() is 0
				// when there are no rows, and with several rows for one fileID the last row's
				// values win.
				result.last();
				if (result.getRow() > 0) 
				{
					loc[0] = result.getString("server");
					loc[1] = result.getString("fullPath");
				}
			} 
		} 
		catch(SQLException sqlException)
		{
			// Only errors from last, getRow or getString reach here, because ExecuteQuery already
			// converts its own SQLException into a plain Exception after closing con.
			throw (new Exception("Error querying " + this.SID + 
					" database. " + sqlException.getMessage()));
		}
		finally
		{
			// With sharedCon false this closes the statement and con; if ExecuteQuery failed,
			// result is null and nothing is closed here.
			closeStmtAndCon(result, false);
		}
		return loc;
	}
	
	public void AddLocation(String fileID, String server, String fullPath,
		String status, String message, String certificateSubject) throws Exception
	{
		// Passing null makes the full overload check ownership and open and close its own
		// connection.
		AddLocation(fileID,server,fullPath,status,message,certificateSubject,null);
	}
	
	
	/**
	 * Add a remote location for a file.
	 * 
	 * @param fileID
	 * @param server
	 * @param fullPath
	 * @param status
	 * @param message
	 * @param certificateSubject
	 * @param openCon
	 * @throws Exception
	 */
	void AddLocation(String fileID, String server, String fullPath,
			String status, String message, String certificateSubject,
			Connection openCon) throws Exception
	{
		String subject = this.getSubject(certificateSubject);
		Connection con = null;
		boolean sharedCon = false;
		
		//if passed a shared connection, set sharedCon to say that we shouldn't
		//close connection later
		if (openCon!=null) 
		{
			sharedCon = true;
			con = openCon;
		}
		
		if (fileID.length()>MAXIDSIZE) 
		{
			throw(new Exception("Error updating "+this.SID+" database. ID "+fileID+" exceeds the maximum allowed length ("+MAXIDSIZE+")."));
		}

		try
		{
			// The ownership test below uses the non-short-circuit &, so CheckOwnership runs on
			// every call, but its result can stop the insert only when no connection was passed
			// in.
			AuthorisationRPC auth = new AuthorisationRPC();
			//use shared connection if provided, else do everything using a new connection
			if (con==null) con = getConnection(); 
			//if data exists and user is not owner, stop and return error
			if (!sharedCon & !auth.CheckOwnership(fileID, subject, con))
				throw (new Exception("User with certificate subject " +
				subject + " does not own file " +
				fileID));
			
			String insert = createAddLocationInsert(fileID, server, fullPath, 
					status, message);
			// ExecuteNonQuery commits on con, so with a caller's connection any earlier
			// uncommitted work on it is committed as well.
			ExecuteNonQuery(insert,con);			
		} 
		catch (Exception e) 
		{
			throw e;
		} 
		finally 
		{
			// The null check covers getConnection failing; a caller's connection is left open.
			if (!sharedCon && con!=null) con.close();
		}
	}
	
	
	/**
	 * Create an insert statement to add a file location to the database.
	 * 
	 * @return
	 */
	private String createAddLocationInsert(String fileID, String server, String fullPath, 
			String status, String message)
	{
		String locationTable = LOCTABLE;
		
	    // The Java pattern and the to_date mask below must agree field for field: a time of
	    // 14:05:09 is written with HH and read back with HH24.
	    SimpleDateFormat formatter = 
    		new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	    Date today = new Date();
	    String logTime = formatter.format(today);
	    
		// Each value is quoted after escaping, so a'b is stored from 'a''b'; a null status or
		// message is appended as the text null inside quotes.
		String sql = new StringBuffer("INSERT INTO ").append( 
				locationTable).append(" (fileID, server, fullPath, ").
				append("status, message, logTime) ").
			append("VALUES (").
				append("'").append(escapeQuotes(fileID)).append("', ").
				append("'").append(escapeQuotes(server)).append("', ").
			    append("'").append(escapeQuotes(fullPath)).append("', ").
				append("'").append(escapeQuotes(status)).append("', ").
				append("'").append(escapeQuotes(message)).append("', ").
				append("to_date('").append(logTime).
				append("', 'YYYY-MM-DD HH24:MI:SS'))").toString();

		return sql;
	}
	
	
	private String createFindLocationQuery(String fileID)
	{
		String locationTable = LOCTABLE;
	    
		// For fileID abc the result is SELECT server, fullPath FROM FileLocation WHERE fileID =
		// 'abc'.
		String sql = new StringBuffer("SELECT server, fullPath FROM ").append( 
				locationTable).append(" ").
			append("WHERE fileID = '").append(escapeQuotes(fileID)).append("'").toString();
		
		return sql;
	}
	
	//doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeQuotes(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The returned result keeps its statement and a connection opened here; the caller must close
	 * both, for example through closeStmtAndCon with sharedCon false.
	 */
	private ResultSet ExecuteQuery(String sqlString) throws Exception, SQLException
	{
		return ExecuteQuery(sqlString, null);
	}

	private ResultSet ExecuteQuery(String sqlString, Connection con) throws Exception, SQLException
	{
		Statement stmt = null;
		ResultSet rset = null;
		if (con==null) con = getConnection();
		
		try 
		{
			// Scroll-sensitive so that FindLocation can call last() and getRow().
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rset = stmt.executeQuery(sqlString);
			return rset;
		} 
		catch(SQLException sqlException)
		{
			if(stmt != null)
			{
				stmt.close();
			}
			// This also closes a connection the caller passed in, so FindLocation's connection is
			// gone by the time the exception reaches it.
			if(con != null)
			{
				con.close();
			}
			throw (new Exception("Error querying " + this.SID + 
									" database. " + sqlException.getMessage()));
		}

		//rset is returned but hasn't been closed.
	}

	
	private void ExecuteNonQuery(String sqlString) throws Exception, SQLException
	{
		ExecuteNonQuery(sqlString, null);
	}

	private void ExecuteNonQuery(String sqlString, Connection con) throws Exception, SQLException
	{
		Statement stmt = null;
		boolean sharedCon = false;
		// Only a connection opened inside this method is closed in finally.
		if (con!=null) sharedCon = true;
		
		try 
		{
			Class.forName(this.driver).newInstance();
		}
		catch(Exception e)
		{
			throw (new Exception("Error using driver " + this.driver + 
									". " + e.getMessage()));
		}

		if (con==null) con = getConnection();
		
		try 
		{
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.executeUpdate(sqlString);
			con.commit();
		} 
		catch(SQLException sqlException)
		{
			// Rolls back all uncommitted work on con, then replaces the SQLException with a
			// message naming the database.
			con.rollback();
			throw (new Exception("Error updating " + this.SID + 
									" database. " + sqlException.getMessage()));
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(!sharedCon && con != null)
			{
				con.close();
			}
		}
	}

	
	/**
	 * Every call loads the driver and opens a new connection, which the caller must close;
	 * failures are rethrown as Exception naming the driver or the database.
	 */
	private Connection getConnection() throws Exception
	{
		try 
		{
			Class.forName(this.driver).newInstance();
		}
		catch(Exception e)
		{
			throw (new Exception("Error using driver " + this.driver + 
									". " + e.getMessage()));
		}

		try
		{
			return DriverManager.getConnection(this.url, this.LOGIN, this.PASSWD);
		}
		catch(SQLException sqlException)
		{
			throw (new Exception("Error connecting to " + this.SID + 
									" database. " + sqlException.getMessage()));
		}
	}

	
	private void closeStmtAndCon(ResultSet result, boolean sharedCon) throws
		SQLException
	{
		if (result!=null) 
		{
			Statement stmt = result.getStatement();
			if (stmt!=null) 
			{
				// The connection is fetched before the statement is closed because
				// Statement.getConnection throws once the statement is closed.
				Connection con = stmt.getConnection();
				stmt.close();
				if (!sharedCon) 
				{
					if (con != null)
					{
						con.close();
					}
				}
			}
		}
	}
	

}
