/*
 * Extracts a directory of archives into tempdir in a fixed order and writes an Application.xml
 * that lists the rule archives it found. execute splits the include and ignore lists,
 * getOrderedHfixList turns the directory into an ordered list of names, and unzipArchivesInOrder
 * handles each one. Archives without "HFIX-" in their name have matching entries copied out. HFIX
 * archives have nested jars with a directory part merged into code jars under tempdir, and
 * top-level jars expanded into tempdir/staging. Every writer skips files that already exist and
 * entry names already recorded, so the archive processed first wins. Once every archive is
 * handled, staging is zipped per rule set or merged into one jar, Application.xml is written and
 * staging is deleted.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This ant task will unzip and merge contents of archives in an order
 * determined by the archive name.
 *
 * @attr hfixdir A directory that contains archives in sequential order
 * @attr tempdir A directory to write the unzipped contents of archives
 * @attr archivedesc The description of the archive outputted in the Application.xml
 * @attr appname The application name outputted in the Application.xml
 * @attr mergerulesets Whether to merge Pega rulesets into one par file
 * @attr include a comma seperated list of archives to include (inverse of ignore)
 * @attr ignore a comma separated list of archives to ignore (inverse of include)
 *
 * */
public class UnzipInOrder extends Task
{
  public static final String sFalse       = "false";
  /**
   * Name of both the merged rule-set directory under staging and the single jar listed in
   * Application.xml when mergerulesets is true.
   */
  private static final String PEGAIRUP    = "Pega-IRUP";
  
  private String hfixdir;
  private String tempdir;
  private String appname;
  private String archivedesc;
  private String ignore;
  private String include;
  private boolean mergerulesets = false;
  /**
   * Stay null when the matching attribute is unset or empty, which makes shouldSkip ignore them.
   */
  private List<String> includeList;
  private List<String> ignoreList;

  /**
   * Maps a code jar's path relative to tempdir to the entry names already written into it; later
   * archives add only names not yet listed.
   */
  private HashMap<String, List<String>> zipMap;
  
  /**
   * Subdirectory of tempdir that holds expanded rule jars until they are zipped and deleted.
   */
  private final String stagingDir = "staging";
  /**
   * Top-level rule jar names in the order first seen, without duplicates; used as the parfile
   * list.
   */
  private List<String> ruleArchives;
  /**
   * Set once any code jar is found, which adds the lib cardir to Application.xml.
   */
  private boolean hasCode;
  
  private static final String VERSION = "$Id: UnzipInOrder.java 70935 2013-10-09 17:24:50Z JaneDoe $";

  public static void main(String args[])
  {
    UnzipInOrder in = new UnzipInOrder();
    in.setHfixdir("C:/work/iruptest/hfixsmall");
    in.setTempdir("C:/work/iruptest/temp");
    in.setArchivedesc("desc");
    in.setAppname("62SP2");
    in.setMergerulesets("false");
    in.execute();
  }

  /** constructor */
  public UnzipInOrder()
  {
  }

  public void execute() throws BuildException
  {
    // Per-run state is reset here, so a task instance can run more than once without carrying
    // merge state over.
    zipMap = new HashMap<String, List<String>>();
    hasCode = false;
    ruleArchives = new ArrayList<String>();
    
    // Split on commas without trimming, so each item must match a file name exactly, with no
    // surrounding spaces.
    if(include != null && !"".equals(include))
      includeList = Arrays.asList(include.split(","));
    
    if(ignore != null && !"".equals(ignore))
      ignoreList = Arrays.asList(ignore.split(","));
    
    // Called outside the try, so its own BuildException reaches Ant directly rather than being
    // wrapped again.
    String[] s = getOrderedHfixList(hfixdir);
    try
    {
      unzipArchivesInOrder(s);
    }
    catch(Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      throw new BuildException(e);
    }
  }

  /**
   * Set the directory where archives exist
   * 
   * @param aDir
   */
  public void setHfixdir(String aDir)
  {
    hfixdir = aDir;
  }

  /**
   * Set the directory where the archives will extract their contents
   * 
   * @param aDir
   */
  public void setTempdir(String aDir)
  {
    tempdir = aDir;
  }

  /**
   * Set the description that will be outputted in the Application.xml
   * 
   * @param desc
   */
  public void setArchivedesc(String desc)
  {
    archivedesc = desc;
  }

  /**
   * Set the application name that will be outputted in the Application.xml
   * 
   * @param name
   */
  public void setAppname(String name)
  {
    appname = name;
  }
  
  /**
   * The list of hfixes to include comma seperated 
   * 
   * @param list
   */
  public void setInclude(String list)
  {
    include = list;
  }
  
  /**
   * The list of hfixes to ignore comma seperated 
   * @param list
   */
  public void setIgnore(String list)
  {
    ignore = list;
  }
  
  /**
   * Should rulesets be merged or not
   * @param bool String representation of a boolean value
   */
  public void setMergerulesets(String bool)
  {
    mergerulesets = Boolean.parseBoolean(bool);
  }
  
  private void unzipArchivesInOrder(String[] listOfArchives) throws IOException
  {
    for (String name : listOfArchives)
    {
      System.out.println("Processing " + name);
      // The check is case-insensitive and looks for the text anywhere in the name, not only at its
      // start.
      if (!name.toUpperCase().contains("HFIX-"))
      {
        addDataJar(hfixdir + "/" + name);
      }
      else
      {
        ZipFile file = new ZipFile(hfixdir + "/" + name);
        Enumeration<? extends ZipEntry> e = file.entries();
        while (e.hasMoreElements())
        {
          ZipEntry entry = e.nextElement();
          String entryName = entry.getName();
          /* Skip directory entries */
          if (entry.isDirectory())
          {
            continue;
          }

          // A jar in a subfolder is a code jar; its folder is kept as the prefix, e.g. "lib/a.jar"
          // gives prefix "lib/".
          if (entryName.contains("/") && entryName.endsWith(".jar"))
          {
            addCodeJar(entry, file, entryName.substring(0, entryName.lastIndexOf("/") + 1));
          }
          else if (entryName.endsWith(".jar"))
          {
            // A jar at the archive root is a rule jar.
            StageRuleJar(entry, file);
          }
        }
        file.close();
      }
    }

    System.out.println("Zipping up rule archives");
    // Zipping runs only after every archive has been staged, so each rule set holds the merged
    // files of all archives.
    if(mergerulesets)
    {
      ZipUpAndMerge(tempdir + "/" + stagingDir);
    }
    else
    {
      ZipUpRules(tempdir + "/" + stagingDir);
    }
    
    createApplicationXML(tempdir);
    // Staging is removed last because both zipping paths read from it.
    delete(new File(tempdir + "/" + stagingDir));
  }

  /**
   * Streams the archive and copies only entries whose name contains "0000", each to tempdir under
   * its own entry path, leaving existing files untouched.
   */
  private void addDataJar(String fileName) throws IOException
  {
    FileInputStream fin = new FileInputStream(fileName);
    ZipInputStream zin = new ZipInputStream(fin);
    for(ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry())
    {
      if(entry.getName().contains("0000"))
        extractCurrentEntryToFileIfNew(tempdir + "/" + entry.getName(), zin);
    }
    fin.close();
    zin.close();
  }
  
  private void addCodeJar(ZipEntry entry, ZipFile file, String filePrefix)
  {
    hasCode = true;
    
    // For nested jars extract to temp dir
    String jarName = entry.getName().contains("/") ? (filePrefix + entry.getName().substring(entry.getName()
        .lastIndexOf("/"))) : (filePrefix + entry.getName());
    try
    {
      // Both the folder and the jar path are checked before anything is created on disk.
      ensureInsideTempdir(tempdir + "/" + filePrefix);
      ensureInsideTempdir(tempdir + "/" + jarName);
      File dir = new File(tempdir + "/" + filePrefix);
      if (!dir.exists())
      {
        dir.mkdirs();
      }

      InputStream stream = file.getInputStream(entry);
      ZipInputStream inStream = new ZipInputStream(stream);
      List<String> addedEntries = zipMap.get(jarName);

      // The first archive to supply this jar writes it in full; later ones go through
      // addEntiresToZip and add only names not yet recorded.
      if (addedEntries == null)
      {
        addedEntries = new ArrayList<String>();
        zipMap.put(jarName, addedEntries);
        ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream(tempdir + "/" + jarName));
        for (ZipEntry newEntry = inStream.getNextEntry(); newEntry != null; newEntry = inStream.getNextEntry())
        {
          ZipEntry outEntry = new ZipEntry(newEntry);
          // Clearing the copied compressed size makes ZipOutputStream take the size from its own
          // compression instead of checking against the source archive's value, which may differ.
          outEntry.setCompressedSize(-1);
          outStream.putNextEntry(outEntry);
          byte[] buf = new byte[1024];
          int n;
          while ((n = inStream.read(buf, 0, 1024)) > -1)
          {
            outStream.write(buf, 0, n);
          }
          addedEntries.add(newEntry.getName());
        }

        outStream.close();
      }
      else
      {
        addEntiresToZip(new File(tempdir + "/" + jarName), inStream, addedEntries);
      }
      inStream.close();
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      throw new BuildException(e);
    }
  }

  private void StageRuleJar(ZipEntry entry, ZipFile zip)
  {
    try
    {
      String fName = "";
      // Keeps first-seen order, so the parfile order in Application.xml follows processing order.
      if(!ruleArchives.contains(entry.getName()))
      {
        ruleArchives.add(entry.getName());
      }
      ZipInputStream inStream = new ZipInputStream(zip.getInputStream(entry));
      for (ZipEntry nestedEntry = inStream.getNextEntry(); nestedEntry != null; nestedEntry = inStream.getNextEntry())
      {
        // Directory entries and .ser files are not staged.
        if (!nestedEntry.isDirectory() && !nestedEntry.getName().endsWith(".ser"))
        {
          if (!nestedEntry.getName().endsWith(".jar"))
          {
            // For rule jar "RuleA.jar" and entry "x/y.xml" this gives
            // tempdir/staging/RuleA/x/y.xml.
            fName = tempdir + "/" + stagingDir + "/" + entry.getName().substring(0, entry.getName().indexOf(".jar")) + "/"
                    + nestedEntry.getName();
            File f = new File(fName);
            if (!f.exists())
            {
              extractCurrentEntryToFileIfNew(fName, inStream);
            }
          }
          else
          {
            // A nested jar is expanded into a folder named after it, e.g. "data/sub.jar" gives
            // tempdir/staging/RuleA/data/sub.
            fName = tempdir + "/" + stagingDir + "/" + entry.getName().substring(0, entry.getName().indexOf(".jar")) + "/"
                    + nestedEntry.getName().substring(0, nestedEntry.getName().indexOf(".jar"));
            ensureInsideTempdir(fName);
            File f = new File(fName);
            f.mkdirs();
            extractRuleJar(inStream, nestedEntry, fName);
          }
        }
      }
      inStream.close();
    }
    catch(Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      throw new BuildException(e);
    }
  }

  /**
   * Writes the nested jar to dir plus its entry name, then reopens that file to extract its
   * entries under dir, and deletes the jar file afterwards. With dir ending in RuleA/data/sub and
   * jar "data/sub.jar", the temporary file is RuleA/data/sub/data/sub.jar. Entries already on disk
   * are kept.
   */
  private void extractRuleJar(ZipInputStream input, ZipEntry jar, String dir) throws IOException
  {
    String fName = dir + "/" + jar.getName();
    extractCurrentEntryToFileIfNew(fName, input);
    ZipInputStream inStream = new ZipInputStream(new FileInputStream(fName));
    for(ZipEntry nestedEntry = inStream.getNextEntry(); nestedEntry != null; nestedEntry = inStream.getNextEntry())
    {
      if (!nestedEntry.isDirectory())
        extractCurrentEntryToFileIfNew(dir + "/" + nestedEntry.getName(), inStream);
    }
    inStream.close();
    
    File f = new File(fName);
    f.delete();
  }
  
  private boolean validArchiveName(String name)
  {
    String upperName = name.toUpperCase();
    return (upperName.endsWith(".JAR") || upperName.endsWith(".ZIP"));
  }

  /**
   * Takes the text between index 5 and the extension, assuming the name begins with the five
   * characters "HFIX-": "HFIX-42.JAR" gives 42. A non-numeric part throws NumberFormatException,
   * which getOrderedHfixList wraps in a BuildException.
   */
  private int archiveKey(String fileName)
  {
    String upperName = fileName.toUpperCase();
    if (upperName.endsWith(".JAR"))
      return Integer.parseInt(upperName.substring(5, upperName.indexOf(".JAR")));
    if (upperName.endsWith(".ZIP"))
      return Integer.parseInt(upperName.substring(5, upperName.indexOf(".ZIP")));

      return Integer.parseInt(upperName.substring(5, upperName.indexOf(".")));
 }

  /**
   * ignore is checked first and wins over include; when include is given it is a whitelist. Both
   * match whole file names and are case-sensitive.
   */
  private boolean shouldSkip(String name)
  {
    if (ignoreList != null && ignoreList.contains(name))
      return true;
    if (includeList != null && !includeList.contains(name))
      return true;
    
    return false;
  }
  
  private String[] getOrderedHfixList(String aDirectory)
  {
    try
    {
      // Counts down from -1, so data archives keep their listing order among themselves.
      int lowNumber = -1;
      File folder = new File(aDirectory);
      File[] listOfFiles = folder.listFiles();
      if (listOfFiles == null || listOfFiles.length == 0)
      {
        throw new BuildException("Cannot proceed: Directory " + folder.getAbsolutePath()
                + " does not contain any files");
      }
      // Two HFIX archives that parse to the same number share a key, and the one listed later
      // replaces the earlier one, so only it is processed.
      HashMap<Integer, String> keyMap = new HashMap<Integer, String>();
      for (int i = 0; i < listOfFiles.length; i++)
      {
        String name = listOfFiles[i].getName();
        if (name != null && !"".equals(name) && !shouldSkip(name))
        {
          if (!validArchiveName(name))
            System.out
                    .println("File "
                            + name
                            + " will not be included in the archive because it does not have a .jar or .zip extension");
          else if (!name.toUpperCase().contains("HFIX-"))
          {
            // Non-HFIX files get negative keys so they are processed after all HFIX archives
            keyMap.put(lowNumber--, name);
          }
          else
            keyMap.put(archiveKey(name), name);
        }
      }
      // Reached when every file was skipped, filtered out or had the wrong extension.
      if (keyMap.size() == 0)
        throw new BuildException("Cannot proceed: Could not find any archives in " + folder.getAbsolutePath());
      Set<Integer> set = keyMap.keySet();
      Iterator<Integer> it = set.iterator();
      int[] keys = new int[set.size()];
      for (int i = 0; i < set.size(); i++)
      {
        keys[i] = it.next();
      }
      // Sorted ascending, then read backwards below, so the highest HFIX number comes first.
      Arrays.sort(keys);
      String[] sortedFiles = new String[keys.length];
      for (int i = 0; i < keys.length; i++)
      {
        // Example: HFIX-3.jar, HFIX-10.zip and data.jar get keys 3, 10 and -1, sort to [-1, 3,
        // 10], and are returned as HFIX-10.zip, HFIX-3.jar, data.jar.
        sortedFiles[i] = keyMap.get(keys[keys.length - i - 1]);
      }
      return sortedFiles;
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace();
      throw new BuildException(e);
    }
  }

  /**
   * Both paths are made canonical, which resolves ".." and symbolic links. Path.startsWith
   * compares whole name elements, so "/t/out2" is not counted as inside "/t/out". A path that
   * falls outside throws IOException.
   */
  private void ensureInsideTempdir(String fileName) throws IOException
  {
    File base = new File(tempdir + "/").getCanonicalFile();
    File target = new File(fileName).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath()))
    {
      throw new IOException("Archive entry resolves outside of " + base.getAbsolutePath() + ": " + fileName);
    }
  }

  /**
   * Copies from the stream's current entry until read returns -1 at the entry's end. When the file
   * already exists, nothing is read, and the caller's next getNextEntry skips the rest of that
   * entry.
   */
  private void extractCurrentEntryToFileIfNew(String fileName, ZipInputStream zipInput) throws FileNotFoundException,
          IOException
  {
    ensureInsideTempdir(fileName);
    File f = new File(fileName);
    if (!f.exists())
    {
      f.getParentFile().mkdirs();
      FileOutputStream fileoutputstream = new FileOutputStream(fileName);
      byte[] buf = new byte[1024];
      int n;
      while ((n = zipInput.read(buf, 0, 1024)) > -1)
        fileoutputstream.write(buf, 0, n);

      fileoutputstream.close();
    }
  }

  private void addEntiresToZip(File zipFile, ZipInputStream inputStream, List<String> addedEntries) throws IOException
  {
    // createTempFile reserves a unique name; deleting it leaves that name free as the rename
    // target.
    File tempFile = File.createTempFile(zipFile.getName(), null);
    tempFile.delete();

    boolean renameOk = zipFile.renameTo(tempFile);
    if (!renameOk)
    {
      throw new RuntimeException("could not rename the file " + zipFile.getAbsolutePath() + " to "
              + tempFile.getAbsolutePath());
    }
    byte[] buf = new byte[1024];

    ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    // Existing entries are rewritten with fresh ZipEntry objects holding only the name, so sizes
    // and compression are recomputed.
    for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry())
    {
      out.putNextEntry(new ZipEntry(entry.getName()));

      int len;
      while ((len = zin.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
    }
    zin.close();
    // New entries go after the old ones, and only names not already in addedEntries; each added
    // name is recorded so later archives skip it too.
    for (ZipEntry newEntry = inputStream.getNextEntry(); newEntry != null; newEntry = inputStream.getNextEntry())
    {
      if (!addedEntries.contains(newEntry.getName()))
      {
        ZipEntry outEntry = new ZipEntry(newEntry);
        outEntry.setCompressedSize(-1);
        out.putNextEntry(outEntry);
        addedEntries.add(newEntry.getName());
        int n;
        while ((n = inputStream.read(buf, 0, 1024)) > -1)
          out.write(buf, 0, n);
      }
    }

    out.close();
    tempFile.delete();
  }
  
  /**
   * Builds tempdir/<ruleset>.jar for each directory under staging, since the parent of staging is
   * tempdir. Each subfolder other than META or Manifest folders is zipped into <subfolder>.jar
   * beside it, and that jar becomes a top-level entry. Files directly inside a META folder become
   * META-INF/<name> entries. Plain files directly under the rule-set folder are not written.
   */
  private void ZipUpRules(String stagingDir) throws IOException
  {
    File folder = new File(stagingDir);
    File[] listOfFiles = folder.listFiles();
    if (listOfFiles == null || listOfFiles.length == 0)
      return;
    for (File ruleSet : listOfFiles)
    {
      if (ruleSet.isDirectory())
      {
        String jarFileName = folder.getParentFile().getAbsolutePath() + "/" + ruleSet.getName() + ".jar";
        ZipOutputStream jarStream = new ZipOutputStream(new FileOutputStream(new File(jarFileName))); 
        //Get the children of the ruleset directory
        File[] subList = ruleSet.listFiles();
        for (File nestedFile : subList)
        {
          if(!nestedFile.getName().contains("META") && !nestedFile.getName().contains("Manifest") && nestedFile.isDirectory())
          {
            String fileName = nestedFile.getAbsolutePath() + ".jar";
            ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream(new File(fileName)));
            zip(nestedFile, nestedFile, outStream);
            outStream.close();
            
            File f = new File(fileName);
            writeFileToJar(f, f.getName(), jarStream);
          }
          else if(nestedFile.getName().contains("META") && nestedFile.isDirectory())
          {
            for(File f : nestedFile.listFiles())
            {
              writeFileToJar(f, "META-INF/" + f.getName(), jarStream);
            }
          }
        }  
        jarStream.close();
      }
    }
  }
 
  
  /**
   * The listing is taken before mergedDir is created, so the merge target is never copied into
   * itself. When staging is absent or empty, no jar is written.
   */
  private void ZipUpAndMerge(String stagingDir) throws IOException
  {
    File folder = new File(stagingDir);
    File[] listOfFiles = folder.listFiles();
    File mergedDir = new File(folder.getAbsolutePath() + File.separator + PEGAIRUP);
    mergedDir.mkdir();
    if (listOfFiles == null || listOfFiles.length == 0)
      return;
    for (File ruleSet : listOfFiles)
    {
      if (ruleSet.isDirectory())
      {
        // copyFile truncates its target, so where two rule sets share a relative path, the one
        // copied last overwrites the other. Each source is deleted once copied.
        copyDirectoryContents(ruleSet, mergedDir);
        delete(ruleSet);
      }
    }

    // Jars are packed the same way as in ZipUpRules, but only for the merged folder.
    String jarFileName = folder.getParentFile().getAbsolutePath() + "/" + mergedDir.getName() + ".jar";
    ZipOutputStream jarStream = new ZipOutputStream(new FileOutputStream(new File(jarFileName)));
    File[] subList = mergedDir.listFiles();
    for (File nestedFile : subList)
    {
      if (!nestedFile.getName().contains("META") && !nestedFile.getName().contains("Manifest")
              && nestedFile.isDirectory())
      {
        String fileName = nestedFile.getAbsolutePath() + ".jar";
        ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream(new File(fileName)));
        zip(nestedFile, nestedFile, outStream);
        outStream.close();

        File f = new File(fileName);
        writeFileToJar(f, f.getName(), jarStream);
      }
      else if (nestedFile.getName().contains("META") && nestedFile.isDirectory())
      {
        for (File f : nestedFile.listFiles())
        {
          writeFileToJar(f, "META-INF/" + f.getName(), jarStream);
        }
      }
    }
    jarStream.close();
    
  }
  
  /**
   * Recreates sourceDir's tree under destDir, making each folder level before copying into it.
   */
  private void copyDirectoryContents(File sourceDir, File destDir) throws IOException
  {
    destDir.mkdir();
    File[] contents = sourceDir.listFiles();
    for(File f : contents)
    {
      if (f.isDirectory())
      {
        copyDirectoryContents(f, new File(destDir.getAbsolutePath() + File.separator + f.getName()));
      }
      else
      {
        copyFile(f, new File(destDir.getAbsolutePath() + File.separator + f.getName()));
      }
    }
  }
  
  private void writeFileToJar(File file, String name, ZipOutputStream stream) throws IOException
  {
    byte[] buffer = new byte[8192];
    int read = 0;
    FileInputStream in = new FileInputStream(file);
    // The entry is left open; the next putNextEntry or close of the stream finishes it.
    stream.putNextEntry(new ZipEntry(name));
    while(-1 != (read = in.read(buffer)))
      stream.write(buffer, 0, read);
    in.close();
  }
  
  private void copyFile(File from, File to) throws IOException
  {
    FileInputStream fin = new FileInputStream(from);
    FileOutputStream fout = new FileOutputStream(to);
    byte[] buffer = new byte[8192];
    int read = 0;
    while(-1 != (read = fin.read(buffer)))
      fout.write(buffer, 0, read);
    fin.close();
    fout.close();
  }
  
  /**
   * Walks the tree depth first; only files get entries, so empty folders leave no trace. Names are
   * relative to base with '/' separators, e.g. base /t/RuleA/data and file /t/RuleA/data/x/y.xml
   * give "x/y.xml".
   */
  private void zip(File directory, File base, ZipOutputStream zos)
      throws IOException
  {
    File[] files = directory.listFiles();
    byte[] buffer = new byte[8192];
    int read = 0;
    for (int i = 0, n = files.length; i < n; i++)
    {
      if (files[i].isDirectory())
      {
        zip(files[i], base, zos);
      }
      else
      {
        FileInputStream in = new FileInputStream(files[i]);
        ZipEntry entry = new ZipEntry(files[i].getPath().substring(
                base.getPath().length() + 1).replace(File.separatorChar, '/'));
        zos.putNextEntry(entry);
        while (-1 != (read = in.read(buffer)))
        {
          zos.write(buffer, 0, read);
        }
        in.close();
      }
    }
  }

  /*
   * Writes Application.xml listing the rule archives in order, followed by
   * the lib directory when code jars were found.
   */
  private void createApplicationXML(String directory) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<application description=\"" + archivedesc + "\"  name=\"" + appname + "\">\n");
    List<String> list = getListForApplicationXML();
    int i;
    // The loop leaves i at list.size() + 1, so with two rule archives the parfiles get orders 1
    // and 2 and lib gets 3.
    for(i = 1; i <= list.size(); i++)
    {
      sb.append("<parfile name=\"" + list.get(i - 1) + "\" order=\"" + i + "\" mode=\"hotfix\" >\n</parfile>\n");
    }
    if(hasCode)
      sb.append("<cardir name=\"lib\" order=\"" + i + "\" mode=\"hotfix\"/>\n");
    sb.append("</application>");
    
    BufferedWriter out = new BufferedWriter(new FileWriter(directory + "/Application.xml"));
    out.write(sb.toString());
    out.close();
  }
  
  private List<String> getListForApplicationXML()
  {
    // Returns ruleArchives itself, not a copy.
    if(!mergerulesets)
      return ruleArchives;
    List<String> l = new ArrayList<String>();
    l.add(PEGAIRUP + ".jar");
    return l;
  }
  
  /**
   * Empties folders depth first so each can then be removed; a path that does not exist only gets
   * a delete call that does nothing.
   */
  private void delete(File aDirectory)
  {
    //listFiles returns null if the directory does not exist
    File[] files = aDirectory.listFiles();
    if(files != null)
    {
      for(File f : files)
      {
        if (f.isDirectory())
        {
          delete(f);
        }
        else
        {
          f.delete();
        }
      }  
    }
    aDirectory.delete();
  }
}
