package org.lormedex.database;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.doomdark.uuid.UUIDGenerator;

/**
 * <p>Title: Gdclient</p>
 *
 * <p>Description: The class to generate the important mandatory fields for the
 * metadata like, ID etc</p>
 */
public class MetadataGenerator {
   // Standard Metadata fields

   /** The name of the file */
   private String filename = null;


   /** The file separator for the intended platform*/
   private String fs;

   /** The java file object */
   private File file;


    /** User Id */
   private String userID = null;

   /** The Local Name */
   private String localName=null;

   /** The byte-size of the file */
   private long byteSize=-1;

   /** The data format */
   private String format=null;

   /** The create date */
   private String createDate=null;

   /** The ID */
   private String ID=null;

   /** The Datagroup name */
   private String datagroupName;

   /**
    * This is for setting up everything when the File exists
    * @param name input file name
    */
   public MetadataGenerator(String name){
   // For an existing file, name, size, format, date and ID are filled in; otherwise only the ID is
   // set, and the other fields stay null, or -1 for the size.
   file = new File(name);
   if(file.exists()==true){
    filename=name;

    fs= file.separator;

   setLocalName();
   setByteSize();
   setFormat();
   setCreateDate();
   setID(getLocalName());

   }
else //This is the case when the file does not exist
   {
   // The whole given string, path included, is the ID prefix here, while an existing file uses
   // only its bare name.
   setID(name);
   }

   }

  /**
   * This gets userID
   * @return userID
   */
  public String getUserID(){
  return userID;
 }


/**
 * This extracts and sets the LocalName
 */
private void setLocalName(){
localName = file.getName();
}
  /**
   * This gets LocalName
   * @return LocalName
   */


public String getLocalName(){
return localName;
}
/**
 * This extracts and sets ByteSize
 */
private void setByteSize(){
byteSize= file.length();

}
/**
 * This gets ByteSize
 * @return ByteSize
 */
public long getByteSize(){
return byteSize;
}

/**
 * This figures out Format
 */
private void setFormat(){
if(localName==null){
 setLocalName();
}
String lName = localName;
// Format is everything after the first dot: "run.out.tar" gives "out.tar"; no dot gives "".
int index = lName.indexOf(".");
if(index >-1){
format =  lName.substring(index+1);
}
else{
  format = "";
}
}

/**
 * This gets format
 * @return format
 */
public String getFormat(){
return format;
}
private void setCreateDate(){
Date created= new Date(file.lastModified());
// Local time with no zone designator.
SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
createDate= formatter.format(created);

}

public String getCreateDate()
{
    return createDate;
}

private void setID(String name){
  UUIDGenerator gen = UUIDGenerator.getInstance();

// Dots become underscores and a random UUID is appended: "a.dat" gives "a_dat_" followed by the
// UUID, so repeated calls never reuse an ID.
ID = name.replace('.', '_') + "_"+gen.generateRandomBasedUUID().toString();
}
public String getID()

{
return ID;
}




}
