package org.lormedex.database.server;

import org.apache.axis.MessageContext;
import org.apache.axis.session.Session;
import org.lormedex.database.util.Reporter;

/**
 * public class QueryOracleWS 
 * 
 * Generic Database Query Service
 * Server side class to query Oracle database and return results.
 */

public class QueryOracleWS extends GenericService { 
 
  /**
   * Every call overwrites these fields, so a call leaves the connection, parser and results of the
   * last query on the instance. Chunk state that must last across calls is kept in the Axis
   * session instead.
   */
  private Reporter rep;
  private QueryResults queryResults = null;  
  private QueryParser parser = null;
  private String[] totalResultsList = null;
  private int total_ResultsCount = 0;
  /**
   * Read only when the parser is built. The getAuthorizedMarkedData methods set it to true for one
   * call and then set it back to false.
   */
  private boolean queryDeletedData = false;
  private String oracleVersion = null;
  private OracleXMLColConn db;
 
  
  public QueryOracleWS() throws Exception {
  	super();
  	rep = new Reporter(false, "<<QueryOracleWS>> ");	
  }

  /**
   *  Returns the first chunk of Oracle query results from given query string and dataSource.
   *
   * @param certificate String the user certificate.
   * @param queryString String query string.
   * @param dataSource String name of the data source.
   * @param returnedItems String comma separated list of items to be returned.
   * @param orderbyClause String comma separated list of items to order the results by.
   * @param resultsLimit String The amount of results to be returned by query call.  
   * @param chunkSize String The size in bytes of each chunk of query results.
   *                  Zero or less uses the default chunk size.
   * @param maxResultsSize String The total amount of data in bytes the query call may return.
   *                       Zero or less means no limit.
   * 	 
   * @return String[] the first chunk of query results. 
   * Information passed back:
   *          results[0] : Information message
   *          results[1] : how many query results remaining, e.g. 4476
   *          results[2] : first result, e.g. '<original_document>document 1 goes here ...</original_document>'
   *          results[3] : e.g. '<original_document>document 2 goes here ...</original_document>'	
   */
  public String[] getAuthorizedData(String certificate, 
                                     String queryString, 
                                     String dataSource,
                                     String returnedItems,
                                     String orderbyClause,
                                     String resultsLimit,                                       
                                     String chunkSize,
                                     String maxResultsSize)
    throws Exception {
    // All results are read into memory before the connection is closed. Chunking happens
    // afterwards, on the in-memory array.
    try {
      db = new OracleXMLColConn();
      db.connect();
      // The database type must be read after connect(). Both the SQL the parser writes and the
      // branch chosen in queryDB depend on it.
      oracleVersion = db.getDatabaseType();
      String subject = getSubject(certificate);
      parser = new QueryParser(subject, oracleVersion,
                                 queryString, dataSource,
                                 returnedItems, orderbyClause,
                                 resultsLimit);
      // Must be set before createSQLStatement(), because the flag takes effect when the statement
      // is built.
      parser.setQueryDeletedData(queryDeletedData);
      String sqlStr = parser.createSQLStatement();
      totalResultsList = queryDB(sqlStr);
    } finally {
      // Close only a connection that is open, so the finally block does not act on a connection
      // that failed to connect.
      if (db.isConnected()) {
        db.close();
      }
    }
    // This runs outside the try block, so the database connection is already released while
    // results are split into chunks.
    return returnQueryResults(totalResultsList, chunkSize, maxResultsSize);
  }
  public String[] getAuthorizedData(String certificate, 
                                     String queryString, 
                                     String dataSource,
                                     String returnedItems,                                      
                                     String chunkSize,
                                     String maxResultsSize)
    throws Exception {
  	// Empty order-by and results-limit strings mean the parser gets no ordering and no limit.
  	return getAuthorizedData(certificate, queryString, dataSource, returnedItems, "", "", chunkSize, maxResultsSize);
  }
  /**
   * returns all document results for the query defined by queryString.
   * The algorithm of this method is:
   *   1. establish connection to the database
   *   2. parse queryString and compose the query statement
   *   3. submit the query to the database
   *   4. close connection to the database
   *   5. return the query results
   * 
   * @param certificate  String the user certificate.
   * @param queryString  String query string.
   * @param dataSource String name of the data source.
   * @param returnedItems String comma separated list of items to be returned. 
   * 							
   * @return String[] all query results. 
   */
  public String[] getAuthorizedData(String certificate, 
                                           String queryString, 
                                           String dataSource,
                                           String returnedItems)
    throws Exception {
    String[] xmlStrList = new String[0];
    try {
      db = new OracleXMLColConn();
      db.connect();
      oracleVersion = db.getDatabaseType();
      String subject = getSubject(certificate);
      // Empty order-by and limit strings are passed. This overload returns every result in one
      // array and stores nothing in the session.
      parser = new QueryParser(subject, oracleVersion,
                                 queryString, dataSource,
                                 returnedItems, "",
                                 "");
      parser.setQueryDeletedData(queryDeletedData);
      String sqlStr = parser.createSQLStatement();
      xmlStrList = queryDB(sqlStr);
    } finally {
      if (db.isConnected()) {
        db.close();
      }
    }
    return xmlStrList;
  }

  /**
   * The join path is taken only for "oracle9i" and is checked before the distinct path. A query
   * that has both joins and DISTINCT on Oracle 9i therefore uses the join variant.
   */
  private String[] queryDB(String sqlStr)
    throws Exception {
    if (parser.getJoinItemsExist() && 
          oracleVersion.equals("oracle9i")) {
      return db.getAuthorizedData(sqlStr, parser.getReturnItemsJoinList(), parser.getReturnItemsJoinSQLList());
    } else if (parser.getDistinctUsed()) {
      return db.getAuthorizedData_getStringVal(sqlStr);
    } else {
      return db.getAuthorizedData(sqlStr);
    }
  } 
  
  /**
   * Creates a new QueryResults for each query and replaces any earlier one. Later getChunkResults
   * calls continue from the state held here.
   */
  private String[] returnQueryResults(String[] totalResultsList, String chunkSize, String maxResultsSize)
    throws Exception {
    queryResults = new QueryResults();
    total_ResultsCount = totalResultsList.length;
    rep.report("<<QueryOracleWS>> Total number of query results ... " + total_ResultsCount);
    queryResults.setValues(totalResultsList,
                               total_ResultsCount,
                               chunkSize,
                               maxResultsSize);
    // stores queryResults object into session using context property
    MessageContext mc = MessageContext.getCurrentContext();
    // Outside an Axis request there is no MessageContext. The results then live only in the
    // queryResults field.
    if (mc != null) {
      Session session = mc.getSession();
      // The key must match the one read in getChunkResults, or follow-up chunk requests cannot
      // find the results.
      session.set("query_results", queryResults);
    }
    return getChunkResults();
  }
  
  /**
   * Providing server side support for getting more query results.  
   * @return String[] chunk of query results.
   * Information passed back:
   *          results[0] : Information message
   *          results[1] : how many query results remaining, e.g. 4476
   *          results[2] : second result, e.g. '<original_document>document 2 goes here ...</original_document>' 
   *          results[3] : third result, e.g. '<original_document>document 3 goes here ...</original_document>'
   *          results[4] : fourth result, e.g. '<original_document>document 4 goes here ...</original_document>'
   *          
   *          Return empty array, which means results.length = 0, if there are no query results remaining.
   */
  public String[] getChunkResults() throws Exception {
    // Within an Axis request the session copy takes priority over the field. A missing entry is
    // reported as a session timeout.
    MessageContext mc = MessageContext.getCurrentContext();
    if (mc != null) {
      Session session = mc.getSession();
      queryResults = (QueryResults) session.get("query_results");
      if (queryResults == null) {
        throw new Exception("Server error returning query results - session timed out.");
      }
    }
    return queryResults.getChunkResults();
  }
  /**
   * returns the first chunk of document results for the query defined by queryString,
   * including data marked as deleted.
   * 
   * @param certificate  String the user certificate.     
   * @param queryString String query string.
   * @param dataSource String name of the data source.
   * @param returnedItems String comma separated list of items to be returned. 
   * @param orderbyClause String comma separated list of items to order the results by.
   * @param resultsLimit String The amount of results to be returned by the query call.
   * @param chunkSize String The size in bytes of each chunk of query results.
   * @param maxResultsSize String The total amount of data in bytes the query call may return.
   * 							
   * @return String[] the first chunk of query results.
   * Information passed back:
   *          results[0] : Information message
   *          results[1] : how many query results remaining, e.g. 4476
   *          results[2] : first result, e.g. '<original_document>document 1 goes here ...</original_document>'
   *          results[3] : e.g. '<original_document>document 2 goes here ...</original_document>'
   */
  public String[] getAuthorizedMarkedData(String certificate, 
  										   String queryString, 
  										   String dataSource,
  										   String returnedItems, 
                                           String orderbyClause,
                                           String resultsLimit,
                                           String chunkSize,
                                           String maxResultsSize)
    throws Exception {
    // The flag is only consulted when the parser is built inside the delegated call.
    queryDeletedData = true;
    try {
      return getAuthorizedData(certificate, queryString, dataSource, returnedItems, orderbyClause, resultsLimit, chunkSize, maxResultsSize);
    } finally {
      queryDeletedData = false;
    }
  }
  
  /**
   * returns the first chunk of document results for the query defined by queryString,
   * including data marked as deleted.
   * 
   * @param certificate  String the user certificate.     
   * @param queryString String query string.
   * @param dataSource String name of the data source.
   * @param returnedItems String comma separated list of items to be returned. 
   * @param chunkSize String The size in bytes of each chunk of query results.
   * @param maxResultsSize String The total amount of data in bytes the query call may return.
   * 							
   * @return String[] the first chunk of query results.
   */
  public String[] getAuthorizedMarkedData(String certificate, 
                                           String queryString, 
                                           String dataSource,
                                           String returnedItems, 
                                           String chunkSize,
                                           String maxResultsSize)
    throws Exception { 	
    // Empty order-by and results-limit strings, as in the unmarked overload.
    return getAuthorizedMarkedData(certificate, queryString, dataSource, returnedItems, "", "", chunkSize, maxResultsSize);
  }
 
  public String getXMLSchemaTree(String certificate, String schemaName) throws Exception { 
  	CreateSchemaTree treeCreator = new CreateSchemaTree();
    // The subject comes from the certificate and is passed on to the schema parser.
    String subject = getSubject(certificate);
    String xmlTree = treeCreator.parseSchema(subject, schemaName);
    return xmlTree;
  }

  public String[] getStandardMetadataFields(String dataSource) throws Exception {
    // The constructor throws if the data source has no entry in QueryParserConfig.xml.
    StandardMetadataFields stdMetadata = new StandardMetadataFields(dataSource);
    return stdMetadata.getFields();
  }

}
