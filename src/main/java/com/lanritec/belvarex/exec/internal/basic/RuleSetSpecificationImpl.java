/*
 * Holds one ruleset's name plus major, minor and revision numbers, where -1 marks a number as
 * unspecified, and answers version questions such as inclusion, equality, ordering and which of
 * two same-named rulesets is later. Every type check and toMap read the metadata object passed to
 * the constructor, and the constructor itself calls isTypeBranch, so that object must be non-null
 * when the instance is built. From the name the constructor also splits branch rulesets into
 * origin and branch parts, then flags the origin name as mobile or as carrying a locale tail.
 * toString returns the key supplied at construction rather than building text.
 */
package com.lanritec.belvarex.exec.internal.basic;

import org.apache.commons.lang.LocaleUtils;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.SortedMap;

public class RuleSetSpecificationImpl implements RuleSetSpecification, RuleSet, Comparable, MapSerializer
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION   = ModuleVersion.register("$Id: RuleSetSpecificationImpl.java 0 2019-10-10 14:58:58Z - $");

   private static final LogHelper oLog = new LogHelper(RuleSetSpecificationImpl.class);

   /**
    * Marker between origin and branch name; the first occurrence is used, so "Base_Branch_Fix"
    * gives origin "Base" and branch "Fix".
    */
   private final static String Branch_Pattern = "_Branch_";

   // A -1 value in any of the version fields indicates unspecified.
   private String  mName;
   private String  mBranchName;
   private String  mBranchOriginName;
   private int     mMajorVersion = -1;
   private int     mMinorVersion = -1;
   private int     mRevision = -1;
   /**
    * Key given at construction, returned unchanged by toString.
    */
   private String  mStringRep = null;
   private String  mVersionString = null;
   private boolean mPersonal = false;
   private RuleSetSpecificationCacheImpl.RuleSetMeta mMeta = null;
   private boolean mLocalized = false;
   private boolean mMobilized = false;
   private String mLocalePattern = null;

   /**
    * Leaves versions at -1 and name and metadata null, so methods reading either need them set
    * first.
    */
   protected RuleSetSpecificationImpl()
   {
   }

   RuleSetSpecificationImpl(String aName, int aMajorVersion, int aMinorVersion, int aRevision, String aVersionString, RuleSetSpecificationCacheImpl.RuleSetMeta meta, String aKey)
      throws BadRulesetException

   {
      mName = aName;
      mPersonal = mName.indexOf('@') > -1;
      mMajorVersion = aMajorVersion;
      mMinorVersion = aMinorVersion;
      mRevision = aRevision;
      mVersionString = aVersionString;
      mStringRep = aKey;
      mMeta = meta;

      // A branch ruleset's name must contain the marker: otherwise indexOf returns -1 and
      // substring(0, -1) on the next line throws StringIndexOutOfBoundsException.
      if (isTypeBranch()) {
        mBranchName = mName.substring(mName.indexOf(Branch_Pattern)+Branch_Pattern.length());
        mBranchOriginName = mName.substring(0, mName.indexOf(Branch_Pattern));
      }

      // derive locale and whether this ruleset is for a mobile app or not
      String origName = aName;
      // Using the origin name keeps the branch part out of mobile and locale detection.
      if (isTypeBranch()) origName = mBranchOriginName;

      // A mobile suffix skips locale detection, so a ruleset is never both mobilized and
      // localized.
      if (origName.endsWith("_mobile")) {
        mMobilized = true;

      } else {

        // Tries each tail after an underscore as a locale, from the left. "Sales_fr_FR" stores
        // "fr_FR" at once; "My_Rules_de" fails on "Rules_de", moves to "de" and stores that. If no
        // tail parses, idx reaches -1 and both fields stay unset.
        int idx = origName.indexOf('_');
        while (idx != -1) {
          String localePart = origName.substring(idx+1);
          try {
            LocaleUtils.toLocale(localePart);
            // detected value that maps to a locale
            mLocalized = true;
            mLocalePattern = localePart;
            break;

          } catch (IllegalArgumentException err) {
            origName = localePart;
            idx = origName.indexOf('_');
            continue;
          }
        }
      }
   }

   /**
    * Same name is required; an unspecified major includes any version; otherwise majors must
    * match. With this minor set and not above the other's, minors must be equal and the revision
    * unspecified or at least the other's, so 1.2.5 includes 1.2.3 but not 1.2.7 or 1.3.0. An
    * unspecified or higher minor returns true. A non-Impl argument throws ClassCastException.
    */
   public boolean isRulesetIncluded(RuleSetSpecification aRuleset)
   {
      RuleSetSpecificationImpl theRuleset = (RuleSetSpecificationImpl)aRuleset;

      if (!mName.equals(theRuleset.mName))
         return false;

      if (mMajorVersion == -1)
         return true;

      if (theRuleset.mMajorVersion != mMajorVersion)
         return false;

      if (mMinorVersion != -1 && mMinorVersion <= theRuleset.mMinorVersion)
         return mMinorVersion == theRuleset.mMinorVersion &&
                (mRevision == -1 || mRevision >= theRuleset.mRevision);

      return true;
   }

   public String getName()
   {
      return mName;
   }

   public String getBranchName(){return isTypeBranch() ? mBranchName : null;}
   public String getBranchOriginName(){return isTypeBranch() ? mBranchOriginName : null;}

   public int getMajorVersion()
   {
      return mMajorVersion;
   }

   public int getMinorVersion()
   {
      return mMinorVersion;
   }

   public int getRevision()
   {
      return mRevision;
   }

   //
   // Comparable implementation
   //

   /**
    * @return true is rulseets are the same. Ignores the version string and compares only the name and version numbers
    */
   public boolean equals(Object aOther)
   {
      if (aOther instanceof RuleSetSpecificationImpl)
      {
         RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;
         // The version string and key are ignored, matching the fields hashCode sums.
         return mRevision == other.mRevision && mMinorVersion == other.mMinorVersion && mMajorVersion == other.mMajorVersion && mName.equals(other.mName);
      }

      return false;
   }

   /**
    * Compare version numbers: major, then minor, then revision.
    *
  * @param aRuleset - the other specification
    * @return == 0: equal; < 0 : this's lower; > 0: this' higher
    */
   public int compareTo(Object aRuleset)
   {
      RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl)aRuleset;

      // Only same-named rulesets can be ordered; a mismatch throws rather than returning a value.
      if (!mName.equals(ruleset.mName))
         throw new IllegalArgumentException("Ruleset names do not match: " + mName + " vs " + ruleset.mName);

      // Plain subtraction, so an unspecified -1 sorts below 0: 2.-1 against 2.0 gives -1.
      int verdict = mMajorVersion - ruleset.mMajorVersion;
      if (verdict == 0)
      {
         verdict = mMinorVersion - ruleset.mMinorVersion;
         if (verdict == 0)
            verdict = mRevision - ruleset.mRevision;
      }
      return verdict;
   }

   public boolean compareNameAndMajorVersion(Object aOther)
   {
      RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;
      return mName.equals(other.mName) && mMajorVersion == other.mMajorVersion;
   }

   public int hashCode()
   {
      // Sums the same four fields equals compares, so equal objects share a hash.
      return mName.hashCode() + mMajorVersion + mMinorVersion + mRevision;
   }

   public String getVersionString()
   {
      return mVersionString;
   }

   public String toString()
   {
      return mStringRep;
   }

   /**
    * False for a different name or when aRS has no major. Otherwise this must be higher at the
    * first differing number, and that number on aRS must be specified: 2.1.0 beats 2.0.5, but not
    * 2.-1.-1, since the minor branch requires aRS minor to be at least 0.
    */
   public boolean hasLaterVersion(RuleSetSpecificationImpl aRS)
   {
       if (!mName.equals(aRS.getName()))
           return false;
       if ((aRS.getMajorVersion() == -1) && (mMajorVersion == -1))
           return false;
       if(aRS.getMajorVersion() == -1)
           return false;
       if(mMajorVersion == -1) // an unspecified version counts as later than aRS
           return true;
       if(mMajorVersion > aRS.getMajorVersion())
           return true;
       // An unspecified (-1) minor or revision on the other side never counts as beaten.
       if(mMajorVersion == aRS.getMajorVersion() && mMinorVersion > aRS.getMinorVersion() && aRS.getMinorVersion() >= 0)
           return true;
       else if (mMajorVersion == aRS.getMajorVersion() && mMinorVersion == aRS.getMinorVersion() && mRevision > aRS.getRevision() && aRS.getRevision() >= 0)
           return true;

       return false;
   }

   public boolean isPersonal()
   {
      return mPersonal;
   }

   public boolean isTypeOverride()
   {
      return "OVERRIDE".equals(mMeta.getType());
   }

   public boolean isTypeBranch()
   {
      return "BRANCH".equals(mMeta.getType());
   }

   public boolean isTypeStandard()
   {
      return "STANDARD".equals(mMeta.getType());
   }

   public boolean isRulesetApplicationBasedValidation() {
      return mMeta.isRulesetAppBasedValidation();
   }

   public boolean isSystemSpecific() {
      return mMeta.isSystemSpecificRuleset();
   }

   public String getRuleSetType() {
      return mMeta.getType();
   }

   public boolean isTypeComponent()
   {
      return "COMPONENT".equals(mMeta.getType());
   }

   public boolean isTypeShared()
   {
      return "SHARED".equals(mMeta.getType());
   }

   public boolean isTypePega()
   {
      return "PEGA".equals(mMeta.getType());
   }

   public boolean isTypePegaFW()
   {
      return "PEGAFW".equals(mMeta.getType());
   }

   public boolean isTypeProduction()
   {
      return "PRODUCTION".equals(mMeta.getType());
   }

   public boolean isTypeBranchPegaOrPega(){
      // A branch whose upper-cased name starts with the prefix tested here counts; anything else
      // falls back to isTypePega.
      return isTypeBranch() && mName.toUpperCase().startsWith("PEGA-") ? true : isTypePega();
   }

   /**
    * Adds six entries; the int and boolean values are autoboxed, and an existing key is
    * overwritten.
    */
   public void toMap(SortedMap<String,Object> aOutput)
   {
      aOutput.put("name", mName);
      aOutput.put("major", mMajorVersion);
      aOutput.put("minor", mMinorVersion);
      aOutput.put("revision", mRevision);
      aOutput.put("type", mMeta.getType());
      aOutput.put("ABV", mMeta.isRulesetAppBasedValidation());
   }

   @Override
   public boolean isLocalized() {
      return mLocalized;
   }

   @Override
   public boolean isMobilized() {
      return mMobilized;
   }

   @Override
   public String getLocalePattern() {
      return mLocalePattern;
   }
}
