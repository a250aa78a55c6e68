package com.lanritec.belvarex.util;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * This is a base implementation of the compiler interface that provides functionality
 * common to virtually all compilers; subclasses are expected to provide the actual
 * compile() code.
 */
public abstract class PRCompilerBase
  implements PRCompiler
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: PRCompilerBase.java,v 1.32 2006/07/31 17:48:13 devuser Exp $"); 

    private static final LogHelper oLog = new LogHelper(PRCompilerBase.class);
  
  // compile options
  protected boolean mCompileDebug        = true;
  protected boolean mCompileOptimize     = false;
  protected boolean mWriteClassFile      = true;
  protected boolean mVerboseDiag         = false;
  protected int     mWarningLevel;
  protected boolean mAddSrcToClassPath   = false;
  protected boolean mUnixOsFlag          = false; // make UNIX/Linux compatible
  
  /** directory (as File) where class files are written or source files are found */
  protected File mCompileDir = null;
  /** directory (as PRFile) where class files are written or source files are found. Used only when compiles use the VFS */
  protected PRFile mCompilePRDir = null;
  /** directory as a String path, where class files are written or source files are found */
  private String mCompileDirPath = null;
  /** PATH spec where compiler executable is found. */
  protected String mCompilerPath = null;
  /** PATH spec for system classes (bootclasspath). */
  protected String mBootClassPath = null;
  protected String mDestPath = null;
  /** List (of Strings) of directory paths or JAR file names specifying "built-in" class libraries. */
  protected List mDefaultPaths = null;
  /** List (of Strings) of directory paths or JAR file names specifying class libraries provided by application. */
  protected List mRequiredPaths = null;
  protected String mPathSeparator = ";";
  
  /** PATH spec where java source is located. */
  protected String mSourcePath = null;
  
  /**
   * Indicates if class/source paths should be surrounded by quotes or not.
   * Defaults to true. Side effect of setting this flag affects the rendering
   * of system class paths and the class path built from the mDefaultPaths and
   * mRequiredPaths.
   */
  protected boolean mQuoteFileSpec = true;
  
  protected String mLineSeparator = "\n";
  protected List mOtherCompOpts = null;

  // compiler-specific command-line options; set by descendants
  protected String mOptDebug = null;
  protected String mOptOptimize = null;
  protected String mOptDestPath = null;
  protected String mOptBootClassPath = null;
  protected String mOptClassPath = null;
  protected String mOptSourcePath = null;
  protected String mOptNoWarn = null;
  protected String mOptWarnLevel1 = null;
  protected String mOptWarnLevel2 = null;
  protected String mOptNoWrite = null;
  /**
   * Indicates whether the compiler accepts character encoding info.
   * Default is false (i.e., no).
   */
  protected boolean mCompilerSupportsEncoding = false;
  
  // source file encoding info
  private static final String mUseEncoding;
  private static final List mEncodingSpec;
  protected static final String gConsoleOutputEncoding;
  protected static final String gLineSeparator;
  protected static final boolean mUseVFS = PREnvironment.compilesUseVFS();
  
  static
  {
    mUseEncoding = Settings.getSetting("initialization/pxjavafileencoding","UTF-8");
    gConsoleOutputEncoding = Settings.getSetting("initialization/consoleoutputencoding");
    mEncodingSpec = new ArrayList();
    mEncodingSpec.add("-encoding");
    mEncodingSpec.add(mUseEncoding);
    gLineSeparator = System.getProperty("line.separator");
  }
  
  protected PRCompilerBase()
  {
    mLineSeparator = System.getProperty("line.separator");
    mPathSeparator = System.getProperty("path.separator");
    // A ";" path separator is taken to mean a Windows-style host; any other separator sets UNIX
    // mode, which turns off path quoting.
    if (mPathSeparator.equals(";"))
    {
      mUnixOsFlag = false;
    }
    else
    {
      mUnixOsFlag = true;
    }
    mCompilerSupportsEncoding =
      Settings.getAsBoolean("compiler/encodingsupport",false);
    
  }

  /**
   * The copy shares every list and File field with the original, so adding options or paths to one
   * also changes the other. It returns null if cloning fails.
   */
  public PRCompiler copy()
  {
    try
    {
      // The following line calls java.lang.Object's
      // clone method, which performs a shallow copy
      return (PRCompiler)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      oLog.error("Caught exception cloning compiler instance: " + e);
    }
    return null;
  }

  /**
   * Invokes the Java compiler on the given arguments; the compiler log
   * is collected in <code>aLogContent</code>.
   *
   * @param aCompileArgs Argument list for compiler.
   * @param aLogFileName Name of a log file.
   * @param aLogContent StringBuffer in which log may be collected.
   * @param aOverrideEncodingArg Encoding arguments, or null.
   * @return Exit status of compiler, 0 if successful.
   * @exception Exception If compile encounters a problem.
   */
  public abstract int compile(String[] aCompileArgs,
                              String aLogFileName,
                              StringBuffer aLogContent,
                              List aOverrideEncodingArg)
    throws Exception;
  
  public int compile(String aClassName,
                     String aJavaSource,
                     StringBuffer aLogContent)
    throws Exception
  {
    return compile(aClassName,aJavaSource,aLogContent,null);
  }
  
  /**
   * Writes the source under the compile directory, in package subfolders, then hands the file path
   * to the subclass compile. The method is synchronized because it uses shared instance options
   * and the shared encoding list. It returns -1 when the source file is missing or cannot be
   * written.
   */
  public synchronized int compile(String aClassName,
                     String aJavaSource,
                     StringBuffer aLogContent,
                     String   aLogName)
    throws Exception
  {
    List useArgs = null;
    int pos = aClassName.indexOf('.');
    String target = mCompileDirPath;
    String packageSpec = null;
    boolean hasPackage = false;
    if (pos > -1)
    {
      int startOfClassName = 0;
      StringBuffer packageName = StringBufferFactory.acquire(aClassName.length());
      packageName.append(aClassName);
      // Scans right to left so the first dot met is the last one: it separates the simple class
      // name from the package. Every earlier dot becomes a file separator. Example: "a.b.C" leaves
      // packageName "a/b" and startOfClassName 4 on a "/" platform.
      for (pos = packageName.length()-1; pos > -1; pos--)
      {
        if (packageName.charAt(pos) == '.')
        {
          if (hasPackage)
          {
            packageName.setCharAt(pos, PREnvironment.sFileSeparator.charAt(0));
          }
          else
          {
            hasPackage = true;
            startOfClassName = pos + 1;
            // Truncating at the last dot drops the simple class name from the buffer, and the
            // extra decrement skips the dot already handled. Since pos has just become length-1,
            // the next index read is always in range.
            packageName.setLength(pos);
            pos--;
          }
        }
      }
      packageSpec = StringBufferFactory.exchangeForString(packageName);
      // Adds a separator only when the compile directory lacks a trailing one, so the package path
      // never starts with a doubled or a missing separator. This assumes setCompileDir was called
      // first; otherwise target is null here.
      if (!target.endsWith(PREnvironment.sFileSeparator))
      {
          target = StringUtils.concat(0, target, PREnvironment.sFileSeparator, packageSpec);
      }
      else
      {
          target = StringUtils.concat(0, target, packageSpec);
      }
      aClassName = aClassName.substring(startOfClassName);
    }
    // The caller's buffer is cleared, so any earlier content is lost and the buffer holds only
    // this compile's messages.
    aLogContent.setLength(0);
    
    if (aLogName == null)
    {
      // derive the log name from the class name
      if (packageSpec == null)
      {
          aLogName = aClassName;
      }
      else
      {
          aLogName = StringUtils.concat(0, packageSpec, PREnvironment.sFileSeparator, aClassName);
      }
    }
    
    try
    {
      if (mUseVFS)
      {
        // write the file
        PRFile javaFile = null;
        javaFile = OSFileUtils.writePRJavaSource(target,
                                                 aClassName,
                                                 ".java",
                                                 aJavaSource,
                                                 mCompilerSupportsEncoding ? mUseEncoding : null);
        
        // verify we have the file if it isn't to be generated
        if ((aJavaSource == null) && (!javaFile.isFile()))
        {
          aLogContent.append("Cannot locate file \"").append(javaFile.getAbsolutePath()).append("\"");
          oLog.error(aLogContent.toString());
          return -1;
        }
        
        // now compile the code and return the results
        if (mCompilerSupportsEncoding) useArgs = mEncodingSpec;
        return compile(new String[] { javaFile.getAbsolutePath() },
                       StringUtils.concat(0, aLogName, ".log"),
                       aLogContent,
                       useArgs);
      }
      else
      {
        // write the file
        File javaFile = null;
        javaFile = OSFileUtils.writeJavaSource(target,
                                               aClassName,
                                               ".java",
                                               aJavaSource,
                                               mCompilerSupportsEncoding ? mUseEncoding : null);
        
        // verify we have the file if it isn't to be generated
        if ((aJavaSource == null) && (!javaFile.isFile()))
        {
          aLogContent.append("Cannot locate file \"").append(javaFile.getPath()).append("\"");
          oLog.error(aLogContent.toString());
          return -1;
        }
        
        // now compile the code and return the results
        if (mCompilerSupportsEncoding) useArgs = mEncodingSpec;
        return compile(new String[] { javaFile.getPath() },
                       StringUtils.concat(0, aLogName, ".log"),
                       aLogContent,
                       useArgs);
      }
    }
    catch (SecurityException se)
    {
      return -1;
    }
    catch (FileNotFoundException fnf)
    {
      if (fnf.getMessage() != null) System.out.println(fnf.getMessage());
    	fnf.printStackTrace();
    	return -1;
    }
    catch (IOException ioe)
    {
      if (ioe.getMessage() != null) System.out.println(ioe.getMessage());
      ioe.printStackTrace();
      return -1;
    }
  }
  
  public void setLineSeparator(String aLineSeparator)
  {
    mLineSeparator = aLineSeparator;
  }
  
  public String getLineSeparator()
  {
    return mLineSeparator;
  }
  
  public void addOtherCompOption(String aOption)
  {
    if (mOtherCompOpts == null)
    {
      mOtherCompOpts = new ArrayList();
    }
    if(aOption != null)
    {
      mOtherCompOpts.add(aOption);
    }
  }
  
  public List getOtherCompOptions() {
  	// Returns an empty list if no option was ever added, because the list is created lazily.
  	if (mOtherCompOpts == null) return Collections.EMPTY_LIST;
  	return Collections.unmodifiableList(mOtherCompOpts);
  }
  
  public void setPathSeparator(String aPathSeparator)
  {
    mPathSeparator = aPathSeparator;
  }

  public String getPathSeparator()
  {
    return mPathSeparator;
  }
  
  public void setCompileDebug(boolean aCompileDebug)
  {
    mCompileDebug = aCompileDebug;
  }
  
  public boolean getCompileDebug()
  {
    return mCompileDebug;
  }
  
  public void setCompileOptimize(boolean aCompileOptimize)
  {
    mCompileOptimize = aCompileOptimize;
  }
  
  public boolean getCompileOptimize()
  {
    return mCompileOptimize;
  }
  
  abstract void setClassOutput(boolean incClass);
  
  public void setWriteClassFile(boolean aWriteClassFile)
  {
    mWriteClassFile = aWriteClassFile;
    // Keeps the flag and the subclass's own output setting in step.
    setClassOutput(aWriteClassFile);
  }
  
  public boolean getWriteClassFile()
  {
    return mWriteClassFile;
  }
  
  /** See interface. */
  public void setBootClassPath(String aBootClassPath)
  {
    mBootClassPath = aBootClassPath;
  }
  
  public String getBootClassPath()
  {
    return mBootClassPath;
  }
  
  public void setDestPath(String aDestPath)
  {
    mDestPath = aDestPath;
  }
  
  public String getDestPath()
  {
    return mDestPath;
  }
  
  public void setSourcePath(String aSourcePath)
  {
    mSourcePath = aSourcePath;
  }

  public String getSourcePath()
  {
    return mSourcePath;
  }
  
  public void setVerboseDiag(boolean aVerboseDiag)
  {
    mVerboseDiag = aVerboseDiag;
  }
  
  public boolean getVerboseDiag()
  {
      return mVerboseDiag;
  }

  public void setWarningLevel(int aLevel)
  {
    // Values outside 0 to 2 are ignored and the previous level is kept.
    if (aLevel >= 0 && aLevel <= 2)
    {
      mWarningLevel = aLevel;
    }
  }

  public int getWarningLevel()
  {
    return mWarningLevel;
  }

  /**
   * Returns false for a duplicate entry or for a path that does not exist. Otherwise the path is
   * appended, so the order of adding becomes the classpath order.
   */
  public boolean addDefaultPaths(String aDefaultPaths)
  {
	if (mDefaultPaths == null)
	{
	  mDefaultPaths = new ArrayList();
	}
    // check if entry already exists
    if (mDefaultPaths.contains(aDefaultPaths))
    {
      return false;
    }
	
    // check if file or directory exists
    boolean pathExists = false;
    if (FileStorageManager.isVFSPath(aDefaultPaths))
    {
      PRFile prFile = new PRFile(aDefaultPaths);
      pathExists = prFile.exists();
    }
    else
    {
      File file = new File(aDefaultPaths);
      pathExists = file.exists();
    }
    if (!pathExists)
    {
      oLog.warn("'" + aDefaultPaths + "' does not exist and will not be added to defaultPaths.");
      return false;
    }
    
	mDefaultPaths.add(aDefaultPaths);
    return true;
  }

  public List getDefaultPaths()
  {
	// Returns an empty list if no path was ever added, because the list is created lazily.
	if (mDefaultPaths == null) return Collections.EMPTY_LIST;
	return Collections.unmodifiableList(mDefaultPaths);	
  }
  
  public void setUnixOsFlag(boolean aUnixOsFlag)
  {
    mUnixOsFlag = aUnixOsFlag;
  }
  
  public boolean getUnixOsFlag()
  {
    return mUnixOsFlag;
  }

  public void setCompileDir(String aCompileDir)
  {
    // The mode is fixed once for the class at load time, so only one of the two directory fields
    // is ever set. getCompileDir reads that same field.
    if (mUseVFS)
    {
      mCompilePRDir = new PRFile(aCompileDir);
      mCompileDirPath = mCompilePRDir.getAbsolutePath();
    }
    else
    {
      mCompileDir = new File(aCompileDir);
      try
      {
        // A canonical path is preferred; if it cannot be resolved, the path as given is used.
        mCompileDirPath = mCompileDir.getCanonicalPath();
      }
      catch(IOException e)
      {
        mCompileDirPath = mCompileDir.getPath();
      }
    }
  }
  
  public String getCompileDir()
  {
    if (mUseVFS)
    {
      return mCompilePRDir.getAbsolutePath();
    }
    return mCompileDir.getPath();
  }

  public void setCompilerPath(String aCompilerPath)
  {
    mCompilerPath = aCompilerPath;
  }
  
  public String getCompilerPath()
  {
    return mCompilerPath;
  }
  
  public boolean compilerSupportsEncoding()
  {
    return mCompilerSupportsEncoding;
  }
  
  /**
   * Appends the compiler path and options to args in a fixed order: compiler, debug/optimize,
   * output, bootclasspath, classpath, sourcepath, warnings, then extra options. It always returns
   * 0.
   */
  protected int buildCompileOptions(List args)
  {
    if (mCompilerPath != null)
    {
      args.add(quoteSpec(mCompilerPath));
    }
    // The optimize option is considered only when debug is on and the compiler defines no debug
    // option.
    if (mCompileDebug)
    {
      if (mOptDebug != null)
      {
        args.add(mOptDebug);
      }
      else if (mCompileOptimize && mOptOptimize != null)
      {
        args.add(mOptOptimize);
      }
    }
    // When class files are suppressed and the compiler has a no-write option, the destination path
    // is left out altogether.
    if (!mWriteClassFile && mOptNoWrite != null)
    {
      if (mOptNoWrite != null)
      {
        args.add(mOptNoWrite);
      }
    }
    else
    {
      if (mOptDestPath != null && mDestPath != null)
      {
        args.add(mOptDestPath);
        args.add(quoteSpec(mDestPath));
      }
    }
    if (mBootClassPath != null && mOptBootClassPath != null)
    {
      args.add(mOptBootClassPath);
      args.add(quoteSpec(mBootClassPath));
    }
    if ((mDefaultPaths != null || mRequiredPaths != null) && mOptClassPath != null)
    {
      args.add(mOptClassPath);
      int initialSize = 0;
      if(mDefaultPaths != null)
      {
    	  // Sizes the buffer at about 80 characters per default path but never below 32768, so
    	  // small classpaths still get a buffer large enough to rarely grow. Example: 500 paths
    	  // give 40000; 10 paths give 32768.
    	  initialSize = mDefaultPaths.size() * 80;
      }
      if (initialSize < 32768)
      {
        initialSize = 32768;
      }
      StringBuffer sb = StringBufferFactory.acquire(initialSize);
      if (mDefaultPaths != null)
      {
        ListIterator li = mDefaultPaths.listIterator();
        while (li.hasNext())
        {
          // Every entry is preceded by a separator, and the leading one is dropped below. Default
          // entries come before required ones, and the compile directory, when added, comes last.
          sb.append(PREnvironment.sPathSeparator);
          sb.append(quoteSpec((String)li.next()));
        }
      }
      if (mRequiredPaths != null)
      {
        ListIterator li = mRequiredPaths.listIterator();
        while (li.hasNext())
        {
          sb.append(PREnvironment.sPathSeparator);
          sb.append(quoteSpec((String)li.next()));
        }
      }
      if (mAddSrcToClassPath && mCompileDir != null)
      {
        sb.append(mPathSeparator);
        sb.append(quoteSpec(mCompileDir.getPath()));
      }
      // drop the leading separator
      if (sb.length() > 0)
      {
        args.add(sb.substring(1));
      }
      StringBufferFactory.release(sb);
    }
    if (mSourcePath != null && mOptSourcePath != null)
    {
      args.add(mOptSourcePath);
      args.add(quoteSpec(mSourcePath));
    }
    // Level 2 falls through to level 1 when the compiler has no level-2 option, so the nearest
    // lower warning option is used. Any other value, 0 included, selects the no-warning option.
    switch(mWarningLevel)
    {
      case 2:
        if (mOptWarnLevel2 != null)
        {
          args.add(mOptWarnLevel2);
          break;
        }
      case 1:
        if (mOptWarnLevel1 != null)
        {
          args.add(mOptWarnLevel1);
        }
        break;
      default:
        if (mOptNoWarn != null)
        {
          args.add(mOptNoWarn);
        }
        break;
    }
    if(mOtherCompOpts != null)
    {
    	args.addAll(mOtherCompOpts);
    }
    
    return 0;
  }
  
  protected String[] listToStringArray(List aVector)
  {
    String[] strArray = new String[aVector.size()];
    int i = 0;
    for(ListIterator li = aVector.listIterator();li.hasNext();)
    {
      String element = (String)li.next();
      strArray[i++] = element;
    }
    return strArray;
  }

  /**
   * Encloses the argument in quote characters if {@link #mUnixOsFlag} is
   * false and {@link #mQuoteFileSpec} is true. A spec that already starts
   * with a quote is returned unchanged.
   *
   * @param aSpec
   * @return <code>aSpec</code>, quoted when applicable; an empty string for null
   */
  public String quoteSpec(String aSpec)
  {
    // A null spec yields an empty string. An empty, non-null spec reaches charAt(0) on the quoting
    // path and throws.
    if (aSpec == null) return "";
    // Quoting applies only on non-UNIX platforms, so paths containing spaces stay single arguments
    // there.
    if (!mUnixOsFlag && mQuoteFileSpec)
    {
      if (aSpec.charAt(0) == '"')
      {
        return aSpec;
      }
      else
      {
    	return StringUtils.concat(0, "\"", aSpec, "\"");
      }
    }
    return aSpec;
  }
  
  /**
   * Builds a list of the Java system .jar files, either from the
   * compiler/systemjars setting or from well-known files found under
   * java.home/lib.
   */
  protected List setSystemJars()
  {
    List theJars = new ArrayList();
    String pathPrefix = StringUtils.concat(0, System.getProperty("java.home"), "/lib/");
    String requiredJars = Settings.getSetting("compiler/systemjars");
    if (requiredJars == null)
    {
      // rt.jar is tried first. Only if it is missing is the vm.jar/core.jar set probed, and the
      // extra jars are added only when core.jar exists.
      if (!checkAndAddFile(theJars,pathPrefix,"rt.jar"))
      {
        checkAndAddFile(theJars,pathPrefix,"vm.jar"); // should be used with core.jar
        if (checkAndAddFile(theJars,pathPrefix,"core.jar"))
        {
          checkAndAddFile(theJars,pathPrefix,"graphics.jar");
          checkAndAddFile(theJars,pathPrefix,"server.jar");
          checkAndAddFile(theJars,pathPrefix,"xml.jar");
          checkAndAddFile(theJars,pathPrefix,"tools.jar");
          checkAndAddFile(theJars,pathPrefix,"charsets.jar");
          checkAndAddFile(theJars,pathPrefix,"security.jar");
        }
        else
        {
          oLog.error("Unable to find any well-known Java system jar files (rt.jar or core.jar)");
        }
      }
    }
    else
    {
      // Configured jars are taken as comma-separated names relative to java.home/lib and are added
      // without checking that they exist.
      StringTokenizer tkz = new StringTokenizer(requiredJars,",");
      while (tkz.hasMoreTokens())
      {
        String nextJar = tkz.nextToken().trim();
        theJars.add(StringUtils.concat(0, pathPrefix, nextJar));
      }
    }
    return theJars;
  }
  
  /**
   * Check for the existence of a file, and if it exists, add it to a list.
   * @param aList list where file name is added
   * @param aPath directory part of the file path
   * @param aFile file name and extension
   * @return boolean flag indicating whether file exists
   */
  private boolean checkAndAddFile(List aList, String aPath, String aFile)
  {
    boolean foundFile = false;
    final File checkFile = new File(aPath,aFile);
    final String fullName = StringUtils.concat(0, aPath, aFile);
    String checkedName = null;
    try
    {
      // Without a security manager the check runs directly; with one, it runs privileged so that
      // file access is allowed under this class's permissions.
      if (System.getSecurityManager() == null)
      {
        checkedName = _checkFile_privact(checkFile,fullName);
      }
      else
      {
        checkedName = (String)AccessController.doPrivileged(
          new PrivilegedAction()
          {
            public Object run()
            {
              return _checkFile_privact(checkFile,fullName);
            }
          }
        );
      }
    }
    catch(SecurityException ex)
    {
      oLog.warnForced("Security exception seeking file for compiler, " + ex.getMessage());
    }
    if (checkedName != null)
    {
      aList.add(checkedName);
      foundFile = true;
    }
    return foundFile;
  }
  
  protected static String _checkFile_privact(File aTarget, String aFallbackName)
  {
    String checkName = null;
    if (aTarget.isFile())
    {
      checkName = aFallbackName;
      try
      {
        // The canonical name is preferred, with the plain joined name as fallback. Null means the
        // target is not a regular file.
        checkName = aTarget.getCanonicalPath();
      }
      catch(Exception ex)
      {
        // use fallback name
      }
    }
    return checkName;
  }
}
