package org.lormedex.database;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class DomDoc2String {
    Document doc=null;
    String str="";
    boolean omit=false;
    public DomDoc2String(Document document){
        // The one-argument form keeps the XML declaration.
        this(document,false);

    }

    public DomDoc2String(Document document, boolean omit){
      doc=document;
      this.omit=omit;



    }
  public String toString(){
      // The third argument turns off indenting, so the output stays on one line.
      OutputFormat    format = new OutputFormat(doc,"UTF-8",false);


        format.setLineWidth(10000); //some big number that is longer than anything i.e. all in one line
        format.setOmitXMLDeclaration(omit); //omit the XML declaration only if requested

        StringWriter stringOut = new StringWriter();
        // Serialize DOM
        XMLSerializer    serializer = new XMLSerializer(stringOut,format);
        try{
            // As a DOM Serializer
            serializer.serialize( doc );
            stringOut.flush();
            stringOut.close();
            // str is reassigned only on success, so after an IOException toString returns the
            // previous result, or "" on the first call.
            str= stringOut.toString();
        }catch(IOException e){
            System.out.println("Exception occurred during Serialization: "+e.getMessage());
        }




        return str;


    }



}
