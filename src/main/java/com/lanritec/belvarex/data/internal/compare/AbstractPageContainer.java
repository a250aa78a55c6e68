/*
 * Compares two pages by pairing their children on name and reports what was added, removed or
 * changed. Children join through addChild, which also builds the page's hash as a running sum. The
 * hash gives a quick check that two pages differ. generateContentDifferences and
 * generateChangeAgainst use that check to decide which children need a change record.
 * caluculateContentDifference returns a similarity score from 0 to 1 built from the children's own
 * scores.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageContainer implements PageContent {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractPageContainer.java 164423 2015-11-19 19:59:47Z DevUserB $");

	private final String mName;
	/**
	 * Only addChild updates this value; it is never recomputed from mChildren.
	 */
	private int mHashCode;
	
	private final List<ContainerContent> mChildren = new ArrayList<>();
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.compare.ContainerContent#getReference()
	 */
	@Override
	public abstract String getReference();
	
	public AbstractPageContainer(String aName) {
		mName = aName;
		mHashCode = 0;
	}
	
	@Override
	public final String getName() {
		return mName;
	}
	
	protected void addChild(ContainerContent aNewChild) {
		// The sum of name hash times child hash is the same whatever order children are added in,
		// and it wraps silently on int overflow.
		mHashCode += aNewChild.getName().hashCode() * aNewChild.hashCode();
		mChildren.add( aNewChild);
	}
	
	public final List<ContainerContent> getChildren() {
		// A copy, so the matching loops can remove entries without changing mChildren.
		return new ArrayList<>(mChildren);
	}
	
	@Override
	public final int hashCode() {
		return mHashCode;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object aObj) {
		if (! (aObj instanceof AbstractPageContainer)) {
			return false;
		}else {
			AbstractPageContainer lOther = (AbstractPageContainer) aObj;
			if (mChildren == null) {
				if (lOther.mChildren != null)
					return false;
			} else if (!mChildren.equals(lOther.mChildren))
				return false;
			if (mHashCode != lOther.mHashCode)
				return false;
			if (mName == null) {
				if (lOther.mName != null)
					return false;
			} else if (!mName.equals(lOther.mName))
				return false;
			return true;
		}
	}
	
	/**
	 * A null aCompareTo reports every child of this page as removed.
	 */
	public List<Difference> generateContentDifferences(ContainerContent aCompareTo) {
		List<Difference> lstDiffs = new ArrayList<>();
		AbstractPageContainer apcCompareTo = (AbstractPageContainer) aCompareTo;
		List<ContainerContent> lstOne = getChildren();
		List<ContainerContent> lstTwo = apcCompareTo != null ? apcCompareTo.getChildren() : null;
		for (int i = 0; i < lstOne.size(); ++i) {
			boolean bFoundMatch = false;
			ContainerContent ccEntryOne = lstOne.get(i);
			if (lstTwo != null) {
				for (int j = 0; !bFoundMatch && j < lstTwo.size(); ++j) {
					ContainerContent ccEntryTwo = lstTwo.get(j);
					if (ccEntryOne.getName().equals(ccEntryTwo.getName())) {
						if (ccEntryOne.hashCode() != ccEntryTwo.hashCode()) {
							// A same-named child of a different class is reported as a remove plus
							// an insert instead of a change.
							if (!ccEntryOne.getClass().getName().equals(ccEntryTwo.getClass().getName())) {
								lstDiffs.add(ccEntryOne.generateRemove());
								lstDiffs.add(ccEntryTwo.generateInsert());
							}else {
								Difference dChange = ccEntryOne.generateChangeAgainst(ccEntryTwo);
								if (dChange != null) {
									lstDiffs.add(dChange);
								}
							}
						}
						bFoundMatch = true;
						// The matched entry is dropped so the trailing loop emits inserts only for
						// unmatched children; the inner loop stops at once, so the index shift
						// does no harm.
						lstTwo.remove(j);
					}
				}				
			}
			if (!bFoundMatch) {
				lstDiffs.add(ccEntryOne.generateRemove());
			}
		}
				
		if (lstTwo != null) {
			for (int i = 0; i < lstTwo.size(); ++i) {
				ContainerContent ccEntryTwo = lstTwo.get(i);
				lstDiffs.add(ccEntryTwo.generateInsert());
			}
		}
		return lstDiffs;
	} 
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.compare.ContainerContent#generateChangeAgainst(com.lanritec.belvarex.data.internal.compare.ContainerContent)
	 */
	@Override
	public Difference generateChangeAgainst(ContainerContent aTarget) {
		// Equal hashes return null, meaning no change.
		if (hashCode() != aTarget.hashCode()) {
			return new PageDifferenceImpl(Difference.Change.Modified, this, aTarget, generateContentDifferences(aTarget));				
		}
		return null;
	}

	@Override
	public abstract Difference generateInsert();
	
	@Override
	public abstract Difference generateRemove();
	
	@Override
	public float caluculateContentDifference(ContainerContent aCompareTo) {
		if (!(aCompareTo instanceof AbstractPageContainer)) {
			// Zero means no similarity, which the collection matching never records as a pair.
			return 0;
		}
		
		List<ContainerContent> lstOne = getChildren();
		List<ContainerContent> lstTwo = ((AbstractPageContainer) aCompareTo).getChildren();
		
		if (lstOne.isEmpty() && lstTwo.isEmpty()) {
			// Two empty pages count as identical, which also avoids dividing zero by zero.
			return 1.0f;
		}
		
		float nPointTotal = 0;
		int nItemTotal = 0;
		for (int i = 0; i < lstOne.size(); ++i) {
			boolean bFoundMatch = false;
			ContainerContent ccEntryOne = lstOne.get(i);
			for (int j = 0; !bFoundMatch && j < lstTwo.size(); ++j) {
				ContainerContent ccEntryTwo = lstTwo.get(j);
				if (ccEntryOne.getName().equals(ccEntryTwo.getName())) {
					// Each child score is added as a float, so fractional scores are kept; a
					// child scoring 0.6 adds 0.6.
					nPointTotal += ccEntryOne.caluculateContentDifference(ccEntryTwo);
					bFoundMatch = true;
					// don't match it again
					lstTwo.remove(j);
				}
			}
		}
		
		// lstTwo now holds only unmatched entries, so each matched pair counts once. For children
		// a,b against a,c with a scoring 1.0, the total is 2 + 1 = 3, giving 1/3.
		nItemTotal = lstOne.size() + lstTwo.size();
		return nPointTotal / nItemTotal;
	}
}
