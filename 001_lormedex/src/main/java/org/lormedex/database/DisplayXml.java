package org.lormedex.database;

import java.io.FileReader;
import java.io.StringWriter;

/**
 * This class handle showing XML.
 * The main method can be used to test this class by transforming
 * xml string into html string.
 *
 */
public class DisplayXml {

    /**
     * Defaults to false, so transform passes ishtml as "false" unless setHtmlOutput(true) is
     * called first.
     */
    boolean isHtmlOutput = false;

    public void setHtmlOutput(boolean bool){
        isHtmlOutput = bool;
    }


    /**
     * Transform XML string to another string according to given XSL.
     */
    public String transform(String xml, String xslFilename) throws Exception {
        String result = "";

        // The stylesheet gets a single parameter, "ishtml", passed as the string "true" or "false"
        // rather than a boolean.
        String[][] params= new String[1][2];
        params[0][0] ="ishtml";
        if (isHtmlOutput)
        params[0][1]= "true";
        else
            params[0][1]= "false";
        XmlTransformer trans = new XmlTransformer();
        result = trans.transform(xml, xslFilename, params);

        return result;
    }

    /* ---------------------- */
    /* Testing helper methods */
    /* ---------------------- */
    public static void main(String[] args) throws Exception {
        DisplayXml disp = new DisplayXml();

        /* The xml string to be transformed.*/
        String xml = "";
        String fileName = "E:\\Lormedex\\Lormedex_0.6.0.1_hyperlink\\testdisplay.xml";

        //-- read xml from file into xml string
        try{
            FileReader reader = new FileReader(fileName);
            StringWriter writer = new StringWriter();
            int c;

            // read() returns -1 at end of file, so characters are copied one at a time until then.
            while((c = reader.read()) != -1) {
                writer.write(c);
            }
            reader.close();
            writer.flush();
            writer.close();
            xml = writer.toString();
            System.out.println("xml");
            System.out.println(xml);
        }
        catch(Exception e) {
            // On a read failure only the message is printed, and xml stays empty but is still
            // transformed below.
            System.err.println(e.getMessage());
        }

        String xslFilename = "xml2display.xsl";

        disp.setHtmlOutput(true);
        String resultXml = disp.transform(xml, xslFilename);

        System.out.println(resultXml);

    }
}
