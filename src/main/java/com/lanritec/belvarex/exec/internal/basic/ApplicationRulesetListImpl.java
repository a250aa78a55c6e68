/*
 * Sorts rulesets into six ordered buckets chosen by ruleset type, and treats the whole list as
 * those buckets laid end to end in index order. Inserts, deletes and replacements all find their
 * bucket through findBucketIndex and reach it through getBucket, which creates buckets the first
 * time they are needed. Reads such as getSpecialized and sizeUnlocalized walk the buckets in order
 * and skip null ones. Append and prepend keep at most one entry in PERSONAL_BUCKET and
 * BELVAREX_BUCKET, and keep names unique, ignoring case, in every other bucket.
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

/**
 * This is a specialized Ruleset List used for establishing the pecking order of various rulesets. This list
 * uses specialized storage and handling during insertions to determine how to store a Ruleset.
 */
public class ApplicationRulesetListImpl extends RulesetListImpl implements ApplicationRulesetList
{
  public static final String COPYRIGHT  = "Copyright (c) 2008  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: ApplicationRulesetListImpl.java 0 2019-10-10 14:58:58Z - $");

  private final static LogHelper oLog = new LogHelper(ApplicationRulesetListImpl.class);


  /**
   * These indexes set the order in which the buckets are read. SHARED and COMPONENT share index 3,
   * so rulesets of both types are stored together and de-duplicated against each other.
   */
  private static final int OVERRIDE_BUCKET = 0;
  private static final int PERSONAL_BUCKET = 1;
  private static final int STANDARD_BUCKET = 2;
  private static final int COMPONENT_BUCKET = 3;
  private static final int SHARED_BUCKET = COMPONENT_BUCKET;
  private static final int PEGA_BUCKET = 4;
  private static final int BELVAREX_BUCKET = 5;


  /**
   * Indexed by the bucket constants. A null slot is a bucket that has never been needed, so code
   * that reads slots directly must check for null or go through getBucket.
   */
  protected final List<RuleSetSpecification>[] mBuckets;



  public ApplicationRulesetListImpl(UserSpecializations userSpecializations, boolean specialized)
  {
    this(null, userSpecializations, specialized);
  }

  /**
   * Buckets 2, 4 and 5 are allocated at once. The standard bucket is sized from the source list
   * (32 when there is none). The array is built before initialize runs so that any bucket method
   * reached from it finds storage.
   */
  public ApplicationRulesetListImpl(RulesetList aRulesetList, UserSpecializations userSpecializations, boolean specialized)
  {

    // Initialize the various buckets.
    // Standard, Pega and Pega-RULES buckets are created up front; the others are created on demand.
    mBuckets = new List[] {null,
                          null,
                          new ArrayList(aRulesetList!=null ? aRulesetList.sizeUnlocalized() : 32),
                          null,
                          new ArrayList(30),
                          new ArrayList(1)};

    this.initialize(aRulesetList, userSpecializations, specialized);

  }


  /**
   * In the single-entry buckets the first ruleset wins and later appends are ignored. In the other
   * buckets an append is skipped when the name is already present. For example, appending "Foo"
   * and then "FOO" as STANDARD leaves only "Foo".
   */
  @Override
  protected void appendUnlocalized(RuleSetSpecification rss)
  {

    int bucketIdx = findBucketIndex(rss);
    List<RuleSetSpecification> bucket = getBucket(bucketIdx);
    switch (bucketIdx)
    {
      case BELVAREX_BUCKET:
      case PERSONAL_BUCKET:
        if (bucket.size() == 0)
        {
          bucket.add(rss);
        }
        break;
      default:
      {
        if (this.indexOfName(bucket, rss) == -1)
        {
          bucket.add(rss);
        }
      }
    }


  }

  /**
   * Empties each list but keeps it allocated. Null buckets stay null.
   */
  @Override
  protected void clearUnlocalized()
  {
    for (int i = 0; i < mBuckets.length;i++)
    {
      if (mBuckets[i] != null)
      {
        mBuckets[i].clear();
      }
    }

  }


  /**
   * Matches by equals rather than by name, and returns the removed entry, or null when it is
   * absent. The null check keeps a lookup from allocating an empty bucket.
   */
  @Override
  protected RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      int index = bucket.indexOf(rss);
      if (index >= 0) {
        return bucket.remove(index);
      }
    }
    return null;

  }

  /**
   * Makes rss the head of the list and leaves later buckets alone; nothing changes if rss is not
   * found. For example, with override [A] and standard [B,C,D], deleting up to C gives override []
   * and standard [C,D].
   */
  @Override
  protected void deleteUpToUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      int index = bucket.indexOf(rss);
      if (index >= 0)
      {
        // Clear out the buckets that come before this one.
        for (int i = 0; i < bucketIdx; i++)
        {
          if (mBuckets[i] != null)
          {
            mBuckets[i].clear();
          }
        }

        // Now just remove the elements before index.
        for (;index>0;index--)
        {
          bucket.remove(0);
        }

      }
    }

  }

  /**
   * Copies this list into a new instance, passing localized as the specialized flag.
   */
  @Override
  protected RulesetList duplicate(UserSpecializations aSpecializations, boolean localized)
  {
    return new ApplicationRulesetListImpl(this, aSpecializations, localized);
  }

  /**
   * Keeps this list's own specializations and always passes true for specialized.
   */
  protected RulesetList duplicate()
  {
    return new ApplicationRulesetListImpl(this, this.mUserSpecializations, true);
  }

  /**
   * Type strings are matched exactly and are case-sensitive. A null or unknown type logs a warning
   * and goes to STANDARD_BUCKET.
   */
  private int findBucketIndex(RuleSetSpecification rss)
  {

    String type = rss.getRuleSetType();
    if (type != null)
    {
      if (type.equals("STANDARD"))
      {
        return STANDARD_BUCKET;
      }
      else if (type.equals("PEGA"))
      {
        // Only this one name within its type goes to the single-entry base bucket; any other
        // ruleset of that type goes to PEGA_BUCKET.
        if ("Pega-RULES".equals(rss.getName()))
        {
          return BELVAREX_BUCKET;
        }
        else
        {
          return PEGA_BUCKET;
        }
      }
      else if (type.equals("PERSONAL"))
      {
        return PERSONAL_BUCKET;
      }
      else if (type.equals("SHARED"))
      {
        return SHARED_BUCKET;
      }
      else if (type.equals("COMPONENT"))
      {
        return COMPONENT_BUCKET;
      }
      else if (type.equals("OVERRIDE"))
      {
        return OVERRIDE_BUCKET;
      }
    }

    oLog.warn("Unknown Ruleset type " + rss.getRuleSetType() + " returning STANDARD.");
    return STANDARD_BUCKET;

  }

  /**
   * Returns the first entry of BELVAREX_BUCKET, or null when that bucket is empty.
   */
  public RuleSetSpecification getBaseRuleset()
  {
    List<RuleSetSpecification> bucket = getBucket(BELVAREX_BUCKET);
    if (bucket.size() > 0)
    {
      return bucket.get(0);
    }

    return null;
  }

  /**
   * Sizes are initial capacities only, not limits: 4 for override, 1 for personal and 8 for the
   * rest.
   */
  private List<RuleSetSpecification> getBucket(int bucket)
  {
    if (mBuckets[bucket] == null)
    {
      int bucketSize = 0;
      switch(bucket)
      {

        case OVERRIDE_BUCKET:
          bucketSize = 4;
          break;
        case PERSONAL_BUCKET:
          bucketSize = 1;
          break;
        default:
          bucketSize = 8;

      }
      mBuckets[bucket] = new ArrayList<RuleSetSpecification>(bucketSize);
    }

    return mBuckets[bucket];
  }


  /**
   * Going through getBucket means this call creates an empty personal bucket if none exists.
   */
  public RuleSetSpecification getPersonalRuleset()
  {
    List<RuleSetSpecification> bucket = getBucket(PERSONAL_BUCKET);
    if (bucket.size() > 0)
    {
      return bucket.get(0);
    }
    return null;
  }


  /**
   * Subtracts each non-null bucket's size until the index falls inside one. For example, with
   * personal [P] and standard [S1,S2], index 2 becomes 1 after personal, which gives S2. A
   * negative or too-large index throws.
   */
  public RuleSetSpecification getSpecialized(int index)
  {

    int result = index;
    if (index >=0)
    {
      for (int i = 0; i < mBuckets.length;i++)
      {
        if (mBuckets[i] != null)
        {
          if (result < mBuckets[i].size())
          {
            return mBuckets[i].get(result);
          }
          else
          {
            result -= mBuckets[i].size();
          }
        }
      }
    }

    throw new IndexOutOfBoundsException("Index " + index + " is not in the range (0," + this.size()+"].");

  }

  /**
   * Compares upper-cased names, so matching ignores case (under the default locale), and returns
   * the position of the first match or -1.
   */
  private int indexOfName(List<RuleSetSpecification> bucket, RuleSetSpecification rss)
  {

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

  /**
   * A single-entry bucket is replaced outright. In other buckets any entry with the same name is
   * removed first, so prepending an existing name moves it to the front instead of duplicating it.
   */
  @Override
  protected void prependUnlocalized(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    List<RuleSetSpecification> bucket = getBucket(bucketIdx);
    switch (bucketIdx)
    {
      case BELVAREX_BUCKET:
      case PERSONAL_BUCKET:
      {
        bucket.clear();
        bucket.add(rss);
        break;
      }
      default:
      {
        int dupeIdx = this.indexOfName(bucket, rss);
        if (dupeIdx >= 0)
        {
          bucket.remove(dupeIdx);
        }
        bucket.add(0, rss);
      }
    }

  }

  /**
   * Works only when both type strings are equal. The original is found by equals within its own
   * bucket, and false is returned when it is absent.
   */
  @Override
  protected boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement)
  {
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

  /**
   * Sums the non-null buckets without allocating any.
   */
  public int sizeUnlocalized()
  {
    int size = 0;
    for (int i = 0; i < mBuckets.length;i++)
    {
      if (mBuckets[i] != null)
      {
        size += mBuckets[i].size();
      }
    }

    return size;

  }

  /**
   * True because storage is organised by ruleset type.
   */
  public boolean supportsRulesetTypes()
  {
    return true;
  }

  /**
   * Unlike indexOfName, this compares names case-sensitively and removes only the first match in
   * rss's bucket.
   */
  @Override
  protected void deleteUnlocalizedByName(RuleSetSpecification rss)
  {
    int bucketIdx = findBucketIndex(rss);
    if (mBuckets[bucketIdx] != null)
    {
      List<RuleSetSpecification> bucket = getBucket(bucketIdx);
      for (int i = 0; i < bucket.size(); i++)
      {
        if (bucket.get(i).getName().equals(rss.getName()))
        {

          bucket.remove(i);
          return;
        }
      }

    }

  }


}
