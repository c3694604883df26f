package org.lormedex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

public class PropertiesWithTemplate extends Properties
{
   private LinkedList lines = new LinkedList();

   public PropertiesWithTemplate()
   {
   }

   public PropertiesWithTemplate(Properties defaults)
   {
      super(defaults);
   }

   /**
    * The file is read twice: once by Properties.load for the values, then line by line for the
    * layout. The template list is never cleared, so a second call appends to it.
    */
   public void loadWithTemplate(String filename) throws IOException, RuntimeException
   {
      /* initialise properties with file */
      FileInputStream fis = new FileInputStream(filename);
      try
      {
         super.load(fis);
      }
      finally
      {
         fis.close();
      }

      /* load template lines */
      BufferedReader br = new BufferedReader (new FileReader(filename));
      try
      {
         String linein;
         do
         {
            linein = br.readLine();
            /* replace each active property with template macro */
            if (linein != null)
            {
               String trimmed = linein.trim();
               if (!trimmed.startsWith("#") & trimmed.length() > 0)
               {
                  // The key ends at the first "=", ":" or white space, as for Properties.load.
                  int equalpos = trimmed.split("[=:\\s]", 2)[0].length();
                  if (equalpos > -1)
                  {
                     String key = trimmed.substring(0,equalpos).trim();
                     // Splitting at the first separator can give a different key than load does, e.g.
                     // "a\=b = 1" gives "a\" here but "a=b" there, and that throws.
                     if (!super.containsKey(key))
                     {
                        throw new RuntimeException(filename + " does not contain prop: " + key);
                     }
                     lines.add("@"+key);
                  }
               }
               else lines.add(linein);
            }
         } while (linein!=null);
      }
      finally
      {
         br.close();
      }
   }

   public void storeWithTemplate(String filename) throws IOException
   {
      PrintWriter pw = new PrintWriter (new BufferedWriter(new FileWriter(filename)));

      LinkedList tempkeys = new LinkedList();

      ListIterator li = lines.listIterator(0);
      try
      {
         String lastline;
         while (li.hasNext())
         {
            // Removing consumes the template, so a second store writes every key at the end.
            lastline = String.valueOf(lines.removeFirst());
            if (lastline.startsWith("@"))
            {
               // prop line
               String propkey = lastline.substring(1);
               tempkeys.add(propkey);

               // write it out
               if (super.containsKey(propkey))
               {
                  String propval = String.valueOf(super.get(propkey));
                  // Values are written as they are, without the escaping Properties.store applies.
                  pw.println(propkey + " = " + propval);
               }
               else // if not in propertylist, assume it is unused line
               { pw.println("#@"+propkey); }
            }
            else pw.println(lastline); // comment and blank lines
         }

         /* if any properties are not written out, write them out ... */
         Enumeration keys = super.keys();
         // Keys not in the template, such as ones set after loading, follow in Hashtable order;
         // defaults are not written.
         while (keys.hasMoreElements())
         {
            String propkey = String.valueOf(keys.nextElement());
            if (!tempkeys.contains(propkey))
            {
               pw.println(propkey + " = " + super.get(propkey));
            }
         }
      }
      finally
      {
         pw.close();
      }
   }
}
