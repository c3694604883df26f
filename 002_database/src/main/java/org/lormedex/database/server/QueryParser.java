package org.lormedex.database.server;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.GdXpathClient;
import org.lormedex.database.util.Reporter;
import org.lormedex.database.util.StringUtility;

public class QueryParser 
{
	private Reporter rep;
	private StringUtility sUtil;
	
	//    The query is broken down to the following elements:
	//       - a list of for each query element :
	//           queryElements[{Lh, Operator, Rh}...]
	//         where:
	//           Lh       query left hand, e.g. authorID, coordinates
	//           Operator e.g. =, !=, like, in, ...
	//           Rh       query right hand values, e.g. "me", subquery
	//       resultList[]  a list of required output elements
	private ArrayList queryElements;
	private ArrayList resultFields;
	//       - a list of orderby items
	private ArrayList orderbyItems;
	//       - name of aggregate function, if any
	private String aggregateFunction;
	//       - name of the aggregated field
	private String aggregatedField;
	//       - name of the group by field
	private String groupbyField;
	//       - flags indicating special operations
	private boolean aggregateUsed = false;
	private boolean distinctUsed = false;
	private boolean distinctAggregateUsed = false;
	private boolean groupbyUsed = false;
	private boolean orderbyUsed = false;
	private boolean defaultResultFields;
	//  The following objects are used to find the actual data types of fields in the search criteria.
	//       - xpathClient using config file 'QueryParserConfig.xml'
	private GdXpathClient xpathClient;
	//       - given data source
	private String givenDataSource;
	//       - database version
	private String oracleDBVersion;
	//       - currently connected user
	private String currentUserID;
	//       - column for data ID, used in authorisation
	private String _dataIDColumn;
	//       - column for XMLType data type
	private String xmlColName;
	//       - XML doc root element
	private String xmlDocRoot;
	//       - XPath root element
	private String xpathRoot;
	//  The above elements are used to create SQL statements
	//       - name of the data source table 
	private String _dataSourceTableName;
	//       - flag indicating whether to limit the results set
	private boolean limitedResultsFlag = false;
	//       - number to limit the total number of results returned
	private int limitedResultsTotal;
	//       - ordinal number of the result to be returned
	private int limitedResultOrdinal;
	//       - list of tables involved in the from clause
	private ArrayList sqlFromArray;
	//       - sql strings
	private String _sqlSelectStr;
	private String _sqlFromStr;
	private String _sqlWhereStr;
	private String _sqlOrderBy;
	private String _sqlGroupBy;
	//       - additional string used in orderby when 'distinct' is specified
	private String distinctOrderbyField;
	
	// The following data structures are used to compose XML output.
	//       - data types of the fields used in the query
	private HashMap resultFieldsDataType;
	private HashMap searchFieldsDataType;
	private HashMap orderbyItemsDataType;
	private HashMap aggregatedFieldDataType;
	private HashMap groupbyFieldDataType;
	//       - hash maps for use in orderby and group by clauses
	private HashMap orderbyHints;
	//       - list of XML tag names
	private ArrayList xmlTagArray = new ArrayList();
	//       - list of XML value datatypes
	private ArrayList xmlValueTypeArray = new ArrayList();
	//       - 'join' items of the result fields and their SQL expressions
	private ArrayList returnItemsJoinArray;
	private ArrayList returnItemsJoinSQLArray;
	
	// Special flags
	//       - flag indicating whether to query over user's own data
	private boolean queryOwnData = false;
	//       - flag indicating whether 'JOIN' items exist in result fields
	private boolean joinItemsExist = false;
	//       - flag indicating whether std.metadata is queried
	private boolean standardMetadataQueried = false;
    //       - flag indicating whether a monitoring type of data source is queried
	private boolean queryMonitoredData = false;
	//       - flag indicating whether 'userID' is queried
	private boolean userIDqueried = false;
	//       - flag indicating whether 'jobIndex = max' is queried
	private boolean jobIndexMaxQueried = false;
	// Flag indicating whether to query deleted data
	private boolean queryDeletedData = false;
	// Constants
	private static final String StandardDataParentTag = "standard";
	private static final String JobMonitorView = "JobMonitorView";
	
	//       - constructor
	public QueryParser( String certificateSubject, String oracleDBVersion,
			            String queryString, String dataSource,
			            String returnedItems, String orderbyClause, String resultsLimit )
			throws ConfigException, ParseException, Exception
	{
		rep = new Reporter(false, "<<QueryParser>> ");
		sUtil = new StringUtility();
        
		QuerySyntaxCheck p = new QuerySyntaxCheck( queryString, dataSource, 
												   returnedItems, orderbyClause );

        xpathClient  = p.getXpathClient();
        givenDataSource = p.getDataSource();
        queryElements = p.getQueryElements();
        resultFields  = p.getResultFields();
        distinctUsed  = p.getDistinctUsed();
        distinctAggregateUsed = p.getDistinctAggregateUsed();
        aggregateUsed = p.getAggregateUsed();
        aggregateFunction = p.getAggregateFunction();
        aggregatedField = p.getAggregatedField();
        groupbyUsed = p.getGroupByFlag();
        groupbyField = p.getGroupbyField();
        orderbyUsed = p.getOrderbyFlag();
        orderbyItems = p.getOrderbyItems();
        orderbyHints = p.getOrderbyHints();
        defaultResultFields = p.getDefaultResultFieldsFlag();
        // the following data types will be useful in 'getSQLStatement'
        resultFieldsDataType = p.getResultFieldsDataType();
        searchFieldsDataType = p.getSearchFieldsDataType();
        aggregatedFieldDataType = p.getAggregatedFieldDataType();
        groupbyFieldDataType = p.getGroupbyFieldDataType();
        orderbyItemsDataType = p.getOrderbyItemsDataType();
        
        // check the given data source
        if( givenDataSource.equals( "monitor" ) )
            queryMonitoredData = true;
        
        //Configure the necessities when creating the SQL statement.
        setCurrentUserID( certificateSubject );
        setOracleVersion( oracleDBVersion );
        setDataIDColumn();
        setXmlDocRoot();
        setXPathRoot();
        setXMLColumnName();
        setQueryHints();
        checkJoinItemExistance();
        setResultLimit( resultsLimit );
        
        _dataSourceTableName = findTableName( givenDataSource );
        sqlFromArray = new ArrayList();
        addToArray( sqlFromArray, _dataSourceTableName );
	}
	
	// Create an sql statement to be used by an XML database query
	//   This is the actual method called by outside objects
	public String createSQLStatement() throws Exception
	{
		String result = null;
		
		if( queryMonitoredData ) {
		    addQueryOwnData();
		}
		
		if( aggregateUsed )
			return createSQLStatement_forAggregate();
		else if( distinctUsed )
			return createSQLStatement_forDistinct();
		else
			return createSQLStatement_forGeneralCases();
	}
	
	// create sql statements for all queries except for the following listed separately
	private String createSQLStatement_forGeneralCases() 
			throws ParseException, Exception
	{
	    //parse query elements in 'queryElements'
	    _sqlWhereStr  = parseQueryElementList();
		//parse query elements in 'resultFields'
		String resultFieldsParsed = parseResultFields();
        //add in xml select syntax
		_sqlSelectStr = resultFieldsParsed + ".getClobVal()";
		// Note: currently the XML type represents a Clob object
		
		//parse order by items
		_sqlOrderBy   = parseOrderByItems();
		
		return getSQLStatement();
	}
	
	// create sql statements when an aggregate query is given
	private String createSQLStatement_forAggregate() 
			throws Exception
	{
		// note: at the moment, only 'count' is allowed on a JOIN operation
		if( findColumnType(
		             aggregatedFieldDataType, aggregatedField ).equals( "JOIN" )
		) {
		    if( isIDJoin( aggregatedField ) && aggregateFunction.equals("count" ) )
		        return createSQLStatement_forCountInvolvingJoin();
		    
		    throw new ParseException( "Cannot apply '" + aggregateFunction
		            + "' on '" + aggregatedField + "'", 0 );
		}
		
        //parse query elements in 'queryElements'
        _sqlWhereStr  = parseQueryElementList();
		// parse aggregate function
		parseAggregateFunction();
		//set select string
		_sqlSelectStr = _sqlSelectStr + ".getClobVal()";
		// Note: currently the XML type represents a Clob object
		
		//parse order by items
		_sqlOrderBy = parseOrderByItems();
		
		return getSQLStatement();
	}
	
	// Create a special sql statement when a 'count' operation on a field involving 'join' is given
	//   The search criteria are applied in an inline view, which is then left joined.
	//   Example:
	//   SELECT XMLElement("data", XMLElement("standard", 
	//             XMLConcat(
	//                XMLElement("count", XMLAttributes('double' as "type"), count(dg.ID)), 
	//                XMLElement("ID", v.ID))))
	//   FROM
	//   (SELECT ID FROM DGMetadata WHERE (userID = '...')) v LEFT JOIN 
	//   (SELECT ID, DatagroupID FROM DataGroup) dg ON (v.ID = dg.DatagroupID)
	//   GROUP BY v.ID
	//   ORDER BY count(dg.ID) DESC NULLS LAST
	private String createSQLStatement_forCountInvolvingJoin() 
	        throws Exception
	{
	    String elm = givenDataSource + "." + aggregatedField;

	    // get sql expression used on the count field
	    String sqlCountField = xpathClient.firstValueOf(
                "//aggregate_count/" + elm + "/field" );
	    // get left join clause
	    String leftJoinClause = xpathClient.firstValueOf(
                "//aggregate_count/" + elm + "/join" );
	    
	    if( sqlCountField == null )
	        throw new ParseException( "Cannot apply '" + aggregateFunction
	            + "' on '" + aggregatedField + "'", 0 );
	    
	    //parse query elements in 'queryElements'
	    _sqlWhereStr  = parseQueryElementList();
	    
	    distinctUsed = false;
	    
	    // groupby is not allowed, unless the groupby field is standard.ID
	    if( groupbyUsed && !groupbyField.equals( "standard.ID" ) )
	        throw new ParseException( "groupby on '" + groupbyField 
	                + "' when 'count(" + aggregatedField + ")' is not supported. \n"
	                + "The only supported groupby in this case is on 'standard.ID' "
	                + "which is the default and therefore does not need to be specified.", 0 );
	    // substitute it to the inline view
	    String inlineView = "SELECT " + _dataIDColumn + " "
	        + "FROM " + getSQLFromString() + " "
	        + "WHERE " + getSQLWhereClause();  
	    
	    // 'select' string:
	    String sel = "SELECT XMLElement(\"" + xmlDocRoot + "\", "
	        + "XMLElement(\"" + StandardDataParentTag + "\", "
	        + "XMLConcat("
	        + "XMLElement(\"" + aggregateFunction + "\", "
	        + "XMLAttributes('double' as \"type\"), "
	        + aggregateFunction + "(" + sqlCountField + ")), "
	        + "XMLElement(\"ID\", v.ID))"
	        + ")).getClobVal()"; 
	    
	    // 'from' string:
	    String from = "FROM (" + inlineView + ") " + leftJoinClause;
	    
	    // 'groupby' string:
	    String groupby = "GROUP BY v.ID";
	    
	    // 'orderby' string:
	    String orderby = null;
	    
	    if( orderbyUsed ) {
	        if( orderbyItems.size() > 1 )
	            throw new ParseException( "orderby is only supported on 'count("
	                    + aggregatedField + ")'.", 0 );
	        
	        String orderbyStr = orderbyItems.get(0).toString();
	        if( !orderbyStr.startsWith("count") || orderbyStr.indexOf( aggregatedField) < 0 )
	            throw new ParseException( "orderby '" + orderbyStr
	                    + "' is not correct. The only supported orderby field is 'count("
	                    + aggregatedField + ")'.", 0 );
	        
	        orderby = "ORDER BY " + aggregateFunction + "(" + sqlCountField 
	            + ")" + orderbyHints.get( orderbyStr ).toString();
	    } else
	        orderby = "ORDER BY " + aggregateFunction + "(" + sqlCountField 
                      + ") DESC NULLS LAST";
	    
	    String result = sel + "\n" + from + "\n" + groupby + "\n" + orderby;
	    
	    if( limitedResultsFlag && limitedResultsTotal > 0 )
            return getLimitedResultsTotal( result );
        else if( limitedResultsFlag && limitedResultOrdinal > 0 )
            throw new ParseException("This type of query is not supported.", 0 );
	    
	    rep.report("SQL ...\n" + result);
	    return result;
	}
	
	// create SQL statements when a 'distinct' operation is specified
	//   Note: for now, join is not allowed
	private String createSQLStatement_forDistinct()
		throws Exception
	{
	    if( joinItemsExist )
            throw new ParseException( "Error: cannot apply 'distinct' on items involving"
                        +  " multiple data sources.", 0 );
	    
		if( !orderbyUsed ) {
		    //parse query elements in 'resultFields'
		    String resultFieldsParsed = parseResultFields();
			//add in SQL 'distinct' syntax
			_sqlSelectStr = "DISTINCT " + resultFieldsParsed + ".getStringVal()";
			//parse query elements in 'queryElements'
			_sqlWhereStr  = parseQueryElementList();
		
			return getSQLStatement();
		} 
		
		return getSQLStatement_distinctOrderby();
		
	}
	
	// restrict the query to the current user's data, unless 'userID' is already queried
	private void addQueryOwnData()
	{
	    if( !userIDqueried ) {
		    String[] exp = new String[ 3 ];
		    exp[ 0 ] = "standard.userID"; 
		    exp[ 1 ] = "=";
		    exp[ 2 ] = currentUserID;
		    if( queryElements == null )
		        queryElements = new ArrayList();
		    queryElements.add( exp );
		    if( searchFieldsDataType == null )
		        searchFieldsDataType = new HashMap();
		    searchFieldsDataType.put( "standard.userID", "VARCHAR2" );
		}
	}
	
	// parse aggregate function given by the query
	private void parseAggregateFunction()
			throws Exception
	{
		String aggregatedResultType = null;
		String aggregatedFieldXML = null;
		String colName = null;
		String exp = null;
		boolean numResultType = false;
		
		if( aggregateFunction.equals( "count" ) ||
			aggregateFunction.equals( "avg" )   ||
			aggregateFunction.equals( "sum" )
		){
			numResultType = true;
			aggregatedResultType = "double";
		} 
		
		if( aggregatedField.equals( "*" ) ) {
			exp = "*";
			aggregatedFieldXML = parseAggregatedField( aggregatedResultType, exp );
			if( groupbyUsed ) {
				parseGroupBy( aggregatedFieldXML );
			} else
				// add in XML Root and Standard tags
				_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
			return;
		}
		
		String colType = findColumnType( aggregatedFieldDataType, aggregatedField );
		
		if( isRelationalColumn( colType ) ) {
			colName = findColumnName( aggregatedField );
			
			if( colType.equals( "TIMESTAMP" ) && !numResultType ) {
				aggregatedResultType = "char";
				exp = wrapDateForDisplay( aggregatedField );
				aggregatedFieldXML = parseAggregatedField( aggregatedResultType, exp );
				if( groupbyUsed ) {
					parseGroupBy( aggregatedFieldXML );
				} else
					// add in XML Root and Standard tags
					_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
				return;
			}
			
			if( colType.equals( "NUMBER" ) || numResultType ) {
				aggregatedResultType = "double";
			} else
				aggregatedResultType = "char";
			aggregatedFieldXML = parseAggregatedField( aggregatedResultType, colName );
			if( groupbyUsed ) {
				parseGroupBy( aggregatedFieldXML );
			} else
				// add in XML Root and Standard tags
				_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
			return;
		} 
		
		// sql expression is used for non-relational columns
		if( aggregateFunction.equals( "count" ) ) {
			if( colType.equals( "XMLType" ) ) {
				exp = extractEntireXmlDataColumn();
			} else
				exp = extractXMLFragment( aggregatedField );
			
			if( distinctAggregateUsed ) {
				// use the string value when counting distinct items
				exp = exp + ".getStringVal()";
			} 
			
			aggregatedFieldXML = parseAggregatedField( aggregatedResultType, exp );
			if( groupbyUsed ) {
				parseGroupBy( aggregatedFieldXML );
			} else
				// add in XML Root and Standard tags
				_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
			return;
		} else {
			if( colType.equals( "XMLType" ) ) {
				// can't apply operations such as 'avg', 'min', etc. on 'unstructured data'
				// since the elements could in theory have unrelated data types
				throw new ParseException( "Cannot apply '"
						+ aggregateFunction + "' on '" + aggregatedField + "'.", 0 );
			}
			
			if( aggregateFunction.equals( "sum" ) || aggregateFunction.equals( "avg" ) ) {
				exp = wrapXMLNumber( aggregatedField );
				aggregatedResultType = "double";
				aggregatedFieldXML = parseAggregatedField( aggregatedResultType, exp );
				if( groupbyUsed ) {
					parseGroupBy( aggregatedFieldXML );
				} else
					// add in XML Root and Standard tags
					_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
				return;
			}
			
			// other aggregate functions, e.g. min, max
			if( colType.equals( "num_type" ) ) {
				exp = wrapXMLNumber( aggregatedField );
				aggregatedResultType = "double";
			} else {
				exp = extractXMLText( aggregatedField ) + ".getStringVal()";
				aggregatedResultType = "char";
			}	
			
			aggregatedFieldXML = parseAggregatedField( aggregatedResultType, exp );
			if( groupbyUsed ) {
				parseGroupBy( aggregatedFieldXML );
			} else
				// add in XML Root and Standard tags
				_sqlSelectStr = addStandardAndRootTags( aggregatedFieldXML );
			return;
		}
	}
	
	// parse aggregate function together with an aggregated field
	private String parseAggregatedField( String aggregatedResultType, 
			                             String exp  )
	{
		String result = null;
		String distinct = "";
		
		if( distinctAggregateUsed ) {
			distinct = "DISTINCT ";
		} 
		String function = aggregateFunction + "(" + distinct + exp + ")";
		
		if( aggregatedResultType == null )
			result = "XMLElement(\"" + aggregateFunction + "\", " + function + ")";	
		else
			result = "XMLElement(\"" + aggregateFunction + "\", " 
			         + "XMLAttributes(\'" + aggregatedResultType + "\' as \"type\"), "
					 + function + ")";
		return result;
	}
	
	// add XML root tag to the selected element
	private String addRootTag( String exp )
	{
		String result = "XMLElement(\"" + xmlDocRoot + "\", " +
		                exp + ")";
		return result;
	}
	
	// add metadata tag to the selected element
	private String addStandardTag( String exp )
	{
		String result = "XMLElement(\"" + StandardDataParentTag + "\", " + 
		                exp + ")";
		return result;
	}
	
	// add metadata and root tags to the selected element
	private String addStandardAndRootTags( String exp )
	{
		String result = "XMLElement(\"" + xmlDocRoot + "\", " +
                        "XMLElement(\"" + StandardDataParentTag + "\", " +
                        exp + ")" + ")";
		return result;
	}

    // parse result fields into sql format
	private String parseResultFields() throws ConfigException, ParseException, Exception
	{
	    if( oracleDBVersion.indexOf( "10g" ) >= 0 ) {
            parseResultFields10g p =  new parseResultFields10g();
            return p.getSQLResultFields();
		}
	    if( joinItemsExist ) {
	        parseResultFields9i p = new parseResultFields9i();
	        return p.getSQLResultFields();
	    }
		parseResultFields10g p = new parseResultFields10g();
		return p.getSQLResultFields();
	}
	
	// parse 'groupby field' into sql format
    private void parseGroupBy( String aggregatedFieldXML ) throws Exception
	{
		if( givenDataSource.equals( "var" )
			&& sqlFromArray.contains("VarMetadata")
		) {
			throw new ParseException( "Queries involving multiple data sources " +
					          		  "('var', 'varmeta') and a groupby operation are not supported. \n" +
					          		  "Try querying over 'varmeta' instead of 'var'.", 0 );
		}
		
		String result = null;
		String groupbyForDisplay = null;
		
		String colType = findColumnType( groupbyFieldDataType, groupbyField );
		String groupbyAlias = findColumnAlias( groupbyField );
		if( colType.equals( "JOIN" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
			throw new ParseException( "Error: groupby '" + groupbyField
					          + "' is not supported as it involves multiple data sources.", 0 );
		} else if( isRelationalColumn( colType ) ) {
			// find correct SQL expression for 'groupby'
			_sqlGroupBy = findColumnName( groupbyField );
			if( colType.equals( "TIMESTAMP" ) ) {
				groupbyForDisplay = wrapDateForDisplay( groupbyField );
			} else 
				groupbyForDisplay = _sqlGroupBy;
			// construct 'select' clause
			String groupbyXML = "XMLElement(\"" + groupbyAlias + "\", " +
                                groupbyForDisplay + ")";
			String exp = "XMLConcat(" + groupbyXML + ", " + 
			             aggregatedFieldXML + ")";
            // add in XML Root and Standard tags
			_sqlSelectStr = addStandardAndRootTags( exp );
			
			return;
		} else {
			// 'Unstructured data'
			_sqlGroupBy = extractXMLFragment( groupbyField ) 
			              + ".getStringVal()";
			groupbyForDisplay = _sqlGroupBy;
			// construct 'select' clause
			String groupbyXML = "XMLType(" + groupbyForDisplay + ")";
			String exp = "XMLConcat(" + groupbyXML + ", " + 
			             addStandardTag( aggregatedFieldXML ) + ")";
			// add in XML Root
            _sqlSelectStr = addRootTag( exp );
            // exclude rows without the groupby element
            if( _sqlWhereStr == null | _sqlWhereStr.equals( "" ) )
                _sqlWhereStr = _sqlGroupBy + " IS NOT NULL";
            else
                _sqlWhereStr = _sqlWhereStr + " AND " + _sqlGroupBy + " IS NOT NULL";
			return;
		}
	}
	
	// check the data sources involved
    private void checkJoinItemExistance()
    {
        if( resultFields == null ) {
            joinItemsExist = false;
            return;
        }
        
        for( int i = 0; i < resultFields.size(); i++ ) {
            String colType = findColumnType( resultFieldsDataType, resultFields.get(i).toString() );
            if( colType.equals( "JOIN" ) ) {
                joinItemsExist = true;
                break;
            }
        }      
    }
    
    // add the tables needed to search on a given item to the 'from' list
    private void checkTablesInvolved( String item )
		throws ConfigException, Exception
	{
		String tablesInvolved = xpathClient.firstValueOf(
				"/*/searchcriteria_tables_involved/" + givenDataSource + "." 
				+ item );
		
		if( tablesInvolved == null ) {
			String err = "QueryParserConfig.xml does not contain element "
			             + "<searchcriteria_tables_involved>, or its child element <"
			             + item + ">.";
			throw new ConfigException( err );
		}
		
		addToArray( sqlFromArray, tablesInvolved );
	}
	
	// Create order by items in a sql format
	private String parseOrderByItems() throws Exception
	{
		if( !orderbyUsed ) {
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
		RE aggregatePattern = new RE( "\\b(count|min|max|avg|sum)\\b\\s*\\((.+?)\\)" );
		String aggFunction = null;
		String aggField = null;
		int len = orderbyItems.size();
		
		for( int i = 0; i < len; i++ ) {
			String item = orderbyItems.get( i ).toString();
			String orderbyHint = orderbyHints.get( item ).toString();
			aggFunction = null;
			String colType = item.equals( "count(*)" ) ? null : findColumnType( orderbyItemsDataType, item );

			if( aggregatePattern.match( item ) ) {
				if( groupbyUsed ) {
					aggFunction = aggregatePattern.getParen( 1 );
					aggField    = aggregatePattern.getParen( 2 ).trim();
					if( item.equals("count(*)") ) {
						// 'count' is applied to all rows in the group
						buffer.append( "count(*)" + orderbyHints.get( item ).toString() );
						if( i < len - 1 ) {
							buffer.append(", ");
                        }
						continue;
                    } else
						item = aggField;
				} else
                    throw new ParseException( 
                            "'orderby' is not an appropriate operation for this query "
                            + "(aggregation without groupby).", 0 );
            }

			if( colType.equals( "JOIN" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
                if( givenDataSource.equals( "var" ) )
                    throw new ParseException( "Cannot use '" + item + "' in orderby, " +
                        "because this field is not defined on 'var' directly, but on " +
                        "'varmeta'. \nPlease try to query over 'varmeta' data source. ", 0);
                        
                throw new ParseException( "Cannot use '" + item + "' in orderby, " +
                    "because this field involves multiple data sources.", 0 );
            }

			String colName = null;
			if( isRelationalColumn( colType ) ) {
				colName = findColumnName( item );
			} else if( colType.equals( "num_type" ) ){
				colName = wrapXMLNumber( item );
			} else
				colName = extractXMLText( item ) + ".getStringVal()";

			if( aggFunction != null ) {
				buffer.append( aggFunction + "(" + colName + ")"
							   + orderbyHint );
			} else
				buffer.append( colName + orderbyHint );
			
			if( distinctUsed ) {
				distinctOrderbyField = colName;
				// add check to remove 'nulls' when distinct is used
				String notNullCheck = distinctOrderbyField + " IS NOT NULL ";
				addExtraWhereString( notNullCheck );
			}
			
			if( i < len - 1 )
				buffer.append( ", " );
        }

		String result = "ORDER BY " + buffer.toString();
		return result;
	}
	
	//Create query elements in a sql format
	//Note: the boolean operator is assumed to be 'AND'
	private String parseQueryElementList()
               throws ConfigException, ParseException, Exception
	{
		String result = "";

		if( queryElements == null )
			return result;
		
        String Lh, Op, Rh;
        StringBuffer sqlWhereClause = new StringBuffer();
        
        for(int i=0; i<queryElements.size(); i++) {
            Lh = ((String[])queryElements.get(i))[0];
            Op = ((String[])queryElements.get(i))[1];
            Rh = ((String[])queryElements.get(i))[2];
            
            String sqlWhereSubClause = parseQueryElement( Lh, Op, Rh );
 
            if( sqlWhereClause.length()>0 )	{
                sqlWhereClause.append(" AND ");
            }				
            sqlWhereClause.append( sqlWhereSubClause );
        }
        
        result = sqlWhereClause.toString();
        
        return result;
	}
	
	//Create a query element in a sql format
	private String parseQueryElement( String Lh, String Operator, String Rh )
            throws ConfigException, ParseException, Exception
	{
	    String result = null;
	    String colType = findColumnType( searchFieldsDataType, Lh );
	    
	    if( colType.equals( "unknown" ) ) {
	        result = queryCustomData( Lh, Operator, Rh );
	        return result;
	    }
	    if( colType.equals("XMLType") ) {
	        result = queryEntireXMLColumn( Lh, Operator, Rh );
	        return result;
	    }
	    
	    result = queryStandardMetaData( Lh, Operator, Rh, colType );
		return result;
	}
	
	//Create a sql clause to test the entire XML column for null.
	private String queryEntireXMLColumn( String Lh, String Operator, String Rh )
		throws Exception
	{
		if( !Rh.equals( "\"\"" ) && !Rh.equals( "''" ) )
			throw new ParseException( "Query is not supported. "
					+ "Supported queries are: (1) xmlData = ''; (2) xmlData != ''", 0 );
		
		String newOp = null;
		if( Operator.equals( "=" ) ) {
			newOp = " IS ";
		} else if( Operator.equals( "!=" ) ) {
			newOp = " IS NOT ";
		} else 
			throw new ParseException( "Query is not supported. "
					+ "Supported are: (1) standard.xmlData = ''; (2) standard.xmlData != ''", 0 );
		
		String result = extractEntireXmlDataColumn() + newOp + "NULL";
		return result;
	}
	
	//Create a sql clause to query standard (relational) metadata.
	private String queryStandardMetaData( String Lh, String Operator, String Rh, String colType )
		throws Exception
	{
		String newRh = null;
        String Op = null;
        String result = null;
        boolean likeOp = false;
        boolean nullTest = false;
        boolean isJoin = false;
        
        boolean case_insensitive = false;
        String caseInsensitiveOp = getCaseInsensitiveOp( Operator );
        
        if( Rh.equals( "\"\"" ) || Rh.equals( "''" ) )
            nullTest = true;
        
        // check if JOIN comes into the equation
        if( colType.equals( "JOIN" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
            // Special null test on 'standard.datagroupID = ""' (i.e. searching for data without a datagroupID).
            if( nullTest && isIDJoin( Lh ) ) {
                if( Operator.equals( "!=" ) )
                    result = _dataIDColumn + " IN " + 
                             findColumnName_specialNullTest( Lh );
                else if( Operator.equals( "=" ) )
                    result = _dataIDColumn + " NOT IN " + 
                             findColumnName_specialNullTest( Lh );
                else
                    throw new ParseException( "Cannot test null value using " + Operator, 0 );
                
                return result;
            }
            
            isJoin = true;
            checkTablesInvolved( Lh );
        }
        
        String newLh = findColumnName( Lh );
        
        if( nullTest ){
        	if( Operator.equals( "=" ) )
                result = newLh + " IS NULL";
            else if( Operator.equals( "!=" ) )
                result = newLh + " IS NOT NULL";
            else
                throw new ParseException( "Cannot test null value using " + Operator, 0 );
        	
        	return result;
		}
        
    	if( caseInsensitiveOp == null ) {
        	Op = Operator;
        } else {
            case_insensitive = true;
            Op = caseInsensitiveOp;
            if( isJoin ) {
                String err = "Error: case-insensitive search on '" + Lh
                             + "' is not allowed.";
                throw new ConfigException( err );
            }
        }
        
        if( Op.equalsIgnoreCase( "like" ) ) {
            likeOp = true;
            Op = "LIKE";
        }
        
        if( colType.equals( "NUMBER" ) ) {
            if( likeOp )
                throw new ParseException( "Operator 'like' should not be applied to a number value.", 0 );
            
            String numValue = Rh;
            if( numValue.length() > 1 && numValue.startsWith( "'" ) && numValue.endsWith( "'" ) )
                numValue = numValue.substring( 1, numValue.length() - 1 );
            if( !isNumber( numValue ) )
                throw new ParseException( "Value '" + Rh + "' for '" + Lh + "' is not a valid number.", 0 );
            
            result = newLh + Op + Rh;
            return result;
        } 
        
        if( colType.equals( "TIMESTAMP" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
            result = wrapDateQuery( Lh, Op, Rh );
            return result;
        } 
        
        String newOp = " " + Op + " ";
        
        // Note the following line is needed if Rh contains a single quote, e.g. <abc's data>.
        newRh = sUtil.replaceAll( Rh, "'", "''" ); 
        newRh = "'" + newRh + "'";
        if( case_insensitive ) {
            result = "upper(" + newLh + ")" + newOp + "upper(" + newRh + ")";
        } else
            result = newLh + newOp + newRh;
        
        if( likeOp )
            result = result + getEscapeChar();
        
        return result;
                
	}
	
	//Create a SQL clause to query XML (custom) metadata (accessed using XPath).
	private String queryCustomData( String Lh, String Operator, String Rh )
			throws Exception
	{
		String newLh = null;
		String newRh = null;
		String Op    = null;
		String result = null;
		String newOp = null;
		boolean likeOp = false;
	    
		boolean case_insensitive = false;
		
		if( Rh.equals( "\"\"" ) || Rh.equals( "''" ) ) {
			if( Operator.equals( "=" ) )
				newOp = " IS ";
			else if( Operator.equals( "!=" ) )
				newOp = " IS NOT ";
			else
				throw new ParseException( "Cannot test null value using " + Operator, 0 );
			
			newLh = wrapXMLItemForNullTest( Lh );
			result = newLh + newOp + "NULL";
			
			return result;
		}
		
		String caseInsensitiveOp = getCaseInsensitiveOp( Operator );
		
		if( caseInsensitiveOp == null ) {
			Op = Operator;
		} else {
			case_insensitive = true;
			Op = caseInsensitiveOp;
		}
		
		if( Op.equalsIgnoreCase( "like" ) ) {
			likeOp = true;
			Op = "LIKE";
		}
		
		if( isNumber( Rh ) && !likeOp ) {
			newLh = wrapXMLNumber( Lh );
			result = newLh + Op + Rh;
			return result;
		}
		
		newLh = wrapXMLitemForSearch( Lh );
		newOp = " " + Op + " ";
		newRh = "'" + conform2XML( Rh ) + "'";
		if( case_insensitive ) {
			result = "upper(" + newLh + ")" + newOp + "upper(" + newRh + ")";
		} else
			result = newLh + newOp + newRh;
		
		if( likeOp )
			result = result + getEscapeChar();
		
		return result;
	}
	
	//Extract user ID from the 'distinguished name'
	private void setCurrentUserID( String certSubject ) 
			throws Exception
	{
		AuthorisationRPC auth = new AuthorisationRPC();
		currentUserID = auth.GetUserID( certSubject );		
	}
	
	//Find xml root for returned XML document
	private void setXmlDocRoot() throws ConfigException, Exception
	{
		String root = xpathClient.firstValueOf( 
				"/*/output_root/" + givenDataSource );
		
		if( root == null ) {
			String err = "QueryParserConfig.xml does not contain element "
						 + "<output_root>, or its child element <" 
						 + givenDataSource + ">.";
			throw new ConfigException( err );
		}
		
		xmlDocRoot = root;
	}

	//Find xPath root for XPath search
	private void setXPathRoot() throws ConfigException, Exception
	{
		String value = null;
		
		if( givenDataSource.equals( "var" ) ) {
			value = xpathClient.firstValueOf( "/*/xpath_root/var" );
			if( value == null ) {
				String err = "QueryParserConfig.xml does not contain element "
							 + "<xpath_root>, or its child element <var>.";
				throw new ConfigException( err );
			}
		} else {
			value = xpathClient.firstValueOf( "/*/xpath_root/custom_metadata" );
			if( value == null ) {
				String err = "QueryParserConfig.xml does not contain element "
							 + "<xpath_root>, or its child element <custom_metadata>.";
				throw new ConfigException( err );
			}
		}
		
		xpathRoot = "/" + value;
	}
	
	//Find xml column name in the data source tables
	private void setXMLColumnName() throws ConfigException, Exception
	{
		xmlColName = xpathClient.firstValueOf( 
				"/*/xml_columns/" + givenDataSource );
		
		if( xmlColName == null ) {
			String err = "QueryParserConfig.xml does not contain element "
                         + "<xml_columns>, or its child element <" 
			             + givenDataSource + ">.";
			throw new ConfigException( err );
		}
	}
	
	//Get 'xml tag array'
	protected ArrayList getXMLTagArray()
	{
		return xmlTagArray;
	}
	
	//Get 'xml value type array'
	protected ArrayList getXMLValueTypeArray()
	{
		return xmlValueTypeArray;
	}
	
	//Get 'xml doc root'
	protected String getXmlDocRoot()
	{
		return xmlDocRoot;
	}
	
    //Get xml tag name for 'standard metadata' elements.
	private String getStandardElementTag( String dataSource )
		throws ConfigException, Exception
	{
		String subRoot = xpathClient.firstValueOf( 
				"/*/output_subroot_standard_metadata/" + dataSource );
		
		if( subRoot == null ) {
			String err = "QueryParserConfig.xml does not contain element "
						 + "<output_subroot_standard_metadata>";
			throw new ConfigException( err );
		}
		
		return subRoot;
	}

	
	//*****************************************************************
	//      Utilities
	//*****************************************************************
    // find alias for a given column name
    private String findColumnAlias( String exp )
    {
        int pos = exp.lastIndexOf( "." );
        //get is the "xxx" part
        String colAlias = exp.substring( pos + 1 );
        return colAlias;
    }
    
    // find SQL column name used in the from clause
    private String findColumnName( String exp ) throws Exception
    {
        exp = givenDataSource + "." + exp;
        
        String tableColName = xpathClient.firstValueOf(
                "/*/relational_search/" + exp );
        
        if( tableColName == null ) 
            throw new ParseException( "Query over '" + exp + "' is not supported.", 0 );
        
        return tableColName;
    }
    
    // find SQL column name for a special null test
    private String findColumnName_specialNullTest(String exp) throws Exception
    {
        exp = givenDataSource + "." + exp;
        
        String tableColName = xpathClient.firstValueOf(
                "/*/special_null_test/" + exp );
        
        if( tableColName == null ) 
            throw new ParseException( "Query over '" + exp + "' is not supported.", 0 );
        
        return tableColName;
    }
    
    // find data type for a given field
    private String findColumnType( HashMap hash, String exp )
    {
        return hash.get( exp ).toString();
    }
    
    // find if a given column is 'date'
    private boolean isDate( String colType )
    {
        if( colType.equals( "TIMESTAMP" ) )
            return true;
        return false;
    }
    
    // check if a given value is number
    private boolean isNumber( String value )
    {
        try {
        		Double.parseDouble( value );
        } catch( NumberFormatException nfe ) {
            return false;
        }
        
        return true;
    }
    
    // check if a join field refers to an ID
    private boolean isIDJoin( String exp )
    {
        if( exp.lastIndexOf( "ID" ) >= 0 )
            return true;
        
        return false;
    }
    
    // check if a given data type is 'relational'
    private boolean isRelationalColumn( String colType )
    {
        if( colType.equals( "XMLType" ) ||
            colType.equals( "unknown"  ) ||
            colType.equals( "JOIN" ) ||
            colType.equals( "JOIN TIMESTAMP" ) ||
            colType.equals( "str_type" ) ||
            colType.equals( "num_type" )
        )
            return false;
        
        return true;
    }
    
    // find actual table name for a given 'data source' name
    private String findTableName( String dataSource ) throws Exception
    {
        String tbName = xpathClient.firstValueOf(
            "/*/datasource_tables/" + dataSource );
        
        if( tbName == null ) {
        	String err = "QueryParserConfig.xml does not contain element "
                         + "<datasource_tables>, or its child element <" 
        	             + dataSource + ">.";
        	throw new ConfigException( err );
		}
        
        return tbName;
    }
    
    // create a 'date' query in SQL format
  	private String wrapDateQuery( String Lh, String Op, String Rh )
  			throws ParseException, ConfigException, Exception
  	{
  		if( Op.toLowerCase().indexOf( "like" ) >= 0 )
  			throw new ParseException("Cannot compare date using 'like, not like' operators.", 0 );
   
  		// matches a valid date
  	    RE validDatePattern = new RE("^\\d{4}-\\d{2}-\\d{2}[ :0-9]*$");
  	    // matches day only
  	    RE dayOnlyPattern   = new RE("^\\d{4}-\\d{2}-\\d{2}$");
  		
  	    // validate the given date
  	    if( !validDatePattern.match( Rh ) )
  	    	throw new ParseException( "Error in date '" + Rh + "'. " +
  	                                  "Valid date is YYYY-MM-DD[HH:MI:SS] where HH:MI:SS is optional. " +
  	                                  "HH is 24-hour format. To query over a month, " +
                                          "please specify the beginning and end of the period.", 0 );
  	     
  	    // find the true table column name
  	    String newLh = findColumnName( Lh );
  	    String newOp = Op;
  	    String newRh = null;
  	    
  	    // treat day-only special
  	    if( dayOnlyPattern.match( Rh ) ) {
  	    	if( Op.equals( "=" ) ) {
  	    		newOp = " between ";
  	    		newRh = "to_date('" + Rh + " 00:00:00'"
  	    		      + ", 'YYYY-MM-DD HH24:MI:SS') and "
                      + "to_date('" + Rh + " 23:59:59'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( ">=" ) || Op.equals( "<" ) ) {
  	    		newRh = "to_date('" + Rh + " 00:00:00'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( ">" ) || Op.equals( "<=" ) ) {
  	    		newRh = "to_date('" + Rh + " 23:59:59'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( "!=" ) ) {
  	    		String exp = "( " + newLh + "< to_date('" + Rh + " 00:00:00'"
                             + ", 'YYYY-MM-DD HH24:MI:SS')"
                             + " OR " + newLh + "> to_date('" + Rh + " 23:59:59'"
                             + ", 'YYYY-MM-DD HH24:MI:SS')"
                             + " )";
  	    		return exp;
  	    	} else
  	    		throw new Exception( "Cannot use operator '" + Op + "' to compare date" );
  	    } else
  	        newRh = "to_date('" + Rh + "', 'YYYY-MM-DD HH24:MI:SS')";
  	    
  	    String exp = newLh + newOp + newRh;
  	    return exp;
  	}
    
    // create a 'date' query in XML format
    // note: this is not used
  	private String wrapXMLDateQuery( String Lh, String Op, String Rh )
		throws ParseException, ConfigException, Exception
  	{
  		if( Op.indexOf( "LIKE" ) >= 0 )
  			throw new ParseException("Cannot compare date using 'like, not like' operators.", 0 );
  		
  		// matches a valid date
  	    RE validDatePattern = new RE("^\\d{4}-\\d{2}-\\d{2}[ :0-9]*$");
  	    // matches day only
  	    RE dayOnlyPattern   = new RE("^\\d{4}-\\d{2}-\\d{2}$");
  		
  		if( !validDatePattern.match( Rh ) )
  	    	throw new ParseException( "Error in date '" + Rh + "'. " +
  	                                  "Valid date is YYYY-MM-DD[HH:MI:SS] where HH:MI:SS is optional. " +
  	                                  "HH is 24-hour format. To query over a month, " +
                                          "please specify the beginning and end of the period.", 0 );
  		
  		String newLh = Lh;
  	    String newOp = Op;
  	    String newRh = null;
  	    
  	    // treat day-only special
  	    if( dayOnlyPattern.match( Rh ) ) {
  	    	if( Op.equals( "=" ) ) {
  	    		newOp = " between ";
  	    		newRh = "to_date('" + Rh + " 00:00:00'"
  	    		      + ", 'YYYY-MM-DD HH24:MI:SS') and "
                      + "to_date('" + Rh + " 23:59:59'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( ">=" ) || Op.equals( "<" ) ) {
  	    		newRh = "to_date('" + Rh + " 00:00:00'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( ">" ) || Op.equals( "<=" ) ) {
  	    		newRh = "to_date('" + Rh + " 23:59:59'"
                      + ", 'YYYY-MM-DD HH24:MI:SS')";
  	    	} else if( Op.equals( "!=" ) ) {
  	    		String exp = "( " + newLh + "< to_date('" + Rh + " 00:00:00'"
                             + ", 'YYYY-MM-DD HH24:MI:SS')"
                             + " OR " + newLh + "> to_date('" + Rh + " 23:59:59'"
                             + ", 'YYYY-MM-DD HH24:MI:SS')"
                             + " )";
  	    		return exp;
  	    	} else
  	    		throw new Exception( "Cannot use operator '" + Op + "' to compare date" );
  	    } else
  	        newRh = "to_date('" + Rh + "', 'YYYY-MM-DD HH24:MI:SS')";
  	    
  	    String exp = newLh + newOp + newRh;
  	    
  	    return exp;
  	}
    
    // Wrap the text of an XML element with get_number()
    private String wrapXMLNumber( String exp )
            throws ConfigException, Exception
    {
        String result = null;
        String xpath = null;
        
        String newExp = dot2slash( exp );
        
        if( newExp.startsWith( "*/" ) )
            xpath = newExp.substring(1);
        else 
            xpath = newExp;
        
        String str = "extract(" + xmlColName + ", "
                   + "\'" + xpathRoot + "/" + xpath + "/text()'" + ")" 
                   + ".getStringVal()";

        result = "get_number(" + str + ")"; 
                
        return result;
    }
    
    // create a 'date display' in SQL format
	private String wrapDateForDisplay( String exp )
			throws Exception
	{
		String realTBColName = findColumnName( exp );
		String result = "to_char(" + realTBColName + ", " +
		                "'YYYY-MM-DD HH24:MI:SS')";
		return result;
	}
    
    // convert a dot-style xpath expression to a slash-stype
    private String dot2slash( String exp ) throws Exception
    {
        return sUtil.replaceAll( exp, "\\.", "/" );
    }
    
    // extract an XML fragment
    private String extractXMLFragment( String exp ) throws Exception
    {
        String result = null;
        String xpath = null;
        
        String newExp = dot2slash( exp );
        
        if( newExp.startsWith( "*/" ) )
            xpath = newExp.substring(1);
        else xpath = newExp;
        
        if( xpath.endsWith( "/*" ) )
            xpath = xpath.substring( 0, xpath.lastIndexOf( "/*" ) );
        
        result = "extract(" + xmlColName 
                 + ", \'" + xpathRoot + "/" + xpath + "'" + ")";
        
        return result;
    }
    
    // extract text from an element
    private String extractXMLText( String exp ) throws Exception
    {
        String result = null;
        String xpath = null;
        
        if( exp.endsWith( ".*" ) )
            throw new ParseException( "Error:'" + exp + "' should not end with '.*'", 0 );
        
        String newExp = dot2slash( exp );
        
        if( newExp.startsWith( "*/" ) )
            xpath = newExp.substring(1);
        else xpath = newExp;
        
        result = "extract(" + xmlColName + ", "  
                   + "\'" + xpathRoot + "/" + xpath + "/text()'" + ")";
        
        return result;
    }
    
    // extract the entire XMLType column
    private String extractEntireXmlDataColumn() throws Exception
    {
        String result = null;
        
        result = "extract(" + xmlColName + ", "  
                   + "\'" + xpathRoot + "/*'" + ")";
        
        return result;
    }
    
    // wrap an item for null test
    private String wrapXMLItemForNullTest( String exp ) throws Exception
    {
        String result = null;
        String xpath = null;
        
        String newExp = dot2slash( exp );
        
        if( newExp.startsWith( "*/" ) )
            xpath = newExp.substring(1);
        else xpath = newExp;
        
        result = "extract(" + xmlColName + ", "  
                   + "\'" + xpathRoot + "/" + xpath + "')" 
                   + ".getClobVal()";
        
        return result;
    }
    
    // wrap an item for search
    private String wrapXMLitemForSearch( String exp ) throws Exception
    {
        String result = null;
        String xpath = null;
        
        String newExp = dot2slash( exp );
        
        if( newExp.startsWith( "*/" ) )
            xpath = newExp.substring(1);
        else xpath = newExp;
        
        result = "extract(" + xmlColName + ", "  
                   + "\'" + xpathRoot + "/" + xpath + "/text()'" + ")"
                   + ".getStringVal()";
        
        return result;
    }

    // push strings seperated by commas into an string array
    private void addToArray( ArrayList array, String str )
    	throws RESyntaxException
    {
    	String[] elmList = splitOnComma( str );
    	
    	for( int i = 0; i < elmList.length; i++ )
        	if( !array.contains( elmList[ i ] ) ) {
        		array.add( elmList[ i ] );
        	}
    }
    
    // push to-be-added strings directly into an string array
    private void addToArray( ArrayList array, String[] elmList )
    	throws RESyntaxException
    {
    	for( int i = 0; i < elmList.length; i++ )
    		if( !array.contains( elmList[ i ] ) ) {
        		array.add( elmList[ i ] );
        	}
    }
    
    // Construct 'SQLFrom' string
    private String getSQLFromString() 
    {
        String sqlFrom = sqlFromArray.get(0).toString();
        for( int i = 1; i < sqlFromArray.size(); i++ ) {
            sqlFrom = sqlFrom + ", " + sqlFromArray.get(i).toString();
        }
        return sqlFrom;
    }
    
    // Construct 'SQLWhere' string
    private String getSQLWhereString() throws Exception
    {
    	if( givenDataSource.equals( "workflow" ) ) {
		    String queryWorkflow = "DGMetadata.\"ID\"=Datagroup_WFTemplate.DatagroupID";
            addExtraWhereString( queryWorkflow );
		}
    	return _sqlWhereStr;
    }
    
    // Add an extra 'where' string
    private void addExtraWhereString( String extraWhere )
    {
    	String result = null;
    	if( _sqlWhereStr.equals( "" ) )
    		_sqlWhereStr = extraWhere;
    	else
    		_sqlWhereStr = _sqlWhereStr + " AND " + extraWhere;
    }
	
	//****************************************************************
	// Methods used by other classes
	//****************************************************************
    // get a list that joins two data sources
    public String[] getReturnItemsJoinList()
    {
    	int size = returnItemsJoinArray.size();
    	String[] results = new String[ size ]; 
    	
    	for( int i = 0; i < size; i++ )
        	results[ i ] = returnItemsJoinArray.get( i ).toString();

        return results;
    }
    
    // get a list that joins two data sources in SQL syntax
    public String[] getReturnItemsJoinSQLList()
    {
    	int size = returnItemsJoinSQLArray.size();
    	String[] results = new String[ size ]; 
    	
    	for( int i = 0; i < size; i++ )
        	results[ i ] = returnItemsJoinSQLArray.get( i ).toString();

        return results;
    }
    
	// Example of a sql statement:
    //	SELECT <select clause>, <standard data tag>
    //  FROM <table name>
    //  WHERE <where clause>
    //  GROUP BY <group by clause> 
    //  ORDER BY <order by clause>
	public String getSQLStatement() throws Exception
	{
		// Special case 1 for Oracle, where the table SQL optimiser is set ORDERED.
		if( givenDataSource.equals("var")
		    && sqlFromArray.contains("VarMetadata")
		) {
			return getSQLStatement_specialVar();
		}
		
		// Special case 2
		// Use inline view to query 'jobIndex = max'
		if( jobIndexMaxQueried )
			return getSQLStatement_jobIndexMax();
		
		// General case with limited results
		if( limitedResultsFlag && !aggregateUsed ) {
			if( limitedResultsTotal > 0 
				&& oracleDBVersion.indexOf( "9i" ) > 0 
			) {
				return getSQLStatement_limitedResults_noAggregate9i();
			} 
            return getSQLStatement_limitedResults_noAggregate10g();
		}
		
		String sel = "SELECT " + getSQLSelectClause() + "\n";
		String from = "FROM " + getSQLFromString() + "\n";
		String where = "WHERE " + getSQLWhereClause();
		
		String result = sel + from + where;
		
		if( groupbyUsed )
			result = result + "\nGROUP BY " + _sqlGroupBy;
		if( orderbyUsed )
			result = result + "\n" + _sqlOrderBy; 
		
		// used 'limited results' only
		if( limitedResultsFlag && limitedResultsTotal > 0 )
			return getLimitedResultsTotal( result );
		
		rep.report("SQL ...\n" + result);
		
        return result;
	}
	
	// Special sql statement when the table SQL optimiser is set ORDERED.
	public String getSQLStatement_specialVar()
			throws Exception
	{
		// a result limit is not supported here
		if( limitedResultsFlag )
			throw new ParseException("Queries involving multiple data sources " +
                                     "('var', 'varmeta') and a result limit are " +
                                     "not supported. Try querying over 'varmeta' " +
                                     "instead.", 0 );
		
		String optimisationHint = " /*+ ORDERED */ ";
		
		String sel = "SELECT" + optimisationHint 
		             + getSQLSelectClause() + "\n";
		// rearrange the from and where to make 'varmeta' inner table
		sqlFromArray.remove( "VarMetadata" );
		String from = "FROM VarMetadata, " 
			          + getSQLFromString() + "\n";
		_dataIDColumn = "VarMetadata.ID";
		String joinStr = "VarData.\"VARID\" = VarMetadata.\"ID\"";
		addExtraWhereString( joinStr );
        String where = "WHERE " + getSQLWhereClause();
        // cannot use 'groupby' in conjunction with multiple data sources
        // exception thrown during parsing
        String result = sel + from + where;
        if( orderbyUsed )
        	result = result + "\n" + _sqlOrderBy; 
        
        rep.report( " SQL ...\n" + result );
        return result;
	}
	
	// Special sql statement when 'jobIndex = max' is specified
	public String getSQLStatement_jobIndexMax() throws Exception
	{
		String inlineView = "( SELECT " + JobMonitorView + ".ID\n" 
		    + "  FROM " + getSQLFromString() + "\n" 
		    + "  WHERE " + getSQLWhereClause() + "\n" 
		    + "  ORDER BY " + JobMonitorView + ".jobIndex DESC" + "\n" 
		    + ") v";
		
		String id = "( SELECT v.ID\n" 
			+ "  FROM " + inlineView + "\n"
		    + "  WHERE ROWNUM = 1 ) ";
		
		String sel = "SELECT " + getSQLSelectClause() + "\n";
		String from = "FROM " + JobMonitorView + "\n";
		String where = "WHERE " + JobMonitorView + ".ID = " + id;
		
		String result = sel + from + where;
		
		rep.report(" SQL ...\n" + result);
		
		return result;
	}
	
	//Create special sql statements for Oracle 10g when a 'limited results total' is specified
    //        general case, and 'limited results ordinal'
    // e.g.                                
    // SELECT <select clause>, <standard data tag>  
    // FROM <table name>  
    // WHERE <dataIDColumn> IN  
    // ( SELECT ID from  
    //     ( SELECT ID, rownum as rn from  
    //         ( SELECT <dataIDColumn> as ID  
    //           FROM <table name>  
    //           WHERE <specified by user>  
    //           ORDER BY <sort criteria>
    //         )  
    //     ) WHERE rn [<=/=] <limit number>  
    // )
	public String getSQLStatement_limitedResults_noAggregate10g() 
			throws Exception
	{
		String tbName = _dataSourceTableName;
		String orderby = "";
		
		if( orderbyUsed )
			orderby = "\n " + _sqlOrderBy;
		
		String inlineView1 = "(SELECT " + _dataIDColumn + " as \"ID\"" + "\n"
							 + " FROM " + getSQLFromString() + "\n"
							 + " WHERE " + getSQLWhereClause() 
							 + orderby + ") v1 ";
		
		String inlineView2 = "(SELECT ROWNUM as \"RN\", v1.ID\n"
			+ " FROM " + inlineView1 + "\n ) v2";
		
		String idSet = null;
		
		if( limitedResultOrdinal > 0 ) {
			idSet = "(SELECT v2.ID\n"
		            + " FROM " + inlineView2 + "\n"
		            + " WHERE v2.RN = " + limitedResultOrdinal + ")\n";
		} else
			idSet = "(SELECT v2.ID\n"
			        + " FROM " + inlineView2 + "\n"
			        + " WHERE v2.RN <= " + limitedResultsTotal +")";
		
		String result = null;
		
		if( limitedResultsTotal > 1 ) { 
			result = "SELECT " + getSQLSelectClause() + "\n" +
			         "FROM " + tbName + "\n" +
			         "WHERE " + _dataIDColumn + " IN " + "\n"
			         + idSet + orderby;
		} else 
			result = "SELECT " + getSQLSelectClause() + "\n" +
			         "FROM " + tbName + "\n" +
			         "WHERE " + _dataIDColumn + " IN " + "\n"
			         + idSet;
		
		rep.report("SQL ...\n" + result);
		
		return result;
	}
	
    // Create special sql statements for Oracle 9i when a 'limited results total' is specified
    // general case:
	//SELECT <select clause>, <standard data tag>  
	//FROM <table name>  
	//WHERE <dataIDColumn> IN   
	//( SELECT ID 
	//  FROM 
	//  (SELECT <dataIDColumn> as ID  
	//   FROM <table name>  
	//   WHERE <specified by user>
	//   <A possible order by>
	//  ) v 
	//  WHERE rownum <= <limit number>  
	//) 
	//<A possible order by>
	public String getSQLStatement_limitedResults_noAggregate9i() 
			throws Exception
	{
	    String orderby = "";
	    
	    if( orderbyUsed )
			orderby = "\n" + _sqlOrderBy;
	        
	    String tbName = _dataSourceTableName;
	    String inlineView = "(SELECT v.ID\n FROM\n" + 
		    "(SELECT " + _dataIDColumn + " as ID" + "\n" +
		    "FROM " + getSQLFromString() + " " +
            "WHERE " + getSQLWhereClause() + 
            orderby + ") v " + "\n" +
            " WHERE ROWNUM <= " + limitedResultsTotal + ")";
	    String secondOrderby = "";
	    
	    if( limitedResultsTotal > 1 )
	    	secondOrderby = orderby;
	    
	    String result = "SELECT " + getSQLSelectClause() + "\n" +
                        "FROM " + tbName + "\n" +
                        "WHERE " + _dataIDColumn + " IN " + "\n" +
                        inlineView + secondOrderby;
	    
	    rep.report( "SQL ...\n" + result );
	    
	    return result;
	}
	
	// Create the sql statement when 'distinct' and 'orderby' are used together
	//SELECT <XML of the distinct value>
	//FROM (SELECT DISTINCT <orderby field> ... WHERE ...) v
	//ORDER BY ...
	private String getSQLStatement_distinctOrderby()
	throws Exception
	{
		//parse query elements in 'queryElements'
	    _sqlWhereStr  = parseQueryElementList();
		//parse the orderby directly, but ignore the SQL string ('_sqlOrderBy' unused here),
	    //as it is still needed to get orderbyHint and orderbyDataType
	    parseOrderByItems();
	    //only the first orderby item is used
	    String orderbyHint = orderbyHints.get( orderbyItems.get(0) ).toString();
	    String orderbyDataType = orderbyItemsDataType.get( orderbyItems.get(0) ).toString();
	    String resultDataType = null;
	    
	    if( orderbyDataType.equals("str_type") )
	    	resultDataType = "char";
	    else
	    	resultDataType = "double";
	    
	    // only the first result field is used
	    String resultField = resultFields.get(0).toString();
	    String colType = findColumnType( resultFieldsDataType, resultField );
	    
	    // construct 'from'
	    String colAlias = findColumnAlias( resultField );
	    String inlineView = "( SELECT DISTINCT " + distinctOrderbyField 
	    	+ " as \"" + colAlias + "\"\n"
	        + "  FROM " + getSQLFromString() + "\n" 
	        + "  WHERE " + getSQLWhereClause() + "\n" 
	        + ") v";
	    
	    // construct 'select'
	    String sel = null;
	    if( colType.equals( "unknown" ) ) {
	    	sel = "XMLForest(XMLElement(\"" + colAlias + "\", "
	               + "XMLAttributes('" + resultDataType + "' as \"type\"), "
	               + "v.\"" + colAlias + "\")"
	               + " as \"" + getXmlDocRoot() + "\")" + ".getStringVal()";
	    } else if( colType.equals( "TIMESTAMP" ) ) {
	    	String date = "to_char(v.\"" + colAlias + "\", 'YYYY-MM-DD HH24:MI:SS')";
	    	sel = "XMLForest(XMLForest(XMLForest(" + date
                  + " as \"" + colAlias + "\")"
                  + " as \"" + StandardDataParentTag + "\")"
                  + " as \"" + getXmlDocRoot() + "\")" + ".getStringVal()";
	    } else
	    	sel = "XMLForest(XMLForest(XMLForest(v.\"" + colAlias + "\""
                  + " as \"" + colAlias + "\")" 
                  + " as \"" + StandardDataParentTag + "\")" 
                  + " as \"" + getXmlDocRoot() + "\")" + ".getStringVal()";
	    
	    String result = "SELECT " + sel + "\n"
                        + "FROM " + inlineView + "\n"
                        + "ORDER BY " + "v.\"" + colAlias + "\"" + orderbyHint;

	    rep.report("SQL ...\n" + result);
	      
    	return result;
	}

	// Limit the number of results upper bounded by a given number
	private String getLimitedResultsTotal( String inlineViewSQL )
			throws Exception
	{
		String result = "SELECT vw.* \n"
			            + "FROM (" + inlineViewSQL + ") vw \n"
			            + "WHERE ROWNUM <= " + limitedResultsTotal;
		
		rep.report("SQL ... \n" + result);
		
		return result;
	}
	
	// Construct the 'WHERE' clause for visibility and authorisation.
	//  The function is to be called when creating the SQL statement.
	//  Example:
	//   WHERE (VarMetadata.ID IN (SELECT DataID
    //       FROM UserAccess 
    //       WHERE UserID = '<current userID>'
    //       AND (Permission = 'READ' OR Permission = 'OWNER'))
    //       UNION (SELECT t1.DataID FROM GroupAccess t1, MemberOf t2 
    //         WHERE t2.UserID = '<current userID>'
    //         AND t1.GroupID = t2.GroupID 
    //         AND (t1.Permission = 'READ' OR t1.Permission = 'OWNER')))
	private String getSQLWhereClause() throws Exception
	{
		String where = null;
		String whereStr = getSQLWhereString();
		
		if( !whereStr.equals( "" ) ) {
			if( queryOwnData ) {
				where = whereStr + " AND " + getCheckOnDeleteSQL();
            } else
                where = whereStr + " AND " + getAuthorisationCheckSQL();  
		} else 
			where = getAuthorisationCheckSQL();
		
		return where;
	}
	
    // set the column for data 'ID' in the main table
    private void setDataIDColumn() throws Exception
    {
        _dataIDColumn = xpathClient.firstValueOf(
                      "/*/authorisation_check/" + givenDataSource );
    	
        if( _dataIDColumn == null ) {
    		String err = "QueryParserConfig.xml does not contain element "
                         + "<authorisation_check>, or its child element <" 
    	                 + givenDataSource + ">.";
    		throw new ConfigException( err );
		}
    }
    
    // get current user ID
    private String getCurrentUserID()
    {
        return currentUserID;
    }
    
    // get select syntax
    private String getSQLSelectClause()
    {
    	return _sqlSelectStr;
    }
    
    // split a string on comma
    private String[] splitOnComma( String string ) throws RESyntaxException
    {
    	String[] list = sUtil.split( string, "\\s*,\\s*" );
    	
    	return list;
    }
    
    // get the operator name if case insensitive operator is presented.
    private String getCaseInsensitiveOp( String Operator )
    		throws RESyntaxException
    {
    	String newOp = null;
    	RE regexp = new RE("^#(.+)#$");
    	
    	if( regexp.match( Operator ) ) {
    		newOp = regexp.getParen( 1 ).trim();
    	}
    	
    	return newOp;
    }
    
    // get escape clause used with 'LIKE'
	private String getEscapeChar()
	{
        String result = "".concat( " ESCAPE '\\' " );
		return result;
	}
	
	// Is there any join involved in result 'selectlist'
	public boolean getJoinItemsExist()
	{
		return joinItemsExist;
	}
	
	// get 'distinct used'
	public boolean getDistinctUsed()
	{
		return distinctUsed;
	}
	
	// set Oracle version
	public void setOracleVersion( String oracleDBVersion )
	{
		this.oracleDBVersion = oracleDBVersion;	
	}
	
	// An entry to allow queries over deleted data.
	public void setQueryDeletedData( boolean queryDeleted )
	{
		queryDeletedData = queryDeleted;
	}
	
	// Set the limit of results returned according to 'resultsLimit'
	private void setResultLimit( String resultsLimit )
			throws Exception
	{
		if( resultsLimit == null || resultsLimit.equals("") ) {
			limitedResultsFlag = false;
			return;
		}
		
		// Conflicts arise when using 'distinct and orderby' with result limit applied.
		if( distinctUsed && orderbyUsed )
			throw new ParseException("Applying a result limit is not supported " +
					                 "when distinct and orderby are used together.", 0);
		
		// matches valid number string
		RE pattern = new RE("^([0-9]+)\\s*([a-zA-Z]*)$");
		
		if( !pattern.match( resultsLimit.trim() ) )
			throw new Exception("Limit on the results is not specified correctly. " +
					            "(Correct examples: 1, 10, 100, 2nd, 3rd, 4th.)");
		
        int value = Integer.parseInt( pattern.getParen(1) );
        String ordinalStr = pattern.getParen(2);
        
        if( value == 0 )
			throw new Exception("Limit on the results is not specified correctly - '0' means no results to be returned. " +
		                        "(Correct limit examples: 1, 10, 100, 2nd, 3rd, 4th.)");
        
        limitedResultsFlag = true;
        
        // 'jobIndex = max' has to be handled separately with inline view etc.
        if( jobIndexMaxQueried )
        	throw new ParseException("Applying a result limit on this query is not appropriate.", 0);
        
        if( ordinalStr == null || ordinalStr.equals("") )
            limitedResultsTotal = value;
        else {
        	// A mixture of 'aggregation' and 'result limit' is not supported.
        	if( aggregateUsed )
        	    throw new ParseException("This type of query is not supported.", 0 );
        	
            limitedResultOrdinal = value;
        }
	}
	
	// Parse search criteria to find a number of query hints used in creating the SQL statement
	private void setQueryHints() throws Exception
	{
		if( queryElements == null )
			return;
		
		String Lh, Op, Rh;
		
		for( int i=0; i<queryElements.size(); i++ ) {
            Lh = ((String[])queryElements.get(i))[0];
            Op = ((String[])queryElements.get(i))[1];
            Rh = ((String[])queryElements.get(i))[2];
            
            // find if std.metadata is queried
            if( !standardMetadataQueried ) {
            	if( Lh.startsWith( "standard." ) )
            		standardMetadataQueried = true;
            }
            
            // find if 'standard.userID' is queried
            if( !userIDqueried ) {
            	if( Lh.equals( "standard.userID" ) )
            		userIDqueried = true;
            }
            
            // find if query over own data, i.e. "standard.userID = 'somebody'"
            if( !queryOwnData ) {
            	if( Lh.equals( "standard.userID" ) && Op.equals( "=" ) && currentUserID.equals( Rh ) )
            		queryOwnData = true;
            }
            
            // find if 'standard.jobIndex = max' is specified, and remove it from the param list
            if( !jobIndexMaxQueried ) {
	            if( givenDataSource.equals( "monitor" ) && Lh.equals( "standard.jobIndex" ) ) {
	    			if( !Rh.equalsIgnoreCase("max") )
		    			throw new ParseException("Error: Can only search for 'standard.jobIndex = max' (i.e. the latest job)'", 0);
		    		
	    			if( !Op.equals("=") )
	    				throw new ParseException("Cannot use " + Op + " to query over jobIndex, use 'standard.jobIndex = max'.", 0);
	    			
	    			jobIndexMaxQueried = true;
	    			// remove "jobIndex" from the array
	    			queryElements.remove(i);
	    			i--;
	    		}
            }
		}
	}

	// Conform a string into 'xml typed' special characters
	// patterns matched and changed to:
	//     & => &amp;
	//     > => &gt;
	//     < => &lt;
	//     ' => &apos;
	//     " => &quot;
	private String conform2XML( String value ) throws RESyntaxException
	{
		String result = null;
		String str = null;
		
		// remove surrounding quotes if applied to value
		if( ( value.startsWith( "\"" ) && value.endsWith( "\"" ) ) ||
			( value.startsWith( "'" ) && value.endsWith( "'" ) )
		)
			str = value.substring( 1, value.length() - 1 );
		else str = value;
		
		String[] patterns = {"&",  ">",  "<",  "'",    "\""};
		String[] xml      = {"&amp;", "&gt;", "&lt;", "&apos;", "&quot;"}; 
		
		result = str;
		
		for( int i = 0; i < patterns.length; i++ ) {
			if( result.indexOf( patterns[i] ) >= 0 )
				result = sUtil.replaceAll( result, patterns[i], xml[i] );
		}
		
		return result;
	}
	
	// Construct the access check on the data for the current user.
	//  When 'standard' metadata is queried, EXISTS sub-queries are used;
	//  otherwise the data ID is checked against a set of accessible data IDs, e.g.
	//   WHERE <data ID> IN ((SELECT DataID FROM UserAccess  
	//       WHERE UserID = '<current userID>'  
	//       AND (Permission = 'READ' OR Permission = 'OWNER')) 
	//       UNION (SELECT grp.DataID FROM GroupAccess grp, MemberOf mb  
	//         WHERE mb.UserID = '<current userID>'  
	//         AND grp.GroupID = mb.GroupID  
	//         AND (grp.Permission = 'READ' OR grp.Permission = 'OWNER'))
	//       MINUS (SELECT DataID FROM MarkedForDelete))
	private String getAuthorisationCheckSQL()
	{
		String sql = "";
		String userID = currentUserID;
		String dataIDColumn = _dataIDColumn;
		
		if( standardMetadataQueried ) {
			if( queryDeletedData ) {
                String exp = "EXISTS (SELECT 1 FROM MarkedForDelete mk WHERE mk.DataID = ";
                exp = new StringBuffer().append( exp ).append( dataIDColumn ).append( ") " ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
    			
    			exp = "AND (EXISTS (SELECT 1 FROM UserAccess WHERE UserID = '";
    			exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "Permission = 'OWNER' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "UserAccess.DataID = " ).append( dataIDColumn ).append( ")" ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
    			
    			exp = " OR EXISTS (SELECT 1 FROM GroupAccess grp, MemberOf mb WHERE mb.UserID = '";
    			exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "grp.GroupID = mb.GroupID AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "grp.Permission = 'OWNER' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "grp.DataID = " ).append( dataIDColumn ).append( "))" ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
            } else {
                String exp = "NOT EXISTS (SELECT 1 FROM MarkedForDelete mk WHERE mk.DataID = "; 
                exp = new StringBuffer().append( exp ).append( dataIDColumn ).append( ") " ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
    			
    			exp = "AND (EXISTS (SELECT 1 FROM UserAccess WHERE UserID = '";
    			exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "(Permission = 'READ' OR Permission = 'OWNER') AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "UserAccess.DataID = " ).append( dataIDColumn ).append( ")" ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
    			
    			exp = " OR EXISTS (SELECT 1 FROM GroupAccess grp, MemberOf mb WHERE mb.UserID = '";
    			exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "grp.GroupID = mb.GroupID AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "(grp.Permission = 'READ' OR grp.Permission = 'OWNER') AND " ).toString();
    			exp = new StringBuffer().append( exp ).append( "grp.DataID = " ).append( dataIDColumn ).append( "))" ).toString();
    			sql = new StringBuffer().append( sql ).append( exp ).toString();
            }
    		
    		return sql;
		}
		
		// access checking without table joins
		if( queryDeletedData ) {
		    
            String exp = " IN ((SELECT DataID FROM UserAccess ";
            exp = new StringBuffer().append( exp ).append( "WHERE UserID = '" ).toString();
            exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
            exp = new StringBuffer().append( exp ).append( "Permission = 'OWNER') " ).toString();
            exp = new StringBuffer().append( exp ).append( "UNION (SELECT grp.DataID ").toString();
    		exp = new StringBuffer().append( exp ).append( "FROM GroupAccess grp, MemberOf mb " ).toString();
    		exp = new StringBuffer().append( exp ).append( "WHERE mb.UserID = '" ).toString();
    		exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
    		exp = new StringBuffer().append( exp ).append( "grp.GroupID = mb.GroupID AND " ).toString();
    		exp = new StringBuffer().append( exp ).append( "grp.Permission = 'OWNER') " ).toString();
    		exp = new StringBuffer().append( exp ).append( "INTERSECT (SELECT DataID FROM MarkedForDelete))" ).toString();
    		
    		sql = dataIDColumn + exp;
    		return sql;
    		
            }
		
		String exp = " IN ((SELECT DataID FROM UserAccess ";
        exp = new StringBuffer().append( exp ).append( "WHERE UserID = '" ).toString();
        exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
        exp = new StringBuffer().append( exp ).append( "(Permission = 'READ' OR Permission = 'OWNER')) " ).toString();
        exp = new StringBuffer().append( exp ).append( "UNION (SELECT grp.DataID ").toString();
		exp = new StringBuffer().append( exp ).append( "FROM GroupAccess grp, MemberOf mb " ).toString();
		exp = new StringBuffer().append( exp ).append( "WHERE mb.UserID = '" ).toString();
		exp = new StringBuffer().append( exp ).append( userID ).append( "' AND " ).toString();
		exp = new StringBuffer().append( exp ).append( "grp.GroupID = mb.GroupID AND " ).toString();
		exp = new StringBuffer().append( exp ).append( "(grp.Permission = 'READ' OR grp.Permission = 'OWNER')) " ).toString();
		exp = new StringBuffer().append( exp ).append( "MINUS (SELECT DataID FROM MarkedForDelete))" ).toString();
		sql = dataIDColumn + exp;
		
		return sql;
	}
	
    // Construct the added 'WHERE' clause for marking deletion on data,
    //   i.e. [NOT] EXISTS (SELECT 1 FROM MarkedForDelete mk WHERE mk.DataID = <data ID>)
    private String getCheckOnDeleteSQL()
    {
        String sql = null;
        String dataIDColumn = _dataIDColumn;
        
        if( queryDeletedData ) {
            String exp = "EXISTS (SELECT 1 FROM MarkedForDelete mk WHERE mk.DataID = ";
            exp = new StringBuffer().append( exp ).append( dataIDColumn ).append( ")" ).toString();
            sql = exp;
        } else {
            String exp = "NOT EXISTS (SELECT 1 FROM MarkedForDelete mk WHERE mk.DataID = ";
            exp = new StringBuffer().append( exp ).append( dataIDColumn ).append( ")" ).toString();
            sql = exp;
        }
        
        return sql;
    }
	
	// Print out string from ArrayList
    //   show the string as a comma separated list. 
	private String arrayToString( ArrayList array )
    {
        return arrayToString( array, "," );
    }

    // Print out string from ArrayList, 
    //   show the string in the format a 'separator' between elements
    private String arrayToString( ArrayList array, String seperator )
    {
        int size = array.size();
                    
        if( size == 0 )
            return null;
            
        String result = array.get(0).toString();
        
        for( int i = 1; i < size; i++ )
            result = result + seperator + array.get(i).toString();
        
        return result;
	}
	
    //***********************************************
    //   Internal classes
    //***********************************************
	// Parse result fields for Oracle10g
	protected class parseResultFields10g
	{
	    private String result;
		private ArrayList sqlSelRel = new ArrayList();
		private ArrayList sqlSelJoin = new ArrayList();
		private ArrayList sqlSelXml = new ArrayList();
		
		protected parseResultFields10g() throws Exception
		{
			for( int i = 0; i < resultFields.size(); i++ ) {
				String exp = resultFields.get(i).toString();
				parseResultItem( exp );
			}
		}
		
		private void parseResultItem( String exp ) throws Exception
		{
			String newExp = null;
			String colType = findColumnType( resultFieldsDataType, exp );
		
			if( colType.equals( "XMLType" ) ) {
				newExp = extractEntireXmlDataColumn();
				sqlSelXml.add( newExp );
				return;
			} 
			if( colType.equals( "unknown" ) ) {
				newExp = extractXMLFragment( exp );
				sqlSelXml.add( newExp );
				return;
			}
			if( colType.equals( "JOIN" ) ) {
				String joinExp = xpathClient.firstValueOf(
				     "/*/selectlist_join_oracle10g/" + givenDataSource + "." + exp );
			
				if( defaultResultFields ) {
					int pos = joinExp.indexOf(" as ");
					String colAlias = joinExp.substring( pos + 4 );
					newExp = "XMLElement(" + colAlias + ", " 
					         + joinExp.substring( 0, pos ) + ")";
					sqlSelJoin.add( newExp );
				} else {
					newExp = joinExp;
					sqlSelRel.add( newExp );
				}
				return;
			}
			// relational types
			//	note that column name has to be quoted to make the query case sensitive
			String colAlias = findColumnAlias( exp );
			if( colType.equals( "TIMESTAMP" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
				newExp = wrapDateForDisplay( exp ) + " as "
				               + "\"" + colAlias + "\"";
				sqlSelRel.add( newExp );
				return;
			}
			// other relational columns
			newExp = findColumnName( exp ) + " as " 
			             + "\"" + colAlias + "\"";
			sqlSelRel.add( newExp );
		}
	
		protected String getSQLResultFields()
	 	{
			String result = null;
            int relCount   = sqlSelRel.size();
			int joinCount  = sqlSelJoin.size();
			int xmlCount   = sqlSelXml.size();
		
			String selStdMeta  = null;
			String selXmlData  = null;
			String standardElement = StandardDataParentTag;
			
			// handle relational stuff
			if( relCount > 0 ) {
				if( joinCount <= 0 )
					selStdMeta = "XMLForest(" +
					             "XMLForest(" + arrayToString( sqlSelRel ) + ")" + " as \""
					             + standardElement + "\")"; 
				else
					selStdMeta = "XMLForest(XMLConcat(" +
                                 "XMLForest(" + arrayToString( sqlSelRel ) + ")" + ", " +
                                 arrayToString( sqlSelJoin ) + ")" + " as \""
                                 + standardElement + "\")";
			}
		
			// handle 'XMLType', and 'unknown' in 'XML = ...'
			if( xmlCount > 0 ) {
				if( xmlCount == 1 && oracleDBVersion.indexOf( "10g" ) >= 0 )
					selXmlData = arrayToString( sqlSelXml );
				else
					selXmlData = "XMLConcat(" + arrayToString( sqlSelXml ) + ")";
			}
		
			String selStdAndXml = null;
		
			if( selStdMeta != null && selXmlData != null )
				selStdAndXml = "XMLConcat(" + selStdMeta + ", " + selXmlData + ")";
			else
				if( selXmlData == null )
					selStdAndXml = selStdMeta;
				else
					selStdAndXml = selXmlData;
		
			result = "XMLForest(" + selStdAndXml + " as \"" + xmlDocRoot + "\")";
		
			return result;
		}
	}
 
	// Parse result fields for Oracle9i
	protected class parseResultFields9i
	{
	    private String result;
		private ArrayList sqlSelRel;
		private ArrayList sqlSelJoin;
		private ArrayList sqlSelXml;
	    private ArrayList returnItemsNoJoin;

	    protected parseResultFields9i() throws Exception
		{
	    	// Only store join field list in 'selectlist'
	    	returnItemsJoinArray = new ArrayList();
	    	returnItemsJoinSQLArray = new ArrayList();
	    	returnItemsNoJoin = new ArrayList();
	    	
	    	removeJoinItems();
	    	
	    	sqlSelRel = new ArrayList();
	    	sqlSelJoin = new ArrayList();
	    	sqlSelXml = new ArrayList();

	    	for( int i = 0; i < returnItemsNoJoin.size(); i++ ) {
	    		String exp = returnItemsNoJoin.get(i).toString();
	    		parseResultItem( exp );
		    }
		}
	    
        // separate the 'join' items of 'selectlist' from the other items
	    private void removeJoinItems() throws ConfigException, Exception
	    {
	    	for( int i = 0; i < resultFields.size(); i++ ) {
	        	String item = resultFields.get(i).toString();
	            String colType = findColumnType( resultFieldsDataType, item );
	            
	            if( colType.equals( "JOIN" ) ) {
                    String joinExp = xpathClient.firstValueOf(
                            "/*/selectlist_join_oracle9i/" + givenDataSource + "." + item );
                    returnItemsJoinArray.add( item );
                    returnItemsJoinSQLArray.add( joinExp );
				} else
                    returnItemsNoJoin.add( item );
			}
	    }
	    
        private void parseResultItem( String exp ) throws Exception
	    {
	        String newExp = null;
	        String colType = findColumnType( resultFieldsDataType, exp );
	        
	        if( colType.equals( "XMLType" ) ) {
	            newExp = extractEntireXmlDataColumn();
	            sqlSelXml.add( newExp );
	            return;
	        }
	        if( colType.equals("unknown") ) {
	            newExp = extractXMLFragment( exp );
	            sqlSelXml.add( newExp );
	            return;
	        }
	        // relational columns
	        //	note that column name has to be quoted to make the query case sensitive
	        String colAlias = findColumnAlias( exp );
	        if( colType.equals( "TIMESTAMP" ) || colType.equals( "JOIN TIMESTAMP" ) ) {
	            newExp = wrapDateForDisplay( exp ) + " as "
	                           + "\"" + colAlias + "\"";
	            sqlSelRel.add( newExp );
	            return;
	        }
	        // other relational columns
	        newExp = findColumnName( exp ) + " as " 
	                     + "\"" + colAlias + "\"";
	        sqlSelRel.add( newExp );
	     }		

        protected String getSQLResultFields() throws Exception
        {
        	String result = null;

	        if( returnItemsNoJoin.size() <= 0 ) {
	            result = _dataIDColumn + ", " + 
	                     "XMLElement(\"" + xmlDocRoot + "\", NULL)";
	            return result;
	        }
	        result = _dataIDColumn + ", " + getSQLResultFields9i();
	        return result;
	    }
        
        protected String getSQLResultFields9i()
	    {
	    	String result = null;
	    	
            int relCount   = sqlSelRel.size();
			int xmlCount   = sqlSelXml.size();
        
			String selStdMeta  = null;
			String selXmlData  = null;
			String standardElement = StandardDataParentTag;
			            
			// handle relational stuff
			if( relCount > 0 ) 
				selStdMeta = "XMLForest(" +
				             "XMLForest(" + arrayToString( sqlSelRel ) + ")" + " as \"" + standardElement + "\")";            
			// handle 'XMLType', and 'unknown' in 'XML = ...'
			if( xmlCount > 0 )
                selXmlData = "XMLConcat(" + arrayToString( sqlSelXml ) + ")";
			
			String selStdAndXml = null;
			
			if( selStdMeta != null && selXmlData != null )
                selStdAndXml = "XMLConcat(" + selStdMeta + ", " + selXmlData + ")";
			else if( selXmlData == null ) selStdAndXml = selStdMeta;
                else selStdAndXml = selXmlData;
			
			result = "XMLElement(\"" + xmlDocRoot + "\", " + selStdAndXml + ")";
			
			return result;
	    }
	}	
}
