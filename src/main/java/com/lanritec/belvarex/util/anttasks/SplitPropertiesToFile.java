/*
 * Appends semicolon-separated entries from the properties attribute to fileName, one per line, and
 * reports the outcome in the success property.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.BufferedWriter;
import java.io.FileWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SplitPropertiesToFile extends Task
{

  private String fileName;
  private String properties;
  private static final String VERSION =
      "$Id: SplitPropertiesToFile.java $";
  public static final String sTrue = "true";
  public static final String sFalse = "false";

  public void execute() throws BuildException {
    // success is set through setNewProperty, so a value already defined in the project is kept;
    // only the first run in a build can set it.
    if (this.fileName == null) {
      getProject().setNewProperty("success", sFalse);
      throw new BuildException("File name not provided");
    }
    else if (this.properties == null) {
      getProject().setNewProperty("success", sFalse);
      throw new BuildException("Properties string not provided");
    }
    else {
      try {
        // The file is opened in append mode, so repeated runs add to it rather than replace it.
        FileWriter fstream = new FileWriter(this.fileName, true);
        BufferedWriter out = new BufferedWriter(fstream);
        String[] props = this.properties.split(";");
        
        for (String s : props) {
          // Each entry is wrapped in newlines: "a=1;b=2" writes "a=1" and "b=2" on their own
          // lines, separated by a blank line, even if the file did not end with a newline.
          out.write("\n" + s + "\n");
        }
        
        out.close();
        fstream.close();
        getProject().setNewProperty("success", sTrue);
      }
      catch(Exception e) {
        getProject().setNewProperty("success", sFalse);
        throw new BuildException("Error while creating properties file", e);
      }
    }
  }

  public void setFileName(String aFileName) {
    this.fileName = aFileName;
  }

  public void setProperties(String aProperties) {
    this.properties = aProperties;
  }
}
