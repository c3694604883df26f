/*
 * Marks and unmarks records for deletion through the MarkService web service. Each call sends one
 * String array of IDs and converts the reply to a two-level String array with Axis
 * JavaUtils.convert.
 */
package org.lormedex.database.proxy;

import org.apache.axis.utils.JavaUtils;

/**
 * Client proxy for the MarkService service.
 */
public class MarkServiceProxy extends GenericProxy {

    public MarkServiceProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "MarkService";
    }

    /**
     * The types array holds String[].class once, because the whole ID array is a single argument.
     */
    public String[][] MarkForDeletion(String[] IDs) throws Exception {
        Object result = callMethod("MarkForDeletion", new Object[] {IDs}, new Class[] {String[].class});
        return (String[][]) JavaUtils.convert(result, String[][].class);
    }

    public String[][] UnmarkForDeletion(String[] IDs) throws Exception {
        Object result = callMethod("UnmarkForDeletion", new Object[] {IDs}, new Class[] {String[].class});
        return (String[][]) JavaUtils.convert(result, String[][].class);
    }
}
