package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;

public class EmbeddedJar
{

  static Class embeddedJarClass;

  /**
   * The class is looked up by name instead of a class literal. The cached field keeps that lookup
   * to a single time.
   */
  private static final LogHelper oLog = new LogHelper(embeddedJarClass == null ? (embeddedJarClass = classForName("com.lanritec.belvarex.engine.database.EmbeddedJar")) : embeddedJarClass);
  public static final String      COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String      VERSION = ModuleVersion.register("$Id: EmbeddedJar.java,v 1.23.2.2 2007/05/21 19:46:36 jdoe Exp $");

  /**
   * Maximum number of entries allowed in a spanned jar
   */
  private static int MAX_ENTRIES = 50000;

  /**
   * Maximum compressed size of all entries in spanned Jar
   */
  private static long MAX_COMPRESSED_SIZE = 100 * 1024 * 1024;

  /**
   * mCtForSpan - running count of entries in current spanned Jar
   */
  private int mCtForSpan = 0;

  /**
   * mSizeForSpan - running tally of compressed size of entries in current
   * spanned Jar
   */
  private long mSizeForSpan = 0;

  /**
   * mWriteAsXml - Should entries be written as XML or in internal format
   */
  private boolean mWriteAsXml = false;

  /**
   * mWriteJarOS - current open Jar that is being written to
   */
  private JarOutputStream mWriteJarOS = null;

  /**
   * mReadJars - list of open Jars opened for read
   */
  private ArrayList mReadJars = new ArrayList();

  /**
   * mCurrentJar - read jar currently being examined
   */
  private JarFile mCurrentJar = null;

  /**
   * mReadJarIter - Iterator that manages the list of jars opened for read.
   */
  private Iterator mReadJarIter = null;

  /**
   * mCurrentReadJarEntries - Enumeration that manages the list of entries in a
   * jar. Populated when a new jar is opened.
   */
  private Enumeration mCurrentReadJarEntries = null;

  /**
   * mEntryName - name of current entry
   */
  private String mEntryName = null;

  /**
   * mSpannedJars - list of jar files
   */
  private ArrayList mSpannedJars = new ArrayList();

  private File mWriteTemp = null;

  private String mWritePrefix = null;

  /**
   * Gets the spannedJars attribute of this object
   *
   * @return The spannedJars value
   */
  public ArrayList getSpannedJars()
  {
    return mSpannedJars;
  }

  /**
   * Create a new Embedded Jar for writing. ClipboardPage data will be written
   * to a set of sequentially numbered jar files in the given directory.
   */
  public EmbeddedJar(File tmpDir, String prefix, boolean writeAsXml) throws IOException
  {
    mWritePrefix = prefix;
    mWriteAsXml = writeAsXml;
    mWriteTemp = tmpDir;
    initSpannedJar();
  }

  public EmbeddedJar(File tmpDir, String prefix) throws IOException
  {
    includeJarsOf(tmpDir, prefix);
  }

  public EmbeddedJar(File rulesMoveFile) throws IOException
  {
    mReadJars.add(new java.util.jar.JarFile(rulesMoveFile));
  }

  /** Writes a page to the embedded jar and returns the name of the internal jar. */
  public String putInstance(
    ParInventory.InstanceInfo aInfo,
    ClipboardPage aPage
  ) throws InvalidStreamError
  {
    JarEntry jarEntry = null;
    byte[] byteContent = null;
    ByteArrayOutputStream pageAsXml = null;
    try
    {
      String cleanedKey = ParUtils.cleanKeyForEntry(aInfo.getKey());
      jarEntry = new JarEntry(cleanedKey);
      jarEntry.setTime(aInfo.getDateTime().getTime());
      try
      {
        if (mWriteAsXml)
        {
          pageAsXml = new ByteArrayOutputStream();
          try
          {
            ((ClipboardPageAPI)aPage).writeXML(pageAsXml, (byte) 1,"UTF-8");
          }
          catch(RuntimeException ex)
          {
            oLog.error("Problem exporting " + aInfo.getKey(), ex);
            throw new InvalidStreamError("EmbeddedJar","nextPage(InstanceInfo, ClipboardPage)",ex.getMessage());
          }
          pageAsXml.close();
          byteContent = pageAsXml.toByteArray();
        }
        else
        {
          byteContent = ((ClipboardPageAPI)aPage).getStreamForm();
        }
        return putEntry(jarEntry, byteContent);
      }
      catch(IOException ioEx)
      {
        throw new InvalidStreamError("EmbeddedJar","nextPage(InstanceInfo, ClipboardPage)",ioEx.getMessage());
      }
      finally
      {
        if (pageAsXml != null)
        {
          pageAsXml = null;
        }
      }
    }
    finally
    {
      if (jarEntry != null)
      {
        jarEntry = null;
      }
    }
  }

  /**
   * Writes an entry (JarEntry) to the embedded JAR. Used by putInstance.
   * Provided as a public API so that one could write their own way of
   * getting page data if they wanted alternate ways of getting data into
   * the page.
   */
  public String putEntry(
    JarEntry aEntry,
    byte[] entryContent
  ) throws IOException
  {
    // Requires the writing constructor. With the read constructors mWriteJarOS is null and this
    // throws NullPointerException.
    mWriteJarOS.putNextEntry(aEntry);
    mWriteJarOS.write(entryContent);
    mWriteJarOS.closeEntry();

    // The name is read before any rollover, so it always names the jar that received this entry,
    // even when initSpannedJar below opens the next one.
    String containingFileName = ((File)mSpannedJars.get(mSpannedJars.size() - 1)).getName();

    //Now account for number of entries and compressed size of entries in
    // spanned Jar
    mCtForSpan++;
    // getCompressedSize is only known after closeEntry has deflated the data. That is why the
    // tally comes after the write and not before.
    mSizeForSpan += aEntry.getCompressedSize();
    // Rolls over to a new spanned jar once MAX_ENTRIES entries are written or the compressed total
    // exceeds MAX_COMPRESSED_SIZE. The entry that crosses the limit stays in the old jar, so a jar
    // can end up slightly over the size limit.
    if (mCtForSpan == MAX_ENTRIES || mSizeForSpan > MAX_COMPRESSED_SIZE)
    {
      initSpannedJar();
      mCtForSpan = 0;
      mSizeForSpan = 0;
    }

    return containingFileName;
  }

  public boolean hasMorePages()
  {
    // The first call opens the first read jar. An empty mReadJars list reports that there are no
    // pages.
    if (mCurrentReadJarEntries == null)
    {
      //The first time called. Need to open the first jar.
      resetForRead();
      if (mCurrentReadJarEntries == null)
      {
        return false;
      }
    }
    if (mCurrentReadJarEntries.hasMoreElements())
    {
      return true;
    }
    if (mReadJarIter.hasNext())
    {
      mCurrentJar = (JarFile)mReadJarIter.next();
      mCurrentReadJarEntries = mCurrentJar.entries();
      // Moves on to the next jar only once. If that jar has no entries this returns false, even
      // when later jars still hold entries.
      return mCurrentReadJarEntries.hasMoreElements();
    }
    return false;
  }

  public ClipboardPage nextPage() throws InvalidStreamError
  {
    JarEntry entry = null;
    try
    {
      boolean bNotPage = true;
      while (bNotPage)
      {
        if (hasMorePages())
        {
          entry = (JarEntry)mCurrentReadJarEntries.nextElement();
          mEntryName = entry.getName();
        }
        else
        {
          return null;
        }
        //Filter out manifest files and stuff in META-INF
        bNotPage = entry.isDirectory() || mEntryName.startsWith("META-INF") || mEntryName.equals("PegaMOVE.xml");
      }
      return ParUtils.byteToPage(getContent(mCurrentJar, entry));
    }
    catch(IOException ioEx)
    {
      throw new InvalidStreamError("EmbeddedJar","nextEntry()",ioEx.getMessage());
    }
  }

  public byte[] getEntry(String embeddedJarName, String entryName) throws InvalidStreamError
  {
    byte[] byteEntry = null;
    try
    {
      boolean bFoundJar = false;
      int indexOfJar = 0;
      for (Iterator jarIter = mReadJars.iterator();jarIter.hasNext();)
      {
        String fileName = ((JarFile)jarIter.next()).getName();
        // Matches by substring of the full path, so the first jar whose path contains
        // embeddedJarName is used. Pass a name unique enough to avoid picking the wrong jar.
        if (fileName.indexOf(embeddedJarName) != -1)
        {
          bFoundJar = true;
          break;	//found it!
        }
        indexOfJar++;
      }
      if (!bFoundJar)
      {
        oLog.infoForced("Jar Not Located: " + embeddedJarName + " in: " + mReadJars);
        return null;
      }

      byteEntry = getContent((JarFile)mReadJars.get(indexOfJar), new JarEntry(entryName));
    }
    catch(IOException ioEx)
    {
      throw new InvalidStreamError("EmbeddedJar","getEntry()",ioEx.getMessage());
    }
    // Set only after a successful lookup. A missing jar returns null and leaves the previous name
    // in place.
    mEntryName = entryName;
    return byteEntry;
  }

  public ClipboardPage getPage(String embeddedJarName, String entryName) throws InvalidStreamError
  {
    return ParUtils.byteToPage(getEntry(embeddedJarName,entryName));
  }

  private byte[] getContent(JarFile jarFile, JarEntry jarEntry) throws IOException
  {
    byte[] buffer = null;
    InputStream in = null;
    ByteArrayOutputStream byteArray = null;
    try
    {
      byteArray = new ByteArrayOutputStream();
      buffer = new byte[1024];
      in = jarFile.getInputStream(jarEntry);
      if (in == null)
      {
        return null;
      }
      int len;
      while ((len = in.read(buffer)) >= 0)
      {
        byteArray.write(buffer, 0, len);
      }
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        finally
        {
          in = null;
        }
      }
      buffer = null;
    }
    // An entry that is empty or missing returns null, never an empty array.
    return ((byteArray == null) || (byteArray.size()) == 0) ? null : byteArray.toByteArray();
  }

  public void resetForRead()
  {
    mCurrentJar = null;
    mEntryName = null;
    mCurrentReadJarEntries = null;
    mReadJarIter = null;
    if (mReadJars != null)
    {
      mReadJarIter = mReadJars.iterator();
      if (mReadJarIter.hasNext())
      {
        mCurrentJar = (JarFile)mReadJarIter.next();
        mCurrentReadJarEntries = mCurrentJar.entries();
      }
    }
  }

  public String getEntryName()
  {
    return mEntryName;
  }

  public String getEmbeddedJarName()
  {
    if (mCurrentJar == null)
    {
      return null;
    }
    String fileName = mCurrentJar.getName();
    int idxForward = fileName.lastIndexOf("/");
    int idxBackward = fileName.lastIndexOf("\\");
    // A forward slash is checked first. When a path holds both separators, only the text after the
    // last slash is returned.
    if (idxForward != -1)
    {
      return fileName.substring(idxForward + 1,fileName.length());
    }
    else
    if (idxBackward != -1)
    {
      return fileName.substring(idxBackward + 1,fileName.length());
    }
    else
    {
      return fileName;
    }
  }

  private void initSpannedJar() throws IOException
  {
    NumberFormat formatted = new DecimalFormat("00000");

    // Closes the previous span before a new one opens. This also closes any read jars and sets
    // mReadJars to null, so an instance meant for writing cannot be read from afterwards.
    close();
    StringBuffer manifestBuf = null;
    try
    {
      manifestBuf = new StringBuffer();
      // The blank line ends the main manifest section. Without it Manifest would parse no
      // attributes.
      manifestBuf.append("Manifest-Version: 1.0\n\n");
      java.io.InputStream manifestIS = null;
      try
      {
        manifestIS = new java.io.ByteArrayInputStream(manifestBuf.toString().getBytes("UTF-8"));
        Manifest manifest = null;
        try
        {
          manifest = new Manifest(manifestIS);
          File tmpFile = null;
          try
          {
            // The file name is the prefix, an underscore and the five-digit span index, e.g.
            // prefix "rules" gives rules_00000, then rules_00001. Writing and includeJarsOf both
            // depend on this prefix.
            tmpFile = new File(mWriteTemp,mWritePrefix + "_" + formatted.format(mSpannedJars.size()));
            tmpFile.getParentFile().mkdirs();
            mWriteJarOS = new JarOutputStream(new CheckedOutputStream(new FileOutputStream(tmpFile), new Adler32()), manifest);
            mWriteJarOS.setMethod(JarOutputStream.DEFLATED);
            // Added only after the stream opens, so the last element of mSpannedJars is always the
            // jar being written.
            mSpannedJars.add(tmpFile);
          }
          finally
          {
            tmpFile = null;
          }
        }
        finally
        {
          manifest = null;
        }
      }
      finally
      {
        manifestIS = null;
      }
    }
    finally
    {
      manifestBuf = null;
    }
  }

  public void close() throws IOException
  {
    if (mWriteJarOS != null)
    {
      try
      {
        mWriteJarOS.close();
      }
      finally
      {
        mWriteJarOS = null;
      }
    }
    if (mReadJars != null)
    {
      for (Iterator closeIter = mReadJars.iterator();closeIter.hasNext();)
      {
        ((JarFile)closeIter.next()).close();
      }
    }
    // After close, hasMorePages and getEntry fail. A new instance is needed to read again.
    mReadJars = null;
    mCurrentJar = null;
    mCurrentReadJarEntries = null;
    mReadJarIter = null;
  }


  private void includeJarsOf(File tmpDir, String prefix) throws IOException
  {
    File[] contents = tmpDir.listFiles();
    JarFile aJar;
    int fileCt = 0;
    // Throws NullPointerException if tmpDir is not a readable directory, because listFiles then
    // returns null.
    for (fileCt = 0; fileCt < contents.length; fileCt++)
    {
      String fileName = contents[fileCt].getName();
      if (fileName.startsWith(prefix))
      {
        aJar = new java.util.jar.JarFile(new File(tmpDir,fileName));
        mReadJars.add(aJar);
      }
    }
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
