/*
 * Stand-in for Oracle XML DB and its JDBC driver (not part of the product). URL jdbc:xmldb:<H2 database
 * path>, e.g. jdbc:xmldb:~/.lormedex/lormedexdb: an H2 file database in Oracle compatibility mode, whose
 * connections rewrite each SQL text with OracleSqlRewriter before H2 runs it. main() runs an SQL*Plus
 * style script (statements end with ';', PL/SQL blocks with a line holding '/'), as SQL*Plus would.
 */
package org.lormedex.stubs.xmldb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleXmlDbDriver implements Driver {

	public static final String PREFIX = "jdbc:xmldb:";
	private static final Pattern PLSQL_START = Pattern.compile("(?i)(CREATE\\s+(OR\\s+REPLACE\\s+)?(FUNCTION|PROCEDURE)|BEGIN|DECLARE)\\b.*");
	private static final String[] FUNCTIONS = {"XDB_ELEMENT element", "XDB_ATTRIBUTES attributes", "XDB_FOREST forest",
		"XDB_CONCAT concat", "XDB_TYPE xmltype", "XDB_CLOBVAL clobval", "XDB_STRINGVAL stringval", "XDB_EXTRACT extract",
		"XDB_REGISTERSCHEMAS registerSchemas"};

	static {
		try {
			DriverManager.registerDriver(new OracleXmlDbDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()).replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;MAX_COMPACT_TIME=0", info);
		try (Statement s = h2.createStatement()) {
			String functions = XmlDbFunctions.class.getName();
			for (String f : FUNCTIONS) {
				String[] aliasMethod = f.split(" ");
				s.execute("CREATE ALIAS IF NOT EXISTS " + aliasMethod[0] + " FOR \"" + functions + "." + aliasMethod[1] + "\"");
			}
			s.execute("CREATE AGGREGATE IF NOT EXISTS XDB_AGG FOR \"" + XmlDbFunctions.XmlAgg.class.getName() + "\"");
			// the XML DB view of the registered XML schemas
			s.execute("CREATE TABLE IF NOT EXISTS USER_XML_SCHEMAS (SCHEMA_URL VARCHAR2(700) PRIMARY KEY, SCHEMA CLOB)");
		}
		return (Connection) wrap(h2, Connection.class, null);
	}

	/** Rewrites the SQL text handed to the target; wraps the statements it creates the same way. */
	private static Object wrap(Object target, Class<?> type, Object connection) {
		InvocationHandler handler = (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
				&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
				args[0] = OracleSqlRewriter.rewrite((String) args[0]);
			}
			if (name.equals("getConnection") && connection != null) {
				return connection;
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (name.equals("createStatement")) {
				return wrap(result, Statement.class, proxy);
			}
			return result;
		};
		return Proxy.newProxyInstance(OracleXmlDbDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/** Runs an SQL*Plus style script on the connection. */
	public static void runScript(Connection con, Reader script) throws IOException, SQLException {
		BufferedReader in = new BufferedReader(script);
		StringBuilder sql = new StringBuilder();
		boolean block = false;
		try (Statement s = con.createStatement()) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String t = line.trim();
				if (sql.length() == 0 && (t.isEmpty() || t.startsWith("--"))) {
					continue;
				}
				if (sql.length() == 0) {
					block = PLSQL_START.matcher(t).matches();
				}
				if (block && t.equals("/")) {
					s.execute(sql.toString());
					sql.setLength(0);
				} else if (!block && t.endsWith(";")) {
					s.execute(sql.append(line, 0, line.lastIndexOf(';')).toString());
					sql.setLength(0);
				} else {
					sql.append(line).append('\n');
				}
			}
		}
	}

	/** Usage: OracleXmlDbDriver url user password script.sql */
	public static void main(String[] args) throws Exception {
		try (Connection con = DriverManager.getConnection(args[0], args[1], args[2]); Reader script = new FileReader(args[3])) {
			runScript(con, script);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
