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
      // Replaces every occurrence. Each pass rescans the whole new string, so an occurrence formed
      // where replaced text meets its neighbours is replaced too.
      int pos = origStr.indexOf(oldStr);
      if (pos < 0) {
        return origStr;
      }
      int len = oldStr.length();
      String h = origStr.substring(0, pos);
      String t = origStr.substring(pos + len);
      String resultStr = h + newStr + t;
      pos = resultStr.indexOf(oldStr);
      if (pos != -1) {
        return replaceString(resultStr, oldStr, newStr);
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
