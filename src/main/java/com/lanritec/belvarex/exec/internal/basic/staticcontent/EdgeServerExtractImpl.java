/*
 * Builds a zip archive of a rule application's static content (CSS and JS text files, combined
 * bundles, System-Static-Content instances and base64-decoded images) together with a ReadMe, so
 * it can be placed on an edge server. The constructor opens the zip stream, and
 * extractEdgeServerFiles then writes the ReadMe and calls getEdgeServerRules, which fills four
 * sets of EdgeServerEntry objects from database queries and conclusion cache lookups. Four extract
 * methods then stream each set into the archive, and markImageURLs rewrites image references
 * inside CSS so they point at the images/ entries the binary pass writes. Progress, counts and
 * errors go to an EdgeServerLog that is saved to the database between phases. The zip stream is
 * instance state shared by every writer and is closed and nulled at the end, so each instance
 * serves a single extraction. main parses the command line, runs the extraction inside a session
 * via EdgeServerRunner, and copies the result to the requested file.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.web.StaticContentHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EdgeServerExtractImpl
{
  public static final String  COPYRIGHT = "Copyright (c) 2005 Sample Software Inc.";
  /**
   * Registers the identifier string with ModuleVersion when the class loads; the returned value is
   * kept as the constant.
   */
  public static final String VERSION = ModuleVersion
      .register("$Id: EdgeServerExtractImpl.java 0 2019-10-10 14:58:59Z - $");

  /**
   * Static so that both the static list-building methods and the instance extraction methods can
   * log through it.
   */
  protected static final LogHelper oLog = new LogHelper(EdgeServerExtractImpl.class);

  // variables related to log file
  private EdgeServerLog mExtractLog = null;

  // variables related to zip files
  private PRFile   mArchiveFile = null;
  /**
   * The single zip stream every extract method and addReadMeFile writes into; it is set to null
   * once closed, in extractEdgeServerFiles or closeAndcleanup.
   */
  private ZipOutputStream mArchiveStream = null;
  /**
   * Absolute path of the archive, kept only for the summary message written to the log when
   * extraction finishes.
   */
  private String          mExtractFilePath = null;

  private static final EdgeServerExtractImpl oInstance = new EdgeServerExtractImpl();

  
  private EdgeServerExtractImpl() {
  }

  /**
   * Prepares the archive: a null target is rejected with IOException, an existing file at the
   * target is deleted, and the zip stream is opened over a PROutputStream on that file. When no
   * log is passed, a new EdgeServerLog is created from the archive's absolute path, so the
   * command-line path always has a log to write to.
   */
  public EdgeServerExtractImpl(PRFile aTarget, EdgeServerLog log) throws IOException {
    if (aTarget == null) {
      throw new IOException("Target zip file is null");
    }
    // Removing an earlier file first means the new archive does not start from a previous run's
    // content.
    if (aTarget.exists()) {
      aTarget.delete();
    }
    mArchiveFile = aTarget;
    mArchiveStream = new ZipOutputStream(new PROutputStream(mArchiveFile));
    mExtractFilePath = mArchiveFile.getAbsolutePath();

    // Log initialization
    if (log==null)
      mExtractLog = new EdgeServerLog(null, mArchiveFile.getAbsolutePath());
    else
      mExtractLog = log;
  }
  
  /**
   * Runs the whole extraction on the current runtime thread. The order is: ReadMe entry,
   * collection of the four entry sets, then the text, bundle, static content and binary passes.
   * IOException, DatabaseException and InvalidConfigurationException end the run at the point they
   * occur and are logged as fatal, skipping the remaining passes. The zip stream is always closed
   * and nulled in the finally, so a second call on the same instance has no stream to write to.
   */
  public void extractEdgeServerFiles(String aAppName, String aAppVersion) {

    /* get current thread */
    PRThread  prtHandle = ThreadContainer.get();
    // The database connection comes from this thread, so there is nothing to work with without
    // one.
    if (prtHandle == null)
    {
      /* no thread to pull database connection from */
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }
    
    // Start time in milliseconds; it is reused below to hold the elapsed seconds.
    long lDuration = System.currentTimeMillis();
    Database aDb =  prtHandle.getDatabase();
    
    
    mExtractLog.setOperationalStatus("Listing instances...");
    // info to put into log file
    mExtractLog.logMessage("Getting list of Rule-File-* instances for Rule-Application: "+aAppName+":"+ aAppVersion);
    // Saving after each status change lets the progress become visible in the database while the
    // long listing and extraction steps run.
    mExtractLog.save(aDb);
    
    // get the list of files to extract from the database
    HashSet  aRuleFileImagesSet = new HashSet();
    HashSet  aRuleFileTextSet = new HashSet();
    HashSet  aStaticContentSet = new HashSet();
    HashSet  aRuleFileBundleSet =new HashSet();
 
    int nTotalRecords=0;
    try {

      // add readme.txt file, we must create readme 
      addReadMeFile(aAppName, aAppVersion);

      /* get rule set list for application */
      RulesetList  rulesetListTarget = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(prtHandle, aAppName, aAppVersion, null, null);
      // Fills all four sets in one pass; the image set is filled as a side effect of analysing
      // each CSS file for embedded image references.
      getEdgeServerRules(aRuleFileImagesSet, aRuleFileTextSet, aRuleFileBundleSet, prtHandle, rulesetListTarget,  aStaticContentSet);

      
      // The total counts top-level entries only, so a bundle counts once however many members it
      // has; for example 3 text, 1 bundle, 2 static content and 5 image entries give 11.
      nTotalRecords += (aRuleFileImagesSet.size()+aRuleFileTextSet.size()+aRuleFileBundleSet.size()+aStaticContentSet.size());

      mExtractLog.setTotalRecords(nTotalRecords);
      mExtractLog.logMessage("Extracting "+mExtractLog.getTotalRecordsCount()+" files...");

      mExtractLog.setOperationalStatus("Extracting Rule-File-Text instances...");
      mExtractLog.save(aDb);
      
      // With no records, none of the passes run and finishLog is not reached, so the archive holds
      // only the ReadMe.
      if (nTotalRecords > 0) {
        // extract Rule-File-Text instances
        int nRuleFileCount =  extractEdgeServerRuleTextFiles(prtHandle, aDb, aRuleFileTextSet, rulesetListTarget);
        mExtractLog.logMessage("Extracted "+nRuleFileCount+" Rule-File-Text instances");
        
        mExtractLog.setOperationalStatus("Extracting Rule-File-Bundle instances...");
        mExtractLog.save(aDb);
        
        nRuleFileCount =  extractEdgeServerRuleBundleFiles(prtHandle, aRuleFileBundleSet, rulesetListTarget);
        mExtractLog.logMessage("Extracted "+nRuleFileCount+" Rule-File-Bundle instances");
        
        mExtractLog.setOperationalStatus(" Extracting System-Static-Content instances...");
        mExtractLog.save(aDb);
        
        nRuleFileCount =  extractEdgeServerStaticContentFiles(prtHandle, aDb, aStaticContentSet, rulesetListTarget);
        mExtractLog.logMessage("Extracted "+nRuleFileCount+" System-Static-Content instances");
        
        mExtractLog.setOperationalStatus("Extracting Rule-File-Binary instances...");
        mExtractLog.save(aDb);

        nRuleFileCount =  extractEdgeServerRuleBinaryFiles(prtHandle, aRuleFileImagesSet,
            rulesetListTarget);
        mExtractLog.logMessage("Extracted "+nRuleFileCount+" Rule-File-Binary instances");
        
        mExtractLog.setOperationalStatus("Creating zip file......");
        mExtractLog.save(aDb);
      
        // The summary line is written only when at least one file across all four passes went into
        // the archive.
        if (mExtractLog.getRecordsExtractedCount()>0)
        {
          // Integer division truncates to whole seconds; for example 12,500 ms becomes 12.
          lDuration = (System.currentTimeMillis() - lDuration)/1000;
          mExtractLog.logMessage(StringUtils.concat(0, "Extracted ", Integer.valueOf(mExtractLog.getRecordsExtractedCount()), " files for Edge Server in ", Long.valueOf(lDuration), " secs into the following zip file: ", mExtractFilePath));
          
        }
        
        mExtractLog.finishLog(aDb);
      }

    } catch (IOException ioe) {  // Catch fatal error and recover
      // Any of these three exceptions stops the remaining passes; the stream is still closed by
      // the finally below.
      mExtractLog.logFatalError(aDb, ioe.getMessage());
    } catch (DatabaseException dbe) {
      mExtractLog.logFatalError(aDb, dbe.getMessage());
    } catch (InvalidConfigurationException ice) {
      mExtractLog.logFatalError(aDb, ice.getMessage());
    } finally {

      // The close sits in its own try so that a failure while closing is logged rather than
      // replacing the outcome of the extraction, and the inner finally nulls the stream in both
      // cases.
      try {
        if (mArchiveStream != null ) {
          mArchiveStream.close();
        }
      } catch ( IOException ioe) {  // just recover from on close
        mExtractLog.logFatalError(aDb, ioe.getMessage());
      } finally {
        mArchiveStream = null;
      }
    }
  }
  

  /**
   * Writes each Rule-File-Text entry as its own zip entry, named by the entry's file name. The
   * instance is opened by key for the tenant of the rule set list. CSS content comes from
   * markImageURLs; other files use pyFileSourceCompact; either falls back to pyFileSource when
   * null or empty. The bytes are stored as UTF-8 with a leading byte order mark. An IOException on
   * one entry is logged and the loop moves on, so the returned count covers only entries actually
   * written.
   */
  private int extractEdgeServerRuleTextFiles(PRThread aThread, Database aDb, HashSet<EdgeServerEntry> aRuleFileTextSet,
      RulesetList aRulesetList) throws IOException, DatabaseException
  {

    byte[]       buffer = null;
    int          count = 0;
    String       sInstanceHandle = "";
    StaticContentResolver scResolver = PREngineProvider.getExec().getStaticContentResolver(); 
    ClipboardPage cpResult = null;
    
    for (Iterator<EdgeServerEntry> fileList = aRuleFileTextSet.iterator() ; fileList.hasNext();) {
      EdgeServerEntry entry = fileList.next();
       
      sInstanceHandle = entry.getInstanceKey();
      // A null page means the instance could not be opened; that entry is skipped without logging
      // and not counted.
      cpResult = scResolver.openFileFromDB(null, sInstanceHandle, aThread, aRulesetList.getSpecializations().getTenantIdentifier().getTenantHash());

      if ( cpResult != null ) {
        String sEdgeServerFilePath = entry.getFileName();
        try {
          // if css file, we need to find embedded image files in there
          // We don't mind getting the clob and changing embedded file names, the clob is
          // in memory so if we don't use this css file for Edge Server, it doesn't matter.
          
           boolean isCssType = sEdgeServerFilePath.endsWith(".css");
           String sFileContent = null;
           if (isCssType) 
           {
             // markImageURLs returns null when the CSS has no image data attached, which sends
             // control to the pyFileSource fallback below.
             sFileContent = markImageURLs(cpResult, aRulesetList, aThread, entry);
           } else
           {
              sFileContent = cpResult.getString("pyFileSourceCompact");
           }
           // For example, a CSS file without embedded images, or a JS file whose compact source is
           // empty, ends up with its full pyFileSource.
           if (sFileContent==null || sFileContent.length()==0)
           {
             sFileContent = cpResult.getString("pyFileSource");
           }

           byte[] bContent = sFileContent.getBytes("UTF-8");
           // Content length plus the three-byte UTF-8 byte order mark; for example 100 content
           // bytes give 103.
           int nContentLength = bContent.length + PRFileUtil.UTF8_BOM.length;
           
           // The write below passes nContentLength explicitly, so only the bytes filled here go
           // into the entry whatever the size of the pooled buffer.
           buffer = ByteArrayFactory.acquire(nContentLength);
          
           // set the BOM in the buffer
           buffer[0] = PRFileUtil.UTF8_BOM[0] ;
           buffer[1] = PRFileUtil.UTF8_BOM[1] ;
           buffer[2] = PRFileUtil.UTF8_BOM[2] ;
          
           System.arraycopy(bContent, 0, buffer, PRFileUtil.UTF8_BOM.length, bContent.length);

           // The entry name is the archive path built in getEdgeServerRules, of the form
           // name_checksum.type!!.type.
           mArchiveStream.putNextEntry(new ZipEntry(sEdgeServerFilePath));
           mArchiveStream.write(buffer, 0, nContentLength);
           mArchiveStream.closeEntry();

          count++;
          
        }
        catch (IOException ioEx)
        {
          // The error is recorded against the instance key, and the finally below still returns
          // the buffer to the pool.
          mExtractLog.logError(aThread.getDatabase(), "Extracting Rule-File-Text instances", sInstanceHandle, ioEx.getMessage());
        } finally
        {
           // Resetting to null after release keeps the next iteration's finally from releasing the
           // same buffer again if acquiring a new one fails.
           if (buffer != null) {
             ByteArrayFactory.release(buffer);
           }
           buffer = null;
        }
      }


    }
    
     // set the record id and save the log to the database
    mExtractLog.setLastRecordWritten(sInstanceHandle);
    // Adds this pass's count to the running total in the log and saves it through the thread's
    // database.
    mExtractLog.incrementRecordsMovedCount(aThread.getDatabase(), count);
    
    return count;
    
  }


/**
   * This method is used to extract static content for server. 
   */  
  private int extractEdgeServerStaticContentFiles(PRThread aThread, Database aDb, HashSet<EdgeServerEntry> aStaticContentSet,
        RulesetList aRulesetList)throws IOException, DatabaseException
  {

    byte[]       buffer = null;
    String       sInstanceHandle = "";
    int          count = 0;
      
    ClipboardPage cpResult = null;
    StaticContentResolver scResolver = PREngineProvider.getExec().getStaticContentResolver(); 

    for (Iterator<EdgeServerEntry> fileList = aStaticContentSet.iterator(); fileList.hasNext();) {
      EdgeServerEntry entry = fileList.next();

      sInstanceHandle = entry.getInstanceKey();
      cpResult = scResolver.openFileFromDB(null, sInstanceHandle, aThread, aRulesetList.getSpecializations().getTenantIdentifier().getTenantHash()); 

      if ( cpResult != null ) {
        String sEdgeServerFilePath = entry.getFileName();
        try {
          // if css file, we need to find embedded image files in there
          // We don't mind getting the clob and changing embedded file names, the clob is
          // in memory so if we don't use this css file for Edge Server, it doesn't matter.
          
           boolean isCssType = sEdgeServerFilePath.endsWith(".css");
           String sFileContent = null;
           if (isCssType) 
           {
              // CSS image rewriting relies on the image map that getImageKeysForCssFile attached
              // to this entry when the set was built.
              sFileContent = markImageURLs(cpResult, aRulesetList, aThread, entry);             
           } else
           {
              sFileContent = cpResult.getString("pyFileSourceCompact");
           }
           if (sFileContent==null || sFileContent.length()==0)
           {
             sFileContent = cpResult.getString("pyFileSource");
           }          
           // Note : We store sFileContent as UTF-8 encoded incl BOM
           byte[] bContent = sFileContent.getBytes("UTF-8");
           // Three byte order mark bytes are added to the encoded length, exactly as in the text
           // pass.
           int nContentLength = bContent.length + PRFileUtil.UTF8_BOM.length;
           
           buffer = ByteArrayFactory.acquire(nContentLength);
          
           // set the BOM in the buffer
           buffer[0] = PRFileUtil.UTF8_BOM[0] ;
           buffer[1] = PRFileUtil.UTF8_BOM[1] ;
           buffer[2] = PRFileUtil.UTF8_BOM[2] ;
          
           System.arraycopy(bContent, 0, buffer, PRFileUtil.UTF8_BOM.length, bContent.length);

           mArchiveStream.putNextEntry(new ZipEntry(sEdgeServerFilePath));
           mArchiveStream.write(buffer, 0, nContentLength);
           mArchiveStream.closeEntry();
           
          count++;
        }
        catch (IOException ioEx)
        {
          // A failed entry is logged and skipped; the finally still releases the pooled buffer.
          mExtractLog.logError(aThread.getDatabase(), "Extracting Static Content instances", sInstanceHandle, ioEx.getMessage());
        }
        finally
        {
           if (buffer != null) {
             ByteArrayFactory.release(buffer);
           }
           buffer = null;
        }
      }
      
    }
  
    // now set the record id and save the log to the database
    mExtractLog.setLastRecordWritten(sInstanceHandle);
    mExtractLog.incrementRecordsMovedCount(aThread.getDatabase(), count);

    return count;
    
    }


  
  /**
   * This method is used to extract bundles from static content caching  
   */  
  private int extractEdgeServerRuleBundleFiles(PRThread aThread, HashSet<EdgeServerEntry> aRuleFileBundleSet,
        RulesetList aRulesetList)
  {
    int count = 0;
    String sInstanceHandle = "";
    Iterator<EdgeServerEntry> bundleList = aRuleFileBundleSet.iterator();
    while (bundleList.hasNext()) {
      EdgeServerEntry bundleEntry = bundleList.next();
      
      String sEdgeServerBundlePath = bundleEntry.getFileName();
      boolean isCssType = sEdgeServerBundlePath.endsWith(".css");
      

      ArrayList<EdgeServerEntry> bundleMembersList = bundleEntry.getBundleMembers();
      // getBundleMembers returns null when no member was ever added, so such bundles, and empty
      // ones, are skipped and not counted.
      if (bundleMembersList != null && bundleMembersList.size() > 0) {

        try {       
          // Initialize instance of static content resolver 
          StaticContentResolver scResolver = PREngineProvider.getExec().getStaticContentResolver();

          ClipboardPage         cpResult;
          
          // Note : We store sFileContent as UTF-8 encoded incl BOM
          ByteArrayOutputStream baosDestination = new ByteArrayOutputStream();
          baosDestination.write(PRFileUtil.UTF8_BOM);
          
          for (int i = 0; i < bundleMembersList.size(); i++) {
            
            EdgeServerEntry bundleMemberEntry = bundleMembersList.get(i);
            sInstanceHandle = bundleMemberEntry.getInstanceKey();
        
            // A member whose instance cannot be opened is skipped.
            cpResult = scResolver.openFileFromDB(null, sInstanceHandle, aThread, aRulesetList.getSpecializations().getTenantIdentifier().getTenantHash()); 
            // The bundle is still written with the remaining members when one of them cannot be
            // opened.
            if (cpResult == null) {
              continue;
            }
            String sFileContent = null;
            if (isCssType) 
            {
              // The member entry, not the bundle entry, is passed because image maps are stored
              // only on non-bundle entries.
              sFileContent = markImageURLs(cpResult, aRulesetList, aThread, bundleMemberEntry);             
            } else
            {
               sFileContent = cpResult.getString("pyFileSourceCompact");
            }
            if (sFileContent==null || sFileContent.length()==0)
            {
              sFileContent = cpResult.getString("pyFileSource");
            }          

            // Note : We store sFileContent as UTF-8 encoded incl BOM
            baosDestination.write(sFileContent.getBytes("UTF-8"));
            
            // The separator follows every member including the last; for members A and B the
            // content is byte order mark, A, separator, B, separator.
            baosDestination.write(StaticContentHelper.getLineSeparatorBytes());
            
          }
          
          mArchiveStream.putNextEntry(new ZipEntry(sEdgeServerBundlePath));
          mArchiveStream.write(baosDestination.toByteArray());
          // Closing a ByteArrayOutputStream has no effect on the bytes already taken with
          // toByteArray.
          baosDestination.close();
          mArchiveStream.closeEntry();

          count++;
        } catch (IOException ioEx) {
          mExtractLog.logError(aThread.getDatabase(), "Extracting Rule-File-Bundle instances", sInstanceHandle, ioEx.getMessage());
        } 

      } // end of check to makesure bundle has members

    } // end of loop through bundles

    // now set the record id and save the log to the database
    mExtractLog.setLastRecordWritten(sInstanceHandle);
    mExtractLog.incrementRecordsMovedCount(aThread.getDatabase(), count);

    return count;
  }
  
  /**
   * This method is used to extract blobs from static content caching for server
   */
  private int extractEdgeServerRuleBinaryFiles(PRThread aThread, HashSet aRuleFileImagesSet, RulesetList aRulesetList)
      throws IOException, DatabaseException
  {
    int count = 0;
    String sInstanceHandle = "";
    StringBuilder    aTempBuf  = StringBuilderFactory.acquire(1024);
    ClipboardPage cpResult;
    
    try
    {
      for (Iterator<EdgeServerEntry> imageList = aRuleFileImagesSet.iterator() ; imageList.hasNext();) {
        EdgeServerEntry entry = imageList.next();
        
        sInstanceHandle = entry.getInstanceKey();

        cpResult = PREngineProvider.getExec().getStaticContentResolver().openFileFromDB(null, sInstanceHandle, aThread, aRulesetList.getSpecializations().getTenantIdentifier().getTenantHash()); 

        if (cpResult != null) {

          // The images/ prefix matches the prefix markImageURLs inserts into CSS, so rewritten
          // references resolve to these archive entries; the shared builder is reused for each
          // name through getStringAndClear.
          String sEdgeServerFilePath = StaticContentHelper.getStringAndClear(aTempBuf.append("images/").append(entry.getFileName()));

          // The stored source is base64 text, so it is turned into bytes first and then decoded to
          // the binary image content.
          byte[] bContent = Base64Util.decode(cpResult.getString("pyFileSource").getBytes("UTF-8")); 
          
          mArchiveStream.putNextEntry(new ZipEntry(sEdgeServerFilePath));
          mArchiveStream.write(bContent);
          mArchiveStream.closeEntry();
          
          count++;
        } 
      } // end of loop through images list
    } catch (IOException ioEx)
    {
      mExtractLog.logError(aThread.getDatabase(), "Extracting Rule-File-Bundle instances", sInstanceHandle, ioEx.getMessage());
    } finally  {
       // The pooled builder is released whether the loop finishes or stops on an error.
       StringBuilderFactory.release(aTempBuf);  
    }

    // now set the record id and save the log to the database
    mExtractLog.setLastRecordWritten(sInstanceHandle);
    mExtractLog.incrementRecordsMovedCount(aThread.getDatabase(), count);

    return count;
  }
    

  /**
   * This method creates final String data to put in css file, while replacing original embedded file 
   * names (full paths and URLs are encoded as base64data) by bundle/binary file names used on the Web.    
   */
  private String markImageURLs(ClipboardPage aInstance, RulesetList aRulesetList, PRThread aThread, EdgeServerEntry aEdgeServerEntry) throws IOException 
  {
    String sMarkedData = null;
    StringBuilder aTempBuf = StringBuilderFactory.acquire(8192);
    StringBuilder sbSourceDataToMark = null, sbSourceDataToMarkLC = null; 
    
    try
    {
      // Checksums are attached only when getImageKeysForCssFile received image instance keys;
      // without them nothing is rewritten and the caller uses pyFileSource as stored.
      StringMap  smCssImagesChecksums = aEdgeServerEntry.getCssImagesChecksums();
      if (smCssImagesChecksums!=null)
      {
        ArrayList<String[]>  alCssEmbeddedImages = aEdgeServerEntry.getCssImagesList();
        int  nEmbeddedResourceIndex;
        String sSourceData = aInstance.getString("pyFileSource");                   
        String[]  aImageKeys;
        EdgeServerEntry  imageEntry;

        for(int i = 0; i < alCssEmbeddedImages.size(); ++i)
        {
          aImageKeys = alCssEmbeddedImages.get(i);
          
          // A valid list entry has at least four elements, with element 0 being the reference
          // exactly as it appears in the CSS text; shorter entries are only logged.
          if (aImageKeys.length < 4)
          {
            oLog.warnForced(StaticContentHelper.getStringAndClear(aTempBuf.append("This CssEmbeddedImage entry \"")
                                                                          .append(Arrays.asList(aImageKeys).toString())
                                                                          .append("\" is not correct in this Rule-File-Text instance \"")
                                                                          .append(aInstance.getString("pzInsKey"))
                                                                          .append("\"")));
          } else
          {
            String sImageFullFileName = aImageKeys[0];
            
            // init container of chars for copy of Css file parsing thru embedded images  
            if (sbSourceDataToMark==null)
            {
              // The working copy is created lazily on the first valid entry, with room for 1.5
              // times the source; for example a 10,000-character source gets capacity 15,000 so
              // inserted names rarely force a regrowth.
              sbSourceDataToMark = StringBuilderFactory.acquire((int)(sSourceData.length() * 1.5));
              sbSourceDataToMark.append(sSourceData);
              
              sbSourceDataToMarkLC = StringBuilderFactory.acquire(sbSourceDataToMark.length());
              sbSourceDataToMarkLC.append(StringUtils.toLowerCase(null, sSourceData));
            }

            // The search is case-sensitive against the original text, so the reference must match
            // exactly as stored in the list.
            nEmbeddedResourceIndex = sbSourceDataToMark.indexOf(sImageFullFileName) ;

            imageEntry = aEdgeServerEntry.getImageMembers(sImageFullFileName); 
            // Images without a checksum were never added as image members, so their references are
            // left unchanged.
            if (imageEntry != null) {
              String sImageFileNameToInsert = StaticContentHelper.getStringAndClear(aTempBuf.append("images/").append(
                  aEdgeServerEntry.getImageMembers(sImageFullFileName).getFileName()));
              char precedingChar;
              
              // parse Css file content for embedded image, detect and mark edited resources
              while(nEmbeddedResourceIndex > 0)
              {
                
                precedingChar = sbSourceDataToMark.charAt(nEmbeddedResourceIndex-1);
    
                // Only matches that start right after one of these delimiters are replaced, so a
                // search for logo.png does not rewrite the tail of xlogo.png.
                if (precedingChar=='/' || precedingChar=='\"' || precedingChar=='\'' || precedingChar=='(' || 
                    precedingChar=='\\' || precedingChar==' ' || precedingChar=='\t' )  
                {
                  int nStart = nEmbeddedResourceIndex;
                  
                  // adjustment for embedded Svg data URL, begin this index at "src" or "url" directive
                  
                  int nEnd = nStart + sImageFullFileName.length();      
                  
                  // Only the text before the match is examined, to find the nearest opening url(
                  // or src= that belongs to this reference.
                  String sContentUpToCurrentURL = sbSourceDataToMarkLC.substring(0, nEmbeddedResourceIndex);
                     
                  int nLastURLTagIndex  = sContentUpToCurrentURL.lastIndexOf("url(");
                  int nLastSRCTagIndex  = sContentUpToCurrentURL.lastIndexOf("src=");
                  // Takes whichever tag occurs later; the result is -1 when neither occurs, and
                  // the replacement then covers just the matched reference.
                  int nThisURLIndex = (nLastURLTagIndex > nLastSRCTagIndex) ? nLastURLTagIndex  : nLastSRCTagIndex; 
                  if (nThisURLIndex != -1)
                  {
                    // The replaced range starts after the four-character tag, or after the first
                    // quote that follows it; for example with url( at index 10 and a double quote
                    // at 14, nStart becomes 15 and everything up to the end of the reference is
                    // replaced.
                    nStart = nThisURLIndex + 4;
                    
                    int nDoubleQuoteIndex = sContentUpToCurrentURL.indexOf("\"", nThisURLIndex);
                    if (nDoubleQuoteIndex != -1)
                    {
                       nStart = nDoubleQuoteIndex + 1;
                    } else    
                    {
                      int nSingleQuoteIndex = sContentUpToCurrentURL.indexOf("'", nThisURLIndex);
                      if (nSingleQuoteIndex!=-1)
                        nStart = nSingleQuoteIndex + 1;   
                    }  
                  }
                  
                  // in edge server context, we want to rewrite the css source file 
                  // to replace the full embeded data URL (base64 encoded !) by a simple server name, 
                  // of bundle fetched or file fetched
                  
                  sbSourceDataToMark.delete(nStart, nEnd);
                  // The lower-case copy gets the same delete and insert at the same offsets, so
                  // its indexes keep lining up with the real text for later tag searches.
                  sbSourceDataToMarkLC.delete(nStart, nEnd);
            
                  sbSourceDataToMark.insert(nStart, sImageFileNameToInsert);
                  sbSourceDataToMarkLC.insert(nStart, sImageFileNameToInsert);
              
                  // Resuming the search after the inserted name keeps it from being scanned again.
                  nEnd = nStart + sImageFileNameToInsert.length();

                  nEmbeddedResourceIndex = sbSourceDataToMark.indexOf(sImageFullFileName, nEnd) ;
                } else
                {
                  // reset nEmbeddedResourceIndex from sbSourceDataToMark, for next (potentially) marked resources
                  nEmbeddedResourceIndex += sImageFullFileName.length();
                  nEmbeddedResourceIndex = sbSourceDataToMark.indexOf(sImageFullFileName, nEmbeddedResourceIndex) ;
                }
              } // end of loop through css file content
            }
          } // end of test on CSSImages entry valid
        }  // end of loop through EdgeServer CSSImages list
         
        if (sbSourceDataToMark!=null) {
          sMarkedData = sbSourceDataToMark.toString();
        }
      }   
    } catch (StringIndexOutOfBoundsException ex)
    {
      // The exception is logged and sMarkedData is still null here, since it is assigned only
      // after all entries are processed, so the caller falls back to pyFileSource.
      oLog.error("Edge Server Extraction: ", ex);
      return sMarkedData;
    } finally
    {
      // final releasing of string chars
      StringBuilderFactory.release(aTempBuf);  
      
      // The lower-case builder is always acquired together with the main one, so one null check
      // covers releasing both.
      if (sbSourceDataToMark!=null)
      {
        StringBuilderFactory.release(sbSourceDataToMark);
        StringBuilderFactory.release(sbSourceDataToMarkLC);
      }
    }
    
    return sMarkedData;
  }
  
  
  /* -----------------------------------------------------------------------------------------------------*/
  /* Methods to get list of files which need be extracted               */
  /* Instances are separated in separate hash sets based on their kind (images, text, bundles, static content). */
  /* -----------------------------------------------------------------------------------------------------*/

  /**
   * Invoke file conclusions for all Rule-File-Text and Rule-File-Bundle files.
   * This is useful for re-priming the file conclusions.
   * @throws DatabaseException 
   */
  public static void primeRuleFileConclusions() throws DatabaseException
  {
      /* get current thread */
      PRThread  prtHandle = ThreadContainer.get();
      if (prtHandle == null)
      {
        /* no thread to pull database connection from */
        throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
      }
      
      /* get rule set list for application */
      RulesetList  rulesetListTarget = ((IAuthorization)prtHandle.getAuthorization()).getRuleSets();
      getEdgeServerRules(null, null, null, prtHandle, rulesetListTarget, null);
  }

  
  /**
   * Runs three listing queries (bundles, text files, static content) and resolves each listed name
   * through the conclusion cache into EdgeServerEntry objects. Instance names are split on ! and
   * must have exactly 2, 3 or 4 non-empty parts respectively; others are skipped. Every set may be
   * null, in which case its lookups still run but nothing is stored. The clipboard pages and the
   * pooled builder are released in the finally even when a query throws.
   */
  private static void getEdgeServerRules(HashSet aRuleFileImagesSet, HashSet aRuleFileTextSet,
      HashSet aRuleFileBundleSet, PRThread aThread, RulesetList aRulesetList, HashSet aStaticContentSet) throws DatabaseException{
   
    ClipboardPage cpbundles = null;
    ClipboardPage cpFiles = null;
    ClipboardPage cpPersonalRule = null;
    ClipboardPage cpStaticContent = null;
    

    /*
     * In the following code, the following naming varaibles are used:
     * b	byte array
     * c	clipboard
     * s	string
     */
    ClipboardProperty propResults;
    String sInsName;
    String[] sFileInfo;
    StringBuilder tempBuf = StringBuilderFactory.acquire(8192);
    
    try {
      // get all bundles
      cpbundles = aThread.createPage("Code-Pega-List", "RemoteServerRuleBundleFiles");
      cpbundles.putString("pyMaxRecords", "0");
      cpbundles.putString("RFClass", "Rule-File-Bundle");
      // The class to match is read from the RFClass property put on the page just above, which the
      // where clause refers to by page and property name.
      String sSQL = "select distinct pxInsName as \"pxInsName\"  from {Class:Rule-File-Bundle} where pxObjClass={RemoteServerRuleBundleFiles.RFClass}";
      aThread.getDatabase().executeRDB(sSQL, cpbundles);

      propResults = cpbundles.getProperty("pxResults"); 

    
      if (propResults != null && (propResults.size() > 0)) {
        String sBundleName, sBundleType;
        String sBundleFullName;
        String sChecksum;
        // list of members
        ArrayList<String[]> bundleMembersList; 
        
        Map aInfoFromConclusion = new HashMap();
        // Result pages are indexed from 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= propResults.size(); ++i)
        {
  
          cpPersonalRule = propResults.getPageValue(i);

          sInsName = cpPersonalRule.getString("pxInsName");
          // A bundle name has the form name!type; for example Main!Style gives main and style and
          // the lookup name main.style.
          sFileInfo = sInsName.split("!");
          if ( sFileInfo == null || sFileInfo.length !=2) {
            continue; 
          }
          
          if ( sFileInfo[0] == null || sFileInfo[0].length() <= 0
              || sFileInfo[1] == null || sFileInfo[1].length() <= 0) {
            continue;
          }
          sBundleName = StringUtils.toLowerCase(null, sFileInfo[0]);
          sBundleType = StringUtils.toLowerCase(null,sFileInfo[1]);

          // The type style marks a CSS bundle; any other type is treated as JS when building
          // paths.
          boolean isCssType = sBundleType.equals("style");
          
          sBundleFullName = StaticContentHelper.getStringAndClear(tempBuf.append(sBundleName).append(".").append(sBundleType));

          aInfoFromConclusion.clear();
          // Empty-string values list the items requested from the conclusion cache, which fills
          // them in; a null checksum afterwards means the bundle is skipped.
          aInfoFromConclusion.put("action_return_checksum", "");
          aInfoFromConclusion.put("action_return_bundle_members_list", "");
          aInfoFromConclusion.put("action_return_instance_properties", "");
          // The enforce key is added only for CSS bundles, so JS bundle lookups do not request
          // image parsing.
          if (isCssType) 
          {
            // For CSS bundles, enforce the parsing of embedded images
            aInfoFromConclusion.put("action_enforce_parsing_css_images_list", "");
          }


          PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Bundle", sBundleFullName, 
              null, aRulesetList, aInfoFromConclusion, false);

          sChecksum = (String) aInfoFromConclusion.get("action_return_checksum");
          
          if (sChecksum != null) {
            bundleMembersList = (ArrayList) aInfoFromConclusion.get("action_return_bundle_members_list");
            if (bundleMembersList != null && bundleMembersList.size() > 0) {
              // now can add bundle itself to hashtable
              String sRemoteBundlePath = StaticContentHelper.getStringAndClear(
                  tempBuf.append(sBundleName).append("_")
                  .append(sChecksum).append(".").append((isCssType)? "css" : "js")
                  .append((isCssType)? "!!.css" : "!!.js"));

              StringMap bundleInstanceInfo = (StringMap) aInfoFromConclusion.get("action_return_instance_properties");

              // The entry is built even when the bundle set is null, so members are still resolved
              // and, for CSS bundles, image lookups still run.
              EdgeServerEntry bundleEntry = new EdgeServerEntry(bundleInstanceInfo.getString("pzInsKey"), sRemoteBundlePath, true);
              if (aRuleFileBundleSet != null)
                aRuleFileBundleSet.add(bundleEntry);
              
              for ( int bdlIdx = 0 ; bdlIdx < bundleMembersList.size() ; bdlIdx++)
              {
                String[] ruleFileText = bundleMembersList.get(bdlIdx);
                // Each member array holds application name, file name and file type in that order.
                String pyBundleMemberApplicationName = ruleFileText[0];
                String pyBundleMemberFileName =  ruleFileText[1];
                String pyBundleMemberFileType =  ruleFileText[2];
                String sBundleMemberFullFileName = StaticContentHelper.getStringAndClear(tempBuf.append(pyBundleMemberFileName).append(".").append(pyBundleMemberFileType));                

                EdgeServerEntry bundleMemberEntry = null; 

                if (isCssType) 
                {
                  // CSS members go through the image analysis, which also adds their images to the
                  // image set.
                  bundleMemberEntry = getImageKeysForCssFile(sBundleMemberFullFileName, pyBundleMemberApplicationName,
                                                             pyBundleMemberFileName, pyBundleMemberFileType, aRulesetList, aThread,
                                                             aRuleFileImagesSet, tempBuf);
                  if (bundleMemberEntry != null) 
                  {
                    bundleEntry.addBundleMember(bundleMemberEntry);
                  }
                } else 
                {
                  // The map is cleared so values left from the bundle lookup cannot be read as
                  // this member's result.
                  aInfoFromConclusion.clear();
                  aInfoFromConclusion.put("action_return_checksum", "");
                  aInfoFromConclusion.put("action_return_instance_properties", "");
                  PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", sBundleMemberFullFileName, 
                      pyBundleMemberApplicationName, aRulesetList, aInfoFromConclusion, false);

                  String sBundleMemberChecksum = (String) aInfoFromConclusion.get("action_return_checksum");
                  if (sBundleMemberChecksum != null) 
                  {
                    StringMap instanceInfo = (StringMap) aInfoFromConclusion.get("action_return_instance_properties");
                    String sBundleMemberKey = instanceInfo.getString("pzInsKey");
                    
                    // isCssType is false in this branch, so the suffix is always !!.js; for
                    // example util with checksum 9f and type js gives util_9f.js!!.js.
                    String sBundleMemberPath = StaticContentHelper.getStringAndClear(
                        tempBuf.append(pyBundleMemberFileName).append("_")
                        .append(sBundleMemberChecksum).append(".").append(pyBundleMemberFileType)
                        .append((isCssType)? "!!.css" : "!!.js"));

                    // Members live only inside their bundle entry; they are not added to the text
                    // set, so they are not written as separate files.
                    bundleMemberEntry = new EdgeServerEntry(sBundleMemberKey, sBundleMemberPath, false);
                    bundleEntry.addBundleMember(bundleMemberEntry);                    
                  }
                }                  
              }
            }
          }

        }
      }
      
      // also get all Rule-File-Text/System-Static-Content instances
      cpFiles = aThread.createPage("Code-Pega-List", "RemoteServerRuleTextFiles");
      cpFiles.putString("pyMaxRecords", "0");
      cpFiles.putString("RFClass", "Rule-File-Text");
      sSQL = "select distinct pxInsName as \"pxInsName\" from {Class:Rule-File-Text} where pxObjClass={RemoteServerRuleTextFiles.RFClass}";
      aThread.getDatabase().executeRDB(sSQL, cpFiles);
  
      propResults = cpFiles.getProperty("pxResults");
      if (propResults != null && (propResults.size() > 0)) {
        String sFileName, sFileType, sApplicationPath, sFileFullName, sChecksum, sInstanceHandle, sEdgeServerFilePath;
        boolean bCssFile;
        EdgeServerEntry entry;
        
        Map aInfoFromConclusion = new HashMap();
        for (int i = 1; i <= propResults.size(); ++i) {
          cpPersonalRule = propResults.getPageValue(i);

          sInsName = cpPersonalRule.getString("pxInsName");

          sFileInfo = sInsName.split("!");
          if ( sFileInfo == null || sFileInfo.length !=3) {
            continue; 
          }
          
          if ( sFileInfo[0] == null || sFileInfo[0].length() <= 0
              || sFileInfo[1] == null || sFileInfo[1].length() <= 0
              || sFileInfo[2] == null || sFileInfo[2].length() <= 0) {
            continue;
          }
          
          sApplicationPath = sFileInfo[0];
          sFileName = StringUtils.toLowerCase(null, sFileInfo[1]);
          sFileType = StringUtils.toLowerCase(null, sFileInfo[2]);
          
          bCssFile = sFileType.equals("css");
          // skip all files which are not css or js
          if (!bCssFile && !sFileType.equals("js")) 
          {
            // Only css and js files are extracted; other types are skipped before any lookup.
            continue;
          }
          sFileFullName = sFileName + "." + sFileType;
          entry = null;
          if (bCssFile) 
          {
            entry = getImageKeysForCssFile( sFileFullName, sApplicationPath, sFileName, sFileType, aRulesetList, aThread, aRuleFileImagesSet, tempBuf);   
            if (entry != null && aRuleFileTextSet != null)
              aRuleFileTextSet.add(entry);
          } else 
          {
            // The same map is reused across iterations; each lookup here sets both keys again
            // before the call.
            aInfoFromConclusion.put("action_return_checksum", "");
            aInfoFromConclusion.put("action_return_instance_properties", "");
            PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", sFileFullName,
                sApplicationPath, aRulesetList, aInfoFromConclusion, false);
          
            sChecksum = (String) aInfoFromConclusion.get("action_return_checksum");
            if (sChecksum != null) 
            {
              if (aRuleFileTextSet != null)
              {
                StringMap instanceInfo = (StringMap) aInfoFromConclusion.get("action_return_instance_properties");
                sInstanceHandle = instanceInfo.getString("pzInsKey");
                
                sEdgeServerFilePath = StaticContentHelper.getStringAndClear(
                     tempBuf.append(sFileName).append("_").append(sChecksum)
                     .append(".").append(sFileType).append((bCssFile) ? "!!.css" : "!!.js"));
                
                entry  = new EdgeServerEntry(sInstanceHandle, sEdgeServerFilePath,false);
                aRuleFileTextSet.add(entry);
              } 
            }
          }
         }
        }

    
      //Get the list of System-Static-Content instances      
      cpStaticContent = aThread.createPage("Code-Pega-List", "RemoteServerRuleTextFiles");
      cpStaticContent.putString("pyMaxRecords", "0");
      cpStaticContent.putString("RFClass", "System-Static-Content");
      sSQL = "select distinct pxInsName as \"pxInsName\" from {Class:System-Static-Content} where pxObjClass={RemoteServerRuleTextFiles.RFClass}";
      aThread.getDatabase().executeRDB(sSQL, cpStaticContent);
      
      propResults = cpStaticContent.getProperty("pxResults");
      if (propResults != null && (propResults.size() > 0)) {
        String sFileName, sFileType, sApplicationPath, sChecksum, sInstanceHandle, sFileFullName, sEdgeServerFilePath;
        boolean bCssFile ;
        EdgeServerEntry entry;
        Map aInfoFromConclusion = new HashMap();
        for (int i = 1; i <= propResults.size(); ++i) {
          cpPersonalRule = propResults.getPageValue(i);

          sInsName = cpPersonalRule.getString("pxInsName");

          sFileInfo = sInsName.split("!");
          // Static content names need four non-empty parts; the first three give file name, file
          // type and application path, in an order different from text files.
          if ( sFileInfo == null || sFileInfo.length !=4) {
            continue; 
          }
          
          if ( sFileInfo[0] == null || sFileInfo[0].length() <= 0
              || sFileInfo[1] == null || sFileInfo[1].length() <= 0
              || sFileInfo[2] == null || sFileInfo[2].length() <= 0
              || sFileInfo[3] == null || sFileInfo[3].length() <= 0) {
            continue;
          }
          
          sFileName = StringUtils.toLowerCase(null, sFileInfo[0]);
          sFileType = StringUtils.toLowerCase(null, sFileInfo[1]);
          sApplicationPath = sFileInfo[2];
          
          bCssFile = sFileType.equals("css");
          // skip all files which are not css or js
          if (!bCssFile && !sFileType.equals("js")) 
          {
            continue;
          }
          sFileFullName = sFileName + "." + sFileType;
          entry = null;
          if (bCssFile) 
          {
            // CSS static content goes through the same image analysis as CSS text files, sharing
            // the image set.
            entry = getImageKeysForCssFile( sFileFullName, sApplicationPath, sFileName, sFileType, aRulesetList, aThread, aRuleFileImagesSet, tempBuf);   
            if (entry != null && aStaticContentSet != null)
              aStaticContentSet.add(entry);
          } else 
          {
            aInfoFromConclusion.put("action_return_checksum", "");
            aInfoFromConclusion.put("action_return_instance_properties", "");
            PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", sFileFullName,
                sApplicationPath, aRulesetList, aInfoFromConclusion, true);
          
            sChecksum = (String) aInfoFromConclusion.get("action_return_checksum");
            if (sChecksum != null) 
            {
              if (aStaticContentSet != null)
              {
                StringMap instanceInfo = (StringMap) aInfoFromConclusion.get("action_return_instance_properties");
                sInstanceHandle = instanceInfo.getString("pzInsKey");
                
                sEdgeServerFilePath = StaticContentHelper.getStringAndClear(
                     tempBuf.append(sFileName).append("_").append(sChecksum)
                     .append(".").append(sFileType).append((bCssFile) ? "!!.css" : "!!.js"));
                
                entry  = new EdgeServerEntry(sInstanceHandle, sEdgeServerFilePath, false);
                aStaticContentSet.add(entry);
              } 
            }
          }
         }
        }
    }
    finally {
      // Pages are removed and the builder returned to the pool even when one of the queries
      // throws.
      aThread.removePage(cpbundles);
      aThread.removePage(cpFiles);
      aThread.removePage(cpStaticContent);
      StringBuilderFactory.release(tempBuf);
    }
  }
  

  
  
  /**
   * Resolves one CSS file through the conclusion cache, asking for its checksum, instance
   * properties and the checksums, instance keys and list of embedded images. It returns null when
   * no checksum comes back. Otherwise it returns an entry with path name_checksum.type!!.css, and
   * when image keys are present it attaches the checksums and list and adds one image member per
   * well-formed list item that has a checksum. Each such image entry is also added to aImagesSet
   * when that set is given.
   */
  private static EdgeServerEntry getImageKeysForCssFile(String aCssFullFileName, String aCssApplicationName,
      String aCssFileName, String aCssFileType, RulesetList aRulesetList, PRThread aThread, HashSet aImagesSet, StringBuilder tempBuf)
  {
  
    // process Css embedded images,
    // save and rewrite in edge server storage the new embedded date Url (to be used in extraction)
    
    EdgeServerEntry aCssEdgeServerEntry = null;
    
    Map aRuleFileInfo = new HashMap();

    aRuleFileInfo.put("action_return_checksum", "");
    aRuleFileInfo.put("action_return_instance_properties", "");
    aRuleFileInfo.put("action_return_css_images_checksums", "");
    aRuleFileInfo.put("action_return_css_images_instances_keys", "");
    aRuleFileInfo.put("action_return_css_images_list", "");
    aRuleFileInfo.put("action_enforce_parsing_css_images_list", "");
    aRuleFileInfo.put("action_trim_unwanted_characters_for_font_references", "true");
    
    PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", aCssFullFileName, 
                                            aCssApplicationName, aRulesetList, aRuleFileInfo, false);
    // The trim option applies only to this lookup and is removed from the map afterwards.
    aRuleFileInfo.remove("action_trim_unwanted_characters_for_font_references");
    
    String aFileChecksum = (String)aRuleFileInfo.get("action_return_checksum");
    if(aFileChecksum != null)
    {
      StringMap instanceInfo = (StringMap) aRuleFileInfo.get("action_return_instance_properties");
      String sInstanceHandle  = instanceInfo.getString("pzInsKey");

      String sCssEdgeServerFilePath = StaticContentHelper.getStringAndClear(
           tempBuf.append(aCssFileName).append("_").append(aFileChecksum)
           .append(".").append(aCssFileType).append("!!.css"));
      
      aCssEdgeServerEntry = new EdgeServerEntry(sInstanceHandle, sCssEdgeServerFilePath, false);
        
      ArrayList<String[]> alCssEmbeddedImages = (ArrayList<String[]>) aRuleFileInfo.get("action_return_css_images_list");

      if (alCssEmbeddedImages != null) 
      {
        StringMap mCssImagesChecksums = (StringMap) aRuleFileInfo.get("action_return_css_images_checksums");
        StringMap mCssImagesInstancesKeys = (StringMap) aRuleFileInfo.get("action_return_css_images_instances_keys");
        if (mCssImagesInstancesKeys!=null)
        {
          aCssEdgeServerEntry.setCssImagesChecksums(mCssImagesChecksums);
          aCssEdgeServerEntry.setCssImagesList(alCssEmbeddedImages);
          
          String[]  aImageKeys;
          String sImageFullFileName, sImageFileName, sImageFileType;

          // Whether the enforce key is still in the map after the lookup decides how image archive
          // paths are formed below.
          boolean bForcedParsingCssImages =  (aRuleFileInfo.get("action_enforce_parsing_css_images_list")!=null); 
          
          for(int i = 0; i < alCssEmbeddedImages.size(); ++i)
          {
            aImageKeys = alCssEmbeddedImages.get(i);
            
            // Items with fewer than four elements cannot supply name and type, so they are only
            // logged.
            if (aImageKeys.length < 4)
            {
              oLog.warnForced(StringUtils.concat(0, "This CssEmbeddedImage entry \"", aImageKeys, "\" is not correct in this Rule-File-Text instance \"", aCssApplicationName, ".", aCssFullFileName, "\""));
            } else
            {
              sImageFullFileName = aImageKeys[0];
              sImageFileName = StringUtils.toLowerCase(null, aImageKeys[2]);
              sImageFileType = StringUtils.toLowerCase(null, aImageKeys[3]);
                 
              String sImageChecksum = mCssImagesChecksums.getString(sImageFullFileName);
              
              if (sImageChecksum != null)
              {
                String sImageInstanceKey = mCssImagesInstancesKeys.getString(sImageFullFileName);
                // With forced parsing the path is the reference itself; otherwise it is
                // name_checksum.type!!.type, for example logo with checksum 77 and type png gives
                // logo_77.png!!.png, written later as images/logo_77.png!!.png.
                String sImageEdgeServerFilePath =   (bForcedParsingCssImages) ? 
                                                      sImageFullFileName : 
                                                      StringUtils.concat(0, sImageFileName, "_", sImageChecksum,
                                                        ".", sImageFileType, "!!.", sImageFileType);

                EdgeServerEntry entry = new EdgeServerEntry(sImageInstanceKey, sImageEdgeServerFilePath, false);
                
                if (aImagesSet != null)
                  aImagesSet.add(entry);

                // Keyed by the full reference, the same string markImageURLs searches for in the
                // CSS text.
                aCssEdgeServerEntry.addImageMember(sImageFullFileName, entry);
              }
            }
          }
        }
      }
    }

    return aCssEdgeServerEntry;
  }
  
  /**
   * Closes the zip stream if it is still open and always sets it to null; an IOException on close
   * ends the method without being logged.
   */
  public void closeAndcleanup() {
    try
    {
      if (mArchiveStream != null)
      {
        mArchiveStream.close(); 
      }
    }
    catch (IOException ex)
    {
      return; 
    }
    finally
    {
      mArchiveStream = null;
    }
  }
  
  /**
   * Writes the ReadMe as the first archive entry, naming the application and version, with a UTF-8
   * byte order mark before the text. The stream must still be open, so this runs right after the
   * constructor and before any extraction pass.
   */
  private void addReadMeFile(String aAppName, String aAppVersion) throws IOException{
    StringBuilder  sbFileContent = StringBuilderFactory.acquire(2048);
    sbFileContent.append("***********************************\n");
    sbFileContent.append("*       Edge Server Files         *\n");
    sbFileContent.append("***********************************\n\n");
    sbFileContent.append("This directory (where this ReadMe.txt file is located) and its subdirectories contain\n");
    sbFileContent.append("PRPC static content files generated for the following Rule Application instance:\n\n");
    sbFileContent.append("Rule Application Name: ").append(aAppName).append("\n");
    sbFileContent.append("Rule Application Version: ").append(aAppVersion).append("\n\n");
    sbFileContent.append("For more details consult PDN and look for KB article entitled : " +
        "\"How to deploy static content to an Edge Server\".");
    
    // The builder's content is taken as a string and encoded as UTF-8 before the entry is opened.
    byte[] buffer = StringBuilderFactory.exchangeForString(sbFileContent).getBytes("UTF-8");
    mArchiveStream.putNextEntry(new ZipEntry("ReadMe.txt"));
    mArchiveStream.write(PRFileUtil.UTF8_BOM);

    mArchiveStream.write(buffer);
    mArchiveStream.closeEntry();
   
  }

  
  /**
   * One file destined for the archive: its instance key and archive path, plus member entries for
   * a bundle, or the image map, image list and checksums for a CSS file. Equality and hashing use
   * the instance key alone.
   */
  private static class EdgeServerEntry
  {
    String  mInstanceKey;
    String  mFileName;
    boolean mIsBundle = false;
    ArrayList<EdgeServerEntry>  mBundleMembers;
    HashMap<String, EdgeServerEntry>    mImageMembers;
    
    ArrayList<String[]>  mCssImagesList;
    String mFileChecksum;
    StringMap mCssImagesChecksums;

    EdgeServerEntry(String aInstanceKey, String aFileName, boolean aIsBundle)
    {
      mInstanceKey = aInstanceKey;
      mFileName = aFileName;
      mIsBundle = aIsBundle;
    }
    
    /**
     * Ignored on non-bundle entries, so only bundles ever gain members; the list is created on the
     * first addition.
     */
    void addBundleMember(EdgeServerEntry entry)
    {
      if (!mIsBundle)
        return;
       
      if (mBundleMembers == null)
      {
        mBundleMembers = new ArrayList<EdgeServerEntry>();      
      }
      mBundleMembers.add(entry);  
    }

    ArrayList<EdgeServerEntry>  getBundleMembers()
    {
      return mBundleMembers;
    }

    void  setCssImagesList(ArrayList<String[]>  aCssImagesList)
    {
      mCssImagesList = aCssImagesList;
    }

    ArrayList getCssImagesList()
    {
      return mCssImagesList;
    }

    
    /**
     * Ignored on bundle entries, which is why CSS rewriting for bundles works through each
     * member's own image map.
     */
    void addImageMember(String key, EdgeServerEntry entry)
    {
      if (mIsBundle)
        return;
      
      if (mImageMembers == null)
      {
        mImageMembers = new HashMap<String, EdgeServerEntry>();
      }
      mImageMembers.put(key, entry);      
    }
    
    /**
     * Returns null both when no image was ever added and when the key is unknown.
     */
    EdgeServerEntry getImageMembers(String key)
    {
      // no image member has been added yet
      if (mImageMembers == null)
        return null;
      return mImageMembers.get(key);
    }
    
    void setCssImagesChecksums(StringMap aCssImagesChecksums)
    {
      mCssImagesChecksums = aCssImagesChecksums;
    }

    StringMap getCssImagesChecksums()
    {
      return mCssImagesChecksums;
    }

    
    String getInstanceKey()
    {
      return mInstanceKey;
    }
    String getFileName()
    {
      return mFileName;
    }
    /**
     * Because only the instance key is compared, two entries with the same key but different paths
     * count as equal; HashSet.add keeps the first one added.
     */
    public boolean equals(Object other)
    {
      return (other != null && other instanceof EdgeServerEntry && mInstanceKey.equals(((EdgeServerEntry)other).getInstanceKey()));
    }
    /**
     * Derived from the instance key alone, matching equals so set lookups stay consistent.
     */
    public int hashCode()
    {
      return 37 + mInstanceKey.hashCode();
    }
    
    public String toString()
    {
      return mInstanceKey + " " + mFileName;
    }
  }
  
  // *******************
  // Implement EngineRunnable in a private inner class
  // *******************
  private void doEdgeServerFilesExtraction(String aAppName, String aAppVersion, EdgeServerExtractImpl aExtract) throws IOException, PRException
  {
    // Runs the extraction on the given instance inside a requestor session through
    // EdgeServerRunner, which rethrows PRException or IOException returned by the session.
    new EdgeServerRunner(aAppName, aAppVersion, aExtract).doExtraction();
  }
  
 /**
  * Printed when arguments cannot be parsed or a required option is empty.
  */
 private static String mUsageMessage = 
      "Usage: com.lanritec.belvarex.staticcontent.StaticContentHelper\n" +
      "  -o <output file>\n" +
      "  [-n <application name>] [-v <appliction version>\n" +
      "where\n"                      +
      "  -o <output file>    \t\tThe output file name\n" +
      "  -n <application name>\tRule Application name\n" +
      "  -v <application version>\tRule Application version\n";
      
  /**
   * Adapts the extraction to EngineRunnable so it can run inside a locked requestor. The
   * constructor checks that the engine is started but only logs a warning if that cannot be
   * verified.
   */
  private static class EdgeServerRunner implements EngineRunnable
  {
      private final EdgeServerExtractImpl mExtract; 
      String mAppName = null;
      String mAppVersion = null;
      
      EdgeServerRunner(String aAppName, String aAppVersion, EdgeServerExtractImpl aExtract)
      {
        if (!PREngineProvider.getDeploy().getParUtils().ensureEngineStarted())
        {
          oLog.warnForced("Unable to verify Engine properly started before Edge Server extraction");
        }
        
        mExtract = aExtract;
        mAppName = aAppName;
        mAppVersion = aAppVersion;
      }
  
      void doExtraction() throws PRException, IOException
      {
        // The session runs this object's run method; run itself returns null, so a PRException or
        // IOException here can only be a value produced by doWithRequestorLocked.
        Object objResult = PREngineProvider.getSession().doWithRequestorLocked("APP", 0, -1L, null, null, null, null, this);
       
        if (objResult != null)
        {
          if (objResult instanceof PRException)
            throw ((PRException)objResult);

          if (objResult instanceof IOException)
            throw ((IOException)objResult);
        }
      }
  
      // Part of the EngineRunnable interface.
      public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2,
                        Object[] aInputs, Map aInfo)
      {
        // remember the current thread so it can be restored afterwards
        PRThread thread = ThreadContainer.get();
        // extractEdgeServerFiles takes its database from ThreadContainer.get(), so the thread in
        // place before the call is saved and put back afterwards whatever the extraction does.
        Object result = null;
        try
        {
          // extract the static content
          mExtract.extractEdgeServerFiles(mAppName, mAppVersion);
        }
        // Always put back our thread in case someone reuses this thread
        finally
        {
          ThreadContainer.put(thread);
        }
        
        return result;
      }
  }
 
  /**
   * Command-line entry: -o, -n and -v are each required and checked in that order, with the usage
   * text logged on any failure. The engine is prepared for the virtual file system before any
   * PRFile is created. The archive is written to an internal file named after the output file and
   * then copied to the requested path. Any exception during extraction is logged and ends the
   * process with status -1.
   */
  public static void main(String[] args)
  {
    String  outFileName = null;
    String sApplicationName = "";
    String sApplicationVersion = "";
    
    // get the parameters out of the command line
    Properties argHash = PREngineProvider.getDeploy().getParUtils().getCommandLineHash(args, "o+n+v");
    
    if (argHash == null)
    {
      oLog.infoForced(mUsageMessage);
      return;
    }
    
    outFileName = argHash.getProperty("o");
    
    
    if (outFileName == null || outFileName.length() == 0)
    {
      oLog.error("ERROR: Output file must be specified");
      oLog.infoForced(mUsageMessage);
      return;
    }

    sApplicationName = argHash.getProperty("n");
    if( sApplicationName == null || sApplicationName.length() == 0){
      oLog.error("ERROR: Rule Application Name must be specified");
      oLog.infoForced(mUsageMessage);
      return;
    }
    
    sApplicationVersion = argHash.getProperty("v");
    if( sApplicationVersion == null || sApplicationVersion.length() == 0){
      oLog.error("ERROR: Rule Application Version must be specified");
      oLog.infoForced(mUsageMessage);
      return;    
    }
    
    /* make sure that the vfs is initialized */
    PREngineProvider.getDeploy().getParUtils().initEngineForVfs();

    File outFile = new File(outFileName);
    // Only the last path component names the internal file; for example /tmp/out/edge.zip gives an
    // internal edge.zip that is later copied back to /tmp/out/edge.zip.
    PRFile outPRFile =  new PRFileInternal(outFile.getName());

    EdgeServerExtractImpl aExtract = null;
    try {
      aExtract = new EdgeServerExtractImpl(outPRFile, null);

      aExtract.doEdgeServerFilesExtraction(sApplicationName, sApplicationVersion, aExtract);
    } catch (Exception e)
    {
      oLog.error("Edge Server Extraction: "+e.getMessage());
      oLog.error("Edge Server Extraction: ",e);
      System.exit(-1);
    } 
    // The copy is attempted only when the internal archive exists; a failed copy is logged
    // together with where the archive can still be found.
    if (outPRFile.exists()) 
    { 
      try 
      {
        PREngineProvider.getDeploy().getParUtils().copyPRFileToFile(outPRFile, outFile); 
      } catch (IOException ioEx)
      {
        oLog.warnForced("Failed to copy file to " + outFile.getAbsolutePath() +".  Use file located in: " +outPRFile.getAbsolutePath() );
        oLog.error("Edge Server Extraction: ",ioEx);
      }
    }
  }
    
}
