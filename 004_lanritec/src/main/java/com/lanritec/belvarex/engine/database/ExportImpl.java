package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Export;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * <p>Implementation class for exporting database instances to a file (PegaArchive object).
 * Instances can be selected by class list specification, by keys, by handles,
 * by a Code-Pega-List results page or one page at a time.</p>
 *
 * @see com.lanritec.belvarex.priv.rulemgmt.Export
 * @see com.lanritec.belvarex.priv.rulemgmt.PegaArchive
 */

public class ExportImpl implements Export {
    public static final String COPYRIGHT = "Copyright (c) 2002  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ExportImpl.java,v 1.25 2007/04/24 20:41:10 builder Exp $");
    protected static final LogHelper oLog = new LogHelper(ExportImpl.exportImplClass == null ? (ExportImpl.exportImplClass = classForName("com.lanritec.belvarex.engine.database.ExportImpl")) : ExportImpl.exportImplClass);
    /**
     * This is THE MoveLog object that all moves must use to capture errors and status
     */
    private MoveLog mMoveLog = null;
    /**
     * The export file
     */
    private ParFile mParFile;
    /**
     * Specifies just before an export page - if any locked instances should have their lock
     * parameters removed.
     */
    private boolean mClearLocks = false;
    /**
     * Class list for the write specification
     */
    private TreeSet mClassList = null;

    /**
     * Specification for all class types
     */
    private ClipboardPage mSpecForAll = null;
    /**
     * Specification for Rule- types
     */
    private ClipboardPage mSpecForRule = null;
    /**
     * Specification for Rule- types with a RuleSet Version specified
     */
    private ClipboardPage mSpecForRuleResolved = null;
    /**
     * RuleSet names to shape the specification to
     */
    private TreeSet mRuleSetNameForSpec = null;
    /**
     * Arguments Usage message
     */
    private static String mUsageMessage = "Usage: com.lanritec.belvarex.engine.database.ExportImpl\n"
    + "  -o <output file> [-L] [-b]\n"
    + "  [-c <classes>] [-C <classes>] [-x <classes>] [-X <classes>]\n"
    + "  [-n <name>] [-v <min version>] [-V <max version>]\n"
    + "  [-k <key file>] [-t <template file>]\n"
    + "where\n"
    + "  -o <output file>    The output file name\n"
    + "  -L                  Preserve lock property on checked out instances - Only use if moving the corresponding locked instance\n"
    + "  -b                  Store instances in binary form - by default, XML form is used\n"
    + "  -c <classes>        Include instances of these classes - delimited by comma\n"
    + "  -C <classes>        Include instances of these classes and their descendants - delimited by comma\n"
    + "  -x <classes>        Exclude instances of these classes - delimited by comma\n"
    + "  -X <classes>        Exclude instances of these classes and their descendants - delimited by comma\n"
    + "  -n <name>           Include instances of this RuleSet (for Rule- classes) or instances of classes that belong to this RuleSet\n"
    + "  -v <min version>    Specifies minimum RuleSet version for Rule Resolved instances of Rule- (e.g. 05- or 05-01-01)\n"
    + "  -V <max version>    Specifies maximum RuleSet version for Rule Resolved instances of Rule- (e.g. 05- or 05-01-01)\n"
    + "  -k <key file>       Full path to a file which contains instances to export - identified by pzInsKey and one per line\n"
    + "  -t <template file>  Full path to a zip file containing templates (Special Circumstance Only)\n";
    /**
     * Cached Class object of ExportImpl, used for the logger
     */
     static Class exportImplClass;

    // End Class Variables

	/**
	 * Initialize an export to a ParFile and with given MoveLog.
	 * If log is null, the class will create its own MoveLog.
	 * 
	 * @param parFile     The PegaArchive container for export operations
	 * @param log         The MoveLog where messages will be posted
	 * 
	 * @throws IOException If the ParFile is null
	 */
    public ExportImpl(ParFile parFile, MoveLog log) throws IOException {
        if (parFile == null) {
            throw new IOException("ParFile is null");
        }
        mParFile = parFile;
        mRuleSetNameForSpec = new TreeSet();
        if (log == null) {
            mMoveLog = new MoveLog(null);
        } else {
            mMoveLog = log;
        }
        mClassList = new TreeSet();
        // Force defaults
        this.clearSpec();
    }

    /**
     * {@inheritDoc}
     */
    public PegaArchive getArchive() {
        return mParFile;
    }

    /**
     * {@inheritDoc}
     */
    public MgmtLog getLog() {
        return mMoveLog;
    }

    /**
     * {@inheritDoc}
     */
    public void setClearLocks(boolean clear) {
        mClearLocks = clear;
    }

    /**
     * {@inheritDoc}
     */
    public void addToClassList(TreeSet classesToAdd, boolean includeDescendants) throws BadInputException {
        mClassList.addAll(ClassListHelper.getAllClasses(classesToAdd, includeDescendants));
    }

    /**
     * {@inheritDoc}
     */
    public void removeFromClassList(TreeSet classesToRemove, boolean includeDescendants) throws BadInputException {
        mClassList.removeAll(ClassListHelper.getAllClasses(classesToRemove, includeDescendants));
    }

    /**
     * {@inheritDoc}
     */
    public void clearSpec() {
        mSpecForAll = null;
        mSpecForRule = null;
        mSpecForRuleResolved = null;
        // Cleared and recreated here so the constructor and every later call start from the same
        // empty specifications; all RuleSet names collected so far are dropped too.
        mRuleSetNameForSpec = null;
        // ReCreate
        mSpecForAll = ClipboardPageFactory.acquire();
        mSpecForAll.putString("pxObjClass", "Code-Pega-List");
        // A value of "0" is written here as the maximum record count; each class list is then
        // bounded only by the criteria added later.
        mSpecForAll.putString("pyMaxRecords", "0");
        mSpecForRule = ClipboardPageFactory.acquire();
        // The Rule- specifications start as copies of the common one, then diverge as RuleSet and
        // version criteria are added only to them.
        mSpecForRule.putAll(mSpecForAll, (byte) 1);
        mSpecForRuleResolved = ClipboardPageFactory.acquire();
        mSpecForRuleResolved.putAll(mSpecForRule, (byte) 1);
        mRuleSetNameForSpec = new TreeSet();
    }

    /**
     * {@inheritDoc}
     */
    public void applySpec(String aPropertyName, String aOp, Object aVal1, Object aVal2) {
        // Each general criterion goes to all three specifications so every class kind is filtered
        // the same way.
        Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForAll);
        Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRule);
        Lister.addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRuleResolved);
    }

    /**
     * {@inheritDoc}
     */
    public void applyRuleSetSpec(String ruleSetName, String minVersion, String maxVersion)
        throws BadRulesetException, BadInputException {
        // Check RuleSet name
        if ((ruleSetName == null) || (ruleSetName.equals(""))) {
            throw new BadInputException("RuleSet Name not specified");
        }
        // The name is recorded before the version checks, so it stays in the set even if a later
        // check throws.
        mRuleSetNameForSpec.add(ruleSetName);
        // Check Version parameters
        if ((minVersion == null) || (minVersion.equals(""))) {
            minVersion = null;
        }
        if ((maxVersion == null) || (maxVersion.equals(""))) {
            maxVersion = null;
        }
        // Exactly one bound given is rejected; either both bounds are set or neither is, so the
        // version criteria below always get a pair.
        if (minVersion == null ^ maxVersion == null) { // XOR
            throw new BadInputException(
                "When specifying a rule set version, both min and max versions are required");
        }
        // Validate Version parameters
        if (minVersion == null) {
            // Called only for validation, its result is discarded; a malformed name or version
            // makes it throw BadRulesetException before any criterion is added.
            RuleSetSpecificationImpl.getInstance(ruleSetName);
        } else {
            RuleSetSpecificationImpl.getInstance(ruleSetName + ":" + minVersion);
            RuleSetSpecificationImpl.getInstance(ruleSetName + ":" + maxVersion);
        }
        // Constrain appropriate collector page - Allow for partial ruleset specification
        // and check versions
        Lister.addListCriterion("pyRuleSet", "=", ruleSetName, null, mSpecForRule);
        Lister.addListCriterion("pyRuleSet", "=", ruleSetName, null, mSpecForRuleResolved);
        if (minVersion != null) {
            StringBuffer absoluteMin = new StringBuffer("01-01-01");
            // The version is padded to three two-digit parts so partial versions compare as
            // strings; "05-" as minimum becomes "05-01-01" and as maximum becomes "05-99-99".
            absoluteMin.replace(0, minVersion.length(), minVersion);
            StringBuffer absoluteMax = new StringBuffer("99-99-99");
            absoluteMax.replace(0, maxVersion.length(), maxVersion);
            // Sort comparisons
            if (absoluteMin.toString().compareTo(absoluteMax.toString()) > 0) {
                throw new BadInputException(
                    "Minimum version must be smaller than or equal to the maximum version");
            }
            // Apply version criteria
            Lister.addListCriterion("pyRuleSetVersion", ">=", absoluteMin.toString(), null,
                mSpecForRuleResolved);
            Lister.addListCriterion("pyRuleSetVersion", "<=", absoluteMax.toString(), null,
                mSpecForRuleResolved);
            absoluteMin = null;
            absoluteMax = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void exportClassList() {
        performExportClassList((DatabaseImpl) ThreadContainer.get().getDatabase());
    }

    /**
     * {@inheritDoc}
     */
    public void exportClassListEmbedded() throws IOException, PRException {
        new ExportRunner(this).doExportClassList();
    }

    /**
     * {@inheritDoc}
     */
    public boolean exportHandles(ClipboardPage handlesPage) {
        return performExportHandles((DatabaseImpl) ThreadContainer.get().getDatabase(), handlesPage);
    }

    /**
     * {@inheritDoc}
     */
    public void exportHandlesEmbedded(ClipboardPage handlesPage) throws IOException, PRException {
        new ExportRunner(this).doExportHandles(handlesPage);
    }

    /**
     * {@inheritDoc}
     */
    public boolean exportKeys(TreeSet keys) {
        return performExportKeys((DatabaseImpl) ThreadContainer.get().getDatabase(), keys);
    }

    /**
     * {@inheritDoc}
     */
    public void exportKeysEmbedded(TreeSet keys) throws IOException, PRException {
        new ExportRunner(this).doExportKeys(keys);
    }


    /**
     * {@inheritDoc}
     */
    public boolean exportResults(ClipboardPage resultsPage) {
        return performExportResults((DatabaseImpl) ThreadContainer.get().getDatabase(), resultsPage);
    }

    /**
     * {@inheritDoc}
     */
    public void exportResultsEmbedded(ClipboardPage resultsPage) throws IOException, PRException {
        new ExportRunner(this).doExportResults(resultsPage);
    }

    /**
     * {@inheritDoc}
     */
    public boolean exportPage(ClipboardPage aPage) {
        return performExportPage((DatabaseImpl) ThreadContainer.get().getDatabase(), aPage);
    }
    /**
     * {@inheritDoc}
     */
    public void exportPageEmbedded(ClipboardPage aPage) throws IOException, PRException {
        new ExportRunner(this).doExportPage(aPage);
    }

    /**
     * Perform the export of the class list
     */
    protected void performExportClassList(DatabaseImpl db) {

        // Initialize
        String aClass = "";
        // Iterate
        Iterator aIter = mClassList.iterator();
        mMoveLog.setOperationalStatus("Exporting specification");
        while (aIter.hasNext()) { // Iterate
            aClass = (String) aIter.next();
            // Verify Class
            ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClass);
            if (aClassDefn == null) {
                oLog.error("Bypassing " + aClass + " (does not exist)");
            } else if (!aClassDefn.isConcrete()) {
                // Don't bother list(ing) Abstract Classes
                oLog.debug("Bypassing " + aClassDefn.getName() + " (is abstract)");
            } else if (!aClassDefn.canWriteInstances()) {
                // Don't bother write(ing) Read-Only classes
                oLog.debug("Bypassing " + aClassDefn.getName() + " (not writable)");
            } else if (ClassDefinitionImpl.getClass("System-").isAncestorOf(aClassDefn) && !ClassDefinitionImpl
                .getClass("System-Declare-Changes").isAncestorOf(aClassDefn)) {
                oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
            } else if (ClassDefinitionImpl.getClass("Rule-System-Generated-Access")
                .isAncestorOf(aClassDefn)) {
                oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from "
                    + "Rule-System-Generated-Access" + ")");
            } else if (ClassDefinitionImpl.getClass("Rule-Generated-Activity")
                .isAncestorOf(aClassDefn)) {
                oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from "
                    + "Rule-Generated-Activity" + ")");
            } else { // Do Export
                // Rule classes pick the specification by resolution: rule-resolved classes also
                // carry the version range, others only the RuleSet name.
                if (aClassDefn.isRule()) {
                    oLog.debug("Exporting instances of " + aClassDefn.getName());
                    if (aClassDefn.usesRuleResolution()) {
                        exportClassWithSpec(db, aClassDefn, mSpecForRuleResolved);
                    } else {
                        exportClassWithSpec(db, aClassDefn, mSpecForRule);
                    }
                } else {
                    // With no RuleSet given all non-rule classes are exported; otherwise only
                    // those whose class definition belongs to one of the named RuleSets.
                    if (mRuleSetNameForSpec.size() == 0) {
                        oLog.debug("Exporting instances of " + aClassDefn.getName());
                        exportClassWithSpec(db, aClassDefn, mSpecForAll);
                    } else if (mRuleSetNameForSpec.contains(aClassDefn.getRuleSetName())) {
                        oLog.debug("Exporting " + aClassDefn.getName()
                            + " (Class defn belongs to " + mRuleSetNameForSpec + ")");
                        exportClassWithSpec(db, aClassDefn, mSpecForAll);
                    } else {
                        oLog.debug("Bypassing " + aClassDefn.getName()
                            + " (Class defn does not belong to " + mRuleSetNameForSpec + ")");
                    }
                }
            }
        }
        mMoveLog.setOperationalStatus("Export Complete");
        // The log is saved once at the end in addition to the periodic saves in performExportPage.
        mMoveLog.save(db);
    }

    /**
     * Export a specific class with a list specification
     * @param db          the database to list from
     * @param aClassDefn  the class whose instances are exported
     * @param specPage    the list specification page
     */
    private void exportClassWithSpec(DatabaseImpl db, ClassDefinitionImpl aClassDefn,
        ClipboardPage specPage) {
        // Initialize
        String pageClass = "";
        int instancesForClassCt = 0;
        try { // Grab the class name (Expect DatabaseException)
            pageClass = aClassDefn.getName();
            // Constrain (only) class specific export
            specPage.putString("pyObjClass", pageClass);
            // Iterate
            PageListSpecification listSpec = new PageListSpecification(specPage, false, false, db);
            ResultIteratorResultPackager packager = listSpec.getResultIteratorResultPackager();
            try {
                db.list(listSpec, packager); // Expect DatabaseException
                ResultPageIterator resultIter = packager.getResultIter();
                while (resultIter.hasNext()) {
                    ClipboardPage aPage = null;
                    try {
                        // Grab the page
                        aPage = (ClipboardPage) resultIter.next();
                        // Only pages actually written count toward this class; failures inside
                        // performExportPage are logged there and not counted.
                        if (performExportPage(db, aPage)) {
                            ++instancesForClassCt;
                        }
                    } catch (BadInstanceDataException e) {
                        String aPageKey = "";
                        if (aPage != null) {
                            aPageKey = aPage.getString("pzInsKey");
                        }
                        mMoveLog.logError(db, "Export Specification", aPageKey,
                            "Failed to export page of " + pageClass + ": " + e.getMessage());
                    } catch (DatabaseException e) {
                        String aPageKey = "";
                        if (aPage != null) {
                            aPageKey = aPage.getString("pzInsKey");
                        }
                        mMoveLog.logError(db, "Export Specification", aPageKey,
                            "Failed to export page of " + pageClass + ": " + e.getMessage());
                    } finally {
                        aPage = null;
                    }
                }
            } finally {
                // Closed in finally so the result iterator is released even when listing or
                // iteration throws.
                packager.close();
            }
        } catch (DatabaseException e) { // Database failure
            mMoveLog.logError(db, "Export Specification", "", "Failure for class:" + pageClass
                + ": " + e.getMessage());
        }
        mMoveLog.logMessage("Exported " + Integer.toString(instancesForClassCt)
            + " instances of " + pageClass);
    }

    /**
     * Export the instances whose handles are listed in the .pyHandles property of the page.
     */
    protected boolean performExportHandles(DatabaseImpl db, ClipboardPage handlesPage) {
        // Initialize
        TreeSet handles = new TreeSet();
        Iterator handleIter = null;
        try {
            ClipboardProperty pyHandles = (handlesPage == null) ? null : handlesPage.getIfPresent("pyHandles");
            // Verify Property
            if ((pyHandles == null) || (handlesPage.size() <= 0)) {
                mMoveLog.logError(db, "Export Handles", "", "Page does not contain .pyHandles Property");
                return false;
            }
            // Iterate
            handleIter = pyHandles.iterator(); // Expect ClipboardError
            while (handleIter.hasNext()) {
                ClipboardProperty pHandle = (ClipboardProperty) handleIter.next();
                // Assume all Strings
                String strInsHandle = pHandle.getStringValue();
                // Add to handle collection
                handles.add(strInsHandle);
            }
            // Execute
        } finally {
            handleIter = null;
        }
        // Handles are exported by the same path as keys, so they are opened with db.open one at a
        // time.
        return performExportKeys(db, handles);
    }

    /**
     * Open and export the instances identified by the given keys.
     */
    boolean performExportKeys(DatabaseImpl db, TreeSet keys) {
        // Initialize
        String aKey = null;
        ClipboardPage aPage = null;
        boolean hasErrors = false;
        mMoveLog.setOperationalStatus("Exporting key collection");
        // Verify Collection
        if (keys == null) {
            mMoveLog.logError(db, "Export Keys", "", "No keys exported: Invalid key collection");
            return false;
        }
        // Iterate through Keys
        Iterator keyIter = keys.iterator();
        while (keyIter.hasNext()) {
            aKey = (String) keyIter.next();
            try {
                // Open the page
                aPage = db.open(aKey, false);
                // A key that finds no page is logged but does not set hasErrors, and neither does
                // a DatabaseException; only a failed write makes the result false.
                if (aPage == null) {
                    mMoveLog.logError(db, "Export Keys", aKey, "Page not found");
                } else if (!performExportPage(db, aPage)) {
                    hasErrors = true;
                }
            } catch (DatabaseException e) {
                mMoveLog.logError(db, "Export Keys", aKey, e.getMessage());
            } finally {
                aPage = null;
            }
        }
        // Finish
        mMoveLog.setOperationalStatus("Export Complete");
        // The count comes from the shared MoveLog, so it includes records moved by earlier calls
        // on the same log, not only this key set.
        mMoveLog.logMessage("Exported " + mMoveLog.getRecordsMovedCount() + " handles");
        mMoveLog.save(db);
        return !hasErrors;
    }

    /**
     * Export the pages held in the .pxResults property of a Code-Pega-List page.
     */
    protected boolean performExportResults(DatabaseImpl db, ClipboardPage resultsPage) {
        // Initialize
        ClipboardPage aPage = null;
        Iterator resultIter = null;
        boolean hasErrors = false;
        mMoveLog.setOperationalStatus("Exporting Code-Pega-List page");
        // The page must be of exactly Code-Pega-List; descendant classes are rejected.
        if (!resultsPage.getClassName().equals("Code-Pega-List")) {
            mMoveLog.logError(db, "Export Results Page", "", "No keys exported: Page class is not of Code-Pega-List");
            return false;
        }
        // Iterate
        try {
            ClipboardProperty pxResults = resultsPage.getIfPresent("pxResults");
            // A page without .pxResults exports nothing and still returns true.
            if (pxResults != null) {
                resultIter = pxResults.iterator(); // Expect ClipboardError
                // Careful here - can get a ClipboardPage for a ClipboardPageList
                while (resultIter.hasNext()) { // Iterate
                    aPage = ((ClipboardProperty) resultIter.next()).getPageValue();
                    if (!performExportPage(db, aPage)) {
                        hasErrors = true;
                    }
                    // Clean up safely
                    aPage = null;
                }
            }
        } finally {
            resultIter = null;
        }
        // Finish
        mMoveLog.setOperationalStatus("Export Complete");
        mMoveLog.logMessage("Exported " + mMoveLog.getRecordsMovedCount()
            + " instances of Code-Pega-List page");
        mMoveLog.save(db);
        return !hasErrors;
    }

    /**
     * Write a single page to the export file, optionally clearing its lock properties.
     */
    protected boolean performExportPage(DatabaseImpl db, ClipboardPage aPage) {
        // Initialize
        String pageKey = null;
        if (aPage == null) {
            mMoveLog.logError(db, "Export Page", "", "Page is Null");
            return false;
        }
        ClipboardProperty propKey = aPage.getIfPresent("pzInsKey");
        pageKey = (propKey == null) ? "" : propKey.getStringValue();
        // Pages without a pzInsKey are refused because the key identifies the record in the log
        // and the archive.
        if (pageKey == null || pageKey.length() == 0) {
            mMoveLog.logError(db, "Export Page", "", "Key for Page is Null");
            return false;
        }
        // Optionally clear locks in checked out instances
        ClipboardProperty propLockedBy = aPage.getIfPresent("pxInstanceLockedBy");
        // Lock handling is applied only to pages whose pxInstanceLockedBy is non-empty.
        if ((propLockedBy != null) && (propLockedBy.getStringValue().length() != 0)) {
            // mClearLocks is held per instance, so setClearLocks affects only this ExportImpl.
            if (mClearLocks) {
                mMoveLog.logMessage("Lock reset in: " + pageKey + " (Owner: "
                    + propLockedBy.getStringValue() + ")");
                // Do what I told them I'd do
                propLockedBy.setValue("");
                ClipboardProperty aProp = aPage.getIfPresent("pxInstanceLockedDateTime");
                // The date and key lock properties are blanked only if present, so no new
                // properties are added to the page.
                if (aProp != null) {
                    aPage.putString("pxInstanceLockedDateTime", "");
                }
                aProp = aPage.getIfPresent("pxInstanceLockedKey");
                if (aProp != null) {
                    aPage.putString("pxInstanceLockedKey", "");
                }
            } else {
                mMoveLog.logMessage("Lock preserved for: " + pageKey + " (Owner: "
                    + propLockedBy.getStringValue() + ")");
            }
        }
        // Export the page to the .par file
        try {
            if (oLog.isDebugEnabled()) {
                oLog.debug("\tExporting Page: " + pageKey);
            }
            mParFile.putPage(aPage, false);
        } catch (PRException e) {
            mMoveLog.logError(db, "Export Page", pageKey, e.getMessage());
            return false;
        }
        // The counter is bumped only after a successful write, so failed pages are never counted.
        mMoveLog.incrementRecordsMovedCount(db, pageKey);
        // ... save the log periodically
        if (mMoveLog.getRecordsMovedCount() % 100 == 0) {
            mMoveLog.logMessage("Saved " + mMoveLog.getRecordsMovedCount()
                + " instances in total");
            mMoveLog.save(db);
        }
        return true;
    }

	/**
	 * Execute the export from the command line.
	 * Constrain the export writing either XML or Binary form PegaArchive (ParFile object).
	 * Optionally specify the classes to export (descending or not descending from these classes),
	 * or a specific key list or a template zip file.
	 * 
	 * @param args the command line arguments
	 */
    public static void main(String[] args) {
        String outFileName = null;
        // Locks are cleared by default on the command line; -L turns that off.
        boolean clearLocks = true;
        boolean storageXml = false;
        // Take note of classes
        TreeSet classesDesc = null;
        TreeSet classesNoDesc = null;
        TreeSet excludeClassesDesc = null;
        TreeSet excludeClassesNoDesc = null;
        // Take note of RuleSet
        String ruleSetName = "";
        String ruleSetVerMin = "";
        String ruleSetVerMax = "";
        // Take note of keys
        File keyFile = null;
        BufferedReader keyFileReader = null;
        TreeSet keyList = null;
        // Take note of Templates
        JarFile templateFile = null;
        // Find the arguments - use hash addressing throughout
        Properties argHash = ParUtils.getCommandLineHash(args, "o+LbC+c+X+x+n+v+V+k+t+");
        if (argHash == null) { // Failed to parse
            oLog.infoForced(mUsageMessage);
            return; // exit main
        }
        outFileName = argHash.getProperty("o");
        if ((outFileName == null) || (outFileName.length() == 0)) {
            oLog.error("ERROR: Output file must be specified");
            oLog.infoForced(mUsageMessage);
            return; // exit main
        }
        if (argHash.getProperty("L") != null) {
            clearLocks = false;
        }
        // XML storage is the default; -b selects binary.
        if (argHash.getProperty("b") != null) {
            storageXml = false;
        } else {
            storageXml = true;
        }
        // Class lists (with and without descendants)
        classesDesc = getClassListArg(argHash.getProperty("C"));
        classesNoDesc = getClassListArg(argHash.getProperty("c"));
        excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
        excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));
        // Constrain by RuleSet
        ruleSetName = argHash.getProperty("n");
        ruleSetVerMin = argHash.getProperty("v");
        ruleSetVerMax = argHash.getProperty("V");
        // Verify the file
        try {
            // Keys
            keyFile = getFileArg(argHash.getProperty("k"));
            if (keyFile != null) {
                keyList = new TreeSet();
                keyFileReader = new BufferedReader(new FileReader(keyFile));
                String aLine = keyFileReader.readLine();
                while (aLine != null) {
                    // Blank lines in the key file are skipped; duplicates collapse in the TreeSet.
                    if (!aLine.equals("")) {
                        keyList.add(aLine);
                    }
                    aLine = keyFileReader.readLine();
                }
                keyFileReader.close();
            }
            // Templates
            File tmpFile = getFileArg(argHash.getProperty("t"));
            if (tmpFile != null) {
                templateFile = new JarFile(tmpFile);
            }
            // Gracefully handle file argument problems
        } catch (IOException IOEx) {
            oLog.error(IOEx.getMessage());
            oLog.infoForced(mUsageMessage);
            return;
        } finally {
            keyFileReader = null;
        }
        // Verify enough to export
        argHash = null;
        // Exclusions and -n alone export nothing, so at least one source of instances is required.
        if (classesDesc == null && classesNoDesc == null && keyList == null
            && templateFile == null) {
            oLog.error("ERROR: At least one of the following must be specified (-C,-c,-k,-t)");
            oLog.infoForced(mUsageMessage);
            return; // exit main
        }
        // Can't apply a RuleSet Spec if no classes are set
        if (classesDesc == null && classesNoDesc == null && ruleSetName != null) {
            oLog.error("ERROR: A class list must be specified (-C,-c) if a rule set is specified (-n)");
            oLog.infoForced(mUsageMessage);
            return; // exit main
        }

        // Set up a ParFile based on arguments
        ParFile parFile = null;
        ExportImpl aExport = null;
        // The engine must be set up before the PRFile and ParFile are created.
        ParUtils.initEngineForVfs();
        // Write to a PRFile first, then copy it to the output file
        File outFile = new File(outFileName);
        PRFile outPRFile = new PRFile(outFile.getName());
        try {
            parFile = new ParFile(outPRFile, storageXml, 1);
            aExport = new ExportImpl(parFile, null);
            aExport.setClearLocks(clearLocks);
            // Load Specifications
            if (classesDesc != null) {
                aExport.addToClassList(classesDesc, true);
            }
            if (classesNoDesc != null) {
                aExport.addToClassList(classesNoDesc, false);
            }
            // Exclusions run after both inclusions, so an excluded class is removed even when a -C
            // expansion added it.
            if (excludeClassesDesc != null) {
                aExport.removeFromClassList(excludeClassesDesc, true);
            }
            if (excludeClassesNoDesc != null) {
                aExport.removeFromClassList(excludeClassesNoDesc, false);
            }
            // Applied after the class list is built but before export, since the specifications
            // are read during exportClassListEmbedded.
            if (ruleSetName != null) {
                aExport.applyRuleSetSpec(ruleSetName, ruleSetVerMin, ruleSetVerMax);
            }
            // Export to the par file - if needed
            if ((classesDesc != null) || (classesNoDesc != null)) {
                aExport.exportClassListEmbedded();
            }
            if (keyList != null) {
                aExport.exportKeysEmbedded(keyList);
            }
            // put each of the templates to the par file
            if (templateFile != null) {
                // Initialize
                JarEntry aEntry = null;
                Enumeration entries = null;
                ByteArrayOutputStream byteArray = null;
                byte[] buffer = null;
                InputStream in = null;
                ClipboardPageAPI aPage = null;
                try {
                    // Iterate
                    entries = templateFile.entries();
                    while (entries.hasMoreElements()) {
                        aEntry = (JarEntry) entries.nextElement();
                        // Bypass directories and META-INF Manifest
                        if (!aEntry.isDirectory() && !aEntry.getName().startsWith("META-INF")) {
                            try {
                                // Read out the page
                                byteArray = new ByteArrayOutputStream();
                                buffer = new byte[1024];
                                in = templateFile.getInputStream(aEntry);
                                int len;
                                // The entry is read to the end of stream in 1024-byte chunks,
                                // since read may return fewer bytes than asked.
                                while ((len = in.read(buffer)) >= 0) {
                                    byteArray.write(buffer, 0, len);
                                }
                                // Get and store the Clipboard Page
                                aPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
                                // The bytes are turned into a string with the platform default
                                // charset before parsing as XML.
                                aPage.adoptXMLForm(byteArray.toString(), true);
                                parFile.putPage(aPage, true);
                            } finally {
                                if (in != null) {
                                    in.close();
                                    in = null;
                                }
                                buffer = null;
                                byteArray = null;
                                aPage = null;
                            }
                        }
                    }
                } finally {
                    if (templateFile != null) {
                        templateFile.close();
                    }
                    aEntry = null;
                    entries = null;
                }
            }
            // Gracefully notify the user of an error
        } catch (Exception e) {
            oLog.error(e.getMessage());
            e.printStackTrace();
            // Any failure ends the JVM with status -1; the finally block still runs first, as
            // finally blocks do, only if exit is not reached, so the copy step is skipped.
            System.exit(-1);
            // Finish with Cleanup
        } finally {
            if (parFile != null) {
                try {
                    parFile.close();
                    parFile = null; // similar to finalize
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    parFile = null; // similar to finalize
                } finally {
                    parFile = null; // similar to finalize
                }
            }
            aExport = null; // similar to finalize
        }
        // Do the file transfer in a separate deal
        try {
            // A failed copy leaves the archive in the PRFile, and its path is reported so the
            // export is not lost.
            ParUtils.copyPRFileToFile(outPRFile, outFile);
        } catch (IOException ioEx) {
            oLog.warnForced("Failed to copy file to " + outFile.getAbsolutePath()
                + ".  Use file located in: " + outPRFile.getAbsolutePath());
            ioEx.printStackTrace();
        }
    }

	/**
	 * Get the File object for a given file name.
	 * 
	 * @param aFileName the file name, may be null or empty
	 * @return the File, or null if no name was given
	 * @throws IOException if the name does not denote an existing file
	 */
    private static File getFileArg(String aFileName) throws IOException {
        File aFile = null;
        if (aFileName != null && aFileName.length() != 0) {
            aFile = new File(aFileName);
            // A name that is not an existing regular file, such as a directory, is a usage error.
            if (!aFile.isFile()) {
                throw new IOException("ERROR: Invalid file specified: " + aFileName);
            }
        }
        return aFile;
    }

	/**
	 * Convert list of comma separated class names into a TreeSet of those classes.
	 * 
	 * @param aClassStr comma separated class names, may be null
	 * @return the class names, or null if there are none
	 */
    private static TreeSet getClassListArg(String aClassStr) {
        if (aClassStr == null) {
            return null;
        }
        TreeSet aClassList = new TreeSet();
        // Empty tokens are not returned, so ",," yields nothing and a string of only commas gives
        // null.
        StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
        while (parser.hasMoreTokens()) {
            aClassList.add(parser.nextToken());
        }
        if (aClassList.size() > 0) {
            return aClassList;
        }
        return null;
    }

    /*
     * Look up a class by name
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // ------------------ Nested classes ------------------
    /**
     * Helper routines to translate a TreeSet of String class names into
     * a TreeSet of class names optionally expanding to
     * any descendant classes.
     */
    static class ClassListHelper {
        /**
         * Return tree set of classList.
         * Throws an exception if the list is null.
         * 
         * @param classesToGet
         * @param includeDescendants
         * if true expand the names to include descendance
         */
        static TreeSet getAllClasses(TreeSet classesToGet, boolean includeDescendants)
            throws BadInputException {
            // Verify List
            if (classesToGet == null) {
                throw new BadInputException("List is null");
            }
            TreeSet tmpSet = null;
            if (includeDescendants) {
                tmpSet = expandDescendants(classesToGet);
            } else {
                tmpSet = classesToGet;
            }
            return tmpSet;
        }

        /**
         * Return tree set from classToGet
         * 
         * @param classToGet
         * @param includeDescendants
         * if true expand the name to include descendance
         */
        static TreeSet getAllClasses(String classToGet, boolean includeDescendants)
            throws BadInputException {
            TreeSet tmpSet = new TreeSet();
            tmpSet.add(classToGet);
            return getAllClasses(tmpSet, includeDescendants);
        }

        /**
         * Private routine to accept a TreeSet of class names and return
         * a TreeSet that contains any of the Descendants of those classes
         */
        private static TreeSet expandDescendants(TreeSet classesToExpand)
            throws BadInputException {
            // Children are inserted right after their parent and the loop bound grows, so
            // descendants at every depth are visited in the same pass.
            ArrayList expandedList = new ArrayList(classesToExpand);
            if (expandedList == null) {
                throw new BadInputException("Failed to expand class list descendants: List is null");
            }
            int totalCt = expandedList.size();
            for (int iterCt = 0; iterCt < totalCt; iterCt++) {
                String aClass = (String) expandedList.get(iterCt);
                // Get and iterate the children
                ClassDefinitionImpl parentClassDefn = ClassDefinitionImpl.getClass(aClass);
                if (parentClassDefn != null) {
                  Collection children = parentClassDefn.getChildren();
                  Iterator childIter = children.iterator();
                  int childCt = 0;
                  while (childIter.hasNext()) {
                    ClassDefinitionImpl classDefn = (ClassDefinitionImpl) childIter.next();
                    // Don't double add
                    if (expandedList.indexOf(classDefn.getName()) == -1) {
                        // Insertion after already added siblings keeps them in child order, e.g.
                        // parent at 0 gives children at 1, 2, 3.
                        expandedList.add(iterCt + childCt + 1, classDefn.getName());
                        childCt++;
                    }
                  }
                  // Manually adjust size so the added children are visited too
                  totalCt = totalCt + childCt;
                  children = null;
                  childIter = null;
                }
            }
            // Return the collection for creating a Spec
            return new TreeSet(expandedList);
        }
    } // End class ClassListHelper

    // ==================================================================================
    // Special Runnable class for Embedded Engine runs
    // ==================================================================================
    static class ExportRunner implements EngineRunnable {
        // Initialize
        private final ExportImpl mActOn;
        private TreeSet mSetArg;
        private ClipboardPage mClipboardPageArg;
        /**
         * Each do* method sets the argument and this selector before handing the runner to the
         * engine; run dispatches on it, so one runner must not be used for two calls at once.
         */
        private int mCallMethod = 0; // should call a method
        private static final int CALL_EXPORT_CLASSLIST = 1;
        private static final int CALL_EXPORT_HANDLES = 2;
        private static final int CALL_EXPORT_RESULTS = 3;
        private static final int CALL_EXPORT_KEYS = 4;
        private static final int CALL_EXPORT_PAGE = 5;
        // Runner Constructor
        protected ExportRunner(ExportImpl aExport) {
            super();
            // Make sure the engine is started
            if (!ParUtils.ensureEngineStarted()) {
                oLog.warnForced("Unable to verify Engine properly started before export");
            }
            mActOn = aExport;
        }
        // Run methods
        protected void doExportClassList() throws PRException, IOException {
            mCallMethod = CALL_EXPORT_CLASSLIST;
            // Run
            Object objResult =
                PREnvironment.doWithRequestorLocked("APP",0
    ,0L,null,null,null,null,this);
            // Deal with result
            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw (PRException) objResult;
                } else if (objResult instanceof IOException) {
                    throw (IOException) objResult;
                }
            }
        }

        protected void doExportHandles(ClipboardPage handlesPage) throws PRException, IOException {
            // Move the argument
            mClipboardPageArg = handlesPage;
            mCallMethod = CALL_EXPORT_HANDLES;
            // Run
            Object objResult = PREnvironment.doWithRequestorLocked(
                "APP", 0, 0L, null, null, null, null, this);
            // Deal with result
            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw (PRException) objResult;
                } else if (objResult instanceof IOException) {
                    throw (IOException) objResult;
                }
            }
        }

        protected void doExportResults(ClipboardPage resultsPage) throws PRException, IOException {
             // Move the argument
            mClipboardPageArg = resultsPage;
            mCallMethod = CALL_EXPORT_RESULTS;
             // Run
            Object objResult = PREnvironment.doWithRequestorLocked("APP",
                0, 0L, null, null, null, null, this);
             // Deal with result
            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw (PRException) objResult;
                } else if (objResult instanceof IOException) {
                    throw (IOException) objResult;
                }
            }
        }

        protected void doExportKeys(TreeSet keys) throws PRException, IOException {
            // Move the argument
            mSetArg = keys;
            mCallMethod = CALL_EXPORT_KEYS;
            // Run
            Object objResult = PREnvironment.doWithRequestorLocked(
                "APP", 0, 0L, null, null, null, null, this);
            // Deal with result
            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw (PRException) objResult;
                } else if (objResult instanceof IOException) {
                    throw (IOException) objResult;
                }
            }
        }

        protected void doExportPage(ClipboardPage aPage) throws PRException, IOException {
            // Move the argument
            mClipboardPageArg = aPage;
            mCallMethod = CALL_EXPORT_PAGE;
            // Run
            Object objResult = PREnvironment.doWithRequestorLocked(
                "APP", 0, 0L, null, null, null, null, this);
            // Deal with result
            if (objResult != null) {
                if (objResult instanceof PRException) {
                    throw (PRException) objResult;
                } else if (objResult instanceof IOException) {
                    throw (IOException) objResult;
                }
            }
        }

        /*
         * Run interface
         */
        public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
            Object objReturnValue = null;
            // The thread is put back in finally so the caller's thread context is restored even if
            // the export throws.
            PRThread thread = (PRThreadImpl) ThreadContainer.get();
            try {
                switch (mCallMethod) {
                  case CALL_EXPORT_CLASSLIST: {
                    mActOn.performExportClassList((DatabaseImpl) thread.getDatabase());
                    break;
                  }
                  case CALL_EXPORT_HANDLES: {
                      mActOn.performExportHandles(
                          (DatabaseImpl) thread.getDatabase(), mClipboardPageArg);
                      break;
                  }
                  case CALL_EXPORT_RESULTS: {
                      mActOn.performExportResults(
                          (DatabaseImpl) thread.getDatabase(), mClipboardPageArg);
                      break;
                  }
                  case CALL_EXPORT_KEYS: {
                      mActOn.performExportKeys((DatabaseImpl) thread.getDatabase(), mSetArg);
                      break;
                  }
                  case CALL_EXPORT_PAGE: {
                      mActOn.performExportPage((DatabaseImpl) thread.getDatabase(), mClipboardPageArg);
                      break;
                  }
                  default: {
                      oLog.warnForced("Invalid ExportRunner Method Call: " + mCallMethod);
                      break;
                  }
                }
            } finally {
                ThreadContainer.put(thread);
            }
            // Always null, so the do* methods never rethrow from this path; export failures
            // surface only in the MoveLog.
            return objReturnValue;

        }
    }
}
