/*
 * Stand-in for Oracle XML DB (not part of the product): turns the Oracle constructs that H2's Oracle
 * mode lacks into calls of the functions in XmlDbFunctions. The rest of the SQL text is left as it is.
 */
package org.lormedex.stubs.xmldb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where Oracle parses the SQL, this class rewrites the text with regular expressions, skipping
 * string literals, quoted identifiers and comments. Constructs the patterns do not catch are
 * passed to H2 unchanged.
 */
public class OracleSqlRewriter {

	private static final String FUNCTIONS = XmlDbFunctions.class.getName();
	private static final Pattern CREATE_FUNCTION = Pattern.compile("(?is)\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s+(\\w+).*");
	private static final Pattern PLSQL_BLOCK = Pattern.compile("(?is)\\s*(BEGIN|DECLARE)\\b.*");
	private static final Pattern REGISTER_SCHEMA = Pattern.compile(
		"(?is)DBMS_XMLSCHEMA\\s*\\.\\s*registerSchema\\s*\\(.*?'([^']*)'.*?bfilename\\s*\\(\\s*'[^']*'\\s*,\\s*'([^']*)'\\s*\\)");
	private static final Pattern FUNCTION_CALL = Pattern.compile("(?i)\\b(XMLElement|XMLAttributes|XMLForest|XMLConcat|XMLAgg|XMLType|extract)\\b\\s*(\\()?");
	private static final Pattern METHOD_CALL = Pattern.compile("(?i)\\.\\s*(getClobVal|getStringVal)\\s*\\(\\s*\\)");
	private static final Pattern ALIAS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+(\"[^\"]*\"|\\w+)\\s*");

	public static String rewrite(String sql) throws SQLException {
		Matcher m = CREATE_FUNCTION.matcher(sql);
		if (m.matches()) {
			// the PL/SQL body is not run: the function of the same name in XmlDbFunctions does its work
			return "CREATE ALIAS IF NOT EXISTS " + m.group(2) + " FOR \"" + FUNCTIONS + "." + m.group(2).toLowerCase() + "\"";
		}
		if (PLSQL_BLOCK.matcher(sql).matches()) {
			StringBuilder call = new StringBuilder();
			for (m = REGISTER_SCHEMA.matcher(sql); m.find();) {
				call.append(call.length() == 0 ? "CALL XDB_REGISTERSCHEMAS(" : ", ").append(literal(m.group(1))).append(", ").append(literal(m.group(2)));
			}
			if (call.length() == 0) {
				// Oracle runs any anonymous PL/SQL block. Here a block that has no registerSchema
				// call with bfilename fails instead.
				throw new SQLException("The Oracle XML DB stand-in runs only DBMS_XMLSCHEMA.registerSchema(.., bfilename(..)) blocks: " + sql);
			}
			return call.append(")").toString();
		}
		// Oracle gives INTERSECT the precedence of UNION (left to right); H2 binds it tighter
		sql = sql.replaceAll("(?is)\\(\\s*(\\(SELECT[^()]*(?:\\([^()]*\\)[^()]*)*\\)\\s*UNION\\s*\\(SELECT[^()]*(?:\\([^()]*\\)[^()]*)*\\))\\s*INTERSECT\\b", "(($1) INTERSECT");
		int from = 0;
		while ((m = find(FUNCTION_CALL, sql, from)) != null) {
			String name = m.group(1).toUpperCase();
			from = m.start() + 1;
			if (m.group(2) == null) {
				if (name.equals("XMLTYPE")) {
					// Oracle keeps XMLType as a type of its own. Here a bare XMLType, as in a
					// column definition, becomes CLOB, so such values are stored as plain XML
					// text.
					sql = sql.substring(0, m.start()) + "CLOB" + sql.substring(m.end());
				}
				continue;
			}
			int open = m.end() - 1;
			int close = match(sql, open);
			List<String> args = split(sql, open + 1, close);
			String call;
			if (name.equals("XMLELEMENT")) {
				args.set(0, literal(name(args.get(0).trim().replaceFirst("(?is)^NAME\\s+(?=\\S)", ""))));
				call = "XDB_ELEMENT(" + String.join(",", args) + ")";
			} else if (name.equals("XMLATTRIBUTES") || name.equals("XMLFOREST")) {
				StringBuilder s = new StringBuilder(name.equals("XMLFOREST") ? "XDB_FOREST(" : "XDB_ATTRIBUTES(");
				for (String arg : args) {
					Matcher a = ALIAS.matcher(arg);
					boolean aliased = a.matches() && depth(a.group(1)) == 0;
					s.append(s.charAt(s.length() - 1) == '(' ? "" : ", ").append(literal(name(aliased ? a.group(2) : arg)))
						.append(", ").append(aliased ? a.group(1) : arg);
				}
				call = s.append(")").toString();
			} else if (name.equals("EXTRACT") && args.size() != 2) {
				continue;
			} else {
				call = "XDB_" + name.substring(name.startsWith("XML") ? 3 : 0) + sql.substring(open, close + 1);
			}
			sql = sql.substring(0, m.start()) + call + sql.substring(close + 1);
		}
		while ((m = find(METHOD_CALL, sql, 0)) != null) {
			int start = m.start();
			while (start > 0 && Character.isWhitespace(sql.charAt(start - 1))) {
				start--;
			}
			if (start > 0 && sql.charAt(start - 1) == ')') {
				for (int i = 0; i < start; i++) {
					if (sql.charAt(i) == '(' && match(sql, i) == start - 1) {
						start = i;
						break;
					}
				}
			}
			while (start > 0 && (Character.isLetterOrDigit(sql.charAt(start - 1)) || "_$.\"".indexOf(sql.charAt(start - 1)) >= 0)) {
				start--;
			}
			String fn = m.group(1).equalsIgnoreCase("getClobVal") ? "XDB_CLOBVAL(" : "XDB_STRINGVAL(";
			sql = sql.substring(0, start) + fn + sql.substring(start, m.start()) + ")" + sql.substring(m.end());
		}
		return sql;
	}

	/** The element name an expression stands for: a quoted name as it is, an unquoted one in upper case. */
	private static String name(String expr) {
		expr = expr.trim();
		if (expr.endsWith("\"")) {
			return expr.substring(expr.lastIndexOf('"', expr.length() - 2) + 1, expr.length() - 1);
		}
		return expr.substring(expr.lastIndexOf('.') + 1).toUpperCase();
	}

	private static String literal(String s) {
		return "'" + s.replace("'", "''") + "'";
	}

	/** The first match outside string literals, quoted identifiers and comments. */
	private static Matcher find(Pattern p, String sql, int from) {
		boolean[] code = code(sql);
		Matcher m = p.matcher(sql);
		for (int i = from; m.find(i); i = m.start() + 1) {
			if (code[m.start()]) {
				return m;
			}
		}
		return null;
	}

	private static boolean[] code(String sql) {
		boolean[] code = new boolean[sql.length() + 1];
		char in = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (in == 0 && (c == '\'' || c == '"')) {
				in = c;
			} else if (in == 0 && sql.startsWith("/*", i)) {
				in = '*';
			} else if (in == 0 && sql.startsWith("--", i)) {
				in = '\n';
			} else if (in == c && in != '*' || in == '*' && sql.startsWith("*/", i - 1)) {
				in = 0;
				continue;
			}
			code[i] = in == 0;
		}
		code[sql.length()] = true;
		return code;
	}

	/** The position of the parenthesis closing the one at open. */
	private static int match(String sql, int open) {
		boolean[] code = code(sql);
		int depth = 0;
		for (int i = open; i < sql.length(); i++) {
			if (code[i] && sql.charAt(i) == '(') {
				depth++;
			} else if (code[i] && sql.charAt(i) == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private static int depth(String s) {
		boolean[] code = code(s);
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			depth += code[i] && s.charAt(i) == '(' ? 1 : code[i] && s.charAt(i) == ')' ? -1 : 0;
		}
		return depth;
	}

	/** The arguments between from and to, split at the commas outside parentheses. */
	private static List<String> split(String sql, int from, int to) {
		boolean[] code = code(sql);
		List<String> args = new ArrayList<String>();
		int depth = 0;
		int start = from;
		for (int i = from; i < to; i++) {
			char c = sql.charAt(i);
			if (code[i] && c == '(') {
				depth++;
			} else if (code[i] && c == ')') {
				depth--;
			} else if (code[i] && c == ',' && depth == 0) {
				args.add(sql.substring(start, i));
				start = i + 1;
			}
		}
		args.add(sql.substring(start, to));
		return args;
	}
}
