package com.lanritec.platform.executionengine.vtable.dependency.internal;

import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.StaleTokenException;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;

/**
 * Provides dependency tracking logic for used with virtual tables.
 * 
 * 
 */
public class VirtualTableDependencyTrackerImpl implements VirtualTableDependencyTracker
{
    /**
     * Version info
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: VirtualTableDependencyTrackerImpl.java 96446 2014-07-03 16:08:38Z jdoe $");

    /**
     * LogHelper for this class
     */
    static final LogHelper oLog = new LogHelper(VirtualTableDependencyTrackerImpl.class);

    /**
     * Parameter key that identifies a tracker object in parameter pages
     */
    private static final String TRACKER_PARAM_KEY = "pzDTracker";

    /**
     * Key for the Obj-Activity FirstAssembly Url Assembly activity
     */
    private final Set<VirtualRuleKey> mDependencyKeys;

    /**
     * Keyfactory for releasing keys
     */
    protected final VirtualRuleKeyFactory mKeyFactory;

    /**
     * Cache to handle dependency processing
     */
    final VirtualTableForStateToken mVTable;

    /**
     * Handler to retrieve tracked keys
     */
    final InstanceNameAPI mInsNameHandler;

    /**
     * @param aKeyFactory
     */
    @Inject
    public VirtualTableDependencyTrackerImpl(VirtualRuleKeyFactory aKeyFactory, VirtualTableForStateToken aVTable,
            ClassMap aClassMap, 
            InstanceNameAPI aInsNameHandler)
    {
        super();
        try
        {
            // Capacity 2 because the constructor adds only one key; the
            // Rule-Circumstance-Definition case is matched by class name in isTrackedDependency,
            // not stored here.
            mDependencyKeys = new HashSet<>(2);
            ClassDefinition activityDef = aClassMap.getDef("Rule-Obj-Activity");
            mKeyFactory = aKeyFactory;
            // The key stays acquired for the tracker's lifetime and is never released here, unlike
            // the per-call keys released in checkStateToken and getDependencyTypeOf.
            mDependencyKeys.add(mKeyFactory.acquire(activityDef, "!DOFUASSEMBLY"));
            mVTable = aVTable;
            mInsNameHandler = aInsNameHandler;
        }
        catch (Exception e)
        {
            // should never happen
            throw new RuntimeException("Could not find definition for Rule-Obj-Activity", e);
        }
    }

    @Override
    public boolean isTrackedDependency(VirtualRuleKey aTableKey)
    {
        // Rule-Circumstance-Definition keys are tracked by class name, case-insensitively,
        // whatever their instance name.
        return mDependencyKeys.contains(aTableKey) || aTableKey.getObjClass()
                .equalsIgnoreCase("Rule-Circumstance-Definition");
    }

    @Override
    public void trackUsage(IExecutable aExecutable, VirtualRuleKeyStateToken aToken, VirtualRuleContainer aContainer)
    {
        // can track state token
        ParameterPage params = aExecutable.getParameterPage();
        if (params != null)
        {
            // Only a Tracker placed by Tracker.inject is honoured; any other object under this
            // key, or none, is ignored.
            Object obj = params.getObject(TRACKER_PARAM_KEY);
            if (obj instanceof Tracker)
            {
                Tracker tracker = (Tracker) obj;
                // 1. get dependency for self
                DependentRuleInfo dep = extractSelfDependencyFrom(aContainer.getInstanceClass());
                // 2. set dependency for self
                tracker.setExecutedSelfDependency(dep);
            }
        }
    }

    @Override
    public DependencyTracker createDependencyTracker(final String aRuleKey)
    {
        // create a new instance specific to the key
        return new Tracker(aRuleKey);
    }

    /**
     * Callable to invoke to verify the state token of a rule.
     * 
     * 
     */
    private class StateTokenProcessor implements Callable<VirtualRuleKeyStateToken>
    {
        VirtualTableCandidate mCandidate;
        DependentRuleInfo[] mDepInfos;
        IPRThread mThread;

        /**
         * @param aThread
         * @param aCandidate
         * @param aDepInfos
         */
        public StateTokenProcessor(IPRThread aThread, VirtualTableCandidate aCandidate,
                DependentRuleInfo[] aDepInfos)
        {
            super();
            mCandidate = aCandidate;
            mDepInfos = aDepInfos;
            mThread = aThread;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public VirtualRuleKeyStateToken call() throws Exception
        {
            // perform the state token verification
            if (mDepInfos.length == 1)
            {
                // A single dependency gives its token directly, without a
                // MultiDependencyStateToken wrapper.
                return ruleInfoToToken(mDepInfos[0]);
            }
            else
            {
                // Tokens keep the order of mDepInfos; the first stale one throws and ends the
                // loop, so a partly filled array is never wrapped.
                VirtualRuleKeyStateToken[] tokens = new VirtualRuleKeyStateToken[mDepInfos.length];
                for (int i = 0; i < mDepInfos.length; i++)
                {
                    tokens[i] = ruleInfoToToken(mDepInfos[i]);
                }
                return new MultiDependencyStateToken(tokens);
            }
        }

        /**
         * @param aInfo
         * @return
         * @throws DatabaseException
         * @throws StaleTokenException
         */
        private VirtualRuleKeyStateToken ruleInfoToToken(DependentRuleInfo aInfo)
                throws DatabaseException, StaleTokenException
        {
            // This map is changed below by adding pyClassName, so it must not be a shared
            // instance.
            StringMap dtKeys = mInsNameHandler.getKeysFromRuleInsKey(aInfo.getInsKey());

            // special case to handle inline rules
            if ("Rule-Circumstance-Definition".equalsIgnoreCase(aInfo.getRuleType()))
            {
                // Inline circumstance definitions are verified against the class recorded at
                // assembly time rather than the candidate's class.
                dtKeys.putString("pyClassName", aInfo.getExplicitInlineAssemblyTimeClass());
            }
            else
            {
                // determine the key from the insKey
                dtKeys.putString("pyClassName", mCandidate.getInstanceClass().getName());
            }
            // determine the key
            VirtualRuleKeyStateToken token = mVTable.verifyStateToken(mThread, dtKeys, aInfo.getChecksum());
            // A null token means the cached checksum no longer matches, which verifyStateToken
            // reports as stale.
            if (token == null)
            {
                // for debug purposes and cause to communicate
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Detected invalid state token for " + dtKeys + " cached checksum was "
                            + aInfo.getChecksum());
                }
                throw new StaleTokenException(aInfo);
            }
            return token;
        }

    }

    @Override
    public VirtualRuleKeyStateToken checkStateToken(IPRThread aThread, Class<GeneratedJava> aClazz,
            VirtualTableCandidate aCandidate, AssemblyHandler asmHandler) throws StaleTokenException
    {
        VirtualRuleKeyStateToken token = null;
        VirtualRuleKey tableKey = null;
        try
        {
            // Acquired inside the try so the finally block releases it on every path; if acquire
            // itself throws, release gets null.
            tableKey = mKeyFactory.acquire(aCandidate.getHandle());
            // extract dependencies
            DependentRuleInfo[] dtDepInfos = extractExternalDependenciesFrom(aClazz);
            // can only do state token checks if context is known, can ignore if there are no
            // external dependencies tracked
            if (dtDepInfos != null)
            {
                try
                {
                    // verify the state token for the rule and its ruleset list
                    // dependencies
                    // must be handled in the same thread block to have effec
                    token = asmHandler.doWithFilteredRulesetList(aThread, aCandidate.getRuleset(),
                            new StateTokenProcessor(aThread, aCandidate, dtDepInfos));
                }
                catch (StaleTokenException e)
                {
                    // The virtual table entry is invalidated before the stale exception is thrown
                    // again, so the next lookup reassembles the class rather than reusing it.
                    mVTable.invalidateDueToStateTokenChange(tableKey, aCandidate, aClazz);
                    throw e;
                }
                catch (Exception e)
                {
                    // Every other failure during verification is also reported as stale, but
                    // without invalidating the table entry.
                    throw new StaleTokenException(e);
                }
            }
        }
        catch (DatabaseException e)
        {
            throw new StaleTokenException(e);
        }
        finally
        {
            mKeyFactory.release(tableKey);
        }
        return token;
    }

    /**
     * Extracts the external dependencies of the class and returns them as an
     * array of {@link DependentRuleInfo} objects contained in a field called
     * <tt>oTrackedDependencies</tt> in the class.
     * 
     * @param aClass
     *            the Java class to extract from
     * @return the array of dependencies or <tt>null</tt> if no dependencies are
     *         available
     */
    private DependentRuleInfo[] extractExternalDependenciesFrom(Class<? extends GeneratedJava> aClass)
    {
        // use reflection to investigate the static field containing dependency
        // information
        Field[] fields = aClass.getFields();
        DependentRuleInfo[] depInfo = null;
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            // avoid the reflection cost of a synthetic field if possible
            if (Modifier.isStatic(field.getModifiers()) && "oTrackedDependencies".equals(field.getName()))
            {
                // extract value
                try
                {
                    // A read failure is logged and null is returned, which callers treat the same
                    // as no dependencies.
                    depInfo = (DependentRuleInfo[]) field.get(null);
                }
                catch (Exception e)
                {
                    oLog.error("Unable to read dependency information", e);
                }
                break;
            }
        }
        return depInfo;
    }

    /**
     * Extracts the self dependency of the class (the direct or indirect usage
     * of
     * non-first use assembled rules that have required future invalidation,
     * like for example decision tree rules) and returns them as a
     * {@link DependentRuleInfo} objects contained a field named
     * <tt>oTrackedSelfDependency</tt> in the class.
     * 
     * @param aClass
     *            the Java class to extract from
     * @return the self dependency or <tt>null</tt> if no dependency is
     *         available
     */
    private DependentRuleInfo extractSelfDependencyFrom(Class<? extends GeneratedJava> aClass)
    {
        Field[] fields = aClass.getFields();
        DependentRuleInfo depInfo = null;
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            // avoid the reflection cost of a synthetic field if possible
            if (Modifier.isStatic(field.getModifiers()) && "oTrackedSelfDependency".equals(field.getName()))
            {
                // extract value
                try
                {
                    depInfo = (DependentRuleInfo) field.get(null);
                }
                catch (Exception e)
                {
                    oLog.error("Unable to read dependency information", e);
                }
                break;
            }
        }
        return depInfo;
    }

    /**
     * Tracker instance to be added to the parameter page to have it scanned for
     * dependencies.
     * 
     * 
     */
    public class Tracker implements DependencyTracker
    {
        private DependentRuleInfo mExecutedSelfDependency;
        private final String mRuleKey;

        /*
         * (non-Javadoc)
         * 
         * @see com.lanritec.belvarex.generation.external.vtable.DependencyTracker#getDependencyTypeOf(java.lang.String)
         */
        @Override
        public DependencyType getDependencyTypeOf(String aHandle) throws DatabaseException
        {
            VirtualRuleKey key = mKeyFactory.acquire(aHandle);
            try
            {
                if (isTrackedDependency(key))
                {
                    // A tracked handle equal to the rule this tracker was created for counts as
                    // SELF; every other tracked handle counts as EXTERNAL.
                    if (mRuleKey.equals(aHandle))
                    {
                        return DependencyType.SELF;
                    }
                    else
                    {
                        return DependencyType.EXTERNAL;
                    }
                }
            }
            finally
            {
                // The key is released even when isTrackedDependency throws, and before NONE is
                // returned for untracked handles.
                mKeyFactory.release(key);
            }
            return DependencyType.NONE;
        }

        /**
         * @param aRuleKey
         *            the rule key to be tracked
         */
        public Tracker(String aRuleKey)
        {
            mRuleKey = aRuleKey;
        }

        /**
         * See
         * {@link DependencyTracker#inject(com.lanritec.belvarex.pub.runtime.ParameterPage)}
         */
        @Override
        public void inject(ParameterPage aDepTrackParams)
        {
            // Only one tracker may sit on a parameter page; a second inject fails instead of
            // replacing the first.
            if (aDepTrackParams.containsKey(TRACKER_PARAM_KEY))
            {
                throw new IllegalStateException("Multiple pre-processors detected");
            }
            aDepTrackParams.putObject(TRACKER_PARAM_KEY, this);
        }

        @Override
        public DependentRuleInfo getExecutedSelfDependency()
        {
            return mExecutedSelfDependency;
        }

        /**
         * @param aExecutedSelfDependency
         */
        public void setExecutedSelfDependency(DependentRuleInfo aExecutedSelfDependency)
        {
            mExecutedSelfDependency = aExecutedSelfDependency;
        }
    }
}
