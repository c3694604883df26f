package org.lormedex.database;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.lormedex.database.proxy.MetadataWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.DuplicateIDException;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;

/**
 * Client for the metadata web service that archives datagroup metadata and appends data IDs to
 * existing datagroups, in the repository mode read from ClientConfig.xml.
 */
public class GdDatagroup {
	Config cfg;	
	// datagroup types
	private final String MONITOR_FLAG = "monitor";
	private final String DG_FLAG = "datagroup";
	
	//mode of archiving
	private int archiveMode;
	private final String REPOSITORY_TAG     = "repository";
	private final String MODE_TAG          = "mode";
	
	protected final int CENTRAL_MODE = 1;
	protected final int LOCAL_MODE = 2;
	
	private final String LOCAL_MODE_STRING = "local";
	private final String CENTRAL_MODE_STRING = "central";
	
	private final String CONFIG_FILE = "ClientConfig.xml";

	/**
	 * Default constructor.
	 */
	
	public GdDatagroup() throws Exception {
		// The mode is read as soon as the repository section is parsed. A value other than central
		// or local, in any case, makes setMode throw, so no instance exists without a valid
		// archiveMode.
		cfg = new Config(CONFIG_FILE);
		cfg.parseNodes("webservices");		
		// get archive mode
		cfg.parseNodes(REPOSITORY_TAG);		
		String modeStr = cfg.getConfig(MODE_TAG);
		setMode(modeStr);
	}
	
	/**
	 * General purpose method to archive metadata describing a datagroup when the datagroup has not yet been assigned an ID
	 * @param xmlStandard	XML representation of a standard metadata record describing the file
	 * @param xmlCustom	XML representation of a custom metadata record describing the file
	 * @param ID	unique handle for the metadata file
	 * @param users	a list of users allowed to UPDATE the file that this metadata file refer to
	 * @param groups	a list of groups allowed to UPDATE the file that this metadata file refer to
	 */ 
	public String createDatagroup(String xmlStandard, String xmlCustom, String ID, String[] users, String[] groups) 	
	throws Exception {
		// use the general datagroup type
		return createDatagroup(xmlStandard, xmlCustom, ID, users, groups, "");
	}

	/**
	 * General purpose method to archive metadata describing a datagroup when the datagroup has not yet been assigned an ID
	 * @param xmlStandard	XML representation of a standard metadata record describing the file
	 * @param xmlCustom	XML representation of a custom metadata record describing the file
	 * @param ID	unique handle for the metadata file
	 * @param users	a list of users allowed to UPDATE the file that this metadata file refer to
	 * @param groups	a list of groups allowed to UPDATE the file that this metadata file refer to
	 * @param datagroupType	"monitor" to archive the datagroup for monitoring, otherwise archived as general metadata
	 */ 
	public String createDatagroup(String xmlStandard, String xmlCustom, String ID, String[] users, String[] groups, String datagroupType) 	
	throws Exception {
		// The owner sent to the service is the Globus-style subject of the user certificate. Any
		// "/CN=proxy" part and everything after it is cut, so "/O=Grid/CN=user/CN=proxy" becomes
		// "/O=Grid/CN=user".
		String subject = "";
		
		try {		
			// get the cert from the default location
			X509Certificate proxy = null;
			// get the certificate subject
			try {				
				String file = CoGProperties.getDefault().getUserCertFile();
				proxy = CertUtil.loadCertificate(file);				
			} catch (Exception e) {
				throw new Exception("Could not load user credentials:" + e.getMessage());
			}		
				
			subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
			
			// if a normal cert, strip off /CN=proxy
			int index = subject.indexOf("/CN=proxy");
			if (index != -1)
				subject = subject.substring(0,index);					
			
			// Locate Remote Web Service
			MetadataWSProxy metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
			
			// set the archive mode
			metadataWSProxy.setMode(getArchiveModeString());
			
			String metadataType = "datagroup";
			
			String[][][] rejectedUsersAndGroups;
			// monitoring
			if (datagroupType.equals(MONITOR_FLAG)) {
				rejectedUsersAndGroups = metadataWSProxy.ArchiveForMonitoring(xmlStandard, xmlCustom, ID, subject, "", metadataType, users, groups);
			} else {
				rejectedUsersAndGroups = metadataWSProxy.ArchiveGeneralMetadata(xmlStandard, xmlCustom, ID, subject, "", metadataType, users, groups);
			}
			
			// The result is read as [list][entry][field]. Lists 0 and 1 must exist, and field 1 of
			// each entry is printed as the warning. Rejected users or groups only produce
			// warnings, and the ID is still returned.
			boolean rejected = rejectedUsersAndGroups[0].length > 0 | rejectedUsersAndGroups[1].length > 0;
			
			if (rejected) {
				for (int i = 0; i < rejectedUsersAndGroups.length; i++) {
					for (int j = 0; j < rejectedUsersAndGroups[i].length; j++) {
						System.out.println("Warning: " + rejectedUsersAndGroups[i][j][1]  );
					}//end for
				}//end for
			}				
		} catch (DuplicateIDException dupIDe) {
			throw dupIDe;
		} catch (Exception e) {
			throw new Exception("Error archiving metadata. " + e.getMessage());
		} 
		
		// The caller's ID is returned as given. Nothing the service returns replaces it.
		return ID;				
	}
		
	/**
	* General purpose method to append data ID to an existing datagroup
    * @param dgID    datagroup ID
    * @param dataID	 data ID
    * @param metadataType type of the metadata
    * @return        status information
    */	
	
	public int updateDatagroup(String dgID, String dataID, String metadataType) 	
	throws Exception {
		X509Certificate proxy = null;
		String subject = "";
		
		// Only GeneralSecurityException is rewrapped as a proxy-certificate message. Other
		// exceptions from loading the certificate or calling the service propagate unchanged.
		try {
			// get the cert from the default location			
			String file = CoGProperties.getDefault().getUserCertFile();
			proxy = CertUtil.loadCertificate(file);				
				
			subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
			
			// if a normal cert, strip off /CN=proxy
			int index = subject.indexOf("/CN=proxy");
			if (index != -1)
				subject = subject.substring(0,index);			
			
			// Locate Remote Web Service
			MetadataWSProxy metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));	
			
			// set the archive mode
			metadataWSProxy.setMode(getArchiveModeString());
			
			return metadataWSProxy.UpdateDatagroup(dgID, dataID, subject, metadataType);				
		} catch (GeneralSecurityException e) {
			throw new Exception("A valid proxy certificate is required. " + e);
		} 
		
		
	}
	
	/**
	 * This maps archiveMode back to the word the service expects. The throw is reached only if
	 * archiveMode holds neither constant, which the constructor's call to setMode rules out.
	 */
	private String getArchiveModeString() throws Exception{
		if (archiveMode == CENTRAL_MODE) {
			return CENTRAL_MODE_STRING;
		} else if (archiveMode == LOCAL_MODE) {
			return LOCAL_MODE_STRING;
		}
		else {
			throw new Exception("Unknown archiveMode: " + archiveMode);
		}		
	}	
		
	void setMode(String modeStr) 
	throws Exception {
		// Matching ignores case. A null modeStr throws NullPointerException instead of the
		// descriptive message below.
		if (modeStr.equalsIgnoreCase(CENTRAL_MODE_STRING)) {
			archiveMode = CENTRAL_MODE;		
		} else if (modeStr.equalsIgnoreCase(LOCAL_MODE_STRING)) {
			archiveMode = LOCAL_MODE;		
		} else {
			throw new Exception(modeStr + " is an invalid value for " + REPOSITORY_TAG + "." + MODE_TAG + " in " + CONFIG_FILE + ", please use " + CENTRAL_MODE_STRING + " or " + LOCAL_MODE_STRING + ".");
		}
	}	
}
