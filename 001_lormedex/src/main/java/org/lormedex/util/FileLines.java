/*
 * Holds a text file as a list of its lines, without line terminators, so callers can edit lines by
 * index and write them back. Callers load with the filename constructor or loadFile, change
 * entries, then call writeFile once, because writing drains the list.
 */
package org.lormedex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.ListIterator;

public class FileLines extends LinkedList
{
   public FileLines ()
   {
   }

   public FileLines (String filename) throws IOException
   {
      loadFile(filename);
   }

   public void loadFile (String filename) throws IOException
   {
      // Clearing first makes a reload replace the contents instead of adding to them.
      super.clear();

      BufferedReader br = new BufferedReader (new FileReader(filename));
      try
      {
         String linein;
         do
         {
            linein = br.readLine();
            if (linein != null) super.add(linein);
         } while (linein!=null);
      }
      finally
      {
         br.close();
      }
   }

   /* writes every line to the file, emptying this list */
   public void writeFile (String filename) throws IOException
   {
      PrintWriter pw = new PrintWriter (new BufferedWriter(new FileWriter(filename)));
      ListIterator li = super.listIterator(0);
      try
      {
         while (li.hasNext())
         {
            // The loop ends once removeFirst has emptied the list, and println ends each line with
            // the platform line separator.
            pw.println(super.removeFirst());
         }
      }
      finally
      {
         pw.close();
      }
   }

   public void replaceLine(int index, String newline) throws IllegalArgumentException
   {
      if (index < 0) throw new IllegalArgumentException("index less than zero");
      // Valid indices run from 0 to size-1, so for a three-line file index 3 is rejected here.
      if (index >= super.size()) throw new IllegalArgumentException("index greater than number of elements");

      super.remove(index);
      super.add(index, newline);
   }
}
