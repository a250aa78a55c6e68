/*
 * Resolves the classes that a report definition refers to and checks the definition before it
 * runs, writing the results and any error messages onto clipboard pages. resolveContent runs the
 * steps in a fixed order. The base class is mapped first and leaves its database name and table
 * prefix in fields, which the join, association and validation steps then compare against. Join,
 * association, index and sub-report entries get their own messages, while report-wide problems go
 * on the primary page or the step page. isValidPostConditions turns any message on the step page
 * into a SkipProcessingException.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;

public class ClassResolver extends Resolver {
    private static final String VERSION = ModuleVersion.register("$Id: ClassResolver.java 163643 2015-11-17 08:20:01Z jdoe $");
    private ClipboardPage primaryPage;
    private PRThread thread;
    /**
     * Set once in the constructor from .pySource.pyUseImplementationClass. When true, each class
     * is also passed through the framework-to-implementation mapping after the work pool mapping.
     */
    private boolean useImplementationClass;
    private Context context;
    /**
     * Database of the base class, filled by mapAppliesToClasses; it stays null when that class
     * definition lookup throws. Join and association entries are checked against it for
     * compatibility.
     */
    private String baseDBName;
    private String baseClassName;
    /**
     * Base table prefix with one pair of enclosing double quotes removed. Join, association, index
     * and sub-report prefixes that equal it, ignoring case, are flagged as reserved.
     */
    private String baseTablePrefix;

    private ClassResolver(Context context){
        this.context = context;
        this.primaryPage = context.getPrimaryPage();
        this.thread = context.getThread();
        // Any value other than "true", compared ignoring case, leaves the flag at its default of
        // false.
        if (primaryPage.getString(".pySource.pyUseImplementationClass").equalsIgnoreCase("true")) {
            useImplementationClass = true;
        }
    }

    /**
     * This will return the instance of resolver
     */
    public static ClassResolver getInstance(Context context){
        // Each call builds a new resolver, so base class fields from one context do not carry over
        // into another.
        return new ClassResolver(context); 
    }

    @Override
    protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage)
            throws SkipProcessingException {
        // Any message on the step page makes this throw instead of returning; otherwise the result
        // is always true.
        if (stepPage.hasMessages()) {
            throw new SkipProcessingException("ClassResolver");
        }
        return true;
    }

    /**
     * Order matters. mapAppliesToClasses must run first because it sets baseDBName and
     * baseTablePrefix, which the join, association and validation steps read. performValidations
     * writes .pyReportContainsRank before its rule resolution check reads it. setProcessingFlags
     * runs last so it sees the class name after all mapping.
     */
    @Override
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        // Map applies to classes
        mapAppliesToClasses();

        // Map join classes
        mapJoinClases();
        mapAssociations();

        // performValidations
        performValidations(stepPage, paramPage);

        setProcessingFlags();
    }
    
    /**
     * Maps the base class in place on the primary page. The empty prefix selects the
     * .pyPagesAndClasses entry whose page name is empty. When enabled, the implementation mapping
     * works on the class already mapped to its work pool.
     */
    private void mapAppliesToClasses(){
        // Resolve the base class
        mapAbstractClassToWorkPool(".pyClassName", "", primaryPage, primaryPage);
        if (useImplementationClass) {
            mapFrameworkClassToImplClass(".pyClassName", "", primaryPage, primaryPage);
        }
        baseClassName = primaryPage.getString(".pyClassName");
        // A sub-report doesn't need a concrete class.
        // Only check if not a sub-report.
        if (!primaryPage.getBoolean("pyIsSubReport")
                && !RDDatabaseUtils.getClassDefinition(baseClassName, context).isConcrete()) {
            // Only a message is added, so the remaining steps still run on the abstract class
            // name.
            primaryPage.addMessage("This report is defined on an abstract class (" + baseClassName
                    + ") with no data, and cannot be resolved to a concrete class containing data.");
        }
        // Reset before the lookup so that a DatabaseException leaves it null rather than a
        // previous value; the exception text becomes a message on the primary page.
        baseDBName = null;
        try {
            baseDBName = RDDatabaseUtils.getClassDefinition(baseClassName, context).getDatabase();
            primaryPage.putString("pyDatabaseName", baseDBName);
        } catch (DatabaseException dbe) {
            primaryPage.addMessage(dbe.getMessage());
        }
        baseTablePrefix = primaryPage.getString(".pyBaseTablePrefix");
        // Strips one pair of enclosing double quotes, so "W" with quotes becomes W and the later
        // case-insensitive prefix comparisons see the bare name.
        if (baseTablePrefix.startsWith("\"") && baseTablePrefix.endsWith("\"")) {
            baseTablePrefix = baseTablePrefix.substring(1, baseTablePrefix.length() - 1);
        }
    }

    /**
     * For each join entry, maps its class the same way as the base class, using the join's
     * .pyPrefix to pick the matching .pyPagesAndClasses entry on the primary page, then records
     * the join class's database on the entry. Messages go on the join entry itself: one when its
     * database is not join-compatible with baseDBName, one for a DatabaseException, and one when
     * its prefix equals the base table prefix ignoring case.
     */
    private void mapJoinClases(){
        // check and add errors to the join pages for cross database.
        // check and add errors to the join pages if their prefix is the base table prefix.
        ClipboardProperty joinInfo = primaryPage.getProperty(".pySource.pyJoinInfo");
        for (Iterator it = joinInfo.iterator(); it.hasNext();) {
            // Get the Join Info list entry
            ClipboardPage joinInfoPage = ((ClipboardProperty) it.next()).getPageValue();

            // Map the join class the same way as the base class
            mapAbstractClassToWorkPool(".pyJoinClassName", joinInfoPage.getString(".pyPrefix"), joinInfoPage,
                    primaryPage);
            if (useImplementationClass) {
                mapFrameworkClassToImplClass(".pyJoinClassName", joinInfoPage.getString(".pyPrefix"), joinInfoPage,
                        primaryPage);
            }
            // check cross database match with base class
            try {
                String databaseName = RDDatabaseUtils.getClassDefinition(
                        joinInfoPage.getString(".pyJoinClassName"),
                        context).getDatabase();
                joinInfoPage.putString(".pyDatabaseName", databaseName);
                // baseDBName is null here when the base class lookup failed; isJoinCompatible
                // decides how that case compares.
                if (!RDValidationUtils.isJoinCompatible(baseDBName, databaseName)) {
                    joinInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString(
                            "pxRequestor.pyMessageLabel", "pzCrossDatabaseReport"));
                }
            } catch (DatabaseException dbex) {
                joinInfoPage.addMessage(dbex.getMessage());
            }

            // This prefix check runs even when the database lookup above threw.
            if (joinInfoPage.getString(".pyPrefix").equalsIgnoreCase(baseTablePrefix)) {
                joinInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzReservedPrefixReport"));
            }
        }
    }
    
    /**
     * Works like mapJoinClases for association entries. .pyAssociatedClass is the class property,
     * and .pyPurpose takes the place of the prefix, both when picking the .pyPagesAndClasses entry
     * and in the reserved prefix check.
     */
    private void mapAssociations(){
        ClipboardProperty associationInfo = primaryPage.getProperty(".pySource.pyAssociations");
        for (Iterator it = associationInfo.iterator(); it.hasNext();) {
            // Get the association list entry
            ClipboardPage assocationInfoPage = ((ClipboardProperty) it.next()).getPageValue();

            // Map the associated class the same way as the base class
            mapAbstractClassToWorkPool(".pyAssociatedClass", assocationInfoPage.getString(".pyPurpose"),
                    assocationInfoPage, primaryPage);
            if (useImplementationClass) {
                mapFrameworkClassToImplClass(".pyAssociatedClass", assocationInfoPage.getString(".pyPurpose"),
                        assocationInfoPage, primaryPage);
            }
            // check cross database match with base class
            try {
                String databaseName = RDDatabaseUtils.getClassDefinition(
                        assocationInfoPage.getString(".pyAssociatedClass"), context)
                        .getDatabase();
                assocationInfoPage.putString(".pyDatabaseName", databaseName);
                if (!RDValidationUtils.isJoinCompatible(baseDBName, databaseName)) {
                    assocationInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString(
                            "pxRequestor.pyMessageLabel", "pzCrossDatabaseReport"));
                }
            } catch (DatabaseException dbex) {
                assocationInfoPage.addMessage(dbex.getMessage());
            }

            if (assocationInfoPage.getString(".pyPurpose").equalsIgnoreCase(baseTablePrefix)) {
                assocationInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzReservedPrefixReport"));
            }
        }
    }
    
    /**
     * Sets the rank flag and adds report-wide and per-entry messages. When rule resolution is
     * enabled, it also appends values to the content page's .pyPreparedValues list and writes
     * matching placeholders on the primary page.
     */
    private void performValidations(ClipboardPage stepPage, ParameterPage paramPage){
        // Mark whether the report contains a rank clause
        if (!primaryPage.getBoolean(".pxIsSummary")
                && primaryPage.getIfPresent(".pyReportRank") != null
                && primaryPage.getIfPresent(".pyReportRank.pyRankField.pyFieldName") != null
                && !primaryPage.getIfPresent(".pyReportRank.pyRankField.pyFieldName").getStringValue().equals(""))
        {
            // The flag is true only for a non-summary report whose rank field name is present and
            // non-empty. It is stored as a string and read back with getBoolean further down.
            primaryPage.putString(".pyReportContainsRank", "true");
        }
        else
        {
            primaryPage.putString(".pyReportContainsRank", "false");
        }
        // Check for Cross-database report
        boolean isCrossDBReportDefinition = RDValidationUtils.isCrossDatabaseReport(primaryPage, thread);
        // Unlike the per-entry checks, a cross-database report as a whole gets its message on the
        // primary page.
        if (isCrossDBReportDefinition) {
            primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                    "pzCrossDatabaseReport"));
        }

        // check and add errors to the index and sub-report pages if their prefix is the base table prefix.
        ClipboardProperty indexInfo = primaryPage.getProperty(".pySource.pyIndexInfo");
        // Index and sub-report entries get only the reserved prefix check; their classes are not
        // mapped here.
        for (Iterator it = indexInfo.iterator(); it.hasNext();) {
            ClipboardPage indexInfoPage = ((ClipboardProperty) it.next()).getPageValue();
            if (indexInfoPage.getString(".pyPrefix").equalsIgnoreCase(baseTablePrefix)) {
                indexInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzReservedPrefixReport"));
            }
        }

        ClipboardProperty subReportInfo = primaryPage.getProperty(".pySource.pySubReportInfo");
        for (Iterator it = subReportInfo.iterator(); it.hasNext();) {
            ClipboardPage subReportInfoPage = ((ClipboardProperty) it.next()).getPageValue();
            if (subReportInfoPage.getString(".pyPrefix").equalsIgnoreCase(baseTablePrefix)) {
                subReportInfoPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzReservedPrefixReport"));
            }
        }
        
        // Check for Rule Resolution reports
        if (RDClipboardUtils.isRuleResolutionEnabled(primaryPage)) {
            String className = primaryPage.getString(".pyClassName");
            // Depends on the rank flag written at the top of this method; this message goes on the
            // step page, not the primary page.
            if (primaryPage.getBoolean(".pyReportContainsRank")) {
                stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzRuleRslnRankingNotValid"));
            }
            // A base class name beginning with Rule, or exactly Data-Rule-Summary, passes; any
            // other name gets a message.
            if ((!className.startsWith("Rule")) && (!className.equals("Data-Rule-Summary"))) {
                primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                        "pzEnableRuleResolution"));
            }
            if (stepPage.getBoolean(".pyIsSubReport")) {
                String message = "A report with 'Rule Resolution' enabled cannot be used as a sub-report";
                stepPage.addMessage(message);
            }
            String resolveOnClass = primaryPage.getString(".pyResolveOnClass");

            // An empty .pyResolveOnClass skips the resolution, the class check and the write-back.
            if (!resolveOnClass.equals("")) {
                // A param. prefix, matched ignoring case, is first resolved from the parameter
                // page, and the result goes on to the property check below.
                if (resolveOnClass.toLowerCase().startsWith("param.")) {
                    resolveOnClass = RDClipboardUtils.resolveParameterReference(resolveOnClass, primaryPage, paramPage);
                }
                // A value whose first dot comes after its first character, such as Page.Prop, is
                // resolved as a property reference; one that starts with a dot is left as it is.
                if (resolveOnClass.indexOf(".") > 0) {
                    resolveOnClass = RDClipboardUtils.resolvePropertyReference(resolveOnClass, primaryPage, thread);
                }

                // Resolution can yield an empty string; then no class check is made, but the empty
                // value is still written back.
                if (!resolveOnClass.equals("")) {
                    ClassDefinition classDef = RDDatabaseUtils.getClassDefinition(resolveOnClass, context);
                    // A null definition means the name does not resolve to a class; the message
                    // goes on the primary page.
                    if (classDef == null) {
                        primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString(
                                "pxRequestor.pyMessageLabel", "pzInvalidResolveOnClass"));
                    }
                }
                primaryPage.putString(".pyResolveOnClass", resolveOnClass);
            }
            // Add the rule resolution values as prepared values of the content page
            String reportToDisplay = primaryPage.getString("pyReportContentPageName");
            ClipboardPage contentPage = RDClipboardUtils.getContentPage(primaryPage, thread);
            // conditionIndex starts at the current size of .pyPreparedValues and each ++ yields
            // the next number, so every placeholder equals the list size just after its matching
            // add. Example: with 2 existing values and a resolve-on class, pzResolveOnClass gets
            // {P.pyPreparedValues(3)}, the rule set hash gets 4, the applies-to class 5 and a
            // personal rule set name 6, where P is pyReportContentPageName.
            int conditionIndex = contentPage.getProperty(".pyPreparedValues").size();
            String preparedValuesPrefix = "{" + reportToDisplay + ".pyPreparedValues(";
            String preparedValuesSuffix = ")}";
            if (!resolveOnClass.equals("")) {
                primaryPage.putString(".pzResolveOnClass", preparedValuesPrefix+ ++conditionIndex +preparedValuesSuffix);
                // The resolved value was written to .pyResolveOnClass above, so this reads that
                // same value back from the page.
                contentPage.getProperty(".pyPreparedValues").add(primaryPage.getString(".pyResolveOnClass"));
            }
            // The rule set list hash and the applies-to class are always appended when rule
            // resolution is on, so their numbers directly follow the optional resolve-on entry.
            String ruleSetListHash = thread.getPublicAPI().findPage("pxThread.pxSecuritySnapshot").getString(".pxEncodedNonPersonalRuleSetList");
            primaryPage.putString(".pzResolveRSLHash", preparedValuesPrefix+ ++conditionIndex +preparedValuesSuffix);
            contentPage.getProperty(".pyPreparedValues").add(ruleSetListHash);
            // Reads the class name as it now stands on the page, after mapping, into a local
            // variable that hides the baseClassName field.
            String baseClassName = primaryPage.getString(".pyClassName");
            primaryPage.putString(".pzAppliesToClass", preparedValuesPrefix+ ++conditionIndex +preparedValuesSuffix);
            contentPage.getProperty(".pyPreparedValues").add(baseClassName);
            ClipboardPage pxThreadPage = thread.getThreadPage();

            // The personal rule set is added last, and only when the thread page exists and the
            // name is non-empty, so leaving it out never shifts the earlier numbers.
            if (pxThreadPage != null) {
                String personalRuleSetName = pxThreadPage.getString(".pxSecuritySnapshot.pxPersonalRuleSetName");
                if(!personalRuleSetName.equals("")){
                    primaryPage.putString(".pzPersonalRuleSetName", preparedValuesPrefix+ ++conditionIndex +preparedValuesSuffix);
                    contentPage.getProperty(".pyPreparedValues").add(personalRuleSetName);
                }
            }
        }
    }

    /**
     * This method will give concrete class under abstract class
     * @return concrete Class value in string
     */
    private String mapAbstractClassToWorkPool(String propertyWithClassName, String classPrefix,
            ClipboardPage stepPage, ClipboardPage pagesAndClassesPage) {
        // Replaces the class named by propertyWithClassName on stepPage with the work pool class
        // from RDCommonUtils. It then copies that class into the first .pyPagesAndClasses entry on
        // pagesAndClassesPage whose page name equals classPrefix exactly, case included; with no
        // match, that list is left unchanged.
        String tempStrViewClass = stepPage.getString(propertyWithClassName);
        String strViewClass = RDCommonUtils.getWorkPoolforAbstractClass(tempStrViewClass, thread, context);
        stepPage.putString(propertyWithClassName, strViewClass);

        ClipboardProperty cpPagesAndClasses = pagesAndClassesPage
                .getProperty(".pyPagesAndClasses");
        for (Iterator iterPagesAndClasses = cpPagesAndClasses.iterator(); iterPagesAndClasses.hasNext();) {
            ClipboardPage pgPagesAndClasses = ((ClipboardProperty) iterPagesAndClasses.next()).getPageValue();
            String strPageName = pgPagesAndClasses.getString("pyPagesAndClassesPage");
            if (strPageName.equals(classPrefix)) {
                pgPagesAndClasses.putString("pyPagesAndClassesClass", strViewClass);
                break;
            }
        }
        return strViewClass;
    }

    /**
     * Same steps as mapAbstractClassToWorkPool, but maps a framework class to its implementation
     * class, with no context passed to the lookup. The callers run it after the work pool mapping,
     * on that mapping's output.
     */
    private String mapFrameworkClassToImplClass(String propertyWithClassName, String classPrefix,
            ClipboardPage stepPage, ClipboardPage pagesAndClassesPage) {
        String tempStrViewClass = stepPage.getString(propertyWithClassName);
        String strViewClass = RDCommonUtils.getImplClassForFrameworkClass(tempStrViewClass, thread);
        stepPage.putString(propertyWithClassName, strViewClass);
        
        ClipboardProperty cpPagesAndClasses = pagesAndClassesPage
                .getProperty(".pyPagesAndClasses");
        for (Iterator iterPagesAndClasses = cpPagesAndClasses.iterator(); iterPagesAndClasses.hasNext();) {
            ClipboardPage pgPagesAndClasses = ((ClipboardProperty) iterPagesAndClasses.next()).getPageValue();
            String strPageName = pgPagesAndClasses.getString("pyPagesAndClassesPage");
            if (strPageName.equals(classPrefix)) {
                pgPagesAndClasses.putString("pyPagesAndClassesClass", strViewClass);
                break;
            }
        }
        return strViewClass;
    }

    /**
     * Records the trimmed class name as the data source, then the class's database type and schema
     * name. A DatabaseException leaves those unset and adds a message. The schema name is read
     * through a cast to ClassDefinitionImpl.
     */
    private void setProcessingFlags()
    {
        String className = primaryPage.getString(".pyClassName");
        primaryPage.putString(".pySource.pyDataSource", className.trim());
        // Set the database type and schema name of the base class
        try
        {
            primaryPage.putString(".pyDatabaseType", RDDatabaseUtils.getDBTypeForClass(className, context));
            String schemaName = ((ClassDefinitionImpl) RDDatabaseUtils.getClassDefinition(className, context))
                    .getSchemaName();
            primaryPage.putString(".pxSchemaName", schemaName);
        } catch (DatabaseException dbex) {
            primaryPage.addMessage("Database exception occurred " + dbex.getMessage());
        }

        // set Sub-report flag
        if (!primaryPage.getProperty(".pySource.pySubReportInfo").isEmpty()) {
            // These flags are only ever set to "true" here; an empty list leaves any value already
            // on the page as it is.
            primaryPage.putString(".pxHasSubReport", "true");
        }
        // set associations flag
        if (!primaryPage.getProperty(".pySource.pyAssociations").isEmpty()) {
            primaryPage.putString(".pxHasAssociations", "true");
        }
    }


}
