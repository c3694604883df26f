/*
 * Records file locations with the LocationRPC web service and looks them up. Each call sends its
 * String arguments to the inherited callMethod with a types array of the same length, filled with
 * String.class.
 */
package org.lormedex.database.proxy;

import org.apache.axis.utils.JavaUtils;

/**
 * Client proxy for the LocationRPC service.
 */
public class LocationRPCProxy extends GenericProxy {

    private static final Class S = String.class;

    public LocationRPCProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "LocationRPC";
    }

    /**
     * AddLocation ignores any reply, so only an exception from callMethod reports a failure.
     */
    public void AddLocation(String fileID, String server, String fullPath, String status, String message,
                            String certificateSubject) throws Exception {
        callMethod("AddLocation", new Object[] {fileID, server, fullPath, status, message, certificateSubject},
                   new Class[] {S, S, S, S, S, S});
    }

    public String[] FindLocation(String fileID, String certificateSubject) throws Exception {
        Object result = callMethod("FindLocation", new Object[] {fileID, certificateSubject}, new Class[] {S, S});
        return (String[]) JavaUtils.convert(result, String[].class);
    }
}
