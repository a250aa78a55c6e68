/*
 * Keeps an ordered list of ruleset specifications in two forms. Subclasses hold the unlocalized
 * entries through the abstract *Unlocalized methods, and RSLSpecializerImpl derives the
 * specialized list from them using the current user specializations. Each mutator checks the
 * read-only flag, changes the unlocalized entries, rebuilds the specialized list through
 * applySpecializations, and then clears the membership cache, the pairwise compare cache and both
 * cached hashes. Queries such as get, size, contains and compare read only the specialized list,
 * so initialize must run before them. The nested Hasher turns the entries and specializations into
 * a digest that backs hashCode and the read-only snapshot.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RSLSpecializer;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.internal.util.BasicLocaleImpl;
import com.lanritec.belvarex.exec.internal.util.RSLSpecializerImpl;
import com.lanritec.belvarex.exec.internal.util.UserSpecializationsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public abstract class RulesetListImpl implements RulesetList {
   private static final String VERSION = ModuleVersion.register("$Id: RulesetListImpl.java 122405 2015-01-29 21:17:02Z jsmith $");
   protected static final LogHelper oLog = new LogHelper(RulesetListImpl.class);
   private static final Integer COMPARE_LESS = Integer.valueOf(-1);
   private static final Integer COMPARE_EQUAL = Integer.valueOf(0);
   private static final Integer COMPARE_GREATER = Integer.valueOf(1);
   /**
    * Two-level cache for compare: the first ruleset maps to a map from the second ruleset to the
    * cached result, and clearCaches empties it on every change.
    */
   private ConcurrentHashMap mRulesetCompareCache;
   /**
    * True by default; when true the hash prefix carries the user specializations key, and when
    * false it is "UL=".
    */
   protected boolean mSpecialized;
   protected boolean mMobileOnlySpecialized;
   Specializer mSpecializer;
   UserSpecializations mUserSpecializations;
   private boolean mReadOnly;
   /**
    * Specialized view rebuilt from the unlocalized entries by applySpecializations; it stays null
    * until initialize runs, and get, size, contains and compare all read it.
    */
   private List mSpecializedList;
   /**
    * Digest from Hasher, computed lazily by getLocalizedHash, cleared on each change and fixed by
    * setReadOnly.
    */
   private String mSpecializedHash;
   private String mNonPersonalHash;
   /**
    * Cached containsIncludingRuleset answers per ruleset, valid only until the next change.
    */
   protected ConcurrentHashMap mRulesetInListCache;

   protected RulesetListImpl() {
      this.mRulesetCompareCache = new ConcurrentHashMap();
      this.mSpecialized = true;
      this.mMobileOnlySpecialized = false;
      this.mSpecializer = null;
      this.mUserSpecializations = null;
      this.mReadOnly = false;
      this.mRulesetInListCache = new ConcurrentHashMap();
      this.mSpecializedList = null;
      this.mReadOnly = false;
   }

   public abstract RuleSetSpecification getPersonalRuleset();

   public boolean hasPersonal() {
      return this.getPersonalRuleset() != null;
   }

   /**
    * Duplicates are first removed through the static ruleset list, then each entry is converted
    * and appended. Deleting by name first means an entry whose name is already present moves to
    * the end rather than appearing twice. Entries that convert to null are skipped, and the method
    * returns true in every case that does not throw.
    */
   public boolean append(List rssUnknownList) {
      this.checkReadOnlyAccess();
      PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);

      for(int i = 0; i < rssUnknownList.size(); ++i) {
         RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
         if (rss != null) {
            this.deleteUnlocalizedByName(rss);
            this.appendUnlocalized(rss);
         }
      }

      // The specialized view and the caches depend on the unlocalized entries, so they are
      // refreshed once after the whole batch rather than per entry.
      this.applySpecializations();
      this.clearCaches();
      return true;
   }

   /**
    * Copies the other list's unlocalized entries in order, without removing same-named entries
    * already present.
    */
   void append(RulesetList aRulesetList) {
      this.checkReadOnlyAccess();

      for(int i = 0; i < aRulesetList.sizeUnlocalized(); ++i) {
         this.appendUnlocalized(aRulesetList.getSpecialized(i));
      }

      this.applySpecializations();
      this.clearCaches();
   }

   /**
    * Unlike the list form, adds the entry with no duplicate filtering and no removal of an
    * existing same-named entry.
    */
   public void append(RuleSetSpecification aRulesetSpecification) {
      this.checkReadOnlyAccess();
      this.appendUnlocalized(aRulesetSpecification);
      this.applySpecializations();
      this.clearCaches();
   }

   protected abstract void appendUnlocalized(RuleSetSpecification rss);

   /**
    * Every mutator calls this first, and so do the lazy hash computations. Once setReadOnly has
    * run, any change, or any hash not already cached, throws ReadOnlyException.
    */
   protected void checkReadOnlyAccess() {
      if (this.mReadOnly) {
         throw new ReadOnlyException("Unmodifiable RulesetList instance");
      }
   }

   private void clearCaches() {
      this.mRulesetInListCache.clear();
      this.mRulesetCompareCache.clear();
      this.mSpecializedHash = null;
      this.mNonPersonalHash = null;
   }

   protected abstract void clearUnlocalized();

   public int compare(RuleSet ruleset1, RuleSet ruleset2) {
      return this.compare((RuleSetSpecification)ruleset1, (RuleSetSpecification)ruleset2);
   }

   /**
    * Orders two rulesets by position in the specialized list: scanning from index 0, the first
    * entry that includes either one decides. If it includes both, their own compareTo decides; if
    * only ruleset1, the result is 1; if only ruleset2, -1; if no entry includes either, 0.
    * Example: with list [A, B], ruleset1 included by B and ruleset2 by A, index 0 gives -1.
    */
   public int compare(RuleSetSpecification ruleset1, RuleSetSpecification ruleset2) {
      // results are cached per pair until the list changes
      Map s1MapOfS2 = (Map)this.mRulesetCompareCache.get(ruleset1);
      Integer cachedValue;
      if (s1MapOfS2 != null) {
         cachedValue = (Integer)s1MapOfS2.get(ruleset2);
         if (cachedValue != null) {
            return (Integer)cachedValue;
         }
      } else {
         // The inner map is registered before the result is computed, so later calls with the same
         // first ruleset reuse it.
         s1MapOfS2 = new ConcurrentHashMap();
         this.mRulesetCompareCache.put(ruleset1, s1MapOfS2);
      }

      int result = 0;

      for(int idx = 0; idx < this.mSpecializedList.size(); ++idx) {
         RuleSetSpecification rulesetSpecification = (RuleSetSpecification)this.mSpecializedList.get(idx);
         if (rulesetSpecification.isRulesetIncluded(ruleset1)) {
            if (rulesetSpecification.isRulesetIncluded(ruleset2)) {
               result = ruleset1.compareTo(ruleset2);
            } else {
               result = 1;
            }
            break;
         }

         if (rulesetSpecification.isRulesetIncluded(ruleset2)) {
            result = -1;
            break;
         }
      }

      // The cache holds only the sign, as one of three shared Integer constants.
      cachedValue = result == 0 ? COMPARE_EQUAL : (result > 0 ? COMPARE_GREATER : COMPARE_LESS);
      s1MapOfS2.put(ruleset2, cachedValue);
      return result;
   }

   public boolean contains(RuleSetSpecification rss) {
      return this.mSpecializedList.contains(rss);
   }

   /**
    * Exact name match, ignoring version; needs the specialized list that initialize creates.
    */
   public boolean containsIgnoreVersion(String rssName) {
      for(int i = 0; i < this.mSpecializedList.size(); ++i) {
         if (rssName.equals(((RuleSetSpecification)this.mSpecializedList.get(i)).getName())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same name test ignoring case, which returns false while the specialized list is still null.
    */
   public boolean containsIgnoreVersionIgnoreCase(String rssName) {
      if (this.mSpecializedList == null) {
         return false;
      } else {
         for(int i = 0; i < this.mSpecializedList.size(); ++i) {
            if (rssName.equalsIgnoreCase(((RuleSetSpecification)this.mSpecializedList.get(i)).getName())) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * True when any specialized entry includes the given ruleset according to isRulesetIncluded;
    * the answer is cached per ruleset until the next change.
    */
   public boolean containsIncludingRuleset(RuleSetSpecification aRuleset) {
      Boolean inList = (Boolean)this.mRulesetInListCache.get(aRuleset);
      if (inList != null) {
         return inList;
      } else {
         inList = Boolean.FALSE;

         for(int idx = 0; idx < this.mSpecializedList.size(); ++idx) {
            RuleSetSpecification rulesetToTry = (RuleSetSpecification)this.mSpecializedList.get(idx);
            if (rulesetToTry.isRulesetIncluded(aRuleset)) {
               inList = Boolean.TRUE;
               break;
            }
         }

         this.mRulesetInListCache.put(aRuleset, inList);
         return inList;
      }
   }

   /**
    * Duplicates with the same user specializations and localizing set to true, whatever this
    * list's own localized flag is.
    */
   public RulesetList copy() {
      return this.duplicate(this.mUserSpecializations, true);
   }

   /**
    * Deletes each convertible entry through deleteUnlocalized, skipping null conversions, then
    * rebuilds once.
    */
   public boolean delete(List rssUnknownList) {
      this.checkReadOnlyAccess();

      for(int i = 0; i < rssUnknownList.size(); ++i) {
         RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
         if (rss != null) {
            this.deleteUnlocalized(rss);
         }
      }

      this.applySpecializations();
      this.clearCaches();
      return true;
   }

   public void delete(RuleSetSpecification rss) {
      this.checkReadOnlyAccess();
      this.deleteUnlocalized(rss);
      this.applySpecializations();
      this.clearCaches();
   }

   protected abstract RuleSetSpecification deleteUnlocalized(RuleSetSpecification rss);

   protected abstract void deleteUnlocalizedByName(RuleSetSpecification rss);

   /**
    * Calls deleteUpToUnlocalized for each convertible entry; the subclass decides what is removed.
    */
   public boolean deleteUpTo(List rssUnknownList) {
      this.checkReadOnlyAccess();

      for(int i = 0; i < rssUnknownList.size(); ++i) {
         RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
         if (rss != null) {
            this.deleteUpToUnlocalized(rss);
         }
      }

      this.applySpecializations();
      this.clearCaches();
      return true;
   }

   protected abstract void deleteUpToUnlocalized(RuleSetSpecification rss);

   private boolean doesRuleSetNameExist(String aRuleSetName) {
      return StaticRulesetListImpl.getInstance().doesRuleSetNameExist(aRuleSetName);
   }

   protected abstract RulesetList duplicate(UserSpecializations specializations, boolean localize);

   protected abstract RulesetList duplicate();

   /**
    * Equal when the candidate is a RulesetList of the same size, with a case-insensitively equal
    * locale string and element-wise equal specialized entries; any other candidate, including
    * null, gives false.
    */
   public boolean equals(Object aCandidate) {
      boolean isEqual;
      label62: {
         if (aCandidate instanceof RulesetList) {
            RulesetList rslCandidate = (RulesetList)aCandidate;
            if (rslCandidate.size() != this.size()) {
               return false;
            }

            if (rslCandidate.getLocale().equalsIgnoreCase(this.getLocale())) {
               int i = 0;

               while(true) {
                  if (i >= rslCandidate.size()) {
                     // Leaving the labelled block after every index has matched is the only path
                     // to true.
                     break label62;
                  }

                  RuleSetSpecification rssiCandidate = rslCandidate.get(i);
                  RuleSetSpecification rssiMine = this.get(i);
                  if (!rssiCandidate.equals(rssiMine)) {
                     break;
                  }

                  ++i;
               }
            }
         }

         return false;
      }

      isEqual = true;
      return isEqual;
   }

   public RuleSetSpecification get(int idx) {
      return (RuleSetSpecification)this.mSpecializedList.get(idx);
   }

   public abstract RuleSetSpecification getBaseRuleset();

   /**
    * Puts the specializations key into the hash, so one ruleset list under different
    * specializations hashes differently; unspecialized lists share "UL=".
    */
   protected String hashPrefix() {
      return this.mSpecialized ? this.mUserSpecializations.getKey() + "=" : "UL=";
   }

   /**
    * On a read-only list this returns the value cached by setReadOnly, since computing it afresh
    * would throw.
    */
   public String getLocalizedHash() {
      if (this.mSpecializedHash != null) {
         return this.mSpecializedHash;
      } else {
         this.checkReadOnlyAccess();
         this.mSpecializedHash = Hasher.getLocalizedHash(this);
         return this.mSpecializedHash;
      }
   }

   /**
    * Without a personal ruleset this is the localized hash. Otherwise a copy is taken, the builder
    * deletes the copy's personal ruleset, and that result is hashed; the builder must return a
    * RulesetListImpl for the cast.
    */
   public String getNonPersonalHash() {
      RulesetList rslRef = null;
      if (null == this.getPersonalRuleset()) {
         return this.getLocalizedHash();
      } else if (this.mNonPersonalHash != null) {
         return this.mNonPersonalHash;
      } else {
         this.checkReadOnlyAccess();
         rslRef = this.copy();
         RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
         rslRef = builder.delete(rslRef, rslRef.getPersonalRuleset());
         this.mNonPersonalHash = Hasher.getLocalizedHash((RulesetListImpl)rslRef);
         return this.mNonPersonalHash;
      }
   }

   public String getLocale() {
      return this.mUserSpecializations.getLocale().toString();
   }

   public abstract RuleSetSpecification getSpecialized(int index);

   /**
    * Derived from the localized hash, so it changes whenever the list is mutated.
    */
   public int hashCode() {
      return this.getLocalizedHash().hashCode();
   }

   /**
    * Copies the source's unlocalized entries in order. When the source's specializations and
    * localized flag equal the new ones, its hash is reused instead of recomputed. With a null
    * source the list starts empty with capacity 32 and no specialization pass runs.
    */
   protected void initialize(RulesetList aRulesetList, UserSpecializations aUserSpecializations, boolean aLocalize) {
      this.mSpecialized = aLocalize;
      this.mUserSpecializations = aUserSpecializations;
      this.mSpecializedList = aRulesetList == null ? new ArrayList(32) : new ArrayList(aRulesetList.size());
      if (aRulesetList != null) {
         for(int i = 0; i < aRulesetList.sizeUnlocalized(); ++i) {
            this.appendUnlocalized(aRulesetList.getSpecialized(i));
         }

         // Runs after mUserSpecializations and mSpecialized are assigned, because the comparison
         // reads them.
         if (this.doesSpecializationMatch(aRulesetList)) {
            this.mSpecializedHash = aRulesetList.getLocalizedHash();
         }

         this.applySpecializations();
      }

   }

   public boolean doesSpecializationMatch(RulesetList aRulesetList) {
      return Hasher.doTheNonRulesetListPartsMatch(this, (RulesetListImpl)aRulesetList);
   }

   public boolean doesSpecializationMatch(UserSpecializations specializations, boolean isLocalized) {
      return Hasher.doTheNonRulesetListPartsMatch(this.mUserSpecializations, this.mSpecialized, specializations, isLocalized);
   }

   /**
    * Requires the given locale to equal the specializations' locale and the localized flag to
    * match; device and tenant are not compared.
    */
   public boolean doesLocalizationMatch(BasicLocale aLocale, boolean aLocalize) {
      return aLocale.equals(this.mUserSpecializations.getLocale()) && this.mSpecialized == aLocalize;
   }

   public BasicLocale getNormalizedLocale() {
      return this.mUserSpecializations.getLocale();
   }

   public boolean isSpecialized() {
      return this.mSpecialized;
   }

   public boolean isMobileOnlySpecialized() {
      return this.mMobileOnlySpecialized;
   }

   public boolean isReadOnly() {
      return this.mReadOnly;
   }

   /**
    * Appends the base ruleset by its fixed name when getBaseRuleset returns null; a
    * BadRulesetException for that name becomes an Error.
    */
   public void makeSureBaseRulesetIsIncluded() {
      RuleSetSpecification baseRss = this.getBaseRuleset();
      if (baseRss == null) {
         try {
            this.append(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES"));
         } catch (BadRulesetException e) {
            throw new Error("Logic error--cannot create ruleset from base ruleset name!");
         }
      }

   }

   /**
    * Captures what is needed to rebuild the list: the flags as Boolean, the unlocalized entries as
    * strings, the locale string, the device ID and the concrete class name.
    */
   public Map passivateData() {
      Map context = new HashMap();
      context.put("mSpecialized", this.mSpecialized ? Boolean.TRUE : Boolean.FALSE);
      context.put("mReadOnly", this.mReadOnly ? Boolean.TRUE : Boolean.FALSE);
      context.put("mUnlocalizedList", this.toListOfUnlocalizedStrings());
      context.put("mLocale", this.mUserSpecializations.getLocale().toString());
      context.put("mDevice", this.mUserSpecializations.getDevice().getDeviceID());
      context.put("mClass", this.getClass().getName());
      return context;
   }

   /**
    * Walks the input backwards so the batch keeps its order at the front: for input [X, Y], Y is
    * prepended first, then X, giving X, Y, and so on. Same-named entries are removed first, so
    * they move rather than repeat.
    */
   public boolean prepend(List rssUnknownList) {
      this.checkReadOnlyAccess();
      PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(rssUnknownList);

      for(int i = rssUnknownList.size() - 1; i >= 0; --i) {
         RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
         if (rss != null) {
            this.deleteUnlocalizedByName(rss);
            this.prependUnlocalized(rss);
         }
      }

      this.applySpecializations();
      this.clearCaches();
      return true;
   }

   /**
    * Adds the entry without duplicate filtering or removing a same-named entry.
    */
   public void prepend(RuleSetSpecification rss) {
      this.checkReadOnlyAccess();
      this.prependUnlocalized(rss);
      this.applySpecializations();
      this.clearCaches();
   }

   protected abstract void prependUnlocalized(RuleSetSpecification rss);

   /**
    * Rebuilds the list from the input. With keepPersonal and an existing personal ruleset, that
    * ruleset becomes the first entry and any personal entries in the input are skipped.
    */
   public boolean replace(List rssUnknownList, boolean keepPersonal) {
      this.checkReadOnlyAccess();
      RuleSetSpecification rssPersonal = keepPersonal ? this.getPersonalRuleset() : null;
      // Clears the specialized view as well; applySpecializations below rebuilds it.
      this.mSpecializedList.clear();
      this.clearUnlocalized();
      if (rssPersonal != null) {
         this.appendUnlocalized(rssPersonal);
      }

      for(int i = 0; i < rssUnknownList.size(); ++i) {
         RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(rssUnknownList.get(i));
         if (rss != null && (rssPersonal == null || !rss.isPersonal())) {
            this.appendUnlocalized(rss);
         }
      }

      this.applySpecializations();
      this.clearCaches();
      return true;
   }

   /**
    * The result comes from the subclass's replaceUnlocalized, and the rebuild and cache clearing
    * run whether or not it succeeded.
    */
   public boolean replace(RuleSetSpecification original, RuleSetSpecification replacement) {
      this.checkReadOnlyAccess();
      boolean result = this.replaceUnlocalized(original, replacement);
      this.applySpecializations();
      this.clearCaches();
      return result;
   }

   protected abstract boolean replaceUnlocalized(RuleSetSpecification original, RuleSetSpecification replacement);

   public UserSpecializations getSpecializations() {
      return this.mUserSpecializations;
   }

   public void setSpecializations(UserSpecializations specializations) {
      this.checkReadOnlyAccess();
      this.mUserSpecializations = specializations;
      this.applySpecializations();
      this.clearCaches();
   }

   /**
    * Builds new specializations with the same device and tenant and the parsed locale; if parsing
    * throws, the current specializations stay in place.
    */
   public void setLocale(String aLocale) throws InvalidLocaleException {
      this.checkReadOnlyAccess();
      this.mUserSpecializations = new UserSpecializationsImpl(this.mUserSpecializations.getDevice(), BasicLocaleImpl.createLocale(aLocale), this.mUserSpecializations.getTenantIdentifier());
      this.applySpecializations();
      this.clearCaches();
   }

   public void setLocalized(boolean localized) {
      this.checkReadOnlyAccess();
      this.mSpecialized = localized;
      this.applySpecializations();
      this.clearCaches();
   }

   /**
    * The hashes must be computed before the flag is set, because with nothing cached
    * getLocalizedHash and getNonPersonalHash call checkReadOnlyAccess and would then throw.
    */
   public void setReadOnly() {
      this.mSpecializedHash = this.getLocalizedHash();
      this.mNonPersonalHash = this.getNonPersonalHash();
      this.mReadOnly = true;
   }

   public int size() {
      return this.mSpecializedList.size();
   }

   public abstract int sizeUnlocalized();

   public abstract boolean supportsRulesetTypes();

   public List toListOfStrings() {
      List result = new ArrayList(this.size());

      for(int i = 0; i < this.size(); ++i) {
         result.add(this.get(i).toString());
      }

      return result;
   }

   public List toListOfUnlocalizedStrings() {
      List result = new ArrayList(this.sizeUnlocalized());

      for(int i = 0; i < this.sizeUnlocalized(); ++i) {
         result.add(this.getSpecialized(i).toString());
      }

      return result;
   }

   /**
    * Passes true for both flags to toStringRep, whereas Hasher passes this list's localized flag.
    */
   public String toString() {
      StringBuffer buffer = StringBufferFactory.acquire(2048);
      PREngineProvider.getExec().getStaticRulesetList().toStringRep(buffer, this, true, true);
      return StringBufferFactory.exchangeForString(buffer);
   }

   /**
    * Builds the specialized list from this list's unlocalized entries and specializations,
    * replacing the field reference.
    */
   private void applySpecializations() {
      RSLSpecializer specializer = new RSLSpecializerImpl(this);
      this.mSpecializedList = specializer.getSpecializedList();
   }

   public void toMap(SortedMap<String, Object> aOutput) {
      aOutput.put("localizedHash", this.getLocalizedHash());
      aOutput.put("specializations", this.getSpecializations());
      aOutput.put("rulesets", this.toListOfStrings());
   }

   /**
    * Returns the internal specialized list reference itself.
    */
   public List getLocalizedList() {
      return this.mSpecializedList;
   }

   public RuleSetSpecification get(String aRulesetName) {
      for(int i = 0; i < this.mSpecializedList.size(); ++i) {
         RuleSetSpecification rss = (RuleSetSpecification)this.mSpecializedList.get(i);
         if (aRulesetName.equals(rss.getName())) {
            return rss;
         }
      }

      return null;
   }

   /**
    * Index in the specialized list of the first exact-name match, or -1 if there is none.
    */
   public int getIndex(String rssName) {
      for(int i = 0; i < this.mSpecializedList.size(); ++i) {
         if (rssName.equals(((RuleSetSpecification)this.mSpecializedList.get(i)).getName())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Hashing and matching helpers that read the lists' private fields directly.
    */
   static class Hasher {
      /**
       * Digests the hash prefix followed by the static list's string form of the rulesets,
       * rendered with the list's localized flag, using the engine's crypto utilities.
       */
      static String getLocalizedHash(RulesetListImpl rsl) {
         StringBuffer buffer = StringBufferFactory.acquire(2048);
         buffer.append(rsl.hashPrefix());
         PREngineProvider.getExec().getStaticRulesetList().toStringRep(buffer, rsl, true, rsl.mSpecialized);
         return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBufferFactory.exchangeForString(buffer));
      }

      static boolean doTheNonRulesetListPartsMatch(RulesetListImpl lhs, RulesetListImpl rhs) {
         return doTheNonRulesetListPartsMatch(lhs.mUserSpecializations, lhs.mSpecialized, rhs.mUserSpecializations, rhs.mSpecialized);
      }

      /**
       * Two lists match when their specializations are equal and their localized flags agree; the
       * ruleset entries themselves are not compared.
       */
      static boolean doTheNonRulesetListPartsMatch(UserSpecializations lhsSpecializations, boolean lhsIsLocalized, UserSpecializations rhsSpecializations, boolean rhsIsLocalized) {
         boolean doSpecializationsMatch = lhsSpecializations.equals(rhsSpecializations);
         boolean areBothListsLocalized = lhsIsLocalized == rhsIsLocalized;
         return doSpecializationsMatch && areBothListsLocalized;
      }
   }
}
