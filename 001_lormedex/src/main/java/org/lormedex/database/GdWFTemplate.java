/*
 * Archives and updates workflow template metadata through the authorisation and metadata web
 * services, whose URLs come from the webservices node of ClientConfig.xml. Each call reads the
 * user certificate file, converts its subject to a Globus ID, and cuts it at "/CN=proxy" so that
 * proxy and base credentials map to the same owner. Only GeneralSecurityException is rewrapped;
 * other failures propagate as they are.
 */
package org.lormedex.database;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.lormedex.database.proxy.AuthorisationRPCProxy;
import org.lormedex.database.proxy.MetadataWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;

public class GdWFTemplate
{
    Config  cfg;
    public GdWFTemplate() throws ConfigException
    {
        this.cfg = new Config("ClientConfig.xml");
        this.cfg.parseNodes("webservices");
    }
    /**
     * Archiving Workflow Template with standard and custom metadata
     * @param xmlStandard the standard metadata
     * @param xmlCustom the custom metadata
     * @param ID the ID of the workflow template
     * @return a string, ID
     * @throws Exception
     * @see Config#parseNodes(String)
     * @see AuthorisationRPCProxy#AddPermissions(String, String, String[], String[], String[], String[])
     */
    public String archiveWFMetadata ( String xmlStandard,
                                    String xmlCustom, String ID)
        throws Exception
    {
        // Check user credentials.

        X509Certificate proxy = null;
        // The subject stays empty only until the certificate is read; a failure before that point
        // throws, so the empty value is never sent.
        String subject = "";

        try
        {

            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
            subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            // For "/O=Grid/CN=user/CN=proxy", the index of "/CN=proxy" is 15, which leaves
            // "/O=Grid/CN=user".
            int index = (subject).indexOf("/CN=proxy");
            if (index != -1)
                subject = subject.substring(0, index);

            // With empty user and group lists, the service gets no explicit grants beyond the
            // default rights for the owner subject.
            String[] users = new String[0];
            String[] userPerms = new String[0];
            String[] groups = new String[0];
            String[] groupPerms = new String[0];

            // Permissions are added before the metadata is archived, so if archiving fails the
            // permission entry for this ID remains.
            AuthorisationRPCProxy authService = new
                  AuthorisationRPCProxy(cfg.getConfig("authorisationWS"));

              // Add (default) access rights for this new entity.
            authService.AddPermissions(ID, subject, users, userPerms, groups, groupPerms);


             // Archive metadata to database
            MetadataWSProxy metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
            // The template is stored with type "workflow" and an empty third-to-last argument, and
            // the method returns the caller's ID unchanged.
            metadataWSProxy.ArchiveMetadata(xmlStandard, xmlCustom, ID, subject, "", "workflow");

           }
        catch (GeneralSecurityException e)
        {
            throw new Exception("A valid proxy certificate is required. " + e);
        }


            return ID;
    }

    public int updateWFTemplate(String wfID, String dataID, String metadataType)
    throws Exception
    {
               // Check user credentials.

        X509Certificate proxy = null;
        String subject = "";

        try
        {

            String file = CoGProperties.getDefault().getUserCertFile();
            proxy = CertUtil.loadCertificate(file);
            subject = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
            int index = (subject).indexOf("/CN=proxy");
            if (index != -1)
                subject = subject.substring(0, index);

                MetadataWSProxy metadataWSProxy = new MetadataWSProxy(cfg.getConfig("metadataWS"));
                // The integer result comes straight from the metadata service.
                return metadataWSProxy.UpdateWFTemplate( wfID,  dataID, subject, metadataType);

           }
        catch (GeneralSecurityException e)
        {
            throw new Exception("A valid proxy certificate is required. " + e);
        }

    }
}
