package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.priv.util.HTTPPrepOutputStream;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.web.StaticContentHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.ObtainRequestorException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.InformationSnapshot;
import com.lanritec.belvarex.session.external.authorization.PersonalRuleSetData;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationSettings;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Configuration read once at construction (compression flags, JavaScript shrinking, strictness
 * bits, minimum pruning age) is kept in final fields, while the statistics object and the
 * per-tenant database cache are shared by every request this instance serves, so its methods may
 * run concurrently on one instance.
 */
public class StaticContentResolverImpl implements StaticContentResolver {

  /**
   * Registers the module identifier string with ModuleVersion when the class is loaded and keeps
   * the returned value in this constant.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: StaticContentResolverImpl.java 193892 2016-05-20 16:05:28Z builduser $");

  private static final LogHelper oLog = new LogHelper(StaticContentResolverImpl.class);

  // Bitmapped values for gStrictness:

  /**
   * Indicates that all uses must be in the start home application.
   */
  private static final int STRICTNESS_REQUIREHOME = 0x01;

  /**
   * Indicates that all URLs must match the application and relative path of the original file.
   */
  private static final int STRICTNESS_ENFORCEPATH = 0x02;

  /**
   * Indicates that the case of URLs is to be strictly enforced.
   */
  private static final int STRICTNESS_ENFORCECASE = 0x04;

  /**
   * Gzip flag handed to each HTTPPrepOutputStream, but only for files that isCompressible accepts
   * and that are neither temporary bundle members nor binary rule files; otherwise false is
   * passed.
   */
  private final boolean gServerGZIPEnabled;
  /**
   * Zip flag passed to HTTPPrepOutputStream under the same conditions as the gzip flag.
   */
  private final boolean gServerZIPEnabled;
  /**
   * Node-wide switch for writing shrunk JavaScript; it is combined with the access group's or the
   * thread's own setting before the stored compact source is used.
   */
  private final boolean gNodeShrinkJavaScriptEnabled;
  /**
   * Bit mask of the STRICTNESS_ values; zero turns off the URL check in resolveFileFromDB and lets
   * buildSecondaryURLs add every alternate URL.
   */
  private final int gStrictness;

  /**
   * Slot indexes into the six-element String array that callers allocate and extractSingleFile or
   * extractSpecificInstance fill. Callers seed the root path slot before the call; the other slots
   * carry back the hash directory, the scope path, the resolved entry name, the full written file
   * path and the update time in milliseconds.
   */
  private static final int EXTRACT_SINGLE_FILE_RETVAL_HASH = 0;
  private static final int EXTRACT_SINGLE_FILE_RETVAL_PATH = 1;
  private static final int EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH = 2;
  private static final int EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH = 3;
  private static final int EXTRACT_SINGLE_FILE_RETVAL_VFS_PATH = 4;
  private static final int EXTRACT_SINGLE_FILE_UPDATE_DATETIME = 5;
  /**
   * Equals the length callers use when they allocate the result array.
   */
  private static final int EXTRACT_SINGLE_FILE_RETVAL_SIZE = 6;

  private static final String SLASH = "/";
  private static final String QUOTE = "\"";

  /**
   * Package-private constructor that takes every setting, including the node container and the
   * production level, from a StaticContentConfig instead of the engine settings; strictness is
   * parsed the same way as in the public constructor.
   */
  StaticContentResolverImpl(StaticContentConfig config) {
    scopes = config.getStaticContentEnvironment();
    this.oNode = config.getNodeContainer();
    this.oDatabaseEngineInstances = new ConcurrentHashMap<>();

    gServerGZIPEnabled = config.getServerGZipConfig();
    gServerZIPEnabled = config.getServerZipConfig();
    gNodeShrinkJavaScriptEnabled = config.getShrintJSConfig();

    String sStrictness = config.getStaticContentStrictnessConfig();

    // Settings are comma separated; spaces around each token are trimmed, and matching is case
    // sensitive.
    StringTokenizer stStrictness = new StringTokenizer(sStrictness, ",", false);

    int nStrictness = 0;

    boolean bDone = false;
    // "none" and "all" stop parsing and replace whatever earlier tokens set, while named flags are
    // OR-ed in. For example "EnforceCase, RequireHome" gives 0x04 | 0x01 = 5, "all,EnforceCase"
    // gives 7, and "RequireHome,none" gives 0. Unknown tokens are logged and skipped.
    while (!bDone && stStrictness.hasMoreTokens()) {
      String sSetting = stStrictness.nextToken().trim();

      if ("none".equals(sSetting)) {
        nStrictness = 0;
        bDone = true;
      } else if ("all".equals(sSetting)) {
        nStrictness = STRICTNESS_REQUIREHOME | STRICTNESS_ENFORCEPATH | STRICTNESS_ENFORCECASE;
        bDone = true;
      } else if ("RequireHome".equals(sSetting)) {
        nStrictness |= STRICTNESS_REQUIREHOME;
      } else if ("EnforcePaths".equals(sSetting)) {
        nStrictness |= STRICTNESS_ENFORCEPATH;
      } else if ("EnforceCase".equals(sSetting)) {
        nStrictness |= STRICTNESS_ENFORCECASE;
      } else {
        oLog.error(StringUtils.concat(0, "Unknown strictness setting \"", sSetting, "\""));
      }
    } // Next string token

    gStrictness = nStrictness;

    // At production level 5 the configured minimum pruning age defaults to 30, and at every other
    // level to 3; the value is only exposed through getMinPruningAge.
    int nProductionLevel = config.getProductionLevel();

    if (nProductionLevel == 5) {
      gMinPruningAge = config.getStaticContentMinPruneAge(30);
    } else {
      gMinPruningAge = config.getStaticContentMinPruneAge(3);
    }
  }

  /**
   * Public constructor that reads its configuration from the engine settings, takes the node
   * container from the session layer and takes the production level from the node's process page.
   */
  public StaticContentResolverImpl(StaticContentEnvironment scopes) {
    this.scopes = scopes;
    this.oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    this.oDatabaseEngineInstances = new ConcurrentHashMap<>();

    // Defaults when a setting is absent: gzip on, zip off, JavaScript shrinking on and strictness
    // "none".
    gServerGZIPEnabled =
        PREngineProvider.getExec().getSettings().getAsBoolean("http/servergzipenabled", true);
    gServerZIPEnabled =
        PREngineProvider.getExec().getSettings().getAsBoolean("http/serverzipenabled", false);

    gNodeShrinkJavaScriptEnabled =
        PREngineProvider.getExec().getSettings().getAsBoolean("http/shrinkjavascriptenabled", true);

    String sStrictness = PREngineProvider.getExec().getSettings()
        .getSetting("http/staticcontentstrictness", "none");

    // Same tokenizing rules as the other constructor: "none" or "all" ends the loop, named flags
    // accumulate, and unknown names are logged.
    StringTokenizer stStrictness = new StringTokenizer(sStrictness, ",", false);

    int nStrictness = 0;

    boolean bDone = false;
    while (!bDone && stStrictness.hasMoreTokens()) {
      String sSetting = stStrictness.nextToken().trim();

      if ("none".equals(sSetting)) {
        nStrictness = 0;
        bDone = true;
      } else if ("all".equals(sSetting)) {
        nStrictness = STRICTNESS_REQUIREHOME | STRICTNESS_ENFORCEPATH | STRICTNESS_ENFORCECASE;
        bDone = true;
      } else if ("RequireHome".equals(sSetting)) {
        nStrictness |= STRICTNESS_REQUIREHOME;
      } else if ("EnforcePaths".equals(sSetting)) {
        nStrictness |= STRICTNESS_ENFORCEPATH;
      } else if ("EnforceCase".equals(sSetting)) {
        nStrictness |= STRICTNESS_ENFORCECASE;
      } else {
        oLog.error(StringUtils.concat(0, "Unknown strictness setting \"", sSetting, "\""));
      }
    } // Next string token

    gStrictness = nStrictness;
    // The production level comes from the system administration page on the node's process page,
    // so the node and those pages must be available when this constructor runs.
    int nProductionLevel =
        oNode.getPage("pxProcess").getPage("pxAdminSystem").getInteger("pyProductionLevel");

    if (nProductionLevel == 5) {
      gMinPruningAge = PREngineProvider.getExec().getSettings()
          .getAsInt("http/staticcontentminpruningage", 30);
    } else {
      gMinPruningAge = PREngineProvider.getExec().getSettings()
          .getAsInt("http/staticcontentminpruningage", 3);
    }
  }

  /**
   * Returns the live Statistics object rather than a snapshot, so callers see counters that keep
   * changing, and resetStatistics clears this same object.
   */
  public Statistics getStatistics() {
    return mStatistics;
  }

  /**
   * Counters and accumulated elapsed times for extraction work. The fields are volatile so a
   * thread reading them sees the latest written value. The elapsed fields accumulate differences
   * of CpuTimer wall-second readings.
   */
  static class Statistics {
    volatile long mFilesWrittenCount = 0L;
    volatile double mFilesWrittenTotalElapsedMS = 0.0;

    volatile long mFilesReadFromDBCount = 0L;
    volatile double mFilesReadFromDBTotalElapsedMS = 0.0;

    volatile long mDataContentReadFromDBCount = 0L;
    volatile double mDataContentReadFromDBTotalElapsedMS = 0.0;

    volatile long mJavascriptMinifyCandidateCount = 0L;
    volatile long mJavascriptDidMinifyCount = 0L;

    /**
     * Used as a concurrent set of every ruleset-list hash seen by resolveFileFromDB and
     * resolveBundleFromDB; each value is the fixed placeholder below.
     */
    final Map<String, String> mUniqueRuleSetListHashes = new ConcurrentHashMap<>();
    static final String gMapValueNotUsed = "not used";

    volatile long mRulesChangedCount = 0L;
    volatile long mFilesDeletedCount = 0L;
    volatile double mRuleInvalidationTotalElapsedMS = 0.0;
    volatile int mEntireCacheDeletionsCount = 0;

    volatile long mPersonalRuleSetExtractionsCount = 0L;
    volatile double mPersonalRuleSetExtractionsTotalElapsedMS = 0.0;
    volatile long mPersonalFilesExtractedCount = 0L;

    volatile long mBundleExtractionsCount = 0L;
    volatile double mBundleExtractionsTotalElapsedMS = 0.0;

    volatile long mCSSExtractionsCount = 0L;
    volatile double mCSSExtractionsTotalElapsedMS = 0.0;
  } // class Statistics

  Statistics mStatistics = new Statistics();
  /**
   * Set once by the constructor from settings, with a default that depends on the production
   * level.
   */
  private final int gMinPruningAge;
  private IPRNode oNode;
  /**
   * Engine databases keyed by tenant hash. They are created lazily by getEngineDatabaseInstance
   * and reused whenever no thread is bound, and callers synchronize on the instance while using
   * it.
   */
  private ConcurrentMap<String, EngineDatabase> oDatabaseEngineInstances;
  /**
   * Supplies the root, temp, personal and remote directory paths, the scope names and the
   * conclusion cache used for checksums.
   */
  private StaticContentEnvironment scopes;

  /**
   * Zeroes every counter and clears the set of seen ruleset-list hashes on the shared Statistics
   * object.
   */
  public void resetStatistics() {
    mStatistics.mFilesWrittenCount = 0L;
    mStatistics.mFilesWrittenTotalElapsedMS = 0.0;

    mStatistics.mFilesReadFromDBCount = 0L;
    mStatistics.mFilesReadFromDBTotalElapsedMS = 0.0;
    mStatistics.mDataContentReadFromDBCount = 0L;
    mStatistics.mDataContentReadFromDBTotalElapsedMS = 0.0;
    mStatistics.mJavascriptMinifyCandidateCount = 0L;
    mStatistics.mJavascriptDidMinifyCount = 0L;
    mStatistics.mUniqueRuleSetListHashes.clear();

    mStatistics.mRulesChangedCount = 0L;
    mStatistics.mFilesDeletedCount = 0L;
    mStatistics.mRuleInvalidationTotalElapsedMS = 0.0;
    mStatistics.mEntireCacheDeletionsCount = 0;

    mStatistics.mPersonalRuleSetExtractionsCount = 0L;
    mStatistics.mPersonalRuleSetExtractionsTotalElapsedMS = 0.0;
    mStatistics.mPersonalFilesExtractedCount = 0L;

    mStatistics.mBundleExtractionsCount = 0L;
    mStatistics.mBundleExtractionsTotalElapsedMS = 0.0;

    mStatistics.mCSSExtractionsCount = 0L;
    mStatistics.mCSSExtractionsTotalElapsedMS = 0.0;
  } // resetStatistics

  /**
   * True when the EnforceCase bit is set; otherwise URLs and written file names are lower-cased
   * before they are compared or written.
   */
  protected boolean isCaseEnforced() {
    return ((gStrictness & STRICTNESS_ENFORCECASE) != 0);
  } // isCaseEnforced

  /**
   * True when the RequireHome bit is set; then requests must carry the application path, and
   * neither the home-application retry nor the application-less secondary URL is used.
   */
  protected boolean isHomeRequired() {
    return ((gStrictness & STRICTNESS_REQUIREHOME) != 0);
  } // isHomeRequired

  /**
   * True when the EnforcePaths bit is set; then the relative path must appear in the requested
   * URL, and no secondary URL without the relative path is written.
   */
  protected boolean isPathEnforced() {
    return ((gStrictness & STRICTNESS_ENFORCEPATH) != 0);
  } // isPathEnforced

  @Override
  public HashMap processRequest(HashMap aInput) {
    // Delegates with no thread and no tenant, so requestor state is fetched through the session
    // layer using the requestor ID in the map.
    return processRequest(aInput, null);
  }

  @Override
  public HashMap processRequest(HashMap aInput, IPRThread aThread) {
    return processRequest(aInput, aThread, null);
  }

  @Override
  public String checkAndNormalizeRequestorID(String aRequestorId) {
    // A quoted value of the form "\"{atn}...\"" is first unwrapped to its inner text. When the ID
    // then starts with the {atn} marker, everything after the five marker characters is
    // base64-decoded, prefixed with a tab and passed to the engine's crypto decrypt. Blank or
    // unmarked IDs come back unchanged.
    String requestorId = aRequestorId;
    if (!StringUtils.isBlank(requestorId)) {
      // Strip the quotes around a quoted {atn} value
      if (requestorId.startsWith("\"{atn}") && requestorId.endsWith("\"")) {
        requestorId = requestorId.substring(1, requestorId.length() - 1);
      }

      if (requestorId.startsWith("{atn}")) {
        requestorId = PREngineProvider.getExec().getCrypto().decrypt(StringUtils.concat(0, "\t",
            Base64Util.decode(requestorId.substring(5))));

      }
    }

    // Logged at debug level with both forms, even when nothing changed.
    oLog.debug(
        "Converting pre-authentication cookie to plain requestor ID. Converting [%s] to [%s]",
        aRequestorId, requestorId);

    return requestorId;
  }

  /**
   * Main entry point. It reads command keys from aInput, clears the map and refills it with either
   * result keys or a forced HTTP status and message, then returns the same map instance. Resource
   * requests need requestor state, which is taken from aThread when one is given and otherwise
   * fetched under the requestor ID; any Throwable is turned into a 500 response.
   */
  @Override
  public HashMap processRequest(HashMap aInput, IPRThread aThread, ITenantInformation tenantInfo) {

    // Null or empty input is returned untouched, so the caller sees no error keys.
    if (aInput == null || aInput.isEmpty()) {
      if (oLog.isDebugEnabled())
        oLog.debug("processRequest, aInput input param is null or empty");
      return aInput;
    }

    try {
      // An absent or unusable node is answered with 503 and a generic message, without touching
      // any session state.
      if ((oNode == null) || (!oNode.isUsable())) {
        aInput.clear();
        aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(503)); // SERVICE_UNAVAILABLE
        aInput.put("com.lanritec.web.response.force_error_message",
            "BelvaRex server not available");
      } else {
        String sRequestorIdOriginal =
            (String) aInput.get("com.lanritec.web.response.requestor_id");

        if (oLog.isDebugEnabled()) {
          oLog.debug("processRequest, original requestorID = " + sRequestorIdOriginal);
        }

        // The ID is decrypted only when the pre-authentication cookie mode is on globally and an
        // ID was supplied.
        if (AuthenticationSettings.gUsePreAuthenticationCookie && sRequestorIdOriginal != null) {
          sRequestorIdOriginal = checkAndNormalizeRequestorID(sRequestorIdOriginal);
        }

        // The session layer may map an unknown requestor ID to another one; a non-null mapping
        // replaces the ID used from here on.
        String actualRequestorID = PREngineProvider.getSession()
            .getMappedRequestorForUnknownRequestor(sRequestorIdOriginal);
        if (actualRequestorID != null)
          sRequestorIdOriginal = actualRequestorID;

        String sRequestorID = sRequestorIdOriginal;

        if (oLog.isDebugEnabled()) {
          oLog.debug("processRequest using requestor ID = " + sRequestorID);
        }

        ConcurrentSessionService concurrentSessionService =
            PREngineProvider.getSession().getConcurrentSessionService();

        // The session limit is checked only for a requestor that is not active or whose browser is
        // disconnected. When its operator already has the maximum number of active sessions, the
        // request is answered with 403 and returned at once.
        if (sRequestorID != null && (!concurrentSessionService.isRequestorActive(sRequestorID)
            || concurrentSessionService.isBrowserDisconnected(sRequestorID))) {
          if (concurrentSessionService
              .doesOperatorHavingRequestorHasMaximumActiveSessions(sRequestorID)) {
            aInput.clear();
            aInput.put("com.lanritec.web.response.force_error_http_status",
                IntegerPool.get(403)); // FORBIDDEN
            aInput.put("com.lanritec.web.response.force_error_message",
                "The current session is blocked, as the maximum number of active sessions for the current operator has been reached");
            oLog.debug(
                "The current session is blocked, as the maximum number of active sessions for the current operator has been reached RequestorID:%s",
                sRequestorID);
            return aInput;
          }
        }

        // A resource request is a five-element array: application name, resource path, shared
        // flag, bundle flag, and a sysgen marker that counts only when it equals "1". An array of
        // any other length is handled as if the key were absent.
        String[] sRequestedResourceInfo = (String[]) aInput
            .get("com.lanritec.web.staticcontent.requestedresource");
        String sAccessGroup = (String) aInput.get("com.lanritec.web.session.access_group");

        if ((sRequestedResourceInfo != null) && (sRequestedResourceInfo.length == 5)) {
          aInput.clear();
          String sRequestedResourceAppName = sRequestedResourceInfo[0];
          String sRequestedResource = sRequestedResourceInfo[1];
          // Boolean.valueOf yields true only for "true" in any letter case; null or any other text
          // gives false.
          boolean isSharedRequest = Boolean.valueOf(sRequestedResourceInfo[2]);
          boolean isBundleRequest = Boolean.valueOf(sRequestedResourceInfo[3]);
          boolean forAssembleStatic = "1".equals(sRequestedResourceInfo[4]);

          if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0,
                "Attempting resolution of \"", ((sRequestedResourceAppName != null) ? sRequestedResourceAppName
                : ""), ".", sRequestedResource, "\" sysgen=\"", forAssembleStatic,
                "\" in Access Group \"", sAccessGroup, "\" for requestor: ", sRequestorID));
          }

          InformationSnapshot isConfigSnapshot = null;
          RequestorHashInformation rhiSettings = null;

          // With a thread, requestor state is read directly from its requestor; without one, a
          // callback runs against the requestor found by ID and reports back through the info map.
          if (aThread != null) {
            isConfigSnapshot = aThread.getRequestor().getPublishedInformation(sAccessGroup);
            rhiSettings = aThread.getRequestor().getSessionAuthorization().getHashInfo();
          } else {
            // The callback writes into this map. If the requestor cannot be obtained, or has no
            // snapshot for the access group, the map stays empty and the request ends with a 500.
            Map info = new HashMap();

            // Null, empty and the literal "none" are all treated as having no requestor.
            if ((sRequestorID != null) && (sRequestorID.length() != 0)
                && (!"none".equals(sRequestorID))) {
              try {
                // The snapshot and the hash information are stored only when a snapshot exists, so
                // the two are either both present or both absent.
                EngineRunnable code = new EngineRunnable() {
                  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2,
                      Object[] aInputs, Map aInfo) {
                    InformationSnapshot isConfigSnapshot =
                        aRequestor.getPublishedInformation(sAccessGroup);
                    if (isConfigSnapshot != null) {
                      // Results are passed back to the caller through aInfo
                      aInfo.put("InformationSnapshot", isConfigSnapshot);
                      aInfo.put("RequestorHashInformation",
                          aRequestor.getSessionAuthorization().getHashInfo());
                    }
                    return null;
                  }
                }; // EngineRunnable

                // Passes info as the map the callback receives. Lock, stale-requestor and obtain
                // failures are only logged below, leaving info empty.
                PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(sRequestorID, null,
                    null, null, info, code, true, false);
              } // try
              catch (RequestorLockException e1) {
                oLog.warn("RequestorLockException for sRequestorID = " + sRequestorID, e1);
              } catch (StaleRequestorError e2) {
                oLog.warn("StaleRequestorError for sRequestorID = " + sRequestorID, e2);
              } catch (ObtainRequestorException e3) {
                oLog.warn("ObtainRequestorException for sRequestorID = " + sRequestorID, e3);
              }
            } // If there is a requestor ID to use

            isConfigSnapshot = (InformationSnapshot) info.get("InformationSnapshot");
            rhiSettings = (RequestorHashInformation) info.get("RequestorHashInformation");
          }

          // Without a snapshot there is no ruleset list or access group to resolve against.
          if (isConfigSnapshot == null) {
            aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500)); // Server
            // Error
            aInput.put("com.lanritec.web.response.force_error_message",
                "No Requestor State Information Available");
          } else {
            PRDateTimeUtils prdtu = PREngineProvider.getExec().getDateTimeUtils();

            // A bundle request builds one combined file under the shared scope; every other
            // request resolves a single file.
            if (isBundleRequest) {
              extractBundle(aInput, sRequestedResource, rhiSettings, isConfigSnapshot, prdtu,
                  aThread);
            } else {
              // Initialize array that receives extraction result
              String sRequestedFileMetaInfo[] = new String[6];
              // The root path slot must be filled before extractSingleFile runs, because that
              // method builds the target path from it.
              sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH] =
                  scopes.getRootStorePath();

              // Lower-casing here only decides the file kind; the resource is passed on in its
              // original case.
              String sRequestedResourceLC = StringUtils.toLowerCase(null, sRequestedResource);
              boolean bIsJavaScriptFile = sRequestedResourceLC.endsWith(".js");
              // JavaScript takes precedence, so a file is never both kinds; the CSS flag matters
              // only for shared requests, whose image references are marked.
              boolean bIsCssFile = (bIsJavaScriptFile) ? false : sRequestedResourceLC.endsWith(".css");

              extractSingleFile(aInput, sRequestedResource, sRequestedResourceAppName, rhiSettings,
                  isConfigSnapshot, sRequestedFileMetaInfo, false // bExtractToTemp
                  , prdtu, isSharedRequest, bIsJavaScriptFile, bIsCssFile, forAssembleStatic,
                  aThread);

              // extractSingleFile reports failures through the error message key, so its absence
              // is taken as success and the resolved slots are copied into the reply.
              String sErrorMessage =
                  (String) aInput.get("com.lanritec.web.response.force_error_message");
              if (sErrorMessage == null) {
                aInput.put("com.lanritec.web.staticcontent.resolvedpath",
                    sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_PATH]);
                aInput.put("com.lanritec.web.staticcontent.resolvedhash",
                    sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_HASH]);
                // A shared file is stored under a checksum-qualified name, which is returned in
                // place of the requested resource so the caller can address it.
                if (isSharedRequest) {
                  aInput.put("com.lanritec.web.staticcontent.requestedresource",
                      sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH]);
                }
              }
            } // If/Else this is a bundle request
          } // If/Else Authorization Information was successfully retrieved
        } else {
          // Every command key is read before the map is cleared, because the reply reuses the same
          // map.
          Boolean bGetHashInfo = (Boolean) aInput.get("com.lanritec.web.staticcontent.getinfo");
          String sReleaseLock = (String) aInput.get("com.lanritec.web.vfs.release_lock");
          Boolean bExtractPersonalRules =
              (Boolean) aInput.get("com.lanritec.web.staticcontent.dopersonalextraction");
          String sFileToDelete = (String) aInput.get("com.lanritec.web.vfs.delete_file");
          String[] aRemoteWebServerExtraction =
              (String[]) aInput.get("com.lanritec.web.staticcontent.remotewebserverextraction");
          String sReturnClearTextAccessGroupName =
              (String) aInput.get("com.lanritec.web.staticcontent.return_accessgroupname");

          String sSpecificInstanceInfo =
              (String) aInput.get("com.lanritec.web.response.use_specific_instance");

          // Only the first key present in this order is handled: hash info, specific instance,
          // lock release, personal extraction, file deletion, remote web server extraction, access
          // group name.
          aInput.clear();

          if (bGetHashInfo != null) {
            // Fills the reply with the requestor's hash information, or leaves it empty if the
            // requestor cannot be locked.
            getRequestorHashInfomation(aInput, sRequestorID, tenantInfo);
          } else if (sSpecificInstanceInfo != null) {
            // As for resource requests, the root path slot is seeded before the call.
            String sRequestedFileMetaInfo[] = new String[6];
            sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH] =
                scopes.getRootStorePath();

            extractSpecificInstance(aInput, sSpecificInstanceInfo, sRequestorID,
                sRequestedFileMetaInfo, aThread, tenantInfo);

            String sErrorMessage =
                (String) aInput.get("com.lanritec.web.response.force_error_message");
            // On success the reply carries the global scope, the "specificinstances" directory and
            // the lower-cased relative URL built by extractSpecificInstance.
            if (sErrorMessage == null) {
              aInput.put("com.lanritec.web.staticcontent.resolvedpath",
                  sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_PATH]);
              aInput.put("com.lanritec.web.staticcontent.resolvedhash",
                  sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_HASH]);
              aInput.put("com.lanritec.web.response.use_specific_instance",
                  sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH]);
            }
          } // Attempting to retrieve and return making available a specifc
            // instance by its key
          else if (sReleaseLock != null) {
            // Releases a read lock taken earlier on this path through FileLockManager.
            FileLockManager.readUnlock(sReleaseLock);
          } // Attempting to release a read lock for the given resource
          else if (bExtractPersonalRules != null) {
            // Personal extraction runs with the requestor locked, through a closure that receives
            // the access group read from the input before the map was cleared.
            if ((sRequestorID != null) && (sRequestorID.length() != 0)
                && (!"none".equals(sRequestorID))) {
              try {
                TenantIdentifier tenant = tenantInfo != null ? tenantInfo.getTenantIdentifier() : null;
                PREngineProvider.getSession().doWithRequestorOrThreadLocked(sRequestorID, 0, -1L,
                    null, null, null, null,
                    new StaticContentResolverImplClosure2(this, sAccessGroup, aInput),
                    true, false, false, null, tenant);
              } // try
              catch (RequestorLockException e1) {
                oLog.warn("RequestorLockException for sRequestorID = " + sRequestorID, e1);
              } catch (StaleRequestorError e2) {
                oLog.warn("StaleRequestorError for sRequestorID = " + sRequestorID, e2);
              } catch (ObtainRequestorException e3) {
                oLog.warn("ObtainRequestorException for sRequestorID = " + sRequestorID, e3);
              }
            } // If doing personal extraction in an active session using requestor ID
              // (may have been checked out by the user)
          } // Attempting to re-extract a user's personal rules
          else if (sFileToDelete != null) {
            // The path is compared in canonical form against the static content root, so relative
            // segments or links that lead outside the root are refused with 403.
            if (isUnderDirectory(sFileToDelete, scopes.getRootStorePath())) {
              PRFile prFileToDelete = new PRFileInternal(sFileToDelete);

              // A missing file is not an error, and nothing is reported back in either case.
              if (prFileToDelete.exists()) {
                prFileToDelete.delete();
              }
            } else {
              oLog.warn("Refusing to delete file outside of the static content root: " + sFileToDelete);

              aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(403)); // FORBIDDEN
              aInput.put("com.lanritec.web.response.force_error_message",
                  "File is outside of the static content root");
            }
          } // Attempting to delete a file on the Pega node
          else if (aRemoteWebServerExtraction != null) {
            // See writeRemoteWeServerFiles for the expected array layout; an IOException thrown
            // there reaches the outer catch and becomes a 500.
            writeRemoteWeServerFiles(aRemoteWebServerExtraction);
          } else if (sReturnClearTextAccessGroupName != null) {
            // Maps the encoded context name to its clear-text access group name through the
            // session context map.
            String sAccessGroupName = PREngineProvider.getSession().static_ContextMap()
                .getContextConfig(sReturnClearTextAccessGroupName).getAccessGroup();

            aInput.put("com.lanritec.web.staticcontent.return_accessgroupname", sAccessGroupName);
          } else {
            // None of the known keys was present, so the call is rejected with 400.
            oLog.warn("Invalid call into processRequest: " + aInput.toString());

            aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(400)); // Bad
            // Request
            aInput.put("com.lanritec.web.response.force_error_message",
                "Server doesn't recognize the request");
          }
        } // If/Else this is not extraction of a static content resource
      } // If/Else the Pega Governor is available
    } // try
    catch (Throwable thr) {
      // Errors are caught as well, so no failure escapes to the web tier; the map is cleared so
      // partial results never accompany the 500.
      oLog.error("Caught unhandled error in StaticContentResolver handling request aInput = "
          + aInput, thr);
      aInput.clear();

      aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500)); // Server
      // Error
      aInput.put("com.lanritec.web.response.force_error_message", "Internal Error");
    }

    return aInput;
  } // processRequest

  @Override
  public void getRequestorHashInfomation(HashMap aInput, String sRequestorID) {
    getRequestorHashInfomation(aInput, sRequestorID, null);
  }

  /**
   * Locks the requestor found by ID and stores its hash information in aInput under the static
   * content hash info key. Invalid IDs and lock failures leave the map unchanged, and the tenant,
   * when given, is passed along to the session layer.
   */
  public void getRequestorHashInfomation(HashMap aInput, String sRequestorID, ITenantInformation tenantInfo) {
    if ((sRequestorID != null) && (sRequestorID.length() != 0)
        && (!"none".equals(sRequestorID))) {
      try {
        EngineRunnable code = new EngineRunnable() {
          public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2,
              Object[] aInputs, Map aInfo) {
            aInput.put("com.lanritec.web.session.static_content_hash_info",
                aRequestor.getSessionAuthorization().getHashInfo());
            return null;
          }
        }; // EngineRunnable

        TenantIdentifier tenant = tenantInfo != null ? tenantInfo.getTenantIdentifier() : null;
        PREngineProvider.getSession().doWithRequestorOrThreadLocked(sRequestorID, 0, -1L, null,
            null, null, null, code, true, false, false, null, tenant);
      } catch (RequestorLockException e3) {
        oLog.warn(
            "RequestorLockException for sRequestorID = " + sRequestorID + " , aInput = " + aInput,
            e3);
      } catch (StaleRequestorError e) {
        oLog.warn("StaleRequestorError for sRequestorID = " + sRequestorID + " , aInput = " + aInput,
            e);
      } // try
      catch (ObtainRequestorException e2) {
        oLog.warn(
            "ObtainRequestorException for sRequestorID = " + sRequestorID + " , aInput = " + aInput,
            e2);
      }
    }
  }

  @Override
  public Map extractDataContent(String sDataContentPath, String sInstanceClassName, String aFileName,
      String aFileType, String aFilePath, ITenantInformation aTenantInfo) {

    // aTenantInfo is dereferenced for its tenant hash, so it must not be null. A missing instance
    // yields a 404 whose message lists class, name, type and path; a found one is written to
    // sDataContentPath without compression or shrinking.
    Map sResponseMap = new HashMap();
    ClipboardPage cpRequested =
        openDataContentInstance(sInstanceClassName, aFileName, aFileType, aFilePath,
            aTenantInfo.getTenantHash());

    if (cpRequested == null) {
      // couldn't find the data content
      String sErrorMsg = StringUtils.concat(0, "Unable to open ", sInstanceClassName,
          " instance definition: ", aFileName, "!", aFileType, "!", aFilePath);

      if (oLog.isDebugEnabled()) {
        oLog.debug(sErrorMsg);
      }

      sResponseMap.put("com.lanritec.web.response.force_error_http_status",
          IntegerPool.get(404));
      sResponseMap.put("com.lanritec.web.response.force_error_message", sErrorMsg);
    } else {
      prepareAndWriteFile(sDataContentPath, cpRequested, sResponseMap);
    }

    return sResponseMap;
  }

  private int extractBundle(HashMap aResponseMap, String sRequestedResource,
      RequestorHashInformation rhiSettings, InformationSnapshot isConfigSnapshot,
      PRDateTimeUtils prDateTimeUtils, IPRThread aThread) throws IOException {

    // Counts database lookups: one for the bundle itself, plus whatever each member extraction
    // adds.
    int dbAttempts = 1;

    mStatistics.mBundleExtractionsCount++;

    boolean extractedSuccessfully = false;
    String sBundleFullName = null;

    String sRSLHashVal = null;

    // The finally block adds the elapsed wall time to the bundle statistics whatever the outcome.
    CpuTimer startTime =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
    try {
      String[] sRequestedFileMetaInfo = new String[6];

      String sRequestedResourceLC = StringUtils.toLowerCase(null, sRequestedResource);

      boolean bIsJavaScriptFile = sRequestedResourceLC.endsWith(".js");
      // A bundle that is not JavaScript is treated as CSS, so its members go through CSS image
      // marking.
      boolean bIsCssFile = (bIsJavaScriptFile) ? false : true;

      // The bundle name is the resource up to its last dot, lower-cased. For example, "Main.JS"
      // gives name "main" and type "script", and "Skin.css" gives "skin" and "style".
      int nFileSep = sRequestedResource.lastIndexOf('.');
      String sBundleName = StringUtils.toLowerCase(null, sRequestedResource.substring(0, nFileSep));
      String sBundleType = (bIsJavaScriptFile) ? "script" : "style";

      // With a thread, the live ruleset list from its authorization is used; otherwise the list
      // stored in the snapshot is used.
      RulesetList reqRulesetList =
          (aThread != null) ? ((IAuthorization) aThread.getAuthorization()).getRuleSets()
              : isConfigSnapshot.getStoredRuleSetList();
      // Hash slot 0 is preferred, and slot 1 is the fallback when slot 0 has no value for this
      // access group.
      sRSLHashVal = rhiSettings.getHashValue(isConfigSnapshot.getAccessGroup(), 0);
      if (sRSLHashVal == null) {
        sRSLHashVal = rhiSettings.getHashValue(isConfigSnapshot.getAccessGroup(), 1);
      }

      ClipboardPage cpBundle = resolveBundleFromDB("Rule-File-Bundle", sBundleName, sBundleType,
          reqRulesetList, sRSLHashVal);

      if (cpBundle != null) {
        PRFile prBundleFilesTempDir = null;
        StringBuilder tempBuffer = null;

        try {
          ClipboardProperty propContent = cpBundle.getProperty("pyContent");

          if (propContent.size() > 0) {
            ClipboardPage cpRuleFileText;
            String sApplicationName;
            String sFileName;
            String sFileType;
            String sBundleMember;
            long latestLastModifiedTime = -1;
            long lcurrentFileUpdateTime;

            tempBuffer = StringBuilderFactory.acquire(1024);
            // Each bundle gets a fresh temporary directory under the temp bundle path. It serves
            // as the root for member extraction and is removed in the finally block.
            PRFile tempDir = new PRFile(scopes.getRootStoreTempBundlePath());
            prBundleFilesTempDir = PRFile.createTempDir("", "", tempDir);

            // From here on the root path slot points at that temporary directory, so members are
            // written there rather than into the shared store.
            sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH] =
                StaticContentHelper.getStringAndClear(tempBuffer.append(scopes.getRootStoreTempBundlePath())
                    .append(prBundleFilesTempDir.getName()).append(SLASH));

            ArrayList<String> alCombineThese = new ArrayList<String>(propContent.size());

            // Clipboard list properties are indexed from 1, so the loop runs from 1 to size
            // inclusive.
            for (int i = 1; i <= propContent.size(); i++) {
              cpRuleFileText = propContent.getPageValue(i);

              sApplicationName = cpRuleFileText.getString("pyApplicationName");
              sFileName = cpRuleFileText.getString("pyFileName");
              sFileType = cpRuleFileText.getString("pyFileType");

              sBundleMember =
                  StaticContentHelper.getStringAndClear(tempBuffer.append(sFileName).append(".")
                      .append(sFileType));

              // Result slots are cleared before each member, so a value left by the previous
              // member cannot pass as this member's success.
              sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_PATH] = null;
              sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_HASH] = null;
              sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_UPDATE_DATETIME] = null;

              // Members are extracted as shared requests into the temporary directory and never in
              // sysgen mode; their database attempts add to the bundle's count.
              dbAttempts +=
                  extractSingleFile(aResponseMap, sBundleMember, sApplicationName, rhiSettings,
                      isConfigSnapshot, sRequestedFileMetaInfo, true, // bExtractToTempDir
                      prDateTimeUtils, true, // aIsSharedRequest
                      bIsJavaScriptFile, bIsCssFile, false, aThread);

              String sErrorMessage =
                  (String) aResponseMap.get("com.lanritec.web.response.force_error_message");
              // The first failing member abandons the whole bundle, and the error keys set by that
              // member's extraction stay in the reply.
              if (sErrorMessage != null) {
                // Log the error and leave the handling of the failure to the app server
                oLog.error(sErrorMessage);
                return dbAttempts; // Run into problem, abandon the bundle building
              }

              // A member that produced no scope path, for example because its request lacked a
              // required application path, is reported as a 404 naming both the member and the
              // bundle.
              if (sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_PATH] == null) {
                String errorMsg =
                    StaticContentHelper.getStringAndClear(tempBuffer
                        .append("Failed to resolve \"")
                        .append(
                        sBundleMember)
                        .append("\" within bundle: ").append(sRequestedResource));
                oLog.error(errorMsg);
                aResponseMap.put("com.lanritec.web.response.force_error_http_status",
                    IntegerPool.get(404));
                aResponseMap.put("com.lanritec.web.response.force_error_message", errorMsg);
                return dbAttempts; // Run into problem, abandon the bundle building
              }

              // The full written path of each member is kept, in bundle order, for writeBundle to
              // concatenate.
              alCombineThese.add(sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_RETVAL_VFS_PATH]);

              // get the latest update time of the file in the bundle for the last modify timestamp
              lcurrentFileUpdateTime =
                  (sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_UPDATE_DATETIME] != null) ? Long
                      .parseLong(sRequestedFileMetaInfo[EXTRACT_SINGLE_FILE_UPDATE_DATETIME])
                      : -1;

              // The bundle's timestamp is the newest member update time. Members at 1000, 3000 and
              // 2000 ms give 3000, and a member without a time counts as -1.
              if (lcurrentFileUpdateTime > latestLastModifiedTime) {
                latestLastModifiedTime = lcurrentFileUpdateTime;
              }
            } // Next definition with content

            sBundleFullName = StaticContentHelper.getStringAndClear(tempBuffer.append(sBundleName).append(".").append(sBundleType));

            // The bundle's checksum comes from the conclusion cache under the name
            // "<bundle>.<type>", for example "main.script".
            String sThisInstanceChecksum =
                getRuleFileChecksum("Rule-File-Bundle", null, sBundleFullName,
                    rhiSettings.getRequestorID(), reqRulesetList, aThread, false);

            // Without a checksum no stable file name can be built, so the request fails with a
            // 500.
            if (sThisInstanceChecksum == null) {
              oLog.error(StaticContentHelper.getStringAndClear(tempBuffer
                  .append("Internal error: failed to retrieve checksum from ConclusionCache for an existing instance of ")
                  .append("Rule-File-Bundle")
                  .append(" class: \"").append("Rule-File-Bundle").append(".").append(sBundleName)
                  .append(".").append(sBundleType).append("\"")));
              aResponseMap.put("com.lanritec.web.response.force_error_http_status",
                  IntegerPool.get(500));
              aResponseMap.put("com.lanritec.web.response.force_error_message",
                  "An internal error occurred while looking up "
                      + "static content information. Please contact your system "
                      + "administrator for help.");
              return dbAttempts;
            } // Run into problem, Failed to retrieve checksum from ConclusionCache

            // The public file name embeds the checksum, so changed content yields a new name.
            // Bundle "main" with checksum "ab12" as JavaScript gives "main_ab12.js".
            String sWriteURL =
                StaticContentHelper.getStringAndClear(tempBuffer.append(sBundleName)
                    .append("_")
                    .append(
                    sThisInstanceChecksum).append(bIsJavaScriptFile ? ".js" : ".css"));

            // The file is stored at root + shared scope + "/Rule-File-Bundle/" + that name.
            tempBuffer.append(scopes.getRootStorePath()).append(scopes.getSharedScope())
                .append('/')
                .append("Rule-File-Bundle").append('/').append(sWriteURL);

            // JavaScript bundles get "_shrk" or "_orig" appended to the stored path according to
            // the node and access group shrink settings, the same suffix scheme used for single
            // files.
            if (bIsJavaScriptFile) {
              boolean bShrinkJavaScriptEnabled =
                  (gNodeShrinkJavaScriptEnabled && rhiSettings
                      .getShrinkJavaScriptEnabled(isConfigSnapshot.getAccessGroup()));
              String sExtensionMarker = bShrinkJavaScriptEnabled ? "_shrk" : "_orig";

              tempBuffer.append(sExtensionMarker);
            }

            String sCoreURL = StaticContentHelper.getStringAndClear(tempBuffer);
            // Concatenates the member files in bundle order into the final file and stamps it with
            // the newest member time.
            writeBundle(sCoreURL, alCombineThese, latestLastModifiedTime);

            // Return the data the caller expects
            aResponseMap.put("com.lanritec.web.staticcontent.requestedresource", sWriteURL);
            // The reply carries the checksum-qualified name and the shared scope, from which the
            // caller can address the file.
            aResponseMap.put("com.lanritec.web.staticcontent.resolvedpath",
                scopes.getSharedScope());

            extractedSuccessfully = true;
          } // If a bundle was resolved
        } finally {
          // The temporary member files are removed on every path out of this block, including the
          // early returns above.
          if (prBundleFilesTempDir != null && prBundleFilesTempDir.exists())
            PREngineProvider.getExec().getOSFileUtils().deleteDirectory(prBundleFilesTempDir, true);
          if (tempBuffer != null) {
            StringBuilderFactory.release(tempBuffer);
          }
        }
      } else {
        // No bundle resolved, throw a 404
        aResponseMap.put("com.lanritec.web.response.force_error_http_status",
            IntegerPool.get(404));
        aResponseMap.put("com.lanritec.web.response.force_error_message", sRequestedResource);
      } // If/Else there was a resolved bundle
    } finally {
      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
      double elapsedTime = (endTime.getWallSeconds() - startTime.getWallSeconds());
      mStatistics.mBundleExtractionsTotalElapsedMS += elapsedTime;

      // Success is logged at info level, with the elapsed time converted from seconds to whole
      // milliseconds.
      if (extractedSuccessfully && oLog.isInfoEnabled()) {

        StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
        oLog.info(StaticContentHelper.getStringAndClear(tempBuf.append("Extracting ").append(sBundleFullName).append(" for ruleset list hash value ").append(sRSLHashVal).append(" took ")
                .append((int) (elapsedTime * 1000.0)).append(" ms.")));
      }

      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(startTime);
    } // try/finally
    return dbAttempts;
  } // extractBundle

  /**
   * Resolves one requested entry to a rule-file instance and writes its content to disk. Path
   * parts come back through aReturnValues and failures through the response map, and the return
   * value is the number of database lookups made. Lookups fall back from the requested application
   * to the home application, and from the guessed class to the binary class, as RequireHome
   * allows.
   */
  private int extractSingleFile(HashMap aResponseMap, String sRequestedEntry,
      String aApplicationName, RequestorHashInformation rhiSettings,
      InformationSnapshot isConfigSnapshot, String[] aReturnValues, boolean bExtractToTemp,
      PRDateTimeUtils prDateTimeUtils, boolean aIsSharedRequest, boolean bIsJavaScriptFile,
      boolean bIsCssFile, boolean forAssembleStatic, IPRThread aThread) throws IOException {
    // Stays 0 when the entry is rejected before any lookup.
    int dbAttempts = 0;
    String sApplicationPath = null;
    String sFileName = null;
    String sFileExtension = null;

    // sRequestedEntry may begin with <application name>/.
    // Break that out into its separate pieces for querying.

    int nFirstSlash = sRequestedEntry.indexOf('/');
    // The entry may begin with an application name followed by a slash. Without a slash, a
    // non-shared request fails when RequireHome is set, returning without error keys.
    if (nFirstSlash == -1) {
      if ((!aIsSharedRequest) && (isHomeRequired())) {
        oLog.error(StringUtils.concat(0, "Application Path not specified in Request: ",
            sRequestedEntry));
        return dbAttempts;
      }

      // Requests without an application path are allowed for shared resources,
      // or when the home application is not required.
      sApplicationPath =
          (aApplicationName != null) ? aApplicationName : isConfigSnapshot
              .getApplicationPath();

      // Get the filename portion
      int nFileSep = sRequestedEntry.lastIndexOf('.');
      // The application path is the explicit name when given, else the snapshot's home
      // application. The name is split at its last dot: "logo.png" gives "logo" and "png", while
      // "README" gives "README" and an empty extension.
      if (nFileSep != -1) {
        sFileName = sRequestedEntry.substring(0, nFileSep);
        sFileExtension = sRequestedEntry.substring(nFileSep + 1);
      } else {
        sFileName = sRequestedEntry;
        sFileExtension = "";
      } // If/Else there was a filename separator
    } // No application path in the request
    else {
      /*
       * Go up to the last slash and determine the application ID. If the entry begins with a slash,
       * the application ID starts after it.
       */
      int lastSlash = sRequestedEntry.lastIndexOf('/');
      int appStart = 0;

      // A leading slash is skipped when locating the application name. In "/myapp/img/logo.png"
      // the first slash is at 0 and the last at 10, so the first slash moves to 6 and the
      // application becomes "myapp"; "/logo.png" has its last slash at 0 and leaves an empty
      // application.
      if (nFirstSlash == 0 && lastSlash > 0) {
        nFirstSlash = sRequestedEntry.indexOf('/', 1);
        appStart = 1;
      }

      sApplicationPath = sRequestedEntry.substring(appStart, nFirstSlash);
      // Get the filename portion: make certain we are finding the extension
      // separator *after*
      // the last slash, otherwise we might be getting a dot in a version number.
      // (Note also that
      // this way of finding the last typo for a final extension does not handle
      // multiple-dotted
      // file extensions, we don't currently do those.)

      int nFileSep = sRequestedEntry.lastIndexOf('.', sRequestedEntry.length() - 1);
      // Only a dot after the last slash separates the extension. "app/v1.2/file" has its dot at 6
      // and its last slash at 8, so it yields name "file" with no extension, while
      // "/myapp/img/logo.png" yields "logo" and "png".
      if (nFileSep > lastSlash) {
        sFileName = sRequestedEntry.substring(lastSlash + 1, nFileSep);

        int nExtensionOffset = sRequestedEntry.length();
        sFileExtension = sRequestedEntry.substring(nFileSep + 1, nExtensionOffset);
      } else {
        sFileName = sRequestedEntry.substring(lastSlash + 1);
        sFileExtension = "";
      } // If/Else there was a filename separator
    } // If/Else The request included an Application Path as its initial element

    // It's either a specified application path or the start home app.

    RulesetList reqRulesetList = isConfigSnapshot.getStoredRuleSetList();

    // Single-file lookups always use the snapshot's stored ruleset list, even when a thread is
    // present; hash slot 0 is preferred, with slot 1 as fallback.
    String sRSLHashVal = rhiSettings.getHashValue(isConfigSnapshot.getAccessGroup(), 0);

    if (sRSLHashVal == null) {
      sRSLHashVal = rhiSettings.getHashValue(isConfigSnapshot.getAccessGroup(), 1);
    }

    // The rule-file class is guessed from the name and extension; the binary class is tried later
    // if this lookup finds nothing.
    String sClassName = PRFileUtil.guessRuleFileType(sFileName, sFileExtension);

    ClipboardPage cpRequested =
        resolveFileFromDB(sClassName, sApplicationPath, sFileName, sFileExtension,
            reqRulesetList, sRSLHashVal, sRequestedEntry, forAssembleStatic);
    dbAttempts++;

    if (cpRequested == null) {
      // Without RequireHome, a miss is retried in the home application unless the requested
      // application already equals it ignoring case; a hit there switches the application path
      // used below.
      if (!isHomeRequired()) {
        // Try again with the home app

        String sHomeDirectory = isConfigSnapshot.getApplicationPath();

        // Avoid an unnecessary second attempt in a corner case...
        if (!sApplicationPath.equalsIgnoreCase(sHomeDirectory)) {
          cpRequested =
              resolveFileFromDB(sClassName, sHomeDirectory, sFileName, sFileExtension,
                  reqRulesetList, sRSLHashVal, sRequestedEntry, forAssembleStatic);
          dbAttempts++;

          if (cpRequested != null) {
            sApplicationPath = sHomeDirectory;
          }
        } // If not seeking for a Rule-File-* instance in the same application,
          // just as a sanity check
      } // If v7-style resolution should be performed if necessary
      else {
        // With RequireHome the entry must start with the application path used for the lookup;
        // otherwise the request is dropped without error keys.
        if (!sRequestedEntry.startsWith(sApplicationPath)) {
          oLog.error(StringUtils.concat(0, "Application Path not specified in Request: ",
              sRequestedEntry));
          return dbAttempts;
        }
      }

      // If no instance was found, check for a Rule-File-Binary instance.
      if ((cpRequested == null) && (!sClassName.equals("Rule-File-Binary"))) {
        // Any miss with a non-binary guess is retried as a binary rule file, using the same
        // home-application fallback rules.
        sClassName = "Rule-File-Binary";

        cpRequested =
            resolveFileFromDB(sClassName, sApplicationPath, sFileName, sFileExtension,
                reqRulesetList, sRSLHashVal, sRequestedEntry, forAssembleStatic);
        dbAttempts++;

        if (cpRequested == null) {
          if (!isHomeRequired()) {
            // Try again with the home app

            String sHomeDirectory = isConfigSnapshot.getApplicationPath();

            // Avoid an unnecessary second attempt in a corner case...
            if (!sApplicationPath.equalsIgnoreCase(sHomeDirectory)) {
              cpRequested =
                  resolveFileFromDB(sClassName, sHomeDirectory, sFileName, sFileExtension,
                      reqRulesetList, sRSLHashVal, sRequestedEntry,
                      forAssembleStatic);
              dbAttempts++;

              if (cpRequested != null) {
                sApplicationPath = sHomeDirectory;
              }
            } // If not seeking for a Rule-File-Binary instance in the same
              // application, just as a sanity check.

          } else {
            if (!sRequestedEntry.startsWith(sApplicationPath)) {
              oLog.error(StringUtils.concat(0, "Application Path not specified in Request: ",
                  sRequestedEntry));
              return dbAttempts;
            }
          }
        }
      } // check for a Rule-File-Binary instance
    } // If v7 Rule-File-Text resolution found nothing.

    // A final miss is a 404 whose message is the requested entry.
    if (cpRequested == null) {
      aResponseMap.put("com.lanritec.web.response.force_error_http_status",
          IntegerPool.get(404));
      aResponseMap.put("com.lanritec.web.response.force_error_message", sRequestedEntry);
    } // If that resolution strategy ended up with nothing
    else {
      // Here there be bytes!
      String sThisInstanceChecksum = null;
      String sMarkedSourceData = null;

      boolean bFileMustBePersonal = false;

      StringBuilder tempBuf = StringBuilderFactory.acquire(1024);

      try {
        // Resolve and return a datetime value for the file update datetime
        String sInstanceUpdateDateTime = cpRequested.getString("pxUpdateDateTime");

        // The update time falls back to the create time when empty. It is stored in milliseconds
        // so extractBundle can pick the newest member.
        if (sInstanceUpdateDateTime.length() == 0) {
          sInstanceUpdateDateTime = cpRequested.getString("pxCreateDateTime");
        }

        long lInstanceUpdateDateTime =
            prDateTimeUtils.parseDateTimeStamp(sInstanceUpdateDateTime).getTime();
        aReturnValues[EXTRACT_SINGLE_FILE_UPDATE_DATETIME] =
            Long.toString(lInstanceUpdateDateTime);

        // Shared files are named by checksum. CSS files get their checksum, and possibly a
        // rewritten source with marked image names, from markCssImages; other files use the stored
        // checksum property, or the conclusion cache when that property is empty.
        if (aIsSharedRequest) {
          if (bIsCssFile) {
            Map<String, String> sReturnedValues =
                markCssImages(cpRequested, reqRulesetList, aThread, rhiSettings.getRequestorID(), forAssembleStatic);
            if (sReturnedValues != null) {
              sMarkedSourceData = sReturnedValues.get("MarkedFileSource");
              sThisInstanceChecksum = sReturnedValues.get("FileChecksum");
              if (oLog.isInfoEnabled() && sMarkedSourceData != null) {
                oLog.info(StaticContentHelper.getStringAndClear(tempBuf.append("Successfully marked images in css file \"")
                        .append(cpRequested.getString("pyApplicationName")).append(".").append(sRequestedEntry)
                        .append("\"; RuleSet=").append(cpRequested.getString("pyRuleSet")).append(":")
                        .append(cpRequested.getString("pyRuleSetVersion"))));
              }
            }
          } // IF its a CSS file, its images are marked with their checksums
          else {
            String sFileCheckSum = cpRequested.getString("pyFileChecksum");
            if (sFileCheckSum.length() > 0) {
              sThisInstanceChecksum = sFileCheckSum;
            } else {
              String sFullFileName =
                  StaticContentHelper.getStringAndClear(tempBuf.append(sFileName).append(".").append(sFileExtension));
              sThisInstanceChecksum =
                  getRuleFileChecksum(sClassName, sApplicationPath, sFullFileName,
                      rhiSettings.getRequestorID(), reqRulesetList, aThread, forAssembleStatic);
            }
          } // get the file checksum from the database or conclusion cache

          // A shared file without a checksum cannot be named, so the request ends with a 500.
          if (sThisInstanceChecksum == null) {
            oLog.error(StaticContentHelper
                .getStringAndClear(tempBuf.append("Internal error: failed to retrieve checksum from ConclusionCache for an existing instance of ")
                    .append(sClassName).append(" class: \"").append(sApplicationPath).append('.')
                    .append(sFileName).append('.').append(sFileExtension).append('"')));
            aResponseMap.put("com.lanritec.web.response.force_error_http_status",
                IntegerPool.get(500));
            aResponseMap.put("com.lanritec.web.response.force_error_message",
                "An internal error occurred while looking up "
                    + "static content information.  Please contact your system "
                    + "administrator for help.");
            return dbAttempts;
          } // Run into problem, Failed to retrieve checksum from ConclusionCache
            // of instance of Rule-File-Text

          // Shared resources are served from the shared scope
          aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH] = scopes.getSharedScope();

          // Shared files go to the shared scope and use no hash directory.
          aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH] = null;
        } // It's a shared rule
        else {
          // Based on the ruleset of the resolved file, determine whether the
          // file should extract to the personal scope or the common scope

          String sRuleSet = cpRequested.getString("pyRuleSet");

          // A ruleset name containing '@' marks a personal rule, stored under the personal scope
          // in "<personal ruleset hash>/<hash slot 1>"; other rules go to the common scope under
          // hash slot 1.
          if ((bFileMustBePersonal) || (sRuleSet.indexOf('@') != -1)) {
            aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH] = scopes.getPersonalScope();
            aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH] =
                StaticContentHelper.getStringAndClear(tempBuf.append(rhiSettings.getPersonalRuleSetHash()).append('/')
                    .append(rhiSettings
                    .getHashValue(isConfigSnapshot.getAccessGroup(), 1)));
          } // It's a user's personal rule file
          else {
            aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH] = scopes.getCommonScope();
            aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH] =
                rhiSettings.getHashValue(isConfigSnapshot.getAccessGroup(), 1);
          } // It's a "normal" rule file
        } // If/Else it's a shared resource

        // Shared entries are renamed to "<name>_<checksum>.<ext>", dropping any application or
        // directory part; "logo" and "png" with checksum "9f3" give "logo_9f3.png".
        if (aIsSharedRequest) {
          sRequestedEntry =
              StaticContentHelper.getStringAndClear(tempBuf.append(sFileName)
                  .append("_")
                  .append(
                      sThisInstanceChecksum).append(".").append(sFileExtension));
        }

        // The target path starts with the seeded root. Temporary extraction appends the entry
        // directly, while other extraction appends the scope and then either the class directory
        // (shared) or the hash directory (non-shared).
        tempBuf.append(aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH]);

        if (bExtractToTemp) {
          tempBuf.append(sRequestedEntry);
        } else {
          // Without EnforceCase the entry is lower-cased, so file names on disk do not depend on
          // the letter case of the request.
          if (!isCaseEnforced()) {
            sRequestedEntry = StringUtils.toLowerCase(null, sRequestedEntry);
          }

          tempBuf.append(aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH]).append("/");

          if (aIsSharedRequest) {
            tempBuf.append(sClassName).append('/');
            // For shared requests the checksum-qualified entry is handed back so processRequest
            // can return it.
            aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH] = sRequestedEntry;
          } else {
            tempBuf.append(aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH]).append("/");
          } // Private ContextConfigurationHash directory
        } // Not an extract to the temporary directory

        // Shrinking applies only to JavaScript, and only when both the node and the access group
        // allow it.
        boolean bShrinkJavaScriptEnabled =
            (!bIsJavaScriptFile) ? false : (gNodeShrinkJavaScriptEnabled && rhiSettings
                .getShrinkJavaScriptEnabled(isConfigSnapshot.getAccessGroup()));

        // The "_shrk" or "_orig" suffix keeps shrunk and original JavaScript in separate files.
        if (bIsJavaScriptFile) {
          String sExtensionMarker = (bShrinkJavaScriptEnabled) ? "_shrk" : "_orig";

          tempBuf.append(sExtensionMarker);
        }

        String sCoreURL = StaticContentHelper.getStringAndClear(tempBuf);
        // The full path is returned so extractBundle can read the member back.
        aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_VFS_PATH] = sCoreURL;

        // Temporary bundle members and binary rule files are never compressed; other files are
        // compressed when their name passes isCompressible.
        boolean bDoCompression =
            bExtractToTemp ? false : // Not a temporary file
                ((!"Rule-File-Binary".equals(cpRequested.getString("pxObjClass"))) ? isCompressible(sCoreURL)
                    : false); // Not a binary file

        boolean successfulWrite = false;
        CpuTimer cpuTimer =
            CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
        try {
          HTTPPrepOutputStream hposExtracted =
              new HTTPPrepOutputStream(new PRFile(sCoreURL),
                  bDoCompression ? gServerGZIPEnabled : false,
                  bDoCompression ? gServerZIPEnabled : false);
          // writeFile sets the error keys itself on failure; only a successful write leads to
          // closing the stream.
          if (writeFile(cpRequested, aResponseMap, hposExtracted, bShrinkJavaScriptEnabled,
              sMarkedSourceData)) {
            successfulWrite = true;
            hposExtracted.close();

            // Only files outside the temporary directory get the instance's timestamp
            if (!bExtractToTemp) {
              // Only files in the store get the instance's timestamp. Temporary members keep their
              // write time, and the bundle takes its time from the members' update values instead.
              hposExtracted.setLastModified(lInstanceUpdateDateTime);
            }
          } else {
            if (oLog.isDebugEnabled()) {
              oLog.debug(StaticContentHelper.getStringAndClear(tempBuf
                  .append("Error while writing ").append(sCoreURL)));
            }
            // Lets the stream discard what it wrote after a failed write.
            hposExtracted.cleanupAfterFailure();

          }
        } finally {
          // The elapsed wall time is added to the written-files statistics on every outcome, and a
          // success is also logged at debug level in milliseconds.
          CpuTimer endTime =
              CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
          double elapsedTime = (endTime.getWallSeconds() - cpuTimer.getWallSeconds());
          mStatistics.mFilesWrittenTotalElapsedMS += elapsedTime;
          if (successfulWrite && oLog.isDebugEnabled()) {
            oLog.debug(StaticContentHelper.getStringAndClear(tempBuf
                .append("Successful write of: ").append(sCoreURL).append(" took ")
                .append((int) (elapsedTime * 1000.0)).append(" ms.")));
          }
          CpuTimerFactory.release(endTime);
          CpuTimerFactory.release(cpuTimer);
        } // try/finally
      } finally {
        // Returns the pooled builder on every path, including the early 500 return.
        StringBuilderFactory.release(tempBuf);
      } // try/finally
    } // if/else a rule was found to extract
    return dbAttempts;
  } // extractSingleFile


  /**
   * Process the markedCssImages for a given Rule-File-Text
   * @param aDefinition css file in form of the Rule-File-Text instance
   * @param aRulesetList request ruleset list
   * @param aThread pega thread
   * @param aRequestorID String
   * @return returned values from getRuleFileInfo in form of Map 
   * @throws IOException
   */
  @Override
  public Map<String, String> markCssImages(final ClipboardPage aDefinition, final RulesetList aRulesetList, final PRThread aThread, final String aRequestorID, final boolean forAssembleStatic)
      throws IOException {
    // Returns null when no checksum was obtained. Otherwise the map has "FileChecksum" and, only
    // when some image reference was rewritten, "MarkedFileSource".
    Map<String, String> returnValues = null;
    final StringBuilder aTempBuf = StringBuilderFactory.acquire();
    final String sCssApplicationName = aDefinition.getString("pyApplicationName");
    final String sCssFileName = aDefinition.getString("pyFileName");
    final String sCssFileType = aDefinition.getString("pyFileType");
    // The CSS file is looked up in the conclusion cache as "<name>.<type>" within its own
    // application.
    final String sCssFullFileName = StaticContentHelper.getStringAndClear(aTempBuf.append(sCssFileName).append(".").append(sCssFileType));
    // The three placeholder entries name the results the conclusion cache is to fill: the CSS
    // checksum, a map of image checksums and the list of embedded images.
    final Map aRuleFileInfo = new HashMap();
    aRuleFileInfo.put("action_return_checksum", "");
    aRuleFileInfo.put("action_return_css_images_checksums", "");
    aRuleFileInfo.put("action_return_css_images_list", "");

    // With a thread the cache is called directly. Otherwise the call runs under a lock on the
    // requestor named by aRequestorID, which must then be a real ID.
    if (aThread != null) {
      scopes.getConclusionCache().getRuleFileInfo("Rule-File-Text", sCssFullFileName, sCssApplicationName, aRulesetList, aRuleFileInfo, forAssembleStatic);
    } else {
      if (aRequestorID == null || aRequestorID.length() == 0 || ("none").equals(aRequestorID)) {
        // Had no thread, but could not resolve the requestor,
        throw new IllegalArgumentException("aThread is null and aRequestorID is not valid");
      }
      
      try {
        PREngineProvider.getSession().doWithRequestorOrThreadLocked(aRequestorID, 0, -1L, null, null, null, null,
            new EngineRunnable() {
              @Override
              public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
                // Log diagnostics for an unexpected null requestor or null thread
                if (aRequestor == null) {
                  // These warnings only record the unexpected state; the lookup below runs
                  // regardless.
                  oLog.warnForced(StringUtils
                      .concat(0, "Run into unexpected state: Null requestor attempting to lock reqID=", aRequestorID, " with doWithRequestorOrThreadLocked() on StaticContentResolverImpl.markCssImages(R-F-T", sCssFullFileName, ",", sCssApplicationName, ",", aRulesetList, ",", aRuleFileInfo), ").");

                } else if (ThreadContainer.get() == null) {
                  oLog.warnForced(StringUtils.concat(0, "Run into unexpected state: Null thread while attempting to lock reqID=", aRequestorID, " (MThd=", aRequestor.isMultiThreadRequestor(), " with doWithRequestorOrThreadLocked() on StaticContentResolverImpl.markCssImages(R-F-T", sCssFullFileName, ", ", sCssApplicationName, ", aRulesetList, aRuleFileInfo)"));
                }

                scopes.getConclusionCache().getRuleFileInfo("Rule-File-Text", sCssFullFileName, sCssApplicationName, aRulesetList, aRuleFileInfo, forAssembleStatic);
                return null;
              }
            }, // EngineRunnable
            true, false, false, null);
      } catch (RequestorLockException e1) {
        // Lock failures are only logged, and the placeholder entries then stay as they were.
        oLog.warn("RequestorLockException for sRequestorID = " + aRequestorID, e1);
      } catch (StaleRequestorError e2) {
        oLog.warn("StaleRequestorError for sRequestorID = " + aRequestorID, e2);
      } catch (ObtainRequestorException e3) {
        oLog.warn("ObtainRequestorException for sRequestorID = " + aRequestorID, e3);
      }
    }

    // Only a null checksum skips the result; an empty placeholder still produces a map.
    final String sThisCssFileChecksum = (String) aRuleFileInfo.get("action_return_checksum");
    // if the checksum for the instance was found then is must be a right one
    if (sThisCssFileChecksum != null) {
      returnValues = new HashMap<String, String>(2);
      returnValues.put("FileChecksum", sThisCssFileChecksum);

      StringMap mCssImagesChecksums = null;
      try {
        // When the entry still holds its empty-string placeholder, the cast fails; that case is
        // logged with context, and no marking is done.
        mCssImagesChecksums = (StringMap) aRuleFileInfo.get("action_return_css_images_checksums");
      }

      catch (ClassCastException cce) {
        StringBuilder sb = StringBuilderFactory.acquire();
        sb.append("Application Name :" + sCssApplicationName);
        sb.append(" RequestorID :" + aRequestorID);
        sb.append(" File Name: " + sCssFullFileName);
        if (aThread != null) {
          sb.append(" Thread Name: " + aThread.getName());
        }
        oLog.error(StringBuilderFactory.exchangeForString(sb));

      }

      if (mCssImagesChecksums != null) {
        StringBuilder sbSourceDataToMark = null;
        try {
          // Each list entry is a String array whose element 0 is the full image file name, element
          // 2 its base name and element 3 its type; entries with fewer than four elements are
          // warned about and skipped.
          final ArrayList<String[]> alCssEmbeddedImages = (ArrayList<String[]>) aRuleFileInfo.get("action_return_css_images_list");

          final String sSourceData = aDefinition.getString("pyFileSource");
          for (int i = 0; i < alCssEmbeddedImages.size(); i++) {
            final String[] aImageKeys = alCssEmbeddedImages.get(i);
            // the array must have at least four elements to be correct
            if (aImageKeys.length < 4) {
              // deserves to be warned and can not continue here
              oLog.warnForced(StaticContentHelper.getStringAndClear(aTempBuf.append("This CssEmbeddedImage entry \"").append(Arrays.asList(aImageKeys).toString()).append("\" is not correct in this Rule-File-Text instance \"").append(aDefinition.getString("pzInsKey")).append("\"")));
            } else {
              // collect image info
              final String sImageFullFileName = aImageKeys[0];
              final String sImageFileName = aImageKeys[2];
              final String sImageFileType = aImageKeys[3];
              // Images are matched by full file name in the checksum map; images without a
              // checksum are left as they are.
              final String sImageChecksum = mCssImagesChecksums.getString(sImageFullFileName);
              // if there is no checksum for the image there is no need to mark the resource
              if (sImageChecksum != null) {
                // if sbSourceDataToMark is null, then sbSourceDataToMark = new instence of StringBuilder and copy the data from the rule
                if (sbSourceDataToMark == null) {
                  // initial length can be defined using  markers length multiplied by the number of markers
                  // plus file length 
                  sbSourceDataToMark = StringBuilderFactory.acquire((int) (sSourceData.length() + sImageChecksum.length() * 1.5 * alCssEmbeddedImages.size() * 7));
                  // The source is copied only once, on the first image that needs marking. The
                  // builder is sized as source length plus checksum length × 1.5 × image count ×
                  // 7, so a 10000-character source with a 32-character checksum and 2 images gives
                  // 10672.
                  sbSourceDataToMark.append(sSourceData);
                }
                // need to find resource position in the string 
                int nEmbeddedResourceIndex = sbSourceDataToMark.indexOf(sImageFullFileName);
                // Every occurrence of the full image name is visited, except one at index 0, which
                // has no preceding character. An occurrence counts as a reference only when
                // preceded by a slash, quote, apostrophe, parenthesis, backslash, space or tab;
                // any other occurrence is skipped.
                while (nEmbeddedResourceIndex > 0) {
                  // get the character before the start of the ocurrance 
                  char precedingChar = sbSourceDataToMark.charAt(nEmbeddedResourceIndex - 1);
                  // if the preceding chanracter is in this list then it does requires marking
                  if (precedingChar == '/' || precedingChar == '\"' || precedingChar == '\'' || precedingChar == '(' || precedingChar == '\\' || precedingChar == ' ' || precedingChar == '\t') {
                    // Two markers are inserted, "_<checksum>" after the base name and "!!.<type>"
                    // after the now longer full name, and the search then moves past the name and
                    // both markers. With "logo.png" and checksum "c1", "url(logo.png)" becomes
                    // "url(logo_c1.png!!.png)".
                    final String sChecksumMarker = StaticContentHelper.getStringAndClear(aTempBuf.append("_").append(sImageChecksum));
                    final String sExtensionMarker = StaticContentHelper.getStringAndClear(aTempBuf.append("!!.").append(sImageFileType));
                    // insert markers into the string buffer
                    sbSourceDataToMark.insert(nEmbeddedResourceIndex + sImageFileName.length(), sChecksumMarker);
                    sbSourceDataToMark.insert(nEmbeddedResourceIndex + sImageFullFileName.length() + sChecksumMarker.length(), sExtensionMarker);
                    // enhance the index of the search so it does not find it again 
                    nEmbeddedResourceIndex += (sImageFullFileName.length() + sChecksumMarker.length() + sExtensionMarker.length());
                  } else {
                    // index was added for the previous search to start from different position
                    nEmbeddedResourceIndex += sImageFullFileName.length();
                  } // if is a marked occurence of the resource or some other occurence not valid image reference

                  // run the index in the staring buffer  
                  nEmbeddedResourceIndex = sbSourceDataToMark.indexOf(sImageFullFileName, nEmbeddedResourceIndex);
                } // while there are more occurences of the resource
              } // if sImageChecksum != null

            } // else if particular "aImageKeys" entry is correct
          } // for each embedded image

          // The rewritten source is returned only when something was inserted, which shows as the
          // buffer being longer than the original.
          if (sbSourceDataToMark != null && sbSourceDataToMark.length() > sSourceData.length()) {
            returnValues.put("MarkedFileSource", sbSourceDataToMark.substring(0, sbSourceDataToMark.length()));
          }
        } finally {
          if (sbSourceDataToMark != null) {
            StringBuilderFactory.release(sbSourceDataToMark);
          }
        } // try / finally
      } // if found mapped checksums of the embedded images
    } // if could run getRuleFileInfo for the css rule
    if (aTempBuf != null) {
      StringBuilderFactory.release(aTempBuf);
    }

    return returnValues;
  } // markCssImages

  /**
   * Opens the supplied specific instance of a rule and, if the requestor has access to it, writes it under the global
   * scope in the "specificinstances" directory.
   * 
   * @param sSpecificInstanceKey
   * @param aRequestorID
   * @param aReturnValues
   * @return Returns the number of database attempts.
   */
  private int extractSpecificInstance(Map aResponseMap, String sSpecificInstanceKey,
      String aRequestorID, String[] aReturnValues, IPRThread aThread, ITenantInformation aTenantInfo) {

    // Reports one database attempt, the open by key.
    int dbAttempts = 1;

    // There's no escaping the need to open the instance...
    ClipboardPage cpRequested =
        openFileFromDB(aRequestorID, sSpecificInstanceKey, aThread,
            aTenantInfo != null ? aTenantInfo.getTenantHash() : TenantIdentifier.oDefaultShared.getTenantHash());

    // Without tenant information, the default shared tenant's hash selects the engine database
    // used when no thread is bound. A missing instance and denied access get the same 404, so the
    // reply does not tell them apart.
    if ((cpRequested == null) || (!haveAccess(aRequestorID, cpRequested, aThread))) {
      aResponseMap.put("com.lanritec.web.response.force_error_http_status", IntegerPool
          .get(404)); // File Not Found
      aResponseMap.put("com.lanritec.web.response.force_error_message",
          "File not found in database or there is no access");
    } else {
      // Dashes and '@' in the ruleset name, and dashes in its version and in the class name,
      // become underscores so they can appear in a path.
      String sRuleSet = cpRequested.getString("pyRuleSet").replace('-', '_').replace('@', '_');
      String sRuleSetVersion =
          cpRequested.getString("pyRuleSetVersion").replace('-', '_');
      String sApplicationName = cpRequested.getString("pyApplicationName");
      String sRFTName = cpRequested.getString("pyFileName");
      String sRFTType = cpRequested.getString("pyFileType");
      String sRelativePath = cpRequested.getStringIfPresent("pyRelativePath");
      String sObjClassName = cpRequested.getString("pxObjClass").replace('-', '_');

      StringBuilder sWriteURLBuf = StringBuilderFactory.acquire(1024);
      // The relative URL is "<class>/<application>/[<relative
      // path>/]<ruleset>_<version>_<name>.<type>", lower-cased. For example, class
      // "Rule-File-Text", application "MyApp", ruleset "Base-Lib", version "01-02-03" and file
      // "main.js" give "rule_file_text/myapp/base_lib_01_02_03_main.js".
      sWriteURLBuf.append(sObjClassName).append('/').append(sApplicationName).append(
          '/');

      sRelativePath = sRelativePath.trim();
      if (sRelativePath.length() > 0) {
        sWriteURLBuf.append(sRelativePath).append('/');
      }

      sWriteURLBuf.append(sRuleSet).append('_').append(sRuleSetVersion).append('_').append(
          sRFTName).append('.').append(sRFTType);
      String sWriteURL =
          StringUtils.toLowerCase(null, StringBuilderFactory.exchangeForString(sWriteURLBuf));

      // The instance is written under root + global scope + "/specificinstances/" + that URL, and
      // the parts are returned for processRequest's reply.
      aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH] = scopes.getGlobalScope();
      aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH] = "specificinstances";
      aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH] = sWriteURL;

      String sCoreURL =
          StringUtils.concat(0, aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_ROOT_PATH],
              aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_PATH], "/",
              aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_HASH], "/",
              aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_RESOLVED_PATH]);
      aReturnValues[EXTRACT_SINGLE_FILE_RETVAL_VFS_PATH] = sCoreURL;

      // Written without compression or shrinking; failures are reported through aResponseMap.
      prepareAndWriteFile(sCoreURL, cpRequested, aResponseMap);
    }

    return dbAttempts;
  } // extractSpecificInstance

  /**
   * Returns the engine database for the given tenant, creating it on first use.
   * 
   * @param aTenantHash
   * @return
   * @throws ConfigurationException
   */
  private EngineDatabase getEngineDatabaseInstance(String aTenantHash)
      throws ConfigurationException {
    // containsKey followed by putIfAbsent means concurrent first calls may each construct an
    // engine database, but only the first one stored is kept, and every caller gets that one back.
    if (!oDatabaseEngineInstances.containsKey(aTenantHash)) {
      oDatabaseEngineInstances.putIfAbsent(aTenantHash, (EngineDatabase) PREngineProvider.getData().ctorDatabaseImpl(null, aTenantHash));
    }

    return oDatabaseEngineInstances.get(aTenantHash);
  }

  /**
   * Write the content of ClipboardPage (aFileInstance) to the file in aFilePath.
   * 
   * @param aFilePath
   *          - Path of the file to write.
   * @param aFileInstance
   *          - Clipboard page containing the file to write.
   * @param aResponseMap
   *          - Receives the error status and message if writing fails; may be null.
   */
  private void prepareAndWriteFile(String aFilePath, ClipboardPage aFileInstance, Map aResponseMap) {
    // The elapsed wall time of the write is added to the statistics on every path. An IOException
    // from opening the stream becomes a 500 in aResponseMap when a map is given.
    boolean successfulWrite = false;
    CpuTimer cpuTimer =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
    HTTPPrepOutputStream hposExtracted = null;

    try {
      hposExtracted = new HTTPPrepOutputStream(new PRFile(aFilePath), false, false);
      if (writeFile(aFileInstance, aResponseMap, hposExtracted, false, null)) {
        successfulWrite = true;
        hposExtracted.close();

      } // If the file was successfully written
      else {
        if (oLog.isDebugEnabled()) {
          oLog.debug(StringUtils.concat(0, "Error while writing ", aFilePath));
        }
        hposExtracted.cleanupAfterFailure();
      }
    } // try
    catch (IOException ioEx) {
      String sErrorMsg =
          StringUtils.concat(0, "Error while writing ", ioEx, "\n", ioEx.getMessage());

      oLog.error(sErrorMsg);

      if (aResponseMap != null) {
        aResponseMap.put("com.lanritec.web.response.force_error_http_status",
            IntegerPool.get(500));
        aResponseMap.put("com.lanritec.web.response.force_error_message", sErrorMsg);
      }

      if (hposExtracted != null) {
        hposExtracted.cleanupAfterFailure();
      }
      return;
    } // try/catch
    finally {
      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
      double elapsedTime = (endTime.getWallSeconds() - cpuTimer.getWallSeconds());
      mStatistics.mFilesWrittenTotalElapsedMS += elapsedTime;
      if (successfulWrite && oLog.isDebugEnabled()) {
        oLog.debug(StringUtils.concat(0, "Successful write of: ", aFilePath,
            " took ", Integer.toString((int) (elapsedTime * 1000.0)), " ms."));
      }
      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(cpuTimer);
    } // try/finally

  } // prepareAndWriteFile

  /**
   * Only logs the effective configuration, and only at debug level; strictness is listed as
   * "(none)" or as the set flags in the order EnforceCase, EnforcePaths, RequireHome.
   */
  public void init() {
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Writing GZIP instances: ",
          gServerGZIPEnabled,
          "\nWriting ZIP instances: ", gServerZIPEnabled,
          "\nShrinking JavaScript files: ",
          gNodeShrinkJavaScriptEnabled));

      String sStrictness = null;

      if (gStrictness == 0) {
        sStrictness = "(none)";
      } else {
        if ((gStrictness & STRICTNESS_ENFORCECASE) != 0) {
          sStrictness = "EnforceCase";
        }

        if ((gStrictness & STRICTNESS_ENFORCEPATH) != 0) {
          if (sStrictness != null) {
            sStrictness += ", EnforcePaths";
          } else {
            sStrictness = "EnforcePaths";
          }
        }

        if ((gStrictness & STRICTNESS_REQUIREHOME) != 0) {
          if (sStrictness != null) {
            sStrictness += ", RequireHome";
          } else {
            sStrictness = "RequireHome";
          }
        }
      }

      oLog.debug(StringUtils.concat(0, "Strictness: ", sStrictness));
    } // If debug mode is enabled
  } // init

  /**
   * Lists every instance of the given class in the requestor's personal ruleset and writes each
   * one through a thread of the requestor that belongs to the decoded access group. Returns the
   * number of rows found minus those whose write threw an IOException.
   */
  private int extractForSpecificClass(String aExtractForClassName,
      IPRRequestor aRequestor, String aEncodedAccessGroup, String aTenantHash) {

    int nCheckedOutRules = 0;
    int nFailedToExtractRules = 0;
    ClipboardPage cpPersonalRules = null;
    StringBuilder tempBuf = StringBuilderFactory.acquire(1024);

    try {
      ClipboardProperty propResults = null;
      try {
        PersonalRuleSetData personalRuleSetData =
            aRequestor.getSessionAuthorization().getPersonalRuleSetData();
        String sPersonalRuleSetName = personalRuleSetData == null ? null : personalRuleSetData
            .getPersonalRuleSetName();
        // Whether the requestor has a current thread decides how the query runs: through the
        // tenant's engine database with literal values, or through the thread's database with
        // values on the list page.
        IPRThread thread = (IPRThread) aRequestor.getThread();

        if (thread == null) {

          // Have no authenticated thread, but still need to extract personal rules...

          cpPersonalRules = aRequestor.createPage("Code-Pega-List", "");

          // A maximum of 0 asks for every matching row.
          cpPersonalRules.putString("pyMaxRecords", "0");

          // Quotes in the ruleset name are doubled to keep the SQL literal intact
          String sSQL =
              "select pzPVStream from {Class:" + aExtractForClassName
                  + "} where pyRuleSet = '"
                  + (sPersonalRuleSetName == null ? null : sPersonalRuleSetName.replace("'", "''"))
                  + "' and";

          // The ruleset name is embedded with its single quotes doubled, so it stays one SQL
          // string literal. "Rule-File-Binary" selects only binary rows; any other class selects
          // text and form rows.
          if (aExtractForClassName.equals("Rule-File-Binary")) {
            sSQL += " pxObjClass = 'Rule-File-Binary'";
          } else {
            sSQL += " pxObjClass in ('Rule-File-Text', 'Rule-File-Form')";
          }

          EngineDatabase databaseObj = getEngineDatabaseInstance(aTenantHash);
          // The cached engine database is shared by every caller that has no thread, so it is used
          // under its own lock.
          synchronized (databaseObj) {
            databaseObj.executeRDB(sSQL, cpPersonalRules);
          }

        } else {
          cpPersonalRules = aRequestor.createPage("Code-Pega-List", "CheckedOutRuleFiles");

          // Don't constrain the maximum number of records; extract them all!
          cpPersonalRules.putString("pyMaxRecords", "0");
          // The list page carries the ruleset name and class names, and the query refers to them
          // as page properties instead of embedding them.
          cpPersonalRules.putString("RuleSetName", sPersonalRuleSetName);

          String sSQL =
              "select pzPVStream from {Class:" + aExtractForClassName
                  + "} where pyRuleSet = {CheckedOutRuleFiles.RuleSetName} and ";

          if (aExtractForClassName.equals("Rule-File-Binary")) {
            cpPersonalRules.putString("RFBinary", "Rule-File-Binary");
            sSQL += " pxObjClass = {CheckedOutRuleFiles.RFBinary}";
          } else {
            cpPersonalRules.putString("RFForm", "Rule-File-Form");
            cpPersonalRules.putString("RFText", "Rule-File-Text");
            sSQL +=
                " pxObjClass in ({CheckedOutRuleFiles.RFText}, {CheckedOutRuleFiles.RFForm})";
          }

          Database db = thread.getDatabase();
          db.executeRDB(sSQL, cpPersonalRules);
        }
        propResults = cpPersonalRules.getProperty("pxResults");
      } // try
      catch (DatabaseException dbEx) {
        oLog.error("Error listing personal rules for extraction", dbEx);
        return nCheckedOutRules; // 0
      }

      // The row count is captured inside the condition and also serves as the starting value of
      // the return.
      if ((propResults != null) && ((nCheckedOutRules = propResults.size()) > 0)) {
        String sAccessGroup =
            PREngineProvider.getSession().static_ContextMap().getContextConfig(aEncodedAccessGroup)
                .getAccessGroup();
        // The bound thread is saved because the loop binds other threads while writing.
        IPRThread threadToRestore = (IPRThread) ThreadContainer.get();

        try {
          for (int i = 1; i <= nCheckedOutRules; i++) {
            ClipboardPage cpPersonalRule;
            cpPersonalRule = propResults.getPageValue(i);

            if (oLog.isInfoEnabled()) {
              oLog.info(StaticContentHelper.getStringAndClear(tempBuf.append("Extracting ")
                  .append(cpPersonalRule.getString("pzInsKey")).append(
                      " for personal ruleset ").append(cpPersonalRule.getString("pyRuleSet"))));
            }

            try {
              // Search for a thread of the requestor in the given access group
              // and write the personal rule with it

              boolean bDoneSearching = false;
              // Threads are searched by name until one whose current access group equals the
              // decoded one is found. That thread is bound and used to write the rule, with the
              // write forced even when the ruleset is not in its list.
              Iterator iterNames = aRequestor.getThreadNames().iterator();
              while ((!bDoneSearching) && (iterNames.hasNext())) {
                IPRThread prtRef = (IPRThread) aRequestor
                    .getThread((String) iterNames.next());
                if (prtRef != null
                    && prtRef.getThreadPage()
                        .getString("pxCurrentAccessGroup").equals(sAccessGroup)) {
                  bDoneSearching = true;
                  ThreadContainer.put(prtRef);
                  mStatistics.mPersonalFilesExtractedCount += writeInstance(
                      cpPersonalRule, prtRef, 0, // don't override shrink
                      true); // force writting the instance regardless of ruleset in list
                } // If the thread is in the given access group
              } // Whilst there might be more threads, and have not yet written the personal rule using a
                // thread
            } // try
            catch (IOException ioEx) {
              // A failed write is counted and logged, and the loop continues with the next rule.
              nFailedToExtractRules++;
              oLog.error("Error writing personal extracted content for \""
                  + cpPersonalRule.getString("pzInsKey") + "\"", ioEx);
            }
          } // For each personal rule to extract
        } // try
        finally {
          // The saved thread is bound again after the loop when there was one.
          if (threadToRestore != null) {
            ThreadContainer.put(threadToRestore);
          }
        } // try/finally
      } // If there were personal rules to extract
    } // try
    finally {
      StringBuilderFactory.release(tempBuf);

      // The list page is removed from the requestor whether or not the query and the writes
      // succeeded.
      if (cpPersonalRules != null) {
        aRequestor.removePage(cpPersonalRules);
      }
    }
    return (nCheckedOutRules - nFailedToExtractRules);
  } // extractForSpecificClass

  /**
   * Extracts the requestor's checked-out text, form and binary rule files into its personal
   * directory "<personal store>/<personal ruleset hash>/<hash slot 1 for the access group>".
   * Extraction happens only when that directory does not exist yet, and the method returns the
   * number of files extracted.
   */
  @Override
  public int doPersonalExtraction(IPRRequestor aRequestor, String aEncodedAccessGroup) {
    if (aRequestor == null) {
      throw new IllegalArgumentException("aRequestor may not be null");
    }

    int nPersonalRuleFileCount = 0;
    String sPersonalDirName = null;

    CpuTimer startTime =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);

    boolean bGotLock = false;

    try {
      StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
      PersonalRuleSetData personalRuleSetData =
          aRequestor.getSessionAuthorization().getPersonalRuleSetData();
      String personalRuleSetHash =
          personalRuleSetData == null ? null : personalRuleSetData.getPersonalRuleSetHash();
      tempBuf.append(scopes.getPersonalStorePath())
          .append(personalRuleSetHash).append('/').append(
              aRequestor.getSessionAuthorization().getHashInfo().getHashValue(
                  aEncodedAccessGroup, 1));
      PRFile prHashDir =
          new PRFile(StringBuilderFactory.exchangeForString(tempBuf));

      sPersonalDirName = prHashDir.getAbsolutePath();

      // The directory's write lock is held for the whole extraction and released in finally only
      // if it was obtained, so concurrent requests for the same directory wait rather than extract
      // twice.
      FileLockManager.writeLock(sPersonalDirName); // Acquire write lock for
      // the directory
      bGotLock = true;

      // An existing directory counts as already extracted, and nothing is written; a directory
      // that cannot be created is logged with a stack trace.
      if (!prHashDir.exists()) {
        if (prHashDir.mkdirs()) {

          // "Rule-File-" covers the text and form rules (see extractForSpecificClass); binaries
          // are extracted in a second pass.
          nPersonalRuleFileCount +=
              extractForSpecificClass("Rule-File-", aRequestor, aEncodedAccessGroup,
                  aRequestor.getTenantIDHash());

          nPersonalRuleFileCount +=
              extractForSpecificClass("Rule-File-Binary", aRequestor, aEncodedAccessGroup,
                  aRequestor.getTenantIDHash());

          mStatistics.mPersonalRuleSetExtractionsCount++;
        } else {
          oLog
              .error("Failed to create static content personal directory: "
                  + sPersonalDirName, new Throwable());
        }
      } // Need to extract personal ruleset contents
    } // try
    finally {
      if (bGotLock) {
        FileLockManager.writeUnlock(sPersonalDirName);
      }

      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
      double elapsedTime = (endTime.getWallSeconds() - startTime.getWallSeconds());
      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(startTime);
      mStatistics.mPersonalRuleSetExtractionsTotalElapsedMS += elapsedTime;

      // Logged at info level when debug is on, or when info is on and at least one rule was
      // extracted.
      if ((oLog.isDebugEnabled())
          || (oLog.isInfoEnabled() && (nPersonalRuleFileCount > 0))) {
        oLog.info(StringUtils.concat(0, "extracted ", nPersonalRuleFileCount,
            " checked out rules in ", Integer
                .toString((int) (elapsedTime * 1000.0)),
            " ms into user's personal directory: (", sPersonalDirName));
      } // If debug mode is enabled or there were personal rules checked out
    } // try/finally

    return nPersonalRuleFileCount;
  } // doPersonalExtraction

  /**
   * Decides by the lower-cased name's suffix: names ending in cab, zip, jsp, pdf, svg, clx or gz
   * are not compressed. The suffixes carry no dot, so only the final letters count:
   * "archive.tar.gz" is refused, while "app.js_shrk" is accepted.
   */
  private static boolean isCompressible(String aFileName) {
    String sNormalizedName = StringUtils.toLowerCase(null, aFileName);
    return ((!sNormalizedName.endsWith("cab"))
        && (!sNormalizedName.endsWith("zip"))
        && (!sNormalizedName.endsWith("jsp"))
        && (!sNormalizedName.endsWith("pdf"))
        && (!sNormalizedName.endsWith("svg"))
        && (!sNormalizedName.endsWith("clx")) && (!sNormalizedName
        .endsWith("gz")));
  } // isCompressible

  /**
   * Opens an instance by its handle through the given thread, else the bound thread, else the
   * tenant's cached engine database under its lock; database errors are logged and give null.
   */
  @Override
  public ClipboardPage openFileFromDB(String aRequestorID, String aInstanceHandle,
      PRThread aThread, String aTenantHash) {
    if ((aInstanceHandle == null) || (aInstanceHandle.length() == 0)) {
      throw new IllegalArgumentException("aInstanceHandle may not be null or blank");
    }

    ClipboardPage cpResult = null;
    try {
      if (aThread == null) {
        aThread = (IPRThread) ThreadContainer.get();
      }
      // The cache build section is entered before the read and always left in finally with the
      // saved setting, even when the open fails.
      boolean origCacheSetting = PREngineProvider.getData().getCacheContainer().startAssemblyOrOtherCacheBuildSection(aThread);

      try {
        if (aThread == null) {
          EngineDatabase databaseObj = getEngineDatabaseInstance(aTenantHash);
          synchronized (databaseObj) {
            cpResult = databaseObj.open(aInstanceHandle, false);
          }
        } else {
          Database aDb = aThread.getDatabase();
          cpResult = aDb.open(aInstanceHandle, false);
        }
      } finally {
        PREngineProvider.getData().getCacheContainer().endAssemblyOrOtherCacheBuildSection(aThread, origCacheSetting);
      }
    } // try
    catch (DatabaseException dbEx) {
      oLog.error("Database Exception Reading File From Database :" + dbEx.getMessage(), dbEx);
    }

    return cpResult;
  } // openFileFromDB

  /**
   * Builds the key map from class, application, file name and type, and delegates to the map-based
   * overload.
   */
  @Override
  public ClipboardPage resolveFileFromDB(String aClassName, String aApplicationPath,
      String aFileName, String aFileExtension, RulesetList aRuleSetList,
      String aRuleSetListHash, String sRequestedURL, boolean forAssembleStatic) {
    StringMap strMap = (StringMap) new HashStringMap();

    strMap.putString("pxObjClass", aClassName);
    strMap.putString("pyApplicationName", aApplicationPath);
    strMap.putString("pyFileName", aFileName);
    strMap.putString("pyFileType", aFileExtension);
    return resolveFileFromDB(strMap, aRuleSetList, aRuleSetListHash, sRequestedURL, forAssembleStatic);
  } // resolveFileFromDB

  /**
   * Resolves a rule file for the key map and ruleset list through the bound thread's database or
   * the tenant's cached engine database. When strictness is on, a result whose expected URL
   * differs from the requested URL is logged and replaced by null.
   */
  public ClipboardPage resolveFileFromDB(StringMap aInstanceKeys,
      RulesetList aRuleSetList, String aRuleSetListHash, String sRequestedURL, boolean forAssembleStatic) {
    ClipboardPage cpResult = null;
    CpuTimer startTime =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
    try {
      try {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        
        String pyFileName = aInstanceKeys.getString("pyFileName");
        String pyFileType = aInstanceKeys.getString("pyFileType");
        // Skin and harness CSS files whose names start with "pzskinv2_" or "pzharnessv2_" are
        // always taken from the assembled static content, whatever the caller asked.
        if ("css".equals(pyFileType) && (pyFileName.startsWith("pzskinv2_") || pyFileName.startsWith("pzharnessv2_"))) {
          forAssembleStatic = true;
        }

        // Assembled files are looked up for application "webwb". They bypass the read count, the
        // ruleset-hash statistics and the URL check, so only the timing in finally applies to
        // them.
        if (forAssembleStatic) {
          if (thread == null) {
            // Without a thread, the tenant comes from the ruleset list's specializations.
            EngineDatabase databaseObj = getEngineDatabaseInstance(aRuleSetList.getSpecializations().getTenantIdentifier().getTenantHash());
            synchronized (databaseObj) {
              return getAssembledFile(databaseObj, "webwb", pyFileName, pyFileType);
            }
          }
          EngineDatabase db = (EngineDatabase) thread.getDatabase();
          return getAssembledFile(db, "webwb", pyFileName, pyFileType);
        } else {
          mStatistics.mFilesReadFromDBCount++;
          if (thread == null) {
            EngineDatabase databaseObj = getEngineDatabaseInstance(aRuleSetList.getSpecializations().getTenantIdentifier().getTenantHash());
            synchronized (databaseObj) {
              cpResult = databaseObj.openStaticContentRule(aInstanceKeys, aRuleSetList, aRuleSetListHash);
            }
          }
          else {
            EngineDatabase db = (EngineDatabase) thread.getDatabase();
            cpResult = db.openStaticContentRule(aInstanceKeys, aRuleSetList, aRuleSetListHash);
          }
          // Records the ruleset-list hash so the statistics can count distinct lists.
          if (aRuleSetListHash != null) {
            mStatistics.mUniqueRuleSetListHashes.put(aRuleSetListHash, StaticContentResolverImpl.Statistics.gMapValueNotUsed);
          }
        }
      } // try
      catch (DatabaseException dbEx) {
        oLog.error("Database Exception Reading File From Database :" + dbEx.getMessage(), dbEx);
      }

      if (cpResult == null) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Unable to resolve Rule-File-* definition:");
          oLog.debug(StringUtils.concat(0, "\tClass: ", aInstanceKeys.getString("pxObjClass"), "\n\tApplication name: ", aInstanceKeys.getString("pyApplicationName"), "\n\tFile Name: ",
              aInstanceKeys.getString("pyFileName"), "\n\tExtension: ", aInstanceKeys.getString("pyFileType"), "\n\tRuleSet List: ", aRuleSetList.toString()));
        }

        return cpResult;
      }

      // Only try to detect a failed case if a request is actually available
      // and there is a potential for detecting that failed case.
      if ((sRequestedURL != null) && (gStrictness != 0)) {

        // Don't bother with other deconstruction of the URL; just concatenate
        // what is expected from the URL.

        StringBuilder sbPassibleURL = StringBuilderThreadLocalContainer.acquire(256);

        // The check runs only when there is a requested URL and some strictness bit is set. The
        // expected URL is "<application>/[<relative path>/]<name>.<type>", where the relative path
        // appears only with EnforcePaths and gets a trailing slash if it lacks one.
        sbPassibleURL.append(cpResult.getString("pyApplicationName")).append('/');

        if (isPathEnforced()) {
          String sRelativePath = cpResult.getStringIfPresent("pyRelativePath");

          if (sRelativePath != null) {
            sRelativePath = sRelativePath.trim();

            if (sRelativePath.length() > 0) {
              sbPassibleURL.append(sRelativePath);

              if (sbPassibleURL.charAt(sbPassibleURL.length() - 1) != '/') {
                sbPassibleURL.append('/');
              }
            }
          }
        }

        sbPassibleURL.append(cpResult.getString("pyFileName")).append('.').append(
            cpResult.getString("pyFileType"));

        String sTestCorrectURL =
            StringBuilderThreadLocalContainer.exchangeForString(sbPassibleURL);
        String sTestUserURL = sRequestedURL;

        // Without case enforcement, both URLs are compared in lower case.
        if (!isCaseEnforced()) {
          sTestCorrectURL = StringUtils.toLowerCase(null, sTestCorrectURL);
          sTestUserURL = StringUtils.toLowerCase(null, sTestUserURL);
        }

        // Example: with EnforcePaths only, a definition in application "MyApp" with path "img" and
        // file "logo.png" expects "myapp/img/logo.png". The request "MyApp/img/logo.png" matches
        // after lower-casing, while "MyApp/logo.png" is rejected with null.
        if (!sTestCorrectURL.equals(sTestUserURL)) {
          // The logged correct URL always includes the relative path, whether or not EnforcePaths
          // is set.
          StringBuilder sbCorrectURL = StringBuilderThreadLocalContainer.acquire(256);

          sbCorrectURL.append(cpResult.getString("pyApplicationName")).append(
              '/');

          String sRelativePath =
              cpResult.getStringIfPresent("pyRelativePath");

          // Definition has a relative path; append it to the application path
          if (sRelativePath != null) {
            sRelativePath = sRelativePath.trim();

            if (sRelativePath.length() > 0) {
              sbCorrectURL.append(sRelativePath);

              if (sbCorrectURL.charAt(sbCorrectURL.length() - 1) != '/') {
                sbCorrectURL.append('/');
              }
            }
          } // If the definition has a relative path

          sbCorrectURL.append(cpResult.getString("pyFileName")).append('.').append(
              cpResult.getString("pyFileType"));

          oLog.error(StringUtils.concat(0, "Invalid URL; given reference is \"",
              sRequestedURL, "\", but the correct URL is \"",
              StringBuilderThreadLocalContainer
                  .exchangeForString(sbCorrectURL),
              "\""));
          return null;
        } // If the requested URL doesn't match the expected URL
      } // If extended form content validation should be performed

      return cpResult;
    } finally {
      // The lookup time is added on every path, including the early returns above.
      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
      double elapsedTime = (endTime.getWallSeconds() - startTime.getWallSeconds());
      mStatistics.mFilesReadFromDBTotalElapsedMS += elapsedTime;
      if (oLog.isDebugEnabled()) {
        oLog.debug(StringUtils.concat(0, "Resolving request for ",
            sRequestedURL, " in ruleset list ", aRuleSetListHash,
            " took ", Integer.toString((int) (elapsedTime * 1000.0)), " ms."));
      }
      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(startTime);
    } // try/finally
  } // resolveFileFromDB

  /**
   * Resolves a bundle definition by bundle name and type within the ruleset list, through the
   * bound thread's database or the tenant's cached engine database; errors are logged and give
   * null.
   */
  private ClipboardPage resolveBundleFromDB(String aClassName, String aBundleName,
      String aBundleType, RulesetList aRuleSetList, String aRuleSetListHash) {
    ClipboardPage cpResult = null;
    CpuTimer startTime =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
    try {
      StringMap strMap = new HashStringMap();
      strMap.putString("pxObjClass", aClassName);
      strMap.putString("pyBundleName", aBundleName);
      strMap.putString("pyBundleType", aBundleType);

      try {
        IPRThread thread = (IPRThread) ThreadContainer.get();

        if (thread == null) {
          EngineDatabase databaseObj = getEngineDatabaseInstance(aRuleSetList.getSpecializations().getTenantIdentifier().getTenantHash());
          synchronized (databaseObj) {
            cpResult = databaseObj.openStaticContentRule(strMap, aRuleSetList, aRuleSetListHash);
          }
        } else {
          EngineDatabase db = (EngineDatabase) thread.getDatabase();
          cpResult = db.openStaticContentRule(strMap, aRuleSetList, aRuleSetListHash);
        }

        if (aRuleSetListHash != null) {
          mStatistics.mUniqueRuleSetListHashes.put(aRuleSetListHash,
              StaticContentResolverImpl.Statistics.gMapValueNotUsed);
        }
        // The read count rises only when the lookup did not throw.
        mStatistics.mFilesReadFromDBCount++;
      } // try
      catch (DatabaseException dbEx) {
        oLog.error("Database Exception Reading File From Database :" + dbEx.getMessage(), dbEx);
      }

      if ((cpResult == null) && (oLog.isDebugEnabled())) {
        oLog.debug(StringUtils.concat(0, "Unable to resolve Rule-File-Bundle definition:", "\n\tClass: ", aClassName, "\n\tBundle Name: ", aBundleName, "\n\tBundle Type: ", aBundleType,
                "\n\tRuleSet List: ", aRuleSetList.toString()));
      }
    } // try
    finally {
      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);
      mStatistics.mFilesReadFromDBTotalElapsedMS += (endTime.getWallSeconds() - startTime
          .getWallSeconds());
      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(startTime);
    } // try/finally

    return cpResult;
  } // resolveBundleFromDB

  /**
   * Opens a data content instance by its exact key (class, name, type, path) without ruleset
   * resolution, through the bound thread's database or the tenant's cached engine database.
   */
  private ClipboardPage openDataContentInstance(String aClassName, String aFileName, String aFileType, String aFilePath, String aTenantHash) {
    ClipboardPage cpResult = null;
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", aClassName);
    hsmKeys.putString("pyFileName", aFileName);
    hsmKeys.putString("pyFileType", aFileType);
    hsmKeys.putString("pyFilePath", aFilePath);
    try {
      IPRThread thread = (IPRThread) ThreadContainer.get();
      if (thread == null) {
        EngineDatabase databaseObj = getEngineDatabaseInstance(aTenantHash);
        synchronized (databaseObj) {
          cpResult = databaseObj.open(hsmKeys, false);
        }
      } else {
        Database db = thread.getDatabase();
        cpResult = db.open(hsmKeys, false);
      }
      mStatistics.mDataContentReadFromDBCount++;
    } // try
    catch (DatabaseException dbEx) {
      oLog.error("Database Exception reading " + aClassName + " instance from database :" + dbEx.getMessage(), dbEx);
    }

    if ((cpResult == null) && (oLog.isDebugEnabled())) {
      oLog.debug(StringUtils.concat(0, "Unable to open Rule-File* definition:", "\tClass: ", aClassName, "\n\tFile Name: ", aFileName, "\n\tFile Type: ", aFileType, "\n\tFile Path: ", aFilePath));
    }
    return cpResult;
  } // openDataContentInstance

  /**
   * Writes one instance to the given stream and returns whether it succeeded; on an IOException it
   * puts a 500 into aResponseMap when one is given and cleans up the stream. aOverrideSourceFile,
   * when set, replaces the stored source and disables the compact-source substitution.
   */
  protected final boolean writeFile(final ClipboardPage aContent,
      final Map aResponseMap, final HTTPPrepOutputStream aHPOSExtracted, final boolean aShrinkJavaScriptEnabled, final String aOverrideSourceFile) {
    byte[] buffer = null;

    try {
      String sFileContent = (aOverrideSourceFile == null) ? aContent.getString("pyFileSource") : aOverrideSourceFile;
      byte[] bContent = null;
      int nContentLength;

      // Binary rule files and data content images hold base64 text and are decoded; everything
      // else is written as text.
      if ((!aContent.getString("pxObjClass").equals("Rule-File-Binary")) && (!aContent.getString("pxObjClass").equals("Data-Content-Image"))) {
        // Extract and (potentially) shrink the file.

        // For performance and fewer conditionals, count the number
        // of javascript files that are candidates for shrinking
        // regardless of whether shrinking is enabled for them
        // and regardless of whether they are in fact shrunken

        if (aOverrideSourceFile == null) {
          // The candidate counter rises for every text file whose source is not overridden, not
          // only for JavaScript.
          mStatistics.mJavascriptMinifyCandidateCount++;
        }

        // The compact source replaces the stored source only when shrinking is on, the source is
        // not overridden and a compact version exists.
        if (aShrinkJavaScriptEnabled) {
          // Do not shrink the file if it was changed at runtime

          if (aOverrideSourceFile == null) {
            String sShrunkSource = aContent.getString("pyFileSourceCompact");

            if (sShrunkSource.length() > 0) {
              sFileContent = sShrunkSource;
              mStatistics.mJavascriptDidMinifyCount++;
            } // If the database has a shrunken source file, use that
          } // If the file is not overriden
        } // If it is desired to shrink JavaScript files

        // Text is encoded as UTF-8 and preceded by the three-byte UTF-8 byte order mark, so "abc"
        // becomes 3 + 3 = 6 bytes.
        bContent = sFileContent.getBytes("UTF-8");
        nContentLength = bContent.length + PRFileUtil.UTF8_BOM.length;
        // The pooled buffer may be larger than requested, so the number of bytes written comes
        // from nContentLength, not from the array length.
        buffer = ByteArrayFactory.acquire(nContentLength);

        // Manage the well-documented UTF-8 Byte Order Mark (BOM)

        buffer[0] = PRFileUtil.UTF8_BOM[0];
        buffer[1] = PRFileUtil.UTF8_BOM[1];
        buffer[2] = PRFileUtil.UTF8_BOM[2];

        System.arraycopy(bContent, 0, buffer, PRFileUtil.UTF8_BOM.length,
            bContent.length);

        bContent = buffer;
      } // If the file is not a binary file or data-content-image
      else {
        bContent = Base64Util.decode(sFileContent.getBytes("UTF-8"));
        nContentLength = bContent.length;
      } // If/Else the file is a public-web application data-content-image or binary file

      aHPOSExtracted.write(bContent, 0, nContentLength);

      mStatistics.mFilesWrittenCount++;
      return (true);
    } // try
    catch (IOException ioEx) {
      String sErrorMsg =
          StringUtils.concat(0, "Error while writing ", ioEx, "\n", ioEx.getMessage());

      oLog.error(sErrorMsg);

      if (aResponseMap != null) {
        aResponseMap.put("com.lanritec.web.response.force_error_http_status",
            IntegerPool.get(500));
        aResponseMap.put("com.lanritec.web.response.force_error_message", sErrorMsg);
      }

      if (aHPOSExtracted != null) {
        aHPOSExtracted.cleanupAfterFailure();
      }
      return (false);
    } // catch
    finally {
      // The pooled buffer is returned on every path; for binary content none was taken.
      if (buffer != null) {
        ByteArrayFactory.release(buffer);
      }
    } // try/finally
  } // writeFile( ClipboardPage )

  /**
   * Writes a personal or common instance for a thread under its primary URL and under every
   * distinct secondary URL, returning how many files were written.
   * aOverrideShrinkJavaScriptEnabled is 0 to follow the node and thread settings, 1 to write the
   * compact source, and any other value to write the stored source.
   */
  public final int writeFile(IPRThread aThread, ClipboardPage aContent, String aAsURL,
      HashMap aResponseMap, int aOverrideShrinkJavaScriptEnabled, final Set<String> aSecondaryURLs) throws IOException {

    int nFilesWrittenCount = 0;
    boolean bShrinkJavaScriptEnabled = false;
    // The lower-cased URL serves both as the written name when case is not enforced and for
    // spotting secondary URLs equal to the primary.
    String sWriteURLLC = StringUtils.toLowerCase(null, aAsURL);
    String sWriteURL = (isCaseEnforced()) ? aAsURL : sWriteURLLC;
    String sCoreURL = null;
    String sHash = null;
    String sPath = null;
    String sRuleSet = aContent.getString("pyRuleSet");

    // Any ".js" after the first character marks the file as JavaScript, which decides the "_shrk"
    // or "_orig" suffix.
    boolean bIsJavaScriptFile = (sWriteURL.indexOf(".js") > 0) ? true : false;

    StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
    byte[] buffer = null;
    boolean successfulWrite = false;

    CpuTimer cpuTimer =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);

    try {
      PRDateTimeUtils prdtu = PREngineProvider.getExec().getDateTimeUtils();

      // Resolve and write datetime value for the file update datetime
      String sInstanceUpdateDateTime = aContent.getString("pxUpdateDateTime");

      // The timestamp falls back from update time to create time, and then to the current time
      // with a forced warning.
      if (sInstanceUpdateDateTime == null || sInstanceUpdateDateTime.length() == 0) {
        sInstanceUpdateDateTime = aContent.getString("pxCreateDateTime");
      }

      if (sInstanceUpdateDateTime == null || sInstanceUpdateDateTime.length() == 0) {
        oLog.warnForced("Use current timestamp as last modified datetime since pxCreateDateTime and pxUpdateDateTime properties are missing for " + aAsURL);
        sInstanceUpdateDateTime = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
      }

      long lInstanceUpdateDateTime =
          prdtu.parseDateTimeStamp(sInstanceUpdateDateTime).getTime();

      // A '@' in the ruleset marks a personal rule, written under the personal scope in "<personal
      // ruleset hash>/<hash 1>"; others go under the common scope in "<hash 1>", both taken from
      // the thread's authorization.
      if (sRuleSet.indexOf('@') != -1) {
        sPath = scopes.getPersonalScope();
        sHash = StaticContentHelper.getStringAndClear(tempBuf.append(((IAuthorization) aThread.getAuthorization()).getPersonalRuleSetHash()).append('/')
                    .append(((IAuthorization) aThread.getAuthorization()).getHash(1)));
      } else {
        sPath = scopes.getCommonScope();
        sHash = ((IAuthorization) aThread.getAuthorization()).getHash(1);
      }

      String sExtensionMarker = null;

      // The primary path is root + scope + "/" + hash + "/" + URL, plus the JavaScript suffix.
      tempBuf.append(scopes.getRootStorePath()).append(sPath).append('/').append(sHash).append('/').append(sWriteURL);
      if (bIsJavaScriptFile) {
        if (aOverrideShrinkJavaScriptEnabled == 0) {
          bShrinkJavaScriptEnabled = (gNodeShrinkJavaScriptEnabled && aThread.isShrinkJavaScriptEnabled());
        } else {
          if (aOverrideShrinkJavaScriptEnabled == 1) {
            bShrinkJavaScriptEnabled = true;
          }
          // Else don't shrink it

        }

        sExtensionMarker = bShrinkJavaScriptEnabled ? "_shrk" : "_orig";

        tempBuf.append(sExtensionMarker);
      }

      sCoreURL = StaticContentHelper.getStringAndClear(tempBuf);

      byte[] bContent = null;
      int nContentLength;

      String sFileContent = aContent.getString("pyFileSource");
      boolean bDoCompression;

      // Binary content is base64-decoded and never compressed; text gets the byte order mark and
      // is compressed when the URL's name allows it.
      if (aContent.getString("pxObjClass").equals("Rule-File-Binary")) {
        bContent = Base64Util.decode(sFileContent.getBytes("UTF-8"));
        nContentLength = bContent.length;

        bDoCompression = false;
      } // If the file is a binary file
      else {
        // For performance and fewer conditionals, count the number
        // of javascript files that are candidates for shrinking
        // regardless of whether shrinking is enabled for them
        // and regardless of whether they are in fact shrunken

        mStatistics.mJavascriptMinifyCandidateCount++;

        if (bShrinkJavaScriptEnabled) {
          String sShrunkSource = aContent.getString("pyFileSourceCompact");

          if (sShrunkSource.length() > 0) {
            sFileContent = sShrunkSource;
            mStatistics.mJavascriptDidMinifyCount++;
          } // If the database has a shrunken source file, use that
        } // If it is desired to shrink JavaScript files

        bContent = sFileContent.getBytes("UTF-8");
        nContentLength = bContent.length + PRFileUtil.UTF8_BOM.length;

        buffer = ByteArrayFactory.acquire(nContentLength);

        // Manage the well-documented UTF-8 Byte Order Mark (BOM)

        buffer[0] = PRFileUtil.UTF8_BOM[0];
        buffer[1] = PRFileUtil.UTF8_BOM[1];
        buffer[2] = PRFileUtil.UTF8_BOM[2];

        System.arraycopy(bContent, 0, buffer, PRFileUtil.UTF8_BOM.length,
            bContent.length);

        bContent = buffer;

        // The compression decision uses the URL as given, without the JavaScript suffix.
        bDoCompression = isCompressible(aAsURL);
      } // If the file is not a binary file

      HTTPPrepOutputStream hposExtracted = null;
      HTTPPrepOutputStream hposExtractedOtherForm = null;

      try {
        // To compress or not; that is the question...
        hposExtracted =
            new HTTPPrepOutputStream(new PRFile(sCoreURL),
                bDoCompression ? gServerGZIPEnabled : false,
                bDoCompression ? gServerZIPEnabled : false);

        hposExtracted.write(bContent, 0, nContentLength);
        hposExtracted.close();
        // Every written file, primary and secondary, gets the instance's update time after it is
        // closed.
        hposExtracted.setLastModified(lInstanceUpdateDateTime);
        successfulWrite = true;
        nFilesWrittenCount++;

        // Write each secondary URL; there may be none when strictness forbids them

        Iterator<String> el = (aSecondaryURLs != null) ? aSecondaryURLs.iterator()
            : Collections.<String>emptyIterator();

        while (el.hasNext()) {
          String sWriteURL1 = el.next();
          String sWriteURLLC1 = StringUtils.toLowerCase(null, sWriteURL1);

          // Secondary URLs that equal the primary once lower-cased are skipped, so the same file
          // is not written twice.
          if (sWriteURLLC1.equals(sWriteURLLC)) {
            continue;
          } // Skip over secondary URLs that are the same as the primary URL

          // Secondary URLs follow the same case rule as the primary and share its scope, hash and
          // suffix.
          sWriteURL1 = (isCaseEnforced()) ? sWriteURL1 : sWriteURLLC1;

          tempBuf.append(scopes.getRootStorePath()).append(sPath).append('/').append(sHash).append('/').append(sWriteURL1);
          if (sExtensionMarker != null) {
            tempBuf.append(sExtensionMarker);
          }
          sCoreURL = StaticContentHelper.getStringAndClear(tempBuf);

          hposExtractedOtherForm =
              new HTTPPrepOutputStream(sCoreURL,
                  bDoCompression ? gServerGZIPEnabled : false,
                  bDoCompression ? gServerZIPEnabled : false);
          hposExtractedOtherForm.write(bContent, 0, nContentLength);
          hposExtractedOtherForm.close();
          hposExtractedOtherForm.setLastModified(lInstanceUpdateDateTime);
          nFilesWrittenCount++;

          if (oLog.isDebugEnabled()) {
            oLog.debug(StaticContentHelper.getStringAndClear(tempBuf.append("Successful write of secondary URL: ").append(sCoreURL)));
          }
        } // While there are more secondary URLs to write

        // The reply names the scope and the hash directory the files were written under.
        if (aResponseMap != null) {
          aResponseMap.put("com.lanritec.web.staticcontent.resolvedpath", sPath);
          aResponseMap.put("com.lanritec.web.staticcontent.resolvedhash", sHash);
        }
      } // try
      catch (IOException ioEx) {
        // A write failure is logged and reported as a 500 naming the path being written. Both
        // streams are cleaned up, and the method returns the count written so far instead of
        // throwing.
        oLog.error("Error while writing " + sCoreURL, ioEx);

        if (aResponseMap != null) {
          aResponseMap.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500));
          aResponseMap.put("com.lanritec.web.response.force_error_message",
              StaticContentHelper.getStringAndClear(tempBuf.append("Error while writing ").append(sCoreURL).append("\n").append(ioEx.getMessage())));
        }

        if (hposExtracted != null) {
          hposExtracted.cleanupAfterFailure();
        }

        if (hposExtractedOtherForm != null) {
          hposExtractedOtherForm.cleanupAfterFailure();
        }

      } // try/catch
    } // try
    catch (UnsupportedEncodingException ueEx) {
      // UTF-8 is a charset every Java platform must support, so this wraps an exception that is
      // not expected to occur.
      throw new PRRuntimeError("Eror while decoding to UTF-8", ueEx);
    } finally {
      StringBuilderFactory.release(tempBuf);
      if (buffer != null) {
        ByteArrayFactory.release(buffer);
      }

      // The statistics receive the files written even when a later write failed.
      mStatistics.mFilesWrittenCount += nFilesWrittenCount;

      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);

      double elapsedTime = (endTime.getWallSeconds() - cpuTimer.getWallSeconds());
      mStatistics.mFilesWrittenTotalElapsedMS += elapsedTime;

      if (successfulWrite && oLog.isDebugEnabled()) {
        oLog.debug(StaticContentHelper.getStringAndClear(tempBuf.append("Successful write of: ").append(sCoreURL).append(" took ").append((int) (elapsedTime * 1000.0)).append(" ms.")));
      }

      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(cpuTimer);
    } // try/finally

    return (nFilesWrittenCount);
  } // writeFile( IPRThread, ClipboardPage )

  protected boolean isServerGZIPEnabled() {
    return gServerGZIPEnabled;
  }

  protected boolean isServerZIPEnabled() {
    return gServerZIPEnabled;
  }

  protected boolean isNodeShrinkJavaScriptEnabled() {
    return gNodeShrinkJavaScriptEnabled;
  }

  protected int getMinPruningAge() {
    return gMinPruningAge;
  }

  /**
   * Gets a reference to the content at a given relative path and qualifier, that is, at
   * <root>/<aQualifier>/[<aDirectory>/]<aRequestedResource>. Without case enforcement, the lower case name is used when
   * the given one doesn't exist.
   * 
   * @param aRequestedResource
   *          - Relative location of the specific instance.
   * @param aQualifier
   *          - Often used to convey a hash of different namespacing data (ruleset list, user name, etc).
   * @param aDirectory
   *          - Optional directory between aQualifier and aRequestedResource.
   */
  @Override
  public PRFile serveFile(String aRequestedResource, String aQualifier, String aDirectory) {
    // Builds "<root><qualifier>/[<directory>/]<resource>"; root "/r/", qualifier "common",
    // directory "h1" and resource "App/Logo.PNG" give "/r/common/h1/App/Logo.PNG".
    StringBuilder sbURL = StringBuilderThreadLocalContainer.acquire(1024);

    sbURL.append(scopes.getRootStorePath()).append(aQualifier).append('/');

    if (aDirectory != null) {
      sbURL.append(aDirectory).append('/');
    }

    String subPath = StringBuilderThreadLocalContainer.exchangeForString(sbURL);
    String sURL = StringUtils.concat(0, subPath, aRequestedResource);

    if (oLog.isDebugEnabled()) {
      oLog.debug("Checking: " + sURL);
    }

    PRFile prFile = new PRFile(sURL);
    // When that file is missing and case is not enforced, only the resource part is lower-cased,
    // giving "/r/common/h1/app/logo.png"; that path is returned without checking that it exists.
    if (!prFile.exists() && !this.isCaseEnforced()) {
      aRequestedResource = StringUtils.toLowerCase(null, aRequestedResource);
      sURL = StringUtils.concat(0, subPath, aRequestedResource);
      if (oLog.isDebugEnabled()) {
        oLog.debug("Checking with lower case: " + sURL);
      }
    }

    return new PRFile(sURL);
  } // serveFile

  // Remote web server extraction

  private void writeRemoteWeServerFiles(String[] aRemoteWebServerExtraction) throws IOException {

    // The array holds the access group name, the destination path and the last-modified time in
    // milliseconds at indexes 0 to 2, followed by the source files whose contents are concatenated
    // into the destination.
    boolean bCreateReadMeFile = true;
    int offset = 3;

    String sRequestAccessGroupName = aRemoteWebServerExtraction[offset - 3];
    String sFileDestination = aRemoteWebServerExtraction[offset - 2];
    String sLastModifiedTime = aRemoteWebServerExtraction[offset - 1];

    // The destination must resolve inside the remote web server files directory; otherwise nothing
    // is written or deleted.
    if (!isUnderDirectory(sFileDestination, scopes.getRemoteWebServerFilesPath())) {
      throw new IOException("Destination is outside of the remote web server files directory: "
          + sFileDestination);
    }

    // check to see when ReadMe.txt file should be created or updated
    String sReadMeFilePath =
        StringUtils.concat(0, scopes.getRemoteWebServerFilesPath(), "ReadMe.txt");

    PRFile prfReadMe = new PRFile(sReadMeFilePath);

    // An existing ReadMe.txt records the access group the directory was built for. A
    // case-insensitive match keeps the directory, and anything else rebuilds it.
    if (prfReadMe.exists()) {
      Properties pReadMe = new Properties();
      PRInputStream prisReadMe = new PRInputStream(prfReadMe);
      pReadMe.load(prisReadMe);
      prisReadMe.close();
      String sCurrentAccessGroupName = pReadMe.getProperty("Access_Group_Name");
      bCreateReadMeFile = !sRequestAccessGroupName.equalsIgnoreCase(sCurrentAccessGroupName);
    }

    // Rebuilding deletes the whole directory and writes a new ReadMe.txt, byte order mark first,
    // naming the requesting access group.
    if (bCreateReadMeFile) {
      // delete all files in the  sRemoteWebServerFilesPath directory

      PRFile prfRemoreWebServerDir = new PRFile(scopes.getRemoteWebServerFilesPath());
      PREngineProvider.getExec().getOSFileUtils().deleteDirectory(prfRemoreWebServerDir, true);

      // create ReadMe.txt file

      PROutputStream prosReadMe = new PROutputStream(prfReadMe);
      prosReadMe.write(PRFileUtil.UTF8_BOM);
      StringBuilder sbFileContent = StringBuilderFactory.acquire(2048);
      sbFileContent
          .append("***********************************\n")
          .append("*    Remote Web Server Files      *\n")
          .append("***********************************\n\n")
          .append(
              "This directory (where this ReadMe.txt file is located) and its subdirectories contain PRPC static\n")
          .append(
              "content files generated for the following access group (as specified in the prconfig file):\n\n")
          .append("Access_Group_Name=").append(sRequestAccessGroupName).append("\n\n")
          .append(
              "For more details consult help document and look for the help section entitled: \"")
          .append("How to capture and deploy static content to an edge server\".");

      byte[] bInstanceContent = StringBuilderFactory.exchangeForString(sbFileContent).getBytes("UTF-8");
      prosReadMe.write(bInstanceContent);
      prosReadMe.close();
    } // create ReadMe.txt file

    // Write the file
    byte[] bBuffer = ByteArrayFactory.acquire(4096);

    try {
      PRFile prFileDestination = new PRFile(sFileDestination);
      PROutputStream prosDestination = new PROutputStream(prFileDestination);

      // With more than one source, one byte order mark is written up front and the first three
      // bytes of each source are skipped, while a single source is copied byte for byte. An array
      // of five entries therefore manages the marks, and one of four does not.
      boolean bManageFileBOM = (aRemoteWebServerExtraction.length > (offset + 1));
      if (bManageFileBOM) {
        prosDestination.write(PRFileUtil.UTF8_BOM);
      }

      for (int i = offset; i < aRemoteWebServerExtraction.length; i++) {
        PRFile prFileSource = new PRFile(aRemoteWebServerExtraction[i]);

        PRInputStream inputStream = new PRInputStream(prFileSource);

        if (bManageFileBOM) {
          inputStream.read(bBuffer, 0, PRFileUtil.UTF8_BOM.length);
        }

        int nReadSize;
        while ((nReadSize = inputStream.read(bBuffer)) != -1) {
          prosDestination.write(bBuffer, 0, nReadSize);
        }

        inputStream.close();
      }

      prosDestination.close();
      // The destination gets the supplied time after it is closed; a non-numeric value throws
      // NumberFormatException.
      prFileDestination.setLastModified(Long.valueOf(sLastModifiedTime));
    } // try
    finally {
      ByteArrayFactory.release(bBuffer);
    }
  } // writeRemoteWeServerFiles

  /**
   * Compares canonical paths, so ".", ".." and links are resolved before the prefix test. The base
   * gets a trailing separator, so "/data/sc2/x" is not taken as lying under "/data/sc". A null
   * base is treated as the empty path, which resolves to the working directory.
   */
  private static boolean isUnderDirectory(String aPath, String aBaseDir) throws IOException {
    String sBase = new File(aBaseDir == null ? "" : aBaseDir).getCanonicalPath();
    String sPath = new File(aPath).getCanonicalPath();
    String sBasePrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
    return sPath.equals(sBase) || sPath.startsWith(sBasePrefix);
  }

  /**
   * With a thread, access is checked through its authorization for the binary rule-file class,
   * passing 5 as the level argument. Without one, a closure run under the requestor's lock stores
   * its answer under "HaveAccess", and a missing answer means no access.
   */
  private static boolean haveAccess(String aRequestorID, ClipboardPage aInstance,
      IPRThread aThread) {
    boolean bHaveAccess;
    if (aThread != null) {
      bHaveAccess =
          (aThread.getAuthorization().haveAccess(null, "Rule-File-Binary",
              5, aInstance));
    } else {
      // Check the access through the requestor; the result comes back in info
      Map info = new HashMap();
      try {
        PREngineProvider.getSession().doWithRequestorOrThreadLocked(aRequestorID, 0, -1L,
            null, null, null, info,
            new StaticContentResolverImplClosure5(aRequestorID, aInstance),
            true, false, false, null);
      } catch (RequestorLockException e1) {
        oLog.warn("RequestorLockException for sRequestorID = " + aRequestorID, e1);
      } catch (StaleRequestorError e2) {
        oLog.warn("StaleRequestorError for sRequestorID = " + aRequestorID, e2);
      } catch (ObtainRequestorException e3) {
        oLog.warn("ObtainRequestorException for sRequestorID = " + aRequestorID, e3);
      }

      Boolean haveAccess = (Boolean) info.get("HaveAccess");
      bHaveAccess = haveAccess != null ? haveAccess.booleanValue() : false;
    }

    return (bHaveAccess);
  } // haveAccess(String,ClipboardPage,IThread)

  /**
   * Concatenates the member files into one bundle file, compressed when its name allows, and sets
   * the bundle's timestamp; an empty list writes nothing.
   */
  private void writeBundle(String sCoreURL,
      ArrayList<String> alCombineThese, long latestLastModifiedTime) throws IOException {
    CpuTimer cpuTimer =
        CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);

    try {
      int nNumberOfElements = alCombineThese.size();

      if (nNumberOfElements > 0) {
        boolean bDoCompression = isCompressible(sCoreURL);

        HTTPPrepOutputStream hposBundle =
            new HTTPPrepOutputStream(new PRFile(sCoreURL),
                bDoCompression ? gServerGZIPEnabled : false,
                bDoCompression ? gServerZIPEnabled : false);

        String sComponentFile;
        PRInputStream prisComponent;
        int nReadBytes;
        byte[] bBuffer = ByteArrayFactory.acquire(4096);

        try {

          // With several members, one byte order mark starts the bundle and the first three bytes
          // of each member are skipped; a single member is copied unchanged, mark included.
          boolean haveMultipleElements = (nNumberOfElements > 1);

          if (haveMultipleElements) {
            hposBundle.write(PRFileUtil.UTF8_BOM);
          }

          for (int i = 0; i < nNumberOfElements; i++) {
            sComponentFile = alCombineThese.get(i);

            prisComponent = new PRInputStream(new PRFile(sComponentFile));

            if (haveMultipleElements) {
              prisComponent.read(bBuffer, 0, PRFileUtil.UTF8_BOM.length);
            }

            nReadBytes = -1;

            while ((nReadBytes = prisComponent.read(bBuffer)) != -1) {
              hposBundle.write(bBuffer, 0, nReadBytes);
            }

            prisComponent.close();

            // Immediately put the CrLf at the end of each file unless it's the
            // last, thus avoiding errors from "missing" sticky semi-colons...

            if (haveMultipleElements && (i < nNumberOfElements - 1)) {
              // A line separator goes between members but not after the last one.
              hposBundle.write(StaticContentHelper.getLineSeparatorBytes());
            } // Keep file separators down to a minimum size
          } // Next file to combine

          hposBundle.close();
          mStatistics.mFilesWrittenCount++;

          hposBundle.setLastModified(latestLastModifiedTime);
        } // try
        catch (IOException ioEx) {
          // A failed write discards the partial bundle and rethrows the exception to the caller.
          hposBundle.cleanupAfterFailure();

          throw ioEx;
        } // catch
        finally {
          ByteArrayFactory.release(bBuffer);
        } // try/finally
      } // If there are files to combine
    } // try
    finally {
      CpuTimer endTime =
          CpuTimerFactory.acquire(true, false, CpuTimer.CpuTimerLevel.NONE);

      mStatistics.mFilesWrittenTotalElapsedMS += (endTime.getWallSeconds() - cpuTimer
          .getWallSeconds());

      CpuTimerFactory.release(endTime);
      CpuTimerFactory.release(cpuTimer);
    } // try/finally
  } // writeBundle

  // Looks up the checksum of a rule file in the conclusion cache, using the
  // given thread or else the requestor with the given ID.
  public String getRuleFileChecksum(String aRuleFileType, String aApplicationPath,
      String aFileName, String aRequestorID, RulesetList aRulesetList, IPRThread aThread, boolean forAssembleStatic) {

    // Stays null unless the lookup ran. With a thread the conclusion cache is asked directly;
    // otherwise it is asked under a lock on the requestor named by aRequestorID, with the result
    // passed back under "CheckSum".
    String sChecksum = null;

    if (aThread != null) {
      sChecksum =
          scopes.getConclusionCache().getRuleFileChecksum(aRuleFileType, aFileName,
              aApplicationPath, aRulesetList, forAssembleStatic);
    } else {
      Map info = new HashMap();

      if ((aRequestorID != null) && (aRequestorID.length() != 0)
          && (!"none".equals(aRequestorID))) {
        try {
          EngineRunnable code = new EngineRunnable() {
            public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2,
                Object[] aInputs, Map aInfo) {

              // These warnings record the unexpected state only; the lookup still runs.
              if (aRequestor == null) {
                oLog.warnForced(StringUtils
                    .concat(0, "(Diag: attach log to BUG-132274):Null requestor attempting to lock reqID=", aRequestorID, " with doWithRequestorOrThreadLocked() on StaticContentUtilsImpl.getRuleFileChecksum(", aRuleFileType, ",", aApplicationPath, ",", aFileName, ",aRulesetList, null)"));
              } else if (ThreadContainer.get() == null) {
                oLog.warnForced(StringUtils.concat(0, "(Diag: attach log to BUG-132274):Null thread while attempting to lock reqID=", aRequestorID, " (MThd=", aRequestor.isMultiThreadRequestor(), " with doWithRequestorOrThreadLocked() on StaticContentUtilsImpl.getRuleFileChecksum(", aRuleFileType, ",", aApplicationPath, ",", aFileName));
              }
              
              String sChecksum =  scopes.getConclusionCache().getRuleFileChecksum(aRuleFileType, aFileName, aApplicationPath, aRulesetList, forAssembleStatic);              
              aInfo.put("CheckSum", sChecksum);
              return null;
            }
          }; // EngineRunnable

          PREngineProvider.getSession().doWithRequestorOrThreadLocked(aRequestorID, 0, -1L, null, null, null, info, code, true, false, false, null);
        } // try
        catch (RequestorLockException e1) {
          oLog.warn("RequestorLockException for sRequestorID = " + aRequestorID, e1);
        } catch (StaleRequestorError e2) {
          oLog.warn("StaleRequestorError for sRequestorID = " + aRequestorID, e2);
        } catch (ObtainRequestorException e3) {
          oLog.warn("ObtainRequestorException for sRequestorID = " + aRequestorID + " from StaticContentUtilsImpl getRuleFileChecksum: " + e3.getMessage());
        }
      }
      sChecksum = (String) info.get("CheckSum");
    } // If/Else there was a thread

    return sChecksum;

  } // getRuleFileChecksum


  /**
   * Writes a definition's content for the thread when the write is forced or its ruleset is
   * personal (contains '@'); non-personal, unforced definitions are skipped and 0 is returned. Any
   * error that writeFile records is turned into an IOException carrying its message.
   */
  protected int writeInstance(ClipboardPage aDefinition, IPRThread aThread, int aOverrideShrinkJavaScriptEnabled, boolean aForceWrittingInstance) throws IOException {
    int nFilesWrittenCount = 0;

    // No personal rules may be extracted without a thread with which to extract
    // them.

    if (aDefinition == null) {
      throw new IllegalArgumentException("aDefinition may not be null");
    }
    if (aThread == null) {
      throw new IllegalStateException("Thread may not be null");
    }

    if (aForceWrittingInstance || (aDefinition.getString("pyRuleSet").indexOf('@') != -1)) {
      String sApplicationName = aDefinition.getString("pyApplicationName");
      String sFileName = aDefinition.getString("pyFileName");
      String sFileType = aDefinition.getString("pyFileType");
      // The primary URL is "<application>/[<relative path>/]<name>.<type>", with a slash added
      // after the relative path when it lacks one.
      String sRelativePath = aDefinition.getString("pyRelativePath").trim();
      StringBuilder sbURL = StringBuilderFactory.acquire(1024);

      sbURL.append(sApplicationName).append('/');

      if (sRelativePath.length() > 0) {
        sbURL.append(sRelativePath);

        if (sbURL.charAt(sbURL.length() - 1) != '/') {
          sbURL.append('/');
        }
      }

      sbURL.append(sFileName);
      sbURL.append('.');
      sbURL.append(sFileType);

      String sURL = StringBuilderFactory.exchangeForString(sbURL);

      if (oLog.isDebugEnabled()) {
        oLog.debug("Writing: " + sURL);
      }

      HashMap hmResultMap = new HashMap();
      // Here JavaScript is recognized only by a file type of exactly "js", in any letter case.
      boolean bIsJavaScriptFile = StringUtils.toLowerCase(null, sFileType).equals("js");

      // Besides the primary URL, also write the secondary URLs allowed by the
      // strictness settings.

      Set<String> aSecondaryURLs = buildSecondaryURLs(sApplicationName, sFileName, sFileType, sRelativePath);

      // JavaScript is written twice, with override 1 for the compact source and 2 for the stored
      // source, so both suffix variants exist; other files use 3, which never shrinks.
      if (bIsJavaScriptFile) {
        nFilesWrittenCount +=
            writeFile(aThread, aDefinition, sURL, hmResultMap, 1, aSecondaryURLs);
        nFilesWrittenCount +=
            writeFile(aThread, aDefinition, sURL, hmResultMap, 2, aSecondaryURLs);
      } // JavaScript files are written both shrunk and original
      else {
        nFilesWrittenCount +=
            writeFile(aThread, aDefinition, sURL, hmResultMap, 3, aSecondaryURLs);
      }
      // All calls share one result map, so an error from any of them triggers the exception.
      if (hmResultMap.get("com.lanritec.web.response.force_error_http_status") != null)

      {
        throw new IOException((String) hmResultMap
            .get("com.lanritec.web.response.force_error_message"));
      } // throw an IOException with the reported message
    } // If the rule was personal

    return (nFilesWrittenCount);
  } // writeInstance

  /**
   * Builds the alternate URLs the strictness settings allow, and returns null when both
   * RequireHome and EnforcePaths are set. For application "MyApp", path "img" and "logo.png" with
   * no strictness, the set is "img/logo.png", "MyApp/logo.png" and "logo.png".
   */
  private Set<String> buildSecondaryURLs(String aApplicationName, String aFileName, String aFileType, String aRelativePath) {
    Set<String> aSecondaryURLs = null;

    // Without RequireHome, a URL without the application name is added: the relative path, if any,
    // followed by the file name.
    if (!isHomeRequired()) {
      // If home isn't required, then add a version without the
      // application name

      StringBuilder sbURLWithoutApplication = StringBuilderFactory.acquire(1024);
      String sRelativePath = aRelativePath;

      if (sRelativePath != null) {
        sRelativePath = sRelativePath.trim();

        if (sRelativePath.length() > 0) {
          sbURLWithoutApplication.append(sRelativePath);

          if (sbURLWithoutApplication.charAt(sbURLWithoutApplication.length() - 1) != '/') {
            sbURLWithoutApplication.append('/');
          }
        }
      }

      sbURLWithoutApplication.append(aFileName);
      sbURLWithoutApplication.append('.');
      sbURLWithoutApplication.append(aFileType);

      String sURLWithoutApplication =
          StringBuilderFactory.exchangeForString(sbURLWithoutApplication);

      if (oLog.isDebugEnabled()) {
        oLog.debug("Writing: " + sURLWithoutApplication);
      }

      if (aSecondaryURLs == null) {
        aSecondaryURLs = new HashSet<String>();
      }

      aSecondaryURLs.add(sURLWithoutApplication);
    }

    // Without EnforcePaths, the application plus the file name is added; with an empty relative
    // path this equals the primary URL, and writeFile skips it.
    if (!isPathEnforced()) {
      // If the path is not required,
      // then also write out the application
      // name and file name

      StringBuilder sbURLWithoutRelativePath = StringBuilderFactory.acquire(1024);
      sbURLWithoutRelativePath.append(aApplicationName).append('/').append(aFileName).append
          ('.').append(aFileType);

      String sURLWithoutRelativePath =
          StringBuilderFactory.exchangeForString(sbURLWithoutRelativePath);

      if (oLog.isDebugEnabled()) {
        oLog.debug("Writing: " + sURLWithoutRelativePath);
      }

      if (aSecondaryURLs == null) {
        aSecondaryURLs = new HashSet<String>();
      }

      aSecondaryURLs.add(sURLWithoutRelativePath);
    }

    // When neither bit is set, the bare file name is added; with an empty relative path it equals
    // the first entry, and the set keeps one copy.
    if (!isPathEnforced() && !isHomeRequired()) {
      // If neither the application nor the relative path are required, then also
      // write the filename as a URL without the application name and relative path.

      StringBuilder sbURLWithoutAppNameAndRelativePath = StringBuilderFactory.acquire(1024);

      sbURLWithoutAppNameAndRelativePath.append(aFileName).append('.').append(aFileType);

      String sURLWithoutAppNameAndRelativePath =
          StringBuilderFactory.exchangeForString(sbURLWithoutAppNameAndRelativePath);

      if (oLog.isDebugEnabled()) {
        oLog.debug("Writing: " + sURLWithoutAppNameAndRelativePath);
      }

      if (aSecondaryURLs == null) {
        aSecondaryURLs = new HashSet<String>();
      }

      aSecondaryURLs.add(sURLWithoutAppNameAndRelativePath);
    } // If the application names and relative paths are not required for the URL
    return aSecondaryURLs;
  } // buildSecondaryURLs

  /**
   * Reads one assembled static content row for the lower-cased application, file name and type,
   * restricted to the current assembler version hash. Returns null when there is no row or the
   * query fails, and rejects null arguments before any query.
   */
  public ClipboardPage getAssembledFile(PegaDatabase db, String appName, String completeFileName, String fileType) {
    // null application name, shall not allow any read behaviors as it won't find anything
    if (appName == null)
      throw new IllegalArgumentException("Application name must not be null.");
    appName = appName.toLowerCase();

    if (completeFileName == null)
      throw new IllegalArgumentException("File name must not be null.");
    completeFileName = completeFileName.toLowerCase();

    if (fileType == null)
      throw new IllegalArgumentException("File type must not be null.");
    fileType = fileType.toLowerCase();

    if (db == null)
      throw new IllegalArgumentException("db must not be null.");

    ClipboardPage returnResult = null;
    String cacheConfigId =
        PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
    // The query refers to the prepared values on the list page, so both are built from the same
    // arguments.
    StringBuilder query = getSelectQuery(completeFileName, appName, fileType, cacheConfigId);
    ClipboardPage listPage = getListPage(completeFileName, appName, fileType, cacheConfigId);

    try {
      db.executeRDB(StringBuilderFactory.exchangeForString(query), listPage);
      // The list is limited to one record, and only the first result's page is returned.
      ClipboardProperty pxResults = listPage.getProperty("pxResults");
      Iterator iter = pxResults.iterator();
      if (iter.hasNext()) {
        ClipboardProperty resultProperty = (ClipboardProperty) iter.next();
        returnResult = resultProperty.getPageValue();
      }
    } catch (DatabaseException dbEx) {
      oLog.error(dbEx, "Error in retriving the assembled static file content, appName=", appName, " completeFileName=", completeFileName, " fileType=", fileType);
      return returnResult;
    } finally {
      // The list page is removed on every path, but only when a thread is bound (see
      // removeListPageFromClipboard).
      this.removeListPageFromClipboard(listPage);
    }
    return returnResult;
  }

  private void removeListPageFromClipboard(ClipboardPage listPage) {
    // Pages built without a bound thread come from the page factory and are not on a thread's
    // clipboard, so there is nothing to remove.
    if (ThreadContainer.get() != null) {
      listPage.removeFromClipboard();
    }
  }

  /**
   * Without a bound thread, the list page is a detached page from the factory named "listPage";
   * with one, it is created on the thread under the same name, which the query placeholders refer
   * to.
   */
  private ClipboardPage getListPage(String aCompleteFileName, String aAppName, String aFileType, String aCacheConfigId) {
    ClipboardPage listPage = null;
    if (ThreadContainer.get() == null) {
      listPage = ClipboardPageFactory.acquire();
      listPage.putString("pxObjClass", "Code-Pega-List");
      ((ClipboardPageAPI) listPage).setName("listPage");
    } else {
      listPage = ThreadContainer.get().createPage("Code-Pega-List", "listPage");
    }
    listPage.putString(".pyPreparedValues(1)", aCompleteFileName);
    listPage.putString(".pyPreparedValues(2)", aAppName);
    listPage.putString(".pyPreparedValues(3)", aFileType);
    listPage.putString(".pyPreparedValues(4)", aCacheConfigId);
    listPage.putString("pyClassName", "Code-Pega-List");
    listPage.putString("pyMaxRecords", "1");
    listPage.putString("pyObjClass", "System-Static-Content");
    return listPage;
  }

  /**
   * Each placeholder names a prepared value on the page called "listPage", in the order file name,
   * application, type, cache configuration ID, matching getListPage.
   */
  private StringBuilder getSelectQuery(String aCompleteFileName, String aAppName, String aFileType, String aCacheConfigId) {
    StringBuilder query = StringBuilderFactory.acquire();
    query.append("select pzPVStream as \"pzPVStream\" from ");
    query.append("{Class:").append("System-Static-Content").append("} ");
    query.append("where pyFileName = ").append("{listPage.pyPreparedValues(1)}");
    query.append(" and pyApplicationName = ").append("{listPage.pyPreparedValues(2)}");
    query.append(" and pyFileType = ").append("{listPage.pyPreparedValues(3)}");
    query.append(" and pzCacheConfigID = ").append("{listPage.pyPreparedValues(4)}");

    return query;
  }
} // class StaticContentResolverImpl
