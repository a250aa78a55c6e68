/*
 * Loads jar files and their members into a database-backed resource store keyed by codeset,
 * codeset version and patch date, and can also analyse compression, remove a codeset, and list,
 * extract or import configuration files. The command line (mainImpl) or the patch entry point sets
 * mode flags on one instance, validArguments checks them, and initDBConnection creates the data
 * source and its write connection. importPath acquires that connection, runs the install and patch
 * checks, then the remove and config steps, then processPath, which walks directories and hands
 * each jar to processOneJar. processOneJar decides per jar whether to skip it, store it whole or
 * explode it into entries, writing inside a beginUpdate/commitUpdate bracket. Every occurrence
 * also passes through handleOneElement into the PackageInfo, ContentElement and ElementInfo tree,
 * whose constructors update the instance-wide counters that reportOutput prints at the end.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JarWriterConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JdbcJarWriter;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds the mode flags, the database handles and all statistics for a run; counters
 * only grow, so a reused instance reports totals over every path it has imported.
 */
public class JarLoaderTool
{
  private static final String VERSION = "$Id: JarLoaderTool.java 183610 2016-03-24 14:29:41Z SampleUser $";
  
  /**
   * Returns the raw revision keyword string held in VERSION, unparsed.
   */
  public static String getVERSION()
  {
    return VERSION;
  }
  /**
   * Shared zero-length array put into the jar signature record so that record carries no bytes.
   */
  private static final byte[] gEmptyByteArray = new byte[0];
  /**
   * A file or entry whose name ends with this suffix is treated as withdrawn: its source loses the
   * suffix and its state is set to 1.
   */
  private static final String WITHDRAWN_RESOURCE_EXTENSION = ".delete";
  /**
   * Jars with this suffix are never opened; processOneJar only writes their store and signature
   * records.
   */
  private static final String WITHDRAWN_JAR_EXTENSION = ".jar.delete";
  /**
   * JAR_SIG and JAR_SIG_PACKAGE form the path of the per-jar signature record that processOneJar
   * writes after a jar's members.
   */
  public static final String JAR_SIG = "jar.signature";
  public static final String JAR_SIG_PACKAGE = "_pegainf_";
  /**
   * Same literal that the config commands force into mCodeSet; prresources.jar is only reloaded on
   * a date change when the codeset equals this value.
   */
  public static final String ENGINE_CODESET = "pega-enginecode";
  private static final String PRRESOURCES_JAR = "prresources.jar";
  /**
   * Length of the withdrawn suffix, 7, used to cut it off; for example "a.jar.delete" (12
   * characters) becomes "a.jar".
   */
  private static final int WITHDRAWN_EXTENSION_LENGTH = ".delete".length();
  /**
   * Result codes of dataSource.validatePatch; checkPatch acts only on INVALID_PATCH_ORDER, written
   * there as the literal 2.
   */
  protected static final int VALID_PATCH = 0;
  protected static final int PATCH_EXISTS = 1;
  protected static final int INVALID_PATCH_ORDER = 2;
  /**
   * Null until initDBConnection or setDataSource runs; importPath and every check method use it
   * and writeConnection without testing for null.
   */
  private JarLoaderDataSource dataSource;
  private JarWriterConnection writeConnection;
  /**
   * Matches a whole line containing a dollar-delimited Id keyword for a .java file; group 1
   * captures from the revision number, with an optional dash suffix, through the UTC timestamp and
   * the text that follows, up to the closing dollar sign.
   */
  private static final Pattern MODULE_VERSION_PATTERN = Pattern.compile(".*?\\$[I][d]: .*?\\.java ([0-9]+(-[a-zA-Z0-9]+)? [0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}Z .*?) \\$.*?");
  

  
  /**
   * Built once per class load; all output of the tool, including results and statistics, goes
   * through this logger.
   */
  public static final Logger logger = initializeLogger();
  
  /**
   * Splits records by level so INFO goes to standard output and every other level goes to standard
   * error, both with the plain SimpleFormatter layout.
   */
  private static Logger initializeLogger()
  {
    Logger thisLogger = Logger.getLogger(JarLoaderTool.class.getName());
    Formatter frmt = new SimpleFormatter();
    

    final StreamHandler sh1 = new StreamHandler(System.err, frmt);
    // Compares integer level values, so WARNING, SEVERE and FINE records all pass this filter
    // while INFO alone is excluded.
    sh1.setFilter((LogRecord record) -> {return record.getLevel().intValue() != Level.INFO.intValue();});
    final StreamHandler sh2 = new StreamHandler(System.out, frmt);
    sh2.setFilter((LogRecord record) -> {return record.getLevel().intValue() == Level.INFO.intValue();});
    
    thisLogger.addHandler(sh1);
    thisLogger.addHandler(sh2);
    // Without this, the root logger's handlers would print each record a second time.
    thisLogger.setUseParentHandlers(false);  
    
    return thisLogger;    
  }
  
  /**
   * Mode flags set by the command-line options or setters; isEngineRequired, processOneJar and the
   * check methods read them, and several may be combined in one run.
   */
  boolean mListMembers;
  boolean mAnalyzeMembers;
  boolean mAnalyzeBestCompression;
  boolean mForce;
  boolean mInstall;
  boolean mLoadMembers;
  boolean mStoreAllJars;
  boolean mLoadAll;
  boolean mPatch;
  boolean mRemove;
  boolean mSHA1Only;
  boolean mConfigList;
  boolean mConfigExtract;
  boolean mConfigImport;
  boolean mMergeKeepNew;
  /**
   * When true, an insert failure throws IllegalStateException out of processOneJar instead of
   * being logged, and processDirectory rethrows it.
   */
  boolean mFailOnError = false;
  /**
   * Elapsed time of importPath in milliseconds, divided by 1000 for the report.
   */
  long mFullTime;
  /**
   * Package name to collected occurrences; filled by handleOneElement and printed sorted by
   * reportOutput.
   */
  Map<String, PackageInfo> mPackages = new HashMap();
  /**
   * Name of the jar being processed, as returned by parseJarName; ElementInfo reads it, so it must
   * be set before entries are recorded.
   */
  String mCurrentJar;
  /**
   * Running counts and sizes across all jars of the run; ElementInfo and PackageInfo constructors
   * and processOneJar increment them.
   */
  long mCountJars;
  long mCountJarsStored;
  long mCountJarsLoaded;
  long mCountJarsSkipped;
  long mCountPackages;
  long mCountClasses;
  long mCountOtherResources;
  long mCountLoadedResources;
  long mCountNotLoadedResources;
  String mLongestPackageName = "";
  String mLongestClassName = "";
  long mTotalUncompressedSize;
  long mTotalJarCompressedSize;
  long mTotalSpeedCompressedSize;
  long mTotalBestCompressedSize;
  long mLargestClassSpeedCompressedSize;
  String mLargestClassSpeedCompressedName;
  long mLargestOtherSpeedCompressedSize;
  String mLargestOtherSpeedCompressedName;
  /**
   * Largest difference between speed and best compressed sizes, kept separately for classes and
   * other files with the name and uncompressed size of the entry that produced it.
   */
  long mLargestDeltaClass;
  String mLargestDeltaClassName;
  long mLargestDeltaClassUncompressedSize;
  long mLargestDeltaOther;
  String mLargestDeltaOtherName;
  long mLargestDeltaOtherUncompressedSize;
  /**
   * Accumulated milliseconds spent in each deflate level and in reading entry bytes.
   */
  long mSpeedCompressTime;
  long mBestCompressTime;
  long mTotalReadEntryTime;
  /**
   * Compression option passed to JarLoaderDataSourceImpl; the "bestcmp" option raises it from 1 to
   * 9.
   */
  int loadCompressOption = 1;
  /**
   * Stored lower-case by setCodeset; the config commands assign the engine codeset literal
   * directly.
   */
  String mCodeSet = "";
  String mCodeSetVersion = "";
  String mFile = "";
  String mExtractToDirectory = "";
  /**
   * Null only for a remove run without a date; every other run gets a parsed or current date from
   * setPatchDate.
   */
  Date mPatchDate = null;
  /**
   * Consulted only when mMergeKeepNew is set, and validArguments rejects that combination when
   * this is null.
   */
  ResourceFilter mResourceComparator = null;
  
  public void setResourceFilter(ResourceFilter aResourceComparator)
  {
    mResourceComparator = aResourceComparator;
  }
  
  /**
   * Leaves every handle null; the caller must set the options and then connect through
   * initDBConnection or setDataSource before calling importPath.
   */
  public JarLoaderTool() {}
  
  public JarLoaderTool(String aCodeSet, String aCodeSetVersion)
  {
    this(aCodeSet, aCodeSetVersion, "");
  }
  
  /**
   * The order matters: setPatchDate reads mRemove (false here) so an empty date becomes the
   * current time, and validation must pass before any connection is opened; failures surface as
   * IllegalArgumentException or IllegalStateException.
   */
  public JarLoaderTool(String aCodeSet, String aCodeSetVersion, String aDateString)
  {
    setCodeset(aCodeSet);
    mCodeSetVersion = aCodeSetVersion;
    setPatchDate(aDateString);
    validateArguments();
    initDBConnection();
  }
  
  /**
   * One record per package name across all jars; constructing it counts a new package and tracks
   * the longest name, so it is only created through computeIfAbsent in handleOneElement.
   */
  protected class PackageInfo
  {
    String mPackageName;
    Set<String> mJarsWithPackage;
    Map<String, JarLoaderTool.ContentElement> mContents;
    
    PackageInfo(String aName)
    {
      mPackageName = aName;
      mJarsWithPackage = new HashSet();
      mContents = new HashMap();
      JarLoaderTool.this.mCountPackages += 1L;
      if (aName.length() > JarLoaderTool.this.mLongestPackageName.length()) {
        JarLoaderTool.this.mLongestPackageName = aName;
      }
    }
  }
  
  /**
   * One record per element name within a package, listing each occurrence found in any jar; the
   * constructor updates the longest-name statistic.
   */
  protected class ContentElement
  {
    String mName;
    List<JarLoaderTool.ElementInfo> mOccurrences;
    
    ContentElement(String aName)
    {
      mName = aName;
      mOccurrences = new ArrayList();
      if (aName.length() > JarLoaderTool.this.mLongestClassName.length()) {
        JarLoaderTool.this.mLongestClassName = aName;
      }
    }
    
    /**
     * Checks the new occurrence against each earlier one: when both come from the same jar, the
     * new one is marked not to load and a warning says whether the SHA-1 hashes agree. The
     * occurrence is appended in every case, flagged or not.
     */
    void addUnique(JarLoaderTool.ElementInfo aElem)
    {
      boolean addEntry = true;
      for (JarLoaderTool.ElementInfo existing : mOccurrences) {
        if (existing.mJarWhereFound.equals(aElem.mJarWhereFound))
        {
          aElem.mWillLoad = false;
          
          JarLoaderTool.logger.warning(() -> {return "Duplicate entry for " + mName + " in jar " + aElem.mJarWhereFound + (existing.mSHA1Hash.equals(aElem.mSHA1Hash) ? " (same content)" : " (DIFFERENT)");});
        }
      }
      if (addEntry) {
        mOccurrences.add(aElem);
      }
    }
  }
  
  /**
   * Sizes, hash and version of one occurrence of an element; the constructor adds its figures to
   * the tool-wide totals, so each construction counts once in the report.
   */
  protected class ElementInfo
  {
    String mJarWhereFound;
    long mJarCompressedSize;
    long mSize;
    long mSpeedCompressedSize;
    long mBestCompressedSize;
    boolean mIsClass;
    boolean mWillLoad;
    String mSHA1Hash;
    String mVersionInfo;
    
    /**
     * aEntry is null when a whole jar is recorded as a single element, giving zero sizes;
     * aResEntry supplies the hash, version and, for analysis, the bytes.
     */
    ElementInfo(JarEntry aEntry, String aName, JdbcJarWriter.ResourceEntry aResEntry)
    {
      mJarWhereFound = JarLoaderTool.this.mCurrentJar;
      mIsClass = aName.endsWith(".class");
      
      // Sizes come from the jar's directory entry, not from the bytes read.
      mSize = (aEntry == null ? 0L : aEntry.getSize());
      JarLoaderTool.this.mTotalUncompressedSize += mSize;
      

      // Starts as loadable; only ContentElement.addUnique can clear it.
      mWillLoad = true;
      mSHA1Hash = aResEntry.mSHA1Hash;
      mVersionInfo = aResEntry.mVersionInfo;
      

      mJarCompressedSize = (aEntry == null ? 0L : aEntry.getCompressedSize());
      
      JarLoaderTool.this.mTotalJarCompressedSize += mJarCompressedSize;
      
      if (mIsClass) {
        JarLoaderTool.this.mCountClasses += 1L;
      } else {
        JarLoaderTool.this.mCountOtherResources += 1L;
      }
      // Analysis compresses the entry bytes at level 1 and, when requested, level 9, timing each
      // call to compare size against cost.
      if (JarLoaderTool.this.mAnalyzeMembers)
      {
        byte[] datum = aResEntry.binaryContent;
        long stime = JarLoaderTool.currentTimeMillis();
        byte[] testCompress = JdbcJarWriter.deflate(datum, 1);
        long delta = JarLoaderTool.currentTimeMillis();
        JarLoaderTool.this.mSpeedCompressTime += delta - stime;
        mSpeedCompressedSize = testCompress.length;
        
        JarLoaderTool.this.mTotalSpeedCompressedSize += mSpeedCompressedSize;
        // delta is reset here, so without best-compression analysis it stays 0 and the
        // largest-delta records never change.
        delta = 0L;
        if (JarLoaderTool.this.mAnalyzeBestCompression)
        {
          stime = JarLoaderTool.currentTimeMillis();
          testCompress = JdbcJarWriter.deflate(datum, 9);
          delta = JarLoaderTool.currentTimeMillis();
          JarLoaderTool.this.mBestCompressTime += delta - stime;
          mBestCompressedSize = testCompress.length;
          
          JarLoaderTool.this.mTotalBestCompressedSize += mBestCompressedSize;
          // Bytes saved by the slower level, e.g. 1200 speed-compressed minus 1100 best-compressed
          // gives 100.
          delta = mSpeedCompressedSize - mBestCompressedSize;
        }
        // Whole-jar records have no JarEntry and are left out of the largest-file and
        // largest-delta tracking.
        if (aEntry != null) {
          if (mIsClass)
          {
            if (mSpeedCompressedSize > JarLoaderTool.this.mLargestClassSpeedCompressedSize)
            {
              JarLoaderTool.this.mLargestClassSpeedCompressedSize = mSpeedCompressedSize;
              JarLoaderTool.this.mLargestClassSpeedCompressedName = aEntry.getName();
            }
            if ((JarLoaderTool.this.mAnalyzeBestCompression) && (delta > JarLoaderTool.this.mLargestDeltaClass))
            {
              JarLoaderTool.this.mLargestDeltaClass = delta;
              JarLoaderTool.this.mLargestDeltaClassName = aEntry.getName();
              JarLoaderTool.this.mLargestDeltaClassUncompressedSize = mSize;
            }
          }
          else
          {
            if (mSpeedCompressedSize > JarLoaderTool.this.mLargestOtherSpeedCompressedSize)
            {
              JarLoaderTool.this.mLargestOtherSpeedCompressedSize = mSpeedCompressedSize;
              JarLoaderTool.this.mLargestOtherSpeedCompressedName = aEntry.getName();
            }
            if ((JarLoaderTool.this.mAnalyzeBestCompression) && (delta > JarLoaderTool.this.mLargestDeltaOther))
            {
              JarLoaderTool.this.mLargestDeltaOther = delta;
              JarLoaderTool.this.mLargestDeltaOtherName = aEntry.getName();
              JarLoaderTool.this.mLargestDeltaOtherUncompressedSize = mSize;
            }
          }
        }
      }
    }
    
    /**
     * One report line; the "NL " prefix marks an occurrence not to load, and analysis sizes appear
     * only for the analysis modes that produced them.
     */
    @Override
    public String toString()
    {
      return (mWillLoad ? "   " : "NL ") + mJarWhereFound + " size=" + mSize + " jcsize=" + mJarCompressedSize + (JarLoaderTool.this.mAnalyzeMembers ? " ssize=" + mSpeedCompressedSize + (JarLoaderTool.this.mAnalyzeBestCompression ? " bsize=" + mBestCompressedSize : "") : "") + " sha1=" + mSHA1Hash + (mVersionInfo == null ? "" : new StringBuilder().append(" ver=").append(mVersionInfo).toString());
    }
  }
  
  /**
   * Builds a ResourceEntry for one jar member with source "jar:" + canonical file URL + "!/" +
   * entry name, e.g. "jar:file:/opt/lib/a.jar!/com/x/A.class". Returns null for a null entry, a
   * bad URL or a read failure; otherwise the entry carries its bytes, SHA-1 digest and any version
   * keyword found in them.
   */
  public JdbcJarWriter.ResourceEntry getEntryFromJarEntry(File aFile, JarFile aJarFile, JarEntry jarEntry)
  {
    JdbcJarWriter.ResourceEntry entry = null;
    if (jarEntry != null)
    {
      entry = new JdbcJarWriter.ResourceEntry();
      try
      {
        String jarFakeUrl = getURI(aFile).toString();
        jarFakeUrl = "jar:" + jarFakeUrl + "!/" + jarEntry.getName();
        entry.source = jarFakeUrl;
        // A member named with the withdrawn suffix is stored under the name without it and flagged
        // with state 1.
        if (entry.source.endsWith(".delete"))
        {
          entry.source = entry.source.substring(0, entry.source.length() - WITHDRAWN_EXTENSION_LENGTH);
          entry.mState = 1;
        }
        long modTime = jarEntry.getTime();
        // JarEntry.getTime returns -1 when the entry has no time, in which case the jar file's own
        // modification time is used.
        long lastMod = modTime == -1L ? aFile.lastModified() : modTime;
        entry.setLastModified(new Timestamp(lastMod));
      }
      catch (MalformedURLException e)
      {
        return null;
      }
      long stime = currentTimeMillis();
      // The buffer is sized from the declared uncompressed size, cast to int.
      int contentLength = (int)jarEntry.getSize();
      try
      {
        // Expanded try-with-resources: a failure while closing after an earlier failure is
        // attached as suppressed, while a close failure on its own propagates to the IOException
        // handler.
        InputStream inputStream = aJarFile.getInputStream(jarEntry);Throwable primary = null;
        try
        {
          addBinaryContentToEntry(entry, contentLength, inputStream);
        }
        catch (Throwable t)
        {
          primary = t;throw t;
        }
        finally
        {
          if (inputStream != null) {
            if (primary != null) {
              try
              {
                inputStream.close();
              }
              catch (Throwable closeError)
              {
                primary.addSuppressed(closeError);
              }
            } else {
              inputStream.close();
            }
          }
        }
      }
      catch (IOException e)
      {
        printThrowable(e);
        return null;
      }
      finally
      {
        // Read time is added in finally, so failed reads are timed as well.
        long etime = currentTimeMillis();
        mTotalReadEntryTime += etime - stime;
      }
      // Hash and version are computed only when bytes were read.
      if (entry.binaryContent != null)
      {
        entry.mSHA1Hash = JdbcJarWriter.getDigest(entry.binaryContent);
        entry.mVersionInfo = extractVersionInfoIfPresent(new ByteArrayInputStream(entry.binaryContent));
      }
    }
    return entry;
  }
  
  /**
   * Fills a buffer of exactly contentLength bytes by repeated reads until a read returns 0 or
   * less; with 5000 bytes it might read 4096, then 904, then get 0 because no room is left. A
   * shorter stream leaves the tail zero-filled, and a null stream leaves binaryContent unchanged.
   */
  private void addBinaryContentToEntry(JdbcJarWriter.ResourceEntry entry, int contentLength, InputStream binaryStream)
        throws IOException
  {
    if (binaryStream != null)
    {
      byte[] binaryContent = new byte[contentLength];
      int pos = 0;
      while (true)
      {
        int n = binaryStream.read(binaryContent, pos, binaryContent.length - pos);
        if (n <= 0) {
          break;
        }
        pos += n;
      }
      entry.binaryContent = binaryContent;
    }
  }
  
  /**
   * Decodes the bytes as text in the platform default charset and returns group 1 of the first
   * line matching MODULE_VERSION_PATTERN, or null. Any exception, including a close failure, ends
   * the search and returns whatever was found so far.
   */
  public static String extractVersionInfoIfPresent(InputStream contentsOfClassAsStream)
  {
    String versionInfo = null;
    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(contentsOfClassAsStream));Throwable primary = null;
      try
      {
        String str;
        while ((str = br.readLine()) != null)
        {
          Matcher matcher;
          if ((matcher = MODULE_VERSION_PATTERN.matcher(str)).matches())
          {
            versionInfo = matcher.group(1);
            break;
          }
        }
      }
      catch (Throwable t)
      {
        primary = t;throw t;
      }
      finally
      {
        if (br != null) {
          if (primary != null) {
            try
            {
              br.close();
            }
            catch (Throwable closeError)
            {
              primary.addSuppressed(closeError);
            }
          } else {
            br.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      return versionInfo;
    }
    return versionInfo;
  }
  
  /**
   * Builds a ResourceEntry for a whole file on disk, placing it under a synthetic archive path,
   * reading all its bytes and computing the digest and version as getEntryFromJarEntry does.
   * Returns null on a bad URL or read failure.
   */
  public JdbcJarWriter.ResourceEntry getEntryForFile(File aFile)
  {
    JdbcJarWriter.ResourceEntry entry = new JdbcJarWriter.ResourceEntry();
    try
    {
      String jarFakeUrl = getURI(aFile).toString();
      // File URLs always use '/', so this splits directory from file name, e.g.
      // "file:/opt/lib/a.jar" becomes "jar:file:/opt/lib/_extractfiles.zip!/_extractfiles_/a.jar".
      int pos = jarFakeUrl.lastIndexOf('/');
      String path1 = jarFakeUrl.substring(0, pos + 1);
      String path2 = jarFakeUrl.substring(pos + 1);
      jarFakeUrl = "jar:" + path1 + "_extractfiles.zip!/" + "_extractfiles_" + "/" + path2;
      entry.source = jarFakeUrl;
      if (entry.source.endsWith(".delete"))
      {
        entry.source = entry.source.substring(0, entry.source.length() - WITHDRAWN_EXTENSION_LENGTH);
        entry.mState = 1;
      }
      entry.setLastModified(new Timestamp(aFile.lastModified()));
    }
    catch (MalformedURLException e)
    {
      return null;
    }
    long stime = currentTimeMillis();
    // The whole file length is cast to int to size the read buffer.
    int contentLength = (int)aFile.length();
    try
    {
      InputStream inputStream = new FileInputStream(aFile);Throwable primary = null;
      try
      {
        addBinaryContentToEntry(entry, contentLength, inputStream);
      }
      catch (Throwable t)
      {
        primary = t;throw t;
      }
      finally
      {
        if (inputStream != null) {
          if (primary != null) {
            try
            {
              inputStream.close();
            }
            catch (Throwable closeError)
            {
              primary.addSuppressed(closeError);
            }
          } else {
            inputStream.close();
          }
        }
      }
    }
    catch (IOException e)
    {
      printThrowable(e);
      return null;
    }
    finally
    {
      long etime = currentTimeMillis();
      mTotalReadEntryTime += etime - stime;
    }
    if (entry.binaryContent != null)
    {
      entry.mSHA1Hash = JdbcJarWriter.getDigest(entry.binaryContent);
      entry.mVersionInfo = extractVersionInfoIfPresent(new ByteArrayInputStream(entry.binaryContent));
    }
    return entry;
  }
  
  /**
   * Canonical form resolves links and relative parts; if that fails the path as given is converted
   * instead.
   */
  protected URL getURI(File file)
        throws MalformedURLException
  {
    File realFile = file;
    try
    {
      realFile = realFile.getCanonicalFile();
    }
    catch (IOException e) {}
    return realFile.toURI().toURL();
  }
  
  /**
   * Records one occurrence under its package and element name, creating the records on first
   * sight, and returns whether it should be loaded. The result is false only when the same element
   * was already seen in the current jar, as decided by ContentElement.addUnique.
   */
  private boolean handleOneElement(JarEntry aEntry, String aPackageName, String aElementName, JdbcJarWriter.ResourceEntry aResEntry)
  {
    PackageInfo pinfo = mPackages.computeIfAbsent(aPackageName, (name) -> {return new PackageInfo(name);});
    
    pinfo.mJarsWithPackage.add(mCurrentJar);
    
    ContentElement contents = pinfo.mContents.get(aElementName);
    if (contents == null)
    {
      contents = new ContentElement(aElementName);
      pinfo.mContents.put(aElementName, contents);
    }
    ElementInfo einfo = new ElementInfo(aEntry, aElementName, aResEntry);
    if (einfo.mWillLoad) {
      contents.addUnique(einfo);
    }
    return einfo.mWillLoad;
  }
  
  /**
   * Handles one jar or withdrawn jar. It first decides whether to load (signature comparison,
   * install and patch overrides), then whether to store the jar as one blob (signed, marked for
   * extraction, withdrawn or "store" mode) or explode its entries. Writes happen between
   * beginUpdate and the commitUpdate in finally, ending with a signature record for the jar.
   */
  private void processOneJar(File aFile)
        throws Exception
  {
    JarFile currentJarFile = null;
    
    mCountJars += 1L;
    boolean isWithdrawn = false;
    String filePath = aFile.getPath();
    File thisFile = aFile;
    // Withdrawn jars are not opened, so currentJarFile stays null and only the store path below
    // may run for them.
    if (filePath.endsWith(".jar.delete"))
    {
      isWithdrawn = true;
    }
    else
    {
      currentJarFile = new JarFile(thisFile);
    }
    String jpath = aFile.getCanonicalPath();
    // Must be set before any ElementInfo is built, because those records and the log messages read
    // it.
    mCurrentJar = parseJarName(jpath, File.separatorChar);
    boolean isPrresourcesJar = isPrresourcesJar(mCurrentJar);
    // Loads when "load" mode is on, or when the jar is prresources.jar during install or patch.
    boolean loadThisJar = (mLoadMembers) || ((isPrresourcesJar) && ((mInstall) || (mPatch)));
    JdbcJarWriter.ResourceEntry jarFileEntry = null;
    // The whole-file entry provides the hash and modification time for the signature check and the
    // content for stored jars; otherwise it stays null.
    if ((loadThisJar) || (mInstall) || (mPatch)) {
      jarFileEntry = getEntryForFile(thisFile);
    }
    // Unless "loadall" was given, the database signature decides: none stored means load; equal
    // SHA-1 with equal modification time, or with "shaonly", means skip; equal hash but a
    // different date loads, except prresources.jar outside the engine codeset; a different hash
    // loads.
    if ((loadThisJar) && (!mLoadAll))
    {
      JdbcJarWriter.ResourceEntry existingFileEntry = dataSource.readSignature(mCurrentJar, this.mCodeSet, this.mCodeSetVersion);
      if (existingFileEntry == null)
      {
        logger.info(() -> {return " Loading: " + mCurrentJar + " (no signature data exists in database)";});
      }
      else if (existingFileEntry.mSHA1Hash.equals(jarFileEntry.mSHA1Hash))
      {
        if ((mSHA1Only) || (existingFileEntry.getLastModified().equals(jarFileEntry.getLastModified())))
        {
          logger.info(() -> {return "Skipping: " + mCurrentJar + " (signature matches database copy)";});
          loadThisJar = false;
        }
        else if ((isPrresourcesJar) && (!JarLoaderTool.this.mCodeSet.equals("pega-enginecode")))
        {
          logger.info(() -> {return "Skipping: " + mCurrentJar + " (" + "prresources.jar" + " can only be loaded into the 'pega-enginecode' codeset.";});
          
          loadThisJar = false;
        }
        else
        {
          logger.info(() -> {return " Loading: " + mCurrentJar + " (jar modification date does not match database copy)";});
        }
      }
      else
      {
        logger.info(() -> {return " Loading: " + mCurrentJar + " (jar signature does not match database copy)";});
      }
      // Existing rows for this jar are deleted before reloading; a delete failure is only logged
      // and loading continues.
      if (loadThisJar) {
        try
        {
          writeConnection.deleteJar(mCurrentJar);
        }
        catch (Exception e)
        {
          writeError("Failed to delete jar '" + mCurrentJar + "': ", e);
        }
      }
    }
    // Install and patch load every jar regardless of the signature result; the log line covers
    // jars the check above did not announce.
    if ((mInstall) || (mPatch))
    {
      if (!loadThisJar) {
        logger.info(() -> {String explanation = this.mPatch ? " (patch)" : "";return " Loading: " + mCurrentJar + explanation;});
      }
      loadThisJar = true;
    }
    boolean storeThisJar = mStoreAllJars;
    
    // A signature file (.sf, .dsa, .rsa) or the force-extract marker under META-INF makes the jar
    // be stored whole; the scan stops at the first such entry.
    if (loadThisJar)
    {
      if (!isWithdrawn)
      {
        Enumeration<JarEntry> e = currentJarFile.entries();
        while (e.hasMoreElements())
        {
          JarEntry entry = e.nextElement();
          String fileName = entry.getName();
          if (fileName.startsWith("META-INF/"))
          {
            String lcName = fileName.toLowerCase();
            if (lcName.matches("^.*(.sf|.dsa|.rsa)$"))
            {
              storeThisJar = true;
              logger.info(() -> {return " Storing: " + mCurrentJar + " (because it is signed)";});
              
              break;
            }
            if (lcName.matches("^.*/pega.force.extract$"))
            {
              storeThisJar = true;
              logger.info(() -> {return " Storing: " + mCurrentJar + " (because it must be extracted)";});
              
              break;
            }
          }
        }
      }
      else
      {
        // Withdrawn jars have no entries to explode, so they always take the store path.
        storeThisJar = true;
      }
      mCountJarsLoaded += 1L;
      
      // Opens the write unit that the finally block commits.
      writeConnection.beginUpdate();
    }
    else
    {
      // Skipped jars are still analysed entry by entry when analysis mode is on.
      mCountJarsSkipped += 1L;
    }
    // Pushes buffered log lines out before the possibly long write phase.
    flushStreams();
    try
    {
      if (storeThisJar)
      {
        // The jar path becomes package and element, e.g. "java8/x.jar" gives package "java8" and
        // element "x.jar", while "x.jar" gives package "".
        int lastpos = mCurrentJar.lastIndexOf('/');
        
        String packageName = lastpos == -1 ? "" : mCurrentJar.substring(0, lastpos);
        String elementName = mCurrentJar.substring(lastpos + 1);
        JdbcJarWriter.ResourceEntry re = jarFileEntry;
        boolean willLoad = handleOneElement(null, packageName, elementName, re);
        if ((loadThisJar) && (re != null))
        {
          if (willLoad) {
            try
            {
              // Merge mode fills codeset, version and patch date on the entry and lets the
              // ResourceFilter decide against the existing record whether to store; mPatchDate
              // must be non-null here.
              if (mMergeKeepNew)
              {
                re.parseSource();
                re.setCodesetVersion(mCodeSetVersion);
                re.setCodeset(mCodeSet);
                re.setPatchdate(new Timestamp(mPatchDate.getTime()));
                ResourceDescriptor existingRD = writeConnection.findExistingResource(re);
                loadThisJar = mResourceComparator.doStoreResource(existingRD, re);
              }
              if (loadThisJar)
              {
                writeConnection.insertClass(re);
                mCountJarsStored += 1L;
              }
            }
            catch (Exception e)
            {
              mCountNotLoadedResources += 1L;
              
              String message = "Failed to insert class '" + re.source + "'";
              // With failonerror the exception leaves the method, but the finally block still
              // commits and closes the jar.
              if (mFailOnError) {
                throw new IllegalStateException(message, e);
              }
              writeError(message, e);
            }
          } else {
            mCountNotLoadedResources += 1L;
            logger.fine("Omitting file: " + mCurrentJar + " " + packageName + "/" + elementName);
          }
        }
      }
      else if ((loadThisJar) || (mAnalyzeMembers))
      {
        Enumeration<JarEntry> e = currentJarFile.entries();
        while (e.hasMoreElements())
        {
          JarEntry entry = e.nextElement();
          String fileName = entry.getName();
          int last = fileName.lastIndexOf('/');
          String packageName;
          String elementName;
          // Splits at the last '/': "com/x/A.class" gives package "com/x" and element "A.class"; a
          // directory entry such as "com/x/" gives nulls and is skipped; a name with no slash, or
          // only a leading one, gets package "".
          if (last > 0)
          {
            if (last == fileName.length() - 1)
            {
              packageName = null;
              elementName = null;
            }
            else
            {
              packageName = fileName.substring(0, last);
              elementName = fileName.substring(last + 1);
            }
          }
          else
          {
            packageName = "";
            elementName = fileName;
          }
          if (packageName != null)
          {
            JdbcJarWriter.ResourceEntry re = getEntryFromJarEntry(thisFile, currentJarFile, entry);
            // Entries of prresources.jar are flagged to keep a single patch level.
            if (isPrresourcesJar) {
              re.setForceSinglePatchLevel(true);
            }
            boolean willLoad = handleOneElement(entry, packageName, elementName, re);
            try
            {
              // The merge decision runs whenever merge mode is set, including runs that only
              // analyse and do not write.
              if (mMergeKeepNew)
              {
                re.parseSource();
                re.setCodesetVersion(mCodeSetVersion);
                re.setCodeset(mCodeSet);
                re.setPatchdate(new Timestamp(mPatchDate.getTime()));
                ResourceDescriptor existingRD = writeConnection.findExistingResource(re);
                willLoad = mResourceComparator.doStoreResource(existingRD, re);
              }
              // Counts and writes only while loading; an occurrence marked as an in-jar duplicate
              // is counted as not loaded.
              if ((loadThisJar) && (re != null)) {
                if (willLoad)
                {
                  writeConnection.insertClass(re);
                  mCountLoadedResources += 1L;
                }
                else
                {
                  mCountNotLoadedResources += 1L;
                  
                  logger.fine(() -> {return "Omitting file: " + mCurrentJar + " " + packageName + "/" + elementName;});
                }
              }
            }
            catch (Exception ex)
            {
              mCountNotLoadedResources += 1L;
              
              String message = "Failed to insert class '" + re.source + "'";
              if (mFailOnError) {
                throw new IllegalStateException(message, ex);
              }
              writeError(message, ex);
            }
          }
        }
      }
      // After the members, the whole-file entry is rewritten as the jar's signature record; for a
      // withdrawn jar the name loses its suffix, so "a.jar.delete" is recorded as "a.jar".
      if (loadThisJar)
      {
        String thisJar = mCurrentJar;
        if (isWithdrawn) {
          thisJar = thisJar.substring(0, thisJar.length() - WITHDRAWN_EXTENSION_LENGTH);
        }
        // The jar's own entry is stored as an empty signature record
        if (jarFileEntry != null)
        {
          // The record keeps the hash and modification time read from the file, with the jar name
          // and signature path as its source.
          jarFileEntry.source = ("jar:/" + thisJar + "!/" + "_pegainf_" + "/" + "jar.signature");
          
          jarFileEntry.binaryContent = gEmptyByteArray;
        }
        try
        {
          writeConnection.insertClass(jarFileEntry);
        }
        catch (Exception ex)
        {
          String jarEntrySource = jarFileEntry == null ? "" : jarFileEntry.source;
          String message = "Failed to insert jar signature data '" + jarEntrySource + "'";
          if (mFailOnError) {
            throw new IllegalStateException(message, ex);
          }
          writeError(message, ex);
        }
      }
    }
    finally
    {
      // The commit runs even when an exception is propagating, so rows already written for a
      // failed jar are committed.
      if (loadThisJar) {
        writeConnection.commitUpdate();
      }
      if (currentJarFile != null) {
        currentJarFile.close();
      }
    }
  }
  
  /**
   * Compares the whole mCurrentJar value ignoring case, so a name prefixed by a directory, such as
   * "java8/prresources.jar", does not match.
   */
  private boolean isPrresourcesJar(String aJar)
  {
    return aJar.equalsIgnoreCase("prresources.jar");
  }
  
  /**
   * With details on, prints packages in sorted order, then for each its jars, its elements and
   * every occurrence, followed by the summary. Percentages are part over total times 100, e.g. 400
   * compressed of 1000 uncompressed prints 40.0; double division means a zero total prints
   * Infinity or NaN instead of throwing.
   */
  private void reportOutput(boolean details)
  {
    if (details)
    {
      Map<String, PackageInfo> sortedPackages = new TreeMap(mPackages);
      for (PackageInfo pinfo : sortedPackages.values())
      {
        logger.info(pinfo.mPackageName);
        Set<String> sortedJars = new TreeSet<>(pinfo.mJarsWithPackage);
        for (String sortedJar : sortedJars) {
          logger.info(() -> {return "\t" + sortedJar;});
        }
        logger.info("\t------");
        Map<String, JarLoaderTool.ContentElement> sortedContent = new TreeMap(pinfo.mContents);
        for (JarLoaderTool.ContentElement element : sortedContent.values())
        {
          logger.info(() -> {return "\t" + element.mName;});
          for (int idx = 0; idx < element.mOccurrences.size(); idx++) {
            logger.info("\t\t" + element.mOccurrences.get(idx));
          }
        }
      }
      logger.info("");
    }
    logger.info(() -> {return "             Count of jar files: " + mCountJars;});
    logger.info(() -> {return "      Count of jar files loaded: " + mCountJarsLoaded;});
    logger.info(() -> {return "     Count of jar files skipped: " + mCountJarsSkipped;});
    
    logger.info(() -> {return "              Count of packages: " + mCountPackages;});
    
    logger.info(() -> {return "               Count of classes: " + mCountClasses;});
    logger.info(() -> {return "       Count of other resources: " + mCountOtherResources;});
    logger.info(() -> {return "                = Total entries: " + (mCountClasses + mCountOtherResources);});
    
    logger.info(() -> {return "         Count resources loaded: " + mCountLoadedResources;});
    logger.info(() -> {return "     Count resources not loaded: " + mCountNotLoadedResources;});
    logger.info(() -> {return "              Count jars stored: " + mCountJarsStored;});
    logger.info(() -> {return "              Uncompressed size: " + mTotalUncompressedSize;});
    // Only this ratio is skipped when the uncompressed total is zero.
    logger.info(() -> {return "            Jar compressed size: " + mTotalJarCompressedSize + (mTotalUncompressedSize == 0L ? "" : new StringBuilder().append(" -> ").append((double) mTotalJarCompressedSize / mTotalUncompressedSize * 100.0D).append("% of uncompressed size").toString());
    });
    if (mAnalyzeMembers)
    {
      logger.info(() -> {return "          Speed compressed size: " + mTotalSpeedCompressedSize + " -> " + (double) mTotalSpeedCompressedSize / mTotalUncompressedSize * 100.0D + "% of uncompressed size";
      });
      if (mAnalyzeBestCompression)
      {
        logger.info(() -> {return "           Best compressed size: " + mTotalBestCompressedSize + " -> " + (double) mTotalBestCompressedSize / mTotalUncompressedSize * 100.0D + "% of uncompressed size";
        });
        logger.info(() -> {return "          Largest delta (class): " + mLargestDeltaClass + " [" + mLargestDeltaClassName + " = " + mLargestDeltaClassUncompressedSize + " -> " + (double) mLargestDeltaClass / mLargestDeltaClassUncompressedSize * 100.0D + "% smaller than speed compression]";
        });
        logger.info(() -> {return "          Largest delta (other): " + mLargestDeltaOther + " [" + mLargestDeltaOtherName + " = " + mLargestDeltaOtherUncompressedSize + " -> " + (double) mLargestDeltaOther / mLargestDeltaOtherUncompressedSize * 100.0D + "% smaller than speed compression]";
        });
      }
      logger.info(() -> {return "                  Largest class: " + mLargestClassSpeedCompressedName + " [" + mLargestClassSpeedCompressedSize + " speed compressed]";
      });
      
      logger.info(() -> {return "             Largest other file: " + mLargestOtherSpeedCompressedName + " [" + mLargestOtherSpeedCompressedSize + " speed compressed]";
      });
    }
    logger.info(() -> {return "          Total processing time: " + mFullTime / 1000.0D + " seconds";});
    
    logger.info(() -> {return "           Read entry data time: " + mTotalReadEntryTime / 1000.0D + " seconds";});
    if (mAnalyzeMembers)
    {
      logger.info(() -> {return "           Speed compress time: " + mSpeedCompressTime / 1000.0D + " seconds";});
      if (mAnalyzeBestCompression)
      {
        logger.info(() -> {return "            Best compress time: " + mBestCompressTime / 1000.0D + " seconds";});
        
        // Extra cost of the best level, e.g. 3000 ms best against 1000 ms speed prints 2.0 seconds
        // and 200.0%.
        final long delta = mBestCompressTime - mSpeedCompressTime;
        logger.info(() -> {return "                    delta time: " + delta / 1000.0D + " seconds -> " + (double) delta / mSpeedCompressTime * 100.0D + "% longer than speed compression]";
        });
      }
    }
    logger.info(() -> {return "           Longest package name: " + mLongestPackageName + " (" + mLongestPackageName.length() + ")";
    });
    logger.info(() -> {return "             Longest class name: " + mLongestClassName + " (" + mLongestClassName.length() + ")";
    });
  }
  
  /**
   * Exits the JVM with -1 when mainImpl returns 1; on success main simply returns.
   */
  public static void main(String[] aArgs)
  {
    int iSuccess = mainImpl(aArgs);
    if (iSuccess == 1) {
        System.exit(-1);
    }
  }
  
  /**
   * Programmatic patch entry: merge mode is switched on, which also sets patch and force, then
   * arguments are validated, the database connected with compress option 1 and the path imported.
   * Each failure step throws a plain Exception, and shutdown runs in every case.
   */
  public static void patch(ResourceFilter aResourceFilter, String aPath, String aCodeSet, String aCodeSetVersion, String aPatchDate)
        throws Exception
  {
    JarLoaderTool instance = null;
    try
    {
      instance = new JarLoaderTool();
      instance.setMergeKeepNew(true);
      instance.setCodeset(aCodeSet);
      instance.mCodeSetVersion = aCodeSetVersion;
      instance.setPatchDate(aPatchDate);
      instance.setResourceFilter(aResourceFilter);
      if (!validArguments(instance)) {
        throw new Exception("Invalid Arguments - See System.err for detail.");
      }
      if (!initDBConnection(instance, aPatchDate, 1)) {
        throw new Exception("Unable to establish connection to database - See System.err for detail.");
      }
      if (instance.importPath(aPath) != 0) {
        throw new Exception("Failed to install update - See System.err for detail.");
      }
    }
    finally
    {
      if (instance != null) {
        instance.shutdown();
      }
    }
  }
  
  /**
   * Parses the command line into an instance and runs it, returning 0 on success or 1 on failure.
   * The first argument is either a path or a command word; the others are lower-cased before
   * matching, so values such as file names and output directories are lower-cased too.
   */
  public static int mainImpl(String[] args)
  {
    if (args.length < 1)
    {
      logUsage();
      return 1;
    }
    String path = args[0];
    JarLoaderTool instance = null;
    try
    {
      instance = new JarLoaderTool();
      String dateString = "";
      // Each command word has its own option set; the config commands fix the codeset to the
      // engine codeset literal, and only remove accepts a codeset.
      if ((path.equals("remove")) || (path.equals("config-list")) || (path.equals("config-extract")) || (path.equals("config-import")))
      {
        if (path.equals("remove"))
        {
          instance.setRemove(true);
          for (int idx = 1; idx < args.length; idx++)
          {
            String arg = args[idx].toLowerCase();
            if (arg.startsWith("codeset=")) {
              // The offsets skip each prefix: 8 for "codeset=", 15 for "codesetversion=" and 10
              // for "patchdate=".
              instance.mCodeSet = arg.substring(8).trim();
            } else if (arg.startsWith("codesetversion=")) {
              instance.mCodeSetVersion = arg.substring(15).trim();
            } else if (arg.startsWith("patchdate=")) {
              dateString = arg.substring(10).trim();
            } else {
              logger.warning(() -> {return "Ignoring unrecognized option: " + sanitizeForLog(arg);});
            }
          }
        }
        else if (path.equals("config-extract"))
        {
          instance.setConfigExtract(true);
          instance.mCodeSet = "pega-enginecode";
          for (int idx = 1; idx < args.length; idx++)
          {
            String arg = args[idx].toLowerCase();
            if (arg.startsWith("codesetversion=")) {
              instance.mCodeSetVersion = arg.substring(15).trim();
            } else if (arg.startsWith("file=")) {
              instance.mFile = arg.substring(5).trim();
            } else if (arg.startsWith("outputdir=")) {
              // Unlike the other values, the output directory is not trimmed.
              instance.mExtractToDirectory = arg.substring(10);
            } else if ("-force".equals(arg)) {
              instance.setForce(true);
            } else {
              logger.warning(() -> {return "Ignoring unrecognized option: " + sanitizeForLog(arg);});
            }
          }
        }
        else if (path.equals("config-import"))
        {
          instance.setConfigImport(true);
          instance.mCodeSet = "pega-enginecode";
          for (int idx = 1; idx < args.length; idx++)
          {
            String arg = args[idx].toLowerCase();
            if (arg.startsWith("codesetversion=")) {
              instance.mCodeSetVersion = arg.substring(15).trim();
            } else if (arg.startsWith("file=")) {
              instance.mFile = arg.substring(5).trim();
            } else if ("-force".equals(arg)) {
              instance.setForce(true);
            } else {
              logger.warning(() -> {return "Ignoring unrecognized option: " + sanitizeForLog(arg);});
            }
          }
        }
        else if (path.equals("config-list"))
        {
          instance.setConfigList(true);
          instance.mCodeSet = "pega-enginecode";
          for (int idx = 1; idx < args.length; idx++)
          {
            String arg = args[idx].toLowerCase();
            if (arg.startsWith("codesetversion=")) {
              instance.mCodeSetVersion = arg.substring(15).trim();
            } else {
              logger.warning(() -> {return "Ignoring unrecognized option: " + sanitizeForLog(arg);});
            }
          }
        }
      }
      else {
        // Jar-mode options; "loadall" and "store" both imply "load", and any unrecognised word is
        // only warned about.
        for (int idx = 1; idx < args.length; idx++)
        {
          String arg = args[idx].toLowerCase();
          if ("install".equals(arg)) {
            instance.setInstall(true);
          } else if ("-force".equals(arg)) {
            instance.setForce(true);
          } else if ("list".equals(arg)) {
            instance.setListMembers(true);
          } else if ("load".equals(arg)) {
            instance.setLoadMembers(true);
          } else if ("loadall".equals(arg))
          {
            instance.setLoadMembers(true);
            instance.setLoadAll(true);
          }
          else if ("store".equals(arg))
          {
            instance.setLoadMembers(true);
            instance.setStoreAllJars(true);
          }
          else if ("patch".equals(arg))
          {
            instance.setPatch(true);
          }
          else if ("bestcmp".equals(arg))
          {
            instance.setBestCompression();
          }
          else if ("analyze".equals(arg))
          {
            instance.setAnalyzeMembers(true);
          }
          else if ("analall".equals(arg))
          {
            instance.setAnalyzeMembers(true);
            instance.setAnalyzeBestCompression(true);
          }
          else if ("shaonly".equals(arg))
          {
            instance.setSHA1Only(true);
          }
          else if (arg.startsWith("codeset="))
          {
            instance.setCodeset(arg.substring(8).trim());
          }
          else if (arg.startsWith("codesetversion="))
          {
            instance.mCodeSetVersion = arg.substring(15).trim();
          }
          else if (arg.startsWith("patchdate="))
          {
            dateString = arg.substring(10).trim();
          }
          else if (arg.equals("failonerror"))
          {
            instance.setFailOnError(true);
          }
          else
          {
            logger.warning(() -> {return "Ignoring unrecognized option: " + sanitizeForLog(arg);});
          }
        }
      }
      // Parsed only after all options so mRemove is known: an empty date then means now, except in
      // a remove run, where it means no date.
      instance.setPatchDate(dateString);
      if (!validArguments(instance)) {
        return 1;
      }
      // An explicit patch date for a patch run is accepted only with -force.
      if ((instance.mPatch) && (!dateString.isEmpty()) && (!instance.mForce))
      {
        logger.warning("The patch must be forced when patchdate= is specified");
        return 1;
      }
      // The database is connected only for modes that use it, using the compression option chosen
      // by "bestcmp".
      if ((isEngineRequired(instance)) && (!initDBConnection(instance, dateString, instance.loadCompressOption))) {
        return 1;
      }
      return instance.importPath(path);
    }
    finally
    {
      if (instance != null) {
        instance.shutdown();
      }
    }
  }
  
  /**
   * True for every mode that reads or writes the database; analysis and "bestcmp" on their own do
   * not count.
   */
  static boolean isEngineRequired(JarLoaderTool jlt)
  {
    return (jlt.mLoadMembers) || (jlt.mRemove) || (jlt.mInstall) || (jlt.mPatch) || (jlt.mConfigExtract) || (jlt.mConfigImport) || (jlt.mConfigList) || (jlt.mListMembers);
  }
  
  /**
   * Prints the command summary at WARNING level, so it goes to standard error.
   */
  private static void logUsage()
  {
    logger.warning("Usage:");
    logger.warning("\tJarLoaderTool <jar file or path to jar files to analyze> [ install | list | load | loadall | patch | remove | shaonly | config-list | config-import | config-extract ] [codeset=<id>] codesetversion=<vers> [patchdate=<date>] [file=<file-name>]\n");
    
    logger.warning("Use one or more of the following options (in any order):");
    logger.warning("\t   list -> show list of all jar file entries");
    logger.warning("\t   install -> install a codeset with the specified codeset name and version");
    logger.warning("\t   loadall -> load all jars and classes into database after truncating existing table");
    logger.warning("\t   patch -> install a patch with the specified codeset name, version and patchdate");
    logger.warning("\t   shaonly -> use only sha1 hash (and not modification date) to determine if jar file has changed");
    logger.warning("The following arguments specify the codeset operating with when working with the JAR files:");
    logger.warning("\tcodeset=<code-set-name> where <code-set-name> is the name of the codeset being loaded");
    logger.warning("\tcodesetversion=<code-set-version> where <code-set-version> is the version of the codeset being loaded");
    logger.warning("\tpatchdate=<patch-date> where <patch-date> is the timestamp of the codeset installation in the format yyyy-MM-dd HH.mm zz\n");
    
    logger.warning("\tNOTE: Not specifying a patchdate will use the current date/time");
    logger.warning("Removal Usage:");
    logger.warning("\tJarLoaderTool remove codeset=<id> codesetversion=<vers> [patchdate=<date>]\n");
    
    logger.warning("The following arguments specify the codeset operating with when removing:");
    logger.warning("\tremove -> Indicates this is a removal operation");
    logger.warning("\tcodeset=<code-set-name> where <code-set-name> is the name of the codeset being removed");
    logger.warning("\tcodesetversion=<code-set-version> where <code-set-version> is the version of the codeset being removed");
    logger.warning("\tpatchdate=<patch-date> where <patch-date> is the timestamp of the codeset installation in the format yyyy-MM-dd HH.mm zz");
    logger.warning("\tNOTE: Not specifying a patchdate will remove ALL classes associated with that CodeSet/Version combination\n");
    
    logger.warning("Config Usage:");
    logger.warning("\tJarLoaderTool [ config-list | config-import | config-extract ] [file=<file-name>] codesetversion=<vers>\n");
    
    logger.warning("The following arguments specify the codeset operating with when performing config file operations:");
    logger.warning("\tconfig-list -> Indicates that this is an operation to list all of the configuration files that are currently stored in the database.");
    logger.warning("\tconfig-import -> Indicates that this is a configuration file import operation. This requires the use of  the 'file' argument.");
    logger.warning("\tconfig-extract -> Indicates that this is a configuration file extract operation. This requires the use of the 'file' argument in order to extract a file.  If the 'file' argument is not used, a list of configuration files which can be extracted will be given.");
    logger.warning("\tfile=<file-name> where <file-name> is the configuration file being imported or extracted.");
    logger.warning("\tcodesetversion=<code-set-version> where <code-set-version> is the version of the codeset being removed");
  }
  
  public void setLoadMembers(boolean isLoad)
  {
    mLoadMembers = isLoad;
  }
  
  public void setStoreAllJars(boolean isLoad)
  {
    mStoreAllJars = isLoad;
  }
  
  public void setLoadAll(boolean isTruncateAndLoad)
  {
    mLoadAll = isTruncateAndLoad;
  }
  
  public void setRemove(boolean isRemove)
  {
    mRemove = isRemove;
  }
  
  public void setSHA1Only(boolean isSHA1)
  {
    mSHA1Only = isSHA1;
  }
  
  public void setPatch(boolean isPatchInstall)
  {
    mPatch = isPatchInstall;
  }
  
  public void setListMembers(boolean shouldListContents)
  {
    mListMembers = shouldListContents;
  }
  
  public void setForce(boolean isForcedImport)
  {
    mForce = isForcedImport;
  }
  
  /**
   * Turning merge mode on also turns on patch and force; turning it off leaves those two as they
   * were.
   */
  public void setMergeKeepNew(boolean isMergeKeepNew)
  {
    mMergeKeepNew = isMergeKeepNew;
    if (mMergeKeepNew)
    {
      mPatch = true;
      mForce = true;
    }
  }
  
  public void setInstall(boolean isInstall)
  {
    mInstall = isInstall;
  }
  
  public void setFailOnError(boolean fail)
  {
    mFailOnError = fail;
  }
  
  /**
   * Stored lower-case so later comparisons and lookups see one spelling; null is kept and rejected
   * by validArguments.
   */
  public void setCodeset(String codeset)
  {
    if (codeset != null) {
      mCodeSet = codeset.toLowerCase();
    } else {
      mCodeSet = null;
    }
  }
  
  public void setCodesetVersion(String codesetVersion)
  {
    mCodeSetVersion = codesetVersion;
  }
  
  public void setAnalyzeMembers(boolean analyzeMembers)
  {
    mAnalyzeMembers = analyzeMembers;
  }
  
  public void setAnalyzeBestCompression(boolean analyzeBestCompression)
  {
    mAnalyzeBestCompression = analyzeBestCompression;
  }
  
  /**
   * Raises the compression option passed to the data source to 9; nothing resets it.
   */
  public void setBestCompression()
  {
    loadCompressOption = 9;
  }
  
  public void setFilePath(String filePath)
  {
    mFile = filePath;
  }
  
  public void setOutputDirectory(String outputDirectory)
  {
    mExtractToDirectory = outputDirectory;
  }
  
  public void setConfigList(boolean configList)
  {
    mConfigList = configList;
  }
  
  public void setConfigExtract(boolean configExtract)
  {
    mConfigExtract = configExtract;
  }
  
  public void setConfigImport(boolean configImport)
  {
    mConfigImport = configImport;
  }
  
  /**
   * Depends on mRemove at call time, so setRemove must be called first; an unparseable string is
   * logged and rethrown as IllegalArgumentException.
   */
  public void setPatchDate(String patchDateString)
  {
    try
    {
      mPatchDate = parseDate(patchDateString, mRemove);
    }
    catch (ParseException ex)
    {
      String errorString = "Invalid patch date format " + sanitizeForLog(patchDateString) + ", " + ex.toString();
      logger.warning(errorString);
      throw new IllegalArgumentException(errorString, ex);
    }
  }
  
  /**
   * Acquires the write connection, runs the import and releases it; a failure to acquire is only
   * logged and the import still runs.
   */
  public int importPath(String aPath)
  {
    try
    {
      writeConnection.acquireConnection();
    }
    catch (SQLException e)
    {
      writeError("Problem obtaining write connection.", e);
    }
    int retCode = importPath(aPath, 0);
    writeConnection.releaseConnection();
    return retCode;
  }
  
  /**
   * The int argument is ignored. Install and patch checks can stop the run with 1; remove and
   * config steps log their own failures without changing the result, and processPath decides the
   * rest. The summary is printed only for jar modes.
   */
  public int importPath(String aPath, int notUsed)
  {
    long stime = currentTimeMillis();
    if (checkInstall() == 0)
    {
      if (checkPatch() == 0)
      {
        checkRemove();
        checkConfigList();
        checkConfigExtract();
        checkConfigImport();
        if (processPath(aPath) == 0)
        {
          long etime = currentTimeMillis();
          mFullTime = (etime - stime);
          if ((!mConfigList) && (!mConfigExtract) && (!mConfigImport)) {
            reportOutput(mListMembers);
          }
          return 0;
        }
      }
    }
    return 1;
  }
  
  /**
   * When installing a codeset that is already present, refuses without -force; with it, deletes
   * the existing codeset, passing 0 as the date, and reports the deleted row count. Returns 1 on
   * refusal or delete failure.
   */
  private int checkInstall()
  {
    if ((mInstall) && (dataSource.isCodeSetLoaded(mCodeSet, mCodeSetVersion)))
    {
      if (!mForce)
      {
        logger.info(() -> {return "Cannot install codeset: " + sanitizeForLog(mCodeSet) + ":" + sanitizeForLog(mCodeSetVersion) + ", it is already installed in this database.";});
        
        logger.info(() -> {return "Use 'install' with option '-force' to remove existing codeset instance";});
        return 1;
      }
      try
      {
        logger.info(() -> {return "Removing existing codeset: " + sanitizeForLog(mCodeSet) + ":" + sanitizeForLog(mCodeSetVersion);});
        writeConnection.deleteCodeSet(mCodeSet, mCodeSetVersion, 0L);
        logger.info(() -> {return "Removed: " + writeConnection.getUpdateCount() + " resource entries";});
      }
      catch (Exception e)
      {
        printThrowable(e);
        return 1;
      }
    }
    return 0;
  }
  
  /**
   * Only an out-of-order result (2) is acted on: it stops the run unless forced, in which case it
   * is logged and the patch proceeds; other results pass.
   */
  private int checkPatch()
  {
    if (mPatch)
    {
      int status = dataSource.validatePatch(mCodeSet, mCodeSetVersion, mPatchDate);
      if (status == 2) {
        if (!mForce)
        {
          logger.info(() -> {return "Cannot install this patch: " + sanitizeForLog(mCodeSet) + ":" + sanitizeForLog(mCodeSetVersion) + " " + getDateFormatter().format(mPatchDate);
          });
          
          logger.info(() -> {return "Invalid patch order - a patch with a later patch date has been already installed for this codeset";
          });
          
          return 1;
        }
        logger.info(() -> {return "Importing patch out of order: " + sanitizeForLog(mCodeSet) + ":" + sanitizeForLog(mCodeSetVersion) + " " + getDateFormatter().format(mPatchDate);
        });
      }
    }
    return 0;
  }
  
  /**
   * Deletes the codeset and version, passing the patch date in milliseconds or 0 when none was
   * given, then commits; failures are logged and not returned.
   */
  private void checkRemove()
  {
    if (mRemove) {
      try
      {
        long date = 0L;
        if (mPatchDate != null) {
          date = mPatchDate.getTime();
        }
        writeConnection.deleteCodeSet(mCodeSet, mCodeSetVersion, date);
        writeConnection.commitUpdate();
        logger.info("Removed: " + writeConnection.getUpdateCount() + " resource entries");
      }
      catch (Exception e)
      {
        printThrowable(e);
      }
    }
  }
  
  private void checkConfigList()
  {
    if (mConfigList) {
      listEntries();
    }
  }
  
  /**
   * Needs both file= and outputdir=; otherwise it explains and lists entries when the file is
   * missing. Reads the entry for the file name with selector 0, refuses to overwrite an existing
   * file without -force, and writes the stored bytes.
   */
  private void checkConfigExtract()
  {
    if (mConfigExtract) {
      if (mFile.equals(""))
      {
        logger.info("Rerun this command, specifying a file to extract, using the 'file=' argument.");
        listEntries();
      }
      else if (mExtractToDirectory.equals(""))
      {
        logger.info("Rerun this command, specifying a destination for the extracted file, using the 'outputdir=' argument");
      }
      else
      {
        try
        {
          // A null result means the name is not stored, and the available names are listed
          // instead.
          ResourceEntry entry = dataSource.readBestEntry(0, mFile);
          if (entry == null)
          {
            logger.info(() -> {return "The file, " + mFile + ", is not a resource file in the database.";});
            listEntries();
          }
          else
          {
            File extractedFile = new File(mExtractToDirectory, mFile);
            boolean extractFail = false;
            if (extractedFile.exists()) {
              if (!mForce)
              {
                logger.warning(() -> {return "A file with the name, " + mFile + ", already exists in the directory, " + mExtractToDirectory + ". Please rerun this command with the '-force' flag in order to overwrite that file with the file from the database.";});
                
                extractFail = true;
              }
              else
              {
                logger.info(() -> {return "The file, " + mFile + ", in the directory, " + mExtractToDirectory + ", was overwritten.";});
              }
            }
            if (!extractFail)
            {
              try
              {
                FileOutputStream fos = new FileOutputStream(extractedFile);Throwable primary = null;
                try
                {
                  fos.write(entry.binaryContent);
                  fos.flush();
                }
                catch (Throwable t)
                {
                  primary = t;throw t;
                }
                finally
                {
                  if (fos != null) {
                    if (primary != null) {
                      try
                      {
                        fos.close();
                      }
                      catch (Throwable closeError)
                      {
                        primary.addSuppressed(closeError);
                      }
                    } else {
                      fos.close();
                    }
                  }
                }
              }
              catch (FileNotFoundException e)
              {
                extractFail = true;
                writeError("The file, " + mExtractToDirectory + mFile + " couldn't be located.", e);
              }
              catch (IOException e)
              {
                extractFail = true;
                printThrowable(e);
              }
              if (!extractFail) {
                logger.info(() -> {return "The file, " + mFile + ", was successfully extracted.";});
              }
            }
          }
        }
        catch (PRBootstrapIOException e)
        {
          logger.warning(() -> {return "The file, " + mFile + ", couldn't be located in the database.";});
        }
      }
    }
  }
  
  /**
   * Reads the whole file into memory in 4 KB chunks and stores it under "prresources.jar!/" plus
   * the text after the last backslash, e.g. "C:\cfg\a.xml" becomes "prresources.jar!/a.xml", while
   * a path without backslashes is used whole. With -force insertClass is used, otherwise
   * insertClassOnly; the commit happens only when reading and inserting both succeeded.
   */
  private void checkConfigImport()
  {
    if (mConfigImport) {
      try
      {
        FileInputStream fis = new FileInputStream(mFile);Throwable fisError = null;
        try
        {
          try
          {
            writeConnection.beginUpdate();
            JdbcJarWriter.ResourceEntry re = new JdbcJarWriter.ResourceEntry();
            re.source = ("prresources.jar!/" + mFile.substring(mFile.lastIndexOf('\\') + 1));
            File f = new File(mFile);
            re.setLastModified(f.lastModified());
            re.setVersionInfo(null);
            re.setSHA1Hash(null);
            // Imported config files are kept at a single patch level, as entries of
            // prresources.jar are in processOneJar.
            re.setForceSinglePatchLevel(true);
            boolean importFail = false;
            byte[] buffer = new byte[4096];
            try
            {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();Throwable baosError = null;
              try
              {
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                  baos.write(buffer, 0, bytesRead);
                }
                re.binaryContent = baos.toByteArray();
              }
              catch (Throwable t)
              {
                baosError = t;throw t;
              }
              finally
              {
                if (baos != null) {
                  if (baosError != null) {
                    try
                    {
                      baos.close();
                    }
                    catch (Throwable closeError)
                    {
                      baosError.addSuppressed(closeError);
                    }
                  } else {
                    baos.close();
                  }
                }
              }
            }
            catch (IOException ioe)
            {
              importFail = true;
              logger.warning("Unable to read from " + mFile + ".");
            }
            if (mForce) {
              try
              {
                writeConnection.insertClass(re);
              }
              catch (Exception ex)
              {
                importFail = true;
                logger.warning("There was an error writing the file, " + mFile + ", to the database.");
              }
            } else {
              try
              {
                writeConnection.insertClassOnly(re);
              }
              catch (Exception ex)
              {
                importFail = true;
                
                logger.warning("There is already an instance of " + mFile + " in the database. Rerun this command with the '-force' flag in order to overwrite that entry.");
              }
            }
            if (!importFail) {
              try
              {
                writeConnection.commitUpdate();
                logger.info(() -> {return mFile.substring(mFile.lastIndexOf("\\") + 1) + " was successfully imported.";});
              }
              catch (SQLException sqle)
              {
                logger.warning("Unable to write file to database.");
              }
            }
          }
          catch (SQLException beginError)
          {
            logger.warning("Unable to begin writing to the database.");
          }
        }
        catch (Throwable t)
        {
          fisError = t;throw t;
        }
        finally
        {
          if (fis != null) {
            if (fisError != null) {
              try
              {
                fis.close();
              }
              catch (Throwable closeError)
              {
                fisError.addSuppressed(closeError);
              }
            } else {
              fis.close();
            }
          }
        }
      }
      catch (FileNotFoundException e3)
      {
        logger.warning("The file, " + mFile + ", does not exist and can not be read into the database.");
      }
      catch (IOException e)
      {
        logger.warning("Unable to close file input stream.");
      }
    }
  }
  
  /**
   * Runs only for jar modes. A directory is walked recursively, after all classes are deleted
   * first for "loadall"; a single path is processed only if it ends with .jar or .jar.delete.
   * Anything else does nothing and still returns 0.
   */
  private int processPath(String aPath)
  {
    if ((!mRemove) && (!mConfigList) && (!mConfigImport) && (!mConfigExtract))
    {
      File dir = new File(aPath);
      if (dir.isDirectory())
      {
        String[] jarList = dir.list();
        if (jarList != null)
        {
          if ((mLoadMembers) && (mLoadAll)) {
            try
            {
              writeConnection.deleteAllClasses();
            }
            catch (Exception e)
            {
              printThrowable(e);
            }
          }
          try
          {
            processDirectory(this, dir);
          }
          catch (Exception e)
          {
            printThrowable(e);
            return 1;
          }
        }
      }
      else if ((aPath.toLowerCase().endsWith(".jar")) || (aPath.toLowerCase().endsWith(".jar.delete")))
      {
        try
        {
          processOneJar(dir);
        }
        catch (Exception e)
        {
          printThrowable(e);
          return 1;
        }
      }
    }
    return 0;
  }
  
  /**
   * Lists stored entries of prresources.jar, printing each URL after the '!' (code 33) and the
   * character following it, e.g. "jar:file:/x/prresources.jar!/a.xml" prints "a.xml". Any failure
   * is reported as there being no entries.
   */
  private void listEntries()
  {
    try
    {
      List<URL> entriesList = dataSource.listEntries("prresources.jar");
      logger.info("The following prresources entries are in the database: ");
      for (URL url : entriesList)
      {
        String rawEntry = url.toString();
        logger.info(() -> {return rawEntry.substring(rawEntry.indexOf(33) + 2);});
      }
    }
    catch (Exception e)
    {
      logger.info("There are no prresources entries in the database.");
    }
  }
  
  /**
   * Throwing wrapper around validArguments, used by the full constructor.
   */
  public void validateArguments()
  {
    if (!validArguments(this)) {
      throw new IllegalArgumentException("Invalid Arguments - See System.err for detail.");
    }
  }
  
  /**
   * Outside remove, requires a codeset, a version of the form dd-dd-dd (for example "08-01-02"
   * passes, "8-1-2" fails) and a patch date, the last failing without any message. In remove, logs
   * which scope will be deleted and rejects a date given without a version. Merge mode also needs
   * a ResourceFilter.
   */
  private static boolean validArguments(JarLoaderTool instance)
  {
    if ((instance.mCodeSet == null) || (instance.mCodeSet.trim().equals("")))
    {
      logger.warning("CodeSet is not specified");
      return false;
    }
    if (!instance.mRemove) {
      if ((instance.mCodeSetVersion == null) || (instance.mCodeSetVersion.trim().equals("")))
      {
        logger.warning(() -> {return "CodeSetVersion for CodeSet " + sanitizeForLog(instance.mCodeSet) + " is not specified ";});
        
        return false;
      }
      if ((instance.mCodeSetVersion.length() != 8) || (!instance.mCodeSetVersion.matches("\\d\\d-\\d\\d-\\d\\d")))
      {
        logger.warning(() -> {return "CodeSet Version (" + sanitizeForLog(instance.mCodeSetVersion) + ") is using an illegal format";});
        
        return false;
      }
    }
    if (instance.mRemove)
    {
      if ((instance.mCodeSetVersion.equals("")) && (instance.mPatchDate == null))
      {
        logger.info(() -> {return "Preparing to delete all versions of the codeset: " + sanitizeForLog(instance.mCodeSet);
        });
      }
      else if ((!instance.mCodeSetVersion.equals("")) && (instance.mPatchDate == null))
      {
        logger.info(() -> {return "Preparing to delete codeset: " + sanitizeForLog(instance.mCodeSet) + ":" + sanitizeForLog(instance.mCodeSetVersion);
        });
      }
      else if ((!instance.mCodeSetVersion.equals("")) && (instance.mPatchDate != null))
      {
        logger.info(() -> {return "Preparing to delete all patches applied to codeset: " + sanitizeForLog(instance.mCodeSet) + ":" + sanitizeForLog(instance.mCodeSetVersion) + " since " + instance.mPatchDate.toString();
        });
      }
      else if ((instance.mCodeSetVersion.equals("")) && (instance.mPatchDate != null))
      {
        logger.warning("Patch date is specified, but CodeSet version is not, 'remove' operation will not be performed");
        
        return false;
      }
    }
    else if (instance.mPatchDate == null)
    {
      return false;
    }
    if ((instance.mMergeKeepNew) && (instance.mResourceComparator == null))
    {
      logger.warning("'MergeKeepNew' option is specified, but Resource Comparator is not initialized");
      return false;
    }
    return true;
  }
  
  /**
   * Uses mPatchDate.toString only for the log message, so the patch date must already be set.
   */
  public void initDBConnection()
  {
    if (!initDBConnection(this, mPatchDate.toString(), loadCompressOption)) {
      throw new IllegalStateException("Unable to establish connection to database - See System.err for detail.");
    }
  }
  
  /**
   * When loading, warns if no bootstrap property of the form codeset version prefix plus name
   * matches the codeset, ignoring case. The data source and write connection are created only once
   * per instance; a construction failure returns false.
   */
  private static boolean initDBConnection(JarLoaderTool instance, String aDateString, int aLoadCompressOption)
  {
    boolean haveMatch = false;
    Properties bootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();
    if (instance.mLoadMembers)
    {
      logger.info(() -> {return "\nWill load CodeSet: '" + sanitizeForLog(instance.mCodeSet) + "' with CodeSetVersion: '" + sanitizeForLog(instance.mCodeSetVersion) + "' with patch date: '" + sanitizeForLog(aDateString) + "'";
      });
      

      for (Map.Entry<Object, Object> entry : bootstrapProperties.entrySet())
      {
        String key = (String)entry.getKey();
        if (key.startsWith("com.lanritec.belvarex.bootstrap.codeset.version."))
        {
          String name = key.substring("com.lanritec.belvarex.bootstrap.codeset.version.".length()).trim();
          if (name.equalsIgnoreCase(instance.mCodeSet))
          {
            haveMatch = true;
            break;
          }
        }
      }
      if ((instance.mLoadMembers) && (!haveMatch)) {
        logger.warning("WARNING!!! Loading a CodeSet that is not specified in the bootstrap properties file");
      }
    }
    if (instance.dataSource == null) {
      try
      {
        instance.dataSource = new JarLoaderDataSourceImpl(instance.mCodeSet, instance.mCodeSetVersion, instance.mPatchDate, aLoadCompressOption);
        
        instance.writeConnection = instance.dataSource.getWriteConnection();
      }
      catch (IllegalStateException e)
      {
        writeError("Could not initialize data source", e);
        return false;
      }
    }
    return true;
  }
  
  /**
   * An empty string outside remove becomes now, formatted and parsed back, which drops seconds:
   * 10:15:42 becomes "10.15" and returns 10:15:00. An empty string in remove returns null;
   * anything else must match the formatter pattern.
   */
  private static Date parseDate(String aDateString, boolean aIsRemove)
        throws ParseException
  {
    SimpleDateFormat sdf = getDateFormatter();
    String effectiveDateString;
    Date patchDate = null;
    if ((aDateString.trim().equals("")) && (!aIsRemove))
    {
      patchDate = new Date();
      effectiveDateString = sdf.format(patchDate);
      logger.warning(() -> {return "No patch date specified, using current date: " + effectiveDateString;});
    }
    else
    {
      effectiveDateString = aDateString;
    }
    if (!effectiveDateString.trim().equals("")) {
      patchDate = sdf.parse(effectiveDateString);
    }
    return patchDate;
  }
  
  /**
   * A fresh formatter each call, so no formatter state is shared between callers.
   */
  private static SimpleDateFormat getDateFormatter()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH.mm zz");
  }
  
  /**
   * Walks the directory depth-first in listing order, descending into subdirectories and
   * processing file names ending in .jar, .zip or .jar.delete, ignoring case. A failed jar is
   * logged and the walk continues unless failonerror is set.
   */
  private static void processDirectory(JarLoaderTool instance, File aSpec)
        throws Exception
  {
    if (aSpec.isDirectory())
    {
      String[] jarList = aSpec.list();
      if (jarList != null) {
        for (String fname : jarList)
        {
          boolean addFile = false;
          
          // Child paths are joined with '/', which java.io.File accepts on common platforms.
          String jarName = aSpec + "/" + fname;
          File file = new File(jarName);
          if ((file.isDirectory()) && (file.exists())) {
            processDirectory(instance, file);
          } else {
            addFile = fname.toLowerCase().matches("^.*(.jar|.zip|.jar.delete)$");
          }
          if (addFile) {
            try
            {
              instance.processOneJar(file);
            }
            catch (Exception e)
            {
              if (instance.mFailOnError) {
                throw e;
              }
              printThrowable(e);
            }
          }
        }
      }
    }
  }
  
  protected static long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }
  
  /**
   * Logs a sanitized message with the stack trace at WARNING and flushes, so it appears
   * immediately despite the buffering stream handlers.
   */
  protected static void writeError(String aMessage, Throwable aThrowable)
  {
    logger.log(Level.WARNING, sanitizeForLog(aMessage), aThrowable);
    flushStreams();
  }
  
  /**
   * Logs only the throwable, with an empty message.
   */
  protected static void printThrowable(Throwable aThrowable)
  {
    logger.log(Level.WARNING, "", aThrowable);
    flushStreams();
  }
  
  /**
   * StreamHandler buffers output, so handlers are flushed explicitly at these points and at
   * shutdown.
   */
  protected static void flushStreams()
  {
    for (Handler handler : logger.getHandlers()) {
      handler.flush();
    }
  }
  
  // Returns the jar's file name, prefixed by enclosing "javaN" directories and a following "base" or "boot" directory
  public static String parseJarName(String aJarPath, char aFileSeparator)
  {
    String sPathName = "";
    String sCurrentJar = "";
    
    // Without a separator the whole string is the jar name and no directories are examined.
    int iLastPos = aJarPath.lastIndexOf(aFileSeparator);
    if (iLastPos > -1)
    {
      sCurrentJar = aJarPath.substring(iLastPos + 1);
      sPathName = aJarPath.substring(0, iLastPos);
    }
    else
    {
      sCurrentJar = aJarPath;
    }
    // Walks outward one directory at a time; a javaN name is five characters, so "java8" qualifies
    // and "java11" does not. "/opt/base/java8/x.jar" gives "base/java8/x.jar",
    // "/opt/boot/java11/x.jar" gives "x.jar".
    iLastPos = sPathName.lastIndexOf(aFileSeparator);
    // The loop stops when the remaining separator is at index 0, so the top-level directory is
    // never examined: "/java8/x.jar" gives "x.jar".
    while (iLastPos > 0)
    {
      String piece = "";
      if (iLastPos > -1)
      {
        piece = sPathName.substring(iLastPos + 1);
        sPathName = sPathName.substring(0, iLastPos);
      }
      else
      {
        piece = sPathName;
        sPathName = "";
      }
      if ((piece.length() == 5) && (piece.startsWith("java")))
      {
        sCurrentJar = piece + "/" + sCurrentJar;
        iLastPos = sPathName.lastIndexOf(aFileSeparator);
      }
      else
      {
        // The first name that is not javaN ends the walk, after it is prefixed if it is "base" or
        // "boot".
        if ("base".equals(piece)) {
          sCurrentJar = piece + "/" + sCurrentJar;
        } else if ("boot".equals(piece)) {
          sCurrentJar = piece + "/" + sCurrentJar;
        }
        break;
      }
    }
    return sCurrentJar;
  }
  
  /**
   * Lets a caller supply its own data source, taking the write connection from it, in place of
   * initDBConnection.
   */
  void setDataSource(JarLoaderDataSource dataSource)
  {
    this.dataSource = dataSource;
    writeConnection = dataSource.getWriteConnection();
  }
  
  /**
   * Deletes one jar's rows within its own acquire, commit and release cycle, releasing even when
   * the delete fails.
   */
  public void removeJarFile(String aJarFile)
        throws Exception
  {
    JarWriterConnection jwc = dataSource.getWriteConnection();
    try
    {
      jwc.acquireConnection();
      jwc.deleteJar(aJarFile);
      jwc.commitUpdate();
    }
    finally
    {
      jwc.releaseConnection();
    }
  }
  
  /**
   * Flushes pending log output, then shuts the data source down if one was created.
   */
  public void shutdown()
  {
    flushStreams();
    if (dataSource != null) {
      dataSource.shutdown();
    }
  }
  
  public boolean getLoadMembers()
  {
    return mLoadMembers;
  }
  
  /**
   * Removes vertical whitespace such as line feeds and carriage returns, so text from arguments
   * cannot start new lines in the log.
   */
  static String sanitizeForLog(String s) 
  {
      return s.replaceAll("\\v", "");
  }
}
