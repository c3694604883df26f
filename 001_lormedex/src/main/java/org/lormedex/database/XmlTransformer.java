package org.lormedex.database;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.lormedex.database.util.FindConfigFile;

/** 

 * XmlTransformer applies the given stylesheet to the raw access patterns, returns the translated HTML string.
 * It can also be used as a general utility for any XML-XSL transformations. 
 * An exception is thrown when the transformation fails, which is usually caused by
 * bugs in the version of xalan used, try later versions can tackle this problems.
 */
public class XmlTransformer {
	private final String LORMEDEX_DIR=".lormedex";
	
	
	public XmlTransformer(){}
	
	/**
	 * This method uses a given stylesheet to the raw access patterns
	 * @param source: A XML string of the raw access patterns
	 * @param xsltFilename: The stylesheet filename
	 * @return The translated HTML access pattern string
	 * @exception Exception thrown when the transformation fails.
	 */
	public String transform (String source, String xsltFilename ) 
		throws XmlTransformerException,Exception {

		// An empty parameter array, so no stylesheet parameters are set.
		return transform(source, xsltFilename, new String[0][2]);
		
		}
		
	/**
	 * This method uses a given stylesheet to the raw access patterns
	 * @param source: A XML string of the raw access patterns
	 * @param xsltFilename: The stylesheet filename
	 * @param params: Two dimensional array containing parameter name-value pairs e.g. {{"name1","value1"},{"name2","value2"}} etc.
	 * @return The translated HTML access pattern string
	 * @exception Exception thrown when the transformation fails.
	 */
	public String transform (String source, String xsltFilename, String[][] params )
		throws XmlTransformerException,Exception {
		String XmlString="";
		FileInputStream xsltIS = null;
		
		try{	
			TransformerFactory tFactory = TransformerFactory.newInstance();

			FindConfigFile find = new FindConfigFile();
			// The stylesheet name is resolved to a file path through FindConfigFile.
			String absolutePath = find.getFileLocation(xsltFilename);

			xsltIS =	new FileInputStream(absolutePath);
			StringReader reader = new StringReader(source);

			Transformer transformer = tFactory.newTransformer(new StreamSource(xsltIS));
			// Output is always HTML without indentation, overriding the output settings in the
			// stylesheet.
			transformer.setOutputProperty (OutputKeys. METHOD,"html");
			transformer.setOutputProperty (OutputKeys. INDENT, "no");

			// Each row needs at least two entries: the name at 0 and the value at 1.
			for (int i=0; i<params.length;i++) {
				transformer.setParameter(params[i][0],params[i][1]);
			}

			StringWriter sw = new StringWriter();
			StreamResult streamResult = new StreamResult(sw);
			transformer.transform(new StreamSource(reader),streamResult);
			sw.flush();
			XmlString = sw.toString();
		}
		catch (Exception e) {
		throw e;
		}
		finally {
			if (xsltIS != null) xsltIS.close();
		}
		return XmlString; 
	}
	
	/**
	 * This method uses a given stylesheet and a given value to the raw access patterns
	 * @param source: An array of XML string of the raw access patterns
	 * @param xsltFilename: The stylesheet filename
	 * @param params: Two dimensional array containing parameter name-value pairs e.g. {{"name1","value1"},{"name2","value2"}} etc.
	 * @return The translated HTML access pattern string
	 * @exception Exception thrown when the transformation fails.
	 */
	public String[] transform (String[] source, String xsltFilename, String[][] params ) throws XmlTransformerException,Exception {
		// Results match the source array in length and order.
		String[] XmlStringResults=new String[source.length];
		StringWriter sw;
		StreamResult streamResult;
		StringReader reader;
		Transformer transformer;
		FileInputStream xsltIS = null;
		
		try{
			FindConfigFile find = new FindConfigFile();
			String absolutePath = find.getFileLocation(xsltFilename);

			// setup the TransformerFactory
			xsltIS =	new FileInputStream(absolutePath);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// One Transformer is compiled once and reused for every source string, so the same
			// parameters apply to all of them.
			transformer = tFactory.newTransformer(new StreamSource(xsltIS));
			transformer.setOutputProperty (OutputKeys. METHOD,"html");
			transformer.setOutputProperty (OutputKeys. INDENT, "no");

			for (int i=0; i<params.length;i++) {
				transformer.setParameter(params[i][0],params[i][1]);
			}
			// loop over source array and populate results
			for (int j=0; j<source.length;j++)	{
				if (source[j] == null) continue;
				reader = new StringReader(source[j]);
				sw = new StringWriter();
				streamResult = new StreamResult(sw);
				transformer.transform(new StreamSource(reader),streamResult);
				sw.flush();
				XmlStringResults[j] = sw.toString();
			}
		}
		catch (TransformerException transformerException){
			
			String errorMessage = transformerException.getMessage();
			
			// A null message is replaced so the equals checks below cannot throw, and a bare
			// exception matches the first case.
			if (errorMessage == null) errorMessage = "TransformerException";
			
			/*
			 * Xalan versions up to 2.3 may fail with a bare TransformerException
			 * or the message 'Unknown error in XPath'; in that case report
			 * an upgrade hint instead of the original exception.
			 */
			if ((errorMessage.equals("TransformerException")
					|| errorMessage.equals("Unknown error in XPath"))
					&& ((org.apache.xalan.Version.getMajorVersionNum() < 2)
					|| ((org.apache.xalan.Version.getMajorVersionNum() == 2)
							&&(org.apache.xalan.Version.getReleaseVersionNum() <= 3)))) {
				
				String message = errorMessage + " - "
				+ "Bug can be resolved by upgrading your version of Xalan (currently "
				+ org.apache.xalan.Version.getVersion()  + ") to 2.4.x or above. "
				+ "Please make sure the xalan.jar that comes with the Lormedex Database Toolbox "
				+ "is in your classpath and any other references to xalan.jar are commented out.";
				
				// The new exception carries only the message; the original exception is dropped.
				throw new Exception(message);
				
			} else {
			// redirect exceptions not caused by Xalan bug
			throw transformerException;
			} 
			
		}
		catch (Exception e) { 		// redirect exceptions not caused by Xalan bug
		// Any failure stops the loop; no partial results are returned.
		throw e;}
		finally {
			if (xsltIS != null) xsltIS.close();
		}
		return XmlStringResults; 
	}
	
	public static void main(String[] args) throws Exception{
		// Reads test_xml_1.xml to test_xml_1959.xml from this directory.
		String sourceDir="C:\\temp\\testxml";
		String sourceFilePrefix="test_xml_";
		String resultDir="C:\\temp\\resultxml";
		int numFiles=1959;
		String[] source = new String[numFiles];
		
		

		// read in an array of source xml files as strings		
		for (int i=0; i<numFiles; i++) {
			// File numbering starts at 1, so slot i holds file i+1.
			String sourceFileName = sourceDir+"\\"+sourceFilePrefix+(i+1)+".xml";
			
			try {
				FileReader reader = new FileReader(sourceFileName);
				StringWriter writer = new StringWriter();
				int c;
				while((c=reader.read())!=-1){
					writer.write(c);
				}
				reader.close();  
				writer.flush();
				writer.close();
				source[i] = writer.toString();
			}
			catch (Exception e) {
				// A file that fails to read leaves its slot null, and reading continues with the
				// next file.
				System.err.println(e.getMessage());
			}						
		}
		System.out.println("Source files read");		
		String xslt="XML2Matlab.xsl";
		XmlTransformer trans = new XmlTransformer();
		// A single row, so the parameter loop runs once.
		String[][] params={{"",""}};
		String[] results=trans.transform(source,xslt,params);
		System.out.println("Transformation complete");
		for (int j=0;j<results.length;j++) {			
			// Output files reuse the source prefix and numbering in the result directory.
			String resultFileName = resultDir+"\\"+sourceFilePrefix+(j+1)+".xml";
			if (results[j] == null) continue;
			
			try {
				FileWriter fWriter = new FileWriter(resultFileName);
				fWriter.write(results[j]);
				fWriter.close();
			}
			catch (Exception e) {
				System.err.println(e.getMessage());
			}						
		}
		System.out.println("Result files written");
	}
}
