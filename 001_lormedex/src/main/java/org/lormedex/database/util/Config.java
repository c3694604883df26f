/*
 * Loads an XML configuration file, located through FindConfigFile, into a DOM tree, then copies
 * the text of a named element's children into a shared table for lookup by name. The constructor
 * must run first. parseNodes or parseValues must then fill the table before getConfig or
 * getConfigAsArrayList can find anything, because those read only the table. updateConfig edits
 * only the DOM, and saveConfig writes the whole tree back to the file it was read from.
 */
package org.lormedex.database.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Config
{
	private String      configFile;
	/**
	 * Accumulates the results of every parseNodes and parseValues call. Each value is either a
	 * String or an ArrayList of Strings, and a later call replaces entries that have the same key.
	 */
	private Hashtable   hash;
	private DOMParser   parser;
	private Document    doc = null;
	private Element     rt;
	File		file;
	
	private static final String DEFAULT_PARSER_NAME = "DOMParser";

	public Config(String configFilename) throws ConfigException
	{
		
		FindConfigFile find = new FindConfigFile();
		// This resolved path is used for reading, for every error message, and as the target that
		// saveConfig overwrites.
		configFile = find.getFileLocation(configFilename);

		String line = null;
		this.hash   = new Hashtable();

		try
		{
		    	DOMParser parser = new DOMParser();
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			// external entities are not resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			FileInputStream fis = new FileInputStream(configFile);
			InputSource     is  = new InputSource(fis);

			parser.parse(is) ;

			doc = parser.getDocument();  
			rt  = doc.getDocumentElement();  
		}	

		catch (SAXException se) 
		{
		    // A SAXException may wrap an underlying cause, and when it does, the message reports
		    // that cause rather than the wrapper.
		    if(se.getException() != null)
		      throw new ConfigException("Error parsing " + configFilename + ": " + se.getException().toString());
		    else
		    	throw new ConfigException("Error parsing " + configFilename + ": " + se.toString());
		}
		
		catch (FileNotFoundException e)
		{			
			throw new ConfigException(e.getMessage());
		}
		
		catch (IOException e)
		{
			throw new ConfigException(e.getMessage());
		}
	}

	public Hashtable parseNodes(String parent) throws ConfigException 
	{   		
		Hashtable tempHash = new Hashtable();

	    // Takes the first element with this tag anywhere in the document, not just under the root.
	    // item(0) is null when there is no match.
	    Node parentNode = rt.getElementsByTagName(parent).item(0);

	    if(parentNode != null)
	    {
		    NodeList nl = parentNode.getChildNodes();

	    	for(int i = 0; i < nl.getLength(); i++)
	    	{
	    		Node listItem = nl.item(i);

	    		// Only element children are read, and only the value of their first child is
	    		// taken. For <a>x</a> the value is "x", while a child that starts with a nested
	    		// element gives a null value and is skipped.
	    		if(listItem.getNodeType() == Node.ELEMENT_NODE && listItem.getFirstChild() != null)
					{
						String value = listItem.getFirstChild().getNodeValue();
	
						if (value != null) {						
							String key = listItem.getNodeName();
							// Repeated tags collect into a list. For <d>a</d><d>b</d><d>c</d>, the
							// entry goes from "a" to [a, b] to [a, b, c].
							Object existingValue = tempHash.get(key);
	
							if (existingValue == null) {
								tempHash.put(key, value);
							}
							else if (existingValue instanceof String) {
								ArrayList arrList = new ArrayList();
								arrList.add((String)existingValue);
								arrList.add(value);
								tempHash.put(key, arrList);
							}
							else if (existingValue instanceof ArrayList) {
								((ArrayList)existingValue).add(value);
							}
							else {						
								throw new ConfigException("Unexpected value in hashtable of type "+ existingValue.getClass().getName() + " when parsing node " + parent + ".");					
							}					
						}
					}
	    	}
	    }
	    else
	    	throw new ConfigException("Could not find node " + parent + " in config file "+ configFile + ".");
			
			
				// The shared table is merged only after the whole loop finishes, so a thrown
				// exception leaves it unchanged.
				hash.putAll(tempHash);		  		
		  		return tempHash;
	}

	public Hashtable parseValues(String parent) throws ConfigException 
	{
		Hashtable tempHash = new Hashtable();

	    Node parentNode = rt.getElementsByTagName(parent).item(0);

	    if(parentNode != null)
	    {
	    	NodeList nl = parentNode.getChildNodes();

	    	for(int i = 0; i < nl.getLength(); i++)
			{
	    		Node listItem = nl.item(i);

	    		if(listItem.getNodeType() == Node.ELEMENT_NODE && listItem.getFirstChild() != null)
	    		{
	    			String value = listItem.getFirstChild().getNodeValue();
	    			
	    			if (value != null) {						
    					// The mapping is inverted here: the text becomes the key and the tag name
    					// becomes the value. When two children have the same text, the last tag
    					// wins.
    					tempHash.put(value, listItem.getNodeName());
	    			}
	    		}
			}
	    }
	    else
		  	throw new ConfigException("Could not find node " + parent + " in config file "+ configFile + ".");

	  hash.putAll(tempHash);
	  return tempHash;
	}
	
	
	public String getConfig(String name) throws ConfigException 
	{   		
	    // A key that parseNodes stored as an ArrayList, because its tag repeated, makes this cast
	    // throw ClassCastException. Such keys need getConfigAsArrayList.
	    String value = (String)hash.get(name);

	    if(value == null)
	    	throw new ConfigException("Could not find property " + name + " in config file "+ configFile+ ".");

	    return value;
	}
	
	public ArrayList getConfigAsArrayList(String name) throws ConfigException 
	{   		
		ArrayList values = null;
	    Object value = hash.get(name);

	
		// The stored list itself is returned, so changes the caller makes to it also change the
		// table. A single String is wrapped in a new one-element list instead.
		if (value instanceof ArrayList) {
			values = (ArrayList)value;
		}
		else if (value instanceof String) {
			values = new ArrayList();
			values.add((String)value);
		}
		else if (value != null) {
			throw new ConfigException("Unexpected value in hashtable of type "+ value.getClass().getName() + " when getting value with name " + name  + ".");		
		}
		
	    if(values == null)
	    	throw new ConfigException("Could not find property " + name + " in config file "+ configFile+ ".");

	    return values;
	}

	public String getConfigFilename()
	{
		return this.configFile;
	}
	

	public void printConfig()
  	{
  		Enumeration e = hash.keys();

    	while(e.hasMoreElements())	
    	{
    		String key = (String)e.nextElement();
	    	// List values print through ArrayList's toString, for example "d=[a, b]".
	    	System.out.println(key + "=" + this.hash.get(key));
    	}  	
  	}
  	
	public void updateConfig(String parentNodeName, String childNodeName, String value) throws Exception 
	{
	    	Node parent =  rt.getElementsByTagName(parentNodeName).item(0);

	    	if(parent != null) {
	    		Element parentEle = (Element) parent;
	        	// getElementsByTagName searches all descendants of the parent, not only its direct
	        	// children, and takes the first match.
	        	Node child = parentEle.getElementsByTagName(childNodeName).item(0);
	        
	        	if(child  != null) {
	        		// setTextContent replaces all children with one text node. The table is not
	        		// updated, so getConfig keeps returning the old value until the node is parsed
	        		// again.
	        		child.setTextContent(value);
	        	}
	        	else
	        		throw new ConfigException("Could not find property " + childNodeName + " in config file "+ configFile + ".");
	    	}
	    	else
	    		throw new ConfigException("Could not find node " + parentNodeName + " in config file "+ configFile + ".");
	}
	
	public void saveConfig() throws IOException
	{        
	    // Serializes the whole document over configFile. Indenting is on, and a line width of 0
	    // disables wrapping.
	    OutputFormat format = new OutputFormat(doc);           
	    format.setIndenting(true);  
	    format.setLineWidth(0);  
	    format.setPreserveSpace(true);  
	    FileWriter fw = new FileWriter(configFile);  
	    XMLSerializer serial = new XMLSerializer(fw, format);  
	      
		serial.asDOMSerializer();  		
		serial.serialize(doc);  
		fw.close();
	}
	
// test harness
	  public static void main(String argv[]) throws Exception
		{
	  	// Runs the load, update and save steps in the order they are required.
	  	Config c = new Config("ClientConfigTest.xml");
	  	c.updateConfig("repository", "mode", "local");
	  	c.saveConfig();
		}
}
