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
 * This class stores exec state for requestors.
 */
public class PRExecRequestorStateImpl extends PRRequestorStateImpl implements PRExecRequestorState
{
	public static final String VERSION = ModuleVersion.register("$Id: PRExecRequestorStateImpl.java 0 2019-10-10 14:58:58Z - $");

    static final int RECORDING_PAGE_THRESHOLD = 100;

  /**
   * Data content entries in the requestor, indexed by key.
   */
	protected Map<String, Map> mDataContentKeys = null;

	boolean mSuppressShowMethod = false;

	protected ClipboardPage mRecordingPage = null;
	protected volatile boolean mDeclarativesEnabled; // true if declaratives are enabled
	

	// def cache variables
	private transient HashBasedTable<String, String, String> mDPpzInsKeyMap;
	private static final int RULE_DEF_CHG_COUNT_EMPTY = -1;
	private int mCachedRuleDefChangedCount = RULE_DEF_CHG_COUNT_EMPTY;

	/**
	 * Creates the exec state for a requestor.
	 * @param aRequestor the requestor to which this state is tied.
	 * @param aPassivatedContext not used by this constructor.
	 */
	public PRExecRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
	{
		super(aRequestor);
		mSuppressShowMethod = false;
		mRecordingPage = null;
		// Declaratives start on unless the declarative/enabled setting says otherwise.
		mDeclarativesEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/enabled", true);

		mDataContentKeys = new ConcurrentHashMap<>();
		mDPpzInsKeyMap = HashBasedTable.create(); // def cache
	}

	/**
	 * Restores the suppress-show-method flag from a passivated context, if one is given.
	 */
	public void activate(Map aPassivatedContext)
	{
		if (aPassivatedContext != null)
		{
		  // A context passed in without this entry would fail here, because unboxing a null
		  // Boolean throws.
		  mSuppressShowMethod = (Boolean)aPassivatedContext.get("mSuppressShowMethod");
		}		
		
	}

	/**
 	 * Clean and reset the state context to be reused.
	 */
	public final void clearForReuse()
	{
	  // Reset the fields so the state can be reused.
	  mSuppressShowMethod = false;
	  mRecordingPage = null;
	  if(mDataContentKeys != null)
	  {
		  mDataContentKeys.clear();
	  }

      if (mDPpzInsKeyMap != null)
      {
          mDPpzInsKeyMap.clear();
      }
	}
	
	/**
 	 * Instruct the state to clear itself prior to being disposed.
 	 * This method will free the resources allocated by the state.
	 */
	public final void clearForDisposal()
	{
	  mSuppressShowMethod = false;
	  mRecordingPage = null;
	  if(mDataContentKeys != null)
	  {
		  mDataContentKeys.clear();
		  // After disposal the maps are null, so the data content key accessors and
		  // getDataPageDefinition must not be called again.
		  mDataContentKeys = null;
	  }

      if (mDPpzInsKeyMap != null)
      {
          mDPpzInsKeyMap.clear();
          mDPpzInsKeyMap = null;
      }
	}

	/**
	 * Preserves the state across passivations.
	 * @return  The map of serializable data to be kept
	 */
	public final Map passivate()
	{
	  Map theContext = new HashMap();
	  
	  // Only this flag survives passivation; the recording page, data content keys and definition
	  // key cache do not.
	  theContext.put("mSuppressShowMethod", mSuppressShowMethod?Boolean.TRUE:Boolean.FALSE);
	  
	  return theContext;
	}


	public final void setSuppressShowMethod(boolean aSuppressValue)
	{
	  mSuppressShowMethod = aSuppressValue;
	}

	public final boolean isSuppressShowMethod()
	{
	  return mSuppressShowMethod;
	}
	
	public void startRecording(ClipboardPage aRecordingPage)
	{
		mRecordingPage = aRecordingPage;
	}

	public ClipboardPage getSnapshot(ClipboardPage aNewRecordingPage)
	{
    ClipboardPage tempPage = mRecordingPage;
    // Swaps in the new page and returns the old one, so recording keeps going without a gap
    // between the two pages.
    mRecordingPage = aNewRecordingPage;
    return tempPage;
	}

	public ClipboardPage stopRecording()
	{
    ClipboardPage tempPage = mRecordingPage;
    mRecordingPage = null;
    return tempPage;
	}

	public boolean isRecording()
	{
		return (mRecordingPage!=null);
	}

	public void addInputs(String aPropertyName, String aPropertyValue)
	{
		if (mRecordingPage != null)
		{
			// APPEND adds a new input entry and LAST then writes the value into that same entry,
			// so these two calls must stay in this order.
			mRecordingPage.putString(".pyData(InputProcessing).pyInput(<APPEND>).pyInputProperty", aPropertyName);
			mRecordingPage.putString(".pyData(InputProcessing).pyInput(<LAST>).pyInputValue", aPropertyValue);

		}
	}

	public void addCommittedPage(String aDBOperation, ClipboardPage aCommittedPage)
	{
		if (mRecordingPage != null)
		{
			mRecordingPage.putString(".pyData(DBCommit).pyCommitPages(<APPEND>).pyType", aDBOperation);
			// The operation type and the page must go into the same APPEND and LAST entry, so the
			// order of these calls matters.
			mRecordingPage.putPage(".pyData(DBCommit).pyCommitPages(<LAST>).pyDBCommitPage", aCommittedPage);
		}
        // Check to see if page count exceeds threshold; log
        // every multiple of 5 past the threshold
        int recordSize = 0;
        ClipboardProperty committedPages = null;
        if (mRecordingPage != null)
        {
            committedPages = mRecordingPage.getIfPresent(".pyData(DBCommit).pyCommitPages");
        }
        if (committedPages != null)
        {
            recordSize = committedPages.size();
        }

        // Warns once the list passes the threshold and then every fifth page after, so with a
        // threshold of 100 it fires at sizes 101, 106, 111 and so on, not on every append.
        if (recordSize > RECORDING_PAGE_THRESHOLD && ((recordSize - RECORDING_PAGE_THRESHOLD - 1) % 5 == 0))
        {
            String operatorId = mRequestor.getRequestorPage().getStringIfPresent("pyUserIdentifier");
            String messageStr = null;
            StringBuilder message = StringBuilderFactory.acquire(256); // large enough to hold the message
            message.append("The number of commit pages recorded for Requestor ").append(mRequestor.getId()).append(", operator ").append(operatorId).append(" has exceeded the threshold level. Maximum pages: ").append(RECORDING_PAGE_THRESHOLD).append(", Actual Pages: ").append(recordSize);
            messageStr = StringBuilderFactory.exchangeForString(message);

            oLog.warn(messageStr);
        }
    }

	@Override
	public boolean areDeclarativesEnabled()
	{
		return mDeclarativesEnabled;
	}

	@Override
	public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled)
	{
		boolean oldValue  = mDeclarativesEnabled;
		mDeclarativesEnabled = aDeclarativesEnabled;
		return oldValue;
	}


	public Map getDataContentKey(String key)
  {
    return mDataContentKeys.get(key);
  }

	public Map removeDataContentKey(String key)
	{
		return mDataContentKeys.remove(key);
	}

  public void putDataContentKey(String aKey, Map aValue)
  {
    mDataContentKeys.put(aKey, aValue);
  }
  
  /**
   * Get DataPageDef instance of a DataPage or Report Definition.
   * 
   * @param aDPName the data page name, possibly decorated
   * @param aThread the thread used for the lookup
   * @return DataPageDef instance of a DataPage or Report Definition.
   *         null - if aDPName is blank or null, or aThread is null
   */
  @Override
  public DeclarativePageDefinition getDataPageDefinition (String aDPName, PRThread aThread)
  {
      if (aDPName == null || aDPName.isEmpty() || aThread == null)
      {
          return null;
      }
      // Resolve a decorated name to its definition name so this method works regardless of the caller.
      aDPName = ((IPRThread) aThread).getDeclarativePageUtils().getDefNameIfNameIsDecorated(aDPName);

      DeclarativePageDefinition dpDef = null;

      // personalization hash
      final String personalHash = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
          .getHash((IPRThread) aThread);

      // Local cache of definition keys, invalidated when the rule definition change count moves.
      int ruleRefChangeCountFromDefinitionCache = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
              .getRuleDefChangedCount();

      // The first lookup only records the change count, so nothing read before that count was
      // known is ever trusted.
      if (mCachedRuleDefChangedCount == RULE_DEF_CHG_COUNT_EMPTY)
      {
          mCachedRuleDefChangedCount = ruleRefChangeCountFromDefinitionCache;
      }
      else if (mCachedRuleDefChangedCount == ruleRefChangeCountFromDefinitionCache)
      {
          // cache hit
          String pzInsKey = mDPpzInsKeyMap.get(personalHash, aDPName);

          if (pzInsKey != null)
          {
              // Only the instance key is held locally, so the definition itself always comes from
              // the shared cache and may still be missing there.
              dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(pzInsKey);
          }
      }
      else
      {
          // cache out-of-sync
          mDPpzInsKeyMap.clear();
          mCachedRuleDefChangedCount = ruleRefChangeCountFromDefinitionCache;
      }

      if (dpDef == null)
      {
          // cache miss
          dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
                  .getDefinitionIfPresent(aThread, mRequestor, aDPName);
          if (dpDef != null)
          {
              // Keys are stored per personalization hash and data page name, so threads with
              // different hashes never share an entry.
              mDPpzInsKeyMap.put(personalHash, aDPName, dpDef.getKey());
          }
      }

      return dpDef;
  }
  
}
