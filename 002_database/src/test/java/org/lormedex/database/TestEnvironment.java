package org.lormedex.database;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.lormedex.database.util.Config;
import org.lormedex.stubs.xmldb.OracleXmlDbDriver;

/**
 * Gives a test a fresh user home whose .lormedex folder holds copies of the project's
 * configuration files (002_database/conf and 001_lormedex/conf).
 */
public class TestEnvironment {

	public static File home;

	public static File newHome() throws Exception {
		home = Files.createTempDirectory("lormedex-home").toFile();
		File configDir = new File(home, ".lormedex");
		configDir.mkdirs();
		File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (!new File(root, "002_database").isDirectory()) {
			root = root.getParentFile();
		}
		for (String part : new String[] {"002_database", "001_lormedex"}) {
			File[] files = new File(new File(root, part), "conf").listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Files.copy(files[i].toPath(), new File(configDir, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("user.home", home.getPath());
		return configDir;
	}

	/** A connection to the database of the home's ServerConfig.xml, through the driver it names. */
	public static Connection connect() throws Exception {
		Config cfg = new Config("ServerConfig.xml");
		cfg.parseNodes("jdbcdatabase");
		Class.forName(cfg.getConfig("driver"));
		return DriverManager.getConnection(cfg.getConfig("jdbcurl") + cfg.getConfig("dbname"), cfg.getConfig("username"), cfg.getConfig("passwd"));
	}

	/** Creates the database in the home made by newHome() by running its lormedex-schema.sql. */
	public static void createDatabase() throws Exception {
		try (Connection con = connect(); Reader script = new FileReader(new File(home, ".lormedex/lormedex-schema.sql"))) {
			OracleXmlDbDriver.runScript(con, script);
		}
	}

	/** Adds a database user with one certificate subject. */
	public static void addUser(String userID, String certificateSubject) throws Exception {
		update("INSERT INTO Users (UserID) VALUES (?)", userID);
		update("INSERT INTO UserCertificates (UserID, CertificateSubject) VALUES (?, ?)", userID, certificateSubject);
	}

	/** Adds a group of existing users. */
	public static void addGroup(String groupID, String... userIDs) throws Exception {
		update("INSERT INTO UserGroup (GroupID) VALUES (?)", groupID);
		for (String userID : userIDs) {
			update("INSERT INTO MemberOf (UserID, GroupID) VALUES (?, ?)", userID, groupID);
		}
	}

	private static void update(String sql, String... values) throws Exception {
		try (Connection con = connect(); PreparedStatement p = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				p.setString(i + 1, values[i]);
			}
			p.executeUpdate();
		}
	}
}
