package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.HashtableOfIntValues;
import com.lanritec.belvarex.util.collections.StringPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a list of rulesets, with a particular locale. The rulesets are
 * maintained in two different lists. The first, {@link #mUnlocalizedList
 * mUnlocalizedList}, maintains the rulesets as they are provided by the client.
 * The second, {@link #mLocalizedList mLocalizedList}, extends the rulesets in
 * the first list to include localized variants, each placed before the ruleset
 * it is derived from; e.g., for an input ruleset named {@code
 * GeneralParty*--*99}, and the locale set to {@code en_US}, the resulting
 * internationalized ruleset list would look like:
 * <pre>
 * GeneralParty_en_US*--*99
 * GeneralParty_en*--*99
 * GeneralParty*--*99
 * </pre>
 * Only those localized rulesets whose names are present in the database as
 * Ruleset instances are included. Internationalized rulesets are always
 * treated as having the same major/minor/revision values as the base ruleset
 * the internationalized version is derived from.
 *
 */

public class RulesetList implements Comparator
{
  /**
   *  Indicates the copyright status of the class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   *  Indicates the version of the class.
   */
  public static final String VERSION = ModuleVersion.register("$Id: RulesetList.java,v 1.61 2006/04/26 21:10:17 jdoe Exp $");


  /**
   * Log4J category with which to log messages.
   */
  private static final LogHelper oLog = new LogHelper(((RulesetList.rulesetListClass == null) ? (RulesetList.rulesetListClass = loadClass("com.lanritec.belvarex.util.RulesetList")) : RulesetList.rulesetListClass));

/**
 * The list of rulesets as provided by the client, before internationalization.
 */
  private List mUnlocalizedList;


/**
 * The list of rulesets after internationalization. If internationalization is
 * turned off, this holds the same rulesets as the unlocalized list.
 */
  private List mLocalizedList;


/**
 * This RulesetList's locale, used to derive the names of localized rulesets.
 */
  private BasicLocale mLocale = null;


/**
 * Indicates whether localization is enabled. If true, localized variants of
 * the rulesets are added to the localized list.
 */
  private boolean mPerformLocalization = true;


/**
 * Indicates that this object is read-only. If a call that modifies the state
 * of this object is performed, a ReadOnlyException is thrown.
 */
  private boolean mReadOnly = false;


/**
 * Cached value of this RulesetList in localized, string-based form in the 
 * case that we will include a personal ruleset. Null indicates we need to 
 * create it.
 */
  private String mRepLocalizedPersonal = null;


/**
 * Cached value of this RulesetList in localized, string-based form in the 
 * case that we will exclude a personal ruleset. Null indicates we need to 
 * create it.
 */
  private String mRepLocalizedNoPersonal = null;


/**
  * Cached value of this RulesetList in unlocalized, string-based form in the 
  * case that we will include a personal ruleset. Null indicates we need to 
  * create it.
  */
  private String mRepUnLocalizedPersonal = null;


/**
  * Cached value of this RulesetList in unlocalized, string-based form in the 
  * case that we will exclude a personal ruleset. Null indicates we need to 
  * create it.
  */
  private String mRepUnLocalizedNoPersonal = null;


/**
 * Shared empty list returned when no localized variants apply.
 */
  private ArrayList oEmptyList = new ArrayList(0);


/**
 * As an optimization, caches calls to 
 * {@link #isRulesetInLocalizedList(RuleSetSpecification)}. The cache is keyed
 * off the RuleSetSpecification, the value is a Boolean indicating whether the
 * Ruleset is contained in this list or not.
 */
  private HashMap mRulesetInListCache = new HashMap();


/**
 * As an optimization, caches whether or not one RuleSetSpecification is
 * considered to be less than, equal to, or greater than another one. The first
 * level of caching is keyed off the first object; the value is a
 * {@link com.lanritec.belvarex.util.collections.HashtableOfIntValues
 * HashtableOfIntValues}, which in turn is keyed off the second object, and
 * contains the value: negative, 0, or positive, for the result of comparing
 * object 1 to object 2. RuleSetSpecifications are used to key both levels of
 * this cache.
 */
  private HashMap mRulesetCompareCache = new HashMap();

/**
 * Cache of read-only RulesetList instances without personal rulesets, keyed
 * by locale and ruleset list <code>String</code>.
 */
  private static final Hashtable gCache = new Hashtable();
  static Class rulesetListClass;
  static
  {
    initSelf();
  }
  public static final void initSelf()
  {
    // The class is loaded lazily into rulesetListClass, and the static shutdown method is looked
    // up on it.
    Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(rulesetListClass == null ? (rulesetListClass = loadClass("com.lanritec.belvarex.util.RulesetList")) : rulesetListClass, "shutdown");
    // Once registered, shutdown runs through the registry and empties the global cache of
    // read-only lists.
    ShutdownHandlerRegistry.register(shutdownMethod, null, "initSelf");
  }

  public static final void shutdown()
  {
    // Clearing gCache only stops future lookups from reusing old instances. Callers that already
    // hold one can keep using it.
    gCache.clear();
  }

/**
 * Creates a RulesetList object with no lists and no locale.
 */
  private RulesetList()
  {
    // Both lists stay null, so only code that assigns the lists can use an instance created here.
    mUnlocalizedList = null;
    mLocalizedList = null;
    mLocale = null;

    } // RulesetList()



/**
 * Creates an empty RulesetList object.
 *
 * @param aLocale
 *               A String identifying the locale to use. Locales should be of
 *               the form <code>Xx</code>; <code>Xx_YY</code>, or
 *               <code>Xx_YY_ZZZ</code> for, respectively, a two-character
 *               language code, a two-character country code, or a three-
 *               character variant code; specifying an invalid format for the
 *               locale will cause an InvalidLocaleException to be thrown.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 *               Thrown if the new locale does not fit the locale naming
 *               conventions of Java (see {@link com.lanritec.belvarex.util.BasicLocale BasicLocale}
 *               for details).
 */
  public RulesetList(String aLocale) throws InvalidLocaleException
  {
    mUnlocalizedList = new ArrayList(32);
    mLocalizedList = new ArrayList(32);
    mLocale = BasicLocale.createLocale(aLocale);

    } // RulesetList(String)



/**
 * Creates an empty RulesetList object.
 *
 * @param aLocale A BasicLocale object 
 */
  public RulesetList(BasicLocale aLocale)
  {
    mLocale = aLocale;
    mUnlocalizedList = new ArrayList(32);
    mLocalizedList = new ArrayList(32);

    } // RulesetList(BasicLocale)


/**
 * Creates a RulesetList object based on a List of RuleSetSpecification
 * objects corresponding to the client's specified rulesets. Localization is
 * enabled. The locale must be specified in the format <code>Xx</code>,
 * <code>Xx_YY</code>, or <code>Xx_YY_ZZZ</code> for, respectively, a
 * two-character language code, a two-character country code, and a
 * three-character variant code. Calling this constructor is identical to
 * calling {@link #RulesetList(List, String, boolean)
 * RulesetList(List, String, boolean)}, passing true for the localization
 * enabled value.
 *
 * @param aRulesetList
 *               The list of rulesets provided by the client.
 * @param aLocale
 *               A String identifying the locale of the rulesets.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 *               Thrown if the specified locale does not fit the locale naming
 *               conventions of Java (see {@link com.lanritec.belvarex.util.BasicLocale BasicLocale}
 *               for details).
 */
  public RulesetList(List aRulesetList, String aLocale) throws InvalidLocaleException
  {
    this(aRulesetList, aLocale, true);

    } // RulesetList(List, String)



/**
 * Creates a RulesetList object based on a List of RuleSetSpecification
 * objects corresponding to the client's specified rulesets. The rulesets list
 * will be internationalized upon creation if the localization-enabled boolean
 * is set to true. This value can be modified later via a call to
 * {@link #performLocalization(boolean)
 * performLocalization(boolean)}. The locale must be specified in the format
 * <code>Xx</code>, <code>Xx_YY</code>, or <code>Xx_YY_ZZZ</code> for,
 * respectively, a two-character language code, a two-character country code,
 * and a three-character variant code.
 *
 * @param aRulesetList
 *               The list of rulesets provided by the client.
 * @param aLocale
 *               A String identifying the locale of the rulesets.
 * @param aLocalize
 *               If true, causes this list to maintain an internationalized
 *               form of the provided rulesets; if false, only the provided
 *               rulesets are maintained (no localized rulesets are
 *               generated from them).
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 *               Thrown if the specified locale does not fit the locale naming
 *               conventions of Java (see {@link com.lanritec.belvarex.util.BasicLocale BasicLocale} for details).
 */
  public RulesetList(List aRulesetList, String aLocale, boolean aLocalize) throws InvalidLocaleException
  {
    mPerformLocalization = aLocalize;
    mLocale = BasicLocale.createLocale(aLocale);
    // The caller's list is copied, so later changes the caller makes to aRulesetList do not reach
    // this object.
    mUnlocalizedList = new ArrayList(aRulesetList);
    // Capacity assumes up to three localized variants per ruleset. Each entry then takes at most
    // four slots, of which three are reserved here.
    mLocalizedList = new ArrayList(aRulesetList.size() * 3);
    updateLocalizedList();

    } // RulesetList(List,String,boolean)


/**
 * Creates a RulesetList object from the unlocalized rulesets of another
 * RulesetList, internationalized for the given locale. If the resulting
 * locale is identical to aRulesetList's locale, then the resulting RulesetList
 * object will inherit that list's cached String values so as to avoid
 * recalculation during related calls to toStringXXX() methods.
 *
 * @param aRulesetList
 *               The RulesetList to copy the rulesets from.
 * @param aLocale
 *               A String identifying the locale of the rulesets. If null, the
 *               locale of aRulesetList is used.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 *               Thrown if the specified locale is not <code>null</code> and
 *               does not fit the locale naming conventions of Java (see {@link com.lanritec.belvarex.util.BasicLocale BasicLocale}
 *               for details).
 */
  public RulesetList(RulesetList aRulesetList, String aLocale) throws InvalidLocaleException
  {
    if (aLocale == null)
    {
      mLocale = aRulesetList.mLocale;
    }
    else
    {
      mLocale = BasicLocale.createLocale(aLocale);
    }

    // The unlocalized list is copied, so later changes to either RulesetList do not affect the
    // other's list. The specification objects themselves are shared.
    mUnlocalizedList = new ArrayList(aRulesetList.mUnlocalizedList);
    mLocalizedList = new ArrayList(mUnlocalizedList.size() * 3);
    updateLocalizedList();

    // The cached strings are shared only when the locales match. The unlocalized rulesets are
    // copied as they are, so the strings describe the same content. They are copied after
    // updateLocalizedList, which does not clear them.
    if (mLocale.equals(aRulesetList.mLocale)) // same locale, so use cached values of aRulesetList
    {
      mRepLocalizedPersonal = aRulesetList.mRepLocalizedPersonal;
      mRepLocalizedNoPersonal = aRulesetList.mRepLocalizedNoPersonal;
      mRepUnLocalizedPersonal = aRulesetList.mRepUnLocalizedPersonal;
      mRepUnLocalizedNoPersonal = aRulesetList.mRepUnLocalizedNoPersonal;
    }

    } // RulesetList(RulesetList, String)



/**
 * Creates a new {@code RulesetList} from values provided in a {@code Map},
 * such as one produced by {@link #passivateData()}.
 * @param aContext contained the object state data.
 */
  @SuppressWarnings("unchecked")
  public RulesetList(Map aContext)
  {
    String theRS = null;
    // restore object state
    String theLcl = (String)aContext.get("mLocal_Language");
    String theCty = (String)aContext.get("mLocal_Country");
    String theVar = (String)aContext.get("mLocal_Variant");
    try
    {
      mLocale = BasicLocale.createLocale(theLcl, theCty, theVar);
    }
    catch (InvalidLocaleException e)
    {
      // A failed locale rebuild is only logged and leaves mLocale null. Later calls that need the
      // locale will fail.
      oLog.error("Problem recreating BasicLocale for " + theLcl + '_' + theCty + '_' + theVar, e);
    }
    // Unboxing the Boolean throws NullPointerException if the map lacks this key. The map is
    // expected to come from passivateData.
    mPerformLocalization = (Boolean)aContext.get("mPerformLocalization");
    mReadOnly = (Boolean)aContext.get("mReadOnly");
    mRepLocalizedPersonal = (String)aContext.get("mRepLocalizedPersonal");
    mRepLocalizedNoPersonal = (String)aContext.get("mRepLocalizedNoPersonal");
    mRepUnLocalizedPersonal = (String)aContext.get("mRepUnLocalizedPersonal");
    mRepUnLocalizedNoPersonal = (String)aContext.get("mRepUnLocalizedNoPersonal");
    // Both lists are restored exactly as passivated instead of being regenerated. This keeps the
    // result independent of which ruleset names exist in the database now.
    List aList = (List)aContext.get("mUnlocalizedList");

    List theList = new ArrayList(aList.size());
    for (Iterator itr = aList.iterator(); itr.hasNext();)
    {
      theRS = (String)itr.next();
      try
      {
        RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance(theRS);
        theList.add(rs);
      }
      catch (BadRulesetException e)
      {
        // An entry that cannot be parsed is logged and skipped, so the restored list can be
        // shorter than the passivated one.
        oLog.error("Problem restoring ruleset specification: "+theRS, e);
      }
    }
    mUnlocalizedList = theList;
    aList = (List)aContext.get("mLocalizedList");
    theList = new ArrayList(aList.size());
    for (Iterator itr = aList.iterator(); itr.hasNext();)
    {
      theRS = (String)itr.next();
      try
      {
        RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance(theRS);
        theList.add(rs);
      }
      catch (BadRulesetException e)
      {
        oLog.error("Problem restoring ruleset specification: "+theRS, e);
      }
    }
    mLocalizedList = theList;
  }


/**
 * Clears cached data. Should be called any time the lists change.
 */
  private void clearCaches()
  {
    // Only the membership and comparison caches are cleared here. The string caches are reset by
    // checkReadOnlyAccess(true).
    mRulesetInListCache.clear();
    mRulesetCompareCache.clear();

    } // clearCaches()



/**
 * Returns a read-only RulesetList instance matching the RuleSets specified by
 * <pre>aRulesetList</pre> and <pre>aLocale</pre>. The method checks against a
 * cache of pre-existing RulesetList instances, and returns one if possible;
 * otherwise it creates a new RulesetList instance, caches it if it contains
 * no personal ruleset, and returns it. Internationalization is performed.
 *
 * @param aRulesetList A <code>List</code> of RuleSetSpecificationImpl entries
 * that comprise the list.
 * @param aLocale The locale to construct this ruleset list for. See
 * {@link BasicLocale BasicLocale} for a more complete description of locales.
 * @return The read-only object which internationalizes the input List using
 * aLocale.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 * Thrown if aLocale doesn't adhere to the format specified in the above
 * parameter description.
 */
  public static RulesetList getReadOnlyList(List aRulesetList, String aLocale) throws InvalidLocaleException
  {
    return getReadOnlyList(aRulesetList, aLocale, true);
  }


/**
 * Returns a read-only RulesetList instance matching the RuleSets specified by
 * <pre>aRulesetList</pre> and <pre>aLocale</pre>. The method checks against a
 * cache of pre-existing RulesetList instances, and returns one if possible;
 * otherwise it creates a new RulesetList instance, caches it if it contains
 * no personal ruleset, and returns it. Internationalization is optional.
 *
 * @param aRulesetList A <code>List</code> of RuleSetSpecificationImpl entries
 * that comprise the list.
 * @param aLocale The locale to construct this ruleset list for. See
 * {@link BasicLocale BasicLocale} for a more complete description of locales.
 * @param aLocalize If <code>true</code>, then perform internationalization on
 * this list; if <code>false</code>, then internationalization is not
 * performed.
 * @return The read-only object for the input List and aLocale.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 * Thrown if aLocale doesn't adhere to the format specified in the above
 * parameter description.
 */
  public static RulesetList getReadOnlyList(List aRulesetList, String aLocale, boolean aLocalize) throws InvalidLocaleException
  {
    BasicLocale theLocale = BasicLocale.createLocale(aLocale);
    StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
    // Passing true includes personal rulesets in the string form. The return value tells whether
    // one was present, and that decides whether the result is pooled and cached.
    boolean hasPersonal = toStringRep(theRepBuf, aRulesetList, true);
    String theRep;
    // Only lists without a personal ruleset go into the shared string pool and the global cache.
    // Lists with a personal ruleset get a private String and are built fresh on each call.
    if (!hasPersonal)
    {
      theRep = StringPool.add(theRepBuf);
    }
    else
    {
      theRep = theRepBuf.substring(0, theRepBuf.length());
    }

    StringBufferFactory.release(theRepBuf);

    StringBuffer sb = StringBufferFactory.acquire(theRep.length() + 32);
    // The key is locale=rep, and "UL=" is inserted when localization is off. This keeps a
    // localized list and an unlocalized list of the same rulesets from sharing a cache entry. For
    // example, en_US=[A|B|] and en_US=UL=[A|B|].
    sb.append(theLocale.toString()).append("=").append(aLocalize ? "" : "UL=").append(theRep);
    String theKey = sb.substring(0, sb.length());
    StringBufferFactory.release(sb);
    RulesetList theList = (RulesetList)gCache.get(theKey);
    
    if (theList == null)
    {
       theList = new RulesetList(aRulesetList, aLocale, aLocalize);
       // Instances handed out here can be shared through gCache, so they are marked read-only and
       // every mutator will throw on them.
       theList.mReadOnly = true;
       if (hasPersonal)
       {
         // Only the variant that includes personal rulesets is known here, so the variant without
         // them is left null and computed on demand.
         theList.mRepUnLocalizedPersonal = theRep;
       }
       else
       {     
         // When no personal ruleset is present, the representations with and without personal
         // rulesets are the same string, so both caches are primed with it.
         theList.mRepUnLocalizedPersonal = theRep;
         theList.mRepUnLocalizedNoPersonal = theRep;
         gCache.put(theKey, theList);
       }
    }

    return theList;
  }


/**
 * Returns a read-only RulesetList instance matching the unlocalized RuleSets
 * of <pre>aRulesetList</pre> and <pre>aLocale</pre>. The method checks against
 * a cache of pre-existing RulesetList instances, and returns one if possible;
 * otherwise it creates a new RulesetList instance, caches it if it contains
 * no personal ruleset, and returns it. Internationalization is performed.
 *
 * @param aRulesetList The RulesetList whose unlocalized rulesets comprise the
 * list.
 * @param aLocale The locale to construct this ruleset list for. See
 * {@link BasicLocale BasicLocale} for a more complete description of locales.
 * @return The read-only object which internationalizes the rulesets using
 * aLocale.
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 * Thrown if aLocale doesn't adhere to the format specified in the above
 * parameter description.
 */
  public static RulesetList getReadOnlyList(RulesetList aRulesetList, String aLocale) throws InvalidLocaleException
  {
    BasicLocale theLocale = BasicLocale.createLocale(aLocale);
    StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
    boolean hasPersonal = toStringRep(theRepBuf, aRulesetList.mUnlocalizedList, true);
    String theRep;
    if (!hasPersonal)
    {
      theRep = StringPool.add(theRepBuf);
    }
    else
    {
      theRep = theRepBuf.substring(0, theRepBuf.length());
    }

    StringBufferFactory.release(theRepBuf);

    StringBuffer sb = StringBufferFactory.acquire(theRep.length() + 32);
    // This key has no "UL=" marker because this overload always localizes. It matches the key that
    // the List overload builds with aLocalize set to true.
    sb.append(theLocale.toString()).append("=").append(theRep);
    String theKey = StringPool.add(sb);
    StringBufferFactory.release(sb);
    RulesetList theList = (RulesetList)gCache.get(theKey);

    if (theList == null)
    {
       // This builds from the source's unlocalized rulesets, so any localized entries the source
       // holds are regenerated for aLocale.
       theList = new RulesetList(aRulesetList.mUnlocalizedList, aLocale, true);
       theList.mReadOnly = true;

       if (hasPersonal)
       {
         theList.mRepUnLocalizedPersonal = theRep;
       }
       else
       {     
         theList.mRepUnLocalizedPersonal = theRep;
         theList.mRepUnLocalizedNoPersonal = theRep;
         gCache.put(theKey, theList);
       }
    }

    return theList;
  }


/**
 * Returns a read-only RulesetList built from the unlocalized rulesets of
 * aRulesetList in its locale, optionally with a personal ruleset put first
 * and the base ruleset appended if missing.
 */
   public static RulesetList getReadOnlyList(RulesetList aRulesetList, RuleSetSpecificationImpl aPersonalRuleset, boolean addBaseRuleset) throws InvalidLocaleException
   {
      List baseList = aRulesetList.mUnlocalizedList;
      if (aPersonalRuleset != null)
      {
         // The list is cloned before the personal ruleset is inserted, so the source RulesetList's
         // own list is not changed. This assumes the source list is an ArrayList.
         baseList = (List)((ArrayList)baseList).clone();
         baseList.add(0, aPersonalRuleset);
      }

      if (addBaseRuleset)
      {
         boolean haveBaseRuleset = false;
         for (Iterator rulesetIter = baseList.iterator(); rulesetIter.hasNext(); )
         {
            RuleSetSpecificationImpl spec = (RuleSetSpecificationImpl)rulesetIter.next();

            if (spec.getName().equals("Pega-RULES"))
            {
               haveBaseRuleset = true;
               break;
            }
         }
   
         if (! haveBaseRuleset)
         {
            try
            {
               baseList = new ArrayList(baseList);
               baseList.add(RuleSetSpecificationImpl.getInstance("Pega-RULES"));
            }
            catch (BadRulesetException ex)
            {
               // "Pega-RULES" is a constant name, so a BadRulesetException here means the parser
               // rejects a name that is expected to be valid. It is turned into an Error rather
               // than a checked exception.
               throw new Error("Logic error--cannot create ruleset from base ruleset name!");
            }
         }
      }

      // The result always uses the source list's locale and always localizes. If a personal
      // ruleset was added, the result is not placed in gCache.
      RulesetList theList = RulesetList.getReadOnlyList(baseList, aRulesetList.mLocale.toString(), true);
      return theList;
   }


/**
 * Returns true if this RulesetList is read-only.
 *
 * @return true if this RulesetList is read-only.
 */
  public boolean isReadOnly()
  {
    return mReadOnly;
  }


/**
 * Sets the locale to use for performing localization and regenerates the
 * localized list. See {@link com.lanritec.belvarex.util.BasicLocale BasicLocale}
 * for details of a locale.
 *
 * @param aLocale
 * 		The locale of this RulesetList, in one of three formats:
 *
 * 		    <ul>
 * 		        <li><code>Xx</code>: a two-character language code, such as
 * 		        <code>en</code>. Localized rulesets are named
 * 		        [base ruleset name]_[language code].</li>
 * 		        <li><code>Xx_YY</code>: a language code and a two-character
 * 		        country code, such as <code>en_US</code>. Localized rulesets
 * 		        are named [base ruleset name]_[language code]_[country code],
 * 		        then [base ruleset name]_[language code].</li>
 * 		        <li><code>Xx_YY_ZZZ</code>: a language code, a country code
 * 		        and a three-character variant. Localized rulesets are named
 * 		        [base ruleset name]_[full locale], then [base ruleset
 * 		        name]_[language code]_[country code], then [base ruleset
 * 		        name]_[language code].</li>
 * 		    </ul>
 * @throws com.lanritec.belvarex.pub.context.InvalidLocaleException
 * 		Thrown if the new locale does not fit the locale naming conventions of
 * 		Java (see {@link com.lanritec.belvarex.util.BasicLocale BasicLocale} for details).
 */
  public void setLocale(String aLocale) throws InvalidLocaleException
  {
    checkReadOnlyAccess(true);
    // If the locale is invalid, the exception is thrown before anything else changes. The cached
    // strings have already been reset by the access check.
    mLocale = BasicLocale.createLocale(aLocale);
    updateLocalizedList();
    clearCaches();

    } // setLocale(String)


/**
 * Gets the current locale used for performing localization. See {@link com.lanritec.belvarex.util.BasicLocale BasicLocale} for details of a locale.
 *
 * @return The string form of the locale of this RulesetList, in one of the
 * 		formats <code>Xx</code>, <code>Xx_YY</code> or <code>Xx_YY_ZZZ</code>.
 */
  public String getLocale()
  {
    return mLocale.toString();
  }


/**
 *
 * Sets whether or not the localization features of this object are used.
 * The localized list is not regenerated by this call.
 *
 * @param aEnable
 *                Value indicating whether localization should be used.
 */
  public void performLocalization(boolean aEnable)
  {
    // Only the flag changes; the localized list is left as it is. It is regenerated with the new
    // setting on the next change that calls updateLocalizedList.
    checkReadOnlyAccess(false);

    mPerformLocalization = aEnable;

    } // performLocalization(boolean)


/**
 *
 * Indicates whether or not the localization features of this object are used.
 *
 * @return boolean value indicating whether localization is currently in use.
 */
  public boolean isLocalizationEnabled()
  {
    return mPerformLocalization;
  }


/**
 * Returns a copy of the current RulesetList contents. The copy made of the
 * list is a shallow copy; i.e., the Objects contained in the new list object
 * are references to the exact same objects in the contained list instance.
 * Internationalized rulesets in the list are copied as well.
 *
 * @return The object's copy of itself.
 */
  public RulesetList copy()
  {
    return copy(false);

    } // copy()


/**
 * Returns a shallow copy of the current RulesetList contents, with the same
 * locale. If aDoFull is set to true, the entries are copied one by one into
 * new lists; otherwise the lists are cloned. Either way the copy holds the
 * same rulesets in the same sequence, including internationalized ones. The
 * localization and read-only settings are not copied.
 *
 * @param aDoFull If set to true, then copy the entries one by one; if false,
 * clone the lists.
 *
 * @return The object's copy of itself.
 */
  public RulesetList copy(boolean aDoFull)
  {
    RulesetList rslCopy = null;

    // The copy is built through the BasicLocale constructor, so it starts with localization
    // enabled and not read-only whatever this list's settings are.
    rslCopy = new RulesetList(mLocale);

    if (aDoFull)
    {
       for (Iterator iterEntries = mUnlocalizedList.iterator(); iterEntries.hasNext(); )
       {
         RuleSetSpecification rsCurrent = (RuleSetSpecification)iterEntries.next();
         rslCopy.mUnlocalizedList.add(rsCurrent);
       }

       for (Iterator iterEntries = mLocalizedList.iterator(); iterEntries.hasNext(); )
       {
         RuleSetSpecification rsCurrent = (RuleSetSpecification)iterEntries.next();
         rslCopy.mLocalizedList.add(rsCurrent);
       }
    }
    else
    {
      // clone assumes both lists are ArrayLists, which is how every constructor creates them.
      rslCopy.mUnlocalizedList = (List)((ArrayList)mUnlocalizedList).clone();
      rslCopy.mLocalizedList = (List)((ArrayList)mLocalizedList).clone();
    }

    return rslCopy;

  } // copy(boolean)


/**
 * Goes through the ruleset list and identifies the base ruleset. If the
 * base ruleset isn't in the list, it's added to the end of the list.
 */
  public void makeSureBaseRulesetIsIncluded()
  {

   // If the base ruleset is already present this returns before the access check, so a read-only
   // list does not throw in that case.
   for (Iterator rulesetIter = mUnlocalizedList.iterator(); rulesetIter.hasNext(); )
   {
      RuleSetSpecificationImpl spec = (RuleSetSpecificationImpl)rulesetIter.next();

      if (spec.getName().equals("Pega-RULES"))
      {
         return;
      }
   }

   checkReadOnlyAccess(true);

   try
   {
      // The base ruleset is added with no version and at the end of the list, so it has the lowest
      // precedence.
      mUnlocalizedList.add(RuleSetSpecificationImpl.getInstance("Pega-RULES"));
      updateLocalizedList();
      clearCaches();
   }
   catch (BadRulesetException ex)
   {
      throw new Error("Logic error--cannot create ruleset from base ruleset name!");
   }

} // makeSureBaseRulesetIsIncluded


/**
 * Goes through the ruleset list and identifies the base ruleset. If the
 * base ruleset isn't in the list, it's added to the end of the list.
 * 
 * @param aList
 *        List to modify
 *        
 * @return 
 *        true if the list was modified
 */
  public static boolean addBaseRulesetToList(List aList)
  {
     for (Iterator rulesetIter = aList.iterator(); rulesetIter.hasNext(); )
     {
        RuleSetSpecificationImpl spec = (RuleSetSpecificationImpl)rulesetIter.next();
  
        if (spec.getName().equals("Pega-RULES"))
        {
           return false;
        }
     }

     try
     {
        // The caller's list is modified in place. The return value tells whether the base ruleset
        // had to be added.
        aList.add(RuleSetSpecificationImpl.getInstance("Pega-RULES"));
        return true;
     }
     catch (BadRulesetException ex)
     {
        throw new Error("Logic error--cannot create ruleset from base ruleset name!");
     }

} // addBaseRulesetToList


/**
 * Determines if the specified RuleSet is in the current list.
 *
 * @param aRuleset The RuleSetSpecification to test.
 * @return boolean value indicating whether the RuleSetSpecification instance
 * is, or is contained within, this ruleset list.
 */
  public boolean isRulesetInList(RuleSetSpecification aRuleset)
  {
    return isRulesetInLocalizedList(aRuleset);

    } // isRulesetInList(RuleSetSpecification)


/**
 * Determines if the specified RuleSet is contained in the non-extended set of
 * rulesets in the ruleset list, without regard to any internationalization.
 * The RuleSetSpecification may be from an explicit instance, such as one
 * contained in the original ruleset list supplied by the client, or contain
 * a wildcard value in its version info.
 *
 * @param aRuleset The RuleSetSpecification to test.
 * @return boolean value indicating whether the RuleSetSpecification instance
 * is, or is contained within, this ruleset list.
 */
  public boolean isRulesetInUnlocalizedList(RuleSetSpecification aRuleset)
  {
    for (Iterator rulesetListIter = mUnlocalizedList.iterator(); rulesetListIter.hasNext(); )
    {
      RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)rulesetListIter.next();

      if (rulesetToTry.isRulesetIncluded(aRuleset))
      {
        return true;
      }
    }

    return false;

    } // isRulesetInUnlocalizedList(RuleSetSpecification)


/**
 * Determines if the specified RuleSet is contained in the extended set of
 * rulesets in the ruleset list, if localization features are enabled. The
 * RuleSetSpecification may be from an explicit instance, such as one
 * contained in the original ruleset list supplied by the client, or contain
 * a wildcard value in its version info.
 *
 * @param aRuleset The RuleSetSpecification to test.
 * @return boolean value indicating whether the RuleSetSpecification instance
 * is, or is contained within, this ruleset list.
 */
  public boolean isRulesetInLocalizedList(RuleSetSpecification aRuleset)
  {
    // Results are cached per argument. The cache is only valid while the localized list is
    // unchanged, which is why every mutator calls clearCaches.
    Boolean inList;
    synchronized (mRulesetInListCache)
    {
      inList = (Boolean)mRulesetInListCache.get(aRuleset);
    }
    if (inList != null)
    {
      return inList.booleanValue();
    }

    for (int idx = 0; idx < mLocalizedList.size(); idx++)
    {
      RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)mLocalizedList.get(idx);

      if (rulesetToTry.isRulesetIncluded(aRuleset))
      {
        inList = new Boolean(true);
        break;
      }
    }

    if (inList == null)
    {
      inList = new Boolean(false);
    }

    synchronized (mRulesetInListCache)
    {
      mRulesetInListCache.put(aRuleset, inList);
    }

    return inList.booleanValue();

    } // isRulesetInLocalizedList(RuleSetSpecification)


/**
 * Determines if a ruleset with the same name as that specified by aRulesetName
 * has already been registered with the ruleset list.
 *
 * @param aRulesetName The desired name of the ruleset.
 * @return boolean value indicating whether a ruleset with the same name exists in
 * this ruleset list.
 */
  public boolean isAnyRulesetVersionInList(String aRulesetName)
  {
    return isAnyRulesetVersionInLocalizedList(aRulesetName);

    } // isAnyRulesetVersionInList(String)


/**
 * Determines if a ruleset with the same name as that specified by aRulesetName
 * has already been registered with the ruleset list in the extended list of
 * rulesets.
 *
 * @param aRulesetName The desired name of the ruleset.
 * @return boolean value indicating whether a ruleset with the same name exists in
 * this ruleset list in the extended list of rulesets.
 */
  public boolean isAnyRulesetVersionInLocalizedList(String aRulesetName)
  {
    for (int idx = 0; idx < mLocalizedList.size(); idx++)
    {
      RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)mLocalizedList.get(idx);

      if (rulesetToTry.getName().equals(aRulesetName))
      {
        return true;
      }
    }

    return false;
  }


/**
 * Determines if a ruleset with the same name as that specified by aRulesetName
 * has already been registered with the ruleset list in the non-extended set of
 * rulesets.
 *
 * @param aRulesetName The desired name of the ruleset.
 * @return boolean value indicating whether a ruleset with the same name exists in
 * this ruleset list in the non-extended list of rulesets.
 */
  public boolean isAnyRulesetVersionInUnlocalizedList(String aRulesetName)
  {
     for (Iterator rulesetListIter = mUnlocalizedList.iterator(); rulesetListIter.hasNext(); )
     {
       RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)rulesetListIter.next();

       if (rulesetToTry.getName().equals(aRulesetName))
       {
         return true;
       }
     }

     return false;

  } /// isAnyRulesetVersionInUnlocalizedList(String)


/**
 * Compares the position of two rulesets in this object's localized ruleset
 * list. The ruleset nearer the top of the list is considered greater than
 * the other. The RuleSetSpecification instances being compared may be
 * explicit or contain wildcards.
 *
 * @param aRuleset1 The one ruleset to compare.
 * @param aRuleset2 The other ruleset to compare.
 *
 * @return 1 if aRuleset1 is matched earlier in the list than aRuleset2; -1
 * if aRuleset2 is matched earlier; the result of comparing the rulesets
 * themselves if both are matched by the same entry; and 0 if neither ruleset
 * is in the list.
 */
  public int compare(Object aRuleset1, Object aRuleset2)
  {
    return compareLocalized(aRuleset1, aRuleset2);

    } // compare(Object,Object)


/**
 * Compares the position of two rulesets in this object's non-extended, non-
 * internationalized ruleset list. The ruleset nearer the top of the list is
 * considered greater than the other.
 *
 * @param aRuleset1 The one ruleset to compare.
 * @param aRuleset2 The other ruleset to compare.
 *
 * @return 1 if aRuleset1 is matched earlier in the list than aRuleset2; -1
 * if aRuleset2 is matched earlier; the result of comparing the rulesets
 * themselves if both are matched by the same entry; and 0 if neither ruleset
 * is in the list.
 */
  public int compareUnlocalized(Object aRuleset1, Object aRuleset2)
  {
    RuleSetSpecificationImpl ruleset1 = (RuleSetSpecificationImpl)aRuleset1;
    RuleSetSpecificationImpl ruleset2 = (RuleSetSpecificationImpl)aRuleset2;

    Iterator iter = mUnlocalizedList.iterator();
    while (iter.hasNext())
    {
      RuleSetSpecificationImpl rulesetSpecification = (RuleSetSpecificationImpl)iter.next();

      // The same first-match rule as compareLocalized, but over the client's list only and without
      // caching.
      if (rulesetSpecification.isRulesetIncluded(ruleset1))
      {
        if (rulesetSpecification.isRulesetIncluded(ruleset2))
        {
          return ruleset1.compareTo(ruleset2);
        }

        return 1;
      }
      else if (rulesetSpecification.isRulesetIncluded(ruleset2))
      {
        return -1;
      }
    }

    return 0;

  } // compareUnlocalized(Object,Object)


/**
 * Compares the position of two rulesets in this object's internationalized
 * extended list of rulesets, if localization features are enabled.
 * The ruleset nearer the top of the list is considered greater than the
 * other. The RuleSetSpecification instances being compared may be
 * explicit or contain wildcards.
 *
 * @param aRuleset1 The one ruleset to compare.
 * @param aRuleset2 The other ruleset to compare.
 *
 * @return 1 if aRuleset1 is matched earlier in the list than aRuleset2; -1
 * if aRuleset2 is matched earlier; the result of comparing the rulesets
 * themselves if both are matched by the same entry; and 0 if neither ruleset
 * is in the list.
 */
  public int compareLocalized(Object aRuleset1, Object aRuleset2)
  {
    // The cache has two levels: the first argument maps to a table of second argument to result.
    // It is filled on every call, including calls that return 0.
    HashtableOfIntValues compareMap;
    synchronized (mRulesetCompareCache)
    {
      compareMap = (HashtableOfIntValues)mRulesetCompareCache.get(aRuleset1);
      if (compareMap != null)
      {
        int cachedValue = compareMap.get(aRuleset2);
        // Integer.MIN_VALUE is treated as "no cached entry". A real result is always 1, -1, 0 or the
        // value of compareTo, so this only works while compareTo never returns MIN_VALUE.
        if (cachedValue != Integer.MIN_VALUE)
        {
          return cachedValue;
        }
      }
      else
      {
        compareMap = new HashtableOfIntValues();
        // The inner table is registered before it is filled, so the put at the end of the method
        // lands in the cached map.
        mRulesetCompareCache.put(aRuleset1, compareMap);
      }
    }

    RuleSetSpecificationImpl ruleset1 = (RuleSetSpecificationImpl)aRuleset1;
    RuleSetSpecificationImpl ruleset2 = (RuleSetSpecificationImpl)aRuleset2;

    int result = 0;
    for (int idx = 0; idx < mLocalizedList.size(); idx++)
    {
      RuleSetSpecificationImpl rulesetSpecification = (RuleSetSpecificationImpl)mLocalizedList.get(idx);

      // The first entry that matches either ruleset decides the result. A ruleset matched higher
      // in the list compares as greater. When both are matched by the same entry, the rulesets'
      // own ordering breaks the tie.
      if (rulesetSpecification.isRulesetIncluded(ruleset1))
      {
        if (rulesetSpecification.isRulesetIncluded(ruleset2))
        {
          result =  ruleset1.compareTo(ruleset2);
        }
        else
        {
          result = 1;
        }

        break;
      }
      else if (rulesetSpecification.isRulesetIncluded(ruleset2))
      {
        result = -1;
        break;
      }
    }

    synchronized (mRulesetCompareCache)
    {
      compareMap.put(aRuleset2, result);
    }
    return result;

    } // compareLocalized(Object,Object)


/**
 * Generates a value for the contents of this RulesetList for use as a key for
 * comparison to another string generated by this method. Note that this value
 * cannot necessarily be converted back into a RulesetList.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form 'Xx_YY_ZZZ=[a|b|c|...]', where 'Xx_YY_ZZZ' is the
 * locale of the ruleset list, and the a, b, c, etc. entries represent the
 * RuleSetSpecification instances of the unlocalized list, using their
 * toString() forms, each followed by the pipe character.
 */
  public String getCacheKey()
  {
    // The key is locale, '=', then the unlocalized form with personal rulesets, for example
    // en_US=[A|B|]. It does not include the localization flag.
    String theKey = StringUtils.concat(0, mLocale.toString(), "=", toStringUnlocalized(true));

     return theKey;

  }


/**
 * Generates a value for the contents of this RulesetList. Note that this value
 * cannot necessarily be converted back into a RulesetList. This
 * method is identical to {@link #toStringLocalized(boolean) toStringLocalized(true)}.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character.
 */
  @Override
  public String toString()
  {
    return toStringLocalized(true);

    } // toString()


/**
 * Generates a value for the contents of this RulesetList. Note that this value
 * cannot necessarily be converted back into a RulesetList. This method is
 * identical to {@link #toStringLocalized(boolean) toStringLocalized(boolean)}.
 *
 * @param aIncludePersonal
 *                       True indicates to convert the personal RuleSetSpecification
 *                       to string value.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character.
 */
  public String toString(boolean aIncludePersonal)
  {
     return toStringLocalized(aIncludePersonal);

  } // toString(boolean)


/**
 * Generates a value for the contents of this RulesetList. Note that this value
 * cannot necessarily be converted back into a RulesetList.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character. This
 * method is identical to {@link #toStringUnlocalized(boolean)
 * toStringUnlocalized(true)}.
 */
  public String toStringUnlocalized()
  {
     return toStringUnlocalized(true);

  } // toStringUnlocalized()


/**
 * Generates a value for the contents of this RulesetList. Note that this value
 * cannot necessarily be converted back into a RulesetList. This
 * method is identical to {@link #toStringLocalized(boolean) toStringLocalized(true)}.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character.
 */
  public String toStringLocalized()
  {
    return toStringLocalized(true);

    } // toStringLocalized()


/**
 * Generates a value for the contents of the unlocalized list of this
 * RulesetList. Note that this value cannot necessarily be converted back into
 * a RulesetList. The result is cached until the list changes.
 *
 * @param aIncludePersonal
 *                       True indicates to convert the personal RuleSetSpecification
 *                       to string value.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character.
 */
  public String toStringUnlocalized(boolean aIncludePersonal)
  {
    // Each of the four representations has its own cached slot. checkReadOnlyAccess(true) resets
    // all of them when the list changes.
    if (aIncludePersonal)
    {
      if (mRepUnLocalizedPersonal != null)
      {
        return mRepUnLocalizedPersonal;
      }
    }
    else if (mRepUnLocalizedNoPersonal != null)
    {
      return mRepUnLocalizedNoPersonal;
    }

    StringBuffer theRepBuf = StringBufferFactory.acquire(256);
    boolean hasPersonal = toStringRep(theRepBuf, mUnlocalizedList, aIncludePersonal);
    String theRep;
    // The result is pooled only when it has no personal ruleset. Strings with a personal ruleset
    // stay private to this instance.
    if (!hasPersonal)
    {
      theRep = StringPool.add(theRepBuf);
    }
    else
    {
      theRep = theRepBuf.substring(0, theRepBuf.length());
    }

    StringBufferFactory.release(theRepBuf);
    
    if (aIncludePersonal)
    {
      mRepUnLocalizedPersonal = theRep;
    }
    else
    {
      mRepUnLocalizedNoPersonal = theRep;
    }

    return theRep;

  } // toStringUnlocalized(boolean)


/**
 * Generates a value for the contents of the localized list of this
 * RulesetList. Note that this value cannot necessarily be converted back into
 * a RulesetList. The result is cached until the list changes.
 *
 * @param aIncludePersonal
 *                       True indicates to convert the personal RuleSetSpecification
 *                       to string value.
 *
 * @return A String object generated from this object's contents. The return
 * value takes the form '[a|b|c|...]', where the a, b, c, etc. entries
 * represent the RuleSetSpecification instances of the contents of the list,
 * using their toString() forms, each followed by the pipe character.
 */
  public String toStringLocalized(boolean aIncludePersonal)
  {
    if (aIncludePersonal)
    {
      if (mRepLocalizedPersonal != null)
      {
        return mRepLocalizedPersonal;
      }
    }
    else if (mRepLocalizedNoPersonal != null)
    {
      return mRepLocalizedNoPersonal;
    }

    StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
    boolean hasPersonal = toStringRep(theRepBuf, mLocalizedList, aIncludePersonal);
    String theRep;
    if (!hasPersonal)
    {
      theRep = StringPool.add(theRepBuf);
    }
    else
    {
      theRep = theRepBuf.substring(0, theRepBuf.length());
    }

    StringBufferFactory.release(theRepBuf);
    
    if (aIncludePersonal)
    {
      mRepLocalizedPersonal = theRep;
    }
    else
    {
      mRepLocalizedNoPersonal = theRep;
    }

    return theRep;

  } // toStringLocalized(boolean)


/**
 * Writes the string form of a list of rulesets into aResult, in the form
 * '[a|b|c|...]', where each entry is the toString() form of a
 * RuleSetSpecificationImpl followed by the pipe character.
 *
 * @param aResult
 *              A StringBuffer to use to construct the representation in.
 * @param aList
 *              List to process.
 * @param aIncludePersonal
 *                       True indicates to convert the personal RuleSetSpecification
 *                       to string value.
 *
 * @return True if a personal ruleset was included in the representation
 */
  public static boolean toStringRep(StringBuffer aResult, List aList, boolean aIncludePersonal)
  {
    boolean hasPersonal = false;
    // The capacity hint assumes about 32 characters per entry plus 32 for the brackets. For 10
    // entries that is 352.
    int len = ((aList.size() * 32) + 32);
    // Setting the length to 1 and then to 0 empties a buffer that may hold leftover text from a
    // pooled StringBuffer before it is reused.
    aResult.setLength(1);
    aResult.setLength(0);
    aResult.ensureCapacity(len);
    aResult.append("[");
    for (int idx = 0; idx < aList.size(); idx++)
    {
      RuleSetSpecificationImpl temp = (RuleSetSpecificationImpl)aList.get(idx);
      // Personal entries are skipped unless aIncludePersonal is set. hasPersonal only becomes true
      // when a personal entry is actually written.
      boolean includeThis = !temp.isPersonal();
      if (aIncludePersonal && !includeThis)
      {
        includeThis = true;
        hasPersonal = true;
      }

      if (includeThis)
      {
        // Every entry, including the last, is followed by '|'. For A and B the result is [A|B|],
        // and an empty list gives [].
        aResult.append(temp.toString());
        aResult.append("|");
      }
    }

    aResult.append("]");
    return hasPersonal;

  } // toStringRep(StringBuffer, List, boolean)


/**
 * Adds a single RuleSetSpecification to the beginning of the ruleset list. The
 * new (non-extended) order will be aRuleSetSpec, mUnlocalizedList[0],
 * mUnlocalizedList[1]... and so on, even if it is already in the list. If, at
 * the time of insertion, internationalization is turned on, localized versions
 * of the entry are also added to the beginning of the extended list as well.
 *
 * @param aRuleSetSpec A single RuleSetSpecification instance to add to the beginning
 * of the ruleset list.
 */
  public void addToTop(RuleSetSpecification aRuleSetSpec)
  {
     checkReadOnlyAccess(true);
     // add original instance
     mUnlocalizedList.add(0, aRuleSetSpec);
     // add original instance to localized list
     mLocalizedList.add(0, aRuleSetSpec);
     
     if (mPerformLocalization)
     {
       // add internationalized forms to beginning of list
       mLocalizedList.addAll(0, internationalize(aRuleSetSpec));
     }

     clearCaches();

  } // addToTop(RuleSetSpecification)


/**
 *  Examines the string entries in aRuleList, and removes duplicate entries
 *  based on ruleset name; i.e. the same ruleset name with different version
 *  strings will be deemed to be a duplicate. The earliest entry for a name is
 *  kept and later ones are deleted from the list. Personal rulesets are not
 *  examined.
 *
 *  @param aRuleList      List of strings with rule set entries to remove duplicates.
 */
  private static void removeRuleSetDuplicates(List aRuleList)
  {
     if (aRuleList.size() > 1)
     {
       int listSize = aRuleList.size(); // how many ruleset enteries in the list.
       String rule;
       RuleSetSpecificationImpl rs;
       String rsName;

       // Go thru the list and remove duplicates of rulesets.
       for (int idx = listSize-1; idx > 0; idx--)
       {
           // The list is expected to hold only Strings. A null element fails at trim before the
           // null check can apply.
           rule = ((String) aRuleList.get(idx)).trim();
           // Entries containing '@' are personal rulesets and are never removed as duplicates.
           // Blank entries are also skipped.
           if ((rule != null) && (!rule.equals("")) && (rule.indexOf('@') == -1))
           {
               try
               {
                   rs = RuleSetSpecificationImpl.getInstance(rule);
                   rsName = rs.getName();

                   String currentRule = "";
                   for (int j=idx- 1; j >=0 ; j--)
                   {
                       try
                       {
                            currentRule = ((String) aRuleList.get(j)).trim();
                            // Blank earlier entries are skipped instead of being parsed.
                            if (!currentRule.trim().equals(""))
                            {
                                RuleSetSpecificationImpl currentRS = RuleSetSpecificationImpl.getInstance(currentRule);
                                if (rsName.equals(currentRS.getName()))
                                {
                                    // an earlier entry has the same name; drop this later one
                                    aRuleList.remove(idx);
                                    break;
                                }
                            }
                        }
                        catch (BadRulesetException e)
                        {
                           // An earlier entry that cannot be parsed is skipped, and the search for
                           // a same-name entry continues further up.
                           oLog.error("Ignoring RuleSet: "+currentRule+", format error");
                        }
                   } // for j
                }
                catch (BadRulesetException e)
                {
                  // A later entry that cannot be parsed is kept in the list as it is.
                  oLog.error("Ignoring RuleSet: "+rule+", format error");
                }
           }
       }
    }
  }


/**
 * Performs case-insensitive removal of all entries matching
 * the name and/or version specified in an RuleSetSpecification object. If any
 * entry was removed, the localized list is regenerated.
 *
 * @param aRuleSet A RuleSetSpecification to remove from the list.
 * @param aAnyVersion Indicates to compare just the ruleset names.
 */
  private void removeRuleSetDuplicates(RuleSetSpecification aRuleSet, boolean aAnyVersion)
  {
     // Checking access first also drops the cached strings, even when nothing turns out to match.
     checkReadOnlyAccess(true);
     String rs;

     if (aAnyVersion)
     {
        rs = aRuleSet.getName();
     }
     else
     {
        rs = aRuleSet.toString();
     }

     boolean modifiedList = false;

     // Go thru original list of rulesets checking for matches.
     for (Iterator iter = mUnlocalizedList.iterator(); iter.hasNext();)
     {
        String oneRS;
        RuleSetSpecificationImpl item = (RuleSetSpecificationImpl)iter.next();

        if (aAnyVersion)
        {
           oneRS = item.getName();
        }
        else
        {
           oneRS = item.toString();
        }

        // using toString() reconstructs keys using standard formatting;
        // this makes comparisons reliable.
        if (oneRS.equalsIgnoreCase(rs))
        {
           iter.remove();
           modifiedList = true;
        }
     }

     // The localized list is only regenerated when something was actually removed.
     if (modifiedList)
     {
        clearCaches();

        updateLocalizedList();
     }

  } // removeRuleSetDuplicates(RuleSetSpecification,boolean)


/**
 * See {@link #removeFromLocalized(int) removeFromLocalized(int)} for details.
 * @param aIdx
 *           The index of the element to be removed.
 * @return The removed RuleSetSpecification.
 */

  public RuleSetSpecification remove(int aIdx)
  {
    return removeFromLocalized(aIdx);

    } // remove(int)


/**
 * Removes the specified entry from the unlocalized list and regenerates the
 * localized list. Once this method returns, the internationalized rulesets
 * derived from the removed entry are no longer in the localized list.
 *
 * @param aIdx The index of the element to be removed.
 * @return The removed RuleSetSpecification.
 */
  public RuleSetSpecification removeFromUnlocalized(int aIdx)
  {
    checkReadOnlyAccess(true);

    // Out-of-range indexes throw from List.remove before the localized list is rebuilt.
    RuleSetSpecification rss = (RuleSetSpecification)mUnlocalizedList.remove(aIdx);
    updateLocalizedList();
    clearCaches();
    return rss;

    } // removeFromUnlocalized(int)


/**
 * Removes the entry at the given index of the localized list. If that entry is
 * also in the <i>unlocalized</i> list, it is removed from there and the
 * localized list is regenerated. If the entry resulted from an
 * internationalization, only the localized list is affected.
 *
 * @param aIdx	index of entry in Localized List to remove
 *
 * @return		the removed RuleSetSpecification
 */
  public RuleSetSpecification removeFromLocalized(int aIdx)
  {
     checkReadOnlyAccess(true);

     RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl)mLocalizedList.get(aIdx);
     int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);
     // An entry found in the unlocalized list is a client ruleset, so removing it there and
     // regenerating the localized list also removes its localized variants. Removing it from the
     // localized list alone would leave them behind.
     if (nUnlocIndex != -1) // direct removal; we need to have internationalization of current ruleset list
     {
     	mUnlocalizedList.remove(nUnlocIndex);
     	updateLocalizedList();
     }
     else // otherwise, just remove from the internationalized list
     {
     	// A localized-only entry is removed from the extended list only. The next regeneration of
     	// the localized list brings it back.
     	mLocalizedList.remove(aIdx);
     }

     clearCaches();

     return rssiTarget;

  } // removeFromLocalized(int)


/**
 * See {@link #replaceEntryLocalized(int, RuleSetSpecification) replaceEntryLocalized(int, RuleSetSpecification)} for details.
 *
 * @param aIndex
 *            Index of the element to be replaced.
 * @param aRuleSetEntry
 *            The RuleSetSpecification to be stored at the index.
 */
  public void replaceEntry(int aIndex, RuleSetSpecification aRuleSetEntry)
  {
     replaceEntryLocalized(aIndex, aRuleSetEntry);

  } // replaceEntry(int, RuleSetSpecification)


/**
 * Replaces the RuleSetSpecification at the specified position in the
 * <i>unlocalized</i> list with the specified RuleSetSpecification, and
 * regenerates the localized list.
 *
 * @param aIndex
 *            Index of the element to be replaced.
 * @param aRuleSetEntry
 *          The RuleSetSpecification to be stored at the index.
 */
  public void replaceEntryUnlocalized(int aIndex, RuleSetSpecification aRuleSetEntry)
  {
    checkReadOnlyAccess(true);
    // Removing and then inserting at the same index keeps every other entry in its position.
    mUnlocalizedList.remove(aIndex);
    mUnlocalizedList.add(aIndex, aRuleSetEntry);

    clearCaches();
    updateLocalizedList();

  } // replaceEntryUnlocalized(int, RuleSetSpecification)


/**
 * Replaces the RuleSetSpecification at the specified position in the
 * <i>localized</i> list with the specified RuleSetSpecification. If the entry
 * being replaced is also in the <i>unlocalized</i> list, it is replaced there
 * and the localized list is regenerated. If the entry resulted from an
 * internationalization, only the localized list is affected.
 *
 * @param aIndex
 *            Index of the element to be replaced.
 * @param aRuleSetEntry
 *          The RuleSetSpecification to be stored at the index.
 */
  public void replaceEntryLocalized(int aIndex, RuleSetSpecification aRuleSetEntry)
  {
     checkReadOnlyAccess(true);

	  RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl)mLocalizedList.get(aIndex);
	  int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);
	  // Same rule as removeFromLocalized: a client entry is replaced in the unlocalized list and
	  // the localized list is rebuilt, so the new entry's variants replace the old ones.
	  if (nUnlocIndex != -1) // direct replacement; we need to have internationalization of current ruleset list
	  {
		  mUnlocalizedList.remove(nUnlocIndex);
		  mUnlocalizedList.add(nUnlocIndex, aRuleSetEntry);
		  updateLocalizedList();
	  }
	  else // otherwise, just replace in the internationalized list
	  {
		  // A replaced localized-only entry is lost the next time the localized list is
		  // regenerated.
		  mLocalizedList.remove(aIndex);
		  mLocalizedList.add(aIndex, aRuleSetEntry);
	  }

     clearCaches();

  } // replaceEntryLocalized(int, RuleSetSpecification)


/**
 * Replaces all of the elements in the current list with the elements in the
 * specified one, keeping a personal ruleset at the top of the current list.
 * If, at the time of replacement, internationalization is turned on, the full
 * extended list of rulesets will also be set to the internationalized version
 * of the rulesets being set.
 *
 * @param aRuleList
 *               The list of ruleset strings with which to replace the current
 *               list of elements.
 *
 * @return always true.
 */
  public boolean replace(List aRuleList)
  {
     checkReadOnlyAccess(true);

     RuleSetSpecificationImpl rssiPersonal = null;
     // An empty current list has no personal ruleset to keep.
     if (mUnlocalizedList.size() > 0)
     {
        RuleSetSpecificationImpl rssiCheck = (RuleSetSpecificationImpl)mUnlocalizedList.get(0);
        // A leading entry containing '@' is kept as the personal ruleset and put back at the top
        // after the list is rebuilt.
        if (rssiCheck.getName().indexOf('@') != -1)
        {
           rssiPersonal = rssiCheck;
        }
     }

     mUnlocalizedList.clear();
     mLocalizedList.clear();
     // Duplicates in the input are removed before parsing, so only the first version of each name
     // is kept.
     removeRuleSetDuplicates(aRuleList);
     String rule;

     for (int idx = 0; idx < aRuleList.size(); idx++)
     {
        rule = ((String)aRuleList.get(idx)).trim();
        if ((rule != null) && (!rule.equals("")))
        {
           try
           {
              RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
              // Personal entries in the input are dropped, so at most the earlier personal ruleset
              // remains in the list.
              if (! ruleSpec.isPersonal())
              {                 
                 mUnlocalizedList.add(ruleSpec);
              }
           }
           catch (BadRulesetException e)
           {
              oLog.error("Ignoring RuleSet: "+rule+", format error");
           }

        }
     } // for

     // ensure personal is first
     if (rssiPersonal != null)
     {
        mUnlocalizedList.add(0, rssiPersonal);
     }

     clearCaches();
     updateLocalizedList();

     return true;

  } // replace(List)


/**
 * Appends rulesets to the list, removing other versions of the same rulesets
 * already in the list. If, at the time of append, internationalization
 * is turned on, the full extended list of rulesets will also be set to the
 * internationalized version of the rulesets being appended.
 *
 * @param aRuleList
 *               The list of ruleset strings to append to the end of the
 *               ruleset list.
 *
 * @return always true
 */
  public boolean append(List aRuleList)
  {
    checkReadOnlyAccess(true);

    removeRuleSetDuplicates(aRuleList);
    String rule;

    for (int idx = 0; idx < aRuleList.size(); idx++)
    {
      rule = ((String)aRuleList.get(idx)).trim();
      if ((rule != null) && (!rule.equals("")))
      {
        try
        {
          RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
          // Every version of this ruleset name already in the list is removed first, so the
          // appended version is the only one left.
          removeRuleSetDuplicates(ruleSpec, true);
           // Personal specifications still remove existing versions of their name but are not
           // appended themselves.
           if (! ruleSpec.isPersonal())
           {                 
              mUnlocalizedList.add(ruleSpec);
           }
        }
        catch (BadRulesetException e)
        {
          oLog.error("Ignoring RuleSet: "+rule+", format error");
        }
      }
    }

    updateLocalizedList();
    clearCaches();

    return true;

    } // append(List)


/**
 * Deletes the given rulesets from the list. The localized list is regenerated
 * afterwards.
 *
 * @param aRuleList
 *               The list of ruleset strings to remove from the ruleset list.
 *
 * @return always true
 */
  public boolean delete(List aRuleList)
  {
    checkReadOnlyAccess(true);

    removeRuleSetDuplicates(aRuleList);
    // Input duplicates by name are collapsed first, then each remaining entry removes only exact
    // version matches.
    String rule;

    for (int idx = 0; idx < aRuleList.size(); idx++)
    {
      rule = ((String)aRuleList.get(idx)).trim();
      if ((rule != null) && (!rule.equals("")))
      {
        try
        {
          RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
          removeRuleSetDuplicates(ruleSpec, false);
        }
        catch (BadRulesetException e)
        {
          oLog.error("Ignoring RuleSet: "+rule+", format error");
        }
      }
    }

    updateLocalizedList();
    clearCaches();

    return true;

  } // delete(List)


/**
 * Deletes the beginning of the list up to (not including) each ruleset given
 * in aRuleList. The localized list is regenerated afterwards.
 *
 * @param aRuleList
 *               Ruleset strings up to which the beginning of this list is deleted.
 *
 * @return always true
 */
   public boolean deleteUpTo(List aRuleList)
   {
      checkReadOnlyAccess(true);
   
      removeRuleSetDuplicates(aRuleList);
      String rule;
   
      for (int idx = 0; idx < aRuleList.size(); idx++)
      {
         rule = ((String)aRuleList.get(idx)).trim();
         if ((rule != null) && (!rule.equals("")))
         {
            try
            {
               RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
               // An index of -1 or 0 removes nothing. Otherwise the entries before the match are
               // removed one at a time from the front. Each later ruleset in aRuleList is looked
               // up in the already shortened list.
               int deleteIdx = mUnlocalizedList.indexOf(ruleSpec);

               for (; deleteIdx > 0; deleteIdx--)
               {
                  mUnlocalizedList.remove(0);
               }
            }
            catch (BadRulesetException e)
            {
               oLog.error("Ignoring RuleSet: "+rule+", format error");
            }
         }
      }
   
      updateLocalizedList();
      clearCaches();
   
      return true;
   
   } // deleteUpTo(List)


/**
 * Prepends rulesets to the beginning of the list, after a personal ruleset if
 * there is one, removing other versions of the same rulesets already in the
 * list. If, at the time of prepend, internationalization
 * is turned on, the full extended list of rulesets will also be set to the
 * internationalized version of the rulesets being prepended.
 *
 * @param aRuleList
 *               The list of ruleset strings to prepend to the beginning of
 *               the ruleset list.
 *
 * @return always true
 */
  public boolean prepend(List aRuleList)
  {
    checkReadOnlyAccess(true);

    removeRuleSetDuplicates(aRuleList);
    String rule;
    RuleSetSpecificationImpl ruleSpec;

    Iterator rulesToPrependIter = aRuleList.iterator();
    int idx = 0;

    if (mUnlocalizedList.size() > 0)
    {
      // If the first entry is personal (its name contains '@'), insertion starts at index 1 so the
      // personal ruleset stays first.
      RuleSetSpecificationImpl rssiPersonal = (RuleSetSpecificationImpl)mUnlocalizedList.get(0);
      if (rssiPersonal.getName().indexOf('@') != -1)
      {
        idx = 1;
      }
    }

    while (rulesToPrependIter.hasNext())
    {
      rule = ((String)rulesToPrependIter.next()).trim();
      if ((rule != null) && (!rule.equals("")))
      {
        try
        {
          ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
          // Removing existing versions of this name may shrink the list before idx is used.
          removeRuleSetDuplicates(ruleSpec, true);
          // Personal specifications are not inserted, but idx still advances for them.
          if (! ruleSpec.isPersonal())
          {
             // Each inserted entry goes after the previous one, so the prepended rulesets keep
             // their input order.
             mUnlocalizedList.add(Math.min(idx, mUnlocalizedList.size()), ruleSpec);   
          }
          
          idx++;
        }
        catch (BadRulesetException e)
        {
          oLog.error("Ignoring RuleSet: "+rule+", format error");
        }
      }
    }

    updateLocalizedList();
    clearCaches();

    return true;

    } // prepend(List)


/**
 * Removes all elements from the rulesets list.
 */
  public void clear()
  {
    checkReadOnlyAccess(true);

    mUnlocalizedList.clear();
    mLocalizedList.clear();

    clearCaches();

    } // clear()


/**
 * Find the first ruleset in this list with the given name.
 * 
 * @param aRulesetName name of the ruleset to find in the list
 * 
 * @return index of ruleset with the name, or -1 if none found
 */
   public int indexOfAnyVersion(String aRulesetName)
   {
      return indexOfAnyVersionInLocalized(aRulesetName);

   } // indexOfAnyVersion(String)


/**
 * Find the first ruleset in this list with the given name, in the unlocalized list.
 *
 * @param aRulesetName name of the ruleset to find in the list
 *
 * @return index of ruleset with the name, or -1 if none found
 */
   public int indexOfAnyVersionInUnlocalized(String aRulesetName)
   {
      int idx = 0;

      for (Iterator rulesetListIter = mUnlocalizedList.iterator(); rulesetListIter.hasNext(); )
      {
         RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)rulesetListIter.next();

         if (rulesetToTry.getName().equals(aRulesetName))
         {
            return idx;
         }

         idx++;
      }

      return -1;

   } // indexOfAnyVersionInUnlocalized(String)


/**
 * Find the first ruleset in this list with the given name, in the localized list.
 *
 * @param aRulesetName name of the ruleset to find in the list
 *
 * @return index of ruleset with the name, or -1 if none found
 */
   public int indexOfAnyVersionInLocalized(String aRulesetName)
   {
      int idx = 0;

      for (Iterator rulesetListIter = mLocalizedList.iterator(); rulesetListIter.hasNext(); )
      {
         RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl)rulesetListIter.next();

         if (rulesetToTry.getName().equals(aRulesetName))
         {
            return idx;
         }

         idx++;
      }

      return -1;

   } // indexOfAnyVersionInLocalized(String)


/**
 * Find a ruleset + version in the localized list. See also {@link #indexOfUnlocalized(RuleSetSpecification)} for
 * details on searching the unlocalized list.
 *
 * @param aCandidate	element to search for in the list
 *
 * @return				zero-based index of ruleset, or -1 no such ruleset exists within the localized list
 */
  public int indexOf(RuleSetSpecification aCandidate)
  {
     return indexOfLocalized(aCandidate);

  } // indexOf(RuleSetSpecification)


/**
 * Find a ruleset + version in the unlocalized list. See also {@link #indexOf(RuleSetSpecification)} for details on searching the localized list.
 *
 * @param aCandidate	element to search for in the list
 *
 * @return				zero-based index of ruleset, or -1 no such ruleset exists within the unlocalized list
 */
  public int indexOfUnlocalized(RuleSetSpecification aCandidate)
  {
	  int nIndex = 0;
	  
	  for (Iterator iterEntries = mUnlocalizedList.iterator(); iterEntries.hasNext(); )
  	  {
		  RuleSetSpecification rssEntry = (RuleSetSpecification)iterEntries.next();
		  // Matches on name plus major, minor and revision. Unlike containedInUnlocalized, this
		  // does not depend on the specification's equals.
		  if (rssEntry.getName().equals(aCandidate.getName()) &&
				  (rssEntry.getMajorVersion() == aCandidate.getMajorVersion()) &&
				  (rssEntry.getMinorVersion() == aCandidate.getMinorVersion()) &&
				  (rssEntry.getRevision() == aCandidate.getRevision()))
		  {
			  return nIndex;
		  }
		  nIndex += 1;
  	  }

	  return -1;

  } // indexOfUnlocalized(RuleSetSpecification)


/**
 * Find a ruleset + version in the localized list; {@link #indexOf(RuleSetSpecification) indexOf(RuleSetSpecification)} delegates here.
 *
 * @param aCandidate	element to search for in the list
 *
 * @return				zero-based index of ruleset, or -1 no such ruleset exists within the localized list
 */
  public int indexOfLocalized(RuleSetSpecification aCandidate)
  {
	  int nIndex = 0;
	  for (Iterator iterEntries = mLocalizedList.iterator(); iterEntries.hasNext(); )
  	  {
		  RuleSetSpecification rssEntry = (RuleSetSpecification)iterEntries.next();
		  if ((rssEntry.getName().equals(aCandidate.getName())) &&
					  (rssEntry.getMajorVersion() == aCandidate.getMajorVersion()) &&
					  (rssEntry.getMinorVersion() == aCandidate.getMinorVersion()) &&
					  (rssEntry.getRevision() == aCandidate.getRevision()))
		  {
			  return nIndex;
		  }
		  nIndex += 1;
	  }
	  return -1;

  } // indexOfLocalized(RuleSetSpecification)


/**
 * Returns the localized list's iterator.
 *
 * @return iterator for extended RulesetList object.
 */
  public Iterator iteratorLocalized()
  {
    return mLocalizedList.iterator();

    } // iteratorLocalized()


/**
 * See {@link #iteratorLocalized() iteratorLocalized()} for more details.
 *
 * @return iterator for extended RulesetList object.
 */
  public Iterator iterator()
  {
    return iteratorLocalized();

    } // iterator()


/**
 * Returns the unlocalized, non-internationalized list's iterator.
 *
 * @return iterator for non-internationalized RulesetList object.
 */
  public Iterator iteratorUnlocalized()
  {
    return mUnlocalizedList.iterator();

    } // iteratorUnlocalized()


/**
 * Checks for the presence of the desired RuleSetSpecification instance in the
 * localized list occurring
 * in the Rulesets.
 *
 * @param aRuleSetSpec  A RuleSetSpecification the client wishes to check for.
 * @return boolean value 'true' if the RuleSetSpecification was found in the
 * localized list; 'false' if not.
 */
  public boolean contains(RuleSetSpecification aRuleSetSpec)
  {
    return containedInLocalized(aRuleSetSpec);

    } // contains(RuleSetSpecification)


/**
 * Checks for the presence of the desired RuleSetSpecification instance in the
 * unlocalized list occurring in the Rulesets.
 *
 * @param aRuleSetSpec  A RuleSetSpecification the client wishes to check for.
 * @return boolean value 'true' if the RuleSetSpecification was found in the
 * unlocalized list; 'false' if not.
 */
  public boolean containedInUnlocalized(RuleSetSpecification aRuleSetSpec)
  {
    // Uses the specification's equals, so it finds exact entries only, not wildcard matches.
    return mUnlocalizedList.contains(aRuleSetSpec);

    } // containedInUnlocalized(RuleSetSpecification)


/**
 * Checks for the presence of the desired RuleSetSpecification instance in the
 * localized list occurring
 * in the Rulesets.
 *
 * @param aRuleSetSpec  A RuleSetSpecification the client wishes to check for.
 * @return boolean value 'true' if the RuleSetSpecification was found in the
 * localized list; 'false' if not.
 */
  public boolean containedInLocalized(RuleSetSpecification aRuleSetSpec)
  {
    return mLocalizedList.contains(aRuleSetSpec);

    } // containedInLocalized(RuleSetSpecification)


/**
 * Adds a single RuleSetSpecification to the end of the unlocalized ruleset
 * list. The new order will be mUnlocalizedList[0], mUnlocalizedList[1]... ,
 * aRuleSetSpec, (and so on), even if it is already in the list. The former
 * ordering of the ruleset list is left unchanged. If, at the time of insertion
 * internationalization is turned on, localized versions of the entry appear
 * first, with the original (non-internationalized) version last.
 *
 * @param aRuleSetSpec A single RuleSetSpecification instance to add to the end
 * of the ruleset list.
 */
  public void add(RuleSetSpecification aRuleSetSpec)
  {
    checkReadOnlyAccess(true);

    // add original instance
    mUnlocalizedList.add(aRuleSetSpec);

    if (mPerformLocalization)
    {
      // add internationalized forms to end of the list
      mLocalizedList.addAll(internationalize(aRuleSetSpec));
    }

    // add original instance to localized list
    mLocalizedList.add(aRuleSetSpec);

    clearCaches();

    } // add(RuleSetSpecification)


/**
 * Checks the contents of instance of the current class against
 * that of the passed RulesetList instance to see if the same contents appear
 * anywhere within the current list.
 *
 * @param aRuleSetList Another RulesetList instance, possibly representing
 * RuleSetSpecification objects that the client wishes to check for.
 *
 * @return boolean value 'true' if the current object contains the same
 * elements as the passed in RulesetList instance; 'false' otherwise.
 */
  public boolean containsAll(RulesetList aRuleSetList)
  {
     return containsAllLocalized(aRuleSetList);

  } // containsAll(RulesetList)


/**
 * Checks the contents of unlocalized instance of the current class against
 * that of the passed RulesetList instance to see if the same contents appear
 * anywhere within the current unlocalized list.
 *
 * @param aRuleSetList Another RulesetList instance, possibly representing
 * RuleSetSpecification objects that the client wishes to check for.
 *
 * @return boolean value 'true' if the current object contains the same
 * elements as the passed in RulesetList instance; 'false' otherwise.
 */
  public boolean containsAllUnlocalized(RulesetList aRuleSetList)
  {
     // Every entry of the other list must appear here; order and duplicates are ignored.
     return mUnlocalizedList.containsAll(aRuleSetList.mUnlocalizedList);

  } // containsAllUnlocalized(RulesetList)


/**
 * Checks the contents of localized instance of the current class against
 * that of the passed RulesetList instance to see if the same contents appear
 * anywhere within the current list.
 *
 * @param aRuleSetList Another RulesetList instance, possibly representing
 * RuleSetSpecification objects that the client wishes to check for.
 *
 * @return boolean value 'true' if the current object contains the same
 * elements as the passed in RulesetList instance; 'false' otherwise.
 */
  public boolean containsAllLocalized(RulesetList aRuleSetList)
  {
     return mLocalizedList.containsAll(aRuleSetList.mLocalizedList);

  } // containsAllLocalized(RulesetList)


/**
 * Simply returns a bool indicating whether or not this list
 * contains a personal ruleset.  Localized rulesets are NOT checked.
 *
 * @return boolean value 'true' if the list contains a personal ruleset; 'false' otherwise.
 */
  public boolean containsPersonalRuleset()
  {
    RuleSetSpecificationImpl temp = null;
    Iterator it = mUnlocalizedList.iterator();
    while(it.hasNext())
    {
      temp = (RuleSetSpecificationImpl)it.next();
      // Only client rulesets are checked. Localized variants are never personal because
      // internationalize skips personal rulesets.
      if(temp.isPersonal())
        return true;
    }
    return false;
  }



/**
 * Returns the number of elements in the extended list of rulesets.
 *
 * @return int number of elements in the extended list of rulesets.
 */
  public int size()
  {
    return sizeLocalized();

    } // size()


/**
 * Returns the number of elements in the unlocalized list of rulesets. If the
 * RulesetList object performs no localization, then the count is
 * equal to <pre>sizeLocalized()</pre> as well.
 *
 * @return int number of elements in the unlocalized list of rulesets.
 */
  public int sizeUnlocalized()
  {
    return mUnlocalizedList.size();

    } // sizeUnlocalized()


/**
 * Returns the number of elements in the internationalized extended list of
 * rulesets.
 *
 * @return int number of elements in the extended list of rulesets.
 */
  public int sizeLocalized()
  {
    return mLocalizedList.size();

  } // sizeLocalized()



/**
 * Rebuilds {@link #mLocalizedList mLocalizedList} from
 * {@link #mUnlocalizedList mUnlocalizedList}, placing the localized variants
 * of each entry (if localization is enabled) before the entry itself.
 */
  private void updateLocalizedList()
  {
    // Update the localized list
    Iterator iterOriginal = mUnlocalizedList.iterator();
    // The localized list is rebuilt from scratch each time. This also drops any localized-only
    // edits made through removeFromLocalized or replaceEntryLocalized.
    mLocalizedList.clear();
    while (iterOriginal.hasNext())
    {
      RuleSetSpecification rssEntry = (RuleSetSpecification)iterOriginal.next();

      // Each entry's localized variants always come before the entry itself.
      if (mPerformLocalization)
      {
        // add new values
        mLocalizedList.addAll(internationalize(rssEntry));
      }

      mLocalizedList.add(rssEntry);
    }

    } // updateLocalizedList()


/**
 * Creates a list of localized rulesets implied by aEntry for this list's
 * locale, most specific first, keeping only those whose names exist in the
 * database. An empty list is returned if localization is disabled, aEntry is
 * null, or aEntry is a personal ruleset.
 *
 * @return localized rulesets to check before aEntry
 */
  @SuppressWarnings("boxing")
  private List internationalize(RuleSetSpecification aEntry)
  {
    // Internationalization of the current context is off
    if (!mPerformLocalization)
    {
      // The shared empty list is returned to callers, which only read it or pass it to addAll and
      // must not add to it.
      return oEmptyList;
    }

    // No entry, nothing to localize
    if (aEntry == null)
    {
      return oEmptyList;
    }

    // Personal rulesets are not localized
    if (aEntry.getName().indexOf('@') != -1)
    {
      return oEmptyList;
    }

    try
    {
      // Switch is based on how many parts of the locale (language, country, variant) are populated.
      int nEntryCount = mLocale.getValidPartCount();

      // At most three variants are collected: full locale, language_country and language.
      ArrayList llValues = new ArrayList(3);
      String sRSNameCandidate = null;
      // The switch falls through on purpose: a three-part locale adds the full-locale name, then
      // the language_country name, and then, after the switch, the language-only name. The result
      // is ordered most specific first. With locale en_US_ABC and base name GeneralParty, the
      // candidates are GeneralParty_en_US_ABC, GeneralParty_en_US and GeneralParty_en, and each is
      // kept only if that name exists.
      switch (nEntryCount)
      {

        // With a language-only locale there is nothing more specific to add, so control goes
        // straight to the language-only candidate after the switch.
        case 1:  // Only the language has been entered--just carry on

          break;

        case 3:  // Language, country and variant present: add the full locale

          sRSNameCandidate = StringUtils.concat(0, aEntry.getName(), "_", mLocale.toString());

          if (doesRuleSetNameExist(sRSNameCandidate))
          {
            llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
          }

          // !!! FALL THRU TO CASE 2 HERE  !!!

        case 2: // Language and country

          sRSNameCandidate = StringUtils.concat(0, aEntry.getName(), "_", mLocale.getLanguage(), "_", mLocale.getCountry());

          if (doesRuleSetNameExist(sRSNameCandidate))
          {
            llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
          }

          break;

        // should never happen!
        default:

          // Any part count other than 1, 2 or 3 returns whatever has been collected so far, which
          // is empty at this point. No localized names are added for such a locale.
          oLog.fatal("BasicLocale returned an unexpected number of parts: " + nEntryCount);
          return llValues;

      }

      // Finally add the language-only entry, which comes just before the base ruleset

      sRSNameCandidate = StringUtils.concat(0, aEntry.getName(), "_", mLocale.getLanguage());

      // Every localized variant takes the major, minor and revision of aEntry, so a localized
      // ruleset always carries the same version as its base.
      if (doesRuleSetNameExist(sRSNameCandidate))
          llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));

      return llValues;

    }
    catch (BadRulesetException brEx)
    {
      // A bad generated name drops every variant for this entry, not only the failing one, because
      // the partly built list is thrown away.
      oLog.fatal("Unable to construct internationalized RuleSet name from " + ((RuleSetSpecificationImpl)aEntry).toString() + "; reason: " + brEx.getMessage());
      return oEmptyList;
    }

    } // internationalize(RuleSetSpecification)


/**
 * Method to get a particular ruleset from the localized ruleset list. To obtain RuleSets from the unlocalized ruleset list, see {@link #getUnlocalized(int) getUnlocalized(int)}.
 *
 * @param aIndex The nth index of the ruleset to retrieve.
 * @return A RuleSetSpecification object
*/
  public RuleSetSpecification get(int aIndex)
  {
     return getLocalized(aIndex);

  } // get(int)


/**
 * Method to get a particular ruleset from the unlocalized ruleset list.
 *
 * @param aIndex The nth index of the ruleset to retrieve.
 * @return A RuleSetSpecification object
*/
  public RuleSetSpecification getUnlocalized(int aIndex)
  {
      RuleSetSpecification aRuleSetSpec = (RuleSetSpecification)mUnlocalizedList.get(aIndex);
      return aRuleSetSpec;

  } // getUnlocalized(int)


/**
 * Method to get a particular ruleset from the localized ruleset list.
 *
 * @param aIndex The nth index of the ruleset to retrieve.
 * @return A RuleSetSpecification object
*/
  public RuleSetSpecification getLocalized(int aIndex)
  {
      RuleSetSpecification aRuleSetSpec = (RuleSetSpecification)mLocalizedList.get(aIndex);
      return aRuleSetSpec;

  } // getLocalized(int)


/**
 * Given an index into the localized list, return the corresponding index of the ruleset in the
 *   unlocalized list, if it exists.
 */
  public int getUnlocalizedIndex(int aIndex)
  {
    // An entry that also appears in the unlocalized list maps directly to its position there.
    RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl)mLocalizedList.get(aIndex);
    int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);

    // exact match
    if (nUnlocIndex != -1)
    {
      // An exact match is returned as it is, whether or not the entry was a localized variant.
      return nUnlocIndex;
    }

    // else no exact match, so strip the locale suffix and look up the base ruleset
    String sLocale = mLocale.toString();
    if (!rssiTarget.getName().endsWith("_" + sLocale))
    {
      sLocale = mLocale.getLanguage() + "_" + mLocale.getCountry();
      if (!rssiTarget.getName().endsWith("_" + sLocale))
      {
        sLocale = mLocale.getLanguage();
      }
    }
    // The base name is found by cutting off "_" plus the matching locale suffix. With locale en_US
    // and entry GeneralParty_en_US, this cuts 6 characters and leaves GeneralParty.
    String sBaseRSName = rssiTarget.getName().substring(0, rssiTarget.getName().length() - sLocale.length() - 1);

    try
    {
      // The candidate copies the localized entry's version, since localized entries share their
      // base ruleset's version.
      RuleSetSpecificationImpl rssiCandidate = RuleSetSpecificationImpl.getInstance(sBaseRSName, rssiTarget.getMajorVersion(), rssiTarget.getMinorVersion(), rssiTarget.getRevision());
      return mUnlocalizedList.indexOf(rssiCandidate);
    }
    catch (BadRulesetException brsEx)
    {
      // base name is not a valid ruleset; report not found
    }

    // -1 means the base ruleset could not be found or its name could not be parsed.
    return -1;

  } // getUnlocalizedIndex(int)


/**
 * Checks to see if one instance of the current class is the equivalent of
 * another instance of the RulesetList class.
 *
 * @param aCandidate the object to compare with this object instance for
 * equivalence; expected to be an instance of class RulesetList. Note that this
 *                   method will compare based on whether the candidate is one
 *                   that shares the same size, locale, and contents (indexed
 *                   within the objects by RuleSetSpecification) as the
 *                   current object; otherwise, it returns false.
 *
 * @return boolean value 'true' if the current object contains the same
 * elements as the passed in RulesetList instance; 'false' if it does not.
 */
   @Override
  public boolean equals(Object aCandidate)
  {
    if (aCandidate instanceof RulesetList)
    {
      RulesetList rslCandidate = (RulesetList)aCandidate;

      // Quick out if sizes aren't equal
      if (rslCandidate.size() != size())
      {
        return false;
      }

      // Quick out if locales aren't equal
      if (!rslCandidate.getLocale().toString().equalsIgnoreCase(mLocale.toString()))
      {
        return false;
      }

      // For each ruleset specification, ensure that all are the same
      for (int i = 0; i < rslCandidate.size(); i++)
      {
       RuleSetSpecificationImpl rssiCandidate = (RuleSetSpecificationImpl)rslCandidate.get(i);
       RuleSetSpecificationImpl rssiMine = (RuleSetSpecificationImpl)get(i);
       if (!rssiCandidate.equals(rssiMine))
       {
         return false;
       }
      } // for i

      return true;
    } // instanceof

    // Not at all an instance of RulesetList
    return false;

  } // equals(Object)


/**
 * Checks to see if a RuleSet with the given name exists in the rules
 * repository.
 *
 * @param aRuleSetName Name of the RuleSet to look for.
 * @return 'true' if a RuleSet with this name exists; 'false' otherwise. Note
 * that 'true' is also returned if there is no current thread or a
 * DatabaseException occurred.
 */
  private boolean doesRuleSetNameExist(String aRuleSetName)
  {
    // The lookup key is the "RULE-RULESET-NAME " prefix followed by the ruleset name.
    String insKey = StringUtils.concat(1, "RULE-RULESET-NAME ", aRuleSetName);

    PRThread thrCurrent = ThreadContainer.get();
    if (thrCurrent == null)
    {
      // A fresh Throwable is logged so the stack of the caller without a thread is recorded.
      oLog.error("Problem when checking the existence of RuleSet name " + aRuleSetName + ": there is no current Thread", new Throwable());

      // assume the name exists when it cannot be checked
      return true;
    }

    try
    {
      return thrCurrent.getDatabase().doesInstanceExist(insKey);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Encountered an error when checking the existence of RuleSet name " + aRuleSetName, dbEx);

      // assume the name exists when it cannot be checked
      return true;
    }

    } // doesRuleSetNameExist()


/**
 * Checks to see if this RulesetList object is read-only, and if so, a
 * ReadOnlyException is thrown. Otherwise optionally clears the cached string
 * forms of the list.
 */
  private void checkReadOnlyAccess(boolean aClearCache)
  {
    // Every mutator calls this before changing anything, so read-only instances fail without any
    // partial change.
    if (mReadOnly)
    {
      throw new ReadOnlyException("Unmodifiable RulesetList instance");
    }

    // Callers that change the rulesets pass true. performLocalization passes false, so its cached
    // strings stay as they are.
    if (aClearCache)
    {
      // Invalidate cached results
      mRepLocalizedPersonal = null;
      mRepLocalizedNoPersonal = null;
      mRepUnLocalizedPersonal = null;
      mRepUnLocalizedNoPersonal = null;
    }

  } // checkReadOnlyAccess(boolean)


/**
 * Returns a Map object containing the state values for this RulesetList
 * object, with the rulesets stored in their String forms. The Map can be
 * passed to {@link #RulesetList(Map)} to recreate the object.
 * @return {@code com.lanritec.belvarex.util.RulesetList} object data in Map format.
 */
  @SuppressWarnings("unchecked")
  public Map passivateData()
  {
    Map theContext = new HashMap();

    // store object state
    theContext.put("mLocal_Language", mLocale.getLanguage());
    theContext.put("mLocal_Country", mLocale.getCountry());
    theContext.put("mLocal_Variant", mLocale.getVariant());
    // The rulesets are stored as their toString forms so that RulesetList(Map) can parse them back
    // with getInstance.
    theContext.put("mPerformLocalization", new Boolean(mPerformLocalization));
    theContext.put("mReadOnly", new Boolean(mReadOnly));
    // The cached strings are saved too, so the restored object can skip rebuilding them. Null
    // means not computed.
    theContext.put("mRepLocalizedPersonal", mRepLocalizedPersonal);
    theContext.put("mRepLocalizedNoPersonal", mRepLocalizedNoPersonal);
    theContext.put("mRepUnLocalizedPersonal", mRepUnLocalizedPersonal);
    theContext.put("mRepUnLocalizedNoPersonal", mRepUnLocalizedNoPersonal);

    // convert RuleSets to String representation
    List theList = new ArrayList(mUnlocalizedList.size());
    for (Iterator itr = mUnlocalizedList.iterator(); itr.hasNext();)
    {
      RuleSetSpecificationImpl rs = (RuleSetSpecificationImpl)itr.next();
      String theRS = rs.toString();
      theList.add(theRS);
    }
    theContext.put("mUnlocalizedList", theList);
    theList = new ArrayList(mLocalizedList.size());
    for (Iterator itr = mLocalizedList.iterator(); itr.hasNext();)
    {
      RuleSetSpecificationImpl rs = (RuleSetSpecificationImpl)itr.next();
      String theRS = rs.toString();
      theList.add(theRS);
    }
    theContext.put("mLocalizedList", theList);

    return theContext;
  }


/**
 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
 */
  static Class loadClass(String className)
  {
    try
    {
      // A missing class becomes an Error, because the checked exception cannot be thrown from the
      // static initializers that call this.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
