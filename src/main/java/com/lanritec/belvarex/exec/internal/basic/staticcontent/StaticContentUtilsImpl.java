package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.staticcontent.AssembledFileNameList;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser.StateMachineParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

  /** Names ("name.type") of the static content files that pulse messages reported changed. */
  private final Set mPulseFileNames = new HashSet();

  /** The assembled-file registry: the names of the assembled files per application, base name and type. */
  private final ConcurrentMostRecentlyUsedMap<AssembledFileKey, AssembledFileNames> mAssembledFileNames =
    new ConcurrentMostRecentlyUsedMap<AssembledFileKey, AssembledFileNames>("AssembledFileNames", 512, oLog);

  /** A url(...) reference of a CSS source; group 2 is the reference without its quotes. */
  private static final Pattern CSS_URL_PATTERN = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)", Pattern.CASE_INSENSITIVE);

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
              if (prfContents[i].delete()) {
                mResolver.mStatistics.mFilesDeletedCount++;
              }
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

		IPRThread prtHandle = aStackFrame.getThread();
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

	/**
	 * Resolves a bundle (Rule-File-Bundle) through the resolver, which writes it under the shared
	 * scope; sBundleRoot is the directory between that scope and the bundle file. The resolver names
	 * a JavaScript bundle on disk with the "_shrk" or "_orig" marker, as shrinking is on or off.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getResolvedBundle
	 */
	public PRFile getResolvedBundle(String sFile, String sBundleRoot) throws IOException {

		if (sFile == null) {
			throw new IllegalArgumentException("sFile may not be null");
		}

		IPRThread prtHandle = currentThread();
		IAuthorization oAuthorization = (IAuthorization) prtHandle.getAuthorization();

		HashMap hmRequest = new HashMap();
		hmRequest.put("com.lanritec.web.response.requestor_id", prtHandle.getRequestor().getId());
		hmRequest.put("com.lanritec.web.session.access_group", oAuthorization.getCurrentAccessGroup());
		// {application name, resource, shared, bundle, assembled}: a bundle of no named application.
		hmRequest.put("com.lanritec.web.staticcontent.requestedresource", new String[] {null, sFile, "false", "true", "0"});

		HashMap hmResults = mResolver.processRequest(hmRequest, prtHandle);

		String sErrorMessage = (String) hmResults.get("com.lanritec.web.response.force_error_message");
		if (sErrorMessage != null) {
			throw new IOException(sErrorMessage);
		}

		String sWrittenName = (String) hmResults.get("com.lanritec.web.staticcontent.requestedresource");
		String sResolvedPath = (String) hmResults.get("com.lanritec.web.staticcontent.resolvedpath");
		if (StringUtils.toLowerCase(null, sWrittenName).endsWith(".js")) {
			sWrittenName += (isNodeShrinkJavaScriptEnabled() && isShrinkJavaScriptEnabled()) ? "_shrk" : "_orig";
		}

		PRFile prfResult = mResolver.serveFile(sWrittenName, sResolvedPath, sBundleRoot);
		return prfResult.exists() ? prfResult : null;
	}

	/**
	 * Compiles inputName with the Closure Compiler (the compiler this node carries for JavaScript)
	 * into outputName.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#compileJavaScript
	 */
	public int compileJavaScript(String inputName, String outputName, String[] args) {

		return compactJavaScript(inputName, outputName, args, "UTF-8");
	}

	/**
	 * Shrinks inputName into outputName; the shrunk source is the compact source the resolver
	 * serves (pyFileSourceCompact), so this is the same compaction.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#shrinkJavaScript
	 */
	public int shrinkJavaScript(String inputName, String outputName, String[] args) {

		return compactJavaScript(inputName, outputName, args, "UTF-8");
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#compactJavaScript(String, String, String[]) */
	public int compactJavaScript(String inputName, String outputName, String[] args) {

		return compactJavaScript(inputName, outputName, args, "UTF-8");
	}

	/**
	 * Reads inputName in the encoding, compacts it through the Closure Compiler wrapper's
	 * compressor API (which takes no command line options, so args are not read) and writes the
	 * result to outputName. Returns the wrapper's exit code: 0 OK, 1 warnings, -1 errors or an
	 * unreadable or unwritable file; nothing is written on -1.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#compactJavaScript(String, String, String[], String)
	 */
	public int compactJavaScript(String inputName, String outputName, String[] args, String encoding) {

		String sSource;
		try {
			sSource = readFile(new PRFile(inputName), encoding);
		}
		catch (IOException e) {
			oLog.error("Cannot read JavaScript file " + inputName, e);
			return -1;
		}

		String[] reporter = new String[2];
		int nResult = new Pega7ClosureCompilerWrapper().runCompressorYUIapi(sSource, inputName, reporter);
		if (reporter[0] != null) {
			oLog.warn("Compacting " + inputName + ": " + reporter[0]);
		}
		if (nResult == -1) {
			return nResult;
		}

		try {
			PROutputStream out = new PROutputStream(new PRFile(outputName));
			try {
				out.write(reporter[1].getBytes(encoding));
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			oLog.error("Cannot write JavaScript file " + outputName, e);
			return -1;
		}
		return nResult;
	}

	/**
	 * Compacts the sources together (externFiles carry their names, one per source) and returns
	 * the compacted code, or null when any source has errors.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#compactJavaScriptAdvanced
	 */
	public String compactJavaScriptAdvanced(List<String> sourceFiles, List<String> externFiles, List<String> commandLineOptions) {

		return new Pega7ClosureCompilerWrapper().runCompressor(sourceFiles, externFiles);
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#onValidate(ClipboardPage) */
	public void onValidate(ClipboardPage pPage) {

		onValidate(pPage, false);
	}

	/**
	 * Prepares a static content rule for serving: a CSS text file gets its embedded images
	 * (validated unless the rule is being loaded), a JavaScript text file its compact source
	 * (pyFileSourceCompact, empty when it does not compile, so the full source is served), and
	 * every file its checksum (pyFileChecksum), which the file conclusions read.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#onValidate(ClipboardPage, boolean)
	 */
	public void onValidate(ClipboardPage pPage, boolean isLoadRule) {

		if ("Rule-File-Text".equals(pPage.getString("pxObjClass"))) {
			String sFileType = StringUtils.toLowerCase(null, pPage.getString("pyFileType"));
			if ("css".equals(sFileType)) {
				extractCssImages(pPage, !isLoadRule);
			}
			else if ("js".equals(sFileType)) {
				String[] reporter = new String[2];
				String sName = pPage.getString("pyFileName") + ".js";
				int nResult = new Pega7ClosureCompilerWrapper().runCompressorYUIapi(pPage.getString("pyFileSource"), sName, reporter);
				pPage.putString("pyFileSourceCompact", (nResult == -1) ? "" : reporter[1]);
				if (nResult == -1 && !isLoadRule) {
					pPage.addMessage("JavaScript cannot be compacted: " + reporter[0]);
				}
			}
		}
		pPage.putString("pyFileChecksum", computeRuleFileChecksum(pPage));
	}

	/**
	 * The rule goes back from the personal ruleset: its file leaves the personal area.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#onPreCheckIn
	 */
	public void onPreCheckIn(ClipboardPage pPage) {

		try {
			deleteInstance(pPage);
		}
		catch (IOException e) {
			oLog.error("Cannot remove the checked out static content file of " + pPage.getString("pzInsKey"), e);
		}
	}

	/**
	 * The rule is checked out to the personal ruleset: its file is written where the requestor
	 * resolves it.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#onPostCheckOut
	 */
	public void onPostCheckOut(ClipboardPage pPage) {

		try {
			writeInstance(pPage);
		}
		catch (IOException e) {
			oLog.error("Cannot write the checked out static content file of " + pPage.getString("pzInsKey"), e);
		}
	}

	/**
	 * The checked out copy is discarded: its file leaves the personal area.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#onCleanUp
	 */
	public void onCleanUp(ClipboardPage pPage) {

		try {
			deleteInstance(pPage);
		}
		catch (IOException e) {
			oLog.error("Cannot remove the checked out static content file of " + pPage.getString("pzInsKey"), e);
		}
	}

	/**
	 * Notes a change another node announced. A static content rule file's key reads
	 * "CLASS APPLICATION NAME!TYPE #..."; its file name is kept until performPulseChanges deletes
	 * the copies. An assembled file change empties the assembled-file registry, as its key does
	 * not name the registry entry.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#notePulseMessage
	 */
	public void notePulseMessage(String aMsgPurpose, String aMsgKey, String aMsgText) {

		if (aMsgPurpose == null || aMsgKey == null) {
			return;
		}
		if ("System-Static-Content".equals(aMsgPurpose)) {
			dropAssembledFileNames(null);
			return;
		}
		if (isStaticContentClass(aMsgPurpose)) {
			String[] sKeyParts = aMsgKey.trim().split(" ");
			if (sKeyParts.length >= 3) {
				synchronized (mPulseFileNames) {
					mPulseFileNames.add(sKeyParts[2].replace('!', '.'));
				}
			}
		}
	}

	/**
	 * Deletes, in one walk of the store, the copies of the files that pulse messages named since
	 * the last call.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#performPulseChanges
	 */
	public void performPulseChanges() {

		Set sFileNames;
		synchronized (mPulseFileNames) {
			if (mPulseFileNames.isEmpty()) {
				return;
			}
			sFileNames = new HashSet(mPulseFileNames);
			mPulseFileNames.clear();
		}
		long lStart = System.currentTimeMillis();
		mResolver.mStatistics.mRulesChangedCount += sFileNames.size();
		deleteAllInstances(sFileNames);
		mResolver.mStatistics.mRuleInvalidationTotalElapsedMS += System.currentTimeMillis() - lStart;
	}

	/**
	 * An instance was saved or deleted on this node: a static content rule file's copies leave the
	 * store, so the next request writes the new version; an assembled file's registry entry is
	 * dropped. Other classes are not static content.
	 * @see com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI#noteChange
	 */
	public void noteChange(ClipboardPage oPage) {

		String sClass = oPage.getString("pxObjClass");
		if ("System-Static-Content".equals(sClass)) {
			dropAssembledFileNames(new AssembledFileKey(oPage.getString("pyApplicationName"),
				oPage.getString("pyBaseFileName"), oPage.getString("pyFileType")));
			return;
		}
		if (!isStaticContentClass(sClass)) {
			return;
		}
		long lStart = System.currentTimeMillis();
		mResolver.mStatistics.mRulesChangedCount++;
		Set sFileNames = new HashSet();
		sFileNames.add(oPage.getString("pyFileName") + "." + oPage.getString("pyFileType"));
		deleteAllInstances(sFileNames);
		mResolver.mStatistics.mRuleInvalidationTotalElapsedMS += System.currentTimeMillis() - lStart;
	}

	/** @see com.lanritec.belvarex.priv.web.StaticContentUtils#extractCssImages(ClipboardPage) */
	public void extractCssImages(ClipboardPage aPage) {

		extractCssImages(aPage, true);
	}

	/**
	 * Lists the files the CSS source references through url(...) in pyCssEmbeddedImages, one entry
	 * per file: {full file name, application name, file name, file type, reference as written}.
	 * References with a scheme or an absolute path and imported CSS are no static content files.
	 * A reference is relative to the CSS file's application and relative path; the first segment
	 * of the resolved path is the image's application. With bValidateImages an image that no
	 * Rule-File-Binary of the requestor's rulesets holds adds a message to the page.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#extractCssImages(ClipboardPage, boolean)
	 */
	public void extractCssImages(ClipboardPage aPage, boolean bValidateImages) {

		String sCssApplication = aPage.getString("pyApplicationName");
		String sCssRelativePath = aPage.getStringIfPresent("pyRelativePath");
		ClipboardProperty cpImages = aPage.getProperty("pyCssEmbeddedImages");
		cpImages.clearValue();

		Set sSeen = new HashSet();
		Matcher mUrl = CSS_URL_PATTERN.matcher(aPage.getString("pyFileSource"));
		while (mUrl.find()) {
			String[] sImage = getCssImageInfo(mUrl.group(2).trim(), sCssApplication, sCssRelativePath);
			if (sImage == null || !sSeen.add(sImage[1] + '/' + sImage[0])) {
				continue;
			}
			if (bValidateImages) {
				IPRThread prtHandle = currentThread();
				String sType = sImage[3].split("[?#]", 2)[0];
				String sChecksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum("Rule-File-Binary",
					sImage[2] + "." + sType, sImage[1], ((IAuthorization) prtHandle.getAuthorization()).getRuleSets(), false);
				if (sChecksum == null) {
					aPage.addMessage("Image " + sImage[1] + "/" + sImage[2] + "." + sType + " referenced as \"" + sImage[4] + "\" is not found");
				}
			}
			cpImages.add(StringUtils.concat(0, sImage[0], "\t", sImage[1], "\t", sImage[2], "\t", sImage[3], "\t", sImage[4]));
		}
	}

	/**
	 * The entries extractCssImages stored; empty when the page holds none.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getCssImages
	 */
	public List getCssImages(ClipboardPage aPage) {

		ArrayList<String[]> alImages = new ArrayList<String[]>();
		ClipboardProperty cpImages = aPage.getIfPresent("pyCssEmbeddedImages");
		if (cpImages != null && cpImages.isList()) {
			for (Iterator it = cpImages.iterator(); it.hasNext(); ) {
				alImages.add(((ClipboardProperty) it.next()).getStringValue().split("\t", -1));
			}
		}
		return alImages;
	}

	/**
	 * Writes the edge server archive aArtifactInstance (a file) for the application named by
	 * aCompositeVersionKey ("name:version"), logging on aClipboard (a Log-EdgeServer page, or a new
	 * one when null). The extraction takes the rulesets of the application itself, so aRuleList
	 * is not read.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#extractEdgeServerFiles
	 */
	public void extractEdgeServerFiles(String aArtifactInstance, String aCompositeVersionKey, String aRuleList, ClipboardPage aClipboard) {

		int nColon = aCompositeVersionKey.lastIndexOf(':');
		if (nColon <= 0) {
			throw new IllegalArgumentException("Application key \"" + aCompositeVersionKey + "\" is not name:version");
		}
		PRFile prfTarget = new PRFile(aArtifactInstance);
		EdgeServerExtractImpl oExtract;
		try {
			oExtract = new EdgeServerExtractImpl(prfTarget, new EdgeServerLog(aClipboard, prfTarget.getAbsolutePath()));
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot open edge server archive " + aArtifactInstance, e);
		}
		oExtract.extractEdgeServerFiles(aCompositeVersionKey.substring(0, nColon), aCompositeVersionKey.substring(nColon + 1));
	}

	/**
	 * Names of the assembled files registered under the application, base file name and type, in
	 * name order, for the current assembler version. The registry answers while its entry is safe
	 * to use; otherwise the names are read from System-Static-Content.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#getAssembledFileNames
	 */
	public List<String> getAssembledFileNames(String rulesetList, String assetType, String asset) {

		AssembledFileKey oKey = new AssembledFileKey(rulesetList, assetType, asset);
		AssembledFileNames oNames = mAssembledFileNames.get(oKey);
		if (oNames != null && oNames.isSafeToUse()) {
			oNames.touch();
			return oNames.toList();
		}

		IPRThread prtHandle = currentThread();
		ClipboardPage listPage = prtHandle.createPage("Code-Pega-List", "assembledFileNames");
		listPage.putString(".pyPreparedValues(1)", oKey.mBaseFileName);
		listPage.putString(".pyPreparedValues(2)", oKey.mAppName);
		listPage.putString(".pyPreparedValues(3)", oKey.mFileType);
		listPage.putString(".pyPreparedValues(4)", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash());
		listPage.putString("pyObjClass", "System-Static-Content");
		ArrayList<String> alNames = new ArrayList<String>();
		try {
			prtHandle.getDatabase().executeRDB("select pyFileName as \"pyFileName\" from {Class:System-Static-Content}"
				+ " where pyBaseFileName = {listPage.pyPreparedValues(1)} and pyApplicationName = {listPage.pyPreparedValues(2)}"
				+ " and pyFileType = {listPage.pyPreparedValues(3)} and pzCacheConfigID = {listPage.pyPreparedValues(4)}"
				+ " order by pyFileName", listPage);
			for (Iterator it = listPage.getProperty("pxResults").iterator(); it.hasNext(); ) {
				alNames.add(((ClipboardProperty) it.next()).getPageValue().getString("pyFileName"));
			}
		}
		catch (DatabaseException e) {
			oLog.error("Cannot read the assembled files " + oKey, e);
			return alNames;
		}
		finally {
			listPage.removeFromClipboard();
		}

		oNames = new AssembledFileNames(alNames);
		oNames.touch();
		mAssembledFileNames.put(oKey, oNames);
		return oNames.toList();
	}

	/**
	 * Saves the assembled file (System-Static-Content) for the current assembler version. Its
	 * keys are stored lower case, as getAssembledFile looks them up, and its registry entry is
	 * dropped so that the next lookup sees the new file. False when the save fails.
	 * @see com.lanritec.belvarex.priv.web.StaticContentUtils#registerAssembledFile
	 */
	public boolean registerAssembledFile(ClipboardPage aClipboard) {

		IPRThread prtHandle = currentThread();
		AssembledFileKey oKey = new AssembledFileKey(aClipboard.getString("pyApplicationName"),
			aClipboard.getString("pyBaseFileName"), aClipboard.getString("pyFileType"));
		aClipboard.putString("pyApplicationName", oKey.mAppName);
		aClipboard.putString("pyBaseFileName", oKey.mBaseFileName);
		aClipboard.putString("pyFileType", oKey.mFileType);
		aClipboard.putString("pyFileName", StringUtils.toLowerCase(null, aClipboard.getString("pyFileName")));
		aClipboard.putString("pzCacheConfigID", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash());

		dropAssembledFileNames(oKey);
		try {
			prtHandle.getDatabase().save(aClipboard, false, false);
		}
		catch (DatabaseException e) {
			oLog.error("Cannot save the assembled file " + oKey, e);
			return false;
		}
		return true;
	}

	/** Rule files and content images are the static content the store holds copies of. */
	private static boolean isStaticContentClass(String aClassName) {
		return aClassName.startsWith("Rule-File-") || "Data-Content-Image".equals(aClassName);
	}

	/** Drops one registry entry, or all when aKey is null; a dropped list is no longer safe to use. */
	private void dropAssembledFileNames(AssembledFileKey aKey) {
		if (aKey == null) {
			for (Iterator it = mAssembledFileNames.values().iterator(); it.hasNext(); ) {
				((AssembledFileNames) it.next()).setSafeToUse(false);
			}
			mAssembledFileNames.clear();
			return;
		}
		AssembledFileNames oNames = mAssembledFileNames.remove(aKey);
		if (oNames != null) {
			oNames.setSafeToUse(false);
		}
	}

	/**
	 * {full file name, application, file name, file type, reference} of a url(...) reference, or
	 * null when it names no static content file.
	 */
	private static String[] getCssImageInfo(String aReference, String aCssApplication, String aCssRelativePath) {
		if (aReference.length() == 0 || aReference.startsWith("/") || aReference.indexOf(':') >= 0) {
			return null;
		}
		String sPath = aReference;
		int nSuffix = sPath.indexOf('?');
		int nHash = sPath.indexOf('#');
		if (nSuffix < 0 || (nHash >= 0 && nHash < nSuffix)) {
			nSuffix = nHash;
		}
		String sSuffix = (nSuffix < 0) ? "" : sPath.substring(nSuffix);
		if (nSuffix >= 0) {
			sPath = sPath.substring(0, nSuffix);
		}

		ArrayList<String> alSegments = new ArrayList<String>();
		alSegments.add(aCssApplication);
		if (aCssRelativePath != null) {
			addPathSegments(alSegments, aCssRelativePath);
		}
		addPathSegments(alSegments, sPath);
		if (alSegments.isEmpty()) {
			return null;
		}
		String sFullFileName = alSegments.remove(alSegments.size() - 1);
		int nDot = sFullFileName.lastIndexOf('.');
		if (nDot <= 0 || nDot == sFullFileName.length() - 1) {
			return null;
		}
		String sFileType = sFullFileName.substring(nDot + 1);
		if ("css".equalsIgnoreCase(sFileType)) {
			return null;
		}
		String sApplication = alSegments.isEmpty() ? aCssApplication : alSegments.get(0);
		return new String[] {sFullFileName + sSuffix, sApplication, sFullFileName.substring(0, nDot), sFileType + sSuffix, aReference};
	}

	/** Appends the segments of a '/' path, "." staying and ".." stepping back. */
	private static void addPathSegments(List<String> aSegments, String aPath) {
		String[] sParts = aPath.split("[/\\\\]");
		for (int i = 0; i < sParts.length; i++) {
			if (sParts[i].length() == 0 || ".".equals(sParts[i])) {
				continue;
			}
			if ("..".equals(sParts[i])) {
				if (!aSegments.isEmpty()) {
					aSegments.remove(aSegments.size() - 1);
				}
			}
			else {
				aSegments.add(sParts[i]);
			}
		}
	}

	private static String readFile(PRFile aFile, String aEncoding) throws IOException {
		PRInputStream in = new PRInputStream(aFile);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				baos.write(buffer, 0, n);
			}
			return baos.toString(aEncoding);
		}
		finally {
			in.close();
		}
	}

	/** Registry key: application, base file name and type, lower case. */
	static final class AssembledFileKey implements AssembledFileNameList.Key {
		final String mAppName;
		final String mBaseFileName;
		final String mFileType;

		AssembledFileKey(String aAppName, String aBaseFileName, String aFileType) {
			mAppName = StringUtils.toLowerCase(null, aAppName);
			mBaseFileName = StringUtils.toLowerCase(null, aBaseFileName);
			mFileType = StringUtils.toLowerCase(null, aFileType);
		}
		public String getAppName() { return mAppName; }
		public String getBaseFileName() { return mBaseFileName; }
		public String getFileType() { return mFileType; }
		@Override
		public boolean equals(Object aOther) {
			if (!(aOther instanceof AssembledFileKey)) {
				return false;
			}
			AssembledFileKey oOther = (AssembledFileKey) aOther;
			return mAppName.equals(oOther.mAppName) && mBaseFileName.equals(oOther.mBaseFileName) && mFileType.equals(oOther.mFileType);
		}
		@Override
		public int hashCode() {
			return (mAppName.hashCode() * 31 + mBaseFileName.hashCode()) * 31 + mFileType.hashCode();
		}
		@Override
		public String toString() {
			return mAppName + "/" + mBaseFileName + "." + mFileType;
		}
	}

	/** The assembled file names of one key, as read from the database. */
	static final class AssembledFileNames implements AssembledFileNameList {
		private final List<String> mNames;
		private volatile boolean mSafeToUse = true;
		private volatile long mAccessed;

		AssembledFileNames(List<String> aNames) {
			mNames = aNames;
		}
		public List<String> toList() { return new ArrayList<String>(mNames); }
		public boolean isSafeToUse() { return mSafeToUse; }
		public void setSafeToUse(boolean b) { mSafeToUse = b; }
		public void touch() { mAccessed = System.currentTimeMillis(); }
		public long getAccessedTime() { return mAccessed; }
		public boolean dropEntry() {
			mSafeToUse = false;
			return true;
		}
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
