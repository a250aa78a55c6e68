package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract representation of a pattern component whose root is built.
 * 
 */
abstract public class Pattern {

  static public final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";
  static public final String VERSION = ModuleVersion.register(
          "$Id: Pattern.java 0 2019-10-10 14:59:04Z - $");
          
  private static final LogHelper oLog = new LogHelper(Pattern.class);

  protected String mName;

  protected String mPatternDef;

  protected int[] mTokenPattern;

  protected int[] mPositionMapping;

  protected int mIndexOfLastMappedField;

  /**
   * Read the next pattern definition, skipping comment lines, up to and including the first line
   * containing a semicolon. Returns null at end of input.
   */
  private static String readPatternFromDefinitionFile(BufferedReader br) throws IOException {
    // Lines are appended without a separator, so words split across lines run together; this is
    // why a definition must not break inside a word.
    StringBuilder result = new StringBuilder(1024);
    String line = null;

    while ((line = br.readLine()) != null) {
      // Only lines whose first character is '#' are comments; an indented '#' is kept as pattern
      // text.
      if (line.startsWith("#")) {
        continue;
      }

      result.append(line);

      // A semicolon in column 0 is not taken as the end, because indexOf must be greater than
      // zero. Text read after the last semicolon line is discarded at end of input.
      if (line.indexOf(";") > 0) {
        return result.toString();
      }
    }

    return null;
  }

  /**
   * Each pattern class must have a public constructor taking the definition String. The reader is
   * always closed, even when a constructor throws.
   */
  private static List loadPatternsFromBufferedReader(BufferedReader br, Class aClass)
          throws Exception {
    try {
      List list = new ArrayList();
      String line = null;
      Class[] constructorParams = new Class[] { String.class };

      while ((line = readPatternFromDefinitionFile(br)) != null) {
        // Looked up again for each definition; a missing constructor fails on the first entry, and
        // an empty input yields an empty list without any lookup.
        Constructor constructor = aClass.getConstructor(constructorParams);
        Object[] params = new Object[] { line };
        Pattern p = (Pattern) constructor.newInstance(params);

        list.add(p);
      }

      return list;
    } finally {
      if (br != null) {
        br.close();
      }
    }
  }

  /**
   * Reads in a pattern definition file and converts each entry into a Pattern object. <br>
   * <br>
   * Pattern definitions must be word separated. Comments may be placed on separate lines beginning
   * with a pound sign ('#').<br>
   * <br>
   * In the following example, pattern1 will be parsed correctly, but pattern2 will not.<br>
   * <br>
   * # this pattern is parsed correctly <br>
   * NAME; 10; TOKEN ; 11; <br>
   * <br>
   * # this pattern is not due to the line break. <br>
   * NAME <br>
   * 10; TOKEN ; 11;
   */
  public static List loadPatterns(String filename, Class aClass) {
    try {
      // Every failure, including a missing file or a bad definition, becomes a PRRuntimeException;
      // null is never returned.
      BufferedReader br = new BufferedReader(new FileReader(filename));

      return loadPatternsFromBufferedReader(br, aClass);
    } catch (Exception e) {
      String msg = "Unable to load pattern file.";
      oLog.error("Unable to load pattern file.", e);
      throw new PRRuntimeException("Unable to load pattern file.", e);
    }
  }

  public static List loadPatternsFromRuleBase(String aAppName, String aFileName, String aExt,
          Class aClass) {
    try {
      // Lookup the grammar text file based on the application and name provided
      PRThread thread = ThreadContainer.get();

      // Rule-base lookup needs a thread context to reach the database.
      if (thread == null) {
        String msg = "ThreadContainer not initialized.";
        oLog.error("ThreadContainer not initialized.");
        throw new PRRuntimeException("ThreadContainer not initialized.");
      }

      ParameterPage rftKeys = new ParameterPage();
      rftKeys.putString("pxObjClass", "Rule-File-Text");
      rftKeys.putString("pyApplicationName", aAppName);
      rftKeys.putString("pyFileName", aFileName);
      rftKeys.putString("pyFileType", aExt);

      ClipboardPage rftPage = null;
      String msg = "Unable to locate the grammar definition file.";

      try {
        // Returns null when no Rule-File-Text instance matches the four keys; that case is treated
        // the same as a database error.
        rftPage = thread.getDatabase().open(rftKeys, false);
      } catch (DatabaseException de) {
        oLog.error("Unable to locate the grammar definition file.", de);
        throw new PRRuntimeException("Unable to locate the grammar definition file.", de);
      }

      if (rftPage == null) {
        oLog.error("Unable to locate the grammar definition file.");
        throw new PRRuntimeException("Unable to locate the grammar definition file.");
      }

      String patternText = rftPage.getProperty("pyFileSource").getStringValue();
      BufferedReader br = new BufferedReader(new StringReader(patternText));

      return loadPatternsFromBufferedReader(br, aClass);
    } catch (Exception e) {
      String msg = "Unable to parse the pattern definition file.";
      oLog.error("Unable to parse the pattern definition file.", e);
      throw new PRRuntimeException("Unable to parse the pattern definition file.", e);
    }
  }

  /**
   * Returns the index of aType in aTokenTypes, or -1 when it is absent; with duplicates the first
   * index wins.
   */
  protected int getTokenType(String aType, String[] aTokenTypes) {
    for (int i = 0; i < aTokenTypes.length; i++) {
      if (aTokenTypes[i].equals(aType)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * @return position mapping
   */
  public int[] getFieldPosition() {
    return mPositionMapping;
  }

  public String getName() {
    return mName;
  }

  public int[] getTokenPattern() {
    return mTokenPattern;
  }

  public String toString() {
    return mName;
  }

  public int getIndexOfLastMappedField() {
    return mIndexOfLastMappedField;
  }
}
