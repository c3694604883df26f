package org.lormedex.database.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xerces.parsers.AbstractDOMParser;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML config file once at construction. getConfig and getConfigAsArrayList only see keys
 * that earlier parseNodes or parseValues calls copied into hash.
 */
public class Config {

	private String configFile;	
	private Hashtable hash;
	private DOMParser parser; //attribute is used to parse the file		
	private Document doc = null; //attribute used to store the parsed document	
	private Element rootElement;		
	File file;
	private static final String DEFAULT_PARSER_NAME = "DOMParser";


	/*Constructor */
	public Config(String configFilename) throws ConfigException {

		//get the location of the config file
		FindConfigFile find = new FindConfigFile();	
		// Gives an absolute path, or throws ConfigException if the file is in neither searched
		// location.
		this.configFile = find.getFileLocation(configFilename);
		
		//initialise local attributes
		String line = null;
		
		this.hash = new Hashtable();
		
		try {
			   		   
			DOMParser parser = new DOMParser();
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
			parser.setFeature("http://xml.org/sax/features/namespaces", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			//do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External entities are not resolved, so the config file cannot pull in outside
			// content.
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			FileInputStream input = new FileInputStream(configFile);
    		InputSource source = new InputSource(input);

    
    		parser.parse(source);
    		// The parsed tree is read back from the parser after parse returns.
    		doc=((AbstractDOMParser) parser).getDocument();
    		rootElement = doc.getDocumentElement();
		}					
		/* Called whenever we have a parsing error. Subclass SAXParseException 
         * of SAXException. */
		catch (SAXException se) {
			// A SAXException may wrap the real cause; its text is reported when present.
			if (se.getException() != null)
				throw new ConfigException("Error parsing " + configFilename + ": " + se.getException().toString());
			else
				throw new ConfigException("Error parsing " + configFilename + ": " + se.toString());
		}
							
		catch (FileNotFoundException e) {
			throw new ConfigException(e.getMessage());
		}
									
		catch (IOException e) {
			throw new ConfigException(e.getMessage()); 
		}
	}

	//parse children nodes of parent node, add nodeName, value to hashtable
	public Hashtable parseNodes(String parent) throws ConfigException {

		//the hashtable we are going to return
		Hashtable tempHash = new Hashtable();
		
		// Takes only the first element with this tag anywhere below the root, at any depth, in
		// document order.
		Node parentNode = rootElement.getElementsByTagName(parent).item(0);
		
		//check parent node exists
		if (parentNode != null) {
		
			//check if it has children
			NodeList childNodes = parentNode.getChildNodes();
	
			for (int iLoop=0; iLoop<childNodes.getLength(); iLoop++) {
	
				//get the current node - temp
				Node listItem = childNodes.item(iLoop);
	
				//The org.w3c.dom.Document will likely have some empty space, but we
				//are only interested in the elements, so we check:
	
				if (listItem.getNodeType() == Node.ELEMENT_NODE) { 
	
					// Empty elements such as <a/> have no first child and are skipped.
					if (listItem.getFirstChild() != null) {
	
						// Only the first child counts: <a>x<b/>y</a> gives "x". If that child is
						// an element, its node value is null and the entry is skipped.
						String value = listItem.getFirstChild().getNodeValue();
	
						if (value != null) {
							String key = listItem.getNodeName();
							//if it already exists, this must be a multivalued field
							Object existingValue = tempHash.get(key);
							// A repeated tag becomes multivalued. <dir>a</dir><dir>b</dir> stores
							// a list [a, b]. A third <dir> is appended to that list.
							if (existingValue == null) {
								tempHash.put(key, value);
							}
							else if (existingValue instanceof String) {
								//create new ArrayList and add it
								ArrayList arrList = new ArrayList();
								arrList.add((String)existingValue);
								arrList.add(value);
								tempHash.put(key, arrList);
							}
							else if (existingValue instanceof ArrayList) {
								((ArrayList)existingValue).add(value);
							}
							else {
								// Only Strings and ArrayLists are put into tempHash above, so this
								// branch is not reached through this method.
								throw new ConfigException("Unexpected value in hashtable of type " + existingValue.getClass().getName() + " when parsing node " + parent + ".");
							}
						}					
					}
				}				
			}
			
			//add results in tempHash to hash - doing this at the end does it work
			//when same node is multivalued and parsed twice
			hash.putAll(tempHash);
		}
		else
		{
			// A missing parent leaves hash unchanged.
			throw new ConfigException("Could not find node " + parent + " in config file " + configFile + ".");
		}
		
		// Holds only this call's entries, not the whole of hash.
		return tempHash;		
	}

	//parse children nodes of parent node, add value, nodeName to hashtable
	public Hashtable parseValues(String parent) throws ConfigException {

		//the hashtable we are going to return
		Hashtable tempHash = new Hashtable();
		
		Node parentNode = rootElement.getElementsByTagName(parent).item(0);
		
		//check parent node exists
		if (parentNode != null) {
		
			//check if it has children
			NodeList childNodes = parentNode.getChildNodes();
	
			for (int iLoop=0; iLoop<childNodes.getLength(); iLoop++) {
	
				//get the current node - temp
				Node listItem = childNodes.item(iLoop);
	
				//The org.w3c.dom.Document will likely have some empty space, but we
				//are only interested in the elements, so we check:
	
				if (listItem.getNodeType() == Node.ELEMENT_NODE) { 
	
					if (listItem.getFirstChild() != null) {
	
						String value = listItem.getFirstChild().getNodeValue();
	
						if (value != null) {
							// The mapping is reversed, text to tag name. Repeated texts keep the
							// last tag. Since hash is shared with parseNodes, a text equal to an
							// existing key replaces that entry.
							tempHash.put(value, listItem.getNodeName());					
						}
					}
				}				
			}
			
			//add results in tempHash to hash - doing this at the end does it work
			//when same node is multivalued and parsed twice
			hash.putAll(tempHash);
		}
		else
		{
			throw new ConfigException("Could not find node " + parent + " in config file " + configFile + ".");
		}
		
		return tempHash;		
	}

	
	//method that returns existing properties in the Hashtable when passed the key
	public String getConfig(String name) throws ConfigException {
	
		//if it is in hashtable return
		String value = (String)hash.get(name); 
		// A repeated tag holds an ArrayList here, so the String cast fails; use
		// getConfigAsArrayList for those keys.
		if (value == null) {
			throw new ConfigException("Could not find property " + name + " in config file " + configFile + ".");
		}
		return value;
	}
	
	//as above but if single value or multi value construct arraylist and return
	public ArrayList getConfigAsArrayList(String name) throws ConfigException {	
		Object value = hash.get(name);
		ArrayList values;
		
		//missing property is reported below
		if (value == null) {
			values = null;
		}
		//if it's an ArrayList return it
		else if (value instanceof ArrayList) {
			// The stored list itself is returned, so changing it changes the config.
			values = (ArrayList)value;
		}
		else if (value instanceof String) {
			// A single value is wrapped in a fresh one-element list.
			values = new ArrayList();
			values.add((String)value);
		}
		else {
			throw new ConfigException("Unexpected value in hashtable of type " + value.getClass().getName() + " when getting value with name " + name + ".");			
		}
		
		if (values == null) {
			throw new ConfigException("Could not find property " + name + " in config file " + configFile + ".");
		}
		
		return values;
	}
	
	public String getConfigFilename() {
		return configFile;
	}
	
	//method that prints the whole of the Hashtable
	public void printConfig() { 
		// Hashtable key order is unspecified, so the output order can vary.
		Enumeration e = hash.keys();
		while( e.hasMoreElements() ) {
			String key = (String)e.nextElement();
			System.out.println(key + "=" + hash.get(key));
		}
	}

	  /* Main method. Used for testing only. */
  public static void main (String argv[]) throws Exception 
  {

    
    Config c = new Config("ServerConfig.xml");

    Hashtable schemas = c.parseNodes("schemas");
	Hashtable certs = c.parseNodes("certificates");
		
    c.printConfig();
  }
  

}
