/*
 * Marks and unmarks data for deletion on behalf of the certificate subject of the current request,
 * keeping each marked ID with a timestamp in a configured mark table. Table and column names come
 * from ServerConfig.xml, and the constructor accepts only a database type starting with oracle.
 * Each public method connects the shared db object, runs one INSERT or DELETE per ID whose
 * subquery matches only rows where the subject has OWNER permission, and when a statement changes
 * nothing asks AuthorisationRPC and the mark table for the reason. Rejected IDs come back as ID
 * and reason pairs after db is closed.
 */
package org.lormedex.database.server;

import java.net.InetAddress;
import java.util.ArrayList;

import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;

/**
 * This is an RPC web service class to mark data for deletion.
 *
 */
public class MarkService extends GenericService{

	private Config cfg = new Config("ServerConfig.xml");
	String                  dbType = null;
	/**
	 * Field initialisers run before the constructor body, so db is already built from the same
	 * Config instance when the constructor asks it for the database type.
	 */
	private DBConn             db  = new OracleXMLColConn(cfg);
	private String            host = null;

	/**
	 * These finals are assigned only in the oracle branch; the other branch throws, which
	 * satisfies Java's definite-assignment rule.
	 */
	private final String MARK_TABLE;
	private final String MARK_ID_COLUMN;
	private final String MARK_DATE_COLUMN;

	private final String METADATATYPE_TABLE;
	private final String METADATATYPE_ID_COLUMN;

	private final String USERACCESS_TABLE;
	private final String USERACCESS_USERID_COLUMN;
	private final String USERACCESS_ID_COLUMN;
	private final String USERACCESS_PERM_COLUMN;

	private final String USERCERT_TABLE;
	private final String USERCERT_USERID;
	private final String USERCERT_SUBJECT;

	public MarkService() throws Exception{
	  dbType = db.getDatabaseType();
	  // A type such as oracle passes; any other value throws a ConfigException naming the config
	  // file.
	  if(dbType.startsWith("oracle")){
		cfg.parseNodes("jdbcdatabase");
		MARK_TABLE = cfg.getConfig("marktable");
		MARK_ID_COLUMN = cfg.getConfig("markidcolumn");
		MARK_DATE_COLUMN = cfg.getConfig("markdatecolumn");
	    METADATATYPE_TABLE = cfg.getConfig("metatypetable");
	    METADATATYPE_ID_COLUMN = cfg.getConfig("metatypeidcolumn");
	    USERACCESS_TABLE = cfg.getConfig("useraccesstable");
	    USERACCESS_USERID_COLUMN = cfg.getConfig("useraccessuserid");
	    USERACCESS_ID_COLUMN = cfg.getConfig("useraccessid");
	    USERACCESS_PERM_COLUMN = cfg.getConfig("useraccesstype");
	    USERCERT_TABLE = cfg.getConfig("usercerttable");
	    USERCERT_USERID = cfg.getConfig("usercertuserid");
	    USERCERT_SUBJECT = cfg.getConfig("usercertsubject");
	  }
	  else{
	      throw new ConfigException("Database type " + dbType + " not recognised. Please correct config file " 
	      						+ cfg.getConfigFilename()+ ".");
	    }
	}


    /**
     * MarkForDeletion marks the data with the specified IDs for deletion. Only the owner
     * of the data can mark it.
     *
     * @param IDs the set of IDs of the data
     * @return the rejected IDs, each paired with the reason for rejection
     * @throws Exception
     */
	public String[][] MarkForDeletion (String[] IDs)
	throws Exception{
		String subject = getSubject(); //get the subject of the certificate
		String[][] rejectedIDs = new String[0][0];
		// Holds String[2] entries of ID and reason.
		ArrayList rejectedList = new ArrayList();

		try {
			db.connect();
			// The statement is left open-ended: each loop pass appends the quoted ID and the
			// closing parenthesis of the subquery, giving for ID x1 "... = 'x1')". The to_date
			// mask expects getCurrentDate to return text shaped like yyyy-MM-ddTHH:mm:ss.
			String sqlStr = (new StringBuffer("INSERT INTO ")).append(MARK_TABLE).
			append(" (").append(MARK_ID_COLUMN).append(", ").append(MARK_DATE_COLUMN).append(") ").
			append("(SELECT ").append(USERACCESS_ID_COLUMN).append(", ").
			append("to_date('").append(getCurrentDate()).
			append("', 'YYYY-MM-DD\"T\"HH24:MI:SS') ").
			append("FROM ").append(USERACCESS_TABLE).append(", ").append(USERCERT_TABLE).append(" ").
			append("WHERE ").append(USERACCESS_TABLE).append(".").append(USERACCESS_USERID_COLUMN).
			append(" = ").append(USERCERT_TABLE).append(".").append(USERCERT_USERID).append(" ").
			append("AND ").append(USERCERT_SUBJECT).append(" = '").append(escapeQuotes(subject)).append("' ").
			append("AND ").append(USERACCESS_PERM_COLUMN).append(" = 'OWNER' ").
			append("AND ").append(USERACCESS_ID_COLUMN).append(" = ").toString();

			for(int i=0; i< IDs.length; i++){
				String sqlIDStr = (new StringBuffer("'").append(escapeQuotes(IDs[i])).append("')")).toString();
				try{
					int rowsInserted = db.executeUpdate(sqlStr + sqlIDStr);
					// Zero rows means the subquery found no OWNER row for this subject and ID;
					// CheckOwnership then picks which reason to report.
					if(rowsInserted < 1){
						if(!(new AuthorisationRPC().CheckOwnership(IDs[i], subject,db.getConnection())))
						{
							String[] message = {IDs[i],"User with certificate subject "+subject+" does not own "+IDs[i]+" and therefore cannot mark this data for deletion."};
							rejectedList.add(message);
						}
						else{
							String[] message = {IDs[i],"Could not mark "+IDs[i]+" for deletion."};
							rejectedList.add(message);
						}
					}
				}
				catch(Exception e){
					// When the insert fails, the mark table is searched for the ID; if it is
					// absent and the subject owns the data, the original error is rethrown and
					// stops the remaining IDs.
					db.setTableName(MARK_TABLE);
					db.setIDColumn(MARK_ID_COLUMN);
					if(db.idExists(IDs[i])){
						String[] message = {IDs[i],"Data with ID "+IDs[i]+" has already been marked for deletion."};
						rejectedList.add(message);						
					}
					else{
						if((new AuthorisationRPC().CheckOwnership(IDs[i], subject,db.getConnection()))){
							throw e;
						}
						else{
							String[] message = {IDs[i],"User with certificate subject "+subject+" does not own "+IDs[i]+" and therefore cannot mark this data for deletion."};
							rejectedList.add(message);
						}
					}
				}
			}

		}
		catch (Exception e) {
		  // Every failure, including rethrown per-ID errors, is reported with this machine's host
		  // name and the original exception's text.
		  String host = InetAddress.getLocalHost().getHostName();
		  throw new Exception("Database error on " + host + ". " + e.toString());
		} finally {
		   try {
		    // An exception while closing replaces any exception already being thrown.
		    db.close();
		    } catch (Exception e) {
		      String host = InetAddress.getLocalHost().getHostName();
		      throw new Exception("Database error on " + host + ". Could not close connection. " + e.getMessage());
		  }
		}

		// With no rejections this returns an empty array.
		rejectedIDs = (String[][]) rejectedList.toArray(new String[rejectedList.size()][2]);
		
		return rejectedIDs;
	}

	/**
	 * UnmarkForDeletion removes the deletion mark from the data with the specified IDs.
	 * Only the owner of the data can unmark it.
	 *
	 * @param IDs the set of IDs of the data
	 * @return the rejected IDs, each paired with the reason for rejection
	 * @throws Exception
	 */
	public String[][] UnmarkForDeletion (String[] IDs)
	throws Exception{
		String subject = getSubject(); //get the subject of the certificate
		String[][] rejectedIDs = new String[0][0];
		ArrayList rejectedList = new ArrayList();

		try {
			db.connect();
			// The DELETE matches only when the subquery returns the subject's OWNER access ID; for
			// a non-owner the subquery is empty and nothing is deleted. The ID and closing
			// parenthesis are appended per ID.
			String sqlStr = (new StringBuffer("DELETE FROM ")).append(MARK_TABLE).append(" WHERE ").
			append(MARK_ID_COLUMN).append(" = ").append("(SELECT ").
			append(USERACCESS_ID_COLUMN).append(" ").
			append("FROM ").append(USERACCESS_TABLE).append(", ").append(USERCERT_TABLE).append(" ").
			append("WHERE ").append(USERACCESS_TABLE).append(".").append(USERACCESS_USERID_COLUMN).
			append(" = ").append(USERCERT_TABLE).append(".").append(USERCERT_USERID).append(" ").
			append("AND ").append(USERCERT_SUBJECT).append(" = '").append(escapeQuotes(subject)).append("' ").
			append("AND ").append(USERACCESS_PERM_COLUMN).append(" = 'OWNER' ").
			append("AND ").append(USERACCESS_ID_COLUMN).append(" = ").toString();
			
			for(int i=0; i< IDs.length; i++){
				String sqlIDStr = (new StringBuffer("'").append(escapeQuotes(IDs[i])).append("')")).toString();

				// There is no per-ID catch here, so a failing statement aborts the loop and is
				// wrapped below.
				int rowDeleted = db.executeUpdate(sqlStr + sqlIDStr);
				if(rowDeleted <= 0){
					db.setTableName(MARK_TABLE);
					db.setIDColumn(MARK_ID_COLUMN);
					// Zero rows deleted: a non-owner is rejected; an owner whose ID is still in
					// the mark table triggers an exception; an owner with no mark is rejected as
					// not marked.
					if(!(new AuthorisationRPC().CheckOwnership(IDs[i], subject,db.getConnection()))){
						String[] message = {IDs[i],"User with certificate subject "+subject+" does not own "+IDs[i]+" or the data does not exist."};
						rejectedList.add(message);
					}
					else{
						if(db.idExists(IDs[i])){
							throw new Exception("Could not delete data with ID "+IDs[i]+".");
						}
						else{
							String[] message = {IDs[i],"Data with ID "+IDs[i]+" was not marked for deletion so it cannot be unmarked."};
							rejectedList.add(message);								
						}
					}
				}
			}
		}
		catch (Exception e) {
		String host = InetAddress.getLocalHost().getHostName();
		throw new Exception("Database error on " + host + ". " + e.toString());
		} finally {
		try {
			db.close();
		} catch (Exception e) {
			String host = InetAddress.getLocalHost().getHostName();
			throw new Exception("Database error on " + host + ". Could not close connection. " + e.getMessage());
		}
		}

		rejectedIDs = (String[][]) rejectedList.toArray(new String[rejectedList.size()][2]);
		
		return rejectedIDs;
	}	

	//doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeQuotes(String value){
		// Example: it's becomes it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
