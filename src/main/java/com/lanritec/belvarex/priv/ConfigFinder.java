/*
 * Finds a configuration resource by trying, in order, a JNDI entry named java:comp/env/url/ plus
 * the property name, a system property of that name, and then, when a base name and type are
 * given, the web temp directory, a user-name-prefixed file, a host-name-prefixed file and the
 * plain file name. Each candidate spec goes to findFile, which records a URL (and a File when one
 * exists) in a shared ReturnValues. checkFile then confirms that the candidate can be read, or
 * clears it so the next step can run. The public wrappers choose whether the caller gets a File, a
 * URL or an open stream, and they run the search privileged when a security manager is installed.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.util.JNDIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Isolate the logic to find specified files (RULES.PROPERTIES, etc.)
 **/
public final class ConfigFinder
{
  private static final String VERSION = ModuleVersion.register("$Id: ConfigFinder.java 128711 2015-03-19 11:10:40Z AlexMorgan $");

  /**
   * The class has only static members, so it is never instantiated.
   */
  private ConfigFinder() { }

  /**
   * Returned by checkFile as a non-null success marker when the resource can be read but has no
   * local File, such as a jar entry or a non-file URL. It is never stored in ReturnValues.
   */
  private static final File gDummyFile = new File("");

  /**
   * Chooses what the search must produce: File accepts only an existing regular file, while URL
   * and Stream also accept jar entries and other URLs. Stream also keeps the opened stream for the
   * caller.
   */
  enum ReturnObject { File, URL, Stream }

  /**
   * True only when belvarex.initialization equals "silent", ignoring case. Messages guarded by
   * this flag are then suppressed.
   */
  static final boolean gSilent;
  static
  {
    // initialization variable - null, "silent", or other
    String silentDesired = System.getProperty("belvarex.initialization");
    gSilent = "silent".equalsIgnoreCase(silentDesired);
  }

  /**
   * Directory searched first for the base file name. It is only set through setPaaSTempDir.
   */
  private static String gWebTempDir = null;

  /**
   * Only the first call takes effect, because later calls are ignored once a directory is held.
   * aFile must be non-null.
   */
  public static void setPaaSTempDir(File aFile)
  {
    if (gWebTempDir == null)
    {
      gWebTempDir = aFile.getPath();
    }
  }

  /**
   * Returns null for a null or empty spec. Otherwise the spec is percent-decoded as UTF-8 with '+'
   * read as a space, and its canonical path is returned, so "a%20b/../c" becomes the canonical
   * form of "a b/../c".
   */
  public static String normalizeFileSpec(String aFileSpec)
  {
    String normalizedSpec = null;

    if ((aFileSpec == null) || (aFileSpec.length() == 0))
    {
      return normalizedSpec;
    }

    return normalizeFile(new File(decode(aFileSpec, "utf-8")));
  }

  /**
   * Works like normalizeFileSpec but returns null when the decoded path does not exist.
   */
  public static String normalizeFileSpecIfExists(String aFileSpec)
  {
    String normalizedSpec = null;

    if ((aFileSpec == null) || (aFileSpec.length() == 0))
    {
      return normalizedSpec;
    }

    File tmpFile = new File(decode(aFileSpec, "utf-8"));

    if (tmpFile.exists())
    {
      return normalizeFile(tmpFile);
    }

    return null;
  }


  public static String normalizeFile(final File aFile)
  {
    String normalizedSpec = null;

    if (aFile == null)
    {
      return normalizedSpec;
    }

    // Without a security manager the path is canonicalised directly. Otherwise ConfigFinderClosure
    // runs the canonicalisation under doPrivileged, and a SecurityException there is printed and
    // leaves null.
    if (System.getSecurityManager() == null)
    {
      normalizedSpec = _normalizeFileSpec_privact(aFile);
    }
    else
    {
      try
      {
        normalizedSpec = AccessController.doPrivileged(new ConfigFinderClosure(aFile));
      }
      catch (SecurityException ex)
      {
        System.err.println("Security exception normalizing filespec, " + ex.getMessage());
      }
    }
    return normalizedSpec;
  }

  /**
   * Returns the canonical path. On a SecurityException it falls back to the absolute path, and on
   * an IOException it returns null.
   */
  protected static String _normalizeFileSpec_privact(File aHandle)
  {
    try
    {
      return aHandle.getCanonicalPath();
    }
    catch (SecurityException ex)
    {
      String absPath = aHandle.getAbsolutePath();
      System.err.println("Security exception normalizing filespec (" + absPath + "), " + ex.getMessage());

      return absPath;
    }
    catch (IOException ioe)
    { /* ignore */
    }

    return null;
  }


  // Wrappers
  public static File search(String aPropName, String aBaseFile, String aFileType, String aMessage)
  {
    // Returns null unless a regular local file was located.
    ReturnValues theResult = search(ReturnObject.File, aPropName, aBaseFile, aFileType, aMessage);
    return theResult.mFile;
  }

  public static URL searchURL(String aPropName, String aBaseFile, String aFileType, String aMessage)
  {
    // Returns the URL of the first readable candidate, or null.
    ReturnValues theResult = search(ReturnObject.URL, aPropName, aBaseFile, aFileType, aMessage);
    return theResult.mURL;
  }

  public static InputStream searchStream(String aPropName, String aBaseFile, String aFileType, String aMessage)
  {
    // The returned stream is open and belongs to the caller, who must close it. It is null when
    // nothing was found.
    ReturnValues theResult = search(ReturnObject.Stream, aPropName, aBaseFile, aFileType, aMessage);
    return theResult.mStream;
  }

  public static ReturnValues searchStreamAndInfo(String aPropName, String aBaseFile, String aFileType, String aMessage)
  {
    // Gives the caller the stream together with the URL and, when local, the File it came from.
    ReturnValues theResult = search(ReturnObject.Stream, aPropName, aBaseFile, aFileType, aMessage);
    return theResult;
  }

  private static ReturnValues search(final ReturnObject aReturnType, final String aPropName, final String aBaseFile,
    final String aFileType, final String aMessage)
  {
    // Any exception, including one from the privileged action, is reported unless silent. Instead
    // of throwing, the method yields an empty ReturnValues, so every wrapper then returns null.
    ReturnValues theResult = null;
    try
    {
      if (System.getSecurityManager() == null)
      {
        theResult = _search_privact(aReturnType, aPropName, aBaseFile, aFileType, aMessage);
      }
      else
      {
        theResult = AccessController.doPrivileged(new ConfigFinderClosure2(aReturnType, aPropName,
            aBaseFile, aFileType, aMessage));
      }
    }
    catch (Exception se)
    {
      if (!gSilent)
      {
        System.err.println("Unable to locate " + aMessage + ", " + se.getMessage());
      }
    }
    return theResult == null ? new ReturnValues() : theResult;
  }

  /**
   * Returns the filled ReturnValues, or null after printing the names tried when no step found a
   * readable resource. Each step runs only while theFile is still null, so the first readable
   * candidate wins.
   */
  protected static ReturnValues _search_privact(ReturnObject aReturnType, String aPropName, String aBaseFile, 
      String aFileType, String aMessage) 
  {
    ReturnValues resourceObjects = new ReturnValues();
    URL fileResource = null;
    File theFile = null;

    ClassLoader ctxCL = Thread.currentThread().getContextClassLoader();
    ClassLoader clsCL = ConfigFinder.class.getClassLoader();

    String userhome = System.getProperty("user.home");
    String rootPath = null;

    // The class-path root of this class's loader is used as an extra search directory, but only
    // when it is a file: URL. Its path is decoded and canonicalised first.
    URL rootUrl = ConfigFinder.class.getResource("/");

    if (rootUrl != null && "file".equals(rootUrl.getProtocol()))
    {
      rootPath = rootUrl.getPath();
      rootPath = normalizeFileSpec(rootPath);
    }

    String filespec = null;
    String fileName0 = null;
    String fileName1 = null;
    String fileName2 = null;
    String fileName3 = null;

    try
    {
      // Any NamingException in this block, such as an unbound name, skips straight to the system
      // property step.
      Context ictx = JNDIUtil.getInitialContext();

      if (ictx != null)
      {
        String useName = "java:comp/env/url/" + aPropName;
        Object theResource = ictx.lookup(useName);
        if (theResource != null)
        {
          if (theResource instanceof URL)
          {
            fileResource = (URL)theResource;
            String path = fileResource.getPath();
            // A path ending in /nul or equal to /dev/null counts as no entry, so the search goes
            // on to the later steps.
            if (path.endsWith("/nul") || path.equals("/dev/null"))
            {
              fileResource = null;
            }
            else
            {
              resourceObjects.mURL = fileResource;
              if (!gSilent)
              {
                System.out.println("Found spec for " + aMessage + " using JNDI: " +
                    fileResource.toString());
              }
            }
          }
          else if (theResource instanceof String)
          {
            String path = (String)theResource;
            if (path.endsWith("/nul") || path.equals("/dev/null"))
            {
              fileResource = null;
            }
            else
            { 
              try
              {
                // A string entry is treated as a file spec. With no directory given, a relative
                // path resolves against the working directory, and then against the class-path
                // root and the class loaders.
                fileResource = findFile(aReturnType, path, null, rootPath, ctxCL, clsCL, aMessage, resourceObjects);
              }
              catch (SecurityException se)
              {
                if (!gSilent)
                {
                  System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
                }
              }
              if (fileResource != null && !gSilent)
              {
                System.out.println("Found spec for " + aMessage + " using JNDI: " +
                    fileResource.toString());
              }
            }
          }
          else
          {
            System.err.println("Found spec for " + aMessage + " using JNDI, but is neither a URL nor String: " +
                theResource.toString());
          }
        }
      }

      if (fileResource != null)
      {
        try
        {
          // For a URL entry mFile is still null, so checkFile derives the File from a file: URL or
          // probes the URL by opening it.
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }
    }
    catch (NamingException ne) { /* go after System properties */ }

    // Check System property
    if (theFile == null)
    {
      // The system property value goes through the same findFile and checkFile pair as a JNDI
      // string entry.
      filespec = System.getProperty(aPropName);

      if (filespec != null)
      {
        if (!gSilent)
        {
          System.out.println("Found spec for " + aMessage + " using System property: " + filespec);
        }
        try
        {
          fileResource = findFile(aReturnType, filespec, null, rootPath, ctxCL, clsCL, aMessage, resourceObjects);
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }
    }

    // Example: base "rules", type "properties", user "app" and host "srv1" try rules.properties in
    // the temp directory, then app-rules.properties, srv1-rules.properties and rules.properties,
    // each under the user home, the root, WEB-INF/classes and the class loaders.
    if (theFile == null && aBaseFile != null && aFileType != null)
    {
      // check temp web directory
      if (gWebTempDir != null)
      {
        fileName0 = aBaseFile + '.' + aFileType;
        try
        {
          // No root or class loaders are passed, so only a file directly in the temp directory can
          // match here.
          fileResource = findFile(aReturnType, fileName0, gWebTempDir, null, null, null, aMessage, resourceObjects);
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }

      // <user.name>-<baseFilename>.<suffix>
      if (theFile == null)
      {
        fileName1 = System.getProperty("user.name") + '-' + aBaseFile + '.' + aFileType;
        try
        {
          fileResource = findFile(aReturnType, fileName1, userhome, rootPath, ctxCL, clsCL, aMessage, resourceObjects);
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }

      // <hostname>-<baseFilename>.<suffix>
      if (theFile == null)
      {
        try
        {
          fileName2 = InetAddress.getLocalHost().getHostName() + '-' + aBaseFile + '.' + aFileType;
          fileResource = findFile(aReturnType, fileName2, userhome, rootPath, ctxCL, clsCL, aMessage, resourceObjects);
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (UnknownHostException uhe)
        {
          // When the host name cannot be found, this candidate is skipped and a note takes its
          // place in the failure message.
          fileName2 = "(did not attempt to find <hostname> specific file)";
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }

      // <baseFilename>.<suffix>
      if (theFile == null)
      {
        fileName3 = aBaseFile + '.' + aFileType;
        try
        {
          fileResource = findFile(aReturnType, fileName3, userhome, rootPath, ctxCL, clsCL, aMessage, resourceObjects);
          theFile = checkFile(aReturnType, resourceObjects);
        }
        catch (SecurityException se)
        {
          if (!gSilent)
          {
            System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
          }
        }
      }
    }

    if (theFile == null)
    {
      if (!gSilent)
      {
        // Candidates never reached print as null, and the temp-directory name is not listed.
        System.err.println("Unable to locate " + aMessage + " after trying:\n\t" +
            (filespec == null ? "<properties>" : filespec) + "\n\t" +
            fileName1 + "\n\t" +
            fileName2 + "\n\t" +
            fileName3);
      }
      return null;
    }

    // getCanonicalPath may throw an IOException, and for File requests the absolute path is
    // printed instead.
    try
    {
      if (!gSilent)
      {
        if (aReturnType == ReturnObject.File)
        {
          System.out.println("Located " + aMessage + ": " + theFile.getCanonicalPath());
        }
        else
        {
          // fileResource holds the URL from the findFile call that succeeded.
          System.out.println("Located " + aMessage + ": " + fileResource.toExternalForm());
        }
      }
    }
    catch (IOException eiou)
    {
      if (!gSilent)
      {
        if (aReturnType == ReturnObject.File)
        {
          System.out.println("Located " + aMessage + ": " + theFile.getAbsolutePath());
        }
      }
    }

    return resourceObjects;
  }

  /**
   * Filled by findFile and checkFile and passed back to the caller. mStream is set only for Stream
   * requests.
   */
  public static class ReturnValues
  {
    /////////////
    // Instance variables

    File mFile;
    URL  mURL;
    InputStream mStream;

    /**
     * Resets all three fields so that a failed candidate leaves nothing behind for the caller or
     * the next step.
     */
    void clear()
    {
      mFile = null;
      mURL = null;
      mStream = null;
    }

    public File getFile() { return this.mFile; }
    public URL getURL() { return this.mURL; }
    public InputStream getStream() { return this.mStream; }
  }

  /**
   * Returns the located File, gDummyFile for a readable resource with no local File, or null after
   * clearing aReturnValues. A missing URL fails at once, a file: URL must be a regular file for
   * File requests, an already-open stream counts as success, and jar-like URLs are opened through
   * JarFile. Any other URL must open with bytes available.
   */
  static File checkFile(ReturnObject aReturnType, ReturnValues aReturnValues)
  {
    // Test if file has content
    // For jar files, need the "!" between jar and actual resource
    URL theURL = aReturnValues.mURL;

    if (theURL == null)
    {
      aReturnValues.clear();
      return null;
    }

    File theFile = aReturnValues.mFile;

    // A file: URL without a recorded File has its path decoded into a File. If it is not a regular
    // file, File requests fail here, while URL and Stream requests go on to the stream check.
    if (aReturnValues.mFile == null && "file".equals(theURL.getProtocol()))
    {
      String path = theURL.getPath();
      theFile = new File(decode(path, "utf-8"));
      boolean isFile = false;
      try { isFile = theFile.isFile(); } catch (Exception ex) {}
      if (isFile)
      {
        aReturnValues.mFile = theFile;
      }
      else if (aReturnType == ReturnObject.File)
      {
        aReturnValues.clear();
        return null;
      }
    }

    // A stream left open by an earlier check counts as success, and it is not opened again.
    if (aReturnValues.mStream != null)
    {
      return theFile == null ? gDummyFile : theFile;
    }

    InputStream theStream = null;
    JarFile jf = null;
    try
    {
      String protocol = aReturnValues.mURL.getProtocol();

      // Example: the path "file:/lib/app.jar!/conf/x.properties" loses "file:", is decoded only if
      // it contains '%', and is split at the first '!'. The jar is "/lib/app.jar" and the entry is
      // "conf/x.properties" once its leading slash is removed.
      if ("jar".equals(protocol) || "wsjar".equals(protocol) || "zip".equals(protocol) ||
          "code-source".equals(protocol))
      {
        String path = aReturnValues.mURL.getPath();
        if (path.startsWith("file:"))
        {
          path = path.substring(5);
        }
        if (path.indexOf('%') >= 0)
        {
          path = decode(path, "utf-8");
        }
        String jarEntryName = null;
        int pos = path.indexOf('!');
        if (pos >= 0)
        {
          jarEntryName = path.substring(pos + 1);
          path = path.substring(0, pos);
        }

        if (jarEntryName != null)
        {
          jarEntryName = jarEntryName.trim();

          if (jarEntryName.length() > 0)
          {
            if (jarEntryName.startsWith("/"))
            {
              jarEntryName = jarEntryName.substring(1);
            }

            try
            {
              jf = new JarFile(path);
            }
            catch (IOException ioe)
            {
              // The open failure is printed even when silent and rethrown, so the catch below
              // treats the candidate as missing.
              System.out.println("Unable to open jar file using path from URL: " + path);
              ioe.printStackTrace();
              throw ioe;
            }
            // getJarEntry returns null when the jar has no such entry.
            JarEntry je = jf.getJarEntry(jarEntryName);
            if (je != null)
            {
              theStream = jf.getInputStream(je);
            }
          }
        }
      }
      else
      {
        // A stream with zero or fewer bytes available, such as an empty file, counts as missing.
        theStream = aReturnValues.mURL.openStream();
        // check to see if file exists with content
        int count = theStream.available();
        if (count <= 0)
        {
          throw new IOException();
        }
      }
      return theFile == null ? gDummyFile : theFile;
    }
    catch (IOException ioe)
    {
      // Do nothing - none exist
    }
    finally
    {
      // This runs on success and on failure alike. Stream requests hand the stream over through
      // mStream and leave the JarFile open, because the entry stream reads from it; other requests
      // close both.
      if (aReturnType == ReturnObject.Stream)
      {
        aReturnValues.mStream = theStream;
      }
      else
      {
        if (theStream != null)
        {
          try { theStream.close(); } catch (IOException ioe2) { }
        }
        if (jf != null)
        {
          try { jf.close(); } catch (IOException ex) {}
        }
      }
    }
    // Reached only after an IOException. Clearing here also drops the stream reference that the
    // finally block stored.
    aReturnValues.clear();
    return null;
  }

  /**
   * Tries aUserHome/spec, or the spec alone when aUserHome is null, then root/spec and
   * root/WEB-INF/classes/spec. A regular file found there has both its File and URL recorded.
   * Otherwise the context, class and system loaders are asked in turn and only a URL is recorded.
   * The method returns that URL, or null.
   */
  private static URL findFile(ReturnObject aReturnType, String aFileSpec, String aUserHome,
    String aRootPath, ClassLoader aCtxCL, ClassLoader aClsCL,
    String aMessage, ReturnValues aReturnValues)
  {
    URL fileResource = null;
    File tryFile = null;

    // uses String spec, but not checking for leading slash
    // (new File(parent, "/name") vs new File(home, "name")

    if (aFileSpec != null)
    {
      tryFile = new File(aUserHome, aFileSpec);
      try
      {
        if (tryFile.isFile())
        {
          fileResource = tryFile.toURI().toURL();
        }
      }
      catch (MalformedURLException mue)
      {
        fileResource = null;
      }
      catch (SecurityException se)
      {
        if (!gSilent)
        {
          System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
        }
      }
      
      if (fileResource == null)
      {
        if (aRootPath != null)
        {
          // for webapps, expect either in ROOT, or in ROOT/WEB-INF/classes
          tryFile = new File(aRootPath, aFileSpec);
          try
          {
            if (tryFile.isFile())
            {
              fileResource = tryFile.toURI().toURL();
            }
          }
          catch (MalformedURLException mue)
          {
            fileResource = null;
          }
          catch (SecurityException se)
          {
            if (!gSilent)
            {
              System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
            }
          }

          // ROOT/WEB-INF/classes
          if (fileResource == null)
          {
            tryFile = new File(aRootPath + "/WEB-INF/classes", aFileSpec);
            try
            {
              if (tryFile.isFile())
              {
                fileResource = tryFile.toURI().toURL();
              }
            }
            catch (MalformedURLException mue)
            {
              fileResource = null;
            }
            catch (SecurityException se)
            {
              if (!gSilent)
              {
                System.err.println("SecurityException probing for " + aMessage + ", " + se.getMessage());
              }
            }
          }
        }
      }

      if (fileResource != null)
      {
        aReturnValues.mFile = tryFile;
        aReturnValues.mURL = fileResource;
      }
      else
      {
        // not found in base file (or as File for certain)
        if (aCtxCL != null)
        {
          // The context loader is asked first, so a resource visible to the thread's loader wins
          // over one from this class's loader.
          fileResource = aCtxCL.getResource(aFileSpec);
        }

        if (fileResource != null)
        {
          aReturnValues.mURL = fileResource;
        }
        else if (aClsCL != null)
        {
          fileResource = aClsCL.getResource(aFileSpec);
          if (fileResource != null)
          {
            aReturnValues.mURL = fileResource;
          }
          else
          {
            // The system loader is asked only when a class loader was given and it found nothing.
            // The temp-directory search passes neither loader, so it skips all loader lookups.
            fileResource = ClassLoader.getSystemResource(aFileSpec);
            if (fileResource != null)
            {
              aReturnValues.mURL = fileResource;
            }
          }
        }
      }
    }
    return fileResource;
  }

  // assume string based (utf-nn)
  public static String decode(String aValue, String aEncoding)
  {
    StringBuilder result = new StringBuilder();

    String value = aValue.replace('+', ' ');
    int i = -1;
    int start = 0;
    // Each escape takes three characters, so length/3 + 1 bytes hold the longest run. For example,
    // "%41%42" has length 6, which gives 3 bytes.
    byte[] bytes = new byte[value.length() / 3 + 1];

    while ((i = value.indexOf('%', start)) >= 0)
    {
      result.append(value.substring(start, i));
      start = i;
      int count = 0;
      while (start < value.length() && value.charAt(start) == '%')
      {
        String encPart = value.substring(start + 1, start + 3);
        try
        {
          bytes[count] = (byte)Integer.parseInt(encPart, 16);
        }
        catch (NumberFormatException nfe)
        {
          // An escape that is not valid hex becomes a zero byte.
          bytes[count] = 0;
        }
        count++;
        start += 3;
      }
      try
      {
        result.append(new String(bytes, 0, count, aEncoding));
      }
      catch (UnsupportedEncodingException uee)
      {
        // If the encoding is unsupported, the escaped text is kept with its '%' signs removed.
        result.append(value.substring(i, start).replace("%", ""));
      }
    }

    // Appends any text that follows the last escape run, or the whole value when it has no '%'.
    if (start < value.length())
    {
      result.append(value.substring(start));
    }
    return result.toString();
  }
}
