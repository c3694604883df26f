/*
 * Copies this user's metadata from the local repository to the central one. The constructor only
 * succeeds when the client config's repository mode is local, and it derives the user's Globus
 * subject from the certificate file. synchronise then reads the user's local IDs and types, asks
 * the central service which of those IDs it lacks, and uploads each one by type. File, variable
 * and datagroup items are re-archived centrally after a provenance note is added to their standard
 * block's comment. Once every item is sent, the datagroup relationships are replayed, and the
 * array of requested IDs is returned.
 */
package org.lormedex.database;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.lormedex.database.proxy.SynchronisationWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;

/**
 * <p>Title: Lormedex</p>
 * <p>Description: Synchronises local database with the central one</p>
 */

public class GdSynchronise
{
    private Config     cfg;
    private int        archiveMode;
    private String     subject;
    private final String CONFIG_FILE        = "ClientConfig.xml";
    private final String REPOSITORY_TAG     = "repository";
    private final String MODE_TAG           = "mode";
    private final String LOCAL_MODE_STRING = "local";
    private final String CENTRAL_MODE_STRING = "central";
    protected final int CENTRAL_MODE =    1;
    protected final int LOCAL_MODE       =2;
    private final String FILE_FLAG       = "file";
    private final String VARMETA_FLAG    = "varmeta";
    private final String DG_FLAG         = "datagroup";
    private final String WF_FLAG       = "workflow";
    private final String ARCHIVEDATE  = "archiveDate";

    public GdSynchronise()    throws Exception
    {
        cfg = new Config(CONFIG_FILE);
        cfg.parseNodes("webservices");
        cfg.parseNodes(REPOSITORY_TAG);
        String modeStr =cfg.getConfig(MODE_TAG);
        // The mode is compared case-insensitively, so "LOCAL" also passes; any other value stops
        // construction before the credentials are read.
        if (!(modeStr.equalsIgnoreCase(LOCAL_MODE_STRING)))
        {
            throw new ConfigException ("To synchronise with central database "+
                                "ClientConfig.xml must have <repository><mode> set to local.");

        }


        // Check user credentials.
        X509Certificate proxy = null;

        // Any failure to find or parse the certificate is rethrown as a plain Exception that keeps
        // only the original message.
        try
        {
        String file = CoGProperties.getDefault().getUserCertFile();
        proxy = CertUtil.loadCertificate(file);

        }
        catch (Exception e)
        {

            throw new  Exception("Could not load user credentials:"+e.getMessage());
        }

        // The subject scopes every later request, both the local ID listing and the central
        // comparison, to this user's entries.
        this.subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());

    }

    public String[] synchronise () throws Exception
    {

    String [] synchronisedIDs = null;

    // Both proxies use the same service URL; only the mode set on the second one selects the
    // central database.
    String wsURL = cfg.getConfig("syncWS");

    SynchronisationWSProxy syncLocalProxy = new SynchronisationWSProxy (wsURL);

    //get ids and metadata types from local database for this user
    String[][] localIDandTypes = syncLocalProxy.getLocalIDsandTypes(this.subject);


    //set up hash map relating metadata IDs with types
    String[] localIDs = localIDandTypes[0];
    // Rows 0 and 1 are parallel arrays of IDs and types, so {{"a","b"},{"file","datagroup"}} maps
    // a to file and b to datagroup; a repeated ID keeps the type of its last occurrence.
    HashMap typesHash = new HashMap (localIDandTypes[0].length);
    for (int i= 0; i<localIDandTypes[0].length; i++)
    {
        typesHash.put(localIDs[i], localIDandTypes[1][i]);
    }

    SynchronisationWSProxy syncWSProxy = new SynchronisationWSProxy (wsURL);
    // syncLocalProxy gets no setMode call and keeps serving the local reads, while this proxy
    // talks to the central database.
    syncWSProxy.setMode("central", wsURL);

    // Each returned ID must be a key in typesHash, because upload looks up its type there and a
    // null type throws at the first comparison.
    String[] IDsToUpload = syncWSProxy.CompareIDs(localIDs, this.subject);

    upload (IDsToUpload, typesHash, syncLocalProxy);

    return IDsToUpload;

    }

    /**
     * upload metadata from local database to central database
     * @param IDsToUpload String[]
     * @param typesHash HashMap
     * @throws Exception
     */
    private void upload (String[] IDsToUpload, HashMap typesHash, SynchronisationWSProxy syncLocalProxy) throws Exception
    {

        //get name computer is being run on
        String localDBMachine;
        try
        {
            // The host name goes into the provenance note added to each uploaded item, and
            // "Unknown" stands in when it cannot be resolved.
            localDBMachine = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException uhe)
        {
             localDBMachine = "Unknown";
        }


        // Datagroup IDs are kept in upload order; uploadRelationships matches the rows it gets
        // back against this order.
        ArrayList datagroupIDsList = new ArrayList();


        // Types are matched case-insensitively; workflow entries are skipped, and an unknown type
        // throws, leaving the items already uploaded in place and sending no relationships.
        for (int i = 0 ; i < IDsToUpload.length; i++)
        {

            //check type, then create new client and get md from db
            String currentID = IDsToUpload[i];
            String metadataType = (String) typesHash.get(currentID);

            ArrayList localData;

            if (metadataType.equalsIgnoreCase(FILE_FLAG))
            {

                localData = syncLocalProxy.getFileMetadataAndFile(currentID, this.subject);

                uploadFile(currentID, localData, localDBMachine);

            }

            else if  (metadataType.equalsIgnoreCase(VARMETA_FLAG))
               {


                localData = syncLocalProxy.getVarMetadataAndData(currentID);

                uploadVar(currentID, localData, localDBMachine);
                }

             else if (metadataType.equalsIgnoreCase(DG_FLAG))
               {

                localData = syncLocalProxy.getDatagroupMetadata(currentID);

                uploadDatagroup(currentID, localData, localDBMachine);

                //store central ID of datagroups being uploaded
                datagroupIDsList.add(currentID);

               }

               else if (metadataType.equalsIgnoreCase(WF_FLAG))
               {
                   //nothing needs to be done here

               }
              else
              {
                  throw new Exception("Unrecognised metadata type "+metadataType);

              }

          } //end of for loop


          //upload relationships - passing Datagroup IDs
           uploadRelationships(datagroupIDsList, typesHash, syncLocalProxy);


            for (int i = 0 ; i < datagroupIDsList.size(); i++)
            {
                String currentID = (String) datagroupIDsList.get(i);
            }





    }

    private void uploadVar(String ID,  ArrayList localData, String localDBMachine) throws Exception
    {
        // Variable data arrives as [data XML, {standard XML, local archive date}, custom XML].
        String xmlData = (String) localData.get(0);

        //add timestamp from local database in comments part of standard block string

        String [] xmlStandardArr = (String[])  localData.get(1);


        String xmlStandard = xmlStandardArr[0];
        String localDBArchiveDate = xmlStandardArr[1];


        String xmlCustom = (String) localData.get(2);


        xmlStandard  = addSyncToXML (xmlStandard, localDBArchiveDate, localDBMachine);

        GdArchive archiveClient = new GdArchive();
       archiveClient.setMode(CENTRAL_MODE_STRING);

       archiveClient.archiveVarAndMetadata(ID, xmlData, xmlStandard, xmlCustom, "",  new String[0],  new String[0]);
    }

    private void uploadFile(String ID, ArrayList localData, String localDBMachine) throws Exception
    {
        // File data arrives as [local file path, {standard XML, local archive date}, custom XML].
        String filePath = (String) localData.get(0);

        //add text to comment field in xmlStandard String
        String[] xmlStandardArr = (String[]) localData.get(1);

        String xmlStandard = xmlStandardArr[0];
        String localDBArchiveDate = xmlStandardArr[1];
        String xmlCustom = (String) localData.get(2);

        //get server config details
        this.cfg.parseNodes("fileserver");
        // The target host and directory come from the config's fileserver node, which is parsed
        // again on each file upload.
        String host = cfg.getConfig("hostname");
        String remoteDir = cfg.getConfig("hostdir");

        xmlStandard  = addSyncToXML (xmlStandard, localDBArchiveDate, localDBMachine);

        GdArchive archiveClient = new GdArchive();
        archiveClient.setMode(CENTRAL_MODE_STRING);

        archiveClient.archiveFileAndMetadata(ID,
                  filePath,
                  host,
                  remoteDir,
                  xmlStandard,
                  xmlCustom, "",
                  new String[0], new String[0]);
    }

    private void uploadDatagroup (String ID, ArrayList localData, String localDBMachine) throws Exception
    {

        //add text to comment field in xmlStandard String
        String[] xmlStandardArr = (String[])  localData.get(0);

        // Datagroup data has no payload, so it arrives as [{standard XML, local archive date},
        // custom XML].
        String xmlStandard = xmlStandardArr[0];
        String localDBArchiveDate = xmlStandardArr[1];

        String xmlCustom = (String) localData.get(1);

        xmlStandard  = addSyncToXML (xmlStandard, localDBArchiveDate, localDBMachine);

        GdDatagroup datagroupClient = new GdDatagroup();
        datagroupClient.setMode(CENTRAL_MODE_STRING);

        // The datagroup is created centrally under its local ID with empty user and group
        // permission lists.
        datagroupClient.createDatagroup(xmlStandard, xmlCustom, ID, new String[0], new String[0]);

    }

    private String addSyncToXML (String xmlStandard, String localDBArchiveDate, String localDBMachine )

                                    throws Exception
    {

        //add text to comment field in xmlStandard String
        StringReader strReader      = new StringReader(xmlStandard);
        SAXReader saxReader          = new SAXReader();
        //do not resolve external entities
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document             = saxReader.read(strReader);
        // The root must have a "standard" child, or the next line throws a NullPointerException.
        Element standard                 = (Element) document.getRootElement().selectSingleNode("standard");
        Element comment               = (Element) standard.selectSingleNode("comment");
        // When there is no comment element yet, an empty one is created so the note always has a
        // place to go.
        if (comment == null)
        {
               comment = standard.addElement("comment");
        }

        // For host lab1 and archive date D, an existing comment "raw" becomes "raw [Data
        // originally from database on lab1 with archiveDate D]".
        comment.addText(" [Data originally from database on "+localDBMachine+" with archiveDate "+localDBArchiveDate+"]");



        StringWriter strWriter          = new StringWriter();
        // The compact output drops the XML declaration, and turning trimming off keeps the note's
        // leading space and any existing comment spacing intact.
        OutputFormat format            = OutputFormat.createCompactFormat();
        format.setSuppressDeclaration(true);
        format.setTrimText(false);
        XMLWriter writer                = new XMLWriter(strWriter, format);

        writer.write( document );

        xmlStandard = strWriter.toString();

        return  xmlStandard;
    }

    /**
     * Get relationships from local DB and upload to central DB
     * @param datagroupIDsList
     * @param typesHash
     * @param syncLocalProxy
     * @throws Exception
     */
    private void uploadRelationships (ArrayList datagroupIDsList, HashMap typesHash, SynchronisationWSProxy syncLocalProxy)
                                                throws Exception
    {
        //get relationships for list of datagroups
        String[][][] relationships = syncLocalProxy.getDatagroupRelationships((String[])datagroupIDsList.toArray(new String[datagroupIDsList.size()]));

        int dgCount = datagroupIDsList.size();


          // The result is indexed [block][datagroup row][related data ID]. Row j is taken to
          // belong to the j-th entry of datagroupIDsList, so no block may have more rows than that
          // list.
          for (int i = 0; i < relationships.length; i++)
          {

              for (int j = 0; j < relationships[i].length; j++) //for each datagroup
              {

                  String dgID = (String) datagroupIDsList.get(j);

                  //go through related metadata
                  for (int k = 0; k < relationships[i][j].length; k++)
                  {

                      // A new central-mode client is built for each relation, and the type passed
                      // is the local type of the related ID, which is null if the ID was not in
                      // the local listing.
                      GdDatagroup datagroupClient = new GdDatagroup();
                      datagroupClient.setMode(CENTRAL_MODE_STRING);
                      String dataID = relationships[i][j][k];


                      datagroupClient.updateDatagroup(dgID, dataID,  (String) typesHash.get(dataID));

            }

          }

      }
    }

}
