/*
 * Thin wrappers over Jakarta Regexp RE; each call compiles the pattern afresh, and a malformed
 * pattern raises RESyntaxException.
 */
package org.lormedex.database.util;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class StringUtility {
    
    public String[] split(String exp, String regex) throws RESyntaxException {

        //compile regular expression
        RE pattern = new RE(regex);
        
        return pattern.split(exp);
    }
    
    /**
     * Replaces every match, while replaceFirst changes only the first: with regex "-" and
     * replacement "+", "a-b-c" becomes "a+b+c" here and "a+b-c" there.
     */
    public String replaceAll(String exp, String regex, String replacement) throws RESyntaxException {
        RE pattern = new RE(regex);
        return pattern.subst(exp, replacement);
    }
    
    public String replaceFirst(String exp, String regex, String replacement) throws RESyntaxException {
        RE pattern = new RE(regex);
		// Only the first match is replaced.
		return pattern.subst(exp, replacement,RE.REPLACE_FIRSTONLY);
    }
}
