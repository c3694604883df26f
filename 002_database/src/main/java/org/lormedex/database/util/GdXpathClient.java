/*
 * Parses one XML document, from a string or a file, into a dom4j tree and answers XPath queries
 * against it through firstValueOf. Both constructors use the shared reader, which the field
 * initializer builds before either constructor body runs. That reader has external general and
 * parameter entity resolution switched off where the parser supports it.
 */
package org.lormedex.database.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GdXpathClient
 {
    private SAXReader reader = createReader();
    private Document doc;

    //reader that does not resolve external entities
    private static SAXReader createReader()
    {
        SAXReader saxReader = new SAXReader();
        try {
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            //parser does not support these features, keep its defaults
        }
        return saxReader;
    }

    public GdXpathClient(String xmlString)
    throws DocumentException
    {
        doc = reader.read(new StringReader(xmlString));
    }

    public GdXpathClient(File xmlFile)
    throws DocumentException
    {
        InputSource source=null;
        FileInputStream in=null;
        try { in = new FileInputStream(xmlFile); source = new InputSource(in); }
        catch(FileNotFoundException ef)
        {
            // A missing file surfaces as an unchecked RuntimeException rather than a
            // DocumentException.
            throw new RuntimeException("Cannot find the file. "+ef.getMessage());
        }
        // The stream is closed whether or not parsing succeeds, and errors on close are ignored.
        try { doc = reader.read(source); }
        finally
        {
            try { in.close(); } catch(IOException e) { }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList valueOf(String xpath)
    {
          List nodes = doc.selectNodes( xpath );
          Node node;
          ArrayList responseList = new ArrayList();
          // Returns null, not an empty list, when nothing matches; firstValueOf relies on this to
          // return null.
          if(nodes.size() == 0)
                return null;

          for(Iterator listItr = nodes.iterator(); listItr.hasNext();) {
              node = (Node) listItr.next();
              // Nodes whose text is blank or whitespace-only are returned as serialized XML, so
              // selecting an empty element <name/> yields "<name/>"; otherwise the untrimmed text
              // is kept.
              if(node.getText().trim().equals(""))
              {
                responseList.add(node.asXML());
              }
              else {
                responseList.add(node.getText());
              }
          }

          return responseList;
    }

    public String firstValueOf(String xpath)
    throws DocumentException
    {
        //if the node has no text, e.g. <name/>,
        //we use asXML to return the whole xml string
        ArrayList list = valueOf(xpath);
        if (list != null) {
            // Only the first selected node's value is returned.
            return list.get(0).toString();
        } else {
            return null;
        }
    }
 }
