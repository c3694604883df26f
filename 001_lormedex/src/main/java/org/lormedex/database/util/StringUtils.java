package org.lormedex.database.util;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Wraps one fixed string; each method returns a new string or array and leaves it unchanged.
 */
public class StringUtils {
	private String exp;	
	
	/**
	* instantiates this class with a string expression
	*/
	public StringUtils(String inString)
	{
		exp = inString;
	}
	
	/**
	 * Splits a string using a regular expression
	 * 
	 * @param regex  the regular expression string used to partition the string into a
	 *               String array  
	 * @return       an array of strings, containing the sub-strings partitioned by the regular expression 
	 * @throws       RESyntaxException when the regular expression is not conform to the 
	 *               regular expression syntax.
	 */
	public String [] split(String regex) throws RESyntaxException
	{
		// The pattern is compiled anew on every call, in Jakarta Regexp syntax rather than
		// java.util.regex.
		RE pattern = new RE(regex);
		
		return pattern.split(exp);

	}
	
	/**
	 * Replaces all matches of a regular expression in the string
	 * 
	 * @param regex  the regular expression string whose matches are replaced  
	 * @param replacement the string that is used as a replacement 
	 * @return       the string with all matches replaced 
	 * @throws       RESyntaxException when the regular expression is not conform to the 
	 *               regular expression syntax.
	 */
	public String replaceAll(String regex, String replacement) throws RESyntaxException
	{
		RE pattern = new RE(regex);
		// Replacement text is inserted as given; without the backreference flag, $1 is not
		// expanded.
		return pattern.subst(exp, replacement);
	}

	/**
	 * Replaces the first match of a regular expression in the string
	 * 
	 * @param regex  the regular expression string whose first match is replaced  
	 * @param replacement the string that is used as a replacement 
	 * @return       the string with the first match replaced 
	 * @throws       RESyntaxException when the regular expression is not conform to the 
	 *               regular expression syntax.
	 */
	public String replaceFirst(String regex, String replacement) throws RESyntaxException
	{
		RE pattern = new RE(regex);
		return pattern.subst(exp, replacement, RE.REPLACE_FIRSTONLY);
	}

}
