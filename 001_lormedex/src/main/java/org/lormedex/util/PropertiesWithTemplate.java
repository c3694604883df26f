package org.lormedex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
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
         boolean continued = false;
         do
         {
            linein = br.readLine();
            /* replace each active property with template macro */
            if (linein != null)
            {
               String trimmed = linein.trim();
               // As for Properties.load, a property line ending in an odd number of "\" goes on in
               // the next line; such following lines are part of its value, written with its key.
               boolean part = continued;
               continued = linein.matches(".*?(?<!\\\\)(\\\\\\\\)*\\\\") & (part | !trimmed.startsWith("#") & !trimmed.startsWith("!"));
               if (!part & !trimmed.startsWith("#") & !trimmed.startsWith("!") & trimmed.length() > 0)
               {
                  // The key is read from the line by Properties.load itself, escapes and separators included.
                  Properties line = new Properties();
                  line.load(new StringReader(trimmed));
                  if (!line.isEmpty())
                  {
                     String key = String.valueOf(line.keys().nextElement());
                     if (!super.containsKey(key))
                     {
                        throw new RuntimeException(filename + " does not contain prop: " + key);
                     }
                     lines.add("@"+key);
                  }
               }
               else if (!part) lines.add(linein);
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
                  // Key and value are escaped as Properties.store does, so that load reads them back.
                  pw.println(escape(propkey, true) + " = " + escape(propval, false));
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
               pw.println(escape(propkey, true) + " = " + escape(String.valueOf(super.get(propkey)), false));
            }
         }
      }
      finally
      {
         pw.close();
      }
   }

   /** Escapes "\", a key's separators and spaces, a value's leading space, and characters outside printable ASCII. */
   private static String escape(String s, boolean key)
   {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c == '\\' || (c == ' ' && (key || i == 0)) || (key && "=:#!".indexOf(c) > -1)) sb.append('\\').append(c);
         else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
         else sb.append(c);
      }
      return sb.toString();
   }
}
