/*
 * Ant task that sets one property in a properties file while keeping its layout. It reads the
 * template file, or the target file itself when no template is given, with loadWithTemplate, then
 * sets the key to the value and writes the result to the target with storeWithTemplate. Comments,
 * blank lines and key order follow the template, and a key absent from it is written after the
 * template's lines.
 */
package org.lormedex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.lormedex.util.PropertiesWithTemplate;

public class PropertyToTemplate extends Task
{
   private String filename = null;
   private String template = null;
   private String key = null;
   private String value = null;

   public PropertyToTemplate()
   {
   }

   public void execute() throws BuildException
   {
      try
      {
         if (filename == null) throw new BuildException ("Attribute 'filename' has not been set");
         if (key == null) throw new BuildException ("Attribute 'key' has not been set");
         if (value == null) throw new BuildException ("Attribute 'value' has not been set");

         PropertiesWithTemplate pfile = new PropertiesWithTemplate();

         // load up the properties
         if (template != null) pfile.loadWithTemplate(template);
         else pfile.loadWithTemplate(filename);

         // add the key/value
         pfile.setProperty(key, value);

         // write back to file
         pfile.storeWithTemplate(filename);
      }
      catch (Exception e)
      { throw new BuildException(e.getMessage(), e); }
   }

   public void setFilename(String filename)
   { this.filename = filename; }

   public void setKey(String key)
   { this.key = key; }

   public void setValue(String value)
   { this.value = value; }

   public void setTemplate(String template)
   { this.template = template; }
}
