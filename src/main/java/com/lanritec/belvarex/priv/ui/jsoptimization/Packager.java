/*
 * Gathers static JavaScript entries into top, middle ("template") and bottom bundles and splits
 * each bundle into size-balanced chunks. It can leave the source as is, use the server-compressed
 * source, or run all sources through one advanced compaction and cut the result apart again. Each
 * chunk is registered as an assembled static-content file named from an MD5 of its text, and a
 * descriptor with its size estimates is appended to a shared result list.
 * packageJSToStaticContentObject drives the passes; buildJSChunks picks a chunk builder, and every
 * chunk goes through packageJSToStaticContent and then createStaticContent. The three-argument
 * constructor captures the thread and its PublicAPI, which page creation and registration need;
 * the no-argument constructor leaves both null.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class Packager
{
  /**
   * Registers this class's identifier string with ModuleVersion when the class loads and keeps the
   * returned string.
   */
  public static final String VERSION = ModuleVersion.register("$Id: Packager.java 0 2019-10-10 14:59:51Z - $");

  private static final LogHelper oLog = new LogHelper(Packager.class);

  /**
   * Set on each packageJSToStaticContentObject call and read later by createStaticContent; when
   * true, each registered chunk is also saved as an optimized-file record.
   */
  private boolean bSaveDataFile = false;
  /**
   * When false, packageJSToStaticContent skips hashing and registration and returns a name built
   * only from access group, suffix and chunk number.
   */
  private boolean bOkToCreateStaticContent = true;
  /**
   * Ruleset name written onto the optimized-file pages that saveUIContentFile saves.
   */
  private String associatedRuleSet = "";

  /**
   * Maximum number of files per location, clamped to 1..20 by the three-argument constructor; the
   * no-argument constructor leaves them 0, and any value below 2 disables splitting.
   */
  protected int topChunkCount;
  protected int middleChunkCount;
  protected int bottomChunkCount;
  /**
   * Stays null when no thread was current at construction; every path that creates pages or
   * compacts dereferences it.
   */
  protected PublicAPI tools = null;
  protected PRThread thread = null;

  // enumerate packager compact type constant values
  public final int PACKAGER_COMPACT_TYPE_NONE = 0;
  public final int PACKAGER_COMPACT_TYPE_SERVER = 1;
  public final int PACKAGER_COMPACT_TYPE_GCC = 2;

  // enumerate packager file inclusion type constant values
  public final int PACKAGER_INCLUDE_FILE_TOP = 0;
  /**
   * Location values pick which entries join a bundle and which suffix its file names get; case
   * labels in the switches use them.
   */
  public final int PACKAGER_INCLUDE_FILE_MIDDLE = 1;
  public final int PACKAGER_INCLUDE_FILE_BOTTOM = 2;

  // constructor
  public Packager()
  {
  }

  // constructor
  public Packager(int topChunkCount, int middleChunkCount, int bottomChunkCount)
  {

    // The thread is read once here, so the packager belongs to the request thread that built it.
    thread = ThreadContainer.get();
    if (thread != null)
    {
      tools = thread.getPublicAPI();
    }

    // Clamps each count into 1..20, so 0 becomes 1 and 35 becomes 20 before being stored.
    if (topChunkCount < 1)
    {
      topChunkCount = 1;
    }
    if (middleChunkCount < 1)
    {
      middleChunkCount = 1;
    }
    if (bottomChunkCount < 1)
    {
      bottomChunkCount = 1;
    }
    if (topChunkCount > 20)
    {
      topChunkCount = 20;
    }
    if (middleChunkCount > 20)
    {
      middleChunkCount = 20;
    }
    if (bottomChunkCount > 20)
    {
      bottomChunkCount = 20;
    }
    this.topChunkCount = topChunkCount;
    this.middleChunkCount = middleChunkCount;
    this.bottomChunkCount = bottomChunkCount;

    bOkToCreateStaticContent = true;
  }

  public String getAssociatedRuleSet()
  {
    return associatedRuleSet;
  }

  public void setAssociatedRuleSet(String associatedRuleSet)
  {
    this.associatedRuleSet = associatedRuleSet;
  }

  /**
   * Runs the top, middle and bottom passes in that order on one list, so top descriptors come
   * first. With bDynamicLoadJS true the bottom pass is skipped, and entries that are neither top
   * nor middle produce no file.
   */
  public ArrayList<StaticFileContentObject> packageJSToStaticContentObject(String accessGroup, LinkedHashMap<String, StaticContentObject> staticMap, int compactType, boolean saveDataFile, boolean bDynamicLoadJS)
  {
    bSaveDataFile = saveDataFile;

    ArrayList<StaticFileContentObject> contentList = new ArrayList<StaticFileContentObject>();

    contentList = packageJSToStaticContentWithChunking(accessGroup, contentList, staticMap, PACKAGER_INCLUDE_FILE_TOP, compactType, topChunkCount);
    contentList = packageJSToStaticContentWithChunking(accessGroup, contentList, staticMap, PACKAGER_INCLUDE_FILE_MIDDLE, compactType, middleChunkCount);
    if (!bDynamicLoadJS)
    {
      contentList = packageJSToStaticContentWithChunking(accessGroup, contentList, staticMap, PACKAGER_INCLUDE_FILE_BOTTOM, compactType, bottomChunkCount);
    }
    return contentList;
  }

  public void setOkToCreateStaticContent(boolean okToCreateStaticContent)
  {
    bOkToCreateStaticContent = okToCreateStaticContent;
  }

  /**
   * Picks the entries for one location, sums their internal sizes for the chunk threshold and
   * hands them to buildJSChunks. Entries marked neither top nor middle count as bottom, and so
   * does any unknown location. If no entry matches, the list comes back unchanged and no file is
   * made.
   */
  public ArrayList<StaticFileContentObject> packageJSToStaticContentWithChunking(String accessGroup, ArrayList<StaticFileContentObject> contentList, LinkedHashMap<String, StaticContentObject> staticMap,
          int includeLocation, int compactType, int chunkingCount)
  {
    LinkedList<StaticContentObject> staticContentList = new LinkedList<StaticContentObject>();
    // The keys are copied and reversed, so entries are visited from the last one inserted to the
    // first, and bundle content follows that reversed order.
    List<String> reverseOrderedKeys = new ArrayList<String>(staticMap.keySet());
    Collections.reverse(reverseOrderedKeys);

    long totalInternalFileSize = 0;

    for (String key : reverseOrderedKeys)
    {
      StaticContentObject currentObject = staticMap.get(key);

      switch (includeLocation)
      {
        case PACKAGER_INCLUDE_FILE_TOP:
          if (currentObject.getIsTop())
          {
            staticContentList.add(currentObject);
            totalInternalFileSize += currentObject.getInternalFileSize();
          }
          break;
        case PACKAGER_INCLUDE_FILE_MIDDLE:
          if (currentObject.getIsMiddle())
          {
            staticContentList.add(currentObject);
            totalInternalFileSize += currentObject.getInternalFileSize();
          }
          break;
        case PACKAGER_INCLUDE_FILE_BOTTOM:
          if (!currentObject.getIsTop() && !currentObject.getIsMiddle())
          {
            staticContentList.add(currentObject);
            totalInternalFileSize += currentObject.getInternalFileSize();
          }
          break;
        default:
          if (!currentObject.getIsTop() && !currentObject.getIsMiddle())
          {
            staticContentList.add(currentObject);
            totalInternalFileSize += currentObject.getInternalFileSize();
          }
          break;
      }
    }
    if (!staticContentList.isEmpty())
    {
      contentList = buildJSChunks(accessGroup, contentList, staticContentList, totalInternalFileSize, includeLocation, compactType, chunkingCount);
    }
    return contentList;
  }

  /**
   * Registers the dependency map as its own script, creating a list when none is given, and ends
   * the list with exactly one fresh map entry. Registration happens before the list is checked, so
   * it runs even for a null list.
   */
  public ArrayList<StaticFileContentObject> packageDepJSToStaticContent(String accessGroup, ArrayList<StaticFileContentObject> contentList, String mapJson)
  {
    String fileName = packageDepMapToStaticContent(mapJson, accessGroup, "webwb");

    if (contentList == null)
    {
      contentList = new ArrayList<StaticFileContentObject>();
    }

    if (contentList != null)
    {
      StaticFileContentObject depContent = new StaticFileContentObject("webwb/" + fileName + ".js?sysgen=1", true);

      // Entries reporting themselves as dependency maps are removed through the iterator, which
      // allows removal during iteration, so repeated calls do not pile up old maps.
      Iterator itrCL = contentList.iterator();
      while (itrCL.hasNext())
      {
        StaticFileContentObject sfco = (StaticFileContentObject) itrCL.next();
        if (sfco.getIsDepMap())
        {
          itrCL.remove();
        }
      }

      contentList.add(depContent);
    }

    return contentList;
  }

  /*
   * optimizes the provided list of javascript content
   *
   * @param scripts - list of scripts to optimize
   *
   * @param scriptLabels - list of script names/labels corresponding to the scripts in the scripts parameter. The count should
   * match the number of elements in the scripts parameter
   *
   * @param options - optimization flags (not used, "useCC" is always applied)
   */
  protected String getCompactJS(List<String> scripts, List<String> scriptLabels, List<String> options)
  {
    // performs the optimization
    StaticContentUtils scu = ((PegaAPI) tools).getStaticContentUtils();
    // The options argument is ignored and "useCC" is always passed. Requires tools to be set. A
    // null result is logged and turned into an empty string, which buildJSChunksGCCompact treats
    // as a failed compaction.
    String compactJS = scu.compactJavaScriptAdvanced(scripts, scriptLabels, Arrays.asList("useCC"));
    if (compactJS == null)
    {
      oLog.error("Preflight Optimization: GCC compaction error");
      compactJS = "";
    }

    return compactJS;
  }

  private ArrayList<StaticFileContentObject> buildJSChunksNonCompactOrServerCompact(String accessGroup, ArrayList<StaticFileContentObject> contentList, LinkedList<StaticContentObject> staticContentList,
          long totalInternalFileSize, int includeLocation, boolean isCompact, int chunkingCount)
  {
    // The default values cover the bottom location and any unknown value, which gets the "bottom"
    // suffix with both flags false.
    String suffix = "bottom";
    boolean isTop = false;
    boolean isMiddle = false;
    switch (includeLocation)
    {
      case PACKAGER_INCLUDE_FILE_TOP:
        suffix = "top";
        isTop = true;
        break;
      case PACKAGER_INCLUDE_FILE_MIDDLE:
        suffix = "template";
        isMiddle = true;
        break;
      case PACKAGER_INCLUDE_FILE_BOTTOM:
        suffix = "bottom";
        break;
    }

    long currentTotalInternalFileSize = 0;
    long chunkThreshold = -1;
    // Each chunk aims at an equal share plus 5%: a total of 100,000 with 4 chunks gives 25,000,
    // then 26,250. With one chunk the threshold stays -1 and everything goes into a single file.
    if (chunkingCount > 1)
    {
      chunkThreshold = totalInternalFileSize / chunkingCount;
      chunkThreshold = (long) (chunkThreshold + chunkThreshold * 0.05);
    }
    long fileSize = 0;
    long fileSizeGzip = 0;
    int currentChunkNumber = 0;

    StringBuilder contentBuffer = new StringBuilder();

    Iterator<StaticContentObject> listItr = staticContentList.iterator();

    while (listItr.hasNext())
    {
      StaticContentObject listItem = listItr.next();
      currentTotalInternalFileSize += listItem.getInternalFileSize();

      // A chunk is written before the current entry when the running total including that entry
      // passes the threshold, the buffer already holds bytes, and a later chunk number is still
      // free. The last allowed chunk therefore takes all that remains. Example: threshold 26,250
      // with entries of 20,000 and 10,000 writes chunk 0 holding the first and starts chunk 1 with
      // the second.
      if (chunkThreshold > -1 && currentTotalInternalFileSize > chunkThreshold && fileSize > 0 && currentChunkNumber + 1 < chunkingCount)
      {
        // Chunk current buffer content out to a file
        String fileName = packageJSToStaticContent(contentBuffer.toString(), suffix, accessGroup, "webwb", currentChunkNumber);
        StaticFileContentObject fileObj = new StaticFileContentObject("webwb/" + fileName + ".js?sysgen=1", isTop, isMiddle, fileSize, fileSizeGzip);
        contentList.add(fileObj);

        // Reset buffers, offsets, sizes
        fileSize = 0;
        fileSizeGzip = 0;
        contentBuffer = new StringBuilder();
        // The running total restarts at the current entry's size because that entry opens the new
        // chunk.
        currentTotalInternalFileSize = listItem.getInternalFileSize();
        currentChunkNumber++;
      }

      // The compact flag switches both the text and the size and gzip estimates to the
      // server-compressed variants; each entry is followed by a newline.
      if (isCompact)
      {
        contentBuffer.append(listItem.getCompressedFileSource() + "\n");
        fileSize += listItem.getCalculatedCompressedFileSize();
        fileSizeGzip += listItem.getCompressedGzipBytes();
      }
      else
      {
        contentBuffer.append(listItem.getFileSource() + "\n");
        fileSize += listItem.getCalculatedFileSize();
        fileSizeGzip += listItem.getGzipBytes();
      }
    }
    // Output any files in the buffer
    fileSizeGzip = (long) (fileSizeGzip - (fileSizeGzip * 0.10));
    // The final buffer is always written, and callers only get here with at least one entry, so
    // every location yields at least one file.
    String fileName = packageJSToStaticContent(contentBuffer.toString(), suffix, accessGroup, "webwb", currentChunkNumber);
    StaticFileContentObject fileObj = new StaticFileContentObject("webwb/" + fileName + ".js?sysgen=1", isTop, isMiddle, fileSize, fileSizeGzip);
    contentList.add(fileObj);

    return contentList;

  }

  /**
   * Compacts all entries in one call, with each original source labelled "<name>.js", then cuts
   * the output back apart at "//sourcefile:<label>" markers so chunk boundaries fall between
   * source files. The threshold comes from the compiled size, and sizes are measured on the
   * compiled segments. Empty compiled output adds a message to the primary page and adds no file.
   */
  ArrayList<StaticFileContentObject> buildJSChunksGCCompact(String accessGroup, ArrayList<StaticFileContentObject> contentList, LinkedList<StaticContentObject> staticContentList,
          long totalInternalFileSize, int includeLocation, int chunkingCount)
  {
    String suffix;
    boolean isTop = false;
    boolean isMiddle = false;
    switch (includeLocation)
    {
      case PACKAGER_INCLUDE_FILE_TOP:
        suffix = "top";
        isTop = true;
        break;
      case PACKAGER_INCLUDE_FILE_MIDDLE:
        suffix = "template";
        isMiddle = true;
        break;
      case PACKAGER_INCLUDE_FILE_BOTTOM:
        suffix = "bottom";
        break;
      default:
        suffix = "bottom";
        break;
    }
    int currentChunkNumber = 0;
    List<String> jsContent = new ArrayList<String>(staticContentList.size());
    List<String> jsNames = new ArrayList<String>(staticContentList.size());
    Iterator<StaticContentObject> listItr = staticContentList.iterator();

    while (listItr.hasNext())
    {
      StaticContentObject listItem = listItr.next();
      // The uncompressed source is fed to the compactor, not the server-compressed variant.
      String s = listItem.getFileSource();
      jsContent.add(s);
      jsNames.add(listItem.getFileName() + ".js");
    }

    String contentGC = getCompactJS(jsContent, jsNames, Arrays.asList("useCC"));
    long gcFileSize = getCalculatedFileSize(contentGC);

    StringBuilder contentBuffer = new StringBuilder();

    long currentTotalInternalFileSize = 0;
    // Needed to determine chunk for content being split up in GC chunking
    long chunkThreshold = -1;
    if (chunkingCount > 1)
    {
      chunkThreshold = gcFileSize / chunkingCount;
      chunkThreshold = (long) (chunkThreshold + chunkThreshold * 0.05);
    }

    long fileSize = 0;
    long fileSizeGzip = 0;

    Iterator<String> jsNamesItr = jsNames.iterator();

    // Splitting runs only for non-empty compiled output; segment text starts just after the first
    // file's marker.
    if (jsNamesItr.hasNext() && !contentGC.equals(""))
    {

      String startToken = "//sourcefile:".concat(jsNamesItr.next());

      while (jsNamesItr.hasNext())
      {
        String endToken = "//sourcefile:".concat(jsNamesItr.next());
        // The end marker is searched from startIndex so that it is found after the current
        // segment's start.
        int startIndex = contentGC.indexOf(startToken) + startToken.length();
        int endIndex = contentGC.indexOf(endToken, startIndex);

        // Breaking leaves startToken on the current marker, so the tail step below takes
        // everything from that marker to the end.
        if (startIndex < 0 || endIndex < 0)
        {
          break;
        }

        String tempFileString = contentGC.substring(startIndex, endIndex);

        long tempFileSize = getCalculatedFileSize(tempFileString);
        currentTotalInternalFileSize += tempFileSize;

        // Same split rule as the non-GCC builder: pass the threshold, have bytes buffered and have
        // a later chunk number free.
        if (chunkThreshold > -1 && currentTotalInternalFileSize > chunkThreshold && fileSize > 0 && currentChunkNumber + 1 < chunkingCount)
        {

          // Chunk current buffer content out to a file
          String fileName = packageJSToStaticContent(contentBuffer.toString(), suffix, accessGroup, "webwb", currentChunkNumber);
          StaticFileContentObject fileObj = new StaticFileContentObject("webwb/" + fileName + ".js?sysgen=1", isTop, isMiddle, fileSize, fileSizeGzip);
          contentList.add(fileObj);

          // Reset buffers, offsets, sizes
          fileSize = 0;
          fileSizeGzip = 0;
          contentBuffer = new StringBuilder();
          currentTotalInternalFileSize = getCalculatedFileSize(tempFileString);
          currentChunkNumber++;
        }

        contentBuffer.append(tempFileString);
        fileSize += getCalculatedFileSize(tempFileString);
        fileSizeGzip += getGzipBytesForString(tempFileString);

        // The end marker becomes the next segment's start marker.
        startToken = endToken;
      }

      // The last file's segment runs from after the final marker reached to the end of the
      // compiled output.
      int finalStartIndex = contentGC.indexOf(startToken) + startToken.length();
      String finalFileString = contentGC.substring(finalStartIndex);
      fileSize += getCalculatedFileSize(finalFileString);
      fileSizeGzip += getGzipBytesForString(finalFileString);
      // Writes out last content from last // sourcefile token to the end of the compiled JavaScript
      contentBuffer.append(finalFileString);
      // As in the other builder, only the final chunk's gzip estimate is lowered by 10%.
      fileSizeGzip = (long) (fileSizeGzip - (fileSizeGzip * 0.10));
      // Writes out last buffer
      String fileName = packageJSToStaticContent(contentBuffer.toString(), suffix, accessGroup, "webwb", currentChunkNumber);
      StaticFileContentObject fileObj = new StaticFileContentObject("webwb/" + fileName + ".js?sysgen=1", isTop, isMiddle, fileSize, fileSizeGzip);
      contentList.add(fileObj);
    }
    else if (contentGC.equals(""))
    {
      // Nothing is registered for this location; the message names the suffix of the skipped file.
      ClipboardPage pg_primary = tools.getPrimaryPage();
      pg_primary.addMessage("GCC compaction error: \"" + suffix + "\" file will not be generated.");
    }

    return contentList;
  }

  private ArrayList<StaticFileContentObject> buildJSChunks(String accessGroup, ArrayList<StaticFileContentObject> contentList, LinkedList<StaticContentObject> staticContentList,
          long totalInternalFileSize, int includeLocation, int compactType, int chunkingCount)
  {
    // Compact type values other than server or GCC fall through to the uncompacted builder.
    switch (compactType)
    {
      case PACKAGER_COMPACT_TYPE_SERVER:
        return buildJSChunksNonCompactOrServerCompact(accessGroup, contentList, staticContentList, totalInternalFileSize, includeLocation, true, chunkingCount);
      case PACKAGER_COMPACT_TYPE_GCC:
        return buildJSChunksGCCompact(accessGroup, contentList, staticContentList, totalInternalFileSize, includeLocation, chunkingCount);
      case PACKAGER_COMPACT_TYPE_NONE:
      default:
        return buildJSChunksNonCompactOrServerCompact(accessGroup, contentList, staticContentList, totalInternalFileSize, includeLocation, false, chunkingCount);
    }
  }

  private String packageDepMapToStaticContent(String mapJson, String accessGroup, String applicationName)
  {
    // Wraps the JSON in an assignment to oDepMap so the registered script defines that variable
    // when loaded.
    String jsMap = "var oDepMap = " + mapJson + ";";
    String pegaName = "dependency";

    return packageJSToStaticContent(jsMap, pegaName, accessGroup, applicationName);
  }

  private String packageJSToStaticContent(String jsContent, String suffix, String accessGroup, String applicationName)
  {
    // Single-file content always uses chunk number 0.
    return packageJSToStaticContent(jsContent, suffix, accessGroup, applicationName, 0);
  }

  /**
   * The access group has colons replaced by underscores. When creation is enabled, the name is
   * "<group>_<md5hex>_<suffix>" with the chunk number appended directly, such as "..._top0", and
   * the value returned is whatever registration reports. When creation is disabled, it returns
   * "<group>_<suffix>_<chunk>".
   */
  private String packageJSToStaticContent(String jsContent, String suffix, String accessGroup, String applicationName, int chunkNumber)
  {
    String staticContentFileName = "";
    String algorithm = "MD5";
    String hashValue = "";

    String fileName = accessGroup.replaceAll(":", "_");
    if (bOkToCreateStaticContent)
    {
      try
      {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] hashedBytes = digest.digest(jsContent.getBytes("UTF-8"));
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 0; i < hashedBytes.length; i++)
        {
          // Adding 0x100 and dropping the first character keeps two hex digits per byte: 0x0a
          // becomes "10a" and then "0a".
          stringBuffer.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        hashValue = stringBuffer.toString();
      }
      catch (NoSuchAlgorithmException | UnsupportedEncodingException ex)
      {
        ex.printStackTrace();
      }

      // If hashing failed, hashValue still holds its initial empty literal, so no page is built
      // and the method returns an empty name.
      if (hashValue != "")
      {
        hashValue = fileName + "_" + hashValue + "_" + suffix;
        // The page is defaulted by the pyDefault model before the name, type, source and
        // application fields are set, so those explicit values are the ones registration sees.
        ClipboardPage rulePage = tools.createPage("System-Static-Content", "DynamicJS");
        tools.applyModel(rulePage, null, "pyDefault");
        String hashFileName = hashValue + chunkNumber;
        rulePage.putString("pyBaseFileName", hashFileName);
        rulePage.putString("pyFileName", hashFileName);
        rulePage.putString("pyFileType", "js");
        rulePage.putString("pyFileSource", jsContent);
        rulePage.putString("pyApplicationName", applicationName);
        staticContentFileName = createStaticContent(applicationName, hashFileName, jsContent, accessGroup, rulePage);
      }
    }
    else
    {
      staticContentFileName = fileName + "_" + suffix + "_" + chunkNumber;
    }
    return staticContentFileName;
  }

  /**
   * Registers the page, then looks up assembled names for this application, name and type "js" and
   * uses the first one. An empty lookup returns "has nothing", and an exception is logged and its
   * text returned; callers still prefix either with "webwb/". The content is saved only when a
   * name was found and bSaveDataFile is true. It reads the thread field, so it needs the
   * three-argument constructor.
   */
  protected String createStaticContent(String applicationName, String hashValue, String jsContent, String accessGroup, ClipboardPage rulePage)
  {
    String staticContentFileName = "";
    try
    {
      ((PegaAPI) thread.getPublicAPI()).getStaticContentUtils().registerAssembledFile(rulePage);
      List<String> scriptList = ((PegaAPI) thread.getPublicAPI()).getStaticContentUtils().getAssembledFileNames(applicationName, hashValue, "js");
      if (!scriptList.isEmpty())
      {
        staticContentFileName = scriptList.get(0);
        if (bSaveDataFile)
        {
          saveUIContentFile(accessGroup, hashValue, "js", jsContent);
        }
      }
      else
      {
        staticContentFileName = "has nothing";
      }
    }
    catch (Exception e)
    {
      oLog.error("StreamToJSStaticContent exception:" + e);
      staticContentFileName = "StreamToJSStaticContent exception:" + e;
    }
    return staticContentFileName;
  }

  private void saveUIContentFile(String accessGroup, String fileName, String fileType, String fileContent)
  {
    // Creates the optimized-file page and runs the pzSaveComponentFile activity on it, with the
    // SkipHistory parameter set to true.
    ClipboardPage pg_jsContentFile = tools.createPage("Data-Admin-StaticContent-OptimizedFile", "UIContentFile");

    ParameterPage myParam = new ParameterPage();
    myParam.putParamValue("SkipHistory", 'S', true);

    pg_jsContentFile.putString("pyAccessGroup", accessGroup);
    pg_jsContentFile.putString("pyFileName", fileName);
    pg_jsContentFile.putString("pyFileType", fileType);
    pg_jsContentFile.putString("pyFileSourceCompact", fileContent);
    pg_jsContentFile.putString("pyRuleSetName", getAssociatedRuleSet());

    HashStringMap keys = new HashStringMap();
    keys.putString("pyActivityName", "pzSaveComponentFile");
    keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedFile");

    tools.doActivity(keys, pg_jsContentFile, myParam);
  }

  /**
   * Measures UTF-8 bytes rather than characters, so "é" counts 2; null or empty input gives 0.
   */
  private long getCalculatedFileSize(String fileSource)
  {
    long returnSize = 0;
    try
    {
      if (fileSource != null && !fileSource.equals(""))
      {
        byte[] utf8Bytes = fileSource.getBytes("UTF-8");
        returnSize = utf8Bytes.length;
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
    }
    return returnSize;
  }

  /**
   * Returns the compressed length of the input's default-charset bytes, gzip header and trailer
   * included, or 0 for null or empty input; a tiny string can report more bytes than it has.
   */
  private long getGzipBytesForString(String input)
  {
    long bytes = 0;

    if ((input == null) || (input.length() == 0))
    {
      return bytes;
    }
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(input.length());
      GZIPOutputStream gzip = new GZIPOutputStream(out);
      gzip.write(input.getBytes());
      // Closing the gzip stream first writes its remaining data and trailer, so toByteArray sees
      // the full compressed length.
      gzip.close();
      byte[] compressedBytes = out.toByteArray();
      bytes = compressedBytes.length;
      out.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return bytes;
  }
}
