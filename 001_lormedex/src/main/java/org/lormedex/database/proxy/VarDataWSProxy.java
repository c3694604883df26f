/*
 * Archives and fetches variable data through the VarDataService web service, sending only String
 * arguments to the inherited callMethod. ArchiveVar ignores the reply, while RetrieveVar casts it
 * straight to String.
 */
package org.lormedex.database.proxy;

/**
 * Client proxy for the VarDataService service.
 */
public class VarDataWSProxy extends GenericProxy {

    private static final Class S = String.class;

    public VarDataWSProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "VarDataService";
    }

    public void ArchiveVar(String xmlData, String ID, String certificateSubject) throws Exception {
        callMethod("ArchiveVar", new Object[] {xmlData, ID, certificateSubject}, new Class[] {S, S, S});
    }

    public String RetrieveVar(String ID, String certificateSubject) throws Exception {
        return (String) callMethod("RetrieveVar", new Object[] {ID, certificateSubject}, new Class[] {S, S});
    }
}
