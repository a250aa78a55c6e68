/*
 * Abstract Ant task base that reads a bootstrap properties file through JDBCUtils the first time a
 * bootstrap property is requested, then serves later lookups from that cached set.
 * setBootstrapFile must be called before the first getBootstrapProp.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public abstract class BootstrapAntTask extends PRConfigAntTask
{
  private static final String VERSION = "$Id: BootstrapAntTask.java 127306 2015-03-09 18:47:14Z ChrisMorgan $";
  private Properties bootstrapProps;
  private String bootstrapFile;

  public String getBootstrapProp(String key)
  {
    // The file is parsed only once. Changing bootstrapFile after the first lookup has no effect.
    if (bootstrapProps == null) {
      initProperties();
    }
    return bootstrapProps.getProperty(key);
  }

  public void setBootstrapFile(String file) {
    bootstrapFile = file;
  }

  private void initProperties() {
    if (bootstrapFile == null) {
      throw new BuildException("bootstrapFile not set");
    }
    try {
      bootstrapProps = new JDBCUtils().parsePropertiesFile(bootstrapFile);
    } catch (FileNotFoundException e) {
      throw new BuildException("Could not find file " + bootstrapFile, e);
    } catch (IOException e) {
      throw new BuildException("Error reading from file " + bootstrapFile, e);
    }
  }
}
