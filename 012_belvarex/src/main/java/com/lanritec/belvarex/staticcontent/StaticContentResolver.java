/*
 * Maps a requested static resource path to a stored Rule-File-* record, checks it against the
 * configured strictness, and writes its content into a cabinet shared by common rulesets or kept
 * per personal ruleset. The static initializer runs pzInitializeSelf, which reads the
 * configuration into static fields; the resolving, writing and serving methods all read those
 * fields. processRequest is the entry point: it reads and clears the input map, reuses it as the
 * response, splits the path into application, file name and extension, then calls
 * guessRuleFileType and resolveFileFromDB (possibly twice) and, on a hit, writeFile. serveFile
 * builds the cabinet location for a later read using the same lowercasing rule as writeFile, and
 * both reject paths that contain a ".." segment. doPersonalExtraction separately writes out every
 * file record that belongs to a personal ruleset.
 */
package com.lanritec.belvarex.staticcontent;

import com.lanritec.belvarex.authorization.ContextMap;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.HTTPPrepOutputStream;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Resolves static content requests to Rule-File-* instances and extracts them to the static content cabinets,
 * optionally GZIP/ZIP compressed.
 */
public class StaticContentResolver {
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: StaticContentResolver.java,v 1.26 2006/05/09 19:09:17 devuser Exp $");
    private static final LogHelper oLog = new LogHelper(StaticContentResolver.class);
    /**
     * These three class names are the only values guessRuleFileType returns; writeFile compares
     * pxObjClass against RULE_FILE_BINARY to choose Base64 decoding over text encoding.
     */
    public static final String RULE_FILE_BINARY = "Rule-File-Binary";
    public static final String RULE_FILE_FORM = "Rule-File-Form";
    public static final String RULE_FILE_TEXT = "Rule-File-Text";
    /**
     * Distinct bits so they can be OR-ed into gStrictness; "all" sets every bit, giving 7.
     */
    private static final int STRICTNESS_REQUIREHOME = 1;
    private static final int STRICTNESS_ENFORCEPATH = 2;
    private static final int STRICTNESS_ENFORCECASE = 4;
    // We want to try to use only one copy of the flag for whether to use GZIP
    // compressed streams
    private static boolean gServerGZIPEnabled;
    // We want to use common ZIP streams
    private static boolean gServerZIPEnabled;
    // Bit mask of STRICTNESS_* flags controlling how strictly requested URLs are resolved
    private static int gStrictness;
    // Our node
    private static PRNodeImpl oNode;

    static {
        // Runs once, when the class loads, so the flags and node are set before any request method
        // reads them.
        pzInitializeSelf();
    }

    /**
     * Strictness tokens are matched exactly, case included, and in order. "none" or "all" stops
     * parsing and overrides any earlier tokens, so "EnforceCase,none" yields 0 and
     * "all,RequireHome" yields 7. Other recognised tokens accumulate, so
     * "EnforceCase,EnforcePaths" yields 6. Unknown tokens are logged and skipped, and the default
     * "none" gives 0. The node is cast to PRNodeImpl and may later be cleared by shutdown.
     */
    public static final void pzInitializeSelf() {
        oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
        gServerGZIPEnabled = Settings.getAsBoolean("http/servergzipenabled", true);
        gServerZIPEnabled = Settings.getAsBoolean("http/serverzipenabled", false);
        String sStrictness = Settings.getSetting("http/staticcontentstrictness", "none");
        StringTokenizer stStrictness = new StringTokenizer(sStrictness, ",", false);
        int nStrictness = 0;
        boolean bDone = false;
        while (!bDone && stStrictness.hasMoreTokens()) {
            String sSetting = stStrictness.nextToken().trim();
            if (sSetting.equals("none")) {
                nStrictness = 0;
                bDone = true;
            } else if (sSetting.equals("all")) {
                nStrictness = STRICTNESS_ENFORCECASE | STRICTNESS_ENFORCEPATH | STRICTNESS_REQUIREHOME;
                bDone = true;
            } else if (sSetting.equals("RequireHome")) {
                nStrictness |= STRICTNESS_REQUIREHOME;
            } else if (sSetting.equals("EnforcePaths")) {
                nStrictness |= STRICTNESS_ENFORCEPATH;
            } else if (sSetting.equals("EnforceCase")) {
                nStrictness |= STRICTNESS_ENFORCECASE;
            } else {
                oLog.error("Unknown strictness setting \"" + sSetting + "\"");
            }
        }
        gStrictness = nStrictness;
        // Handler generation
        Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(StaticContentResolver.class, "shutdown");
        // The receiver is null because shutdown is static; the registry also receives the name
        // pzInitializeSelf.
        ShutdownHandlerRegistry.register(shutdownMethod,
                null, // Static
                "pzInitializeSelf");
    }

    public static final void shutdown() {
        // With the node cleared, processRequest fails its availability check and answers 503 until
        // oNode is set again.
        oNode = null;
    }

    /**
     * True only if EnforceCase was configured or "all" was given; writeFile and serveFile
     * lowercase paths when this is false.
     */
    public static boolean isCaseEnforced() {
        return ((gStrictness & STRICTNESS_ENFORCECASE) != 0);
    }

    public static boolean isHomeRequired() {
        return ((gStrictness & STRICTNESS_REQUIREHOME) != 0);
    }

    /**
     * The same map serves as both input and response: the request keys are read into locals, the
     * map is cleared, and only result or error keys are put back. There are three modes, checked
     * in order: release a read lock, return the requestor's hash info, or resolve and write a
     * file. Errors are reported through force_error_http_status and force_error_message, not
     * through exceptions.
     */
    public static HashMap processRequest(HashMap aInput) {
        // Counts resolveFileFromDB calls for this request (one or two); it is reported to the
        // stats only when a file is found and written.
        int dbAttempts = 0;
        try {
            ClipboardPage cpRequested;
            // A missing node, or one that is not usable, gives 503 without reading any input.
            if (oNode != null && oNode.isUsable()) {
                Boolean sGetHashInfo = (Boolean) aInput.get("com.lanritec.web.staticcontent.getinfo");
                String sRequestorID = (String) aInput.get("com.lanritec.web.response.requestor_id");
                String sAccessGroup = (String) aInput.get("com.lanritec.web.session.access_group");
                String sRequestedResource = (String) aInput.get("com.lanritec.web.staticcontent.requestedresource");
                String sReleaseLock = (String) aInput.get("com.lanritec.web.vfs.release_lock");
                // Every later branch writes into an empty map, so no request key leaks into the
                // response.
                aInput.clear();
                // A lock release is handled on its own: after readUnlock the empty map is
                // returned, and any other keys in the request are ignored.
                if (sReleaseLock != null) {
                    FileLockManager.readUnlock(sReleaseLock);
                    return aInput;
                }
                // Only non-null is tested, so Boolean.FALSE also selects hash-info mode. If no
                // requestor is found, the map is returned empty rather than with an error.
                if (sGetHashInfo != null) {
                    PRRequestorImpl priHandle = null;
                    // The literal "none" is treated like an absent requestor id, so no lookup is
                    // attempted.
                    if (sRequestorID != null && !sRequestorID.equals("none")) {
                        priHandle = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(sRequestorID, false);
                    }
                    if (priHandle != null) {
                        aInput.put("com.lanritec.web.session.static_content_hash_info", priHandle.getAuthorization().getHashInfo());
                    }
                } else {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Attempting resolution of \"" + sRequestedResource + "\" in Access Group \"" + sAccessGroup + "\" for requestor: " + sRequestorID);
                    }
                    PRRequestorImpl priHandle = null;
                    if (sRequestorID != null && !sRequestorID.equals("none")) {
                        priHandle = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(sRequestorID, false);
                    }
                    PRRequestorImpl.Information infoRequestor = null;
                    if (priHandle != null) {
                        // The access group name is mapped through ContextMap first; the requestor
                        // state for that group provides the application path and ruleset list used
                        // below.
                        infoRequestor = priHandle.getInfo(ContextMap.getAccessGroup(sAccessGroup));
                    }
                    // This also covers an unknown or "none" requestor, because priHandle then
                    // stays null; such requests get a 500, not a 404.
                    if (infoRequestor == null) {
                        aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500));
                        aInput.put("com.lanritec.web.response.force_error_message", "No Requestor State Information Available");
                    } else {
                        // A path with no slash is a bare file name. It is resolved under the
                        // requestor's own application path, or refused when RequireHome is set.
                        int nFirstSlash = sRequestedResource.indexOf('/');
                        cpRequested = null;
                        if (nFirstSlash == -1) {
                            if ((gStrictness & StaticContentResolver.STRICTNESS_REQUIREHOME) != 0) {
                                oLog.error("Application Path not specified in Request: " + sRequestedResource);
                                aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(404));
                                aInput.put("com.lanritec.web.response.force_error_message", sRequestedResource);
                            } else {
                                String sApplicationPath = infoRequestor.getApplicationPath();
                                // The split is at the first dot, so "jquery.min.js" gives name
                                // "jquery" and extension "min.js". guessRuleFileType then matches
                                // none of its lists and returns Rule-File-Binary.
                                int nFileSep = sRequestedResource.indexOf('.');
                                String sFileName = null;
                                String sFileExtension = null;
                                if (nFileSep != -1) {
                                    sFileName = sRequestedResource.substring(0, nFileSep);
                                    sFileExtension = sRequestedResource.substring(nFileSep + 1);
                                } else {
                                    sFileName = sRequestedResource;
                                    sFileExtension = "";
                                }
                                String sRuleType = guessRuleFileType(sFileName, sFileExtension);
                                // There is no fallback lookup in this branch; a miss falls through
                                // to the 404 below.
                                cpRequested = resolveFileFromDB(sRuleType, sApplicationPath, sFileName, sFileExtension, infoRequestor.getStoredRuleSetList(), sRequestedResource);
                                dbAttempts++;
                            }
                        } else {
                            // For "/app/images/logo.gif", nFirstSlash is 0 and lastSlash is 11, so
                            // the search below moves nFirstSlash to 4 and sets appStart to 1. The
                            // application becomes "app" and the file spec "logo.gif". For
                            // "/logo.gif", lastSlash is 0, the leading slash is not skipped, and
                            // the application path is empty.
                            int lastSlash = sRequestedResource.lastIndexOf('/');
                            int appStart = 0;
                            // Will happen if URL started with slash
                            if (nFirstSlash == 0 && lastSlash > 0) {
                                nFirstSlash = sRequestedResource.indexOf('/', 1);
                                appStart = 1;
                            }
                            // Only the first segment is the application; any directories between
                            // it and the last slash are not used in the lookup, so "app/a/b/x.css"
                            // and "app/x.css" query the same record.
                            String sApplicationPath = sRequestedResource.substring(appStart, nFirstSlash);
                            String sFullFileSpecification = sRequestedResource.substring(lastSlash + 1);
                            int nFileSep = sFullFileSpecification.indexOf('.');
                            String sFileName = null;
                            String sFileExtension = null;
                            if (nFileSep != -1) {
                                sFileName = sFullFileSpecification.substring(0, nFileSep);
                                sFileExtension = sFullFileSpecification.substring(nFileSep + 1);
                            } else {
                                sFileName = sFullFileSpecification;
                                sFileExtension = "";
                            }
                            String sRuleType = guessRuleFileType(sFileName, sFileExtension);
                            cpRequested = resolveFileFromDB(sRuleType, sApplicationPath, sFileName, sFileExtension, infoRequestor.getStoredRuleSetList(), sRequestedResource);
                            dbAttempts++;
                            // On a miss, and only when RequireHome is off, the same file is tried
                            // again under the requestor's home application. A request for
                            // "other/x.css" can therefore be served from the home application's
                            // "x.css".
                            if (cpRequested == null) {
                                if ((gStrictness & STRICTNESS_REQUIREHOME) == 0) {
                                    sApplicationPath = infoRequestor.getApplicationPath();
                                    cpRequested = resolveFileFromDB(sRuleType, sApplicationPath, sFileName, sFileExtension, infoRequestor.getStoredRuleSetList(), sRequestedResource);
                                    dbAttempts++;
                                } else if (!sRequestedResource.startsWith(sApplicationPath)) {
                                    oLog.error("Application Path not specified in Request: " + sRequestedResource);
                                    aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(404));
                                    aInput.put("com.lanritec.web.response.force_error_message", sRequestedResource);
                                }
                            }
                        }
                        // A null result at this point covers every miss, including a strictness
                        // rejection inside resolveFileFromDB. It overwrites any 404 already put
                        // above with the same status and message.
                        if (cpRequested == null) {
                            aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(404));
                            aInput.put("com.lanritec.web.response.force_error_message", sRequestedResource);
                        } else {
                            // priHandle is non-null here because infoRequestor could only be set
                            // from it; writeFile needs it for the common-cabinet hash.
                            writeFile(priHandle, cpRequested, sRequestedResource, aInput);
                            // Recorded even if writeFile put an error into the map, since
                            // writeFile reports failures only through the map.
                            StaticContentDBStats.getStaticContentDBStats().noteRequest(dbAttempts);
                        }
                    }
                }
            } else {
                aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(503));
                aInput.put("com.lanritec.web.response.force_error_message", "BelvaRex server not available");
            }
        } catch (Throwable thr) {
            oLog.error("Caught unhandled error in StaticContentResolver", thr);
            aInput.clear();
            aInput.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500));
            aInput.put("com.lanritec.web.response.force_error_message", "Internal Error");
        }
        return aInput;
    }

    /**
     * Logs the static content configuration when debug logging is enabled
     */
    public static void init() {
        // Logging only; the strictness text lists flags in the fixed order EnforceCase,
        // EnforcePaths, RequireHome, so "all" prints "EnforceCase, EnforcePaths, RequireHome".
        if (oLog.isDebugEnabled()) {
            oLog.debug("Writing GZIP instances: " + gServerGZIPEnabled);
            oLog.debug("Writing ZIP instances: " + gServerZIPEnabled);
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
            oLog.debug("Strictness: " + sStrictness);
        }
    }

    /**
     * Extracts the static content of all personal rulesets
     *
     * @param aThread The thread that requested the extract
     */
    public static void doPersonalExtraction(PRThreadImpl aThread) {
        // Dispatch the extraction to all personal rulesets.
        ClipboardPage cpPersonalRules = aThread.createPage("Code-Pega-List", "");
        // A ruleset name containing '@' marks a personal ruleset; writeFile uses the same test to
        // choose the "personal" cabinet.
        try {
            aThread.getDatabase().executeRDB(
                    "select pzPVStream from {Class:Rule-File-} where " +
                            "(pxObjClass = 'Rule-File-Binary' or pxObjClass = 'Rule-File-Form' or pxObjClass = 'Rule-File-Text') " +
                            "and pyRuleSet like '%@%'", cpPersonalRules);
        } catch (DatabaseException dbEx) {
            oLog.error("Error listing personal rules for extraction", dbEx);
            // A failed query aborts the whole extraction without writing anything.
            return;
        }
        StringBuffer sbURLPath = StringBufferFactory.acquire();
        ClipboardProperty propResults = cpPersonalRules.getProperty("pxResults");
        // Each instance is written individually so that it can be logged first
        int nExtractedCount = 0;
        // Clipboard page lists are 1-based, so the loop runs from 1 to size inclusive. A failure
        // on one instance is logged and the loop goes on with the rest.
        for (int i = 1; i <= propResults.size(); i++) {
            ClipboardPage cpPersonalRule = propResults.getPageValue(i);
            if (oLog.isInfoEnabled()) {
                oLog.info("Extracting " + cpPersonalRule.getString("pzInsKey") + " for personal ruleset " + cpPersonalRule.getString("pyRuleSet"));
            }
            try {
                StaticContentUtilsImpl.getInstance().writeInstance(cpPersonalRule);
                nExtractedCount++;
            } catch (IOException ioEx) {
                oLog.error("Error writing personal extracted content for \"" + cpPersonalRule.getString("pzInsKey") + "\"", ioEx);
            }
        }
        StringBufferFactory.release(sbURLPath);
    }

    /**
     * Examines the file name and extension to guess a rule file type
     *
     * @param aFileName      name, excluding extension, of the file
     * @param aFileExtension extension of the file (excluding '.')
     * @return a string that matches a class of Rule-File
     */
    public static String guessRuleFileType(String aFileName, String aFileExtension) {
        // Comparisons are case-sensitive, so "GIF" misses every list and ends at the Binary
        // default. For "htm", a hyphen in the name selects Form: "order-form.htm" is Form and
        // "index.htm" is Text.
        if (aFileExtension.equals("gif") || aFileExtension.equals("jpg") || aFileExtension.equals("jpeg") || aFileExtension.equals("ico") ||
                aFileExtension.equals("bmp") || aFileExtension.equals("cab") || aFileExtension.equals("vss")) {
            return RULE_FILE_BINARY;
        }
        if (aFileExtension.equals("htm")) {
            if (aFileName.indexOf("-") == -1) {
                return RULE_FILE_TEXT;
            } else {
                return RULE_FILE_FORM;
            }
        }
        if (aFileExtension.equals("html") || aFileExtension.equals("js") || aFileExtension.equals("css") ||
                aFileExtension.equals("txt") || aFileExtension.equals("xml") || aFileExtension.equals("xsl") ||
                aFileExtension.equals("vbs") || aFileExtension.equals("svg") || aFileExtension.equals("htc")) {
            return RULE_FILE_TEXT;
        }
        // Any extension not listed, including an empty one, is treated as binary.
        return RULE_FILE_BINARY;
    }

    /**
     * @param aFileName the URL representing the file
     * @return true if the file should be GZIP compressed
     */
    private static boolean isCompressible(String aFileName) {
        // The test is on the raw suffix with no dot, so "report.pdf" and a name ending "xzip" both
        // return false. "svg" appears here even though guessRuleFileType treats it as text, so svg
        // files are written uncompressed.
        String sNormalizedName = StringUtils.toLowerCase(null, aFileName);
        if (sNormalizedName.endsWith("cab") || sNormalizedName.endsWith("zip") || sNormalizedName.endsWith("jsp") ||
                sNormalizedName.endsWith("pdf") || sNormalizedName.endsWith("svg") || sNormalizedName.endsWith("clx") ||
                sNormalizedName.endsWith("gz")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves a file to its Rule-File-* instance and, if any strictness is configured, checks the requested URL
     * against the instance's URL
     *
     * @param aClassName       the class of the rule being searched for
     * @param aApplicationPath the name of the application portion of the path
     * @param aFileName        the base file name
     * @param aFileExtension   the file extension (without '.')
     * @param aRuleSetList     the rule set list to be checked
     * @param sRequestedURL    the URL as requested
     * @return a ClipboardPage containing the data to be written out as a file, or null if none was found or the
     *         requested URL is not acceptable
     */
    private static ClipboardPage resolveFileFromDB(String aClassName, String aApplicationPath, String aFileName, String aFileExtension, RulesetList aRuleSetList,
                                                   String sRequestedURL) {
        // Four keys (class, application, file name, extension) plus the ruleset list identify the
        // record. A DatabaseException is logged and treated as not found.
        ClipboardPage cpResult = null;
        StringMap strMap = new HashStringMap();
        strMap.putString("pxObjClass", aClassName);
        strMap.putString("pyApplicationName", aApplicationPath);
        strMap.putString("pyFileName", aFileName);
        strMap.putString("pyFileType", aFileExtension);
        try {
            cpResult = DatabaseImpl.openStaticContentRule(strMap, aRuleSetList);
        } catch (DatabaseException dbEx) {
            oLog.error("Database Exception Reading File From Database :" + dbEx.getMessage(), dbEx);
        }
        if (cpResult == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Unable to resolve Rule-File-* definition:");
                oLog.debug("\tClass: " + aClassName);
                oLog.debug("\tApplication name: " + aApplicationPath);
                oLog.debug("\tFile Name: " + aFileName);
                oLog.debug("\tExtension: " + aFileExtension);
                oLog.debug("\tRuleSet List: " + aRuleSetList.toString());
            }
        } else {
            // When strictness is 0, any record found is accepted whatever path was requested.
            // Otherwise the requested URL must match a rebuilt URL. sCorrectURL always includes
            // the relative path and is used only in the error log, while sPassibleURL includes it
            // only under EnforcePaths.
            if (gStrictness != 0) {
                String sCorrectURL = cpResult.getString("pyApplicationName") + "/";
                sCorrectURL += cpResult.getString("pyRelativePath");
                if (!sCorrectURL.endsWith("/")) {
                    sCorrectURL += "/";
                }
                sCorrectURL += cpResult.getString("pyFileName") + "." + cpResult.getString("pyFileType");
                String sPassibleURL = cpResult.getString("pyApplicationName") + "/";
                if ((gStrictness & STRICTNESS_ENFORCEPATH) != 0) {
                    sPassibleURL += cpResult.getString("pyRelativePath");
                    if (!sPassibleURL.endsWith("/")) {
                        sPassibleURL += "/";
                    }
                }
                sPassibleURL += cpResult.getString("pyFileName") + "." + cpResult.getString("pyFileType");
                String sTestCorrectURL = sPassibleURL;
                String sTestUserURL = sRequestedURL;
                // Without EnforcePaths the directories between the application and the file name
                // are not compared.
                if ((gStrictness & STRICTNESS_ENFORCEPATH) == 0) {
                    // Collapses the user URL to its first segment plus the file name, for example
                    // "app/img/sub/Logo.gif" becomes "app/Logo.gif", to match sPassibleURL built
                    // without the relative path.
                    int nFirstSep = sTestUserURL.indexOf('/');
                    int nLastSep = sTestUserURL.lastIndexOf('/');
                    if (nFirstSep != -1 && nLastSep > nFirstSep) {
                        sTestUserURL = sTestUserURL.substring(0, nFirstSep + 1) + sTestUserURL.substring(nLastSep + 1);
                    }
                }
                // Worked case: with only EnforceCase set (4), the record app "app" and file
                // "logo.gif" give "app/logo.gif", while the request "app/img/Logo.gif" collapses
                // to "app/Logo.gif". Case is kept, the strings differ, and null is returned.
                if ((gStrictness & STRICTNESS_ENFORCECASE) == 0) {
                    sTestCorrectURL = sTestCorrectURL.toLowerCase();
                    sTestUserURL = sTestUserURL.toLowerCase();
                }
                if (!sTestCorrectURL.equals(sTestUserURL)) {
                    oLog.error("Invalid URL; given reference is \"" + sRequestedURL + "\", but the correct URL is \"" + sCorrectURL + "\"");
                    return null;
                }
            }
        }
        return cpResult;
    }

    /**
     * Extracts contents of a rule (or more precisely, a Rule-File instance) to a static content VFS cabinet; on
     * success the resolved path and hash are put in the response map, on failure an error status and message
     *
     * @param aRequestor     handle for this requestor
     * @param aContent   page containing the content to be written
     * @param aAsURL     URL that the content will be written under
     * @param aResponseMap hash-map to use to indicate success or failure
     */
    protected static final void writeFile(PRRequestorImpl aRequestor, ClipboardPage aContent, String aAsURL, HashMap aResponseMap) {
        // The ".." check runs before any cabinet path is built, so a reference that climbs
        // directories is never written and gets a 404.
        if (hasParentSegment(aAsURL)) {
            oLog.error("Invalid URL; given reference is \"" + aAsURL + "\"");
            aResponseMap.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(404));
            aResponseMap.put("com.lanritec.web.response.force_error_message", aAsURL);
            return;
        }
        String sHash = null; // The hash cabinet we'll use
        String sPath = null; // The qualifier of the cabinet
        // The same '@' test as in doPersonalExtraction. Personal content is keyed by a digest of
        // the ruleset name, while common content is keyed by the requestor's authorization hash,
        // so requestors with different hashes get separate copies.
        if (aContent.getString("pyRuleSet").indexOf('@') != -1) {
            sPath = "personal";
            sHash = PRCryptoUtils.digestString(aContent.getString("pyRuleSet"));
        } else {
            sPath = "common";
            sHash = aRequestor.getAuthorization().getHash(1);
        }
        String sWriteURL = aAsURL;
        // Lowercased unless EnforceCase is set, matching serveFile, so a later lookup that is
        // lowercased the same way finds this file.
        if ((gStrictness & STRICTNESS_ENFORCECASE) == 0) {
            sWriteURL = sWriteURL.toLowerCase();
        }
        String sCoreURL = "file://web:/StaticContent/" + sPath + "/" + sHash + "/" + sWriteURL;
        boolean bDoCompression = true;
        byte[] bContent = null;
        String sFileContent = aContent.getString("pyFileSource");
        try {
            // Binary rules store their bytes as Base64 text in pyFileSource and are never
            // compressed; text is encoded as UTF-8 and compressed depending on the requested URL's
            // suffix.
            if (aContent.getString("pxObjClass").equals(RULE_FILE_BINARY)) {
                bContent = Base64Util.decode(sFileContent.getBytes("UTF-8"));
                bDoCompression = false;
            } else {
                bContent = sFileContent.getBytes("UTF-8");
                // Prefix text content with the UTF-8 byte order mark
                byte[] bWithHeader = new byte[bContent.length + 3];
                bWithHeader[0] = (byte) 0xef;
                bWithHeader[1] = (byte) 0xbb;
                bWithHeader[2] = (byte) 0xbf;
                System.arraycopy(bContent, 0, bWithHeader, 3, bContent.length);
                bContent = bWithHeader;
                bDoCompression = isCompressible(aAsURL);
            }
        } catch (UnsupportedEncodingException ueEx) {
            throw new PRRuntimeError("Eror while decoding to UTF-8", ueEx);
        }
        if (bContent != null) {
            HTTPPrepOutputStream hposExtracted = null;
            try {
                // GZIP and ZIP are each used only when both this content allows compression and
                // the matching server flag is on.
                hposExtracted = new HTTPPrepOutputStream(sCoreURL, bDoCompression ? gServerGZIPEnabled : false, bDoCompression ? gServerZIPEnabled : false);
                hposExtracted.write(bContent);
                hposExtracted.close();
                // We specify the path and hash
                aResponseMap.put("com.lanritec.web.staticcontent.resolvedpath", sPath);
                aResponseMap.put("com.lanritec.web.staticcontent.resolvedhash", sHash);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Successful write of: " + sCoreURL);
                }
            } catch (IOException ioEx) {
                oLog.error("Error while writing " + sCoreURL, ioEx);
                aResponseMap.put("com.lanritec.web.response.force_error_http_status", IntegerPool.get(500));
                aResponseMap.put("com.lanritec.web.response.force_error_message", ioEx.getMessage());
                // A stream that failed during construction is null and needs no cleanup; otherwise
                // cleanupAfterFailure is called on it.
                if (hposExtracted != null) {
                    hposExtracted.cleanupAfterFailure();
                }
            }
        }
    }

    /**
     * @return true if GZIP'ed extracted content is enabled; currently this flag is used to control HTTPPrepOutputStream
     *         instantiation
     */
    public static boolean isServerGZIPEnabled() {
        return gServerGZIPEnabled;
    }

    /**
     * @return true if ZIP'ed extracted content is enabled; currently this flag is used to control HTTPPrepOutputStream
     *         instantiation
     */
    public static boolean isServerZIPEnabled() {
        return gServerZIPEnabled;
    }

    /**
     * Builds the static content cabinet file for a requested resource
     *
     * @param aRequestedResource the resource requested
     * @param aQualifier        the qualifier (either Personal or Common basically)
     * @param aHashValue        the hash value for the resource
     * @return the file for the resource; caller must check whether it exists
     */
    protected static PRFile serveFile(String aRequestedResource, String aQualifier, String aHashValue) {
        // Every caller-supplied part is checked for ".." before it is joined into the cabinet URL.
        // The hash is optional, and a null hash leaves that segment out.
        if (hasParentSegment(aRequestedResource) || hasParentSegment(aQualifier) || (aHashValue != null && hasParentSegment(aHashValue))) {
            throw new IllegalArgumentException("Invalid static content reference: " + aRequestedResource);
        }
        String sURL = "file://web:/StaticContent/" + aQualifier + "/";
        if (aHashValue != null) {
            sURL += aHashValue + "/";
        }
        String sLookupRequest = aRequestedResource;
        // The same case rule as writeFile, so "App/Logo.GIF" is looked up as "app/logo.gif" unless
        // EnforceCase is set.
        boolean bCaseSensitive = ((gStrictness & STRICTNESS_ENFORCECASE) != 0);
        if (!bCaseSensitive) {
            sLookupRequest = sLookupRequest.toLowerCase();
        }
        sURL += sLookupRequest;
        if (oLog.isDebugEnabled()) {
            oLog.debug("Checking: " + sURL);
        }
        // Only the file handle is built here; no existence check is made.
        return new PRFile(sURL);
    }

    /**
     * @param aPath a relative path below the static content cabinets
     * @return true if the path contains a parent directory segment
     */
    private static boolean hasParentSegment(String aPath) {
        // Null counts as having no parent segment, so optional arguments can pass through.
        if (aPath == null) {
            return false;
        }
        // Both '/' and '\' split segments and each token is trimmed, so "a/../b", "..\\x" and "a/
        // .. /b" return true, while "a/..b" returns false.
        StringTokenizer stSegments = new StringTokenizer(aPath, "/\\", false);
        while (stSegments.hasMoreTokens()) {
            if (stSegments.nextToken().trim().equals("..")) {
                return true;
            }
        }
        return false;
    }
}
