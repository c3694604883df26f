package org.lormedex.database.server;

/**
 * ReplaceString
 * The class provides string substitution method.  
 *
 */
public class ReplaceString {
  /**
   * Replace substring oldStr in origStr with newStr. 
   */ 
   public String replaceString(String origStr, String oldStr, String newStr) {
      // Replaces every occurrence. Each pass scans only the text after the last replacement, so
      // the replacement text is never scanned again. An empty oldStr replaces nothing.
      int pos = origStr.indexOf(oldStr);
      if (pos < 0 || oldStr.length() == 0) {
        return origStr;
      }
      int len = oldStr.length();
      String h = origStr.substring(0, pos);
      String t = origStr.substring(pos + len);
      String resultStr = h + newStr + t;
      pos = t.indexOf(oldStr);
      if (pos != -1) {
        return h + newStr + replaceString(t, oldStr, newStr);
      }
      return resultStr;
   }
   
   public static void main(String[] args) {
     ReplaceString rpStr = new ReplaceString();
     // Prints "xydfxyexyxybb".
     String newStr = rpStr.replaceString("abdfabeababbb", "ab", "xy");
     System.out.println(newStr);
   }
}
