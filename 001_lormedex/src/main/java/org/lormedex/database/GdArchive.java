package org.lormedex.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import org.doomdark.uuid.UUIDGenerator;
import org.lormedex.database.proxy.AuthorisationRPCProxy;
import org.lormedex.database.proxy.LocationRPCProxy;
import org.lormedex.database.proxy.MetadataWSProxy;
import org.lormedex.database.proxy.VarDataWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.DuplicateIDException;
import org.lormedex.database.util.Reporter;
import org.globus.common.CoGProperties;
import org.globus.ftp.DataSource;
import org.globus.ftp.DataSourceStream;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ClientException;
import org.globus.ftp.exception.ServerException;
import org.globus.gsi.CertUtil;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;

/**
 * Lormedex database client API class. This class allows the user to archive
 * files and metadata or archive variable data into their Lormedex database.
 */
public class GdArchive
{
    /**
     * GsiFtpClient
     */
    protected GridFTPClient gsiClient = null;

    /**
     * Error and debug reporter
     */
    private Reporter rep;
    
    /**
     * Configuration reader
     */
    private Config cfg;
    
    /**
     * webservice for reading and writing to the Lormedex database
     */
    private MetadataWSProxy metadataWSProxy;
    
    /**
     * flag indicating whether the central or local Lormedex database archive is used
     */
    private int archiveMode;
    
    /**
     * flag indicating a central archive
     */
    protected final  int CENTRAL_MODE = 1;
    
    /**
     * flag indicating a local archive
     */
    protected final int LOCAL_MODE = 2;
    
    /**
     * string indicating a local archive
     */
    private final String LOCAL_MODE_STRING = "local";
    
    /**
     * string indicating a central archive
     */
    private final String CENTRAL_MODE_STRING = "central";
    
    /**
     * The location of the configuration file
     */
    private final String CONFIG_FILE = "ClientConfig.xml";
    
    /**
     * The field in ClientConfig.xml storing info about where to store archived data
     */
    private final String REPOSITORY_TAG = "repository";
    
    /**
     * The field in ClientConfig.xml storing info about whether to use a local or a central database
     */
    private final String MODE_TAG = "mode";
    
    
    private final String LOCALFILESTORE_TAG = "localfilestore";
    private final String LOCALDIR_TAG = "localdir";
    
    private final String FILE_FLAG = "file";
    private final String VARMETA_FLAG = "varmeta";
    
    /**
     * The default value of the fileserver hostname field in ClientConfig.xml,
     * meaning that no file archive host has been configured
     */
    private final String DEFAULT_HOSTNAME = "server.domain.com";
    
    /**
     * The default value of the fileserver hostdir field in ClientConfig.xml,
     * meaning that no file archive directory has been configured
     */
    private final String DEFAULT_HOSTDIR = "/remote/archive/directory";
    

    
    /**
     * The field in ClientConfig.xml storing info about where to store archived files
     */
    private final String FILESERVER_TAG = "fileserver";
    
    /**
     * The field in ClientConfig.xml storing info about where to store archived files
     */
    private final String HOSTNAME_TAG = "hostname";
    
    /**
     * The field in ClientConfig.xml storing info about where to store archived files
     */
    private final String HOSTDIR_TAG = "hostdir";
    
     /**
     * GdArchive Constructor. 
     */
    public GdArchive() throws Exception
    {
        this.rep = new Reporter(false, "<<Archive>> ");
        // First parse configuration file
        cfg = new Config(CONFIG_FILE);
        // The webservices section is parsed outside the try, so a ConfigException here fails
        // construction.
        cfg.parseNodes("webservices");
        
        // A missing repository section or mode field falls back to central mode. An unrecognised
        // mode value throws a plain Exception from setMode, which is not caught here, so
        // construction fails.
        try
        {
            cfg.parseNodes(REPOSITORY_TAG);
            String modeStr = cfg.getConfig(MODE_TAG);
            setMode(modeStr);
        }
        catch (ConfigException ce)
        {
            archiveMode = CENTRAL_MODE;
        }

    }
    
    /**
     * Method getArchiveModeString
     *
     * @return a string corresponding to the archive mode
     *
     * @throws Exception
     * 
     */
   private  String getArchiveModeString() throws Exception
    {
        // archiveMode is only ever set to one of the two constants or construction fails. The else
        // branch guards against any other value.
        if (archiveMode == CENTRAL_MODE)
        {
            return CENTRAL_MODE_STRING;
        }
        else if (archiveMode == LOCAL_MODE)
        {
            return LOCAL_MODE_STRING;
        }
        else
        {
            throw new Exception("Unknown archiveMode: " + archiveMode);
        }
    }
    
    void setMode(String modeStr) throws Exception
    {
        // Matching ignores case, so "Local" and "LOCAL" are accepted. A null modeStr throws
        // NullPointerException.
        if (modeStr.equalsIgnoreCase(CENTRAL_MODE_STRING))
        {
            archiveMode = CENTRAL_MODE;
        }
        else if (modeStr.equalsIgnoreCase(LOCAL_MODE_STRING) )
        {
            archiveMode = LOCAL_MODE;
        }
        else
        {
            throw new Exception (modeStr + " is an invalid value for " + REPOSITORY_TAG + "." + MODE_TAG +
                            " in " +CONFIG_FILE+", please use " + CENTRAL_MODE_STRING + " or " + LOCAL_MODE_STRING + ".");
        }
    }
    
    /**
     * Method ArchiveFileAndMetadata. Archive a file and associated metadata in one transaction.
     * If archiving the metadata fails then the archived file is removed again.
     *
     * @param handle The name of the file on the server
     * @param localFile The file to be archived
     * @param host The server to archive the file on
     * @param remoteDir The directory on the server in which to archive the file
     * @param xmlStandard The metadata recorded for all files in standard format
     * @param xmlCustom The metadata recorded for this type of file in the format specified
     * by <customID> in xmlStandard
     * @param datagroupID The ID of the file data group this file belongs to, can be null
     * @param users The users to give permission to
     * @param groups The groups to give permission to
     *
     * @return the handle of the archived file.
     *
     * @throws Exception if the file or its metadata cannot be archived.
     */
    public String archiveFileAndMetadata(String handle, String localFile, String host, String remoteDir, String xmlStandard, String xmlCustom, String datagroupID, String[] users, String[] groups) throws Exception
    {
        // Stays empty if the metadata step fails before the subject is derived, and is passed to
        // removeFile in that state.
        String subject="";
        X509Certificate proxy;
        
        
        try
        {
            
            // Passing true skips the authorisation and location records, so a failed metadata step
            // only has to delete the file.
            archiveFile(handle, localFile, host, remoteDir, users, groups, true);
            proxy = null;
            

        }
        catch (DuplicateIDException dupIDe)
        {
            throw dupIDe;
        }
        catch (Exception e)
        {
            String fileArchiveMessage = "Could not archive file. ";
            String detailedMessage = "";
            String dbsetupFunc = "gd_dbsetup";
            // host is checked before remoteDir, so only one hint is given. A null host throws
            // NullPointerException here and replaces the original error.
            if (host.equals(DEFAULT_HOSTNAME))
            {
                // using default host, this means that a repository has not
                // bee set up and no specific file archive host has been specified.
                detailedMessage = "Please run " + dbsetupFunc + " or configure " +
                                            "<" + FILESERVER_TAG + "><" + HOSTNAME_TAG + "> in " + cfg.getConfigFilename() +". ";
            }
            else if (remoteDir.equals(DEFAULT_HOSTDIR))
            {
                // using default dir, this means that a repository has not
                // bee set up and no specific file archive directory has been specified.
                detailedMessage = "Please run " + dbsetupFunc + " or configure " +
                                            "<" + FILESERVER_TAG + "><" + HOSTDIR_TAG + "> in " + cfg.getConfigFilename() +". ";
            }
            throw new Exception(fileArchiveMessage  + detailedMessage + e.getMessage());
           
            
        }
       
        // If we've got this far then the file must have been archived
        try
        {
            try
            {
                String file = CoGProperties.getDefault().getUserCertFile();
                proxy = CertUtil.loadCertificate(file);
       
            }
            catch (Exception e)
            {
                throw new Exception("Could not load user credentials:" + e.getMessage());
            }

            // The trailing "/CN=proxy" part and everything after it is dropped so the subject
            // names the certificate owner, not a particular proxy. For example
            // "/O=Grid/CN=User/CN=proxy/CN=proxy" becomes "/O=Grid/CN=User". indexOf finds the
            // first occurrence.
            subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            int index = subject.indexOf("/CN=proxy");

            if (index!=-1)
            {
                subject = subject.substring(0, index);
            }

            metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
            String metadataType = FILE_FLAG;
            
            // Is archiving on central/remote server or on a private local server?
            if (archiveMode == CENTRAL_MODE)
            {
                // Use the remote host and directory the file was archived into
                metadataWSProxy.setMode(CENTRAL_MODE_STRING);
            }
            else
            {
                // In local mode the host and directory are replaced before the metadata call. The
                // rollback below deletes from whatever remoteDir holds, and archiveFileLocally
                // wrote into the configured local directory, so the two must agree.
                metadataWSProxy.setMode(LOCAL_MODE_STRING);
                // Use the local host and directory where the file was archived into
                cfg.parseNodes(LOCALFILESTORE_TAG);
                host = "localhost";
                remoteDir = cfg.getConfig(LOCALDIR_TAG);
            }
            String [][][] rejectedUsersAndGroups = metadataWSProxy.ArchiveFileMetadata(xmlStandard, xmlCustom, handle, subject, datagroupID, metadataType, users, groups, host, remoteDir);
            // The result is indexed as [0] for rejected users and [1] for groups, so it must have
            // at least two entries. With fewer, the exception triggers the rollback. Each rejected
            // entry prints its element [1] as the warning text.
            boolean rejected = (rejectedUsersAndGroups[0].length > 0) | (rejectedUsersAndGroups[1].length > 0);

            // Rejected users or groups do not fail the archive. They are only printed.
            if (rejected)
            {
                //raise an alert informing the user that their authorisation is being rejected
                for (int i=0;i<rejectedUsersAndGroups.length;i++)
                {
                    for (int j=0; j< rejectedUsersAndGroups[i].length;j++)
                    {
                        System.out.println("Warning: " + rejectedUsersAndGroups[i][j][1]);
                    }        
                }
            }
            return handle;
        }
        catch (Exception e)
        {
            // Any failure after the upload, including in the warning loop, deletes the uploaded
            // file again. Authorisation and location records were skipped by the transactional
            // upload, so the file is the only thing to undo.
            try
            {
                removeFile (handle, host, remoteDir, subject);
            }
            catch (Exception r)
            {
                // If the rollback itself fails, both messages are combined into a plain Exception,
                // and a DuplicateIDException cause is no longer distinguishable.
                throw new Exception("Could not archive metadata '" +
                                    e.getMessage() +
                                    "' lead to error trying to roll back by deleting file '" +
                                     r.getMessage() + "'.");
            }
            // Rebuilt with the same message so callers can still tell a clash from other failures
            // once the file has been removed. A duplicate metadata ID therefore also removes the
            // uploaded file.
            if (e instanceof DuplicateIDException)
            {
                throw new DuplicateIDException(e.getMessage());
            }
            throw new Exception("Could not archive metadata. " +
                                e.getMessage());
        }
    }    
    
    /**
     * Method ArchiveFile. Archive a file on a remote server at the specified
     * directory using the authenticated credentials of the running user.
     *
     * @param handle The name of the file on the server
     * @param localFile The file to be archived
     * @param host The server on which to archive the file
     * @param remoteDir The directory on the server in which to archive the file
     *
     * @throws Exception if the file cannot be archived
     */
    public void archiveFile (String handle, String localFile, String host, String remoteDir) throws ClientException,ServerException,FileNotFoundException,IOException, Exception
    {
        // Empty arrays rather than null, so no extra permissions are granted.
        String[] empty = new String[0];
        archiveFile(handle, localFile, host, remoteDir, empty, empty);
    }
    
    /**
     * Method ArchiveFile. Archive a file on a remote server at the specified
     * directory using the authenticated credentials of the running user.
     *
     * @param handle The name of the file on the server
     * @param localFile The file to be archived
     * @param host The server on which to archive the file
     * @param remoteDir The directory on the server in which to archive the file
     * @param users The users to give permission to
     * @param groups The groups to give permission to
     *
     * @throws Exception if the file cannot be archived
     */
    public void archiveFile (String handle, String localFile, String host, String remoteDir, String[] users, String[] groups) throws ClientException,ServerException,FileNotFoundException,IOException, Exception
    {
        // false means authorisation and location records are written alongside the upload.
        archiveFile(handle, localFile, host, remoteDir, users, groups, false);
    }
    
    
    /**
     * Method archiveFile. Code for transferring a file either locally or to a remote
     * repository and adding the corresponding location and authentication data. This
     * is called by ArchiveFileAndMetadata or ArchiveFile. 
     *
     * @param handle The name of the file on the server
     * @param localFile The file to be archived
     * @param host The server on which to archive the file
     * @param remoteDir The directory on the server in which to archive the file
     * @param users The users to give permission to
     * @param groups The groups to give permission to
     * @param transaction True if this is part of a transaction, false otherwise.
     * If true adding authorisation and location information is skipped to allow 
     * full rollback of the transaction.
     *
     * @throws Exception if the file cannot be archived
     */
    public void archiveFile (String handle, String localFile, String host, String remoteDir, String[] users, String[] groups,
                                boolean transaction) throws ClientException,ServerException,FileNotFoundException,IOException, Exception
    {   
        try 
        {
            // Set the authorisation of the file
            String subject = null;
            // Permissions are recorded before any transfer is attempted. When transaction is true,
            // subject stays null and is passed on as null.
            if (!transaction)
            {
                rep.report("Adding authorisation information");
                subject = setAuthorisation(handle, users, groups);
            }
            if (archiveMode == CENTRAL_MODE)
            {
                GSSCredential proxy=null;

                // try to load the user proxy
                try
                {
                    ExtendedGSSManager manager = (ExtendedGSSManager)ExtendedGSSManager.getInstance();
                    proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
                }
                catch (Exception e)
                {
                    throw new Exception("Could not load user credentials:" + e.getMessage());
                }
                
                // Connect to the machine
                try
                {
                    // 2811 is the standard GridFTP control port. The client is kept in the field,
                    // so after the call it refers to the last connection made.
                    gsiClient = new GridFTPClient(host, 2811);
                }
                catch (Exception connectException)
                {
                    throw new Exception("Could not connect to " + host + " for file transfer. " + connectException.toString());
                }
                // Authorise user's credentials and change to target directory
                try
                {
                    gsiClient.authenticate(proxy);
                }
                catch (Exception authException)
                {
    
                    throw new Exception("Error authorising credentials on " + host + ". " + authException.getMessage());
                }
                try
                {
                    // Only a ServerException is turned into the explanatory message. Other
                    // failures propagate unchanged.
                    gsiClient.changeDir(remoteDir);
                }
                catch (ServerException e)
                {
                    throw new Exception("Could not change to directory " + remoteDir + " on host " + host + ". Either the directory " +
                                         "does not exist or you do not have permission to access it.");
                }
                
                // Check that a file does not already exist with this
                // name in this directory (if it does gridFTPClient will
                // simply overwrite it!).
                if (gsiClient.exists(handle))
                {
                    throw new DuplicateIDException("There is already a file named " + handle + " in directory " + remoteDir +
                                               " on host " + host + ".");
                }
                // Now transfer file via gridFTP in binary mode
                DataSource source = new DataSourceStream(new FileInputStream(localFile));
                gsiClient.setType(Session.TYPE_IMAGE);
                gsiClient.put(handle, source, null);
                // The connection is closed here and again in the finally block. The second close
                // may fail and is ignored there.
                gsiClient.close();
                if (!transaction)
                {
                    // Add location information
                    LocationRPCProxy locService = new LocationRPCProxy(cfg.getConfig("locationWS"));
                    // The location is recorded only after put returns, so a failed transfer leaves
                    // no location entry.
                    locService.AddLocation(handle, host, remoteDir, "SUCCESS", "", subject);
                }
            }
            else
            {
                archiveFileLocally(handle, localFile, subject, transaction);
            }
        }
        catch (UnknownHostException e)
        {
            throw new UnknownHostException("Error archving file, could not find host " + e.getMessage() + ".");
        }
        catch (ClientException e)
        {
            throw e;
        }
        catch (ServerException e)
        {
            throw e;
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (DuplicateIDException dupIDe)
        {
            throw dupIDe;
        }
        finally
        {
            // Close ftp connection
            if (gsiClient != null)
            {
                // Errors from closing are swallowed so they cannot replace the exception that
                // ended the transfer.
                try
                {
                    gsiClient.close();
                }
                catch (Exception e)
                {
                    // no action required
                }
            }
        }
    }   
    
    /**
     * Method archiveFileLocally. Archive a file on the local file system
     *
     * @param handle The name of the archived file
     * @param localFile The file to be archived
     * @param subject The user the location information is recorded for
     * @param transaction True if this is being called as part of a transaction, false otherwise.
     * If true adding location information is skipped to allow 
     * full rollback of the transaction.
     *
     * @throws Exception if the file cannot be archived
     */
    private void  archiveFileLocally(String handle, String localFile, String subject, boolean transaction) throws Exception
    {
        // We are archiving locally
        try
        {
            // A missing localfilestore section aborts with the ConfigException unchanged.
            try
            {
                cfg.parseNodes(LOCALFILESTORE_TAG);
            }
            catch (ConfigException ce)
            {
                throw ce;
            }
            String dir = cfg.getConfig(LOCALDIR_TAG);
            File originalFile = new File(localFile);
            // The path is the configured directory, the platform separator and the handle. For
            // example "/data/archive" with "/" and "run1.dat" gives "/data/archive/run1.dat".
            String newArchiveFileLocation = dir + System.getProperty("file.separator") + handle;
            File newArchiveFile = new File(newArchiveFileLocation);
            // Refuses to overwrite. This is a plain Exception, not a DuplicateIDException, so in
            // local mode archiveFileAndMetadata reports a name clash as "Could not archive file."
            if (newArchiveFile.exists())
            {
                throw new Exception("Error - there is already an archived file called " + newArchiveFileLocation + ".");
            }
            // The source is opened before the destination is created, so a missing source throws
            // FileNotFoundException without leaving an empty archive file.
            FileInputStream in = new FileInputStream(originalFile);
            FileOutputStream out = null;
            try
            {
                try
                {
                    // If createNewFile fails but the directory exists, the error is ignored and the
                    // FileOutputStream below reports its own failure.
                    newArchiveFile.createNewFile();
                }
                catch (IOException ioe)
                {
                    // Check the archive directory exists
                    File directory = new File(dir);
                    if (!directory.exists())
                    {
                        throw new Exception("The local archive directory " + dir + " does not exist." +
                                            " Please change " + LOCALFILESTORE_TAG + "." + LOCALDIR_TAG + " in " + cfg.getConfigFilename() +
                                            " to an existing directory.");
                    }
                    
                }
                out = new FileOutputStream(newArchiveFile);
                int c;
                // Copies one byte at a time until read returns -1 at end of stream.
                while ((c = in.read()) !=-1)
                {
                    out.write(c);
                }
            }
            finally
            {
                in.close();
                if (out != null) out.close();
            }
            if (!transaction)
            {
                // Add location information
                LocationRPCProxy locService = new LocationRPCProxy(cfg.getConfig("locationWS"));
                // Local locations are always recorded with host "localhost" and the configured
                // directory.
                locService.AddLocation(handle, "localhost", dir, "SUCCESS", "", subject);
            }
        }
        catch(ConfigException ce)
        {
            throw ce;
        }
    }
    
    /**
     * Method ArchiveMetadata. Archive metadata alone, not associated with
     * a database file.
     *
     * @param xmlStandard The metadata recorded for all files in standard format
     * @param xmlCustom The metadata recorded for this type of file in the format specified
     * by <customID> in xmlStandard
     * @param ID The ID of the metadata entry
     * @param datagroupID The ID of the file data group this file belongs to, can be null
     * @param metadataType The type of the metadata
     *
     * @return the ID passed in.
     *
     * @throws Exception if the metadata cannot be archived.
     */
    public String archiveMetadata(String xmlStandard, String xmlCustom, String ID, String datagroupID, String metadataType) throws Exception
    {
        X509Certificate proxy=null;
        String subject = "";
        
        try
        {
            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
        }
        catch (Exception e)
        {
            throw new Exception("Could not load user credentials:" + e.getMessage());
        }
        

        subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
        int index = subject.indexOf("/CN=proxy");

        if (index!=-1)
        {
            subject = subject.substring(0, index);
        }
        metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
        //Add metadata for the file
        try
        {
            metadataWSProxy.ArchiveMetadata(xmlStandard, xmlCustom, ID, subject, datagroupID, metadataType);
            // The ID is returned as passed in. No new ID is generated.
            return ID;
        }
        catch(Exception e)
        {
            throw e;
        }
    }
  
    /**
     * Method ArchiveVarAndMetadata. Archive a variable and associated metadata in one transaction.
     * If either of these processes fail then they both fail.
     *
     * @param handle The name of the variable
     * @param xmlData the data to save as a string
     * @param xmlStandard The metadata recorded for all files in standard format
     * @param xmlCustom The metadata recorded for this type of file in the format specified
     * by <customID> in xmlStandard
     * @param datagroupID The ID of the file data group this file belongs to, can be null
     * @param users The names of the users this data should be made visible to
     * @param groups The names of the groups this data should be made visible to
     *
     * @return the handle of the archived data.
     *
     * @throws Exception if metadata cannot be written to the Lormedex database
     */
    public String archiveVarAndMetadata(String handle, String xmlData, String xmlStandard, String xmlCustom, String datagroupID, String[] users, String[] groups) throws Exception
    {
        String subject="";
        
        
        try
        {
            X509Certificate proxy=null;
            

            try
            {
                String file = CoGProperties.getDefault().getUserCertFile();
                proxy = CertUtil.loadCertificate(file);
            }
            catch (Exception e)
            {
                throw new Exception("Could not load user credentials:" + e.getMessage());
            }
            subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            int index = subject.indexOf("/CN=proxy");

            if (index!=-1)
            {
                subject = subject.substring(0, index);
            }
            metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
            // The metadata service is told which archive mode this client runs in.
            metadataWSProxy.setMode(getArchiveModeString());
            String metadataType = VARMETA_FLAG;
            String [][][] rejectedUsersAndGroups = metadataWSProxy.ArchiveVarAndMetadata(xmlStandard, xmlCustom, handle, subject, datagroupID, metadataType, users, groups, xmlData);
            boolean rejected = (rejectedUsersAndGroups[0].length > 0) | (rejectedUsersAndGroups[1].length > 0);

            if (rejected)
            {
                //raise an alert informing the user that their authorisation is being rejected
                for (int i=0;i<rejectedUsersAndGroups.length;i++)
                {
                    for (int j=0; j< rejectedUsersAndGroups[i].length;j++)
                    {
                        System.out.println("Warning: " + rejectedUsersAndGroups[i][j][1]);
                    }        
                }
            }
            return handle;
        }
        catch (DuplicateIDException dupIDe)
        {
            throw dupIDe;
        }
        catch (Exception e)
        {
            // Everything else is wrapped, so a credential failure reads "Error archiving metadata.
            // Could not load user credentials:...".
            e.printStackTrace();
            throw new Exception ("Error archiving metadata. " + e.getMessage());
        }
    }
    
    /**
     * Method ArchiveXml. Archive pure XML data alone, not associated with
     * a database file.
     *
     * @param handle The name of the data
     * @param xmlData The XML data to archive
     *
     * @throws Exception if the data cannot be archived
     */
    public void archiveXmlData(String handle, String xmlData) throws Exception
    {
        // Empty arrays rather than null, so no one else is granted access.
        String[] empty = new String[0];
        archiveXmlData(handle, xmlData, empty, empty);
    }
    
    public void archiveXmlData(String handle, String xmlData, String[] users, String[] groups) throws Exception
    {
        X509Certificate proxy=null;
        
        String subject = "";
       
        try
        {
            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
        }
        catch (Exception e)
        {
            throw new Exception("Could not load user credentials:" + e.getMessage());
        }
        subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
        int index = subject.indexOf("/CN=proxy");

        if (index!=-1)
        {
            subject = subject.substring(0, index);
        }
        // Permissions are set before the data is stored. The subject returned here is not used
        // because the same value was derived above.
        setAuthorisation(handle, users, groups);
        VarDataWSProxy varDataServiceProxy = new VarDataWSProxy(cfg.getConfig("vardataWS"));
        varDataServiceProxy.ArchiveVar(xmlData, handle, subject);
    }
    
    /**
     * Method addAuthorisation. Add and update read permissions on an archived file, dataset or other object in the
     * Lormedex database.
     * 
     * @param handle The handle to the object in the Lormedex database
     * @param users The names of the users to grant permission to 
     * @param groups The names of the groups to grant permission to
     * 
     * @return a three-dimensional string array specifying 2 sets of users and groups which
     * were not added to the permissions list.
     */
    public String[][][] addAuthorisation(String handle, String[] users, String[] groups) throws Exception
    {
        // When both users and groups are null, no service call is made and both entries of the
        // result stay null.
        String[][][] rejectedUsersAndGroups = new String[2][][];
        
        
        
        X509Certificate proxy=null;

        try
        {
            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
        }
        catch (Exception e)
        {
            throw new Exception("Could not load user credentials:" + e.getMessage());
        }

        try
        {
            AuthorisationRPCProxy authService = new AuthorisationRPCProxy(cfg.getConfig("authorisationWS"));
            String subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            int index = subject.indexOf("/CN=proxy");
            if (index!=-1)
            {
                subject = subject.substring(0, index);
            }
            // Only one of users or groups needs to be non-null. The missing one is sent as empty.
            if (users != null || groups != null)
            {
                // userPerms parallels users: one "READ" per name, so {"a","b"} gives
                // {"READ","READ"}. A null list becomes an empty array with no permissions.
                String[] userPerms;
                if (users==null)
                {
                users = new String[0];
                userPerms = new String[0];
                }
                else
                {
                userPerms = new String[users.length];
                for (int i=0; i<userPerms.length;i++)
                {
                userPerms[i] = "READ";
                }
                }

                String[] groupPerms;
                if (groups==null)
                {
                groups = new String[0];
                groupPerms = new String[0];
                }
                else
                {
                groupPerms = new String[groups.length];
                for (int i=0; i<groupPerms.length;i++)
                {
                groupPerms[i] = "READ";
                }
                }
                rejectedUsersAndGroups = authService.AddPermissionsLater(handle, subject, users, userPerms, groups, groupPerms);
            }
        }
               
        catch (Exception e)
        {
            throw e;
        }
        return rejectedUsersAndGroups;
    }

    
    /**
     * Method setAuthorisation. Set latest permissions on an archived file, dataset or other object in the
     * Lormedex database. 
     * 
     * @param handle The handle to the object in the Lormedex database
     * @param users The names of the users to grant permission to 
     * @param groups The names of the groups to grant permission to
     * 
     * @return String representing the user the permssions apply to (for passing to archival functions) 
     */
    protected String setAuthorisation(String handle, String[] users, String[] groups) throws Exception
    {
        String subject=null;
        X509Certificate proxy=null;
        
        try
        {
            // Get proxy cert
            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
        }
        catch (Exception e)
        {
            throw new Exception("Could not load user credentials:" + e.getMessage());
        }

        try
        {
            AuthorisationRPCProxy authService = new AuthorisationRPCProxy(cfg.getConfig("authorisationWS"));
            subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            int index = subject.indexOf("/CN=proxy");

            if (index!=-1)
            {
                subject = subject.substring(0, index);
            }
            String[] userPerms;
            // Null lists are treated as empty, and AddPermissions is called even when both are
            // empty.
            if (users==null)
            {
                users = new String[0];
                userPerms = new String[0];
            }
            else
            {
                userPerms = new String[users.length];
                for (int i=0; i<userPerms.length;i++)
                {
                userPerms[i] = "READ";
                }
            }

            String[] groupPerms;
            if (groups==null)
            {
                groups = new String[0];
                groupPerms = new String[0];
            }
            else
            {
                groupPerms = new String[groups.length];
                for (int i=0; i<groupPerms.length;i++)
                {
                groupPerms[i] = "READ";
                }
            }

            authService.AddPermissions(handle, subject, users, userPerms, groups, groupPerms);
        }

        catch (Exception e)
        {
            throw e;
        }
        // The returned subject is the stripped certificate subject used for the location record.
        return subject;
    }
    
     /**
     * Method removeFile. Remove an archived file, either from a remote server or from
     * the local archive directory, using the authenticated credentials of the running user.
     *
     * @param handle The name of the archived file
     * @param hostname The server the file is archived on
     * @param hostdir The directory in which the file is archived
     * @param certificateSubject The user the file belongs to
     *
     * @throws Exception if the file cannot be removed
     */
    private void removeFile (String handle, String hostname, String hostdir, String certificateSubject)
        throws Exception
    {
        // getArchiveModeString returns only the two mode strings or throws, so the final else here
        // is only reached if that changes.
        String modeStr = getArchiveModeString();
        if (modeStr.equalsIgnoreCase(CENTRAL_MODE_STRING))
        {
            GSSCredential proxy=null;
            try
            {
                ExtendedGSSManager manager = (ExtendedGSSManager)ExtendedGSSManager.getInstance();
                proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
            }
            catch (Exception e)
            {
                throw new Exception("Could not load user credentials:" + e.getMessage());
            }
    
            try
            {
                // Connect to the machine
                GridFTPClient gsiClient;
    
                try
                {
                    gsiClient = new GridFTPClient(hostname, 2811);
                }
                catch (Exception connectException)
                {
                    throw new Exception("Could not connect to " + hostname + " for file removal. " + connectException.toString());
                }
                try
                {
                    // Authorise user's credentials and change to target directory
                    gsiClient.authenticate(proxy);
                    try
                    {
                        gsiClient.changeDir(hostdir);
                    }
                    catch (ServerException e)
                    {
                        throw new Exception("Could not change to directory " + hostdir + " on host " + hostname + ". Either the directory " +
                                             "does not exist or you do not have permission to access it.");
                    }
                    // Now delete file from server
                    try
                    {
                        gsiClient.deleteFile(handle);
                    }
                    catch (IOException e)
                    {
                        throw new Exception("Cannot delete file " + handle + ". " + e.getMessage());
                    }
                }
                finally
                {
                    gsiClient.close();
                }
            }
            catch (ServerException e)
            {
                throw new Exception("GridFTPClient ServerException: " + e.toString());
            }
            catch (IOException e)
            {
                throw new Exception("GridFTPClient IOException: " + e.toString());
            }
        }
        else if (modeStr.equalsIgnoreCase(LOCAL_MODE_STRING))
        {
            // Built the same way as in archiveFileLocally, so hostdir must be the configured local
            // directory for the paths to match.
            String archviedFileLocation = hostdir + System.getProperty("file.separator") + handle;
            File archivedFile = new File(archviedFileLocation);
            // A false result is split into "not found" and "could not be deleted" by checking
            // whether the file still exists.
            boolean deleted = archivedFile.delete();
            if (!deleted)
            {
                if (!archivedFile.exists())
                {
                    throw new Exception("File with ID " + handle + " could not be found in " + hostdir + " on the local machine, so it could not be deleted. ");
                }
                else
                {
                    throw new Exception("File with ID " + handle + " could not be deleted from " + hostdir + " on the local machine. ");
                }
            }

        }
        else
        {
            throw new Exception (modeStr + " is an invalid value for " + REPOSITORY_TAG + "." + MODE_TAG +
                            " in " +CONFIG_FILE+", please use " + CENTRAL_MODE_STRING + " or " + LOCAL_MODE_STRING + ".");
        }
    }
   
        
    
    public static void main(String[] args)
             throws Exception
    {
        GdArchive arch = new GdArchive();
        
       String standardFileName = "E:/data/Lormedex/Lormedex6/Schemas/filemetasample.xml";
       String customFileName = "E:/data/Lormedex/Lormedex6/Schemas/custommetasample.xml";
       String XmlString = "";
       FileReader reader = new FileReader(standardFileName);
       StringWriter writer = new StringWriter();
       int c;
       while ((c = reader.read())!=-1)
       {
           writer.write(c);
       }
       reader.close();
       writer.flush();
       String standardXmlString = writer.toString();

       reader = new FileReader(customFileName);
       writer = new StringWriter();
       c = 0;
       while ((c = reader.read())!=-1)
       {
           writer.write(c);
       }
       reader.close();
       writer.flush();
       String customXmlString = writer.toString();
       writer.close();
       String ID="";
       for (int i=0; i<1; i++)
       {
            UUIDGenerator gen = UUIDGenerator.getInstance();
           // A random UUID makes each run use a fresh name, avoiding a DuplicateIDException from
           // an earlier run.
           ID = "genieTest" + i + "_" + gen.generateRandomBasedUUID().toString();
           // This is a non-transactional upload followed by a separate metadata call, so a failed
           // metadata step leaves the file archived.
           arch.archiveFile(ID, "C:\\geodise\\files\\123.4", "archive-host.example", "/usr/local/archive");
           System.out.println("FileID: " + arch.archiveMetadata(standardXmlString, customXmlString, ID, "", "file"));
       }
   }
}
