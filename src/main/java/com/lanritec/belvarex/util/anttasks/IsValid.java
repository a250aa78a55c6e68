/*
 * Sets a build property to "true" when a value matches a regular expression, and fails the build
 * if value, regex or property is not set.
 */
package com.lanritec.belvarex.util.anttasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class IsValid extends Task
{
  private static final String VERSION =
                            "$Id: IsValid.java 70935 2013-10-09 17:24:50Z RobinTester $";
  public static final String sTrue = "true";

  private String value;
  private String regex;
  private String property;

  public void setValue(String aValue) {
    value = aValue;
  }

  public void setRegex(String aRegex) {
    regex = aRegex;
  }

  public void setProperty(String aProperty) {
    property = aProperty;
  }

  public void execute()  throws BuildException
  {
    if (value == null) {
      throw new BuildException("value attribute is not set");
    }
    if (regex == null) {
      throw new BuildException("regex attribute is not set");
    }
    if (property == null) {
      throw new BuildException("property attribute is not set");
    }

    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(value);
    // matches() needs the whole value to match: regex [0-9]+ accepts 123 but not 12a. When there
    // is no match, the property is left unset, and setNewProperty does not change a property that
    // is already defined.
    if (matcher.matches()) {
      getProject().setNewProperty(property, sTrue);
    }
  }
}
