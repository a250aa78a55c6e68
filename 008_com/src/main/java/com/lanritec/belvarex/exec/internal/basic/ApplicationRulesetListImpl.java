/*
 * Keeps an application's ruleset list split into typed buckets that are searched in array order:
 * override, personal, standard, component and shared (one shared bucket), one further type-named
 * bucket, then the base ruleset. Each add, delete or replace sends the ruleset to its bucket
 * through findBucketIndex. getSpecialized and sizeUnlocalized treat the buckets as one list laid
 * end to end. The personal and base buckets keep at most one entry. The other buckets keep one
 * entry per name, compared without regard to case. Buckets are created on first use by getBucket,
 * so every path that reads the array directly must allow for null slots.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.exec.external.basic.ApplicationRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.List;

public class ApplicationRulesetListImpl extends RulesetListImpl implements
    ApplicationRulesetList
{
  private static final String VERSION = ModuleVersion.register( "$Id: ApplicationRulesetListImpl.java 21147 2012-02-23 06:23:27Z DeveloperA $" );
  /**
   * Used by findBucketIndex to warn when a ruleset type is unknown.
   */
  private static final LogHelper oLog = new LogHelper(ApplicationRulesetListImpl.class);

  // bucket indices, in lookup order
  private static final int OVERRIDE_BUCKET   = 0;
  private static final int PERSONAL_BUCKET   = 1;
  private static final int STANDARD_BUCKET   = 2;
  private static final int COMPONENT_BUCKET  = 3;
  /**
   * COMPONENT_BUCKET and SHARED_BUCKET have the same index, so rulesets of both types go into one
   * list and dedupe by name against each other.
   */
  private static final int SHARED_BUCKET     = 3;
  private static final int PEGA_BUCKET       = 4;
  private static final int BELVAREX_BUCKET  = 5;

  /**
 * array of rulesets of various types.
 */
    protected final List<RuleSetSpecification>[] mBuckets;
  
  /**
   * Delegates with no source list, so the standard bucket starts with a capacity of 32.
   */
  public ApplicationRulesetListImpl(
                    final UserSpecializations userSpecializations,
                    final boolean   specialized)
  {
    this(null, userSpecializations, specialized);
  }
  
  @SuppressWarnings("unchecked") // cannot create array of generic lists
  public ApplicationRulesetListImpl(
                    final RulesetList aRulesetList,
                    final UserSpecializations userSpecializations,
                    final boolean   specialized)
  {
    // The bucket array is built before initialize is called, so any bucket method reached from
    // initialize finds the array already in place.
    super();
    // Standard, the bucket after shared, and base are allocated up front. The standard bucket is
    // sized to the source list's unlocalized size when there is one. Slots 0, 1 and 3 stay null
    // until getBucket fills them.
    mBuckets = new ArrayList[]{null, null, new ArrayList<RuleSetSpecification>(
                              aRulesetList != null ?
                                aRulesetList.sizeUnlocalized() : 32),
                            null, new ArrayList<RuleSetSpecification>(30),
                            new ArrayList<RuleSetSpecification>(1)};
    initialize( aRulesetList, userSpecializations, specialized);
  }
  
  /* (non-Javadoc)
 * @see RulesetList#appendUnlocalized(RuleSetSpecification)
 */
@Override
protected
  void appendUnlocalized(RuleSetSpecification rss)
  {
    // getBucket allocates the target bucket if needed, so appending always has a list to check and
    // add to.
    int bucketIdx = findBucketIndex(rss);
    List<RuleSetSpecification> bucket = getBucket(bucketIdx);
    switch (bucketIdx)
    {
      case PERSONAL_BUCKET:
      case BELVAREX_BUCKET:
        // For single-entry buckets the first ruleset appended wins, and later appends are silently
        // ignored.
        if (bucket.size() == 0)
        {
          bucket.add(rss);
        }
        break;
      default:
        // Other buckets skip a ruleset whose name is already present ignoring case. For example,
        // appending "myapp" to [MyApp] leaves the bucket unchanged.
        if (indexOfName(bucket, rss) == -1)
        {
          bucket.add(rss);
        }
    }
  }

  /* (non-Javadoc)
 * @see RulesetList#clearUnlocalized()
 */
@Override
protected
  void clearUnlocalized()
  {
    // Only allocated buckets are cleared; the slots stay allocated, so the lists are reused
    // afterwards.
    for (int i = 0; i < mBuckets.length;i++)
    {
      if (mBuckets[i] != null)
        mBuckets[i].clear();
    }
  }

  /* (non-Javadoc)
 * @see RulesetList#deleteUnlocalized(RuleSetSpecification)
 */
@Override
protected
  RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    // Checks the slot directly rather than calling getBucket, so deleting from a bucket that was
    // never used does not allocate it.
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      // Matching uses equals rather than the case-insensitive name test used when adding.
      int index = bucket.indexOf(rss);
      if (index >= 0)
      {
        return bucket.remove(index);
      }
    }
    return null;
  }

  /* (non-Javadoc)
 * @see RulesetList#deleteUpToUnlocalized(RuleSetSpecification)
 */
@Override
protected
  void deleteUpToUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      int index = bucket.indexOf(rss);
      if (index >= 0)
      {
        // Empties every bucket that comes before the ruleset's bucket in lookup order.
        for (int i = 0; i < bucketIdx; i++)
        {
          if (mBuckets[i] != null)
            mBuckets[i].clear();
        }
        // Removes the entries ahead of the ruleset in its own bucket and keeps the ruleset itself.
        // For example, with [A, B, C] and C as the target, index is 2, two removals run, and [C]
        // remains.
        while (index > 0)
        {
          bucket.remove(0);
          index--;
        }
      }
    }
  }

  /* (non-Javadoc)
 * @see RulesetList#duplicate(UserSpecializations,boolean)
 */
@Override
protected
  RulesetList duplicate( final UserSpecializations        aSpecializations,
                                final boolean              localized )
  {
    // Builds the copy from this list through the full constructor, with new specializations and a
    // new localized flag.
    return new ApplicationRulesetListImpl(this, aSpecializations,localized);
  }

  /* (non-Javadoc)
 * @see RulesetList#duplicate()
 */
@Override
protected
  RulesetList duplicate()
  {
    // Copies with the current specializations and with localized set to true.
    return new ApplicationRulesetListImpl( this, mUserSpecializations, true );
  }
  
  /**
   * Maps a ruleset type string to a bucket index. The comparisons are exact and case-sensitive.
   */
  private int findBucketIndex(RuleSetSpecification rss)
  {
    String type = rss.getRuleSetType();
    if (type != null)
    {
      if (type.equals("STANDARD") )
      {
        return STANDARD_BUCKET;
      }
      else if (type.equals("PEGA") )
      {
        // Within one type, a single fixed ruleset name goes to the base bucket that getBaseRuleset
        // reads, and every other name of that type goes to the bucket after shared.
        if ("Pega-RULES".equals(rss.getName()))
        {
        	return BELVAREX_BUCKET;
        }
        return PEGA_BUCKET;
      }
      else if (type.equals("PERSONAL") )
      {
        return PERSONAL_BUCKET;
      }
      else if (type.equals("SHARED") )
      {
        return SHARED_BUCKET;
      }
      else if (type.equals("COMPONENT") )
      {
        return COMPONENT_BUCKET;
      }
      else if (type.equals("OVERRIDE") )
      {
        return OVERRIDE_BUCKET;
      }
    }
    // A null or unrecognised type is logged and falls into the standard bucket, so such rulesets
    // still take part in lookup.
    oLog.warn("Unknown Ruleset type "+rss.getRuleSetType()+" returning " +
              "STANDARD.");
    return STANDARD_BUCKET;
  }
  
  @Override
  public RuleSetSpecification getBaseRuleset()
  {
    // Reading allocates the base bucket if it is absent. An empty bucket yields null.
    List<RuleSetSpecification> bucket = getBucket(BELVAREX_BUCKET);
    if (bucket.size() > 0)
    {
      return bucket.get(0);
    }
    return null;
  }

  /**
   * get the bucket, and allocate it if necessary
   * @param bucket the desired bucket
   * @return the bucket
   */
  private List<RuleSetSpecification> getBucket(int bucket) {
      // The initial capacities are only sizing hints: 4 for override, 1 for personal and 8 for the
      // rest. The lists still grow as needed.
      if (mBuckets[bucket] == null)
      {
          int bucketSize = 0;
          switch (bucket)
          {
            case OVERRIDE_BUCKET:
              bucketSize = 4;
              break;
            case PERSONAL_BUCKET:
              bucketSize = 1;
              break;
            case STANDARD_BUCKET:
            case COMPONENT_BUCKET:
            case PEGA_BUCKET:
            case BELVAREX_BUCKET:
            default:
              bucketSize = 8;
          }
          mBuckets[bucket] = new ArrayList<RuleSetSpecification>( bucketSize );
      }
      return mBuckets[bucket];
  }

  @Override
  public RuleSetSpecification getPersonalRuleset()
  {
    // The personal bucket holds at most one entry, so element 0 is the personal ruleset, or null
    // when the bucket is empty.
    List<RuleSetSpecification> bucket = getBucket(PERSONAL_BUCKET);
    if (bucket.size() > 0)
    {
      return bucket.get(0);
    }
    return null;
  }

  
  @Override
  public RuleSetSpecification getSpecialized(final int index)
  {
    // Walks the buckets in lookup order, subtracting each bucket's size until the index falls
    // inside one. For example, with override null, personal of size 1 and standard of size 3,
    // index 2 becomes 1 after personal and returns standard.get(1).
    int result = index;
    if (index >= 0)
    {
      for (int i = 0; i < mBuckets.length; i++)
      {
        if (mBuckets[i] != null)
        {
          if (result < mBuckets[i].size())
          {
            return mBuckets[i].get(result);
          }
          result -= mBuckets[i].size();
        }
      }
    }
    // Reached for a negative index or for one at or past the total size.
    throw new IndexOutOfBoundsException("Index "+index+" is not in the " +
                    "range (0,"+size()+"].");
  }
  
  private int indexOfName(List<RuleSetSpecification> bucket, 
                          RuleSetSpecification rss)
  {
    // Both names are upper-cased, so "Base" and "BASE" count as the same ruleset. The method
    // returns the first match, or -1.
    String name = rss.getName().toUpperCase();
    if (name != null)
    {
      for (int i = 0; i < bucket.size(); i++)
      {
        if (name.equals(bucket.get(i).getName().toUpperCase()))
        {
          return i;
        }
      }
    }
    return -1;
  }

  /* (non-Javadoc)
 * @see RulesetList#prependUnlocalized(RuleSetSpecification)
 */
@Override
protected
  void prependUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    List<RuleSetSpecification> bucket = getBucket(bucketIdx);
    // Prepending to a single-entry bucket replaces whatever it held.
    switch (bucketIdx)
    {
      case PERSONAL_BUCKET:
      case BELVAREX_BUCKET:
        bucket.clear();
        bucket.add(rss);
        break;
      default:
        // An existing same-name entry is removed before inserting at the front. So prepend moves a
        // ruleset to the front instead of duplicating it: for example, [A, B] with b prepended
        // becomes [b, A].
        int dupeIdx = indexOfName(bucket, rss);
        if (dupeIdx >= 0)
        {
          bucket.remove(dupeIdx);
        }
        bucket.add(0,rss);
    }
  }

  /* (non-Javadoc)
 * @see com.lanritec.belvarex.exec.external.basic.RulesetList#replaceUnlocalized(com.lanritec.belvarex.pub.util.RuleSetSpecification, com.lanritec.belvarex.pub.util.RuleSetSpecification)
 */
@Override
protected
  boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement)
  {
    // A replacement of a different type is refused, because it would belong in another bucket. The
    // replacement keeps the original's position.
    if (original.getRuleSetType().equals(replacement.getRuleSetType()))
    {
      List<RuleSetSpecification> bucket = getBucket(findBucketIndex(original));
      int index = bucket.indexOf(original);
      if (index >= 0)
      {
        bucket.set(index, replacement);
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
 * @see RulesetList#sizeUnlocalized()
 */
@Override
public
  int sizeUnlocalized()
  {
    // Sums the allocated buckets only. This matches the index range that getSpecialized accepts.
    int size = 0;
    for (int i=0; i < mBuckets.length; i++)
    {
      if (mBuckets[i] != null)
      {
        size += mBuckets[i].size();
      }
    }
    return size;
  }
  
  @Override
  public boolean supportsRulesetTypes()
  {
    // Tells callers that this list sorts rulesets by type.
    return true;
  }

  @Override
protected void deleteUnlocalizedByName( RuleSetSpecification rss )
  {
    int bucketIdx = findBucketIndex(rss);
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      for ( int i =0;i<bucket.size();i++ )
      {
        // Removes the first entry whose name matches exactly, case-sensitively. Only one entry is
        // removed.
        if( bucket.get(i).getName().equals(rss.getName()))
        {
          bucket.remove(i);
          return;
        }
      }
    }
  }
}
