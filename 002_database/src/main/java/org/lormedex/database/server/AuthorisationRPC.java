package org.lormedex.database.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.lormedex.database.util.Config;
import org.lormedex.database.util.Reporter;

public class AuthorisationRPC extends GenericService {
  private String dbConnection;
  private String url;
  private String WEBSERVER;
  private String LOGIN;
  private String PASSWD;
  private String SID;
  private String driver;
  // database tables used
  private final String USERTABLE = "Users";
  private final String USERACCESSTABLE = "UserAccess";
  private final String USERCERTTABLE = "UserCertificates";
  private final String GROUPTABLE = "UserGroup";
  private final String GROUPACCESSTABLE = "GroupAccess";
  private final String MEMBEROFTABLE = "MemberOf";
  private final String READACCESSVIEW = "ReadAccessView";
  private final String MARK_TABLE;
  private final String MARK_ID_COLUMN;
  // Maximum number of characters to allow for data IDs
  private final int MAXIDSIZE = 255;
  // whether to verify membership of groups 
  private boolean checkGroups = true;
  // for reporting debug messages
  Reporter rep = new Reporter(true, "<Authorisation>");
  
/**
 * Constructor, initialises member variables from configuration read from 
 * the server configuration file
 * @throws java.lang.Exception
 */  
  public AuthorisationRPC() throws Exception {
    Config cfg = null;
    // initialise member variables from config 
    cfg = new Config("ServerConfig.xml");
    cfg.parseNodes("jdbcdatabase");
    driver = cfg.getConfig("driver");
    SID = cfg.getConfig("dbname");
    url = cfg.getConfig("jdbcurl")+SID;          
    LOGIN = cfg.getConfig("username");
    PASSWD = cfg.getConfig("passwd");
    MARK_TABLE = cfg.getConfig("marktable");
    MARK_ID_COLUMN = cfg.getConfig("markidcolumn");
  }

/**
 * Checks whether specified user has access to file specified by fileID
 * @param fileID unique ID of the file to check read access for
 * @param certificateSubject certificate subject of the user to check access for
 * @return true if user has access, false otherwise
 * @throws java.lang.Exception
 */
  public boolean CheckReadAccess(String fileID, String certificateSubject) throws Exception {
    return (CheckReadAccess(fileID, certificateSubject, null));
  }
  
  boolean CheckReadAccess(String fileID, String certificateSubject,
                                        Connection openCon) throws Exception {
    String sql = null;
    ResultSet result = null;
    boolean sharedCon = false;
    
    // remove any prefix or ID from certificate string
    certificateSubject = getSubject(certificateSubject);
    if(openCon != null) {
      sharedCon = true;
    }
    // check access
    try{
        boolean access = false;
        // build query for direct read access
        sql = createCertReadAccessViewQuery(fileID, certificateSubject);
        result = ExecuteQuery(sql,openCon);
        if(result != null) {
          // check if resultset contains a row
          result.last();
          if (result.getRow() > 0) {
            access = true;
          }
        }
        return access;
    }catch(Exception e){
      throw new Exception (e.getMessage());
    } finally {
      closeStmtAndCon(result,sharedCon);
    }
  }                              
  
/**
 * Checks whether specified user owns the data specified by dataID
 * @param dataID unique ID of the data to check ownership for
 * @param certificateSubject certificate subject of the user claimed to own the data
 * @return true if user owns the data, false otherwise
 * @throws java.lang.Exception
 */
  public boolean CheckOwnership(String dataID, String certificateSubject) throws Exception {
    return (CheckOwnership(dataID,certificateSubject,null));
  }
  
  boolean CheckOwnership(String dataID, String certificateSubject,
                                        Connection openCon) throws Exception {
    ResultSet result = null;
    String sql = null;
    boolean sharedCon = false;
    // remove any prefix or ID from certificate string
    certificateSubject = getSubject(certificateSubject);
    if(openCon != null) {
      sharedCon = true;
    }    
    // check access
    try {
        boolean access = false;
        // build SQL query
        sql = createUserOwnerAccessNoMarkedQuery(dataID,certificateSubject);
        result = ExecuteQuery(sql,openCon);
        result.last();
        // check if resultset contains a row
        if (result.getRow() > 0) {
          access = true;
        }
        return access;
    } catch(Exception e) {
      throw e;
    } finally {
      closeStmtAndCon(result,sharedCon);
    }
  }                                 

/**
 * Returns the unique user ID corresponding to a certificate subject
 * @param certificateSubject string corresponding to the certificate subject
 * @return userID ID corresponding to the supplied certificate subject
 * @throws java.lang.Exception
 */
  public String GetUserID(String certificateSubject) throws Exception {
    return (GetUserID(certificateSubject,null));
  }
  
  String GetUserID(String certificateSubject, Connection openCon)
         throws Exception {
    String userID = null;
    ResultSet result = null;
    String sql = null;
    boolean sharedCon = false;
 
    String certSubject = certificateSubject;
    if(openCon != null) {
      sharedCon = true;
    }
    // build query to get user ID
    try{
      sql = createUserIDQuery(certSubject);
      result = ExecuteQuery(sql,openCon);
      if(result != null) {
          result.last();
          // if resultset is empty throw exception
          if (result.getRow() <= 0) {
            throw new Exception("Certificate with subject " + certSubject
              + " does not belong to a registered user. Please contact "
              + "an administrator and register your certificate in the "
              + "Database.");
          }
          result.first();
          // get user ID
          userID = result.getString(1);
       } 
      return userID;
    }catch(Exception e){
      throw e;
    } finally {
      closeStmtAndCon(result,sharedCon);
    }  
  }                                
  
/**
 * Adds permissions for the specified file to the specified users and groups.
 * The requesting user is given OWNER permission.
 * @param fileID identifying which file to add permissions on
 * @param certificateSubject of the requesting user
 * @param users is a string array containing the usernames of the users to
 *               be given a permission
 * @param userPermissions is a string array indicating which permission each 
 *               user is to be given
 * @param groups is a string array containing the names of the groups to be
 *               given a permission
 * @param groupPermissions is a string array indicating which permission each 
 *               group is to be given
 * @return an array of failed users and groups.
 * @exception Exception if another user owns the file or an error occurs locating
 *               file permissions in database.
 */
  public String[][][] AddPermissions(String fileID, String certificateSubject,
                                     String[] users, String[] userPermissions, String[] groups,
                                     String[] groupPermissions)
                                     throws Exception {
    return (AddPermissions(fileID,certificateSubject,users,userPermissions,
                                                   groups,groupPermissions,null));
  }                                

  String[][][] AddPermissions(String fileID, String certificateSubject,
                              String[] users, String[] userPermissions,
                              String[] groups, String[] groupPermissions,
                              Connection openCon)
                              throws Exception {
    String[] nusers;
    String[] nuserPermissions;
    String[][][] rejectedUsersAndGroups = null;
    String certSubject = null;
    Connection con = null;
    boolean sharedCon = false;
    
    // remove any prefix or ID from certificate string
    certSubject = getSubject(certificateSubject); 
    try{
      // obtain connection
      if(openCon != null) {
        con = openCon;
        sharedCon = true;
      } else {
        con = getConnection();
      }
      // get the current user's ID
      String userID = GetUserID(certSubject,con);
      // check that user is owner of the data, unless the data has no owner yet
      if(!CheckOwnership(fileID,certSubject,con)) {
        PreparedStatement ownerQuery = con.prepareStatement(
          "SELECT dataID FROM " + USERACCESSTABLE + " WHERE dataID = ? AND Permission = 'OWNER'");
        ownerQuery.setString(1, fileID);
        boolean hasOwner = ownerQuery.executeQuery().next();
        ownerQuery.close();
        if(hasOwner) {
          throw new Exception("User with certificate subject " + certSubject
            + " does not own " + fileID + " and therefore cannot grant permissions for this data.");
        }
      }
      int uIndex = Arrays.asList(users).indexOf(userID);
      // if current user is not in user list add them as an OWNER to the
      // users and userPermissions arrays, otherwise give OWNER permission
      if (uIndex < 0) {
        // add user to array
        nusers = new String[users.length + 1];
        nusers[0] = userID;                        
        System.arraycopy(users, 0, nusers, 1, users.length);
        // add OWNER permission to array 
        nuserPermissions = new String[userPermissions.length + 1];
        nuserPermissions[0] = "OWNER";
        System.arraycopy(userPermissions, 0, nuserPermissions, 1,
                             userPermissions.length);
      } else {
        nusers = new String[users.length];
        System.arraycopy(users, 0, nusers, 0, users.length);
        nuserPermissions = new String[userPermissions.length];
        System.arraycopy(userPermissions, 0, nuserPermissions, 0,
                             userPermissions.length);
        // if user is in list replace its permission with "OWNER"
        nuserPermissions[uIndex] = "OWNER";
      }    
      rejectedUsersAndGroups = ExecuteAddPermissions(fileID, certSubject,
                               nusers, nuserPermissions, groups, groupPermissions, con);
    } finally {
      if(!sharedCon && con != null) {
        con.close();
      }
    }
    return(rejectedUsersAndGroups);   
  }

/**
 * Adds permissions for the specified file to the specified users and groups,
 * provided the requesting user owns the file.
 * @param fileID identifying which file to add permissions on
 * @param certificateSubject of the requesting user
 * @param users is a string array containing the usernames of the users to
 *               be given a permission
 * @param userPermissions is a string array indicating which permission each 
 *               user is to be given
 * @param groups is a string array containing the names of the groups to be
 *               given a permission
 * @param groupPermissions is a string array indicating which permission each 
 *               group is to be given
 * @return an array of failed users and groups.
 * @exception Exception if the user does not own the file or an error occurs
 *               updating file permissions in database.
 */
  public String[][][] AddPermissionsLater(String fileID, String certificateSubject,
                                          String[] users, String[] userPermissions,
                                          String[] groups, String[] groupPermissions)
                                          throws Exception {
    String certSubject = null;
    Connection con = null;
    String[][][] rejectedUsersAndGroups = null;
    certSubject = getSubject(certificateSubject);
    try {
      // obtain connection
      con = getConnection();
      boolean hasOwnership = CheckOwnership(fileID,certSubject,con);
      if(!hasOwnership) {
          throw new Exception("User with certificate subject " + certSubject 
          + " does not own " + fileID + " and therefore cannot grant permissions for this data.");
      } else {
          // add users and groups to database
          rejectedUsersAndGroups = ExecuteAddPermissions(fileID, certSubject,
                             users,userPermissions, groups, groupPermissions, con);
      }     
    } finally {
      if(con != null) {
        con.close();
      }
    }
    return(rejectedUsersAndGroups);
  }

  private String[][][] ExecuteAddPermissions(String fileID,
                       String certificateSubject,String[] users,
                       String[] userPermissions, String[] groups,
                       String[] groupPermissions, Connection openCon)
                       throws Exception {
    String sql = null;
    ResultSet result;
    String[][][] rejectedUsersAndGroups = new String[2][][];
    ArrayList rejectedUsers = new ArrayList();
    ArrayList rejectedGroups = new ArrayList();
    
    // check if parameters are valid i.e. within length constraints
    if (fileID.length() > MAXIDSIZE) {
      throw new Exception("Error updating " + SID + " database. ID "
                           + fileID + " exceeds the maximum allowed length ("
                           + MAXIDSIZE + ").");
    } 
    // inserts for users come first, followed by inserts for groups
    int permissionCount = 0;
    String[] inserts = new String[0];
    boolean connectionInUse = true;
    // construct inserts to execute
    inserts = createPermissionInserts(fileID, users, userPermissions,
                                         groups, groupPermissions);
    try{
      for (int i=0; i < inserts.length; i++, permissionCount++) {
        // execute insert statement
        try{
          ExecuteNonQuery(inserts[i], openCon, false);
        }catch(Exception e) {
          // check if user already exists
          if(permissionCount < users.length) {
            // find out if user exists or if user already has permission
            sql = createUserExistsQuery(users[permissionCount]);
            result = ExecuteQuery(sql,openCon);
            boolean hasResult = result.first();
            // user doesn't exist in DB
            if(hasResult == false) {            
              // indicate that user was not added
              closeStmtAndCon(result,connectionInUse);
              String[] userMessage = new String[2];
              userMessage[0] = users[permissionCount];
              userMessage[1] = "User " + users[permissionCount] +
              " is not in the database and cannot be granted access permission.";
              rejectedUsers.add(userMessage);
            } else {
              closeStmtAndCon(result,connectionInUse);
              // check if user already has permission
              sql = createUserReadAccessViewQuery(fileID, users[permissionCount]);
              result = ExecuteQuery(sql,openCon);
              hasResult = result.first();
              closeStmtAndCon(result,connectionInUse);
              if(hasResult == false) {
                // insert failed for another reason so stop executing queries
                throw new Exception(e.getMessage());
              } else {
                // user already has permission so indicate that no new permission 
                // was added
                String[] userMessage = new String[2];
                userMessage[0] = users[permissionCount];
                userMessage[1] = "User " + users[permissionCount] +
                " already has permission to access " + fileID + ".";
                rejectedUsers.add(userMessage); 
              }            
            }
          } else {
            // find out if group exists or if group already has permission
            sql = createGroupExistsQuery(groups[permissionCount-users.length]);
            result = ExecuteQuery(sql,openCon);
            boolean hasResult = result.first();
            // group doesn't exist in DB
            if(hasResult == false) {
              // indicate that group was not added
              closeStmtAndCon(result,connectionInUse);
              String[] groupMessage = new String[2];
              groupMessage[0] = groups[permissionCount-users.length];
              groupMessage[1] = "Group " + groups[permissionCount-users.length] +
              " is not in the database and cannot be granted access permission.";
              rejectedGroups.add(groupMessage);
            } else {
              closeStmtAndCon(result,connectionInUse);
              // check if group already has permission
              sql = createGroupAccessQuery(fileID, groups[permissionCount-users.length]);
              result = ExecuteQuery(sql,openCon);
              hasResult = result.first();
              closeStmtAndCon(result,connectionInUse);
              if(hasResult == false) {
                // insert failed for another reason so stop executing queries
                throw new Exception(e.getMessage());
              } else {
                // group already has permission so indicate that no new permission 
                // was added
                String[] groupMessage = new String[2];
                groupMessage[0] = groups[permissionCount-users.length];
                groupMessage[1] = "Group " + groups[permissionCount-users.length] +
                " already has permission to access " + fileID + ".";
                rejectedGroups.add(groupMessage); 
              }
            } 
          }
        }
      }
    } finally {
        rejectedUsersAndGroups[0] = (String[][])rejectedUsers.toArray(new String[rejectedUsers.size()][2]);
        rejectedUsersAndGroups[1] = (String[][])rejectedGroups.toArray(new String[rejectedGroups.size()][2]);
              
    }

    return(rejectedUsersAndGroups);   
  }

  private ResultSet ExecuteQuery(String sqlString) throws Exception,
                                                                SQLException {
    return(ExecuteQuery(sqlString,null));
  }                                                                

  private ResultSet ExecuteQuery(String sqlString, Connection con)
                    throws Exception,SQLException {
    Statement stmt = null; 
    ResultSet rset = null;    
    boolean sharedCon = (con != null);
    // obtain connection 
    if(con == null) {
      con = getConnection();
    }  
    try {
       stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                      ResultSet.CONCUR_READ_ONLY);
       // execute query
       rset = stmt.executeQuery(sqlString);
    } catch(SQLException sqlException) {
      if(stmt != null) {stmt.close();}
      if(!sharedCon && con != null) {con.close();}
      throw new Exception("Error querying " + SID + " database. " +
                   sqlException.getMessage()); 
    }
    return(rset);
  }

  private void ExecuteNonQuery(String sqlString) throws Exception,
                                                                   SQLException {
    ExecuteNonQuery(sqlString, null);                      
  }

  private void ExecuteNonQuery(String sqlString, Connection con)
                                              throws Exception,SQLException {
    ExecuteNonQuery(sqlString,con,true);                                            
  }

  private void ExecuteNonQuery(String sqlString, Connection con, boolean rollbackEnabled)
                                              throws Exception,SQLException {
    Statement stmt = null;
    boolean sharedCon = false;
    if(con != null) {
      sharedCon = true;
    }
    // load and register the driver
    try {
      Class.forName(driver).newInstance();
    } catch (Exception ex) {
      throw new Exception("Error using driver " + driver + ". " +
      		ex.getMessage());
    }
    // obtain connection 
    if(con == null) {
      con = getConnection();
    } 
    try {
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                     ResultSet.CONCUR_READ_ONLY);
        // execute update
        stmt.executeUpdate(sqlString);
        // commit transaction
        if(!sharedCon) {
          con.commit();
        }
    } catch(SQLException sqlException) {
        // rollback transaction 
        if(rollbackEnabled) {
          con.rollback();
        }       
        throw new Exception("Error updating " + SID + " database. " +
                           sqlException.getMessage()); 
    } finally {
        if(stmt != null) {stmt.close();}
        if(!sharedCon && con != null) {con.close();}
    }
  }
  
  private Connection getConnection() throws Exception {
    Connection con;
    // load and register the driver
    try {
      Class.forName(driver).newInstance();
    } catch (Exception ex) {
      throw new Exception("Error using driver " + driver + ". " +
                         ex.getMessage());
    }  
    // connect to database
    try {
        con = DriverManager.getConnection(url,LOGIN,PASSWD);
    } catch(SQLException sqlException) {
        throw new Exception("Error connecting to " + SID + " database. " +
                       sqlException.getMessage()); 
    } 
    return (con);
  }

  private void closeStmtAndCon(ResultSet result, boolean sharedCon)
          throws SQLException {
    Statement stmt;
    Connection con;
    // close statement and unshared connection if resultset opened cleanly
    if(result != null) {
      stmt = result.getStatement(); 
      if(stmt != null) {
        con = stmt.getConnection();
        stmt.close();
        if(!sharedCon) {
            if(con != null) {
              con.close();
            }
         }
      }
    }     
  }                                  

/**
 * Returns the certificate subjects registered for a user ID
 * @param userID unique ID of the user
 * @return certificate subjects of the user, or null if none are registered
 * @throws java.lang.Exception
 */
  private String[] GetUserSub(String userID) throws Exception {
    String[] subject = null;
    ResultSet result = null;
    String sql = null;
    try {
      sql = createUserCertQuery(userID);
      result = ExecuteQuery(sql);
      if(result == null) {
        throw new Exception("User with ID " + userID + " is not a "
          + "registered user. Please contact an administrator and register "
          + "your certificate in the Database.");
      }
      result.last();
      int numRows = result.getRow();
      if(numRows > 0) {
        subject = new String[numRows];
        result.first();
        // collect all certificate subjects of the user
        for(int i=0; i < numRows; i++) {
          subject[i] = result.getString(1);
          result.next();
        }
      }
      return subject;
    } catch(Exception e) {
      throw new Exception(e.getMessage());
    } finally {
      closeStmtAndCon(result,false);
    }
  }
  
/**
 * Adds OWNER permission on newly uploaded data for the requesting user.
 * @param fileID identifying which file to add owner for, certSubject is the
 *               certificate subject of the user requesting the file upload
 * @exception Exception if an error occurs updating file ownership information.
 * @see GetUserID(String)
 */
  private void AddOwner(String fileID, String certSubject) throws Exception {
    if (fileID.length() > MAXIDSIZE) {
      throw new Exception("Error updating " + SID + " database. " +
                           "ID " + fileID + " exceeds the maximum allowed length ("
                           + MAXIDSIZE + ").");
    }
    try {
      String userID = GetUserID(certSubject);
      // if userID is valid insert owner permissions to database
      if(userID != "") {
        String insert = createOwnerInsert(fileID,userID);
        ExecuteNonQuery(insert);
      }
    } catch(Exception ex) {
      throw ex;
    }
  }

  // escape single quotes for use inside SQL string literals
  private String quote(String value) {
    return (value == null) ? null : value.replace("'", "''");
  }

  // query for direct or group access
  private String createCertReadAccessViewQuery(String dataID,
                                       String certificateSubject) {
    String userCertificatesTable = USERCERTTABLE;
    String readAccessView = READACCESSVIEW;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + userCertificatesTable + ", " + readAccessView + " "
      + "WHERE CertificateSubject = '" + quote(certificateSubject) + "' "
      + "AND " + userCertificatesTable + ".UserID = " + readAccessView + ".UserID "
      + "AND " + readAccessView + ".dataID = '" + quote(dataID) + "'";

    return sql;
  }

  // query for direct or group access
  private String createUserReadAccessViewQuery(String dataID,
                                       String userID) {
    String readAccessView = READACCESSVIEW;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + readAccessView + " "
      + "WHERE UserID = '" + quote(userID) + "' "
      + "AND " + readAccessView + ".dataID = '" + quote(dataID) + "'";

    return sql;
  }
    
  // query for direct access - currently not used
  private String createReadAccessQuery(String fileID,String certificateSubject) {
    String userCertificatesTable = USERCERTTABLE;
    String userAccessTable = USERACCESSTABLE;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + userCertificatesTable + ", " + userAccessTable + " "
      + "WHERE CertificateSubject = '" + quote(certificateSubject) + "' "
      + "AND " + userCertificatesTable + ".UserID = " + userAccessTable + ".UserID "
      + "AND " + userAccessTable + ".dataID = '" + quote(fileID) + "' "
      + "AND (" + userAccessTable + ".Permission = 'OWNER' "
      + "OR " + userAccessTable + ".Permission = 'READ')";

    return sql;
  }

  // query for direct access of group
  private String createGroupAccessQuery(String fileID,String groupID) {
    String groupAccessTable = GROUPACCESSTABLE;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + groupAccessTable + " "
      + "WHERE GroupID = '" + quote(groupID) + "' "
      + "AND " + groupAccessTable + ".dataID = '" + quote(fileID) + "' "
      + "AND " + groupAccessTable + ".Permission = 'READ'";

    return sql;
  }
  
  // query for group access
  private String createGroupReadAccessQuery(String fileID,
                                       String certificateSubject) {
    String userCertificatesTable = USERCERTTABLE;
    String groupAccessTable = GROUPACCESSTABLE;
    String memberOfTable = MEMBEROFTABLE;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + userCertificatesTable + ", " + groupAccessTable + ", " + memberOfTable + " "
      + "WHERE CertificateSubject = '" + quote(certificateSubject) + "' "
      + "AND " + userCertificatesTable + ".UserID = " + memberOfTable + ".UserID "
      + "AND " + memberOfTable + ".GroupID = " + groupAccessTable + ".GroupID "
      + "AND " + groupAccessTable + ".dataID = '" + quote(fileID) + "' "
      + "AND " + groupAccessTable + ".Permission = 'READ'";

    return sql;
  }
  
  private String createUserOwnerAccessQuery(String fileID,
                                       String certificateSubject) {
    String userCertificatesTable = USERCERTTABLE;
    String userAccessTable = USERACCESSTABLE;
    
    String sql = "SELECT DISTINCT dataID "
      + "FROM " + userCertificatesTable + ", " + userAccessTable + " "
      + "WHERE CertificateSubject = '" + quote(certificateSubject) + "' "
      + "AND " + userCertificatesTable + ".UserID = " + userAccessTable + ".UserID "
      + "AND " + userAccessTable + ".dataID = '" + quote(fileID) + "' "
      + "AND " + userAccessTable + ".Permission = 'OWNER'";

    return sql;
  }                                    

  private String createUserOwnerAccessNoMarkedQuery(String fileID,
                                       String certificateSubject) {
    String userCertificatesTable = USERCERTTABLE;
    String userAccessTable = USERACCESSTABLE;
    String markedForDeleteTable = MARK_TABLE;
    String markedForDeleteID = MARK_ID_COLUMN;
    
    String sql = "SELECT DISTINCT " + userAccessTable + ".dataID " 
      + "FROM " + userCertificatesTable + ", " + userAccessTable + " "
      + "WHERE CertificateSubject = '" + quote(certificateSubject) + "' "
      + "AND " + userCertificatesTable + ".UserID = " + userAccessTable + ".UserID "
      + "AND " + userAccessTable + ".dataID = '" + quote(fileID) + "' "
      + "AND " + userAccessTable + ".Permission = 'OWNER' "	
      + "AND NOT EXISTS (SELECT " + markedForDeleteID + " from "
      + MARK_TABLE + " where "
      +  MARK_TABLE + "." +markedForDeleteID+" = "+ userAccessTable + ".dataID)";

    return sql;
  }                                 

  private String createUserIDQuery(String subject) {
    String userCertificatesTable = USERCERTTABLE;
    
    String sql = "SELECT DISTINCT UserID "
      + "FROM " + userCertificatesTable + " "
      + "WHERE CertificateSubject = '" + quote(subject) + "'";

    return sql;
  }
  
  private String createUserCertQuery(String userID) {
    String userCertificatesTable = USERCERTTABLE;
    
    String sql = "SELECT DISTINCT CertificateSubject "
      + "FROM " + userCertificatesTable + " "
      + "WHERE UserID = '" + quote(userID) + "'";

    return sql;
  }

  private String createUserExistsQuery(String userID) {
    String userTable = USERTABLE;
    
    String sql = "SELECT DISTINCT UserID "
      + "FROM " + userTable + " "
      + "WHERE UserID = '" + quote(userID) + "'";

    return sql;
  }  
  
  private String createGroupExistsQuery(String groupID) {
    String groupTable = GROUPTABLE;
    
    String sql = "SELECT DISTINCT GroupID "
      + "FROM " + groupTable + " "
      + "WHERE GroupID = '" + quote(groupID) + "'";

    return sql;
  }
  
  private String createOwnerInsert(String fileID, String userID) {
    String userAccessTable = USERACCESSTABLE;
    
    String sql = "INSERT INTO " + userAccessTable + " "
      + "(userID, DataID, permission) "
      + "VALUES ('" + quote(userID) + "', '" + quote(fileID) + "', 'OWNER')";

    return sql;
  }
  
  private String[] createPermissionInserts(String fileID,
                     String[] users, String[] userPs,
                     String[] groups, String[] groupPs) {
    
    String[] inserts = new String[users.length + groups.length];
    String user;
    String group;
    String permission;
    String sql = null;
    int count = 0;
    String userAccessTable = USERACCESSTABLE;
    String groupAccessTable = GROUPACCESSTABLE;
    
    if(users.length == userPs.length) {
      for(int i=0; i < users.length; i++) {
        user = users[i];
        permission = userPs[i];
        sql = "INSERT INTO " + userAccessTable + " "
            + "(userID, dataID, permission) "
            + "VALUES ('" + quote(user) + "', '" + quote(fileID) + "', '" + quote(permission) + "')";
        inserts[count] = sql;
        count++;
      }
    }
    if(groups.length == groupPs.length) {
      for(int i=0; i < groups.length; i++) {
        group = groups[i];
        permission = groupPs[i];
        sql = "INSERT INTO " + groupAccessTable + " "
            + "(groupID, dataID, permission) "
            + "VALUES ('" + quote(group) + "', '" + quote(fileID) + "', '" + quote(permission) + "')";
        inserts[count] = sql;
        count++;
      }
    }
    return(inserts);
  }

  private String[] createPermissionDeletions(String fileID,
                       String[] users, String[] userPs,
                       String[] groups, String[] groupPs) {
    
    String[] deletes = new String[users.length + groups.length];
    String user;
    String group;
    String permission;
    String sql = null;
    int count = 0;
    String userAccessTable = USERACCESSTABLE;
    String groupAccessTable = GROUPACCESSTABLE;
    
    if(users.length == userPs.length) {
      for(int i=0; i < users.length; i++) {
        user = users[i];
        permission = userPs[i];
        sql = "DELETE FROM " + userAccessTable + " "
            + "WHERE dataID = '" + quote(fileID) + "' "
            + "AND userID = '" + quote(user) + "' "
            + "AND permission = '" + quote(permission) + "'";
        deletes[count] = sql;
        count++;
      }
    }
    if(groups.length == groupPs.length) {
      for(int i=0; i < groups.length; i++) {
        group = groups[i];
        permission = groupPs[i];
        sql = "DELETE FROM " + groupAccessTable + " "
            + "WHERE dataID = '" + quote(fileID) + "' "
            + "AND groupID = '" + quote(group) + "' "
            + "AND permission = '" + quote(permission) + "'";
        deletes[count] = sql;
        count++;
      }
    }
    return(deletes);
  }  
}
