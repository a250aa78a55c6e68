/*
 * Declarative index rule that delegates its getters to an `IndexRuleImmut`, which parses the rule
 * definition page. The immutable reads the source-to-index property mappings, optional when-rule
 * keys, the class to write and the blank-source flag. It derives watch references either from the
 * mappings' source properties or from a prebuilt when-change list. The outer rule also keeps a
 * lazily built `IndexDefinitionImpl`; this is cleared each time the immutable is created or
 * re-initialised, so the next request rebuilds it from the current definition.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.IndexRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.IndexDefinitionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class IndexRuleImpl 
	extends DeclarativeRuleImpl
	implements IndexRule
{
	private static final String VERSION = ModuleVersion.register("$Id: IndexRuleImpl.java 172964 2016-01-28 09:22:26Z devuser5 $");

	private static final LogHelper oLog = new LogHelper(IndexRuleImpl.class);	

	private final AtomicReference<IndexDefinitionImpl> mLegacyForm 
	= new AtomicReference<IndexDefinitionImpl>();

	public IndexRuleImpl(IPRThread aThread,	StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
		throws DatabaseException
	{
		super(aThread, aDefinition, aManager);
	}

    /**
     * On first use a new `IndexRuleImmut` is built for `aOwningRule`, and `aTempDecisionRule` is
     * not passed. On later calls the existing immutable is re-initialised for this rule with that
     * flag. Either way the cached legacy form is dropped.
     */
    protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, 
                                      StringMap aDefinition, boolean aTempDecisionRule,
                                      DeclarativeCacheManagerImpl aManager) throws DatabaseException{
      BaseRuleImpl.BaseRuleImmut immutable = getImmutable();
      if(immutable == null){
        immutable = new IndexRuleImmut(aOwningRule, aThread, aDefinition, aManager);
        setImmutable(immutable);
      }else{
         //reuse the existing immutable and re-initialize it from the definition
         immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);           
      }
      if(mLegacyForm != null){
         mLegacyForm.set(null);
      }
      
    }

	public StringMap getWhenRuleKeys()
	{
		// Each getter casts the current immutable to `IndexRuleImmut` and delegates to it; an
		// immutable of another type would throw `ClassCastException`.
		IndexRuleImmut immutable = (IndexRuleImmut)getImmutable();
		return immutable.getWhenRuleKeys();
	}

	public String getIndexClass()
	{
		IndexRuleImmut immutable = (IndexRuleImmut)getImmutable();
		return immutable.getIndexClass();
	}

	public boolean getIndexEvenIfBlank()
	{
		IndexRuleImmut immutable = (IndexRuleImmut)getImmutable();
		return immutable.getIndexEvenIfBlank();
	}

	public List getIndexPropertyMapEntries()
	{
		IndexRuleImmut immutable = (IndexRuleImmut)getImmutable();
		return immutable.getIndexPropertyMapEntries();
	}

	//Lazily created; the first stored form wins
	public IndexDefinitionImpl getLegacyForm()
	{
		validateUse();

		IndexDefinitionImpl indexDef = mLegacyForm.get();
		if(indexDef == null){
			indexDef = new IndexDefinitionImpl(this);
			// If two threads build a form at once, only one `compareAndSet` succeeds. The other
			// discards its instance and returns the stored one, so callers share a single object
			// until `constructImmutable` clears it.
			if(!mLegacyForm.compareAndSet(null, indexDef)) {
				indexDef = mLegacyForm.get();
			}
		}
		return indexDef;
	}
	
	public int estimateDataSize()
	{
		int size = super.estimateDataSize();
		// Without a legacy form, a non-stub rule adds the index class string and the when-keys
		// map. Once a legacy form exists, only that form's own estimate is added instead.
		if(mLegacyForm.get() == null) {
			if(!getImmutable().isStub()) {
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(getIndexClass(), true, false);
				size += PREngineProvider.getExec().getMemoryEstimator().estimateHashStringMap((HashStringMap) getWhenRuleKeys());			
			}
		} else {
			size += mLegacyForm.get().estimateSize();
		}
		return size;
	}


	/**
	 * Holds the parsed definition of one index rule. Every getter calls `validateUse` before
	 * returning a field.
	 */
	public static class IndexRuleImmut
		extends DeclarativeRuleImmut
		implements IndexRule
	{

		private static final String VERSION = ModuleVersion.register("$Id: IndexRuleImpl.java 172964 2016-01-28 09:22:26Z devuser5 $");

		private static final LogHelper oLog = new LogHelper(IndexRuleImmut.class);	

		/*
	  * Name of the class that index instances are written to
	  */
		private String mIndexClass;

		/*
	 * Boolean property determines whether or not the index property should 
	 * be written when some of the source properties are blank
	 */
		private boolean mIndexEvenIfBlank;

		/**
	 * List of <source property - index class property> name mapping objects 
	 */

		private List<IndexPropertyMapEntry> mPropertyMappings;

		/**
	 * Keys of the when rule (class and purpose), set only when pyIndexWhen is not blank.
	 */

		private StringMap mWhenKeys;

		public IndexRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread,	StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
			throws DatabaseException
		{
			super(aOwningRule, aThread, aDefinition, aManager);
		}

		public final String getObjClass()
		{
			return "Rule-Declare-Index";
		}

	    protected String applyFullImplDefinition(BaseRuleImpl aRule, ClipboardPage aRuleDefinition, String aRuleID)
	    {
			// Mappings are rebuilt as a synchronized list on each apply. A missing or empty
			// `.pyPropertyMaps` logs a warning and leaves the list empty.
			mPropertyMappings = (List<IndexPropertyMapEntry>)Collections.synchronizedList(new ArrayList());
	
			//Read the map properties from the rule		
			ClipboardProperty propIndexMappings = aRuleDefinition.getIfPresent(".pyPropertyMaps"); 
			ClipboardPage cpIndexPropMap;				
	
			if(propIndexMappings == null || propIndexMappings.size() == 0){ 
				oLog.warn("Malformed Rule-Declare-Index definition (no values for pyPropertyMaps): " + getHandle());
			} else {
	  	
				//Loop through the map properties
					
				for(int i=0; i<propIndexMappings.size(); i++){
					// Page values are read 1-based, so with three maps the loop reads pages 1, 2
					// and 3.
					cpIndexPropMap = propIndexMappings.getPageValue(i+1);
					mPropertyMappings.add(new IndexPropertyMapEntry(cpIndexPropMap.getString("pySourcePageProperty"), cpIndexPropMap.getString("pyIndexClassProperty")));
				}
			}
			
			String sWhen = aRuleDefinition.getString("pyIndexWhen");
			// When pyIndexWhen is blank, mWhenKeys is null.
			mWhenKeys = null;
			// A non-blank `pyIndexWhen` stores the definition page's class, `pyClassName` and
			// `pyPurpose` as the when-rule keys; otherwise `getWhenRuleKeys` returns null.
			if (sWhen.length() > 0) {

				mWhenKeys = new HashStringMap();

					mWhenKeys.putString("pxObjClass",
											aRuleDefinition.getClassName());
				
					mWhenKeys.putString("pyClassName",
											aRuleDefinition.getString("pyClassName"));
					mWhenKeys.putString("pyPurpose",
											aRuleDefinition.getString("pyPurpose"));
			}
			
			mIndexClass = aRuleDefinition.getString("pyClassToWrite");
			
			mIndexEvenIfBlank = aRuleDefinition.getProperty(
					"pyCanIndexWithSomePropBlank").toBoolean(true);
	
			return aRuleID;
	    }
		
		@Override
        protected boolean isStubDefinition(ClipboardPage aRuleDefinition){
            // A definition without `.pyPropertyMaps` counts as a stub, and the outer
            // `estimateDataSize` then skips the index class and when keys.
            return ! aRuleDefinition.containsKey(".pyPropertyMaps");
		}
		
		public int getScope()
		{
			return 2;
		}

		protected List<ITrackableReference> extractWatchReferencesForDeclarativeRule(BaseRuleImpl aRule, IPRThread aThread, ClipboardPage aRuleDefinition) 
			throws DatabaseException {

			// Without prepopulated metadata, watch references are built from each mapping's
			// `.pySourcePageProperty`. Otherwise the stored `When` references under
			// `.pyDefaultExpression.pyWhenChange` are read against the applies-to class.
			if(metaDataNotPrePopulated(aRuleDefinition)) {
				return DeclarativeCommonImpl.populateWhenChanges(aRule, aThread, aRuleDefinition, ".pyPropertyMaps", ".pySourcePageProperty", true,
					                                             mManager, this);
			} else {
				return ReferenceEmitter.getReferences(aRule, aRuleDefinition, ".pyDefaultExpression.pyWhenChange", "When", getAppliesTo(), mManager, true);
			}
				
		}

		public int getLegacyFlavorConst()
		{
			return 3;
		}


		public char getLegacyInvocationMode()
		{
			return 'i';
		}

		public StringMap getActivityKeys(int aIndex)
		{
			// Always throws, so any caller that asks an index rule for activity keys fails.
			throw new IllegalStateException("Should never be called");
		}

		public StringMap getWhenRuleKeys()
		{
			validateUse();
			return mWhenKeys;
		}

		public String getIndexClass()
		{
			validateUse();

			return mIndexClass;
		}

		public boolean getIndexEvenIfBlank()
		{
			validateUse();
			return mIndexEvenIfBlank;
		}

		public List getIndexPropertyMapEntries()
		{
			validateUse();

			return mPropertyMappings;
		}

		    //Index rules are always forward chaining
		  protected boolean isForwardChaining(){
			return true;
		  }
		  
		  public int estimateDataSize() {
			  int size = super.estimateDataSize();
			  MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
			  // Five fields are counted, plus the list overhead and, for each mapping, the entry
			  // overhead and the mapping's own string estimate.
			  size += estimator.getSizeOfField()*5;
			  if(mPropertyMappings != null) {
				  size += estimator.getArrayListOverhead();
				  for (IndexPropertyMapEntry entry : mPropertyMappings) {
					  size += estimator.getArrayListEntryOverhead();
					  size += entry.estimateSize();
				  }
			  }			  
			  return size;
		  }

		protected List extractTargetReferences(BaseRuleImpl aRule, ClipboardPage aRuleDefinition) 
			throws DatabaseException
		{
			// Index rules contribute no target references; the returned empty list cannot be
			// modified.
			return Collections.emptyList();
		}
		
		@Override
        protected boolean canHaveLegacyNonUpgradedInstances() {
            return false;

		}

	}

}
