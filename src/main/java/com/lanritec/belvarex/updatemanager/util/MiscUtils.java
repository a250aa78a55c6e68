/*
 * Groups static helpers for the update manager: splitting and comparing values with null-tolerant
 * rules, recursive deletion, copying and downloading files, building jars and reading their
 * manifests, and Java serialization wrapped in MIME Base64. On the serialization path,
 * serializeToFile or deSerializeFromFile opens a file holder's stream and hands it to
 * serializeObject or deserializeObject, so whatever one writes the other reads back. Every
 * release-string check goes through releaseStartsWith except the 7.4 check, which parses numbers.
 * The clipboard helpers convert between Java lists and value-list or embedded-page properties. The
 * static synchronized methods all share one lock on the class, and the logger is the only shared
 * state.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.FileHolder;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

/**
 * Miscellaneous utility functions.
 */

public class MiscUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: MiscUtils.java 183610 2016-03-24 14:29:41Z builduser $");
  /**
   * Shared logger; every failure path below logs here before it returns a fallback value or
   * rethrows.
   */
  private static final LogHelper oLog = new LogHelper(MiscUtils.class);

  /**
   * Paths ending in this suffix make isSignedOrForceExtract return true without the jar being
   * inspected.
   */
  private static final String WITHDRAWN_JAR_EXTENSION = ".jar.delete";

  /**
   * Manifest main-attribute name read by isThirdPartyJar; only a value equal to true, ignoring
   * case, marks a jar as not third-party.
   */
  public static final String PEGA_HOTFIX_DELTA = "Pega-Hotfix-Delta";


  /**
   * Splits strField by delimitor into trimmed values, dropping duplicates.
   *
   * @param strField the text to split
   * @param delimitor the regular expression to split on
   * @return the distinct trimmed values, empty if strField is null or empty
   */
  public static ArrayList<String> convertToArrayList(String strField, String delimitor)
  {
    ArrayList<String> arrReturn = new ArrayList<String>();
    String strInput = "";
    if (strField != null && strField.length() > 0)
    {
      // The delimiter is a regular expression, and String.split drops trailing empty pieces but
      // keeps inner ones, so "a,,b" split on "," yields a, an empty string and b.
      String[] strSplit = strField.split(delimitor);
      if (strSplit != null && strSplit.length > 0)
      {
        int size = strSplit.length;
        for (int counter = 0; counter < size; counter++)
        {
          strInput = strSplit[counter].trim();
          // Duplicates are tested after trimming, and the first occurrence keeps its place, so "
          // a,b, a" split on "," returns [a, b].
          if (!arrReturn.contains(strInput))
          {
            arrReturn.add(strInput);
          }
        }
      }
    }
    return arrReturn;
  }

  public static boolean delete(PRFile resource)
  {
    // Children are removed first so that the directory is already empty when it is deleted.
    if (resource.isDirectory()) {
      PRFile childFiles[] = resource.listFiles();
      // A child's failure is only logged by the recursive call; the boolean returned reflects the
      // delete of resource itself.
      for (PRFile child: childFiles)
        delete(child);
    }
    if (resource.delete()) {
      return true;
    }
    else {
      oLog.error("Could not delete file: " + resource.getAbsolutePath());
      return false;
    }
  }

  /**
    * @param location: the location of the serialized resource file.
    * @return the serialized object.
    */
  public static synchronized <T> T deSerializeFromFile(PRFile location)
      throws PRException, IOException {
    // Wraps the file in a holder so both overloads share one read path; the lock is reentrant, so
    // the nested synchronized call does not block.
    return deSerializeFromFile(new PRFileHolder(location));
  }

  public static synchronized <T> T deSerializeFromFile(FileHolder location) throws PRException, IOException {
    // The content must be what serializeObject wrote, MIME Base64 around Java serialization;
    // closing the buffer also closes the holder's stream.
    try (BufferedInputStream bis = new BufferedInputStream(location.getFileAsStream())) {
      return deserializeObject(bis);
    }
  }

  /**
    * Retrieves the content of the file as a byte array.
    * @param file: the pointer of the file.
    * @return the byte array of the content, or null if the file is missing, a directory or empty.
    * @throws IOException E
    */
  public static synchronized byte[] getFileContentinByte(PRFile file)
    throws IOException
  {
    // Delegates to the FileHolder overload under the same class lock.
    return getFileContentinByte(new PRFileHolder(file));
  }

  public static synchronized byte[] getFileContentinByte(FileHolder file)
    throws IOException
  {
    // Missing files and directories return null without opening a stream.
    if (file.exists() && !file.isDirectory()) {
      try (InputStream in = file.getFileAsStream();
           ByteArrayOutputStream byteArray = new ByteArrayOutputStream()) {
        IOUtils.copy(in, byteArray);
        // An empty file also yields null rather than a zero-length array, so the result alone does
        // not tell an empty file from a missing one.
        return byteArray.size() == 0 ? null : byteArray.toByteArray();
      }
    }
    return null;
  }

  /**
    * This method copies a file to a directory, keeping its last modified time.
    *
    * @param objSrcFile
    * @param objDestination
    * @exception IOException
    */

  public static void copyFileToDirectory(PRFile objSrcFile, PRFile objDestination)
    throws IOException
  {
    // The destination is checked before the source; a null argument throws an IOException with no
    // message, while a file of the wrong kind names its path.
    if ((objDestination != null) && !objDestination.isDirectory())
    {
      throw new IOException(objDestination.getName() + " is not a directory !");
    }
    if (objDestination == null)
    {
      throw new IOException();
    }
    if (objSrcFile != null && !objSrcFile.isFile())
    {
      throw new IOException(objSrcFile.getAbsolutePath() + " is not a File !");
    }
    if (objSrcFile == null)
    {
      throw new IOException();
    }
    // The copy keeps the source's simple name inside the destination, so /src/a.txt copied into
    // /dest becomes /dest/a.txt.
    PRFile objTemp = new PRFileInternal(objDestination.getAbsolutePath() + "/" + objSrcFile.getName());
    PREngineProvider.getExec().getOSFileUtils().copyFile(objSrcFile, objTemp, true);
    // The timestamp is copied only when the target exists after the copy; no error is raised here
    // if it does not.
    if (objTemp.exists())
    {
      objTemp.setLastModified(objSrcFile.lastModified());
    }
  }

  /**
   * @param location: the location of the serialized resource file.
   * @param input: the object to be serialized to file.
   */
  public static synchronized void serializeToFile(PRFile location, Object input) throws PRException, IOException {
    serializeToFile(new PRFileHolder(location), input);
  }

  public static synchronized void serializeToFile(FileHolder location, Object input)
      throws PRException, IOException {
    // serializeObject closes this stream through its wrapping streams before this try block closes
    // it as well.
    try (OutputStream outputStream = location.getOutputStreamToFile()) {
      serializeObject(input, outputStream);
    }
  }

  /**
   * Writes the object to the stream as Base64 (MIME) encoded Java serialization.
   *
   * @param aObject: the object to be serialized.
   * @param out: the stream to write to.
   */
  public static void serializeObject(Object aObject, OutputStream out) throws PRException {

    // Resources close in reverse order: the object stream flushes, the Base64 wrapper writes its
    // final bytes, then the buffer flushes into out and closes it, so the caller's stream is
    // closed on return.
    try (BufferedOutputStream bos = new BufferedOutputStream(out);
         OutputStream es = Base64.getMimeEncoder().wrap(bos);
         ObjectOutputStream oos = new ObjectOutputStream(es)) {
      oos.writeObject(aObject);
      oos.flush();

    } catch (Exception exception) {
      oLog.error("Object serialization failed", exception);
      throw new PRException("Object serialization failed", exception);
    }
  }

  public static <T> T deserializeObject(InputStream is) throws PRException{
    // The MIME decoder skips the line separators that the MIME encoder inserts; closing the object
    // stream also closes is.
    try (ObjectInputStream objectStream = new ObjectInputStream(Base64.getMimeDecoder().wrap(is))) {
      // The cast is unchecked, so a mismatched expected type shows up as a ClassCastException at
      // the caller's assignment, not here.
      return (T) objectStream.readObject();
    } catch (IOException | ClassNotFoundException | OutOfMemoryError exception) {
      oLog.error("Object deserialization failed", exception);
      throw new PRException("Object deserialization failed", exception);
    }
  }

  /*
  * Utility method to download a file from a URL, replacing any existing file.
  *
  * @param: URLString
  */

  public static void downloadFileFromURL(String URLString, PRFile fileLocation) throws IOException
  {
    // A malformed string throws MalformedURLException, which is an IOException, before any
    // existing file is touched.
    URL url = new URL(URLString);

    if (fileLocation.exists()) {
      // The delete result is ignored; the stream opened next writes the downloaded bytes to the
      // same location.
      fileLocation.delete();
    }

    try (InputStream is = url.openStream();
         PROutputStream fos = new PROutputStream(fileLocation)) {
      IOUtils.copy(is, fos);
    }
  }

  /*
   * This method creates a jar file which contains all files within the given directory
   * @param: dirToCompress souce directory
   * @param: fileExtension  extension for the jar file
   */
  public static void compress(PRFile dirToCompress, String fileExtension) throws IOException
  {
    // The archive is written next to the directory and named after it plus fileExtension, so
    // /data/hf with .jar gives /data/hf.jar.
    PRFile parent = new PRFileInternal(dirToCompress.getParent());
    String compressFileName = dirToCompress.getName() + fileExtension;

    // Remove an existing archive of the same name

    for (PRFile parentContent: parent.listFiles() ) {
      // Only the first parent entry whose path ends with the archive name is deleted, and then the
      // loop stops.
      if (parentContent.toString().endsWith(compressFileName)) {
        parentContent.delete();
        break;
      }

    }

    // Creates a new archive.
    PRFile prCompressFileName = new PRFileInternal(parent.toString() + "/" + compressFileName);
    try (PROutputStream pos = new PROutputStream(prCompressFileName);
         JarOutputStream jos = new JarOutputStream(pos)) {
      byte[] buffer = new byte[1024];
      // Iterates whatever ManageStorageSystem.listFilesInDirectory returns for the directory; one
      // 1 KB buffer is reused for every entry.
      Iterator<PRFile> fileIter = ManageStorageSystem.listFilesInDirectory(dirToCompress).iterator();


      // Add every file of the directory, named relative to it.

      while (fileIter.hasNext()) {

        PRFile prFile = fileIter.next();

        // Entry names are the file path with the directory prefix cut off, so /data/hf/lib/x.class
        // becomes /lib/x.class, keeping the leading separator.
        String entryName = prFile.toString().substring(dirToCompress.toString().length());

        JarEntry jEntry = new JarEntry(entryName);

        // The entry is opened before the directory test; JarEntry.isDirectory only checks for a
        // trailing slash in the name, and such entries get no content.
        jos.putNextEntry(jEntry);

        // if it is a directory add it to the jar and continue

        if (jEntry.isDirectory()) {
          continue;
        }
        int bytesRead;
        try (PRInputStream inputStream = new PRInputStream(prFile)) {
          // Copies the file in 1 KB chunks; the jar stream closes the current entry at the next
          // putNextEntry or at the final close.
          while ((bytesRead = inputStream.read(buffer)) != -1) {
            jos.write(buffer, 0, bytesRead);
          }
        }
      }
    }
   }


  public static String replaceSlashesWithDot(String Input)
  {
    // Only one kind of separator is replaced: if any backslash is present, forward slashes stay,
    // so a\b/c becomes a.b/c.
    if (Input.indexOf("\\") != -1)
    {
      // The regular expression \\\\ matches a single backslash character.
      return Input.replaceAll("\\\\", ".");
    }
    else if (Input.indexOf("/") != -1)
    {
      return Input.replaceAll("/", ".");
    }
    return Input;
  }

  public static boolean arePagesEqual(ClipboardPage a, ClipboardPage b) {
    if(a == null && b == null)
      return true;
    if(a == null || b == null)
      return false;
    // Two non-null pages are equal only when the JSON text from getJSON(true) matches exactly.
    return a.getJSON(true).equals(b.getJSON(true));
  }

  /*
   * Utility method to compare Strings treating null and blank as equal.
   *
   * @param String a
   *
   * @param String b
   *
   * @return boolean
   */

  public static boolean equalsNullIsBlank(String a, String b) {
    // Null and the empty string match each other, but whitespace does not count as blank, so null
    // and a single space differ.
    return (Strings.isNullOrEmpty(a) && Strings.isNullOrEmpty(b)) || Objects.equal(a, b);
  }

  /**
   * Utility method to compare Timestamps treating null and 0 as equal.
   *
   * @param a
   *
   * @param b
   *
   * @return boolean
   */

  public static boolean equalsNullIsZero(Timestamp a, Timestamp b) {
    if (a == null && b == null) {
      return true;
    }
    // A null Timestamp matches one at epoch millisecond 0; the earlier both-null test ensures b is
    // non-null when a is null here.
    if (a == null && b.getTime() == 0) {
      return true;
    }
    if (b == null && a.getTime() == 0) {
      return true;
    }
    // Otherwise Timestamp.equals decides, and it compares nanoseconds as well.
    return (Objects.equal(a, b));
  }

  /**
   * Utility method to compare Lists treating null and empty as equal.
   *
   * @param a
   *
   * @param b
   *
   * @return boolean
   */

  public static <T> boolean equalsNullIsEmpty(List<T> a, List<T> b) {
    if (a == null && b == null) {
      return true;
    }
    // A null list matches an empty one; two non-null lists use List.equals, element by element in
    // order.
    if (a == null && b.isEmpty()) {
      return true;
    }
    if (b == null && a.isEmpty()) {
      return true;
    }
    return (Objects.equal(a, b));
  }

  /*
   * Utility version checking methods.
   */

  public static boolean isV5Release(String aRelease)
  {
    // Prefix test on the release text, so 5.1 and 05.1 both count.
    return releaseStartsWith(aRelease, "5");
  }

  public static boolean isV6Release(String aRelease)
  {
    return releaseStartsWith(aRelease, "6");
  }

  public static boolean isV7Release(String aRelease)
  {
    return releaseStartsWith(aRelease, "7");
  }

    public static boolean isV74ReleaseOrHigher(String release) {
        // The dot is bracketed because split takes a regular expression.
        final String[] releaseParts = release.split("[.]");

        // Exactly three parts are needed: 7.4.1 and 8.0.0 return true, 7.3.9 returns false; the
        // third part is never parsed, and a non-numeric major or minor part makes parseInt throw
        // NumberFormatException.
        if(releaseParts.length == 3) {
            final int major = Integer.parseInt(releaseParts[0]);
            final int minor = Integer.parseInt(releaseParts[1]);

            if(major == 7)
                return minor >= 4;
            else
                return major >= 8;
        }

        /**
         * release strings not in the "a.b.c" format are not treated as 7.4 or higher.
         */
        return false;
    }

  public static boolean isV8Release(String release)
  {
    return releaseStartsWith(release, "8");
  }

  /**
    * Returns true if a release string matches the provided version number.
    * This includes versions with leading zeroes.
    *
    * @param release
    * @param singleDigit
    * @return true iff release is a release of the appropriate version number
    */

  private static boolean releaseStartsWith(String release, String singleDigit) {
    // A null release matches no version, so every isVnRelease helper returns false for null.
    if (release == null) {
      return false;
    }
    // One leading zero is also accepted, so 07.1 counts for the digit 7.
    return (release.startsWith(singleDigit) || release.startsWith("0" + singleDigit));
  }

  /**
   * Converts a ValueList property to an ArrayList of Strings.
   *
   * @param page The clipboard Page
   * @param propertyRef A property reference
   * @return ArrayList<String>
   */

  public static ArrayList<String> valueListToJavaList(ClipboardPage page, String propertyRef) {

    // An absent property gives an empty list rather than null.
    ClipboardProperty requiresProp = page.getIfPresent(propertyRef);
    ArrayList<String> retList = new ArrayList<>();
    if (requiresProp != null) {
      Iterator<ClipboardProperty> reqIter = requiresProp.iterator();
      while (reqIter.hasNext()) {
        ClipboardProperty propInstance = reqIter.next();
        // Each element's string value is added as is, in property order.
        String propString = propInstance.getStringValue();
        retList.add(propString);
      }
    }

    return retList;
  }

  /**
   * Converts a Java List to a ValueList property.
   *
   * @param page The clipboard Page
   * @param propertyRef A property reference
   * @param values A Java List of Strings
   */

  public static void javaListToValueList(ClipboardPage page, String propertyRef, List<String> values) {
    // A null list leaves the page unchanged.
    if (values == null) {
      return;
    }
    ClipboardProperty prop = page.getProperty(propertyRef);
    for (String v : values) {
      // Values are added after any already present; the property is not cleared first.
      prop.add(v);
    }
  }

  public static boolean isSignedOrForceExtract(IFileHolder aFile)
  {
    final String filePath = aFile.getAbsolutePath();
    // A withdrawn jar returns true on its path alone, before the jar is inspected.
    if(filePath.endsWith(WITHDRAWN_JAR_EXTENSION))
      return true;

    try{
      return SystemManagementUtils.isSignedOrForceExtract(aFile);
    }catch(IOException exception){
      oLog.error(exception.getMessage(), exception);
      return false;
    }
  }

  public static boolean isThirdPartyJar(IFileHolder jar)
  {
    // Try-with-resources closes the JarFile on every path.
    try(JarFile prJar = jar.getJarFile())
    {
      final Manifest mf = prJar.getManifest();
      // A jar with no manifest counts as third-party.
      if(mf == null)
        return true;
      final String isDeltaFlag = mf.getMainAttributes().getValue(new Attributes.Name(PEGA_HOTFIX_DELTA));
      // Only an attribute equal to true, ignoring case, marks a delta jar; an absent, empty or any
      // other value returns true.
      return Strings.isNullOrEmpty(isDeltaFlag) || !"true".equalsIgnoreCase(isDeltaFlag);
    }catch(IOException exception){
      oLog.error("Failed to retrieve manifest of " + jar, exception);
      // A jar whose manifest cannot be read is also treated as third-party.
      return true;
    }
  }

  public static List<HotFixEntry> getEntriesForHotfix(List<HotFixEntry> entries, String hfixID) {
    List<HotFixEntry> entriesForHfix = new ArrayList<HotFixEntry>();

    // Matches are exact and case-sensitive and keep the input order.
    for (HotFixEntry e : entries) {
      if (e.getName().equals(hfixID)) {
        entriesForHfix.add(e);
      }
    }

    return entriesForHfix;
  }

  /*
   * Utility method to compare Strings treating null as false.
   *
   * @param String a
   *
   * @param String b
   *
   * @return boolean
   */
  public static boolean equalsIgnoreCaseNullIsFalse(String a, String b) {
    // Unlike the other equality helpers, two nulls compare false here.
    if (a == null || b == null) {
      return false;
    }
    else {
      return a.equalsIgnoreCase(b);
    }
  }

  public static List<ProductReleasePair> defaultPairFromVersion(String targetVersion) {
    // Builds a one-element list that pairs the default product name with targetVersion;
    // getPRPCVersionFromProductList reads that release back.
    ProductReleasePair pair = new ProductReleasePair("BelvaRex Process Commander", targetVersion);
    List<ProductReleasePair> pairList = new ArrayList<ProductReleasePair>();
    pairList.add(pair);

    return pairList;
  }

  public static String getPRPCVersionFromProductList(List<ProductReleasePair> productList) {
    String targetRelease = null;
    int checkPRPCnum = 0;
    // Every matching pair is counted and the last one's release is kept, so duplicates are caught
    // even when they carry the same release.
    for (ProductReleasePair pair : productList) {
      if ("BelvaRex Process Commander".equals(pair.productName)) {
        targetRelease = pair.releaseName;
        checkPRPCnum++;
      }
    }

    // The missing check runs first, so an empty list reports no release rather than duplicates.
    if (targetRelease == null) {
      throw new IllegalStateException("Could not find the release information for PRPC");
    }
    if (checkPRPCnum > 1) {
      throw new IllegalStateException("Found multiple releases of PRPC in this product list");
    }
    return targetRelease;
  }

  public static List<String> parseDependencyList(ClipboardPage infoPage) {

    // Each element of DependencyList is an embedded page whose DependencyID is collected; a
    // missing property gives an empty list.
    ClipboardProperty requiresProp = infoPage.getIfPresent("DependencyList");
    ArrayList<String> retList = new ArrayList<>();
    if (requiresProp != null) {
      Iterator<ClipboardProperty> reqIter = requiresProp.iterator();
      while (reqIter.hasNext()) {
        System.out.println(infoPage.getXML());
        ClipboardPage instance = reqIter.next().getPageValue();
        String propString = instance.getString("DependencyID");
        retList.add(propString);
      }
    }

    return retList;
  }

  public static void setDependencyList(ClipboardPage infoPage, List<String> dependencyList) {
    // A null list leaves the page unchanged.
    if (dependencyList == null) {
      return;
    }
    // Mirrors parseDependencyList: each id is written as DependencyID, with class
    // Embed-UM-HotfixDependency, on the page that getPageValue(-1) returns.
    ClipboardProperty requiresProp = infoPage.getProperty("DependencyList");
    for (String dependency : dependencyList) {
      ClipboardPage embeddedPage = requiresProp.getPageValue(-1);
      embeddedPage.putString("pxObjClass", "Embed-UM-HotfixDependency");
      embeddedPage.putString("DependencyID", dependency);
    }
  }

  public static PRFile getLegacyBuildCSV() {
    // Fixed location; the file is generated on first use and reused after that.
    PRFile buildCSV = new PRFileInternal("/UPDATEMANAGER/build/Build.csv");

    if (!buildCSV.exists()) {
      createLegacyBuildCSV(buildCSV);
    }

    return buildCSV;
  }

  private static void createLegacyBuildCSV(PRFile buildCSV) {
    // The template is loaded from the classpath, relative to the package of MiscUtils.
    try (InputStream csvIn = MiscUtils.class.getResourceAsStream("Build.csv")) {
      final Path csvFile = CSVHelper.getFile(buildCSV).toPath();
      // Files.copy will not overwrite an existing file, so this runs only after getLegacyBuildCSV
      // has found none; any I/O failure becomes an IllegalStateException.
      Files.copy(csvIn, csvFile);
    } catch(IOException exception) {
      throw new IllegalStateException("Unable to generate Build.csv for hotfixing", exception);
    }
  }
}
