/*
 * Builds a hashable key that places a target property within the chain of page classes around it.
 * `init` walks down the target reference from the context page and then up through the parent
 * pages. It records property and class names in a pooled list and sums their hash codes as it adds
 * them. `equals` checks that sum first and then compares the entries in order. `toString` caches a
 * bracketed rendering. A key must be initialised before use, `reset` returns the list to the pool,
 * and `duplicate` gives the copy a list of its own.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class FragmentKey {

	private static final String VERSION = ModuleVersion.register("$Id: FragmentKey.java 48106 2013-03-06 19:57:38Z devuser1 $");

	private static final LogHelper oLog = new LogHelper(FragmentKey.class);

	/**
	 * True when `init` was given a target reference, so the entries start with a property name;
	 * false when they start with the context page's class name. `toString` uses it to decide which
	 * entries get brackets.
	 */
	private boolean mLeadsWithProp;

	/**
	 * Pooled list of strings, acquired in `init` or `duplicate` and handed back in `reset`. After
	 * `init` it holds property-name/class-name pairs, sometimes preceded by a lone class name.
	 */
	private ListOfObjectImpl mEntries;

	private String mStringForm;

	/**
	 * Sum of the hash codes of the strings added in `init`; `equals` uses it as a first filter
	 * before comparing entries.
	 */
	private int mHashCode;
									
	//Set when the target reference could not be fully resolved against the clipboard.
	private boolean mIsIncomplete;

	FragmentKey() {
			//Must be created only within the jurisdiction of the engine
	}

	/**
	 * The copy gets its own pooled list filled from this one, so resetting either key leaves the
	 * other's list in place; the cached hash and string form carry over unchanged.
	 */
	FragmentKey duplicate() {
		FragmentKey fkRetVal = new FragmentKey();		
		fkRetVal.mEntries = (ListOfObjectImpl) PREngineProvider.getExec().acquireListOfObject(mEntries.size());
		fkRetVal.mEntries.replaceContentsWith(mEntries);
		fkRetVal.mLeadsWithProp = this.mLeadsWithProp;
		fkRetVal.mStringForm = this.mStringForm;
		fkRetVal.mHashCode = this.mHashCode;
		fkRetVal.mIsIncomplete = this.mIsIncomplete;
		return fkRetVal;
	}
	
	/**
	 * Counts five fields and the cached string. When a list exists, it adds the list overhead
	 * plus, for each entry, the entry overhead and the entry's string size; every entry is cast to
	 * `String`.
	 */
	public int estimateSize() {
		int size = 0;
		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 5;
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringForm, false, false);
		if(mEntries != null) {
			size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
			for (int i = 0; i < mEntries.size(); i++) {
				size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString((String) mEntries.get(i), true, false);
			}
		}
			
		return size;
	}

	boolean isIncomplete() {
		return mIsIncomplete;
	}

	/**
	 * After the list is released, the key must go through `init` again before `hashCode`, `equals`
	 * or `toString` are used. `mLeadsWithProp` is not cleared here because `init` always sets it.
	 */
	void reset() {
		PREngineProvider.getExec().release(mEntries);
		mEntries = null;
		mStringForm = null;
		mHashCode = 0;
		mIsIncomplete = false;
	}

	//Only called from within engine itself
	void init(ClipboardPage aTargetPropertyContext, 
					String aTargetPropertyReference) 
	{

		mEntries = (ListOfObjectImpl) PREngineProvider.getExec().acquireListOfObject(16);		

		if (aTargetPropertyReference != null) {
			PropertyReference.I targetRef = PropertyReferencePool.get(aTargetPropertyReference, true);
			ClipboardPage curPage = aTargetPropertyContext;
			// Node 0 is skipped. For each later node, its property name and the class of the page
			// holding it are inserted at the front, so the deepest node ends up first. Example:
			// `.A.B` from a page of class C1 whose A holds a page of class C2 gives [B, C2, A,
			// C1].
			for (int i = 1; i < targetRef.size(); i++) {
				String propName = targetRef.getNodeName(i);
				String className = curPage.getClassName();
				mEntries.add(0, propName);
				mEntries.add(1, className);
				mHashCode += propName.hashCode() + className.hashCode();
				// Only nodes before the last are navigated. A missing property, a list smaller
				// than the index, or a group key not present sets `mIsIncomplete`, and the break
				// below stops after that node's pair was already added.
				if (i < targetRef.size() - 1) {
					ClipboardProperty nextProp = curPage.getIfPresent(propName);
					if (nextProp == null) {
						mIsIncomplete = true;
					} else {
						Object subscript = targetRef.getSubscript(i);
						if(subscript instanceof Integer) {
							int index = ((Integer) subscript).intValue();
							if (nextProp.size() < index) {
								mIsIncomplete = true;
							} else {
								curPage = nextProp.getPageValue(index);								
							}							
						} else {
							String stringSubscript = (String) subscript;
							//non-empty subscript?
							if(stringSubscript.length() > 0) {
								if(!nextProp.getPageValue().containsKey((String) subscript)) {
									mIsIncomplete = true;
								} else {
									// The subscripted name is added to the hash on top of the
									// plain name, which was already counted above.
									propName = PropertyReference.addSubscript(propName, stringSubscript);
									mHashCode += propName.hashCode();
									//replace the unsubscripted prop name with its subscripted counterpart.
									mEntries.replace(0, propName);
									curPage = nextProp.getPageValue((String)subscript);
								}
							} else {
								curPage = nextProp.getPageValue();
							}
						}
					}
				}
				if (mIsIncomplete) {
					break;
				}
			}
			mLeadsWithProp = true;
		} else {
			// With no reference, the key starts with just the context page's class, which
			// `toString` brackets first.
			String sClassName = aTargetPropertyContext.getClassName();
			mEntries.add(sClassName);
			mHashCode += sClassName.hashCode();
			mLeadsWithProp = false;
		}
	
		ClipboardPage cpParentPage = aTargetPropertyContext;
		ClipboardProperty propPageParent = null;


		// From the context page upward, each level adds the property holding the page and the
		// class of that property's owning page. A list or group element is replaced by its parent
		// property, so the recorded name is the list or group property's. The walk ends as soon as
		// either link is null.
		propPageParent = cpParentPage.getParentProperty();
		cpParentPage = cpParentPage.getParentPage();
		while (propPageParent != null) {
			// walk up the pages. Skip properties to get the page.	
			if (propPageParent.isListElement() || propPageParent.isGroupElement()) {
				propPageParent = propPageParent.getParentProperty();
			}
			if (propPageParent != null && cpParentPage != null) {
				String sName = propPageParent.getName();
				String sClassName = cpParentPage.getClassName();
				mEntries.add(sName);
				mEntries.add(sClassName);
				mHashCode += sClassName.hashCode() + sName.hashCode();
				propPageParent = cpParentPage.getParentProperty();
				cpParentPage = cpParentPage.getParentPage();
			} else { // either propPageParent or cpParentPage is null
				propPageParent = null;
				cpParentPage = null;
			}
		}

	}

	public boolean equals(Object aObj)
	{
		if (aObj instanceof FragmentKey) {
			//If you've got a different hashCode(), fail quickly...
			if(aObj.hashCode() != hashCode()) {
				return false;
			}
			
			//...if you're lucky, however, then it's time to go deep!
			int nEntries = mEntries.size();
			ListOfObjectImpl thoseEntries = ((FragmentKey) aObj).mEntries;
			
			//Quick and dirty check -- are you of the same general size?
			if(thoseEntries.size() != nEntries) {
				return false;
			} else {
				Object[] theseValues = mEntries.getValueTable();
				Object[] thoseValues = thoseEntries.getValueTable();
				
				for(int i = 0; i < nEntries; i++) {
					Object thisValue = theseValues[i];
					Object thatValue = thoseValues[i];
					
					// The identity test skips `equals` for shared string instances. Entries are
					// compared position by position, so the same pairs in another order do not
					// match.
					if(thisValue != thatValue) {
						if(!thisValue.equals(thatValue)) {
							return false;
						}
					}
				}

				return true;								
			}
		} else {
			return false;
		}			
	}
	
	public int hashCode()
	{
		return mHashCode;
	}

	public String toString()
	{
		if (mStringForm == null) {
			StringBuilder sbContent = new StringBuilder(256);
			
			// Brackets alternate from entry to entry so that class names are the bracketed ones.
			// With a leading property the result looks like B[C2]A[C1]; with a leading class,
			// [C1]prop[C2].
			boolean bAddBrackets = !mLeadsWithProp;
			 
			for (int i = 0; i < mEntries.getElementSize(); i++) {
				if(bAddBrackets) {
					sbContent.append('[');
				}
				sbContent.append(mEntries.getValueTable()[i]);
				if(bAddBrackets) {
					sbContent.append(']');					
				}
				bAddBrackets = !bAddBrackets;
			}

			if(mIsIncomplete) {
					sbContent.append(" Incomplete!");
			}
			mStringForm = sbContent.toString();
		}

		return mStringForm;
	}

}
