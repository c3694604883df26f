package org.lormedex.database.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.FindConfigFile;
import org.lormedex.database.util.GdXpathClient;
import org.lormedex.database.util.StringUtility;

/**
 * Parses and validates the parts of a query (data source, conditions, result items, orderby)
 * against QueryParserConfig.xml, and records field types for each part.
 */
public class QuerySyntaxCheck{
	
	private GdXpathClient xpathClient;  // client to process xml files
	private StringUtility sUtil; 		// util to process strings
	
	private String givenDataSource;		// data source given by user
	
	private ArrayList queryElements;  	// query elements: each element is a String array of 3: [0], left hand side of the search
									  	// expression; [1], comparison operator; [2], right hand side of the expression
	private ArrayList resultFields;		// fields to be returned : array of Strings
	
	private ArrayList orderbyItems;		// ordered fields : array of Strings
	private ArrayList orderbyItemsOrig;  // ordered orignal fields in query string: array of Strings
	
	private String aggregateFunction = null;	// aggregate function (if supported, one of "count", "max", "min", "avg", and "sum")
	private String aggregatedField = null;		// the field to be aggregated: in sql, it does not accepts several fileds. 
	private String groupbyField;				// the grouby field
	
	private boolean aggregateUsed = false;		// any aggregate function used
	private boolean distinctUsed = false;		// 'distinct' is used in the select list
	private boolean distinctAggregateUsed = false; // 'distinct' is used in an aggregation function (e.g. 'count(distinct ..) )
	private boolean groupbyUsed = false;		// 'groupby' operation is used
	private boolean orderbyUsed = false;		// 'orderby' operation is used
	private boolean defaultResultFields = false;  // default fields are used in the result list
	private boolean customDataQueried = false; // any custom data queried in the result list

	private boolean dataSourceChanged = false; // change var dataSource to 'varmeta' 
											   // if no custom data queried in 'var' data source.
	
	private HashMap resultFieldsDataType;      // data types of fields used in the query result list
	private HashMap searchFieldsDataType;	   // data types of fields used in the query conditions
	private HashMap aggregatedFieldDataType;   // data type of field used for aggregation
	private HashMap groupbyFieldDataType;	   // data type of field used in groupby
	private HashMap orderbyItemsDataType;	   // data types of fields used in orderby	
	private HashMap orderbyHints;              // hints for the order of a field by default 'ascending' is suggested unless 
											   // 'DESC/desc' is used. 
	
	private RE queryPattern;			// regular expression pattern for query string
	private RE fieldPattern; 			// regular expression pattern for field name
	private RE aggregatePattern; 		// regular expression pattern for aggregate function
	private RE orderbyPattern;			// regular expression pattern for orderby clause
	private RE givenDataTypePattern;		// regular expression pattern for retrieved data types: str() and num()
	
	private String validOperators = "(1) case-sensitive: =, !=, >=, <=, > , <, like, not like; "
                                   + "(2) case-insensitive: #=#, #!=#, #>=#, #<=#, #>#, #<#, #like#, #not like#";


	/**
	 * All checking happens here; any ParseException or ConfigException leaves the object unusable.
	 */
	public QuerySyntaxCheck(String queryString, String dataSource, String returnedItems, String orderbyClause) 
	throws ConfigException, Exception {
		
		//locate QueryParserConfig.xml file 
		FindConfigFile find = new FindConfigFile();
		String configLocation = find.getFileLocation("QueryParserConfig.xml");
	    File configFile = new File(configLocation);
	    
	    xpathClient = new GdXpathClient(configFile);

	    sUtil = new StringUtility();
	    

	     // regex for operator
	    String operatorPatterns = "\\s*?(=|>=|<=|>|<|!=|\\slike\\s|\\snot\\s+like\\s|#=#|#>=#|#<=#|#>#|#<#|#!=#|\\s#like#\\s|\\s#not\\s+like#){1}\\s*?";
	    
	    // regex for query string
	    String patternStr ="^([\\w\\.\\s\\*\\(\\)]+?)" + operatorPatterns + "([^#=><!\\s]+.*)";
        queryPattern = new RE(patternStr);
       
        // regex for field name
        fieldPattern = new RE("^(\\w+|\\*)$");  
        
        // regex for aggregate function
        aggregatePattern = new RE("(count|min|max|avg|sum)\\s*\\((.+)\\)(\\s+groupby ([^\\(\\)])+)?", RE.MATCH_CASEINDEPENDENT);
        
        // regex for orderby clause
        orderbyPattern = new RE("^\\s*orderby\\s+(.+?)$", RE.MATCH_CASEINDEPENDENT);
        
        // regex for retrieved datatype: num() and str()
        givenDataTypePattern = new RE("^(str|num)\\s*\\((.+?)\\)$");
        
        // Must run first: later steps read givenDataSource for defaults and column types.
        parseDataSource(dataSource);
	    
	    parseQryString(queryString);
	    	    
	    parseReturnedItems(returnedItems);
	    
	    // Must follow parseReturnedItems, since orderby checks read distinctUsed, resultFields and
	    // groupbyField.
	    parseOrderbyClause(orderbyClause);

	    // Runs only after every parse step, because each step can set customDataQueried. A 'var'
	    // query that touches only standard fields is switched to 'varmeta' before setDataTypeHash,
	    // so column types are looked up under the new source.
	    if(givenDataSource.equals("var") && !customDataQueried) {
	    	dataSourceChanged = true;
	    	givenDataSource = "varmeta";
	    }
	    
	    setDataTypeHash();
	    
	}
	
	/*
	 *  parse data source
	 */
	private void parseDataSource(String dataSource) throws java.text.ParseException, Exception {
		
		// check if the given dataSource is a valid one.
		String ValidDataSources = xpathClient.firstValueOf("//valid_datasources");
		
		if(ValidDataSources == null) {
			String err = "ServerQeryConfig.xml does not contain element <valid_datasources>.";
			throw new ConfigException (err);
		}
		else {
		  String [] validDataSourceList = splitOnComma(ValidDataSources);

		  ArrayList validDataSourceArray = new ArrayList(java.util.Arrays.asList(validDataSourceList));

		  // Exact match against one configured entry, so a comma list of sources is rejected.
		  if (!validDataSourceArray.contains(dataSource)) {
			  throw new java.text.ParseException("Data source '" + dataSource +
  	  	                   "' is not a valid one. Please choose a *single* data source from '" + ValidDataSources + "'.", 0);
		  }
		  else {
			 givenDataSource = dataSource;
		  }
		  
		}
	}
	
	/*
	 *   parse query string
	 *   query string: [subexp1] & [subexp2] & ....
	 *         subexp:  Lh [search operator] Rh
	 */
	private void parseQryString(String queryString) throws java.text.ParseException, Exception {
		
		// An empty query leaves queryElements null; setDataTypeHash then skips search types.
		if(queryString.equals("")) {
			return;
		}

		queryElements = new ArrayList();
			
	    // split query string into expressions on each "&" 
		String[] subQueryList = sUtil.split(queryString, "\\s+&\\s+");

	    for(int i=0; i<subQueryList.length; i++) {
	    		String[] expElm = parseSubQryString(subQueryList[i]);
	    		queryElements.add(expElm);
	    }
		
	}
	
	/*
	 *   parse a query expression separated by "&"
	 *   
	 */
	private String[] parseSubQryString(String exp) throws java.text.ParseException, Exception {
		
		String[] expElm = new String[3];

		if(!queryPattern.match(exp)) {
			throw new java.text.ParseException("Query '" + exp
					+"' is not formed correctly! Supported operators are: " + validOperators, 0);
		}
		
		// left hand side
		String Lh = queryPattern.getParen(1).trim();
		// operator
		String Op = queryPattern.getParen(2).trim();
		// right hand side
		String Rh = queryPattern.getParen(3).trim();
			
		//find index for "standard" if not found, this query expression is custom data related.
		
        Lh = parseLh(Lh);

        expElm[0] = Lh;

        expElm[1] = Op;

        expElm[2] = Rh;

        //flag customeDataQueried if custom data are used in this query string
        if(givenDataSource.equals("var") && !customDataQueried && !Lh.startsWith("standard.")) {
        		customDataQueried = true;
        }

	    return expElm;	  
	}
	
	private String parseLh(String Lh) throws Exception {
		
        // Lh is already trimmed, so a space can never be at index 0.
        if(Lh.endsWith(".") || Lh.endsWith("*") || Lh.indexOf(" ") > 0) {
        	throw new java.text.ParseException("'" + Lh + "' should not end with '*' or '.', " +
        			"and should not contain spaces.", 0);
        }
        return Lh;
    }
	
	/*
	 *  parse items to be returned
	 */
	private void parseReturnedItems(String returnItems) throws java.text.ParseException, Exception {

		if(returnItems == null || returnItems.equals("")) {
			throw new java.text.ParseException("Please specify the data items to be returned from the query." , 0);
		}
		else if(returnItems.toLowerCase().startsWith("distinct ")) {
			distinctUsed = true;
			// Drops 'distinct ' (9 chars).
			returnItems = returnItems.substring(9).trim();
		}
		
		if(!aggregatePattern.match(returnItems)) {		
				resultFields = parseItems(returnItems);
		}
		else {		
			// 'distinct' before an aggregate is not accepted; it must sit inside the parentheses.
			if(distinctUsed) {
				throw new java.text.ParseException("Wrong syntax. Supported queries: count(distinct ...), max(distinct ...), etc." , 0);
			}
			else if (splitOnComma(returnItems).length > 1) {
				throw new java.text.ParseException("Too many fields in the query result, or in the aggregate function, or in the groupby operation. \n" +
						"When an aggregate function is used, multiple fields are not supported.",0);
			}
			
			aggregateUsed = true;
			            
            aggregateFunction = aggregatePattern.getParen(1).toLowerCase();
			String aggregateExp = aggregatePattern.getParen(2).trim();
			
			int aggregateExpStart = aggregatePattern.getParenStart(2);
			int aggregateExpEnd = aggregatePattern.getParenEnd(2);
			
			// aggregatePattern is not anchored, so 'xcount(a)' also matches. The function name
			// must open the string and match the lowercased name, so 'COUNT(a)' fails here as
			// well.
			if(!returnItems.startsWith(aggregateFunction)) {
				throw new java.text.ParseException("Cannot recognise '"+ returnItems.substring(0, aggregateExpEnd + 1) + "'." , 0);
			}
			
			// Everything after the closing ')', e.g. ' groupby standard.ID' for 'count(*) groupby
			// standard.ID'. The leading space is required, the keyword is matched
			// case-sensitively, and +9 skips ' groupby '.
			String remainExp = returnItems.substring(aggregateExpEnd + 1);
			int groupbyPos = remainExp.indexOf(" groupby ");
			
			if(groupbyPos >= 0) {
				groupbyUsed = true;
				groupbyField = remainExp.substring(groupbyPos + 9).trim();
				checkGroupbyFieldSyntax();
			}
			
			String remainItems = null;
			if(aggregateExp.toLowerCase().startsWith("distinct ")) {
				distinctAggregateUsed = true;
				// Adding 9 skips 'distinct ' (9 chars) in the untrimmed text. For 'count(distinct
				// standard.ID)' group 2 starts at 6, so the field is read from index 15 up to the
				// ')'.
				remainItems = returnItems.substring(aggregateExpStart + 9, aggregateExpEnd).trim();
				if(remainItems.equals("*")) {
					throw new java.text.ParseException("Error: 'distinct' cannot be applied on *." , 0);
				}
			}
			else {
				remainItems = returnItems.substring(aggregateExpStart, aggregateExpEnd).trim();
			}
			
			if(remainItems.equals("standard.*")) {
				throw new java.text.ParseException("'standard.*' contains multiple fields - please specify only one field for '" +aggregateFunction+
				"'. E.g. count(standard.ID).", 0);
			}
			
			if(!aggregateFunction.equals("count") && remainItems.equals("*")) {
				throw new java.text.ParseException("Aggregate function '" + aggregateFunction + "' cannot be applied on '*'" , 0);
			}
			
			// Still holds any str()/num() wrapper until setDataTypeHash strips it.
			aggregatedField = remainItems; // may include str() or num()
				
			//flag customeDataQueried if custom data are queried in this query string

     	    if(givenDataSource.equals("var") && !customDataQueried ) {
     		   if(!aggregatedField.equals("*") && !aggregatedField.startsWith("standard.")) {
     		      customDataQueried = true;
     		   }  
     		   else if(groupbyField !=null && !groupbyField.startsWith("standard.")){
     		      customDataQueried = true;
     		   }
     	    }
		}
	}
	
	/*
	 *  parse a single field
	 */
	private ArrayList parseItems(String items) throws java.text.ParseException, Exception {
		items = items.trim();

		String [] itemList = splitOnComma(items);

		ArrayList itemArray = new ArrayList();
		
		for(int i=0; i<itemList.length; i++) {
			// '*' expands to the configured default list and always counts as custom data, so a
			// 'var' source is kept.
			if(itemList[i].equals("*")) {
				String[] defaultList = findDefaultSelectList(givenDataSource);
				customDataQueried = true;
				defaultResultFields = true;
				addToArray(itemArray, defaultList);
			}
			else if (itemList[i].equals("standard.*")) {
				String[] defaultStdList = findDefaultStandardMetadataList(givenDataSource);
				addToArray(itemArray, defaultStdList);
			}
			else {
				String item = itemList[i];
				
				// Type wrappers are accepted only in aggregates and orderby, never in the plain
				// result list.
				if(givenDataTypePattern.match(item)) {
					String type = givenDataTypePattern.getParen(1);
					String field = givenDataTypePattern.getParen(2).trim();
					throw new java.text.ParseException("Error in the query result field '" + item +
							"': please do not use '" + type +  "()' to wrap the field '" + field + "'. ", 0);				
				}
	
				checkItemSyntax(item);
				
				//flag customeDataQueried if custom data are queried in this query string
				if(givenDataSource.equals("var") && !customDataQueried && !item.startsWith("standard.")) {
					customDataQueried = true;
				}
			
				addToArray(itemArray, item);
			}	
		}
		
		return itemArray;
	}
	
	
	private void checkGroupbyFieldSyntax() throws java.text.ParseException, Exception {
		
		if(groupbyField.indexOf("*") >= 0) {
			throw new java.text.ParseException("Grouby field cannot contain '*'" , 0);
		}
		else if(splitOnComma(groupbyField).length > 1) {
			throw new java.text.ParseException("Multiple grouby fields not supported.", 0);
		}
		else if(givenDataTypePattern.match(groupbyField)) {
			throw new java.text.ParseException("Do not use num() or str() on the grouby field.", 0);
		}
		
		checkItemSyntax(groupbyField);
		
		//flag customeDataQueried if custom data are queried in this query string
		if(givenDataSource.equals("var") && !customDataQueried && !groupbyField.startsWith("standard.")) {
			customDataQueried = true;
		}
	}
	
	/*
	 *   parse orderby clause
	 *   orderby clause format: orderby [...], [...], ...
	 */
	private void parseOrderbyClause(String orderbyClause) throws java.text.ParseException, Exception {
		if(orderbyClause == null || orderbyClause.equals("")) {
			return;
		}
		else if(!orderbyPattern.match(orderbyClause)) {
			throw new java.text.ParseException("'" + orderbyClause + 
				"' is not formed properly. Remember to use the key word 'orderby'. (Example: 'orderby standard.archiveDate desc', or 'orderby str(x.y)' )" , 0);
		}
		
		orderbyUsed = true;
		
		orderbyItems = new ArrayList();
		orderbyItemsDataType = new HashMap();
		orderbyHints = new HashMap();

		String orderbyExp = orderbyPattern.getParen(1).trim();
		
		String[] orderbyElements = splitOnComma(orderbyExp);
				
		for(int i=0; i<orderbyElements.length; i++) {
			String orderbyItem = orderbyElements[i];
			checkOrderbyItemSyntax(orderbyItem);
		}
        
		if(distinctUsed) {
			// distinctUsed is only set on the non-aggregate path, so resultFields is filled here.
			if(orderbyItems.size() > 1 || resultFields.size() > 1) {
				throw new java.text.ParseException("Distinct + orderby operations on multiple fields are not supported.", 0);
			}

			String orderbyField = orderbyItems.get(0).toString();
			String resultField = resultFields.get(0).toString();
			if(!orderbyField.equals(resultField)) {
				throw new java.text.ParseException(
						"When distinct + orderby are used together, the oderby field should be the same as the result field '" + resultField + "'.", 0);
			}
		}
	}
	

	/*
	 *  find the default selectList corresponding to the given data source
	 *  in the query parser config file 
	 */ 
	private String [] findDefaultSelectList(String dataSource) throws ConfigException, Exception {
		
		String defaultSelString = xpathClient.firstValueOf("/*/default_selectlist/"+dataSource);
		
		if(defaultSelString == null) {
			String err = "ServerQeryConfig.xml does not contain element <default_selectlist>, or its child element <" + dataSource + ">.";
			throw new ConfigException (err);
		}
		String [] defaultSelList = splitOnComma(defaultSelString);
		
		return defaultSelList;
	}
	
	/*
	 *  find the definition of standard metadata from the query parser config file
	 *  
	 *  - X.* : returns a EMPTY string or a list of string.
	 */
	private String [] findDefaultStandardMetadataList(String dataSource) throws ConfigException, Exception {
		
		String defaultSelString = xpathClient.firstValueOf("/*/default_standard_metadata/"+ dataSource);
		
		if(defaultSelString == null) {
			String err = "ServerQeryConfig.xml does not contain element <default_standard_metadata>, or its child element <" + dataSource + ">.";
			throw new ConfigException (err);
		}
		
		String [] defaultSelList = splitOnComma(defaultSelString);
		
		return defaultSelList;
	}
	
	
	/*
	 *  find the data types of the given field:
	 *  
	 *  - only allows public standard metadata and standard metadata specifically defined for the given data source
	 *  - STR, NUMBER, DATE, and unknown are the possible values for the result data type. 
	 *  - the unknown type is the data type for custom data - users should provide the data type info directly
	 *    in the query using str() or num(). 
	 *  
	 *  
	 *  NOTE: NUMBER, DATE, etc are oracle data types
	 */
	private String findColumnType(String exp) throws Exception {
		
		String result = null;
		
		boolean standardMeta = false;
		
		if(exp.startsWith("standard.")) {
			standardMeta = true;
		}
		
		String tag =  givenDataSource + "." + exp;
				
		try {
			result = xpathClient.firstValueOf("/*/column_types/" + tag);			
			if (result == null) {
				if(standardMeta) {
					throw new java.text.ParseException("Standard metadata '" + exp + "' is not defined for data source '" +
							                           givenDataSource +
							   "'.\n For information on the supported metadata, please read the Help Section of gd_query function.", 0);
				}
				else {
					result = "unknown";
				}
			}
			
		}
		catch (Exception e) {
             // if queried standard :metadata is not found and its data type is not defined
             // throw out the exception 	
			if(standardMeta) {
				throw new java.text.ParseException("Standard metadata '" + exp + "' is not defined for data source '" +
						                           givenDataSource +
						   "'.\n For information on the supported metadata, please read the Help Section of gd_query function.", 0);
			}
			else {
				result = "unknown";
			}
		}
		return result;
	}
	
	/*
	 *  check if the given field name meets the requirements. 
	 *  For example, the name cannot contain space, and must be seperated with '.'
	 *
	 */
	private void checkItemSyntax(String item) throws java.text.ParseException, Exception {
		String[] elm = sUtil.split(item, "\\.");
		
		for(int i=0; i<elm.length; i++) {
			if(!fieldPattern.match(elm[i])) {
				throw new java.text.ParseException("Possible syntax error in '" + item + "'. " +
						"(NB: Accepted charcters in a field are alphanumeric plus '.' and _'. )", 0);
			}

		}
	}
	

	/*
	 *   check the syntax for orderby item:
	 *   the syntax:  'orderby [item]'
	 *   
	 */
	private void checkOrderbyItemSyntax(String item) throws java.text.ParseException, Exception {
				
		String orderbyHint = ""; 
		
		String[] typeAndField = null;
		
		String type = null;
		String field = null;
		
		// ' desc' (5 chars) maps to an Oracle hint with nulls last; ' asc' (4 chars) or no suffix
		// gives an empty hint.
		if(item.toLowerCase().endsWith(" desc")) {
		        orderbyHint = " DESC NULLS LAST";
			item = item.substring(0, item.length()-5).trim();
		}
		else if(item.toLowerCase().endsWith(" asc")) {
			item = item.substring(0, item.length()-4).trim();
		}
		
		// for the cases: count(), max(), min(), avg, sum()
		if(aggregatePattern.match(item)) {
			
            String aggFunction = aggregatePattern.getParen(1).toLowerCase();
			String exp = aggregatePattern.getParen(2).trim();
			
			String datatypeRequired = "no";
			
			// Only max/min orderby needs str()/num() on custom fields; other aggregates accept
			// them untyped.
			if(aggFunction.equals("max") || aggFunction.equals("min")) {
				datatypeRequired = "yes";
			}

			try {  		
				typeAndField = getFieldAndType(datatypeRequired, exp);
			}
			catch (java.text.ParseException e) {
				throw new java.text.ParseException("Error in orderby '" + item + "'. " + e.getMessage(), 0);
			}
			
			type = typeAndField[0];
			field = typeAndField[1];
						
			if(field.equals("*")) {
				if(!aggFunction.equals("count")) {
					throw new java.text.ParseException("orderby '" + item + "' is not specified correctly. '*' is not acceptable here. ", 0);					
				}
				else {
					// count(*) gets a hint but no data type entry.
					orderbyItems.add("count(*)");
					
					addToHash(orderbyHints, "count(*)", orderbyHint);

					return;
				}
			}
					      
			checkItemSyntax(field);

			String orderbyField = aggFunction + "(" + field + ")";

			orderbyItems.add(orderbyField);					

			addToDataTypeHash(orderbyItemsDataType, orderbyField, type);

			addToHash(orderbyHints, orderbyField, orderbyHint);

			//flag customeDataQueried if custom data are queried in this query string
			if(givenDataSource.equals("var") && !customDataQueried) {
				if(item.indexOf("standard.") < 0) {
					customDataQueried = true;
				}
			}
		    return;
		}
		else if (groupbyUsed) {
			// Substring test: any item containing the groupby field passes, e.g. str(x.y) when
			// grouping by x.y.
			if(item.indexOf(groupbyField) < 0) {
				throw new java.text.ParseException("Field (" + item + ") specified in the orderby clause " +
						"should be either the same as the one specified in the " +
					 	"groupby field (" + groupbyField + "), or an aggregate function.", 0);
			}
		}
		
		try{
			// Plain orderby fields must carry a type: custom data needs str() or num().
			typeAndField = getFieldAndType("yes", item);
		}
		catch (java.text.ParseException e) {
			throw new java.text.ParseException("Error in orderby. " + e.getMessage(), 0);
		}
		
		type = typeAndField[0];
		field = typeAndField[1];
		
		if(field.equals("*")) {
			throw new java.text.ParseException(item + " is not allowed." , 0);
		}
		
        checkItemSyntax(field);
		
		String orderbyField = field;
		
		orderbyItems.add(orderbyField);
		
		addToDataTypeHash(orderbyItemsDataType, orderbyField, type);

		addToHash(orderbyHints, orderbyField, orderbyHint);
		
		//flag customeDataQueried if custom data are queried in this query string
		if(givenDataSource.equals("var") && !customDataQueried) {
			if(item.indexOf("standard.") < 0) {
				customDataQueried = true;
			}
		}
	}
	
	/*
	 * split a string on comma, which can be accompanied with spaces
	 * 
	 */
	private String[] splitOnComma(String s) throws RESyntaxException{
	  
		return sUtil.split(s, "\\s*,\\s*");
	}
	/*
	 * check if two arrays are the same
	 */
	private boolean sameArray(ArrayList arrayA, ArrayList arrayB) {
		
		if(arrayA.size() != arrayB.size()) {
			return false;
		}
		else {
			for(int i=0; i<arrayA.size(); i++) {
				if(!arrayA.get(i).toString().equals(arrayB.get(i).toString())) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/*
	 *  insert a string and its splits into an array
	 */ 
	private void addToArray(ArrayList array, String str) throws Exception{
	
		String [] elmList = sUtil.split(str, "\\s*,\\s*");
		
		for(int i=0; i<elmList.length; i++) {
			if(!array.contains(elmList[i])) {
				array.add(elmList[i]);
			}
		}
	}
	
	/*
	 *  insert a string[] into an array
	 */ 
	private void addToArray(ArrayList array, String[] elmList) throws Exception{
	
		for(int i=0; i<elmList.length; i++) {
			if(!array.contains(elmList[i])) {
				array.add(elmList[i]);
			}
		}
	}
	

	/*
	 *  set up data types for each field (including wildcard: *, standard.*, etc) used in the query
	 */
	private void setDataTypeHash() throws Exception{
		
		// set up the data type for each field used in the query expression
		if(queryElements != null) {

			searchFieldsDataType = new HashMap();

			for(int i=0; i<queryElements.size(); i++) {

				String item = ((String[])queryElements.get(i))[0];

				String[] typeAndField = getFieldAndType("no", item);

				String type = typeAndField[0];
				String field = typeAndField[1];
  
				// Keyed by the whole left-hand side. With type "no" a wrapper throws, so item and
				// field are the same text.
				addToDataTypeHash(searchFieldsDataType, item, type);  // hash key : item instead of field.
			}
		}

		// set up the data type for each field used in the select list
		if(resultFields != null) {
			resultFieldsDataType = new HashMap();

			for(int i=0; i<resultFields.size(); i++) {
				String item = resultFields.get(i).toString();
				addToDataTypeHash(resultFieldsDataType, item);
			}
		}
		
		// set up the data type for field used in the aggregate expression (e.g. max(str(x)))
		if(aggregatedField != null) {
			
			String typeRequired = "no";
			boolean maxANDmin = false;
			
			String type = null;
			String field = null;
			
			if(aggregateFunction.equals("min") || aggregateFunction.equals("max")) {
				typeRequired = "optional";
				maxANDmin = true;
			}

			try{
				String[] typeAndField = getFieldAndType(typeRequired, aggregatedField);
				type = typeAndField[0];
				field = typeAndField[1];
				
				aggregatedFieldDataType = new HashMap();

				// Custom fields in max/min without str() or num() are compared as numbers.
				if(maxANDmin && type.equals("unknown")) {
					type = "num_type";
				}
				addToDataTypeHash(aggregatedFieldDataType, field, type);
				
				// The type wrapper is stripped here, so aggregatedField is the bare field from now
				// on.
				aggregatedField = field;
			}
			catch (java.text.ParseException e) {
				throw new java.text.ParseException("Error in the query result field '" +	aggregateFunction + "(" + aggregatedField + ")'. " + e.getMessage(), 0);
			}

			// sum and avg accept only NUMBER columns or custom data. With type "no", str() or
			// num() has already been refused by getFieldAndType.
			if((aggregateFunction.equals("sum") || aggregateFunction.equals("avg")) && 
					!type.equals("NUMBER") && !type.equals("unknown")) {
					throw new java.text.ParseException("Cannot apply '" + aggregateFunction + "' on '"+field+"'.", 0);	
			}
		}

		if(groupbyField != null) {
			groupbyFieldDataType = new HashMap();
			addToDataTypeHash(groupbyFieldDataType, groupbyField);
		}
		
		// Orderby types were resolved during parsing under 'var'. After the switch they are looked
		// up again under 'varmeta'. With no custom data, every orderby field is standard metadata,
		// which cannot carry str() or num(), so overwriting loses no given type.
		if(orderbyItems != null && dataSourceChanged) {
			for(int i=0; i<orderbyItems.size(); i++) {
				String item = orderbyItems.get(i).toString();
				
				updateDataTypeHash(orderbyItemsDataType, item);				
			}
		}
	}
	
	/*
	 *  add item to data type hash : key item, and value data type
	 */
	private void addToDataTypeHash(HashMap hash, String item) throws Exception{
		
		if(! hash.containsKey(item)) {
			String dataType = findColumnType(item);
			hash.put(item, dataType);
		}
	}

	/*
	 *  add item to data type hash : key item, and value given data type
	 *  
	 *  NB: if the key exists, then check if its original value is the same as the given data type
	 */
	private void addToDataTypeHash(HashMap hash, String item, String givenDataType) throws Exception{
		
		if(! hash.containsKey(item)) {
			hash.put(item, givenDataType);
		}
		else if(!hash.get(item).toString().equals(givenDataType)) {
			// Same key with two types, e.g. orderby 'max(str(a)), max(num(a))', gives str_type and
			// num_type for 'max(a)' and is rejected.
			throw new java.text.ParseException("Data type conflict in: '" + item + "'."	, 0);
		}
	}


	/*
	 *  add to hash : key is the item
	 */
	private void addToHash(HashMap hash, String key, String value) throws Exception{
	
		if(! hash.containsKey(key)) {
			// Only the first hint is kept when an orderby item repeats.
			hash.put(key, value);
		}
	}
	
	/*
	 * update data type hash (orderbyItemsDataType)
	 */
	private void updateDataTypeHash(HashMap hash, String item) throws Exception {
		
		String dataType = null;
		
		// Aggregates are typed by their inner field; count(*) keeps no entry.
		if(aggregatePattern.match(item)) {
			
			String aggField = aggregatePattern.getParen(2);
			
			if(aggField.equals("*")) {
				return;
			}
			else {
				dataType = findColumnType(aggField);
			}
		}
		else {
			dataType = findColumnType(item);
		}
	
		hash.put(item, dataType);
	}
	
	
	/*
	 *  get both the data type and the field
	 */
	private String[] getFieldAndType(String datatypeRequired, String exp) throws java.text.ParseException, Exception {
		
		String[] result = new String[2];
		
		// Rules for datatypeRequired: "no" forbids str()/num(), "optional" allows custom data
		// without one, "yes" demands one for custom data. Wrappers are never allowed on '*' or on
		// standard metadata.
		if(givenDataTypePattern.match(exp)) {
			
			String type = givenDataTypePattern.getParen(1);
			String field = givenDataTypePattern.getParen(2).trim();

			if(field.equals("*")) {
				throw new java.text.ParseException("Do not use '"+ type + "()' on '*'." , 0);		
			}
			else if(!findColumnType(field).equals("unknown")) {
				throw new java.text.ParseException("Do not use '"+ type + "()' on the standard metadata '" + field + "'." , 0);							
			}
			else if(datatypeRequired.equals("no")) {
				throw new java.text.ParseException("Use num() or str() only on 'max' and 'min' aggregation field." , 0);
			}
			
			checkItemSyntax(field);
			
			if(type.equals("num")) {
				result[0] = "num_type";
			}
			else {
				result[0] = "str_type";
			}			
			result[1] = field;
			return result;
		}
		
		if(exp.equals("*")) {
			result[0] = "unknown";
			result[1] = "*";
			return result;
		}
		
		String type = findColumnType(exp);
		
		// Only custom data reaches here as "unknown"; "*" was returned above.
		if(type.equals("unknown") && datatypeRequired.equals("yes")) {
			throw new java.text.ParseException("Please use num() or str() to provide the data type information for the custom data '"
					                           + exp + "'.", 0);
		}
		checkItemSyntax(exp);
		result[0] = type;
		result[1] = exp;
		
		return result;
	}

	protected String getDataSource() {
		return givenDataSource;
	}
	
	protected ArrayList getQueryElements() {
		return queryElements;
	}

	protected ArrayList getResultFields() {
		return resultFields;
	}
	protected String getAggregateFunction() {
		return aggregateFunction;
	}
	protected String getAggregatedField() {
		return aggregatedField;
	}

	protected boolean getAggregateUsed() {
		return aggregateUsed;
	}	

	protected String getGroupbyField() {
		return groupbyField;
	}
	
	protected boolean getGroupByFlag() {
		return groupbyUsed;
	}
	
	protected ArrayList getOrderbyItems() {
		return orderbyItems;
	}
    
	protected boolean getOrderbyFlag() {
		return orderbyUsed;
	}

	protected HashMap getOrderbyHints() {
		return orderbyHints;
	}
	
	protected boolean getDistinctUsed() {
		return distinctUsed;
	}
	
	protected boolean getDistinctAggregateUsed() {
		return distinctAggregateUsed;
	}
	
	protected boolean getDefaultResultFieldsFlag() {
		return defaultResultFields;
	}

	protected GdXpathClient getXpathClient() {
		return xpathClient;
	}

	protected HashMap getResultFieldsDataType() {
		return resultFieldsDataType;
	}
	protected HashMap getSearchFieldsDataType() {
		return searchFieldsDataType;
	}
	
	protected HashMap getOrderbyItemsDataType() {
		return orderbyItemsDataType;
	}
	
	protected HashMap getAggregatedFieldDataType() {
		return aggregatedFieldDataType;
	}
	
	protected HashMap getGroupbyFieldDataType() {
		return groupbyFieldDataType;
	}	
}
