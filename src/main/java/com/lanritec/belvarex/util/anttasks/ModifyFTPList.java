package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Takes a comma separated list of file names, appends a "*" wildcard
 * to each entry for FTP and stores the result in the given property.
 */

public class ModifyFTPList extends Task
{
  private String property;
  private String list;
  private static final String VERSION =  "$Id: ModifyFTPList.java 69730 2013-09-24 20:45:58Z ChrisExample $";

  public void execute() throws BuildException {
    // A list of "a,b" becomes "a*,b*"; an unset list throws a NullPointerException here.
    String files[] = list.split(",");
    StringBuilder sb = new StringBuilder();
    for (int x = 0; x < files.length; x++) {
      sb.append(files[x] + "*,");
    }
    // Drops the trailing comma; split always returns at least one element, so the builder is never
    // empty at this point.
    getProject().setProperty(property, sb.substring(0,sb.length()-1));  // remove trailing ","
  }

  public void setProperty(String prop) {
    this.property = prop;
  }

  public void setList(String aList) {
    this.list = aList;
  }

}
