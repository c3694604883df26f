/*
 * Resolves a config file name to an absolute path, as Config's constructor does before parsing.
 * The folder name comes from the ConfigFileDirectory key of the GdConfigFile resource bundle on
 * the classpath. The file is sought first in that folder under the user's home directory, then in
 * the working directory, and a ConfigException is thrown if neither exists.
 */
package org.lormedex.database.util;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FindConfigFile {
    private final String CONFIG_BASE_NAME = "GdConfigFile";

    public String getFileLocation(String configFilename)
        throws ConfigException
    {
        try {
            File file = null;

            String fs = System.getProperty("file.separator");
            String userhome = System.getProperty("user.home");
            String homefilepath = "";
            String currentfilepath = "";
            String configDirName = null;


            ResourceBundle rb = null;

            try {
                rb = ResourceBundle.getBundle(CONFIG_BASE_NAME);
            }
            catch (MissingResourceException mre) {
                throw new ConfigException("Could not find file " + CONFIG_BASE_NAME + ".properties, make sure this file is in the classpath.");
            }
            try {
                configDirName = rb.getString("ConfigFileDirectory");
            }
            catch (MissingResourceException mre) {
                throw new ConfigException("Could not find property " +
                                             "ConfigFileDirectory" +" in file " + CONFIG_BASE_NAME + ".properties. ");
            }


            if (userhome != null) {

                // For home /h, ConfigFileDirectory cfg and name a.xml this gives /h/cfg/a.xml on a
                // slash-separated system.
                String lormedexHome = userhome + fs + configDirName;

                homefilepath = lormedexHome + fs + configFilename;
                file = new File(homefilepath);
                if (!file.exists()) {
                    file = null;
                }
            }

            // Reached when there is no home directory or the home copy is missing, so the home
            // copy wins when both exist.
            if (file == null) {
                //fall back to the working directory
                currentfilepath = System.getProperty("user.dir") + fs + configFilename;
                file = new File(currentfilepath);
            }

            if (!file.exists()) {
                String configLocations = currentfilepath;
                if (userhome != null) {
                    configLocations = homefilepath + " or " + configLocations;
                }
                throw new ConfigException("Could not find file " + configLocations);
            }
            return file.getAbsolutePath();
        }
        catch (NullPointerException npe) {
            throw new ConfigException("Could not find file " + configFilename);
        }
    }

}
