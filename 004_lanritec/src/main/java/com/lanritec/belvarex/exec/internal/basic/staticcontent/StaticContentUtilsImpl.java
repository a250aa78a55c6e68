package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser.StateMachineParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements access to the Static Content utilities.
 *
 */
public class StaticContentUtilsImpl implements StaticContentUtilsAPI {

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";

  public static final String VERSION =
    ModuleVersion.register("$Id: StaticContentUtilsImpl.java,v 1.19 2007/04/06 14:00:37 devtwo Exp $");
  private static final LogHelper oLog = new LogHelper(StaticContentUtilsImpl.class);

  /** The resolver that serves, writes and resolves the static content files. */
  private final StaticContentResolverImpl mResolver;

  /** The static content paths (scopes, roots) this node uses. */
  private final StaticContentEnvironment mScopes;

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
   * Builds the utilities on the resolver and the environment that the resolver was built with, so
   * both share one view of the static content paths.
   */
  public StaticContentUtilsImpl(StaticContentResolverImpl aResolver, StaticContentEnvironment aScopes) {
    mResolver = aResolver;
    mScopes = aScopes;
  }

  /** @see com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI#createStaticContentDirectories */
  public void createStaticContentDirectories() {

    // Locking on this instance makes sure the directories are created at most once, even when
    // several threads make the first call together.
    synchronized(this) {
      if(!mIsInitialized) {
        PRFile  prfMkdirs = new PRFile(mScopes.getServiceExportRoot());
        prfMkdirs.mkdirs();

        prfMkdirs = new PRFile(mScopes.getLookupListPath());
        prfMkdirs.mkdirs();


        // The flag is set only after both mkdirs calls return.
        mIsInitialized = true;
      }
    }
  }

  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getResolvedFile */
  public PRFile getResolvedFile(String aRelativePath) throws java.io.IOException {
    
    if (aRelativePath == null) {
      throw new IllegalArgumentException("aRelativePath may not be null");
    }
    
    IPRThread prtHandle = (IPRThread) ThreadContainer.get();
    if (prtHandle == null) {
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }
      
    PRFile  prfResult = null;

    // first, look in the personal ruleset area
    IAuthorization oAuthorization = (IAuthorization) prtHandle.getAuthorization();
    String sPersonalRuleSetHash = oAuthorization.getPersonalRuleSetHash();
    // A requestor without a personal ruleset hash skips the personal area completely.
    if (sPersonalRuleSetHash != null) {
      // Personal files are written under the personal ruleset hash followed by the access group hash.
      prfResult = mResolver.serveFile (aRelativePath,
        mScopes.getPersonalScope(), sPersonalRuleSetHash + '/' + oAuthorization.getHash(1));
    }
      
    if ((prfResult != null) && (prfResult.exists())){
      return prfResult;
    }

    // next, look in the common area
    prfResult = mResolver.serveFile(aRelativePath,
                                       mScopes.getCommonScope(),
                                       oAuthorization.getHash(1));

    if ((prfResult != null) && (prfResult.exists())){
      return prfResult;
    }
      
      // next, look in the global area
      prfResult = mResolver.serveFile(aRelativePath,
            mScopes.getGlobalScope(), null);
      
      if ((prfResult != null) && (prfResult.exists())){
        return prfResult;
      }

      // let the resolver process the request
    HashMap hmRequest = new HashMap();
    hmRequest.put("com.lanritec.web.response.requestor_id", prtHandle.getRequestor().getId());
    hmRequest.put("com.lanritec.web.session.access_group", oAuthorization.getCurrentAccessGroup());
    // The resolver takes the request as {application name, resource, shared, bundle, assembled}:
    // a plain file of no named application, neither shared, bundled nor assembled.
    hmRequest.put("com.lanritec.web.staticcontent.requestedresource", new String[] {null, aRelativePath, "false", "false", "0"});

    HashMap hmResults = mResolver.processRequest(hmRequest, prtHandle);
      
    // An error message from the resolver turns into an IOException, so the resolved path and hash
    // are not read.
    String sErrorMessage = (String) hmResults.get("com.lanritec.web.response.force_error_message");
    if (sErrorMessage != null) {
      throw new java.io.IOException(sErrorMessage);
    }
    
    String sResolvedHash = (String) hmResults.get("com.lanritec.web.staticcontent.resolvedhash");
    String sResolvedPath = (String) hmResults.get("com.lanritec.web.staticcontent.resolvedpath");

    // Whatever got resolved is our file.
    prfResult = mResolver.serveFile(aRelativePath,sResolvedPath, sResolvedHash);
    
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

    IPRThread prtHandle = (IPRThread) ThreadContainer.get();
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

    // Override 0: JavaScript is shrunk as the node and thread settings say; no secondary URLs.
    mResolver.writeFile(prtHandle,
                                    aDefinition,
                                    sWriteURL,
                                    hmResultMap, 0, null);

    // if it is enabled, also write it without the applicationName in the URL
    if (mResolver.isHomeRequired() == false) {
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

      mResolver.writeFile(prtHandle,
                                      aDefinition,
                                      sWriteURLWithoutApplication,
                                      hmResultMap, 0, null);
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

    IPRThread prtHandle = (IPRThread) ThreadContainer.get();
    if (prtHandle == null) {
      throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
    }

    StringBuffer sbURL = StringBufferFactory.acquire();

    String sPath = null;
    String sHash = null;
    // Rules in the requestor's personal ruleset are removed from the personal area under its hash.
    // All other rules are removed from the common area under getHash(1).
    IAuthorization oAuthorization = (IAuthorization) prtHandle.getAuthorization();
    if (aDefinition.getString("pyRuleSet").equals(oAuthorization.getPersonalRuleSetName())) {
      sPath = mScopes.getPersonalScope();
      // The resolver writes personal files under the personal ruleset hash followed by the
      // access group hash.
      sHash = oAuthorization.getPersonalRuleSetHash() + '/' + oAuthorization.getHash(1);
    }
    else {
      sPath = mScopes.getCommonScope();
      sHash = oAuthorization.getHash(1);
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

    if (mResolver.isHomeRequired() == false) {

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
    if (mResolver.isCaseEnforced() == false) {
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
                                                    mScopes.getRootStorePath(),
                                                    sURL));
    prfEntry.delete();

    if (sURLWithoutApplicationName != null) {
      prfEntry = new PRFile(StringUtils.concat(0,
                                               mScopes.getRootStorePath(),
                                               sURLWithoutApplicationName));
      prfEntry.delete();
    }
  }
  /** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteAllInstances */
  public void deleteAllInstances(ClipboardPage aDefinition)
    throws java.io.IOException {

    String sFileName = aDefinition.getString("pyFileName") + "." + aDefinition.getString("pyFileType");
    
    // Names are lowercased to match how content is stored when case is not enforced.
    if (mResolver.isCaseEnforced() == false) {
      sFileName = sFileName.toLowerCase();
    }
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("Finding all files which match \"" + sFileName + "\"");
    }

    // The tree is walked breadth-first with a work list instead of recursion. Every regular file
    // under StaticContent whose name matches exactly is deleted, whatever its area or application.
    ArrayList   alPlacesToCheck = new ArrayList();

    PRFile prfSCRoot = new PRFile (mScopes.getRootStorePath());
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
    if (mResolver.isCaseEnforced() == false) {
      workingSetOfNames = new HashSet();
      for(Iterator i=aFileNamesToDelete.iterator(); i.hasNext(); ) {
        workingSetOfNames.add(StringUtils.toLowerCase(null, (String)(i.next())));
      }
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Finding all files in this list: " + workingSetOfNames);
    }
    ArrayList   alPlacesToCheck = new ArrayList();
    PRFile prfSCRoot = new PRFile (mScopes.getRootStorePath());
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

    return mResolver.isServerGZIPEnabled();
  }

    /**
     * @see com.lanritec.belvarex.priv.web.StaticContentUtils#isServerZIPEnabled()
     */
    public boolean isServerZIPEnabled() {

      return mResolver.isServerZIPEnabled();
    }
  
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getLookupListRoot()
	 */
	public String getLookupListRoot() {

        return mScopes.getLookupListPath();
	}
  
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getWebAccessibleFile(String)
	 */
	public PRFile getWebAccessibleFile(String aRelativePath) {

		// The relative path is resolved under the global store path.
		return getWebAccessibleFile(aRelativePath, mScopes.getGlobalStorePath());
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getServiceExportRoot()
	 */
	public String getServiceExportRoot() {

		return mScopes.getServiceExportRoot();
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#delete */
	public boolean delete() {

		return PREngineProvider.getExec().getOSFileUtils().deleteDirectory(new PRFile(mScopes.getRootStorePathNoSlash()), true);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteLookupListCache */
	public boolean deleteLookupListCache() {

		return PREngineProvider.getExec().getOSFileUtils().deleteDirectory(new PRFile(mScopes.getLookupListPath()), true);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getWebAccessibleFile(String, String) */
	public PRFile getWebAccessibleFile(String aRelativePath, String aWebResourcesRoot) {

		return new PRFile(new PRFile(aWebResourcesRoot), aRelativePath);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getServiceExportPath */
	public String getServiceExportPath() {

		return mScopes.getServiceExportPath();
	}

	/**
	 * Deletes the files of the static content store whose last change is older than the
	 * resolver's minimum pruning age (in days); directories are kept.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#pruneStaticContentStore
	 */
	@Deprecated
	public boolean pruneStaticContentStore() {

		long lOldest = System.currentTimeMillis() - mResolver.getMinPruningAge() * 24L * 60L * 60L * 1000L;
		boolean bAllDeleted = true;
		ArrayList   alPlacesToCheck = new ArrayList();
		alPlacesToCheck.add(new PRFile (mScopes.getRootStorePath()));
		while(alPlacesToCheck.size() != 0) {
			PRFile prfEntry = (PRFile) alPlacesToCheck.remove(0);
			PRFile[] prfContents = prfEntry.listFiles();
			if (prfContents != null) {
				for (int i = 0; i < prfContents.length; i++) {
					if (prfContents[i].isDirectory()) {
						alPlacesToCheck.add(prfContents[i]);
					}
					else if (prfContents[i].lastModified() < lOldest) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Pruning: " + prfContents[i].getAbsolutePath());
						}
						bAllDeleted &= prfContents[i].delete();
					}
				}
			}
		}
		return bAllDeleted;
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#deleteStaticContentCache */
	public boolean deleteStaticContentCache() {

		boolean bDeleted = delete();
		if (bDeleted) {
			mResolver.mStatistics.mEntireCacheDeletionsCount++;
		}
		return bDeleted;
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#setShrinkJavaScriptEnabled */
	public void setShrinkJavaScriptEnabled(boolean isEnabled) {

		currentThread().setShrinkJavaScriptEnabled(isEnabled);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#isShrinkJavaScriptEnabled */
	public boolean isShrinkJavaScriptEnabled() {

		return currentThread().isShrinkJavaScriptEnabled();
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#isNodeShrinkJavaScriptEnabled */
	public boolean isNodeShrinkJavaScriptEnabled() {

		return mResolver.isNodeShrinkJavaScriptEnabled();
	}

	/**
	 * Turns relative paths in static tags on for the thread and marks the current stack frame, so
	 * that the frame turns them off again (endEnforceRelativePathInStaticTag) when it is popped.
	 * A second request while it is on changes nothing.
	 */
	public void enforceRelativePathInStaticTag() {

		IPRThread prtHandle = currentThread();
		if (!prtHandle.getExecThreadState().getEnforceRelativePathInStaticTag()) {
			prtHandle.getExecThreadState().setEnforceRelativePathInStaticTag(true);
			((IPRStackFrame) prtHandle.getPublicAPI().getStackFrame()).setFlag(IPRStackFrame.USER_FORCE_RELATIVEPATH_IN_STATICTAG, true);
		}
	}

	/** @see com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI#endEnforceRelativePathInStaticTag */
	public void endEnforceRelativePathInStaticTag(IPRStackFrame aStackFrame) {

		IPRThread prtHandle = (IPRThread) aStackFrame.getThread();
		if (prtHandle.getExecThreadState().getEnforceRelativePathInStaticTag()) {
			prtHandle.getExecThreadState().setEnforceRelativePathInStaticTag(false);
		}
		aStackFrame.setFlag(IPRStackFrame.USER_FORCE_RELATIVEPATH_IN_STATICTAG, false);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#parseAndCompressCSS */
	public String parseAndCompressCSS(StringBuffer psContent, Set psImages) {

		return CSSUtils.parseAndCompress(psContent, psImages);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getCSSParser */
	public ICSSParser getCSSParser() {

		// A new parser per call: a parser accumulates the content it is given.
		return new StateMachineParser();
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#computeRuleFileChecksum */
	public String computeRuleFileChecksum(StringMap psRuleFile) {

		// The checksum covers the file's source, as the rule file instance holds it.
		String sSource = psRuleFile.getString("pyFileSource");
		return computeChecksum(sSource == null ? "" : sSource);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#computeChecksum(String) */
	public String computeChecksum(String aContent) {

		return computeChecksum(aContent.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 digest of the bytes, as lower case hex. */
	public String computeChecksum(byte[] aBytes) {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 digest is not available", e);
		}
		byte[] digest = md.digest(aBytes);
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#getAssembledFile */
	public ClipboardPage getAssembledFile(PegaDatabase database, String rulesetList, String assetType, String asset) {

		return mResolver.getAssembledFile(database, rulesetList, assetType, asset);
	}

	private static IPRThread currentThread() {
		IPRThread prtHandle = (IPRThread) ThreadContainer.get();
		if (prtHandle == null) {
			throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
		}
		return prtHandle;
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
