/*
 * Opens every rule-resolution version of an instance for one thread and forwards rule-key checks
 * and lookups to RuleResolver and the class map. Public open methods push a labelled reporter,
 * check the class named by pxObjClass or passed by name, and hand off to
 * openAllVersionsWithStatsByClassAndName. That method picks the ruleset list, checks the class
 * again and times the RuleResolver call under PAL statistics. The reporter is popped in a finally
 * block. The object also holds the thread's deferred operations, which can be serialized and
 * restored, and a lazily cached node id.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class DatabaseImpl implements PegaDatabase
{
    /**
     * Thread whose requestor supplies the default ruleset list, and which also gives the PAL
     * statistics, locale and reporter actions used below.
     */
    private final com.lanritec.belvarex.engine.context.PRThreadImpl mThread;

    /**
     * Deferred operations bound to this object; setDeferredOperations can replace them, and the
     * serialize, restore and listing methods always act on whichever instance is current.
     */
    private DeferredOperations mDeferredOps = new DeferredOperations(this);

    private ThreadConnectionStore mConnectionStore;

    /**
     * Each reporting operation pushes a labelled reporter here and pops it in a finally block, so
     * getReporter sees the innermost operation still running.
     */
    final private Reporter.Stack mReporterStack = new Reporter.Stack(this);

    /**
     * Cache for getHostName; null means not yet computed, while an empty string means it was
     * computed with no thread.
     */
    private String mUniqueSystemId = null;

    public RuleResolutionCandidates openAllVersionsWithStats(StringMap aKeys)
        throws DatabaseException
    {
        // The reporter is pushed before any validation, so the finally block pops it even when the
        // key page is rejected.
        Reporter reporter = mReporterStack.push(StringUtils.concat(0, "open all versions on class ", aKeys.getString("pxObjClass")));
        try {
            
            String instanceClassName = aKeys.getString("pxObjClass");
            // A missing and an empty class name are both rejected with the same BadInputException.
            if (instanceClassName == null || instanceClassName.equals(""))
            {
                oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
                throw new com.lanritec.belvarex.pub.database.BadInputException("trying to " +
                    "open with a key page that does not have .pxObjClass set");
            }
            ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
            if (instanceClass == null)
            {
                oLog.error("Cannot open the requested instance: class " + instanceClassName +
                    " does not exist.");
                throw new BadClassDefinitionException(instanceClassName,
                                                      "class " + instanceClassName + " does not exist");
            }
            // The resolved class definition is passed on so the private method skips a second
            // lookup. The null ruleset list selects the requestor's own rulesets.
            String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
            return this.openAllVersionsWithStatsByClassAndName(instanceClass, 
                                                               instanceClassName,
                                                               instanceName,
                                                               null);
        }
        finally {
            mReporterStack.pop(reporter);
        }
    }

    /**
     * Does the work for every open-all-versions entry point. It builds the ruleset list, checks
     * that the class exists and can hold instances and that it uses inheritance or rule
     * resolution. It then asks RuleResolver for the candidates while counting and timing the rule
     * I/O. It pushes no reporter itself; callers do that.
     */
    private RuleResolutionCandidates openAllVersionsWithStatsByClassAndName(
        ClassDefinitionImpl aClassDef, 
        String aInstanceClass, 
        String aInstanceName,
        List aRuleSetList)
        throws DatabaseException
    {
        RulesetList ruleSetList = null;
        // No explicit list: use the requestor's authorized rulesets, making sure the base ruleset
        // is in them.
        if (aRuleSetList == null)
        {
            ruleSetList = ((PRRequestorImpl)mThread.getRequestor()).getAuthorization().getRuleSets();
            ruleSetList.makeSureBaseRulesetIsIncluded();
        }
        else
        {
            // Ruleset names given as strings become specifications, and other elements are copied
            // as they are; for example ["A", spec] becomes [spec for "A", spec], in the same
            // order.
            List rsl = new ArrayList(aRuleSetList.size());
            Object ruleset;
            for(int i = 0; i < aRuleSetList.size(); i++)
            {
                ruleset = aRuleSetList.get(i);
                if (ruleset instanceof String)
                    rsl.add(RuleSetSpecificationImpl.getInstance((String)ruleset));
                else
                    rsl.add(ruleset);
            }
            try {
                // The list is built for the thread's locale at index 0; an invalid locale is
                // rethrown unchecked, so callers see no DatabaseException for it.
                ruleSetList = new RulesetList(rsl, mThread.getLocaleName(0));
            } catch (InvalidLocaleException ex) {
                throw new PRRuntimeException("caught invalid locale exception during custom ruleset construction", ex);
            }
        }
        // An empty or null class name falls to the final else branch, which throws the same
        // BadInputException as the keyed entry point.
        if (aInstanceClass != null && !aInstanceClass.equals(""))
        {
            try {
                ClassDefinitionImpl instanceClass = null;
                // A caller that already looked up the class passes it in; the by-name entry passes
                // null, so the lookup happens here.
                if (aClassDef != null)
                    instanceClass = aClassDef;
                else
                    instanceClass = ClassDefinitionImpl.getClass(aInstanceClass);
                if (instanceClass == null)
                {
                    oLog.error("Cannot open the requested instance: class " + aInstanceClass +
                        " does not exist.");
                    throw new BadClassDefinitionException(aInstanceClass,
                                                      "class " + aInstanceClass + " does not exist");
                }
                if (!instanceClass.canWriteInstances())
                {
                    throw BadInputException.createClassCannotHaveInstancesException(
                        aInstanceClass,
                        "Cannot open an instance of class " + aInstanceClass);
                }
                // Either inheritance or rule resolution is enough; only a class with neither is
                // rejected.
                if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
                {
                    throw new BadInputException(
                        "Called method Database.openAllVersions with a class, " + aInstanceClass + 
                        ", that does not use Rule Resolution");
                }
                PALImpl pal = ((PALImpl)mThread.getPAL());
                // The rule count is raised on every attempt, including ones where the resolver
                // then fails; the elapsed timer starts just before the resolver call.
                PALDuration ruleTimer = (PALDuration)pal.getStatVal(PALStatistic.oRuleIOElapsed);
                ((PALCount)pal.getStatVal(PALStatistic.oRuleCount)).increment();
                ruleTimer.startRecursiveTiming();
                try
                {
                    return RuleResolver.openAllVersions(
                        instanceClass, aInstanceName, ruleSetList, this);
                }
                finally {
                    // Stopping in finally keeps the recursive timer balanced even when the
                    // resolver throws.
                    ruleTimer.stopTiming();
                }
            }
            catch (DatabaseException ex)
            {
                // Any DatabaseException from this block, including the checks above, is logged
                // with the class name and rethrown unchanged.
                oLog.error(
                    "There was a problem opening a database instance (class: " + aInstanceClass + "): " + 
                    ex.getMessage(), ex);
                throw ex;
            }
        }
        else
        {
            oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
            throw new BadInputException("trying to " +
                "open with a key page that does not have .pxObjClass set");
        }
    }

    public Collection openAllVersions(String aInstanceClass, String aInstanceName)
        throws DatabaseException
    {
        // A null ruleset list means the requestor's own rulesets are used.
        return this.openAllVersions(aInstanceClass, aInstanceName, null);
    }

    public Collection openAllVersions(String aInstanceClass, String aInstanceName,
            List aRuleSetList) throws DatabaseException
    {
        final Reporter reporter = mReporterStack.push(
                StringUtils.concat(0, "open all versions on class ", aInstanceClass));
        try {
            // A null class definition makes the private method look the class up by name. Only the
            // candidate collection is returned, without the statistics wrapper.
            return openAllVersionsWithStatsByClassAndName(null, aInstanceClass, 
                                                          aInstanceName,
                                                          aRuleSetList).getCandidates();
        }
        finally {
            mReporterStack.pop(reporter);
        }
    }

    public Collection openAllVersions(StringMap aKeys)
        throws DatabaseException
    {
        // Goes through the keyed path, so pxObjClass validation and its reporter apply, then keeps
        // only the candidates.
        return this.openAllVersionsWithStats(aKeys).getCandidates();
    }

    public RuleChooser getRuleChooser(Date aNow, com.lanritec.belvarex.pub.context.PRThread aThread)
    {
        // The chooser is built for aNow with this object's own thread.
        return new RuleChooserImpl(null, null, aNow, mThread);
    }

    public void validateRuleKeyProperties(com.lanritec.belvarex.pub.clipboard.ClipboardPage aKeyPage)
    {
        RuleResolver.validateRuleKeyProperties(aKeyPage, this);
    }

    public boolean isRuleTheOnlyDefaultForAnotherRule(ClipboardPage aKeyPage)
    {
        return RuleResolver.isRuleTheOnlyDefaultForAnotherRule(aKeyPage, this);
    }

    public Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef)
    {
        // Reads the shared class map, not any per-thread state.
        return ClassMap.getClassMap().getAncestorsOfHypotheticalClass(aClassDef);
    }

    public boolean doesRuleAlreadyExist(ClipboardPage aKeyPage)
    {
        return RuleResolver.doesRuleAlreadyExist(aKeyPage, this);
    }

    ThreadConnectionStore getConnectionStore()
    {
        return mConnectionStore;
    }

    public String getCircumstancePropertyForRuleFamily(StringMap aRuleKeys)
        throws MultipleCircumstancePropertiesException
    {
        return RuleResolver.getCircumstancePropertyForRuleFamily(aRuleKeys, this);
    }

    public String getCircumstanceDatePropertyForRuleFamily(StringMap aRuleKeys)
        throws MultipleCircumstancePropertiesException
    {
        return RuleResolver.getCircumstanceDatePropertyForRuleFamily(aRuleKeys, this);
    }

    public RDBListSpecification createRDBListSpec(String aSQL, ClipboardPage aListPage)     
        throws DatabaseException
    {
        return new RDBListSpecificationImpl(aSQL, aListPage, this);
    }

    Reporter getReporter()
    {
        return mReporterStack.getTop();
    }

    /**
     * Static, so it pushes no reporter and records no PAL timing. The caller must supply the
     * ruleset list, and resolution ignores circumstances.
     */
    public static ClipboardPage openStaticContentRule(
        StringMap aKeyPage, RulesetList aRuleSetList)
        throws DatabaseException
    {
        String instanceClassName = aKeyPage.getString("pxObjClass");
        if (instanceClassName == null || instanceClassName.equals(""))
        {
            oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
            throw new com.lanritec.belvarex.pub.database.BadInputException("trying to " +
                "open with a key page that does not have .pxObjClass set");
        }
        ClassDefinitionImpl instanceClass = ClassDefinitionImpl.getClass(instanceClassName);
        if (instanceClass == null)
        {
            oLog.error("Cannot open the requested instance: class " + instanceClassName +
                " does not exist.");
            throw new BadClassDefinitionException(instanceClassName,
                                                  "class " + instanceClassName + " does not exist");
        }
        if (instanceClass != null && !instanceClass.canWriteInstances())
        {
            throw BadInputException.createClassCannotHaveInstancesException(
                instanceClassName,
                "Cannot open an instance of class " + instanceClassName);
        }
        ClipboardPage resultPage = null;
        try
        {
            // This check throws an unchecked IllegalArgumentException, which the DatabaseException
            // handler below neither catches nor logs.
            if (!instanceClass.usesInheritance() && !instanceClass.usesRuleResolution())
            {
                throw new IllegalArgumentException(
                "Trying to open static content stored in an inappropriate class: " + 
                instanceClass.getName());
            }
            String instanceName = InstanceName.getInstanceName(aKeyPage, instanceClass);
            // Resolves a single page rather than all versions; a null result skips the trimming
            // step below and is returned as is.
            resultPage = RuleResolver.resolveRuleWithoutCircumstances(
                instanceClass, instanceName, aRuleSetList, null);
        }
        catch (DatabaseException ex)
        {
            oLog.error(
                 "There was a problem opening a database instance (class: " + instanceClassName + "): " + 
                ex.getMessage(), ex);
            throw ex;
        }

        // If a rule page was opened, remove unwanted properties from it.
        if(resultPage != null)
        {
            trimUnwantedPropertiesFromOpenedPage(resultPage);
        }
        return resultPage;
    }

    public void recordCustomAction(String aText)
    {
        // The custom action is attached to the reporter on top of the stack, so it is labelled
        // under whatever operation is running; aText is its only payload.
        Reporter.Action action = getReporter().createAction(-1, mThread,
                Reporter.Operation.oCustom, -1, null, null, null, null, null, null, aText);
        action.record();
    }

    /**
     * Returns the unique ID of the node this server runs on, caching it on first use.
     * If there is no thread, the empty string is returned.
     */
    String getHostName()
    {
        // Computed once: after the first call the field is non-null, even when it holds the empty
        // string, so later calls return the cached value.
        if (mUniqueSystemId == null)
        {
            if (mThread == null)
            {
                mUniqueSystemId = "";
            }
            else
            {
                PRNodeImpl node = (PRNodeImpl) PREnvironment.getNodeContainer();                
                mUniqueSystemId = node.getNodeUniqueID();
            }
        }
        return mUniqueSystemId;
    }

    DeferredOperations getDeferredOperationsForUpdate()
    {
        return mDeferredOps;
    }

    void setDeferredOperations(DeferredOperations aOps)
    {
        mDeferredOps = aOps;
    }

    public Collection getDeferredOps()
    {
        // A read-only view, so callers cannot add or remove deferred operations through it.
        return Collections.unmodifiableCollection(mDeferredOps.getOps());
    }

    public Object getSerializedForm()
    {
        // Serializes whichever DeferredOperations object is current, including one installed
        // through setDeferredOperations.
        return mDeferredOps.getSerializedForm();
    }

    public void restoreSerializedForm(Object aSerializedForm)
    {
        mDeferredOps.restoreSerializedForm(aSerializedForm);
    }

    public void recordActivity(boolean aIsStart, String aActivityClass, String aForClass, String aActivityName)
    {
        // Returns before taking any pooled buffers, so nothing needs releasing on this path.
        if (!Reporter.enabled(this)) {
            // No one is listening - don't waste time processing this!
            return;
        }
        // Both buffers come from a shared pool and are released in the finally block even when
        // recording throws.
        StringBuffer label = StringBufferFactory.acquire(128);
        StringBuffer fullActivityName = StringBufferFactory.acquire(256);
        Reporter reporter;
        try {
            label.append(aIsStart ? "starting " : "stopping ");

            fullActivityName.append(aActivityClass);
            fullActivityName.append(" ");
            fullActivityName.append(aForClass);
            fullActivityName.append(".");
            fullActivityName.append(aActivityName);

            // For a start of class "A" for class "B" named "C", the label becomes "starting A B.C"
            // and the full name "A B.C".
            label.append(fullActivityName.substring(0, fullActivityName.length()));      
            
            if (aIsStart) {
                // On a start, a reporter named for the activity is pushed only to record the start
                // action and is popped straight after. On a stop, the action goes to whatever
                // reporter is on top.
                reporter = mReporterStack.push(fullActivityName.substring(0, fullActivityName.length()));
            }
            else {
                reporter = getReporter();
            }
            
            Reporter.Action action = reporter.createAction(-1, mThread, aIsStart ? 
                    Reporter.Operation.oStartActivity : Reporter.Operation.oEndActivity, -1, 
                    null, null, null, null, null, aForClass, 
                    label.substring(0, label.length()));
            action.record();
            
            if (aIsStart) {
                mReporterStack.pop(reporter);
            }

        } finally {
            StringBufferFactory.release(label);
            StringBufferFactory.release(fullActivityName);
        }            
    }      

    /**
     * Method for output of the current contents of the ClassMap. 
     */
    public static void dumpClassMapInfo(PrintWriter aWriter) {
      // Writes the shared class map's contents to the given writer; no instance state is involved.
      ClassMap.getClassMap().dump(aWriter);
    }

    /**
     * Method for output of the current contents of the DBTableMap. 
     */
    public static void dumpDBTableInfo(PrintWriter aWriter) {
      // Writes the shared table information map to the given writer.
      TableInformationMap.getDBTableMap().dump(aWriter);
    }

    /**
     * Method for output of the current contents of the DBInfoMap. 
     */
    public static void dumpDBNameInfo(PrintWriter aWriter) {
      // Writes the shared database information map to the given writer.
      DatabaseInformationMap.getDBInfoMap().dump(aWriter);
    }

}
