/*
 * Calls the AuthorisationRPC web service through the inherited callMethod. Each call passes the
 * operation name, the argument values and an array of their declared types, which must line up
 * with the values one to one. The plain Object reply is turned into the Java return type with Axis
 * JavaUtils.convert, so a Boolean or a nested string array arrives typed.
 */
package org.lormedex.database.proxy;

import org.apache.axis.utils.JavaUtils;

/**
 * Client proxy for the AuthorisationRPC service.
 */
public class AuthorisationRPCProxy extends GenericProxy {

    /**
     * Shorthands for the declared parameter types: S holds String.class and SA holds
     * String[].class.
     */
    private static final Class S = String.class;
    private static final Class SA = String[].class;

    /**
     * The service name goes into the inherited className field only after the superclass
     * constructor has run with the endpoint URL.
     */
    public AuthorisationRPCProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "AuthorisationRPC";
    }

    public boolean CheckReadAccess(String fileID, String certificateSubject) throws Exception {
        Object result = callMethod("CheckReadAccess", new Object[] {fileID, certificateSubject}, new Class[] {S, S});
        return ((Boolean) JavaUtils.convert(result, Boolean.class)).booleanValue();
    }

    public String GetUserID(String certificateSubject) throws Exception {
        return (String) callMethod("GetUserID", new Object[] {certificateSubject}, new Class[] {S});
    }

    /**
     * AddPermissions and AddPermissionsLater send the same six arguments, two strings then four
     * string arrays, and differ only in the operation they name.
     */
    public String[][][] AddPermissions(String fileID, String certificateSubject, String[] users, String[] userPermissions,
                                       String[] groups, String[] groupPermissions) throws Exception {
        Object result = callMethod("AddPermissions", new Object[] {fileID, certificateSubject, users, userPermissions, groups, groupPermissions},
                                   new Class[] {S, S, SA, SA, SA, SA});
        return (String[][][]) JavaUtils.convert(result, String[][][].class);
    }

    public String[][][] AddPermissionsLater(String fileID, String certificateSubject, String[] users, String[] userPermissions,
                                            String[] groups, String[] groupPermissions) throws Exception {
        Object result = callMethod("AddPermissionsLater", new Object[] {fileID, certificateSubject, users, userPermissions, groups, groupPermissions},
                                   new Class[] {S, S, SA, SA, SA, SA});
        return (String[][][]) JavaUtils.convert(result, String[][][].class);
    }
}
