/*
 * Builds per-system property sets from a base property file plus overrides. The constructor checks
 * the configured paths, then reads the connection properties file and, if a directory is given,
 * every file there with the given suffix. It takes the system names from connection keys
 * containing .pega.jdbc.url or .pega.rest.server.url. getPropertiesForSystem then gives each base
 * key a value from the connection overrides, else from the system-specific overrides from the most
 * to the least specific dotted level, else from the base file. Only keys present in the base
 * properties appear in the result.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class MultiSystemPropertyFileReader extends BasePropertyFileReader {
  private static final String VERSION = "$Id: MultiSystemPropertyFileReader.java 156914 2015-10-06 05:33:50Z SamPlaceholder $";
  private final String connectionPropertiesFile;
  private final String systemFilesSuffix;
  private final String pathToSystemProperties;
  private final static String PEGA_JDBC_URL = ".pega.jdbc.url";
  private final static String PEGA_REST_SERVER_URL = ".pega.rest.server.url";


  /**
   * These start empty and are replaced in initialize. Field initializers run before the
   * constructor body, so the fields are not null while validate runs.
   */
  private Properties connectionProperties = new Properties();
  private Properties systemSpecificProperties = new Properties();
  private Set<String> systemNames = new HashSet<String>();

  public MultiSystemPropertyFileReader(String basePropertyFile,
                                       Project project,
                                       boolean echo,
                                       String connectionPropertiesFile,
                                       String pathToSystemProperties,
                                       String systemFilesSuffix) throws IOException {
    super(basePropertyFile,project,echo);
    this.connectionPropertiesFile = connectionPropertiesFile;
    this.systemFilesSuffix = systemFilesSuffix;
    this.pathToSystemProperties = pathToSystemProperties;
    // validate must run first because initialize opens the files it checks. A missing system
    // directory is allowed only because initialize then skips reading it.
    validate();
    initialize();
  }


  private void initialize() throws IOException {
    connectionProperties = readPropertiesFromFile(getConnectionPropertiesFile(), true, "");             //read DB properties
    systemSpecificProperties = new Properties();
    if ( getPathToSystemProperties() != null ) {
      systemSpecificProperties = readPropertiesFromFiles(getPathToSystemProperties(),getSystemFilesSuffix());  //read system specific values
    }
    systemNames = identifySystemNames(connectionProperties);
  }


  public String getConnectionPropertiesFile() {
    return connectionPropertiesFile;
  }

  public String getSystemFilesSuffix() {
    return systemFilesSuffix;
  }

  public String getPathToSystemProperties() {
    return pathToSystemProperties;
  }

  private void validate() {
    if ( getConnectionPropertiesFile() == null ) {
      throw new BuildException("Connection properties file not set");
    }
    if ( !FileUtils.validateFile(getConnectionPropertiesFile()) ) {
      throw new BuildException("Connection Property file " + getConnectionPropertiesFile() + " is not a valid file");
    }
    // The suffix is checked only when a system directory is given, because it is used only to pick
    // files in that directory.
    if ( getPathToSystemProperties() != null ) {
      if ( !FileUtils.validateDirectory(getPathToSystemProperties()) ) {
        throw new BuildException("Directory path for system specific properties " + getPathToSystemProperties() + " is invalid");
      }
      if ( (systemFilesSuffix == null) || (systemFilesSuffix.length() <= 0) ) {
        throw new BuildException("Invalid System files suffix");
      }
    }

  }

  public Set<String> getSystemNames() {
    return systemNames;
  }


  public Properties getPropertiesForSystem(String systemName) throws IOException {
    // Names must match exactly as they were cut from the connection keys, in their original case.
    if ( !getSystemNames().contains(systemName) ) {
      throw new BuildException("Invalid System Name " + systemName);
    }
    return getPropertiesForSystem(systemName,connectionProperties,systemSpecificProperties,super.getProperties());
  }


  private Properties getPropertiesForSystem(String systemName,
                                            Properties connectionProperties,
                                            Properties systemSpecificProperties,
                                            Properties baseProperties) throws IOException {

    // 1. First check if the key is in the connection properties
    // 2. If none available, check if its in the sitespecific. If found, then copy identical value
    // 3. If none available, check at the system group level - (refer naming convention)
    // 4. If nothing is found, use the base property


    Set<String> baseKeySet = baseProperties.stringPropertyNames();
    Properties propertiesofEachSystem = new Properties();
    for ( String baseKey : baseKeySet ) {
      String value = baseProperties.getProperty(baseKey);
      // Connection overrides use the system name in its given case, for example Prod.East.db.user
      // for the base key db.user.
      String overriddenKey = systemName + "." + baseKey;
      if ( connectionProperties.containsKey(overriddenKey) ) {
        value = connectionProperties.getProperty(overriddenKey);
      } else {
        boolean valueFound = false;
        // System-specific keys are looked up in lower case, dropping one dotted level per pass.
        // For Prod.East and db.user it tries prod.east.db.user, then prod.db.user, then keeps the
        // base value once no dot is left.
        String sysOverriddenKey = systemName.toLowerCase() + "." + baseKey;
        String subSystem = systemName.toLowerCase();
        do {
          if ( systemSpecificProperties.containsKey(sysOverriddenKey) ) {
            value = systemSpecificProperties.getProperty(sysOverriddenKey);
            valueFound = true;
          } else {
            int index = subSystem.lastIndexOf(".");
            if ( index > -1 ) {
              subSystem = subSystem.substring(0,index);
              sysOverriddenKey = subSystem + "." + baseKey;
            } else {
              valueFound = true;
            }
          }
        } while ( !valueFound );
      }

      propertiesofEachSystem.put(baseKey,value);
    }

    return propertiesofEachSystem;
  }



  private Set<String> identifySystemNames(Properties connectionProperties) {
    Set<String> keySet = connectionProperties.stringPropertyNames();
    Set<String> systemNames = new TreeSet<String>();
    for ( String key : keySet ) {
      // The search runs on the lowercased key, but the name is cut from the original key, so
      // Prod.East.pega.jdbc.url gives Prod.East. The TreeSet sorts the names and keeps one copy of
      // a system listed under both suffixes.
      int index = key.toLowerCase().indexOf(PEGA_JDBC_URL);
      if ( index == -1 ) {
        index = key.toLowerCase().indexOf(PEGA_REST_SERVER_URL);
      }
      if ( index > -1 ) {
        String systemName = key.substring(0,index);
        systemNames.add(systemName);
      }
    }
    return systemNames;
  }

  private Properties readPropertiesFromFiles(String pathToSystemProperties,final String fileSuffix) throws IOException {
    Properties systemSpecificProperties = new Properties();
    File sysPropDirectory = new File(pathToSystemProperties);
    final String fileSuffixLowerCase = fileSuffix.toLowerCase();
    // Only file names ending with a dot plus the suffix, in any case, are read. With suffix props,
    // Prod.East.PROPS is accepted.
    String sysFileList[] = sysPropDirectory.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        if ( name.toLowerCase().endsWith("." + fileSuffixLowerCase) ) {
          return true;
        }
        return false;
      }
    });

    for ( String sysFile : sysFileList ) {
      File sysPropertyFile = new File(pathToSystemProperties,sysFile);
      // The system name is the file name up to the first occurrence of the dot and suffix, so
      // Prod.East.props gives Prod.East, which is passed lowercased. putAll lets a later file
      // replace a key set by an earlier one, and File.list returns files in no fixed order.
      String sysName = sysFile.substring(0,sysFile.toLowerCase().indexOf("." + fileSuffix.toLowerCase()));
      systemSpecificProperties.putAll(readPropertiesFromFile(sysPropertyFile.getPath(),true,sysName.toLowerCase()));
    }

    return systemSpecificProperties;
  }

}
