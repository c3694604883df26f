package org.lormedex.database;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.lormedex.database.proxy.QueryOracleWSProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.Reporter;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;

/**
 
 * QueryOracle is a class which provides
 * methods in order to get the data marked
 * based on an access policy
 * stored asynchronously at Oracle database.
 */
public class QueryOracle {


	private Reporter rep; 
	private Config cfg= null;
	private ArrayList totalResultsArray;
	private String cert=null;
	private String chunkSize=null;
	private String maxSize=null;
	private QueryOracleWSProxy qws=null;

	
	
	/**
	 * Constructor
	 */
	public  QueryOracle() throws Exception{
		rep = new Reporter(false,"<<QueryOracle>> ");
		cfg = new Config("ClientConfig.xml");
		cfg.parseNodes("webservices");
		// Throws if the user certificate cannot be loaded, so no service proxy is built.
		cert = getProxyCertificate();	
		// Never throws: a missing setting falls back to "0".
		setChunkSize();
		qws = new QueryOracleWSProxy(cfg.getConfig("queryoracleWS"));	

	}

	/**
	 * This method returns the results of
	 * a query. No operation applied to the data
	 * while building the final results.
	 * @param queryString - query string
	 * @param dataSource - name of the data source
	 * @param returnItems - name of the return items separated by comma
	 * @return query results
	 */

	public String[] getAuthorizedData (String queryString, String dataSource, String returnItems) throws ConfigException,Exception {
		String[] xmlStrList = null;
		String[] wsResults = qws.getAuthorizedData(cert,queryString,dataSource,returnItems,chunkSize,maxSize);
		xmlStrList = packQueryResults(wsResults);	

		return xmlStrList;		
	}
	
	/**
	 * This method returns the results of
	 * a query. Order or group by operation applied to the data
	 * while building the final results.
	 * @param queryString - query string
	 * @param dataSource - name of the data source
	 * @param returnItems - name of the return items separated by comma
	 * @param constraint - order or group by operation help with the return items seperated by comma
	 * @param orderOrGroupBy - order or group by operation,"orderby" or "groupby" for the operation
	 * @return query results
	 */

	public String[] getAuthorizedData (String queryString, String dataSource, String returnItems, String constraint, String orderOrGroupBy) throws ConfigException,Exception {
		String[] xmlStrList = null;
		String[] joined = joinConstraint(returnItems, constraint, orderOrGroupBy);
		String[] wsResults = qws.getAuthorizedData(cert,queryString,dataSource,joined[0], joined[1], "", chunkSize,maxSize);
		xmlStrList = packQueryResults(wsResults);	

		return xmlStrList;		
	}



	/**
	 * This method returns the marked results of
	 * a query. No operation applied to the data
	 * while marking the final results.
	 * @param queryString - query string
	 * @param dataSource - name of the data source
	 * @param returnItems - name of the return items separated by comma
	 * @return marked query results
	 */

	public String[] getAuthorizedMarkedData(String queryString, String dataSource, String returnItems) throws ConfigException, Exception {
		String[] xmlStrList = null;
		String[] wsResults = qws.getAuthorizedMarkedData(cert,queryString,dataSource,returnItems,chunkSize,maxSize);
		xmlStrList = packQueryResults(wsResults);	

		return xmlStrList;		
	}

	/**
	 * This method returns the marked results of
	 * a query. Order or group by operation applied to the data
	 * while marking the final results.
	 * @param queryString - query string
	 * @param dataSource - name of the data source
	 * @param returnItems - name of the return items separated by comma
	 * @param constraint - order or group by operation help with the return items seperated by comma
	 * @param orderOrGroupBy - order or group by operation,"orderby" or "groupby" for the operation
	 * @return marked query results
	 */

	public String[] getAuthorizedMarkedData(String queryString, String dataSource, String returnItems, String constraint, String orderOrGroupBy) throws ConfigException, Exception {
		String[] xmlStrList = null;
		String[] joined = joinConstraint(returnItems, constraint, orderOrGroupBy);
		String[] wsResults = qws.getAuthorizedMarkedData(cert,queryString,dataSource,joined[0], joined[1], "", chunkSize,maxSize);
		xmlStrList = packQueryResults(wsResults);		

		return xmlStrList;				
	}

	
	
	/**
	 * This method reassembles query results 
	 * if user chooses asynchronous 
	 * data transportation.
	 */
	
	protected String[] packQueryResults(String[] wsResults) throws Exception{
		String[] xmlStrList = null;
		StringBuffer segmentBuffer = null;
		// Reset on every call so results from an earlier query never carry over into this one.
		totalResultsArray= new ArrayList();
		// An empty response is returned as is, the same array, with no further service calls.
		// Otherwise the array must hold at least a status message at 0 and a remaining count at 1.
		if(wsResults.length<=0) return wsResults;
		String message = wsResults[0];
		// Element 1 is the number of results still on the server, as a decimal string; a
		// non-numeric value throws NumberFormatException.
		int total_remained= Integer.valueOf(wsResults[1]);
		
		// A "first segment" reply starts one result that is split over several replies and is not
		// added to the totals until its "last segment". Any other first reply carries whole
		// results from index 2 on.
		if(message.startsWith("first segment"))
			{
			segmentBuffer = new StringBuffer();
			segmentBuffer.append(wsResults[2]);
			}
		else
			{
			addToTotal(wsResults);
			}
		rep.report("Number of query results get so far  ..."+message);
		rep.report("Number of query results still needs to get  ..."+total_remained);
		
		// Nothing left on the server, so no chunk requests are made.
		if(total_remained <= 0)
		{
			xmlStrList = getTotalResults();
			return xmlStrList;			
		}
		
		boolean getMore=true;
		// The loop ends only when the server reports zero or fewer remaining results.
		while (getMore)
			{
			String[] chunkResultsList = null;	
				chunkResultsList = qws.getChunkResults();
			
				message = chunkResultsList[0];
				total_remained = Integer.valueOf(chunkResultsList[1]);
				if(message.startsWith("first segment"))
				{
					segmentBuffer = new StringBuffer();
					segmentBuffer.append(chunkResultsList[2]);
				}
				else if(message.startsWith("segment"))
				{
					// A "segment" reply must follow a "first segment", which creates the buffer it
					// appends to.
					segmentBuffer.append(chunkResultsList[2]);
				}
				else if(message.startsWith("last segment"))
				{	
					// Joins the parts into one result, e.g. "ab" + "cd" + "ef" gives the single
					// entry "abcdef".
					segmentBuffer.append(chunkResultsList[2]);
					String result = segmentBuffer.toString();
					totalResultsArray.add(result);
				}
				else addToTotal(chunkResultsList);
							
			rep.report("Number of query results get so far  ..."+message);
			rep.report("Number of query results still needs to get  ..."+total_remained);
				
				if(total_remained <= 0)
				{
					getMore=false;
				}
			}
		
			xmlStrList = getTotalResults();
			return xmlStrList;		
	}	
	
	
	/**
	 * This method returns the proxy certificate.
	 * @return The proxy certificate
	 */
	public String  getProxyCertificate() throws Exception {
		X509Certificate proxy = null;
		String cert = null;
		try{
			// Reads the user certificate file named in the default CoG properties.
			String file =  CoGProperties.getDefault().getUserCertFile();
			proxy = CertUtil.loadCertificate(file);
			cert = CertUtil.toGlobusID(proxy.getSubjectDN().toString());
			// strip the proxy part from the subject
			int index= cert.indexOf("/CN=proxy");
			// Cuts "/CN=proxy" and everything after it, e.g. "/O=Grid/CN=user/CN=proxy" gives
			// "/O=Grid/CN=user".
			if(index !=-1) cert = cert.substring(0,index);
		
			return cert;
		}
		catch(Exception e){
			// Only the message of the cause is kept; its type and stack trace are lost.
			throw new Exception("Could not load user credentials:" + e.getMessage());
			}	
	}

	/**
	 * This helper method set the chunk size used to reassemble 
	 * query results if user chooses asynchronous 
	 * data transportation.
	 */
	private void setChunkSize()
	{
		try
		{
			cfg.parseNodes("query_results");
			chunkSize = cfg.getConfig("chunk_bytesize");
			maxSize = cfg.getConfig("maximum_bytesize");
		}
		catch(ConfigException e)
			{
				// Both values are reset, even if chunk_bytesize was read before maximum_bytesize
				// failed.
				chunkSize="0";
				maxSize="0";
			}
	}
	
	/**
	 * This helper method joins the constraint to the query the way the service takes it:
	 * a groupby follows the returned items ("count(x) groupby y"), an orderby is its own
	 * clause ("orderby y").
	 * @return the returned items and the orderby clause
	 */
	private String[] joinConstraint(String returnItems, String constraint, String orderOrGroupBy)
	{
		if(orderOrGroupBy.equalsIgnoreCase("groupby"))
			return new String[] {returnItems + " groupby " + constraint, ""};
		return new String[] {returnItems, orderOrGroupBy + " " + constraint};
	}

	/**
	 * This helper method add an array of query results 
	 * to a total Array List
	 * if user chooses asynchronous 
	 * data transportation.
	 */
	private void addToTotal(String[] wsResults)
	{
		int size = wsResults.length;
		// Results start at index 2; arrays of two or fewer entries add nothing.
		if(wsResults.length>2)
		for(int i=2;i<size;i++)
		{
			totalResultsArray.add(wsResults[i]);
		}				
	}
	
	/**
	 * This helper method return an String array with all 
	 * query results 
	 */
	private String[] getTotalResults()
	{
		int size = totalResultsArray.size();
		String[] results = new String[size]; 
		for(int i=0;i<size;i++)
		{
			// Keeps the order in which results were received.
			results[i] = totalResultsArray.get(i).toString();
		}		
		return results;	
	}
	
}
