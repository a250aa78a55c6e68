package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compilation Result object encapsulates results from a PRCompiler performCompile(), both compilation
 * units (source contents), and class units (compiled output).  Some additional helper data is included, such as
 * a dotted notation form of the compilation unit name.<br>
 */
public class CompilationResult
{
  private static final String VERSION = ModuleVersion.register("$Id: CompilationResult.java 186366 2016-04-07 18:20:11Z AlexMorgan $");

  private static final String COM_BELVAREX_GENERATED_DOT = "com.belvarex.generated.";
  /**
   * Matches runs of separators, so "a//b" and "a\\b" both become "a.b".
   */
  private static final Pattern oPathToName = Pattern.compile("(\\\\|/)+"); // one or more slashes or backslashes

  private final List<ClassUnit> mClassUnits = new ArrayList<ClassUnit>();
  private final CompilationUnit mCompilationUnit;
  private final String mOuterClassDottedName;

  /**
   * Converts hierarchical path to abstract java compilation unit name to dotted, ala java class loading language, and
   * returns it.
   *
   * @param outerClassName Path format using / or \, not including .class.<br>
   * A leading separator is dropped, every other run of separators becomes a dot.
   *
   * @return Dotted notation, e.g. for /com/example/MyRule it returns com.example.MyRule
   */
  static String convertCompilationUnitNameToDotted(String outerClassName)
  {
    if (outerClassName.endsWith(".class")) {
    	throw new IllegalArgumentException("Class names should not include the .class suffix: " + outerClassName);
    }

    // StringBuffer is used because Matcher.appendReplacement accepts it.
    StringBuffer name = new StringBuffer(outerClassName.length());

    Matcher  matcher = oPathToName.matcher(outerClassName);
    while (matcher.find()) {
        // A run at position 0 is dropped so "/com/x" gives "com.x" rather than ".com.x"; a
        // trailing run still becomes a trailing dot.
        matcher.appendReplacement(name, matcher.start() == 0 ? "" : ".");
    }

    return matcher.appendTail(name).toString();
  }

  public CompilationResult(String compilationUnitName, char[] javaSource)
  {
    // The path is converted twice, here and for the compilation unit, so both must give the same
    // name.
    String outerClassName = PRCompilerUtil.convertFilePathToClassPath(compilationUnitName);
    if (outerClassName.endsWith(".class")) {
    	throw new IllegalArgumentException("Class names should not include the .class suffix: " + outerClassName);
    }
    this.mOuterClassDottedName = CompilationResult.convertCompilationUnitNameToDotted(outerClassName);
    this.mCompilationUnit = new CompilationUnit(PRCompilerUtil.convertFilePathToClassPath(compilationUnitName), javaSource);
  }

  public String getOuterClassDottedName()
  {
    return mOuterClassDottedName;
  }

  public void addClassUnit(ClassUnit aClassUnit)
  {
    mClassUnits.add(aClassUnit);
  }

  public CompilationUnit getCompilationUnit() {
    return mCompilationUnit;
  }

  public List<ClassUnit> getClassUnits() {
    return mClassUnits;
  }

  /**
   * Simple wrapper class, Java source compilation unit.
   */
  public static class CompilationUnit
  {
    private String mSourcePath;
    private char[] mSourceContent;

    public CompilationUnit(String aSourcePath, char[] aSourceContent)
    {
      // Appends the extension only when missing, so "com/x/Rule" and "com/x/Rule.java" give the
      // same source path.
      if (!aSourcePath.endsWith(".java"))
        aSourcePath = aSourcePath + ".java";

      this.mSourcePath    = aSourcePath;
      this.mSourceContent = aSourceContent;
    }

    public String getSourcePath() {
      return mSourcePath;
    }

    public char[] getSourceContent() {
      return mSourceContent;
    }
  }

  /**
   * Simple wrapper class, Java class compilation unit.
   */
  public static class ClassUnit implements Comparable<ClassUnit>
  {
    private String mDottedClassName;
    private String mPathToClassFile;
    private byte[] mClassContent;

    public ClassUnit(String aClassName, byte[] aClassContent)
    {
      if (aClassName.endsWith(".class")) {
      	throw new IllegalArgumentException("Class names should not include the .class suffix: " + aClassName);
      }

      this.mDottedClassName = CompilationResult.convertCompilationUnitNameToDotted(aClassName);
      this.mPathToClassFile = aClassName + ".class";
      this.mClassContent    = aClassContent;
    }

    public String getDottedClassName() {
      return mDottedClassName;
    }

    public String getPathToClassFile() {
      return mPathToClassFile;
    }

    public byte[] getClassContent() {
      return mClassContent;
    }

    /**
     * Ordering by dotted name gives a stable write order when class units are sorted before
     * saving.
     */
    public int compareTo(ClassUnit aO) {
      return mDottedClassName.compareTo(aO.getDottedClassName());
    }
  }

  /**
   * This method returns true when the outer class lies in the generated (assembled) package.
   *
   * @return true if the outer class name starts with the generated package prefix
   */
  public boolean isAssembled()
  {
    return mOuterClassDottedName.startsWith(COM_BELVAREX_GENERATED_DOT);
  }

  /**
   * This method returns true when the outer class lies in a sub-package of the generated (assembled) package,
   * which excludes library assembles.<br>
   *
   * @return true for an assembled class that is not a library
   */
  public boolean isAssembledNonLibrary()
  {
    // Requires another dot after the prefix: "com.belvarex.generated.a.B" qualifies,
    // "com.belvarex.generated.B" does not.
    return isAssembled() && mOuterClassDottedName.indexOf('.',COM_BELVAREX_GENERATED_DOT.length()) >= 0;
  }

  /**
   * Tells whether the compilation produced any class units.
   *
   * @return True if successful.
   */
  public boolean wasSuccessful()
  {
    // Success means at least one class unit was added; a result with none counts as failed.
    return !mClassUnits.isEmpty();
  }
}
