/*
 * Holds per-requestor execution state: a suppress-show-method flag that survives passivation, an
 * optional clipboard page that records inputs and database commits, a map of data-content entries,
 * and a flag for whether declaratives are enabled. Only the suppress flag goes through passivate
 * and activate; the other state lives in fields and is emptied by clearForReuse or dropped by
 * clearForDisposal. Recording starts with startRecording and ends with stopRecording or
 * getSnapshot, and addInputs and addCommittedPage write to the page only in between.
 * getDataPageDefinition keeps a per-requestor table of definition keys and drops it whenever the
 * shared definition cache reports a different rule-definition change count.
 */
package com.lanritec.belvarex.exec.internal;

import com.google.common.collect.HashBasedTable;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.PRExecRequestorState;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p><em>PRExecRequestor</em> state information that is synchronized across invocations
 * of a requestor. This is achieved by storing this information in a <em>passivated</em>
 * form within a map, and allowing the base class to use this map to passivate or activate
 * the state information.<p>
 *
 */
public class PRExecRequestorStateImpl extends PRRequestorStateImpl implements PRExecRequestorState
{
    /**
     * Registers the revision identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRExecRequestorStateImpl.java 157174 2015-10-06 15:33:29Z jdoe $");

    /**
     * With a threshold of 100, addCommittedPage warns at 101, 106, 111 and so on recorded commit
     * pages.
     */
    static final int RECORDING_PAGE_THRESHOLD = 100; // Above this many pages, emit a log message on every 5th page

    /**
     * Sentinel meaning no change count has been captured yet, so getDataPageDefinition has nothing
     * to compare against.
     */
    private static final int RULE_DEF_CHG_COUNT_EMPTY = -1;

    /**
     * Keeps track of the key for the content map for outstanding DOB DataPage content sets/map pairs
     */
    protected Map<String,Map> mDataContentKeys = null;

    /**
     * The only field written by passivate and restored by activate.
     */
    boolean mSuppressShowMethod = false;

    /**
     * Non-null exactly while recording; isRecording, addInputs and addCommittedPage all test this
     * field.
     */
    protected ClipboardPage mRecordingPage = null;

    /**
     * Field to indicate whether this requestor is declarative-enabled
     */
    protected volatile boolean mDeclarativesEnabled;

    /**
     * Rows are the personal hash of the thread, columns are undecorated data page names, and
     * values are the definition keys used to fetch a definition straight from the shared cache;
     * marked transient, so it is not serialized.
     */
    private transient HashBasedTable<String, String, String> mDPpzInsKeyMap;

    /**
     * Change count of the shared definition cache at the time mDPpzInsKeyMap was last valid;
     * neither clear method resets it.
     */
    private int mCachedRuleDefChangedCount = RULE_DEF_CHG_COUNT_EMPTY;
    /**
     * @param aRequestor the requestor.
     * @param aPassivatedContext the data previously passivated by the session or by another requestormgmt service.
     */
    public PRExecRequestorStateImpl(IPRRequestor aRequestor,Map aPassivatedContext)
    {
        // aPassivatedContext is not read here; passivated state comes back only through activate.
        super(aRequestor);

        mSuppressShowMethod = false;

        mRecordingPage = null;
        // Read from engine settings once per state object, defaulting to enabled when the setting
        // is absent.
        mDeclarativesEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/enabled", true);
        mDataContentKeys = new ConcurrentHashMap<String,Map>();
        mDPpzInsKeyMap = HashBasedTable.create();
    }

    @Override
    public void activate(Map aPassivatedContext)
    {
        if (aPassivatedContext != null)
        {
            // The map must hold a Boolean under this key, as passivate writes it; a missing entry
            // would fail when unboxed to boolean.
            mSuppressShowMethod = (Boolean)aPassivatedContext.get("mSuppressShowMethod");
        }
    }

    @Override
    public final void clearForReuse()
    {
        this.mSuppressShowMethod = false;
        this.mRecordingPage = null;
        // Null checks are needed because clearForDisposal sets these maps to null; here the
        // instances are kept, only emptied, so the object can serve again.
        if (this.mDataContentKeys != null) {
            this.mDataContentKeys.clear();
        }
        if(this.mDPpzInsKeyMap != null) {
            this.mDPpzInsKeyMap.clear();
        }
    }

    @Override
    public final void clearForDisposal()
    {
        this.mSuppressShowMethod = false;
        this.mRecordingPage = null;
        if (this.mDataContentKeys != null) {
            this.mDataContentKeys.clear();
            this.mDataContentKeys = null;
        }
        if(this.mDPpzInsKeyMap != null) {
            this.mDPpzInsKeyMap.clear();
            this.mDPpzInsKeyMap = null;
        }
    }

    @Override
    public final Map passivate()
    {
        Map theContext = new HashMap();
        // Only the suppress flag is passivated; the recording page, data content keys and
        // definition table are not carried over.
        theContext.put("mSuppressShowMethod",this.mSuppressShowMethod ? Boolean.TRUE : Boolean.FALSE);
        return theContext;
    }

    @Override
    public final void setSuppressShowMethod(boolean suppressShowMethod)
    {
        this.mSuppressShowMethod = suppressShowMethod;
    }

    @Override
    public final boolean isSuppressShowMethod()
    {
        return this.mSuppressShowMethod;
    }

    @Override
    public void startRecording(ClipboardPage aRecordingPage)
    {
        mRecordingPage = aRecordingPage;
    }

    @Override
    public ClipboardPage getSnapshot(ClipboardPage aNewRecordingPage)
    {
        ClipboardPage tempPage = mRecordingPage;
        // Swaps pages in one step: the caller gets what was recorded so far, and recording
        // continues on the new page, or stops if it is null.
        mRecordingPage = aNewRecordingPage;
        return tempPage;
    }

    @Override
    public ClipboardPage stopRecording()
    {
        ClipboardPage tempPage = mRecordingPage;
        mRecordingPage = null;
        return tempPage;
    }

    @Override
    public boolean isRecording()
    {
        return (mRecordingPage != null);
    }

    @Override
    public void addInputs(String aPropertyName, String aPropertyValue)
    {
        if (mRecordingPage != null)
        {
            // The value write targets <LAST>, so it must follow the <APPEND> write that creates
            // the entry it belongs to.
            mRecordingPage.putString(".pyData(InputProcessing).pyInput(<APPEND>).pyInputProperty", aPropertyName);
            mRecordingPage.putString(".pyData(InputProcessing).pyInput(<LAST>).pyInputValue", aPropertyValue);
        }
    }

    @Override
    public void addCommittedPage(String aDBOperation, ClipboardPage aCommittedPage)
    {
        if (mRecordingPage != null)
        {
            mRecordingPage.putString(".pyData(DBCommit).pyCommitPages(<APPEND>).pyType", aDBOperation);
            mRecordingPage.putPage(".pyData(DBCommit).pyCommitPages(<LAST>).pyDBCommitPage", aCommittedPage);
        }

        /*
         * Check whether the number of collected commit pages meets some threshold.  Then emit a log message
         * only on multiples of 5.
         */
        int recordSize = 0;
        ClipboardProperty committedPages = null;
        if (mRecordingPage != null)
            committedPages = mRecordingPage.getIfPresent(".pyData(DBCommit).pyCommitPages");
        if (committedPages != null)
            recordSize = committedPages.size();
        // (recordSize - 100 - 1) % 5 is zero for 101, 106, 111; for example 103 gives 2 and logs
        // nothing, so the log is not flooded on every commit.
        if (recordSize > RECORDING_PAGE_THRESHOLD && ( ( (recordSize - RECORDING_PAGE_THRESHOLD) - 1 ) % 5 == 0 ))
        {
            // The warning names the requestor id and, when present, its pyUserIdentifier; a
            // missing identifier is appended as "null".
            String operatorId = mRequestor.getRequestorPage().getStringIfPresent("pyUserIdentifier");
            String messageStr = null;
            {
                StringBuilder message = StringBuilderFactory.acquire(256);
                message.append("The number of commit pages recorded for Requestor ").append(mRequestor.getId())
                        .append(", operator ").append(operatorId).append(" has exceeded the threshold level. ")
                        .append("Maximum pages: ").append(RECORDING_PAGE_THRESHOLD).append(", Actual Pages: ")
                        .append(recordSize);
                messageStr = StringBuilderFactory.exchangeForString(message);
            }
            oLog.warn(messageStr);
        }
    }

    /**
     * Determine whether or not declaratives are enabled
     * @return True if declaratives are enabled
     */
    @Override
    public boolean areDeclarativesEnabled ()
    {
        return mDeclarativesEnabled;
    }

    @Override
    public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled) {
        // Returns the previous value so a caller can turn declaratives off briefly and restore
        // them later.
        boolean oldValue = mDeclarativesEnabled;
        this.mDeclarativesEnabled = aDeclarativesEnabled;
        return oldValue;
    }

    @Override
    public Map getDataContentKey (String key)
    {
        // mDataContentKeys is a ConcurrentHashMap, so a null key here or in put and remove throws
        // NullPointerException, as does a null value in put.
        return mDataContentKeys.get(key);
    }

    public Map removeDataContentKey (String key)
    {
        return mDataContentKeys.remove(key);
    }

    @Override
    public void putDataContentKey (String aKey, Map aValue)
    {
        mDataContentKeys.put(aKey, aValue);
    }

    /**
     *
     * {@inheritDoc}
     *
     * In this implementation, the DPName can be decorated, if so it's undecorated
     * to get the plain DataPageDefinition name.
     *
     */
    @Override
    public DeclarativePageDefinition getDataPageDefinition(String aDPName, PRThread aThread) {
        // A null or empty name or a null thread yields null without consulting any cache.
        if (aDPName == null || aDPName.isEmpty() || aThread == null) {
            return null;
        }

        // Undecorate the name if it's decorated...
        aDPName = ((IPRThread) aThread).getDeclarativePageUtils().getDefNameIfNameIsDecorated(aDPName);

        DeclarativePageDefinition dpDef = null;

        // The personal hash is the row key, so entries cached for one hash never answer lookups
        // made for another.
        String personalHash = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getHash((IPRThread) aThread);

        int ruleRefChangeCountFromDefinitionCache = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getRuleDefChangedCount();

        // First call after construction: adopt the shared count, then fall through to the full
        // lookup, which fills the table.
        if (mCachedRuleDefChangedCount == RULE_DEF_CHG_COUNT_EMPTY) {
            //Table Empty
            mCachedRuleDefChangedCount = ruleRefChangeCountFromDefinitionCache;
        } else if (mCachedRuleDefChangedCount == ruleRefChangeCountFromDefinitionCache) {
            // Counts match, so cached keys are still current; a hit fetches by key, and a miss or
            // absent definition leaves dpDef null and falls through to the full lookup.
            String pzInsKey = mDPpzInsKeyMap.get(personalHash, aDPName);
            if (pzInsKey != null) {
                // if pzInsKey is present in the map, the dpdef must be there in the DeclarativePageDefinitionCache
                dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(pzInsKey);
            }
        } else {
            // Rule definitions changed since the table was filled, so every cached key may be
            // stale; drop them all and adopt the new count.
            mDPpzInsKeyMap.clear();
            mCachedRuleDefChangedCount = ruleRefChangeCountFromDefinitionCache;
        }

        if (dpDef == null) {
            // Full lookup for this thread, requestor and name; only a found definition is cached,
            // so a missing name is looked up again on every call.
            dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(aThread, mRequestor, aDPName);
            if (dpDef != null)
                mDPpzInsKeyMap.put(personalHash, aDPName, dpDef.getKey());
        }

        return dpDef;
    }
}
