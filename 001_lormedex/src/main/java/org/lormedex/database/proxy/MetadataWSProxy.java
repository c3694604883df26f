/*
 * Stores and reads metadata through the MetadataService web service. Each method hands the
 * operation name, its arguments and a matching array of declared types to the inherited
 * callMethod. The four archive operations that take user and group arrays pass the reply through
 * rejected, which converts it to a three-level String array with Axis JavaUtils.convert.
 * ArchiveMetadata discards the reply, the two update operations convert it to an int, and
 * RetrieveMetadata casts it straight to String.
 */
package org.lormedex.database.proxy;

import org.apache.axis.utils.JavaUtils;

/**
 * Client proxy for the MetadataService service.
 */
public class MetadataWSProxy extends GenericProxy {

    /**
     * S holds String.class and SA holds String[].class; their order in each types array must
     * follow the order of the arguments.
     */
    private static final Class S = String.class;
    private static final Class SA = String[].class;

    public MetadataWSProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "MetadataService";
    }

    /**
     * ArchiveFileMetadata sends a host name and a directory after the two arrays, so its types end
     * S, S; ArchiveVarAndMetadata ends instead with a single S for the XML data.
     */
    public String[][][] ArchiveFileMetadata(String xmlStandard, String xmlCustom, String ID, String certificateSubject,
                                            String datagroupID, String metadataType, String[] users, String[] groups,
                                            String hostName, String hostDir) throws Exception {
        return rejected(callMethod("ArchiveFileMetadata",
                new Object[] {xmlStandard, xmlCustom, ID, certificateSubject, datagroupID, metadataType, users, groups, hostName, hostDir},
                new Class[] {S, S, S, S, S, S, SA, SA, S, S}));
    }

    public String[][][] ArchiveVarAndMetadata(String xmlStandard, String xmlCustom, String ID, String certificateSubject,
                                              String datagroupID, String metadataType, String[] users, String[] groups,
                                              String xmlData) throws Exception {
        return rejected(callMethod("ArchiveVarAndMetadata",
                new Object[] {xmlStandard, xmlCustom, ID, certificateSubject, datagroupID, metadataType, users, groups, xmlData},
                new Class[] {S, S, S, S, S, S, SA, SA, S}));
    }

    /**
     * ArchiveGeneralMetadata and ArchiveForMonitoring send the same eight-argument list and differ
     * only in the operation they name.
     */
    public String[][][] ArchiveGeneralMetadata(String xmlStandard, String xmlCustom, String ID, String certificateSubject,
                                               String datagroupID, String metadataType, String[] users, String[] groups) throws Exception {
        return rejected(callMethod("ArchiveGeneralMetadata",
                new Object[] {xmlStandard, xmlCustom, ID, certificateSubject, datagroupID, metadataType, users, groups},
                new Class[] {S, S, S, S, S, S, SA, SA}));
    }

    public String[][][] ArchiveForMonitoring(String xmlStandard, String xmlCustom, String ID, String certificateSubject,
                                             String datagroupID, String metadataType, String[] users, String[] groups) throws Exception {
        return rejected(callMethod("ArchiveForMonitoring",
                new Object[] {xmlStandard, xmlCustom, ID, certificateSubject, datagroupID, metadataType, users, groups},
                new Class[] {S, S, S, S, S, S, SA, SA}));
    }

    public void ArchiveMetadata(String xmlStandard, String xmlCustom, String ID, String certificateSubject,
                                String datagroupID, String metadataType) throws Exception {
        callMethod("ArchiveMetadata", new Object[] {xmlStandard, xmlCustom, ID, certificateSubject, datagroupID, metadataType},
                   new Class[] {S, S, S, S, S, S});
    }

    /**
     * The reply is converted to Integer before it is unboxed; CentralModeTest expects 1 after
     * adding one record to a datagroup or a workflow template.
     */
    public int UpdateDatagroup(String parentDgID, String dataID, String certificateSubject, String metadataType) throws Exception {
        Object result = callMethod("UpdateDatagroup", new Object[] {parentDgID, dataID, certificateSubject, metadataType},
                                   new Class[] {S, S, S, S});
        return ((Integer) JavaUtils.convert(result, Integer.class)).intValue();
    }

    public int UpdateWFTemplate(String parentWFID, String dataID, String certificateSubject, String metadataType) throws Exception {
        Object result = callMethod("UpdateWFTemplate", new Object[] {parentWFID, dataID, certificateSubject, metadataType},
                                   new Class[] {S, S, S, S});
        return ((Integer) JavaUtils.convert(result, Integer.class)).intValue();
    }

    /**
     * The reply is cast rather than converted, so it must already arrive as a String.
     */
    public String RetrieveMetadata(String handle, String certificateSubject) throws Exception {
        return (String) callMethod("RetrieveMetadata", new Object[] {handle, certificateSubject}, new Class[] {S, S});
    }

    // the rejected users [0] and groups [1]
    private String[][][] rejected(Object result) {
        return (String[][][]) JavaUtils.convert(result, String[][][].class);
    }
}
