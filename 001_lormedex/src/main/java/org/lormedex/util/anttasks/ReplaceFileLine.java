/*
 * Ant task that overwrites the line at a zero-based index in a text file. It loads the file into
 * FileLines, replaces that entry and rewrites the file in place.
 */
package org.lormedex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.lormedex.util.FileLines;

public class ReplaceFileLine extends Task
{
   private String filename = null;
   /**
    * -111 marks the attribute as unset, which makes it required, and a literal -111 also reads as
    * unset.
    */
   private int lineindex = -111;
   private String newline = null;

   public ReplaceFileLine()
   {
   }

   public void execute() throws BuildException
   {
      try
      {
         if (filename == null) throw new BuildException ("Attribute 'filename' has not been set");
         if (lineindex == -111) throw new BuildException ("Attribute 'lineindex' has not been set");
         if (newline == null) throw new BuildException ("Attribute 'newline' has not been set");

         FileLines flines = new FileLines(filename);
         // An index outside 0 to size-1 raises IllegalArgumentException, which the catch below
         // rethrows as a BuildException.
         flines.replaceLine(lineindex, newline);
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
