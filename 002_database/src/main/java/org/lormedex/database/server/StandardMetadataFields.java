/*
 * Reads the default metadata field list for a data source from QueryParserConfig.xml at
 * construction, and throws an error naming the valid data sources if none is configured; getFields
 * splits that stored list into field names.
 */
package org.lormedex.database.server;

import java.io.File;

import org.lormedex.database.util.FindConfigFile;
import org.lormedex.database.util.GdXpathClient;
import org.lormedex.database.util.StringUtility;

public class StandardMetadataFields {
	private String fields;
	public StandardMetadataFields(String dataSource) throws Exception {
		FindConfigFile find = new FindConfigFile();
		String configLocation = find.getFileLocation("QueryParserConfig.xml");
		File configFile = new File(configLocation);
	
		GdXpathClient xmlParser = new GdXpathClient(configFile);
		// The name is lowercased, so "ABC" and "abc" select the same element.
		String xpath = "/*/default_standard_metadata/" + dataSource.toLowerCase();
		fields = xmlParser.firstValueOf(xpath );
		if (fields == null) {
			String err = "Data source '" + dataSource + "' is not supported. Please select the data source from {"+ xmlParser.firstValueOf("/*/valid_datasources") + "}.";
			throw new Exception(err);
		}
	}
	
	public String[] getFields() throws Exception {
		StringUtility sUtil = new StringUtility();
		// The pattern absorbs whitespace around each comma, so "a , b,c" yields a, b and c.
		String[] result = sUtil.split(fields, "\\s*,\\s*");
		return result;
	}	
}
