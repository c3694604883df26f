package org.lormedex.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.lormedex.database.proxy.AuthorisationRPCProxy;
import org.lormedex.database.proxy.LocationRPCProxy;
import org.lormedex.database.proxy.MetadataWSProxy;
import org.lormedex.database.proxy.VarDataWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.LormedexDBException;
import org.lormedex.database.util.Reporter;
import org.globus.common.CoGProperties;
import org.globus.ftp.DataSinkStream;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ServerException;
import org.globus.gsi.CertUtil;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;

/**
 * Locates and retrieves archived files, variables and metadata.
 * Files are transferred with a GSI authenticated GridFTP connection from the
 * central store, or copied from the archive directory in local mode.
 */

public class GdRetrieve {

	protected GridFTPClient gsiClient;  //the GridFTP client used for file transfer
	protected String subject = null;
	protected Hashtable hashFileID;
	Reporter rep;   //reporting setting
	protected Config cfg; 
    int port = 2811;
    private int archiveMode;
    
    protected final int CENTRAL_MODE = 1;
    protected final int LOCAL_MODE = 2;
    private final String LOCAL_MODE_STRING = "local";
    private final String CENTRAL_MODE_STRING = "central";
    private final String CONFIG_FILE = "ClientConfig.xml";
    private final String REPOSITORY_TAG = "repository";
    private final String MODE_TAG = "mode";
    private final String LOCALFILESTORE_TAG = "localfilestore";
    private final String LOCALDIR_TAG = "localdir";    
    
	/**
	 * Default constructor
	 * @throws Exception If any error occurs.
	 */
	public GdRetrieve()
	throws Exception
	{		
		// The cache maps an ID to whether this client may read it, and lasts as long as this
		// object.
		hashFileID = new Hashtable();
		cfg = new Config(CONFIG_FILE);	
		cfg.parseNodes("webservices");
		
		// If the repository section or mode is absent, the central store is used. An unrecognised
		// mode string leaves archiveMode unset.
		try {
			cfg.parseNodes(REPOSITORY_TAG);
			String modeStr = cfg.getConfig(MODE_TAG);
			if (modeStr.equalsIgnoreCase(CENTRAL_MODE_STRING)) {
				archiveMode = CENTRAL_MODE;		
			} else if (modeStr.equalsIgnoreCase(LOCAL_MODE_STRING)) {
				archiveMode = LOCAL_MODE;		
			} 
		} catch (ConfigException ce) { 
			// use the central store by default
			archiveMode = CENTRAL_MODE;
		}
				
		// step 1: get the user's proxy certificate
		X509Certificate proxy = null;
		// The subject is derived once, with any "/CN=proxy" suffix cut, and reused for every
		// request. If the credentials cannot be loaded, construction fails.
		try {
			String file = CoGProperties.getDefault().getUserCertFile();
			proxy = CertUtil.loadCertificate(file);			
			subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
			
			// if a normal cert, strip off /CN=proxy
			int index = subject.indexOf("/CN=proxy");
			if (index != -1)
				subject = subject.substring(0,index);			
		} catch (Exception e) {
			throw new Exception("Could not load user credentials:" + e.getMessage());
		}
		
		rep = new Reporter(false, "<< GdRetrieve >>");
	}
		
	/**
	 * This allows a user to retrieve a handle (DataLocation array) for a specfied data identifier.
	 * This handle can then be used in the retrieveFile method to transfer the file to the user's local machine.
	 * @param 	fileID The data identifier that you wish to request a handle to.
	 * @return Return The File Location string array.
	 * @throws Exception If any error occurs.
	 */
	public String[] locateFile(String fileID)
	throws LormedexDBException, Exception {
		String[] serverLocation = new String[2];
			
		// Locate Remote Web Service
		LocationRPCProxy locService = new LocationRPCProxy(cfg.getConfig("locationWS")); 
    	// Get File Location
    	serverLocation = locService.FindLocation(fileID,subject);    	
    	// A located ID is cached as readable, so a later retrieveFile for it does not call
    	// checkReadAccess. FindLocation already receives the subject.
    	hashFileID.put(fileID,new Boolean(true));
    	
   		return serverLocation;    	    	
	}//end locateFile
	
	/**
	 * This transfers the file with the given handle from its location to the user's local machine.
	 * @param 	handle The data identifier of the file.
	 * @param 	host The host holding the file.
	 * @param 	remoteDir The directory holding the file.
	 * @param 	localPath The local path to retrieve the file to.
	 * @return Return The local file path, or an empty string if the location is empty.
	 * @throws Exception If any error occurs.
	 */
	public String retrieveFile(String handle, String host, String remoteDir, String localPath)
	throws Exception
	{
		String localFile = "";
		
	    // If host or remoteDir is empty, nothing is transferred and "" is returned. A null
	    // argument throws.
	    if ( (host.length() > 0) && (remoteDir.length() > 0) ) {
		    	    	
	    	// if you don't have read permission, quit
	    	if (!hashFileID.containsKey(handle)) {
	    		boolean canRead = false;
	    		// Read access?
	    		canRead = checkReadAccess(handle);
	    		hashFileID.put(handle,new Boolean(canRead));
	    	}
	    	
	    	if (((Boolean)hashFileID.get(handle)).booleanValue() == false)  {
	    		throw new LormedexDBException("You do not have permission to retrieve the file, or a file does not exist with ID " + handle + ".");
	    	}
	    	
			// setting the local file location	    	    	
			localFile = localPath;			
			
			// Only CENTRAL_MODE uses GridFTP. Every other archiveMode value copies from the
			// archive directory on the local file system.
			if (archiveMode == CENTRAL_MODE) {
				// step 2: get the user's master cred.
				GSSCredential proxy = null;
				try {
					ExtendedGSSManager manager = (ExtendedGSSManager)
					ExtendedGSSManager.getInstance();
					proxy = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);			
				} catch (Exception e) {
					throw new Exception("Could not load user credentials:" + e.getMessage());
				}
	    		
				try {
					// step 3: create the gridFTP connection
					try {
						this.gsiClient = new GridFTPClient(host, 2811);
					} catch (Exception connectException) {
						throw new Exception("Could not connect to " + host + " for file transfer. " + connectException.toString());
					}
					try {
						// The connection has to be authenticated before changeDir or get can be issued
						// on it.
						gsiClient.authenticate(proxy);
				
						// step 4: setup local and remote destinations
						DataSinkStream sink = null;
						try {
							gsiClient.changeDir(remoteDir);		    
						} catch (ServerException e) {
							throw new Exception("Could not change to directory " + remoteDir + " on host " + host + ". Either the directory does not exist or you do not have permission to access it.");
						}
						
						try {
							sink = new DataSinkStream(new FileOutputStream(localFile));		    
						} catch (IOException e) {
							throw new Exception("Cannot retrieve to this location. " + e.getMessage());
						}
					    
						// step 5: binary (image) transfer of the file
						gsiClient.setType(Session.TYPE_IMAGE);
						gsiClient.get(handle, sink, null);
					} finally {
						gsiClient.close();
					}
				} catch (ServerException e) {
						throw new Exception("GridFTPClient ServerException: " + e.toString());
				} catch (IOException e) {
						throw new Exception("GridFTPClient IOException: " + e.toString());
				} // end try
			} else {
				retrieveFileLocally(handle, remoteDir, localPath);
			}//end if
		}//end if
		
	    return localFile;
	}//end retrieveFile
	
	/**
	 * This copies archiveDir/handle to localPath, for example "/data/archive" and "f1" give
	 * "/data/archive/f1" on Unix. A missing source is reported by ID and directory.
	 */
	private void retrieveFileLocally(String handle, String archiveDir, String localPath)
	throws Exception {
		
		String archviedFileLocation = archiveDir + System.getProperty("file.separator") + handle;
		File archivedFile = new File(archviedFileLocation);
		File newFile = new File(localPath);
		
        FileInputStream in = null; 
        try {
        	in = new FileInputStream(archivedFile);
        } catch (FileNotFoundException fnfe) {
        	throw new Exception("File with ID " + handle + " could not be found in " + archiveDir + ".");
        }
        
		FileOutputStream out = null;
		try {
			// createNewFile does not throw for an existing file, and the stream below then overwrites
			// it. A missing parent directory throws and is reported as an unusable location.
			try {
				newFile.createNewFile();
			} catch (IOException e) {
				throw new Exception("Cannot retrieve to this location. " + localPath + " (" + e.getMessage() + ")");
			}
			
			out = new FileOutputStream(newFile);

			int c;
			// read() returns -1 only at end of stream, so every byte is copied.
			while ((c = in.read()) != -1) {
				out.write(c);
			}//end while
		} finally {
			in.close();
			if (out != null) out.close();
		}
	}//end retrieveFileLocally
	
	/**
	 * Access is decided by the authorisation service for the subject fixed at construction.
	 * Nothing is cached here; retrieveFile does its own caching.
	 */
	protected boolean checkReadAccess(String ID) throws Exception {
		boolean canRead = false;
			
		// Locate Authorisation Service
		AuthorisationRPCProxy authService = new AuthorisationRPCProxy(cfg.getConfig("authorisationWS")); 
		    
    	// Read access?
		canRead = authService.CheckReadAccess(ID, subject);
		
		return canRead;
	} //end CheckReadAccess()	  
	
	/**
	 * This allows a user to retrieve a variable, held in the grid store, from
	 * the variable data web service.
	 * @param 	handle The ID of the variable that you wish to retrieve from the grid store.
	 * @return Return The XML representation of the variable.
	 * @throws Exception If any error occurs.
	 */
	public String retrieveVar(String handle)
	throws Exception
	{
		String xmlVar = "";	    
		boolean canRead = false; //false by default

		rep.report("Start of retrieveVar");		
		// Locate Remote Web Service
		VarDataWSProxy varDataServiceProxy = new VarDataWSProxy(cfg.getConfig("vardataWS")); 
			    	    
		// No local access check is made here. Any refusal is up to the service, which receives the
		// subject.
		xmlVar = varDataServiceProxy.RetrieveVar(handle, subject);
		return xmlVar;
	}
	
	/**
	 * This allows a user to retrieve metadata associated with a given data ID
	* @param 	handle The data ID whose metadata you wish to retrieve.
	* @return Return The XML representation of the metadata.
	* @throws Exception If any error occurs.
	*/
	public String retrieveMetadata(String handle)
	throws Exception {		
		boolean canRead = false; //false by default
		String xmlMetadata = "";
		
		// Locate Authorisation Service
		AuthorisationRPCProxy authService = new AuthorisationRPCProxy(cfg.getConfig("authorisationWS")); 
	
		// Unlike retrieveFile, the check runs on every call and is never cached in hashFileID.
		canRead = authService.CheckReadAccess(handle, subject);
		
		if (canRead) {
			// Locate Remote Web Service
			MetadataWSProxy metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS")); 					
			xmlMetadata = metadataWSProxy.RetrieveMetadata(handle, subject);	    
					
			return xmlMetadata;		
		} else {
			throw new LormedexDBException("You do not have permission to retrieve the data, or data does not exist with ID " + handle + ".");	
		}//end if		
	}//end retrieveMetadata

	public static void main(String[] args)
	throws Exception
	{
		GdRetrieve retrieveClient = new GdRetrieve();
		String fileID = "TestFile_txt_674c7f70-a4c8-49df-82bb-e477621514ed";
		String localPath = "c:\\geodise\\files\\testfile.txt";
		
		// locateFile runs first so the ID is already cached as readable. location[0] is the host
		// and location[1] the remote directory passed to retrieveFile.
		String[] location = retrieveClient.locateFile(fileID);
		System.out.println("File location = " + location[0] + " " + location[1]);
		
		String filePath = retrieveClient.retrieveFile( fileID, location[0], location[1], localPath );
		System.out.println("File retrieved to " + filePath);
		
	}
}
