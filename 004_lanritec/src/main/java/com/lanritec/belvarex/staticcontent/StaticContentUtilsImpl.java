package com.lanritec.belvarex.staticcontent;

import com.lanritec.belvarex.authorization.ContextMap;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.OSFileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements access to the Static Content utilities.
 *
 */
public class StaticContentUtilsImpl implements StaticContentUtils {

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

  public static final String VERSION =
    ModuleVersion.register("$Id: StaticContentUtilsImpl.java,v 1.19 2007/04/06 14:00:37 devtwo Exp $");
  private static final LogHelper oLog = new LogHelper(StaticContentUtilsImpl.class);

  /** This Utilities singleton. */
  private static final StaticContentUtilsImpl oInstance = new StaticContentUtilsImpl();

  /** Indicates whether the underlying resources for the service have been created. */
  private boolean mIsInitialized = false;

  /**
   * Resolver path for the default resources distributed with BelvaRex.
   */
  public static final String DEFAULT_PATH = "file://default:/";

  /**
   * Resolver path for the global content.
   */
  public static final String GLOBAL_STORE_PATH = "file://web:/StaticContent/global/";

  /**
   * Root for exported service APIs
   */
  public static final String SERVICE_EXPORT_PATH = GLOBAL_STORE_PATH + "ServiceExport/";

  /**
   * Root for the Lookup List cache.
   */
  public static final String LOOKUPLIST_PATH = "file://llc:/LLC/";

  /**
   * Returns the the singleton instance of this class.
   * @return This utility's singleton.
   */
  public static StaticContentUtilsImpl getInstance() {

    // Locking on the singleton makes sure the directories are created at most once, even when
    // several threads make the first call together.
    synchronized(oInstance) {
      if(!oInstance.mIsInitialized) {
        PRFile  prfMkdirs = new PRFile(SERVICE_EXPORT_PATH);
        prfMkdirs.mkdirs();

        prfMkdirs = new PRFile(LOOKUPLIST_PATH);
        prfMkdirs.mkdirs();


        // The flag is set only after both mkdirs calls return.
        oInstance.mIsInitialized = true;
      }
    }

    return oInstance;
  }

  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getResolvedFile */
  public PRFile getResolvedFile(String aRelativePath) throws java.io.IOException {
    
    if (aRelativePath == null) {
      throw new IllegalArgumentException("aRelativePath may not be null");
    }
    
    PRThread prtHandle = ThreadContainer.get();
    if (prtHandle == null) {
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }
      
    PRFile  prfResult = null;

    // first, look in the personal ruleset area
    String sPersonalRuleSetHash = ((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getPersonalRuleSetHash();
    // A requestor without a personal ruleset hash skips the personal area completely.
    if (sPersonalRuleSetHash != null) {
      prfResult = StaticContentResolver.serveFile (aRelativePath,
        "personal", sPersonalRuleSetHash);
    }
      
    if ((prfResult != null) && (prfResult.exists())){
      return prfResult;
    }

    // next, look in the common area
    prfResult = StaticContentResolver.serveFile(aRelativePath,
                                       "common",
                                       ((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getHash(1));

    if ((prfResult != null) && (prfResult.exists())){
      return prfResult;
    }
      
      // next, look in the global area
      prfResult = StaticContentResolver.serveFile(aRelativePath,
            "global", null);
      
      if ((prfResult != null) && (prfResult.exists())){
        return prfResult;
      }

      // let the resolver process the request
    HashMap hmRequest = new HashMap();
    hmRequest.put("com.lanritec.web.response.requestor_id", prtHandle.getRequestor().getId());
    hmRequest.put("com.lanritec.web.session.access_group", ContextMap.getString(((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getCurrentAccessGroup()));
    hmRequest.put("com.lanritec.web.staticcontent.requestedresource", aRelativePath);

    HashMap hmResults = StaticContentResolver.processRequest(hmRequest);
      
    // An error message from the resolver turns into an IOException, so the resolved path and hash
    // are not read.
    String sErrorMessage = (String) hmResults.get("com.lanritec.web.response.force_error_message");
    if (sErrorMessage != null) {
      throw new java.io.IOException(sErrorMessage);
    }
    
    String sResolvedHash = (String) hmResults.get("com.lanritec.web.staticcontent.resolvedhash");
    String sResolvedPath = (String) hmResults.get("com.lanritec.web.staticcontent.resolvedpath");

    // Whatever got resolved is our file.
    prfResult = StaticContentResolver.serveFile(aRelativePath,sResolvedPath, sResolvedHash);
    
      // Null means the file was not found anywhere. It does not mean an error.
      if ((prfResult != null) && (prfResult.exists())) {
      return prfResult;
    }

    // didn't find it!!
    return null;
  }

  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#writeInstance */
  public void writeInstance(ClipboardPage aDefinition)
    throws java.io.IOException {

    if (aDefinition == null) {
      throw new IllegalArgumentException("aDefinition may not be null");
    }

    PRThread prtHandle = ThreadContainer.get();
    if (prtHandle == null) {
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }

    HashMap hmResultMap = new HashMap();

    // Write the file out to "SC" using the applicationName in the URL
    StringBuffer sbURL = StringBufferFactory.acquire();
    // The main copy is written under the application name, for example MyApp/scripts/util.js.
    sbURL.append(aDefinition.getString("pyApplicationName")).append('/');

    if (aDefinition.getIfPresent("pyRelativePath") != null) {
      sbURL.append(aDefinition.getString("pyRelativePath"));
      // A relative path may or may not end in '/'. The slash is added only when missing, which
      // avoids "scripts//util.js".
      if (sbURL.charAt(sbURL.length()-1) != '/') {
        sbURL.append('/');
      }
    }
    sbURL.append(aDefinition.getString("pyFileName"));
    sbURL.append('.');
    sbURL.append(aDefinition.getString("pyFileType"));

    if (oLog.isDebugEnabled()) {
      oLog.debug("Writing: " +sbURL.toString());
    }

    String sWriteURL = StringBufferFactory.exchangeForString(sbURL);
    // The check runs before anything is written, so a path with ".." fails without creating any
    // file.
    checkRelativePath(sWriteURL);

    StaticContentResolver.writeFile((PRRequestorImpl)prtHandle.getRequestor(),
                                    aDefinition,
                                    sWriteURL,
                                    hmResultMap);

    // if it is enabled, also write it without the applicationName in the URL
    if (StaticContentResolver.isHomeRequired() == false) {
      StringBuffer sbURLWithoutApplication = StringBufferFactory.acquire();

      String relPath = aDefinition.getStringIfPresent("pyRelativePath");
      // An empty relative path is skipped here, so the URL never starts with '/'.
      if(relPath != null && relPath.length() > 0) {
        
        sbURLWithoutApplication.append(relPath);
        
        if(sbURLWithoutApplication.charAt(sbURLWithoutApplication.length()-1)!= '/') {
          sbURLWithoutApplication.append('/');
        }
      }
      sbURLWithoutApplication.append(aDefinition.getString("pyFileName"));
      sbURLWithoutApplication.append('.');
      sbURLWithoutApplication.append(aDefinition.getString("pyFileType"));

      if (oLog.isDebugEnabled()) {
        oLog.debug("Writing: " +sbURLWithoutApplication.toString());
      }

      String sWriteURLWithoutApplication = StringBufferFactory.exchangeForString(sbURLWithoutApplication);
      checkRelativePath(sWriteURLWithoutApplication);

      StaticContentResolver.writeFile((PRRequestorImpl)prtHandle.getRequestor(),
                                      aDefinition,
                                      sWriteURLWithoutApplication,
                                      hmResultMap);
    }

    // Errors are checked only after both writes. One error status from either write makes the
    // whole call fail, using the stored error message.
    if (hmResultMap.get("com.lanritec.web.response.force_error_http_status") != null) {
      throw new IOException((String)hmResultMap.get("com.lanritec.web.response.force_error_message")) ;
    }
  }

  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteInstance */
  public void deleteInstance(ClipboardPage aDefinition)
    throws java.io.IOException {

    if (aDefinition == null) {
      throw new IllegalArgumentException("aDefinition may not be null");
    }

    PRThread prtHandle = ThreadContainer.get();
    if (prtHandle == null) {
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }

    StringBuffer sbURL = StringBufferFactory.acquire();

    String sPath = null;
    String sHash = null;
    // Rules in the requestor's personal ruleset are removed from the personal area under its hash.
    // All other rules are removed from the common area under getHash(1).
    if (aDefinition.getString("pyRuleSet").equals(((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getPersonalRuleSetName())) {
      sPath = "personal";
      sHash = ((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getPersonalRuleSetHash();
    }
    else {
      sPath = "common";
      sHash = ((PRRequestorImpl)prtHandle.getRequestor()).getAuthorization().getHash(1);
    }
    sbURL.append(sPath).append('/').append(sHash).append('/');

    sbURL.append(aDefinition.getString("pyApplicationName")).append('/');

    if (aDefinition.getIfPresent("pyRelativePath") != null) {
      sbURL.append(aDefinition.getString("pyRelativePath"));
      if (sbURL.charAt(sbURL.length()-1) != '/') {
        sbURL.append('/');
      }
    }
    // Each path is laid out as area/hash/application/relative path/name.type, for example
    // common/ab12/MyApp/images/logo.gif, where "ab12" is the hash.
    sbURL.append(aDefinition.getString("pyFileName"));
    sbURL.append('.');
    sbURL.append(aDefinition.getString("pyFileType"));

    String sURL = StringBufferFactory.exchangeForString(sbURL);
    String sURLWithoutApplicationName = null;

    if (StaticContentResolver.isHomeRequired() == false) {

      // This second path drops only the application segment, for example
      // common/ab12/images/logo.gif. It must match the copy that writeInstance writes when home is
      // not required.
      sbURL = StringBufferFactory.acquire(256);

      sbURL.append(sPath).append('/').append(sHash).append('/');

      if (aDefinition.getIfPresent("pyRelativePath") != null) {
        sbURL.append(aDefinition.getString("pyRelativePath"));
        if (sbURL.charAt(sbURL.length()-1) != '/') {
          sbURL.append('/');
        }
      }
      sbURL.append(aDefinition.getString("pyFileName"));
      sbURL.append('.');
      sbURL.append(aDefinition.getString("pyFileType"));

      sURLWithoutApplicationName = StringBufferFactory.exchangeForString(sbURL);
    }

    // Both paths are lowercased after they are built, because that is how they are stored when
    // case is not enforced. The check after this sees the same strings that get deleted.
    if (StaticContentResolver.isCaseEnforced() == false) {
      sURL = StringUtils.toLowerCase(null, sURL);
      if (sURLWithoutApplicationName != null) {
        sURLWithoutApplicationName = StringUtils.toLowerCase(null, sURLWithoutApplicationName);
      }
    }

    // Each built path is checked, so no ".." segment can reach a location above the StaticContent
    // root.
    checkRelativePath(sURL);
    if (sURLWithoutApplicationName != null) {
      checkRelativePath(sURLWithoutApplicationName);
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Deleting: " + sURL);
      if (sURLWithoutApplicationName != null) {
        oLog.debug("Deleting: " + sURLWithoutApplicationName);
      }
    }

    // The area and hash are already part of sURL, so the file sits at StaticContent/area/hash/....
    PRFile prfEntry = new PRFile(StringUtils.concat(0,
                                                    "file://web:StaticContent/",
                                                    sURL));
    prfEntry.delete();

    if (sURLWithoutApplicationName != null) {
      prfEntry = new PRFile(StringUtils.concat(0,
                                               "file://web:StaticContent/",
                                               sURLWithoutApplicationName));
      prfEntry.delete();
    }
  }
  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteAllInstances */
  public void deleteAllInstances(ClipboardPage aDefinition)
    throws java.io.IOException {

    String sFileName = aDefinition.getString("pyFileName") + "." + aDefinition.getString("pyFileType");
    
    // Names are lowercased to match how content is stored when case is not enforced.
    if (StaticContentResolver.isCaseEnforced() == false) {
      sFileName = sFileName.toLowerCase();
    }
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("Finding all files which match \"" + sFileName + "\"");
    }

    // The tree is walked breadth-first with a work list instead of recursion. Every regular file
    // under StaticContent whose name matches exactly is deleted, whatever its area or application.
    ArrayList   alPlacesToCheck = new ArrayList();

    PRFile prfSCRoot = new PRFile ("file://web:/StaticContent/");
    alPlacesToCheck.add(prfSCRoot);
    while(alPlacesToCheck.size() != 0) {
      PRFile prfEntry = (PRFile) alPlacesToCheck.remove(0);
      PRFile[] prfContents = prfEntry.listFiles();
      // A null listing is skipped, so a missing or unreadable directory ends that branch without
      // an error.
      if (prfContents != null) {
        for (int i = 0; i < prfContents.length; i++) {
          if (prfContents[i].isDirectory()) {
            alPlacesToCheck.add(prfContents[i]);
          }
          else {
            if (prfContents[i].getName().equals(sFileName)) {
              if (oLog.isDebugEnabled()) {
                oLog.debug("Deleting: " + prfContents[i].getAbsolutePath());
              }
              prfContents[i].delete();
            }
          }
        }
      }
    }
  }

  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteAllInstances */
  public void deleteAllInstances(Set aFileNamesToDelete) {

    // An empty set returns right away, which avoids walking the whole StaticContent tree.
    if (aFileNamesToDelete.size() == 0) {
      return;
    }

    // If SC is not case-sensitive, let's modify the list of objects to be deleted so each string
    // is lowercase.
    Set workingSetOfNames = aFileNamesToDelete;

    // A lowercased copy is built, so the caller's set is never changed.
    if (StaticContentResolver.isCaseEnforced() == false) {
      workingSetOfNames = new HashSet();
      for(Iterator i=aFileNamesToDelete.iterator(); i.hasNext(); ) {
        workingSetOfNames.add(StringUtils.toLowerCase(null, (String)(i.next())));
      }
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Finding all files in this list: " + workingSetOfNames);
    }
    ArrayList   alPlacesToCheck = new ArrayList();
    PRFile prfSCRoot = new PRFile ("file://web:/StaticContent/");
    alPlacesToCheck.add(prfSCRoot);
    while(alPlacesToCheck.size() != 0) {
      PRFile prfEntry = (PRFile) alPlacesToCheck.remove(0);
      PRFile[] prfContents = prfEntry.listFiles();
      if (prfContents != null) {
        for (int i = 0; i < prfContents.length; i++) {
          if (prfContents[i].isDirectory()) {
            alPlacesToCheck.add(prfContents[i]);
          }
          else {
            if (workingSetOfNames.contains(prfContents[i].getName())) {
              if (oLog.isDebugEnabled()) {
                oLog.debug("Deleting: " + prfContents[i].getAbsolutePath());
              }
              prfContents[i].delete();
            }
          }
        }
      }
    }
  }


  /**
   * @see com.lanritec.belvarex.priv.web.StaticContentUtils#isServerGZIPEnabled()
   */
  public boolean isServerGZIPEnabled() {

    return StaticContentResolver.isServerGZIPEnabled();
  }

    /**
     * @see com.lanritec.belvarex.priv.web.StaticContentUtils#isServerZIPEnabled()
     */
    public boolean isServerZIPEnabled() {

      return StaticContentResolver.isServerZIPEnabled();
    }
  
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getLookupListRoot()
	 */
	public String getLookupListRoot() {

        return LOOKUPLIST_PATH;
	}
  
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getWebAccessibleFile(String)
	 */
	public PRFile getWebAccessibleFile(String aRelativePath) {

		// The relative path is resolved under the global store path.
		return new PRFile(new PRFile(GLOBAL_STORE_PATH), aRelativePath);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getServiceExportRoot()
	 */
	public String getServiceExportRoot() {

		return SERVICE_EXPORT_PATH;
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#delete */
	public boolean delete() {

		return OSFileUtils.deleteDirectory(new PRFile("file://web:/StaticContent"), true);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteLookupListCache */
	public boolean deleteLookupListCache() {

		return OSFileUtils.deleteDirectory(new PRFile(LOOKUPLIST_PATH), true);
	}

	/**
	 * Ensures a static content path does not step above its base folder.
	 * @param aPath the relative path to check
	 * @throws IOException if the path contains a parent directory segment
	 */
	private static void checkRelativePath(String aPath) throws IOException {
		// The path is split on both '/' and '\', so "a\..\b" is rejected just like "a/../b".
		// Segments are trimmed, so " .. " is rejected too.
		String[] segments = aPath.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++) {
			if ("..".equals(segments[i].trim())) {
				throw new IOException("Invalid static content path: " + aPath);
			}
		}
	}
}
