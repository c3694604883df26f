/*
 * Ant task that inserts one line into a text file at a zero-based index, or appends it when no
 * index is set. It loads the file into FileLines, adds the line and rewrites the file in place.
 */
package org.lormedex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.lormedex.util.FileLines;

public class InsertFileLine extends Task
{
   private String filename = null;
   /**
    * -111 marks the attribute as unset.
    */
   private int lineindex = -111;
   private String newline = null;

   public InsertFileLine()
   {
   }

   public void execute() throws BuildException
   {
      try
      {
         if (filename == null) throw new BuildException ("Attribute 'filename' has not been set");
         if (newline == null) throw new BuildException ("Attribute 'newline' has not been set");

         FileLines flines = new FileLines(filename);
         // no index given: append at the end
         if (lineindex == -111) lineindex = flines.size();

         // The index may equal the size: in a three-line file, 3 appends, while 4 throws, and the
         // catch below rethrows that as a BuildException.
         flines.add(lineindex, newline);
         flines.writeFile(filename);
      }
      catch (Exception e)
      { throw new BuildException(e.getMessage(), e); }
   }

   public void setFilename(String filename)
   { this.filename = filename; }

   public void setNewline(String newline)
   { this.newline = newline; }

   public void setLineindex(int lineindex)
   { this.lineindex = lineindex; }
}
