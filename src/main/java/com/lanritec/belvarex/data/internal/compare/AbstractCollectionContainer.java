package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.CollectionElementDifference;
import com.lanritec.belvarex.priv.compare.Difference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection node in a content comparison; children are positional and diffs pair old and new
 * elements by similarity score.
 */
public abstract class AbstractCollectionContainer implements CollectionContent {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractCollectionContainer.java 167599 2015-12-14 17:21:28Z DevUserB $");

	private static final LogHelper oLog = new LogHelper(AbstractCollectionContainer.class);
	
	private final String mName;
	/**
	 * Built up as children are added, so it never changes afterwards; children must be added
	 * before the object is hashed or compared.
	 */
	private int mHashCode;
	
	private final List<ContainerContent> mChildren = new ArrayList<>();
	
	public AbstractCollectionContainer(String aName) {
		mName = aName;
		mHashCode = 0;
	}
	
	@Override
	public String getName() {
		return mName;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.compare.ContainerContent#getReference()
	 */
	@Override
	public abstract String getReference();


	protected void addChild(ContainerContent aNewChild, String index) {
		mChildren.add(aNewChild);
		// Each child adds (subscript hash + 31) times child hash, so children added through the
		// no-subscript overload, which uses "", still contribute.
		mHashCode += (index.hashCode() + 31) * aNewChild.hashCode(); 
	}
	
	protected void addChild(ContainerContent aNewChild) {
		addChild(aNewChild, "");
	}
	
	@Override
	public final  int hashCode() {
		return mHashCode;
	}
    
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object aObj) {
		// The cached hash is not compared here; equality rests on the child lists and the name
		// only.
		if (! (aObj instanceof AbstractCollectionContainer)) {
			return false;
		}else {
			AbstractCollectionContainer lOther = (AbstractCollectionContainer) aObj;
			if (mChildren == null) {
				if (lOther.mChildren != null)
					return false;
			} else if (!mChildren.equals(lOther.mChildren))
				return false;
			if (mName == null) {
				if (lOther.mName != null)
					return false;
			} else if (!mName.equals(lOther.mName))
				return false;
			return true;			
		}
	}



	@Override
	public List<ContainerContent> getChildren() {
		 // A copy is returned so callers cannot alter the child list or get it out of step with
		 // the hash.
		 return new ArrayList<>(mChildren);
	}
	
	protected ContainerContent getChildAtIndex(int aValue) {
		return mChildren.get(aValue);
	}
	
	protected abstract String getSubscriptForIndex(int aIndex);
	
	@Override
	public Difference generateChangeAgainst(ContainerContent aCompareTo) {
		return new CollectionDifferenceImpl(mName, aCompareTo.getReference(), getReference(), Difference.Change.Modified, calculateElementDifferences(aCompareTo));
	}
	
	@Override
	public Difference generateInsert() {
		List<CollectionElementDifference> lstNewContent = new ArrayList<>();
		List<ContainerContent> lstOne = getChildren();
		for (int i = 0; i < lstOne.size(); ++i ) {
			String sNewSubscript = getSubscriptForIndex(i);
			lstNewContent.add(new CollectionElementDifferenceImpl(getName(),
					"", mChildren.get(i).getReference(), Difference.Change.Inserted, null, sNewSubscript, 
					lstOne.get(i).generateInsert()));
		}
		return new CollectionDifferenceImpl(mName, "", getReference(), Difference.Change.Inserted, lstNewContent);
	}
	
	@Override
	public Difference generateRemove() {
		List<CollectionElementDifference> lstNewContent = new ArrayList<>();
		List<ContainerContent> lstOne = getChildren();
		for (int i = 0; i < lstOne.size(); ++i) {
			String sNewSubscript = getSubscriptForIndex(i);
			lstNewContent.add(new CollectionElementDifferenceImpl(getName(),
					mChildren.get(i).getReference(), "", Difference.Change.Removed, sNewSubscript, null, 
					lstOne.get(i).generateRemove()));
		}
		return new CollectionDifferenceImpl(mName, getReference(), "", Difference.Change.Removed, lstNewContent);
	}
	
	protected void reduceDiffList(List<CollectionElementDifference> lstRetVal) {}
	
	/**
	 * Scores every old child against every new child, then keeps at most one pairing per row and
	 * per column, highest scores first.
	 */
	public List<CollectionElementDifference> calculateElementDifferences(ContainerContent aCompareTo) {
		AbstractCollectionContainer accCompareTo = (AbstractCollectionContainer) aCompareTo;
		float[][]fChildDiffs = new float[mChildren.size()][accCompareTo.getChildren().size()];
		boolean[] bOrigMatches = new boolean[mChildren.size()];
		boolean[] bNewMatches = new boolean[accCompareTo.getChildren().size()];
		List<ChildScore> lstScores = new ArrayList<>();
		
		for (int i = 0; i < mChildren.size(); ++i) {
			for (int j = 0; j < accCompareTo.getChildren().size(); ++j) {
				fChildDiffs[i][j] = mChildren.get(i).caluculateContentDifference(accCompareTo.getChildAtIndex(j));
				// A zero score means no match and is never queued, so zero also marks cleared
				// cells in the table later on.
				if (fChildDiffs[i][j] != 0.0f) {
					lstScores.add(new ChildScore(fChildDiffs[i][j], i, j));
				} 
			}
		}
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("Raw Scores");
			printScoringTable(fChildDiffs, this, accCompareTo);
		}
		
		// Now we need to walk from the greatest score downward 
		// and find the best matches.
		// Whichever is the greatest score for that row or column means the 
		// that item was most similar to other, so that will become 
		// the primary.  If there are two values in the same row, then
		// we only keep the ones with the higher score
		Collections.sort(lstScores);
		while (!lstScores.isEmpty()) {
			// The list is sorted ascending, so taking from the end yields the highest remaining
			// score; ties keep sort order.
			ChildScore csEntry = lstScores.remove(lstScores.size() - 1);
			// Cells already zeroed by a stronger match are skipped, so each old and each new child
			// ends up in at most one pairing.
			if (fChildDiffs[csEntry.mXPos][csEntry.mYPos] != 0.0f) {
				for (int i = 0; i < fChildDiffs[csEntry.mXPos].length; ++i ) {
					if (i != csEntry.mYPos) {
						fChildDiffs[csEntry.mXPos][i] = 0.0f;
					}
				}
				for (int i = 0; i < fChildDiffs.length; ++i) {
					if (i != csEntry.mXPos) {
						fChildDiffs[i][csEntry.mYPos] = 0.0f;
					}
				}
				bOrigMatches[csEntry.mXPos] = true;
				bNewMatches[csEntry.mYPos] = true;
			}			
		}
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("Refined Table");
			printScoringTable(fChildDiffs, this, accCompareTo);
		}
		return determineCollectionChanges(fChildDiffs, accCompareTo);
	}
	
	/**
	 * @param aComparisonTable
	 * @param aCompareTo
	 * @return 
	 */
	public List<CollectionElementDifference> determineCollectionChanges(float[][] aComparisonTable, CollectionContent aCompareTo) {
		List<CollectionElementDifference> lstRetVal = new ArrayList<>();
		int nColOneSize = mChildren.size();
		int nColTwoSize = ((AbstractCollectionContainer) aCompareTo).mChildren.size();
		// we need to go through the table and figure out what has happened.
		// there are several things that can happen as a result of this.
		for (int i = 0; i < nColOneSize; ++i) {
			boolean bFoundMatch = false;
			String sOrigSubscript = getSubscriptForIndex(i);
			for (int j = 0; j < nColTwoSize; ++j) {
				if (aComparisonTable[i][j] != 0.0f) {
					bFoundMatch = true;
					String sNewSubscript = ((AbstractCollectionContainer) aCompareTo).getSubscriptForIndex(j);
					// Pairs scoring below 0.333 are kept in the table but reported as an insert of
					// the new child plus a removal of the old.
					if (aComparisonTable[i][j] < getPageDeleteThreshold()) {
						// 1) this has been replaced and should be an insert and remove instead of
						// being handled as a change event
						lstRetVal.add(new CollectionElementDifferenceImpl(getName(), "", 
								((AbstractCollectionContainer) aCompareTo).mChildren.get(j).getReference(),
								Difference.Change.Inserted, null, sNewSubscript, 
								((AbstractCollectionContainer) aCompareTo).getChildAtIndex(j).generateInsert()));
						lstRetVal.add(new CollectionElementDifferenceImpl(getName(), mChildren.get(i).getReference(), "",
								Difference.Change.Removed, sOrigSubscript, null, getChildAtIndex(i).generateRemove()));							
					} else {
						// Content change is judged by hash alone; equal hashes produce no nested
						// change.
						boolean bContentChange = mChildren.get(i).hashCode() != ((AbstractCollectionContainer) aCompareTo).getChildAtIndex(j).hashCode();
						boolean bIndexChange = !sOrigSubscript.equals(sNewSubscript);
						// A changed subscript reports Moved even when content also changed; with
						// neither change nothing is added.
						Difference.Change chgType = bIndexChange ? Difference.Change.Moved : Difference.Change.Modified;
						Difference diffValChange = bContentChange ? 
								mChildren.get(i).generateChangeAgainst(((AbstractCollectionContainer) aCompareTo).getChildAtIndex(j)) : null;
						if (bContentChange || bIndexChange) {
							CollectionElementDifferenceImpl collectionElementDiff = new CollectionElementDifferenceImpl(mName, 
									 mChildren.get(i).getReference(),((AbstractCollectionContainer)aCompareTo).mChildren.get(j).getReference(), 
									chgType, sOrigSubscript, sNewSubscript, diffValChange);
							collectionElementDiff.setContextLabel(mChildren.get(i).getLabel());
							lstRetVal.add(collectionElementDiff);						
						}
					}									
				}				
			}
			if (!bFoundMatch) {
				// the page has been removed
				lstRetVal.add(new CollectionElementDifferenceImpl(getName(),mChildren.get(i).getReference(), "", Difference.Change.Removed, 
								sOrigSubscript, null, getChildAtIndex(i).generateRemove()));						
			} 
		}
		
		// now go through the new stuff
		// with inserts to handle things that are only populated in the new one.
		for (int j = 0; j < nColTwoSize; ++j) {
			boolean bFoundMatch = false;
			String sNewSubscript = ((AbstractCollectionContainer) aCompareTo).getSubscriptForIndex(j);
			// New children left with no non-zero cell in their column have no match and are
			// reported as inserts.
			for (int i = 0; i < aComparisonTable.length; ++i) {
				if (aComparisonTable[i][j] != 0.0f) {
					bFoundMatch = true;
				}
			} 
			if (!bFoundMatch) {
				lstRetVal.add(new CollectionElementDifferenceImpl(getName(), "", 
						((AbstractCollectionContainer) aCompareTo).mChildren.get(j).getReference(), 
						Difference.Change.Inserted, null, sNewSubscript, 
						((AbstractCollectionContainer) aCompareTo).getChildAtIndex(j).generateInsert()));
			}
		}
		// Hook for subclasses to post-process the list; does nothing by default.
		reduceDiffList(lstRetVal);
		return lstRetVal;
	}
	
	/**
	 * This is how much we believe that one page can be like another
	 * page and still considered to be the same page.
	 * @return 
	 */
	public static final float getPageDeleteThreshold() {
		// For example, a score of 0.25 counts as a replacement, while 0.5 counts as the same
		// element changed.
		return 0.333f;
	}
	
	private static void printScoringTable(float[][] aTable, AbstractCollectionContainer aOrig, AbstractCollectionContainer aComparison) {
		StringBuilder sbHeaders = new StringBuilder("\t");
		StringBuilder sbTableContentOutput = new StringBuilder();
		for (int j = 0; j < aComparison.getChildren().size(); ++j) {
			sbHeaders.append(aComparison.getChildren().get(j).getReference()).append(" ");
		}
		for (int i = 0; i < aOrig.mChildren.size(); ++i ) {
			sbTableContentOutput.append(aOrig.mChildren.get(i).getReference() + " ");
			for (int j = 0; j < aComparison.getChildren().size(); ++j) {
				sbTableContentOutput.append(aTable[i][j]).append(" ");
			}
			sbTableContentOutput.append("\n");
		}
		oLog.debug("\n" + sbHeaders.toString() + "\n" + sbTableContentOutput.toString());
	}
	
	/**
	 * Table cell reference ordered by score only; the positions are row (old child) and column
	 * (new child).
	 */
	static class ChildScore implements Comparable {
		final float mScore;
		final int mXPos;
		final int mYPos;
		
		ChildScore(float aScore, int aXPos, int aYPos) {
			mScore = aScore;
			mXPos = aXPos;
			mYPos = aYPos;
		}
		
		/**
		 * Compares this object with the specified object for order by score.
		 * @param aCompareTo The object to be compared.
		 * @return a negative integer, zero, or a positive integer as this
		 * score is less than, equal to, or greater than the other one.
		 * @throws ClassCastException if the specified object's type prevents it
		 * from being compared to this Object.
		 */
		@Override
		public int compareTo(Object aCompareTo) {
			ChildScore csCompareTo = (ChildScore) aCompareTo;
			if (mScore > csCompareTo.mScore) {
				return 1;
			}else if (mScore == csCompareTo.mScore) {
				return 0;
			}else {
				return -1;
			}
		}
		
		@Override
		public String toString() {
			return "Score " + mScore + " at (" + mXPos + ", " + mYPos + ")";
		}
	}
}
