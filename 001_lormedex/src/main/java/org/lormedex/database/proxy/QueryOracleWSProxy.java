/*
 * Runs queries on the QueryOracleWS web service. There are two plain query methods and two for
 * marked data, each in a six-argument form and an eight-argument form that adds an order-by clause
 * and a result limit. All of them hand their arguments to call. call builds a types array of the
 * same length filled with String.class, invokes the inherited callMethod and converts the reply to
 * a String array with Axis JavaUtils.convert. getChunkResults takes the same path with no
 * arguments to fetch the next part of a result.
 */
package org.lormedex.database.proxy;

import org.apache.axis.utils.JavaUtils;

/**
 * Client proxy for the QueryOracleWS service. Later chunks of a query are fetched from the same
 * server session (central) or the same server object (local).
 */
public class QueryOracleWSProxy extends GenericProxy {

    private static final Class S = String.class;

    public QueryOracleWSProxy(String wsURL) throws Exception {
        super(wsURL);
        className = "QueryOracleWS";
    }

    /**
     * chunkSize and maxResultsSize travel as strings, not numbers, because every declared type
     * here is String.
     */
    public String[] getAuthorizedData(String certificate, String queryString, String dataSource, String returnedItems,
                                      String chunkSize, String maxResultsSize) throws Exception {
        return call("getAuthorizedData", new Object[] {certificate, queryString, dataSource, returnedItems, chunkSize, maxResultsSize});
    }

    public String[] getAuthorizedData(String certificate, String queryString, String dataSource, String returnedItems,
                                      String orderbyClause, String resultsLimit, String chunkSize, String maxResultsSize) throws Exception {
        return call("getAuthorizedData", new Object[] {certificate, queryString, dataSource, returnedItems, orderbyClause, resultsLimit, chunkSize, maxResultsSize});
    }

    public String[] getAuthorizedMarkedData(String certificate, String queryString, String dataSource, String returnedItems,
                                            String chunkSize, String maxResultsSize) throws Exception {
        return call("getAuthorizedMarkedData", new Object[] {certificate, queryString, dataSource, returnedItems, chunkSize, maxResultsSize});
    }

    public String[] getAuthorizedMarkedData(String certificate, String queryString, String dataSource, String returnedItems,
                                            String orderbyClause, String resultsLimit, String chunkSize, String maxResultsSize) throws Exception {
        return call("getAuthorizedMarkedData", new Object[] {certificate, queryString, dataSource, returnedItems, orderbyClause, resultsLimit, chunkSize, maxResultsSize});
    }

    public String[] getChunkResults() throws Exception {
        // An empty argument array gives a zero-length types array, so this call carries no
        // parameters.
        return call("getChunkResults", new Object[0]);
    }

    // every argument is a String
    private String[] call(String method, Object[] params) throws Exception {
        Class[] types = new Class[params.length];
        java.util.Arrays.fill(types, S);
        return (String[]) JavaUtils.convert(callMethod(method, params, types), String[].class);
    }
}
