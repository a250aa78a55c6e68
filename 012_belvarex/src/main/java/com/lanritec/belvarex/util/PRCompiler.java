package com.lanritec.belvarex.util;

import java.util.List;

/**
 * Provides an interface to a Java compiler.
 * A compiler instance is not guaranteed to be thread safe,
 * so callers should ensure that only a single request is
 * initiated through the compiler at a given time.  It is
 * possible however to create copies of the compiler 
 * configuration that can be used for compilation 
 * concurrently.
 * Also includes utilities to set compiler options
 */
public interface PRCompiler extends Cloneable
{
  /** Copyright information.  Insert this where needed */
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  /** Version identification. */
  public static final String VERSION = "$Id: PRCompiler.java,v 1.7 2006/04/28 19:31:39 devuser Exp $";
  /** Constant indicating compilation has been successful for rules purpose. */
  public static final int COMPILE_SUCCESS = 0;
  /** Constant indicating compilation failed errors for rules purpose. */
  public static final int COMPILE_FAIL = -1;
  /** Constant indicating compilation succeeded but with warnings */
  public static final int COMPILE_WARNINGS = 1;
  
  /**
   * Method to create and return new copy of the compiler with all the options
   * set and ready to use for compiling. This is needed to use the compiler in 
   * a multithreaded environment, so that options of one compilation are not
   * overwritten or reset by another.
   */
  public PRCompiler copy();

  /** 
   * Compile files specified and create class files.
   * @param aFileList list of files to be compiled.
   * @param anAddClassPath classpath to be added to current compiler classpath, appended.
   * @param anOutput buffer receiving the compiler output
   * @param aCompilerOptions list of other options to be added to compiler options
   * @return result of compile e.g. COMPILE_SUCCESS.
   * @throws Exception throw general errors (java.io.IOException, ClassNotFoundException etc.).
   */
  public int compile(String[] aFileList, String anAddClassPath, StringBuffer anOutput, List aCompilerOptions) throws Exception;
  
  /**
   * Compile the given source code for a given classname and return the result.
   * @param aSrc The source code file and its fully qualified classname.
   * @param aClassPath The path name Java uses to resolve class files, partial source files, classes, or scripts.
   * @param aDiagnostics A string buffer for compiler diagnostics.
   * @return java compiler result code.
   * @throws Exception This is thrown for most internal failures with details as to the reason reported in the message.
   */
  public int compile( String aSrc, String aClassPath, StringBuffer aDiagnostics ) throws Exception;

  /**
   * Compile the given source code for a given classname and return the result.
   * This additional method supports file encoding selection.
   * @param aSrc The source code file and its fully qualified classname.
   * @param aClassPath The path name Java uses to resolve class files, partial source files, classes, or scripts.
   * @param aDiagnostics A string buffer for compiler diagnostics.
   * @param sEncoding The name of the encoding to be used for compilation
   * @return java compiler result code.
   * @throws Exception This is thrown for most internal failures with details as to the reason reported in the message.
   */
  public int compile( String aSrc, String aClassPath, StringBuffer aDiagnostics, String sEncoding ) throws Exception;

  /** 
   * @param aLineSeparator line separator for platform e.g. "\n", "\r\n".
   */
  public void setLineSeparator(String aLineSeparator); 
  
  /**
   * @return lineSeparator
   */
  public String getLineSeparator();
   
  /**
   * method to add anything that cannot be added via using defined methods in this class.
   * @param aOption add any option that is not using a particular API for it.
   */
  public void addOtherCompOption(String aOption);
  
  /**
   * 
   * @return the other compiler options
   */
  public List getOtherCompOptions();
  
  /** The path separator, aka classpath separator, depends on the platform: ';' for Windows, ':' for unix 
   * @param aSeparator
   */
  public void setPathSeparator(String aSeparator);
  
  /** The path separator, aka class path separator, depends on the platform: ';' for Windows, ':' for unix
   * */
  public String getPathSeparator();
  
  /** set whether to add debug information in the generated classfile; useful for debugging and analysis but should be off to save space */
  public void setCompileDebug( boolean aState );
  /** get whether to add debug information in the generated classfile; useful for debugging and analysis but should be off to save space */
  public boolean getCompileDebug();
  
  /** set whether to optimize generated classfile; code simplification and reduction where otherwise appropriate. */
  public void setCompileOptimize( boolean aState );
  /** get whether to optimize generated classfile; code simplification and reduction where otherwise appropriate. */
  public boolean getCompileOptimize();

  /**
   * setting this to false implies that the compilation goal is just to collect errors reported in compilation - by
   * not writing classfiles, this can reduce processing overhead as well as leave classfile/jar directory contents unchanged
  */
  public void setWriteClassFile( boolean aState );
  /** get whether to write the class file or if the caller is only interested in the success of the compilation */
  public boolean getWriteClassFile();
  
  /**
   * set boot class path of this compiler implementation
   */
  public void setBootClassPath( String aBootClassPath );
  /** 
   * get boot class path of this compiler implementation
   */
  public String getBootClassPath();
  
  /** 
   * set the directory in which the compiler should write its class files
   */
  public void setDestPath( String aDestPath );
  /**  
   * get the directory in which to look for compiler output; this list of directories comprises a single path string suitable on a class path list
   */
  public String getDestPath();
  
  /** set the path in which to look for java source that is needed to resolve dependencies during compiler execution
   * this list of directories comprising a single path string, suitable for inclusion on a class path list
   */
  public void setSourcePath( String aSourcePath );
  
  /** get the path in which to look for java source that is needed to resolve dependencies during compiler execution
   * this list of directories comprises a single path string, suitable for inclusion on a class path list
   */
  public String getSourcePath();
  
  /** set if the compiler is to generate verbose messages about compilation */
  public void setVerboseDiag( boolean aState );
  /** return if the compiler is to generate verbose messages about compilation */
  public boolean getVerboseDiag();

  /** set the desired warning level of description about compilation */
  public void setWarningLevel( int aWarningLevel );
  /** get the current warning level of description about compilation */
  public int getWarningLevel();
  
  /**
   * Method to add default paths to the compiler. If the path is already in the
   * default paths, it returns false and does not add it.
   * @param aPath path to add.
   */
  public boolean addDefaultPaths( String aPath );
  
  /**
   * @return List of all entries set in default path.
   */
  public List getDefaultPaths();
  
  /**
   * method for setting operating system type 
   * @param aFlag set to true for Unix flavor OS, else Windows flavor will be assumed
   */
  public void setUnixOsFlag( boolean aFlag);
  
  /**
   * @return if your OS has unix flavor.
   */
  public boolean getUnixOsFlag();
  
  /**
   * @param aCompileDir the compileDir to set
   */
  public void setCompileDir( String aCompileDir );

  /**
   * @return the compile directory for this compiler.
   */
  public String getCompileDir();
  
  
  /**
   * The compiler path is the location of the external compiler this instance runs.
   */
  public void setCompilerPath(String aPath);
  public String getCompilerPath();
  /**
   * Callers should check this before using the encoding form of compile, since an implementation
   * may not be able to honour the encoding.
   */
  public boolean compilerSupportsEncoding();
}
