/*
 * Gathers database instances from several sources and writes each one through exportPage.
 * exportPage is the single point that skips excluded classes, clears or keeps locks, puts the page
 * in the archive and counts it in the shared move log. Class-list exports need a set order: build
 * mClassList, add criteria with applySpec or applyRuleSetSpec, then call exportClassList.
 * clearSpec resets only the criteria. Embedded variants pass the same work to an ExportRunner that
 * runs it under a locked requestor. close finishes the archive and saves the log, and main drives
 * all of this from command-line options before copying the archive to the output file.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.PageListSpecification;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Exports database instances into a rule archive: by inventory, by keys, by handles, a page or a
 * product's contents (collected by {@link CollectorImpl}). Locks held in exported instances are
 * cleared or kept as asked; instances of excluded classes are left out. Every exported page is
 * counted in the move log, which is saved every 100 instances. From the command line (main) the
 * instances are selected by class list specification (classes with or without their descendants,
 * narrowed to a RuleSet and its versions), by a key file or from a template file.
 */
public class ExportImpl implements IExport
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Static, so main, the nested ExportRunner and the instance methods all log through one
     * helper.
     */
    private static final LogHelper oLog = new LogHelper(ExportImpl.class);

    /**
     * A space and the product name are appended to this to form a product key in exportProduct.
     * The prefix test there is on the upper-cased text, so callers may pass either the bare name
     * or the full key.
     */
    private static final String PRODUCT_CLASS = "DATA-ADMIN-PRODUCT";

    /**
     * Every page accepted by exportPage is written here, and close closes it; main also writes
     * templates into the same archive directly.
     */
    private final PegaArchiveImpl mArchive;
    /**
     * Never null, because the constructor builds a MoveLog when none is given. It is shared by
     * every export call on this instance, so its moved-record count runs across calls.
     */
    private final IMgmtLog mMoveLog;
    /**
     * Held in upper case and compared against the page class upper-cased, so matching ignores
     * case. Only exact class names match; descendants of an excluded class are still exported.
     */
    private final Set<String> mExcludeClasses;
    /**
     * False by default, so locks in exported pages are kept unless setClearLocks(true) is called.
     * main sets it to true unless -L is given.
     */
    private boolean mClearLocks = false;
    /**
     * Class list for the write specification
     */
    private TreeSet mClassList = new TreeSet();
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
    private static String mUsageMessage = "Usage: com.lanritec.belvarex.deploy.internal.util.ExportImpl\n"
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
     * The exclusion list is copied in upper case, so later changes to the caller's collection have
     * no effect. A null log is replaced by a new MoveLog given null.
     */
    public ExportImpl(PegaArchiveImpl aArchive, IMgmtLog aLog, Collection<String> aExcludeClasses)
    {
        mArchive = aArchive;
        mMoveLog = aLog != null ? aLog : new MoveLog(null);
        mExcludeClasses = new HashSet<String>();
        // A null collection leaves the set empty, and exportPage then never skips a page.
        if (aExcludeClasses != null)
            for (String className : aExcludeClasses)
                mExcludeClasses.add(className.toUpperCase());
        // Force defaults
        this.clearSpec();
    }

    /**
     * Read from the current thread's context on every call and not cached. Each method therefore
     * uses whichever database that context holds when it runs.
     */
    private Database getDatabase()
    {
        return ThreadContainer.get().getDatabase();
    }

    @Override
    public PegaArchive getArchive()
    {
        return mArchive;
    }

    /**
     * Returns the same log every export method writes to, so a caller can read its counts and
     * errors after an export.
     */
    public MgmtLog getLog()
    {
        return mMoveLog;
    }

    /**
     * exportPage reads this on every page, so a change affects only pages exported afterwards.
     */
    @Override
    public void setClearLocks(boolean bClearLocks)
    {
        mClearLocks = bClearLocks;
    }

    /**
     * With includeDescendants, every named class must exist, or BadInputException is thrown before
     * anything is added. Without it, names are added as given, even unknown ones, which
     * performExportClassList later bypasses.
     */
    public void addToClassList(TreeSet classesToAdd, boolean includeDescendants) throws BadInputException
    {
        mClassList.addAll(ClassListHelper.getInstance().getAllClasses(classesToAdd, includeDescendants));
    }

    /**
     * Removes exact names only; a name not in the list is ignored. With descendants, an unknown
     * name throws before anything is removed.
     */
    public void removeFromClassList(TreeSet classesToRemove, boolean includeDescendants) throws BadInputException
    {
        mClassList.removeAll(ClassListHelper.getInstance().getAllClasses(classesToRemove, includeDescendants));
    }

    /**
     * Also run by the constructor, so the three specification pages are never null. The class list
     * and the exclusion set are left as they are.
     */
    public void clearSpec()
    {
        mSpecForAll = null;
        mSpecForRule = null;
        mSpecForRuleResolved = null;
        // Cleared and recreated here so the constructor and every later call start from the same
        // empty specifications; all RuleSet names collected so far are dropped too.
        mRuleSetNameForSpec = null;
        // ReCreate
        mSpecForAll = ClipboardPageFactory.acquire();
        // The specification pages are themselves Code-Pega-List pages. The class to list is set
        // per class later through pyObjClass in exportClassWithSpec.
        mSpecForAll.putString("pxObjClass", "Code-Pega-List");
        // A value of "0" is written here as the maximum record count; each class list is then
        // bounded only by the criteria added later.
        mSpecForAll.putString("pyMaxRecords", "0");
        mSpecForRule = ClipboardPageFactory.acquire();
        // The Rule- specifications start as copies of the common one, then diverge as RuleSet and
        // version criteria are added only to them.
        mSpecForRule.putAll(mSpecForAll, (byte) 1);
        mSpecForRuleResolved = ClipboardPageFactory.acquire();
        // Copied from mSpecForRule, which at this point still matches mSpecForAll, so all three
        // pages start identical.
        mSpecForRuleResolved.putAll(mSpecForRule, (byte) 1);
        mRuleSetNameForSpec = new TreeSet();
    }

    /**
     * Criteria only accumulate; they are dropped only by clearSpec, and must be added before
     * exportClassList to take effect. The property, operator and values go to the lister
     * unchecked.
     */
    public void applySpec(String aPropertyName, String aOp, Object aVal1, Object aVal2)
    {
        // Each general criterion goes to all three specifications so every class kind is filtered
        // the same way.
        PREngineProvider.getData().getLister().addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForAll);
        PREngineProvider.getData().getLister().addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRule);
        PREngineProvider.getData().getLister().addListCriterion(aPropertyName, aOp, aVal1, aVal2, mSpecForRuleResolved);
    }

    /**
     * May be called more than once. Each call adds a pyRuleSet criterion to the two Rule-
     * specifications and adds its name to mRuleSetNameForSpec, which decides which non-rule
     * classes performExportClassList exports.
     */
    public void applyRuleSetSpec(String ruleSetName, String minVersion, String maxVersion)
        throws BadRulesetException, BadInputException
    {
        // Check RuleSet name
        if ((ruleSetName == null) || (ruleSetName.equals(""))) {
            throw new BadInputException("RuleSet Name not specified");
        }
        // The name is recorded before the version checks, so it stays in the set even if a later
        // check throws.
        mRuleSetNameForSpec.add(ruleSetName);
        // Check Version parameters
        if ((minVersion == null) || (minVersion.equals(""))) {
            // Empty strings become null so the XOR test below treats an empty and a missing bound
            // the same.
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
            PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(ruleSetName);
        } else {
            // With versions, the name is validated with each bound in turn. Either call throwing
            // leaves the name recorded but adds no criteria.
            PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(ruleSetName, minVersion);
            PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(ruleSetName, maxVersion);
        }
        // Constrain appropriate collector page - Allow for partial ruleset specification
        // and check versions
        PREngineProvider.getData().getLister().addListCriterion("pyRuleSet", "=", ruleSetName, null, mSpecForRule);
        // Both Rule- specifications are limited to the RuleSet, while mSpecForAll stays unfiltered
        // by it. Non-rule classes are filtered by name membership in performExportClassList
        // instead.
        PREngineProvider.getData().getLister().addListCriterion("pyRuleSet", "=", ruleSetName, null, mSpecForRuleResolved);
        if (minVersion != null) {
            StringBuffer absoluteMin = new StringBuffer("01-01-01");
            // The version is padded to three two-digit parts so partial versions compare as
            // strings; "05-" as minimum becomes "05-01-01" and as maximum becomes "05-99-99".
            absoluteMin.replace(0, minVersion.length(), minVersion);
            // replace overwrites the first maxVersion.length() characters. A full version such as
            // 05-01-01 replaces all eight and is used unchanged, and a longer string simply
            // extends the buffer.
            StringBuffer absoluteMax = new StringBuffer("99-99-99");
            absoluteMax.replace(0, maxVersion.length(), maxVersion);
            // Sort comparisons
            if (absoluteMin.toString().compareTo(absoluteMax.toString()) > 0) {
                throw new BadInputException(
                    "Minimum version must be smaller than or equal to the maximum version");
            }
            // Apply version criteria
            PREngineProvider.getData().getLister().addListCriterion("pyRuleSetVersion", ">=", absoluteMin.toString(), null,
                mSpecForRuleResolved);
            // With the criterion above, the version range goes only to mSpecForRuleResolved. Rule
            // classes without rule resolution are bounded by the RuleSet name alone.
            PREngineProvider.getData().getLister().addListCriterion("pyRuleSetVersion", "<=", absoluteMax.toString(), null,
                mSpecForRuleResolved);
            absoluteMin = null;
            absoluteMax = null;
        }
    }

    /**
     * Runs directly on the calling thread's database, cast to EngineDatabase, with no requestor
     * lock. This differs from exportClassListEmbedded.
     */
    public void exportClassList()
    {
        performExportClassList((EngineDatabase) getDatabase());
    }

    /**
     * Each embedded call builds a new ExportRunner, which checks that the engine is started, runs
     * the export through the session and rethrows a PRException or IOException it gets back.
     */
    public void exportClassListEmbedded() throws IOException, PRException
    {
        new ExportRunner(this).doExportClassList();
    }

    /**
     * The export's boolean result is not passed on; outcomes are left in the move log, and only an
     * exception returned by the runner is rethrown.
     */
    public void exportHandlesEmbedded(ClipboardPage handlesPage) throws IOException, PRException
    {
        new ExportRunner(this).doExportHandles(handlesPage);
    }

    /**
     * The set must hold Strings, because exportKeys casts each element.
     */
    public void exportKeysEmbedded(TreeSet keys) throws IOException, PRException
    {
        new ExportRunner(this).doExportKeys(keys);
    }

    /**
     * Export the pages held in the .pxResults property of a Code-Pega-List page.
     */
    public boolean exportResults(ClipboardPage resultsPage)
    {
        Database db = getDatabase();
        // Initialize
        ClipboardPage aPage = null;
        Iterator resultIter = null;
        boolean hasErrors = false;
        mMoveLog.setOperationalStatus("Exporting Code-Pega-List page");
        // The page must be of exactly Code-Pega-List; descendant classes are rejected.
        if (!resultsPage.getClassName().equals("Code-Pega-List")) {
            // Returns before anything is counted, and the log is not saved on this path.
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
                    // Each element is read as a page-valued property. A null page value is logged
                    // by exportPage as an error and marks the run as failed.
                    aPage = ((ClipboardProperty) resultIter.next()).getPageValue();
                    // Every page is tried even after a failure; the return value only reports
                    // whether any page failed.
                    if (!exportPage(aPage)) {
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
        // The count comes from the shared log, so it can include pages exported earlier through
        // this instance, not only those from this page.
        mMoveLog.logMessage("Exported " + mMoveLog.getRecordsMovedCount()
            + " instances of Code-Pega-List page");
        mMoveLog.save(db);
        return !hasErrors;
    }

    public void exportResultsEmbedded(ClipboardPage resultsPage) throws IOException, PRException
    {
        new ExportRunner(this).doExportResults(resultsPage);
    }

    public void exportPageEmbedded(ClipboardPage aPage) throws IOException, PRException
    {
        new ExportRunner(this).doExportPage(aPage);
    }

    /** Whether the class is the named class or one of its descendants; false when the named class is not defined. */
    private static boolean inherits(EngineDatabase db, String aAncestor, ClassDefinition aClassDefn)
    {
        // A class missing from the database gives null here, and the method then answers false
        // rather than throwing.
        ClassDefinition ancestor = db.getClassDef(aAncestor);
        return ancestor != null && ancestor.isAncestorOf(aClassDefn.getName());
    }

    /**
     * Perform the export of the class list
     */
    protected void performExportClassList(EngineDatabase db)
    {
        // Initialize
        String aClass = "";
        // Iterate
        Iterator aIter = mClassList.iterator();
        mMoveLog.setOperationalStatus("Exporting specification");
        // Classes are visited in the sorted order of mClassList. Each check below only logs and
        // bypasses, so one unsuitable class never stops the rest.
        while (aIter.hasNext()) { // Iterate
            aClass = (String) aIter.next();
            // Verify Class
            ClassDefinition aClassDefn = db.getClassDef(aClass);
            // Names added without descendant expansion are not checked before this point, so an
            // unknown class shows up only as this error.
            if (aClassDefn == null) {
                oLog.error("Bypassing " + aClass + " (does not exist)");
            } else if (!aClassDefn.isConcrete()) {
                // Don't bother list(ing) Abstract Classes
                oLog.debug("Bypassing " + aClassDefn.getName() + " (is abstract)");
            } else if (!aClassDefn.canWriteInstances()) {
                // Don't bother write(ing) Read-Only classes
                oLog.debug("Bypassing " + aClassDefn.getName() + " (not writable)");
            } else if (inherits(db, "System-", aClassDefn) && !inherits(db, "System-Declare-Changes", aClassDefn)) {
                // System- classes are skipped, except System-Declare-Changes and its descendants,
                // which fall through to the later checks.
                oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from System-)");
            } else if (inherits(db, "Rule-System-Generated-Access", aClassDefn)) {
                oLog.debug("Bypassing " + aClassDefn.getName() + " (inherits from "
                    + "Rule-System-Generated-Access" + ")");
            } else if (inherits(db, "Rule-Generated-Activity", aClassDefn)) {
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
                        // Membership is by exact RuleSet name of the class definition, matched
                        // against every name collected by applyRuleSetSpec.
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
        // The log is saved once at the end in addition to the periodic saves in exportPage.
        mMoveLog.save(db);
    }

    /**
     * Export a specific class with a list specification
     * @param db          the database to list from
     * @param aClassDefn  the class whose instances are exported
     * @param specPage    the list specification page
     */
    private void exportClassWithSpec(EngineDatabase db, ClassDefinition aClassDefn,
        ClipboardPage specPage) {
        // Initialize
        String pageClass = "";
        // Counts only this class's written pages, unlike the log's running total.
        int instancesForClassCt = 0;
        try { // Grab the class name (Expect DatabaseException)
            // One specification page is reused for every class. Its pyObjClass is overwritten here
            // each time, and this must happen before the list specification is built from the page
            // below.
            pageClass = aClassDefn.getName();
            // Constrain (only) class specific export
            specPage.putString("pyObjClass", pageClass);
            // Iterate
            PageListSpecification listSpec = PREngineProvider.getData().ctorPageListSpecification(specPage, false, false, db);
            ResultIteratorResultPackager packager = listSpec.getResultIteratorResultPackager();
            try {
                // list fills the packager, whose iterator then yields the matching pages one at a
                // time.
                db.list(listSpec, packager); // Expect DatabaseException
                ResultPageIterator resultIter = packager.getResultIter();
                while (resultIter.hasNext()) {
                    ClipboardPage aPage = null;
                    try {
                        // Grab the page
                        aPage = (ClipboardPage) resultIter.next();
                        // Only pages actually written count toward this class; failures inside
                        // exportPage are logged there and not counted.
                        if (exportPage(aPage)) {
                            ++instancesForClassCt;
                        }
                    } catch (BadInstanceDataException e) {
                        // The key is available only when next() returned a page; a failure inside
                        // next() leaves the logged key empty.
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
            // A failure building or running the list ends this class only. pageClass is still
            // empty if getName itself threw.
            mMoveLog.logError(db, "Export Specification", "", "Failure for class:" + pageClass
                + ": " + e.getMessage());
        }
        // Logged even after a failure, with the number of pages written up to that point.
        mMoveLog.logMessage("Exported " + Integer.toString(instancesForClassCt)
            + " instances of " + pageClass);
    }

    /** Opens each instance of the inventory (with a lock when asked) and exports it. */
    @Override
    public boolean exportInventory(Inventory invExport, boolean bApplyLock)
    {
        Database db = getDatabase();
        boolean hasErrors = false;
        mMoveLog.setOperationalStatus("Exporting inventory");
        // A null inventory returns before the loop, and the log is not saved on this path.
        if (invExport == null)
        {
            mMoveLog.logError(db, "Export Inventory", "", "No instances exported: no inventory");
            return false;
        }
        Iterator iter = invExport.iterator();
        while (iter.hasNext())
        {
            // Only each entry's key is used. The page is reopened from the database, with a lock
            // when bApplyLock is set.
            String key = ((Inventory.InventoryInstance) iter.next()).getKey();
            if (!exportKey(db, key, bApplyLock))
                hasErrors = true;
        }
        // Saves the log once after all keys, on top of the saves made every 100 pages in
        // exportPage.
        finishStep(db, "instances of the inventory");
        return !hasErrors;
    }

    @Override
    public boolean exportKeys(TreeSet headers)
    {
        Database db = getDatabase();
        mMoveLog.setOperationalStatus("Exporting key collection");
        if (headers == null)
        {
            mMoveLog.logError(db, "Export Keys", "", "No keys exported: Invalid key collection");
            return false;
        }
        boolean hasErrors = false;
        // Keys are processed in the TreeSet's sorted order and always opened without a lock.
        for (Object key : headers)
            if (!exportKey(db, (String) key, false))
                hasErrors = true;
        finishStep(db, "keys");
        return !hasErrors;
    }

    /** A key that finds no page is logged and not counted as an error; a failed write is. */
    private boolean exportKey(Database db, String aKey, boolean aLock)
    {
        try
        {
            // A missing key counts as success, so one absent instance does not mark the whole
            // batch as failed.
            ClipboardPage page = db.open(aKey, aLock);
            if (page == null)
            {
                mMoveLog.logError(db, "Export Keys", aKey, "Page not found");
                return true;
            }
            return exportPage(page);
        }
        catch (DatabaseException e)
        {
            mMoveLog.logError(db, "Export Keys", aKey, e.getMessage());
            return false;
        }
    }

    /**
     * Shared ending for inventory and key exports. It marks completion, reports the log's total
     * count and saves the log.
     */
    private void finishStep(Database db, String aWhat)
    {
        mMoveLog.setOperationalStatus("Export Complete");
        mMoveLog.logMessage("Exported " + mMoveLog.getRecordsMovedCount() + " " + aWhat);
        mMoveLog.save(db);
    }

    /**
     * Runs the four-flag form with every option off. Any exception, including a failed open,
     * becomes a logged error and false.
     */
    @Override
    public boolean exportProduct(String strProduct)
    {
        try
        {
            return exportProduct(strProduct, false, false, false);
        }
        catch (Exception e)
        {
            mMoveLog.logError(getDatabase(), "Export Product", strProduct, e.getMessage());
            return false;
        }
    }

    /**
     * Exports what the product instance names (its applications, rulesets, classes, instances and
     * code). bExportAllInstances takes the ruleset versions outside the product's ranges as well,
     * bExportDeclarativeIndices the data associated with the rules (their index instances), and
     * bExportClasses the work-related classes of its applications.
     */
    @Override
    public boolean exportProduct(String strProduct, boolean bExportAllInstances, boolean bExportDeclarativeIndices,
            boolean bExportClasses) throws Exception
    {
        EngineDatabase db = (EngineDatabase) getDatabase();
        // For example, ABC 01 becomes DATA-ADMIN-PRODUCT ABC 01, while data-admin-product ABC 01
        // passes unchanged because the test is on the upper-cased text. A null name throws from
        // toUpperCase.
        String key = strProduct.toUpperCase().startsWith(PRODUCT_CLASS + " ") ? strProduct : PRODUCT_CLASS + " " + strProduct;
        ClipboardPage product = db.open(key, false);
        if (product == null)
        {
            mMoveLog.logError(db, "Export Product", strProduct, "Product not found");
            return false;
        }
        // The three flags are set before addProduct, the only collecting call made here.
        CollectorImpl collector = new CollectorImpl(db);
        collector.setIncludeVersionsOutsideRange(bExportAllInstances);
        collector.setIncludeAssociatedData(bExportDeclarativeIndices);
        collector.setIncludeWorkRelatedClasses(bExportClasses);
        boolean collected = collector.addProduct(product);
        // The archive metadata and product identity are recorded even when addProduct reported a
        // failure, and before any instance is written.
        mArchive.getArchiveInfo().setExportMetadata(collector.getExportMetadata());
        mArchive.getArchiveInfo().setProductKey(product.getString("pzInsKey"));
        mArchive.getArchiveInfo().setProductName(product.getString("pyInsName"));
        mArchive.getArchiveInfo().setProductVersion(product.getString("pyVersion"));
        // exportInventory runs first, so instances are written even when collection returned
        // false. The result is true only if both succeeded, and inventory keys are opened without
        // locks.
        return exportInventory(collector.getInventory(), false) && collected;
    }

    @Override
    public Set getUseCaseLinks(String strKey, Database database)
    {
        // A new collector on the given database answers each call; nothing held by this export is
        // used.
        return new CollectorImpl((EngineDatabase) database).getUseCaseLinks(strKey);
    }

    /** The page's .pyHandles are exported as keys. */
    @Override
    public boolean exportHandles(ClipboardPage oHandles) throws NotSupportedException
    {
        // A null page and a page without .pyHandles both produce this error and return false.
        ClipboardProperty handles = oHandles == null ? null : oHandles.getIfPresent("pyHandles");
        if (handles == null)
        {
            mMoveLog.logError(getDatabase(), "Export Handles", "", "Page does not contain .pyHandles Property");
            return false;
        }
        // Handles become a sorted set of strings, so a duplicated handle is exported once.
        TreeSet<String> keys = new TreeSet<String>();
        Iterator iter = handles.iterator();
        while (iter.hasNext())
            keys.add(((ClipboardProperty) iter.next()).getStringValue());
        // Exported without locks through exportKeys, which also saves the log at the end.
        return exportKeys(keys);
    }

    /** Writes one page to the archive, clearing its lock when asked. */
    @Override
    public boolean exportPage(ClipboardPage aPage)
    {
        Database db = getDatabase();
        if (aPage == null)
        {
            mMoveLog.logError(db, "Export Page", "", "Page is Null");
            return false;
        }
        // pzInsKey names the page in the log and is required; a page without it is refused before
        // any change is made to it.
        String pageKey = aPage.getString("pzInsKey");
        if (pageKey == null || pageKey.length() == 0)
        {
            mMoveLog.logError(db, "Export Page", "", "Key for Page is Null");
            return false;
        }
        // Excluded pages count as success but are neither written nor counted as moved.
        if (mExcludeClasses.contains(aPage.getClassName().toUpperCase()))
        {
            mMoveLog.logSkip("Excluded class: " + pageKey);
            return true;
        }
        ClipboardProperty lockedBy = aPage.getIfPresent("pxInstanceLockedBy");
        // An empty owner value means the page is not locked, so nothing is logged or changed.
        if (lockedBy != null && lockedBy.getStringValue().length() != 0)
        {
            if (mClearLocks)
            {
                mMoveLog.logMessage("Lock reset in: " + pageKey + " (Owner: " + lockedBy.getStringValue() + ")");
                // Clearing changes the caller's page itself before it is written. The date and key
                // fields are blanked only when present, so no new properties are added to the
                // page.
                lockedBy.setValue("");
                if (aPage.getIfPresent("pxInstanceLockedDateTime") != null)
                    aPage.putString("pxInstanceLockedDateTime", "");
                if (aPage.getIfPresent("pxInstanceLockedKey") != null)
                    aPage.putString("pxInstanceLockedKey", "");
            }
            else
            {
                mMoveLog.logMessage("Lock preserved for: " + pageKey + " (Owner: " + lockedBy.getStringValue() + ")");
            }
        }
        try
        {
            // Written after lock handling, so the archived form carries the cleared lock fields.
            mArchive.putPage(aPage);
        }
        catch (PegaArchiveException e)
        {
            mMoveLog.logError(db, "Export Page", pageKey, e.getMessage());
            return false;
        }
        // Counted only after a successful write.
        mMoveLog.incrementRecordsMovedCount(db, pageKey);
        // Every 100th moved record (100, 200, and so on) triggers a save. The count is the log's
        // total, so earlier calls on this instance shift where the saves fall.
        if (mMoveLog.getRecordsMovedCount() % 100 == 0)
        {
            mMoveLog.logMessage("Saved " + mMoveLog.getRecordsMovedCount() + " instances in total");
            mMoveLog.save(db);
        }
        return true;
    }

    /**
     * Deprecated alias that only delegates to close.
     */
    @Override
    @Deprecated
    public void finish() throws PegaArchiveException
    {
        close();
    }

    @Override
    public void close() throws PegaArchiveException
    {
        // The archive is closed before the log is saved. If closing fails, the error is rethrown
        // wrapped, and the log is then not saved.
        try
        {
            mArchive.close();
        }
        catch (IOException e)
        {
            throw new PegaArchiveException("ExportImpl", "close", "Unable to close " + mArchive.getFileName(), e);
        }
        mMoveLog.save(getDatabase());
    }

	/**
	 * Execute the export from the command line.
	 * Constrain the export writing a PegaArchive; the instances are written in their XML form.
	 * Optionally specify the classes to export (descending or not descending from these classes),
	 * or a specific key list or a template zip file.
	 * 
	 * @param args the command line arguments
	 */
    public static void main(String[] args) {
        String outFileName = null;
        // Locks are cleared by default on the command line; -L turns that off.
        boolean clearLocks = true;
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
        Properties argHash = ParUtilsImpl.getInstance().getCommandLineHash(args, "o+LbC+c+X+x+n+v+V+k+t+");
        // L and b are the only letters in the option string without a following plus, matching the
        // two options in the usage text that take no value.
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
        // -b (binary form) is taken as before; the archive writes each instance in its XML form.
        // Class lists (with and without descendants)
        classesDesc = getClassListArg(argHash.getProperty("C"));
        // A missing option or one made only of commas gives null, which later means that option
        // was not used.
        classesNoDesc = getClassListArg(argHash.getProperty("c"));
        excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
        excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));
        // Constrain by RuleSet
        ruleSetName = argHash.getProperty("n");
        // Absent options give null here, replacing the empty-string defaults above;
        // applyRuleSetSpec treats null and empty alike.
        ruleSetVerMin = argHash.getProperty("v");
        ruleSetVerMax = argHash.getProperty("V");
        // Verify the file
        try {
            // Keys
            keyFile = getFileArg(argHash.getProperty("k"));
            if (keyFile != null) {
                keyList = new TreeSet();
                // A key file that cannot be read raises IOException, which ends main with the
                // usage text below.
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
                // Opening it as a JarFile checks the zip format now, so a bad template file fails
                // before the engine is started.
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

        // Set up a PegaArchive based on arguments
        PegaArchiveImpl parFile = null;
        ExportImpl aExport = null;
        // The engine must be set up before the PRFile and archive are created.
        ParUtilsImpl.getInstance().initEngineForVfs();
        // Write to a PRFile first, then copy it to the output file
        File outFile = new File(outFileName);
        // Only the name part of the -o path is used for the PRFile; the full path matters only in
        // the final copy.
        PRFile outPRFile = new PRFile(outFile.getName());
        try {
            parFile = new PegaArchiveImpl(new PRFileHolder(outPRFile), true);
            // A null log gives the export its own MoveLog, and null exclusions leave none. On the
            // command line, exclusions are carried by the class list instead.
            aExport = new ExportImpl(parFile, null, null);
            aExport.setClearLocks(clearLocks);
            // Load Specifications
            if (classesDesc != null) {
                // With descendants, an undefined class throws here and ends the run through the
                // general exception handler below.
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
                // An empty RuleSet name, a lone version bound or an inverted range throws here,
                // before anything is exported.
                aExport.applyRuleSetSpec(ruleSetName, ruleSetVerMin, ruleSetVerMax);
            }
            // Export to the archive - if needed
            if ((classesDesc != null) || (classesNoDesc != null)) {
                // The specification export runs first, then keys, then templates, all into the
                // same archive.
                aExport.exportClassListEmbedded();
            }
            if (keyList != null) {
                aExport.exportKeysEmbedded(keyList);
            }
            // put each of the templates to the archive
            if (templateFile != null) {
                // Initialize
                JarEntry aEntry = null;
                Enumeration entries = null;
                ByteArrayOutputStream byteArray = null;
                byte[] buffer = null;
                InputStream in = null;
                ClipboardPage aPage = null;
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
                                // A new buffer and output stream per entry keep one template's
                                // bytes out of the next.
                                buffer = new byte[1024];
                                in = templateFile.getInputStream(aEntry);
                                int len;
                                // The entry is read to the end of stream in 1024-byte chunks,
                                // since read may return fewer bytes than asked.
                                while ((len = in.read(buffer)) >= 0) {
                                    byteArray.write(buffer, 0, len);
                                }
                                // Get and store the Clipboard Page
                                aPage = ClipboardPageFactory.acquire();
                                // The bytes are turned into a string with the platform default
                                // charset before parsing as XML.
                                aPage.adoptXMLForm(byteArray.toString());
                                // Templates go straight to the archive with putTemplate and bypass
                                // exportPage, so exclusions, lock handling and the move-log count
                                // do not apply to them.
                                parFile.putTemplate(aPage);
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
                    // The archive is closed before the copy below reads the PRFile.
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
            ParUtilsImpl.getInstance().copyPRFileToFile(outPRFile, outFile);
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
        // Null or empty names give null, which the caller treats as the option not being given.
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
    static TreeSet getClassListArg(String aClassStr) {
        if (aClassStr == null) {
            return null;
        }
        TreeSet aClassList = new TreeSet();
        // Empty tokens are not returned, so ",," yields nothing and a string of only commas gives
        // null.
        StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
        while (parser.hasMoreTokens()) {
            // Tokens are kept as written, with no trimming or case change; for example, A, B
            // yields A and a second name with a leading space.
            aClassList.add(parser.nextToken());
        }
        if (aClassList.size() > 0) {
            return aClassList;
        }
        return null;
    }

    // ==================================================================================
    // Special Runnable class for Embedded Engine runs
    // ==================================================================================
    static class ExportRunner implements EngineRunnable {
        // Initialize
        private final ExportImpl mActOn;
        /**
         * Argument for CALL_EXPORT_KEYS; mClipboardPageArg serves the handles, results and page
         * calls.
         */
        private TreeSet mSetArg;
        private ClipboardPage mClipboardPageArg;
        /**
         * Each do* method sets the argument and this selector before handing the runner to the
         * engine; run dispatches on it, so one runner must not be used for two calls at once.
         */
        private int mCallMethod = 0; // should call a method
        /**
         * The value 0 selects no call; run logs a warning for it and for any other unknown value.
         */
        private static final int CALL_EXPORT_CLASSLIST = 1;
        private static final int CALL_EXPORT_HANDLES = 2;
        private static final int CALL_EXPORT_RESULTS = 3;
        private static final int CALL_EXPORT_KEYS = 4;
        private static final int CALL_EXPORT_PAGE = 5;
        // Runner Constructor
        protected ExportRunner(ExportImpl aExport) {
            super();
            // Make sure the engine is started
            if (!ParUtilsImpl.getInstance().ensureEngineStarted()) {
                // A failed check only warns; the export is still attempted.
                oLog.warnForced("Unable to verify Engine properly started before export");
            }
            mActOn = aExport;
        }
        // Run methods
        protected void doExportClassList() throws PRException, IOException {
            // Class-list export takes no argument; run reads the class list and specifications
            // from the ExportImpl at the time it executes.
            mCallMethod = CALL_EXPORT_CLASSLIST;
            doRun();
        }

        protected void doExportHandles(ClipboardPage handlesPage) throws PRException, IOException {
            // Move the argument
            mClipboardPageArg = handlesPage;
            mCallMethod = CALL_EXPORT_HANDLES;
            doRun();
        }

        protected void doExportResults(ClipboardPage resultsPage) throws PRException, IOException {
             // Move the argument
            mClipboardPageArg = resultsPage;
            mCallMethod = CALL_EXPORT_RESULTS;
            doRun();
        }

        protected void doExportKeys(TreeSet keys) throws PRException, IOException {
            // Move the argument
            mSetArg = keys;
            mCallMethod = CALL_EXPORT_KEYS;
            doRun();
        }

        protected void doExportPage(ClipboardPage aPage) throws PRException, IOException {
            // Move the argument
            mClipboardPageArg = aPage;
            mCallMethod = CALL_EXPORT_PAGE;
            doRun();
        }

        /**
         * The result of doWithRequestorLocked is inspected: a PRException or IOException is
         * rethrown, and any other value, including null, is ignored.
         */
        private void doRun() throws PRException, IOException {
            // Run
            Object objResult = PREngineProvider.getSession().doWithRequestorLocked(
                "APP", 0, -1L, null, null, null, null, this);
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
        public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
            Object objReturnValue = null;
            // The thread is put back in finally so the caller's thread context is restored even if
            // the export throws.
            PRThread thread = ThreadContainer.get();
            try {
                switch (mCallMethod) {
                  case CALL_EXPORT_CLASSLIST: {
                    // Uses the database of the thread context captured above rather than calling
                    // getDatabase again.
                    mActOn.performExportClassList((EngineDatabase) thread.getDatabase());
                    break;
                  }
                  case CALL_EXPORT_HANDLES: {
                      try {
                          mActOn.exportHandles(mClipboardPageArg);
                      } catch (NotSupportedException e) {
                          // Returned instead of thrown, so the exception is carried back to doRun
                          // as the result.
                          objReturnValue = e;
                      }
                      break;
                  }
                  case CALL_EXPORT_RESULTS: {
                      mActOn.exportResults(mClipboardPageArg);
                      break;
                  }
                  case CALL_EXPORT_KEYS: {
                      mActOn.exportKeys(mSetArg);
                      break;
                  }
                  case CALL_EXPORT_PAGE: {
                      mActOn.exportPage(mClipboardPageArg);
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
            // Null unless the export refused its input, so the do* methods rethrow only that;
            // export failures surface in the MoveLog.
            return objReturnValue;

        }
    }

    /**
     * Class names as a sorted set, with the descendants of each when the flag is set (classes
     * without a definition are then refused).
     */
    public static final class ClassListHelper implements IExport.IClassListHelper
    {
        /**
         * Created eagerly; the helper holds no state, so one instance serves all callers.
         */
        private static final ClassListHelper oInstance = new ClassListHelper();

        private ClassListHelper()
        {
        }

        public static ClassListHelper getInstance()
        {
            return oInstance;
        }

        @Override
        public SortedSet getAllClasses(SortedSet possibleClasses, boolean bRestrictToPrDef) throws BadInputException
        {
            // A null set is refused even when no expansion is asked for.
            if (possibleClasses == null)
                throw new BadInputException("List is null");
            // A new set is returned, so the caller's set is never changed.
            SortedSet<String> classes = new TreeSet<String>(possibleClasses);
            // Without expansion, the names are returned unchecked, including ones that are not
            // defined.
            if (!bRestrictToPrDef)
                return classes;
            // Iterates the input rather than the growing result, so only the given names are
            // expanded and each adds all of its descendants.
            for (Object name : possibleClasses)
            {
                ClassDefinition classDef = PREngineProvider.getData().getClass((String) name);
                // Any undefined name fails the whole call, so no partly expanded set is returned.
                if (classDef == null)
                    throw new BadInputException("Failed to expand class list descendants: no class " + name);
                // The class itself is already in the set, so a class with no descendants is still
                // returned.
                Iterator descendants = classDef.getDescendantIter();
                while (descendants.hasNext())
                    classes.add(((ClassDefinition) descendants.next()).getName());
            }
            return classes;
        }

        @Override
        public SortedSet getAllClasses(String sPossibleClasses, boolean bRestrictToPrDef) throws BadInputException
        {
            // Wraps the string as one name; a comma-separated string is not split here.
            return getAllClasses(new TreeSet<String>(Collections.singleton(sPossibleClasses)), bRestrictToPrDef);
        }
    }
}
