package org.lormedex.database;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
}
