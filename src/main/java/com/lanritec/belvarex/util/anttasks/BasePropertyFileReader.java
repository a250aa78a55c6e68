/*
 * Loads a base properties file with a hand-written line parser instead of Properties.load. Each
 * line is split at its first unescaped '=', and the escapes \#, \:, \=, \! and \\ are undone in
 * both key and value. Keys can carry a dotted prefix. A value already set as an Ant project
 * property wins over the file unless overriding is requested. The constructor checks the file and
 * loads it at once, and getProperties returns that cached set.
 */
package com.lanritec.belvarex.util.anttasks;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BasePropertyFileReader
{
  private static final String VERSION = "$Id: BasePropertyFileReader.java 191958 2016-05-10 13:13:45Z SamReed $";

  /**
   * A negative lookbehind matches an '=' with no backslash before it. For a\=b=c it matches at
   * index 4, giving the key a=b and the value c.
   */
  private static final Pattern unescapedEqualsPattern = Pattern.compile("(?<!\\\\)([=])");
  private static final String HASH = "#";
  private static final String EQUALS = "=";
  protected static final String DOT = ".";


  private final String basePropertyFile;
  private final boolean echo;
  private final Project project;
  /**
   * This initial value is always replaced by the constructor's read.
   */
  private Properties baseProperties = new Properties();

  public BasePropertyFileReader(String aBasePropertyFile, Project aProject, boolean aEcho) throws IOException
  {
    basePropertyFile = aBasePropertyFile;
    project = aProject;
    echo = aEcho;
    // Validation runs before reading, so a missing or invalid file surfaces as a BuildException
    // rather than an IOException.
    validate();
    baseProperties = readPropertiesFromFile(getBasePropertyFile(), false);
  }

  public String getBasePropertyFile()
  {
    return basePropertyFile;
  }

  public boolean isEcho()
  {
    return echo;
  }

  protected Properties getProperties() throws IOException
  {
    return baseProperties;
  }

  private void warn(String msg)
  {
    System.out.println("WARN: " + msg);
  }

  private void validate()
  {
    if (getBasePropertyFile() == null) {
      throw new BuildException("Base property file not set");
    }
    if (!FileUtils.validateFile(getBasePropertyFile())) {
      throw new BuildException("Base Property File " + getBasePropertyFile() + " is not a valid file");
    }
  }

  public Properties readPropertiesFromFile(String aFile, boolean aOverrideExistingValues) throws IOException
  {
    // An empty prefix leaves keys exactly as written.
    return readPropertiesFromFile(aFile, aOverrideExistingValues, "");
  }

  protected Properties readPropertiesFromFile(String aFile, boolean aOverrideExistingValues, String aKeyPrefix) throws IOException
  {
    Properties aProps = new Properties();
    try (BufferedReader bis = new BufferedReader(new FileReader(aFile)))
    {
      String line = null;
      while ((line = bis.readLine()) != null) {
        // Only a '#' in the very first column marks a comment. Lines without any '=' are ignored,
        // so ':' separators and continuation lines are not recognised.
        if ((!line.startsWith("#")) && (line.contains("=")))
        {
          handleEscapesAndOverrides(aProps, line, aOverrideExistingValues, aKeyPrefix);
        }
      }
    }
    return aProps;
  }

  public void handleEscapesAndOverrides(Properties aProps, String aString, boolean aOverrideExistingValues, String aKeyPrefix)
  {
    int indexOfEquals = getIndexOfFirstUnescapedEquals(aString);

    // An index of 0 means an empty key, as in =x, and -1 means no unescaped '=' was found. Both
    // lines are dropped.
    if (indexOfEquals > 0)
    {
      String key = getKeyWithoutEscapedChars(aString, indexOfEquals);
      // The prefix is unescaped and joined with a dot. For example, the prefix db and the line
      // url=x give the key db.url.
      aKeyPrefix = replaceAllEscapes(aKeyPrefix);
      if (!Strings.isNullOrEmpty(aKeyPrefix)) {
        key = aKeyPrefix + "." + key;
      }
      String value = getValueWithoutEscapedChars(aString, indexOfEquals);

      String exisitingValue = null;
      if (project != null) {
        exisitingValue = project.getProperty(key);
      }
      // Unless aOverrideExistingValues is true, an existing project property replaces the file's
      // value. If the project already has db.url=y, the entry db.url=x stores y.
      if ((exisitingValue != null) && (!aOverrideExistingValues)) {
        value = exisitingValue;
      }
      // Duplicates are only warned about on stdout. The put below replaces the earlier value, so
      // the last line wins.
      if (aProps.containsKey(key)) {
        warn("Duplicate entry found for key '" + key + "'");
        warn("Old Value '" + aProps.getProperty(key) + "'");
        warn("New Value '" + value + "'");
      }
      aProps.put(key, value);
    }
  }

  private static int getIndexOfFirstUnescapedEquals(String line) {
    int result = -1;
    Matcher matcher = unescapedEqualsPattern.matcher(line);
    if (matcher.find()) {
      result = matcher.start();
    }

    return result;
  }

  private static String getKeyWithoutEscapedChars(String line, int indexOfEquals) {
    return replaceAllEscapes(line.substring(0, indexOfEquals).trim());
  }

  private static String getValueWithoutEscapedChars(String line, int indexOfEquals) {
    return replaceAllEscapes(line.substring(indexOfEquals + 1).trim());
  }

  private static String replaceAllEscapes(String line) {
    String result = line.replace("\\#", "#");
    result = result.replace("\\:", ":");
    result = result.replace("\\=", "=");
    result = result.replace("\\!", "!");
    // The replacements run in this order, so \\# in the file ends up as \#.
    result = result.replace("\\\\", "\\");
    return result;
  }
}
