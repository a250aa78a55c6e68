/*
 * Collects which ICU classes the Java sources walked by PMD refer to, through type references and
 * name prefixes, and sorts each reference as emulated, partially emulated or other ICU use. apply
 * puts a new statistics object into the rule context under "ICUStats" before the traversal. Both
 * visit methods pass node names to checkOneNode, which sets flags and adds names on that shared
 * object. After the traversal the same object is moved to "ICUSummary". checkOneNode reads the
 * object from the context and casts it, so it relies on apply having stored it first.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTPrimaryPrefix;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.TreeSet;

public class PMDCheckICUUsage extends AbstractJavaRule
{
  public static final String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";
  public static final String VERSION   = ModuleVersion.register ("$Id: PMDCheckICUUsage.java 0 2019-10-10 14:59:04Z - $");

  /**
   * Package names are stored without the leading "com." or "com.lanritec." so one table matches both
   * prefixes; matching starts at the "ibm.icu" offset.
   */
  private static String[] gEmulatedClasses = {
      "ibm.icu.math.BigDecimal",
      "ibm.icu.text.Collator",
      "ibm.icu.text.DateFormatSymbols",
      "ibm.icu.text.DateFormat",
      "ibm.icu.text.DecimalFormatSymbols",
      "ibm.icu.text.DecimalFormat",
      "ibm.icu.text.NumberFormat",
      "ibm.icu.text.SimpleDateFormat",
      "ibm.icu.util.Calendar",
      "ibm.icu.util.Currency",
      "ibm.icu.util.GregorianCalendar",
      "ibm.icu.util.TimeZone"
    };
  /**
   * These names get their own partial bucket, but they are only consulted when no entry of
   * gEmulatedClasses matched as a whole name.
   */
  private static String[] gPartiallyEmulatedClasses = {
      "ibm.icu.impl.ICUResourceBundle",
      "ibm.icu.impl.LocaleUtility",
      "ibm.icu.lang.UCharacter",
      "ibm.icu.math.MathContext",
      "ibm.icu.text.RuleBasedNumberFormat",
      "ibm.icu.util.UResourceBundle"
    };

  /**
   * When true, names that fully match an emulated class are also collected into emulatedNames;
   * otherwise only other and partial references record a name.
   */
  private static boolean gShowAllICUUse = false;


  /**
   * Type references carry the type name as written in their image, including any package
   * qualification used in the source.
   */
  @Override
  public Object visit ( ASTClassOrInterfaceType node, Object data )
  {
    checkOneNode (node.getImage (), data);
    return super.visit (node, data);
  } // visit

  /**
   * Only the first ASTName child of the prefix is checked, which covers qualified names used as
   * call or field-access targets.
   */
  @Override
  public Object visit ( ASTPrimaryPrefix node, Object data )
  {
    ASTName child = node.getFirstChildOfType (ASTName.class);
    if ( child != null )
    {
      String image = child.getImage ();
      checkOneNode (image, data);
    }
    return super.visit (node, data);
  } // visit


  @Override
  public void apply ( List acus, RuleContext ctx )
  {
    // A fresh statistics object per apply call makes each run start with every flag false and no
    // collected names.
    PreUpgradeRuleAnalyzer.PMDCheckICUStats stats = new PreUpgradeRuleAnalyzer.PMDCheckICUStats ();
    ctx.setAttribute ("ICUStats", stats);
    // Removing any earlier summary means the context never shows a summary from a previous run
    // while this traversal is in progress.
    ctx.removeAttribute ("ICUSummary");
    super.apply (acus, ctx);
    ctx.setAttribute ("ICUSummary", stats);
    ctx.removeAttribute ("ICUStats");
  } // apply


  /**
   * Records in the ICU statistics of the context which ICU classes the given name refers to.
   */
  private void checkOneNode ( String aRawJava, Object data )
  {
    if ( aRawJava != null )
    {
      // Only the first occurrence of "ibm.icu" in the name is examined, and all offsets below are
      // relative to it.
      int idx = aRawJava.indexOf ("ibm.icu");
      if ( idx > -1 )
      {
        PreUpgradeRuleAnalyzer.PMDCheckICUStats stats = (PreUpgradeRuleAnalyzer.PMDCheckICUStats)((RuleContext)data).getAttribute ("ICUStats");
        int len = aRawJava.length ();
        stats.isIcuReferenced = true;
        boolean anyMatch = false;
        boolean otherMatch = false;
        boolean partialMatch = false;
        // bgnidx is where the recorded name starts; it stays at idx when no known prefix precedes
        // "ibm.icu".
        int bgnidx = idx;

        // For "com.lanritec.ibm.icu..." both checks pass, and the later "com.lanritec." check wins, so
        // bgnidx starts at the longest prefix.
        if ( idx >= 4 && aRawJava.regionMatches (idx-4, "com.", 0, 4) )
        {
          stats.usesComIBM = true;
          bgnidx = idx - 4;
        }
        if ( idx >= 9 && aRawJava.regionMatches (idx-9, "com.lanritec.", 0, 9) )
        {
          stats.usesComPEGA = true;
          bgnidx = idx - 9;
        }
        // 12 is the length of "ibm.icu.impl", so names in the impl package and below set this flag
        // whether or not they match a listed class.
        if ( aRawJava.regionMatches (idx, "ibm.icu.impl", 0, 12) )
        {
          stats.usesIcuImpl = true;
        }
        // Example: for "com.ibm.icu.util.CalendarData", the entry "ibm.icu.util.Calendar" matches
        // at idx but is followed by 'D', so it counts as other use and the loop keeps looking; no
        // entry matches whole, so the name is recorded as other.
        for ( int sidx = 0; sidx < gEmulatedClasses.length; ++sidx )
        {
          if ( aRawJava.regionMatches (idx, gEmulatedClasses[sidx], 0, gEmulatedClasses[sidx].length ()) )
          {
            int pos = idx + gEmulatedClasses[sidx].length ();
            // A whole-name match needs the entry to end the string or to be followed by a
            // non-identifier character such as '.' or '('.
            if ( (pos == len) || ((pos < len) && !Character.isJavaIdentifierPart (aRawJava.charAt (pos))) )
            {
              stats.usesEmulatedClasses = true;
              anyMatch = true;
              break;
            }
            else if ( pos < len )
            {
              // Note: treating something like ibm.icu.text.DecimalFormatSymbols just like ibm.icu.text.DecimalFormat
              //       would not be the end of the world.
              stats.usesOtherClasses = true;
              otherMatch = true;
            }
          }
        }
        if ( !anyMatch )
        {
          for ( int sidx = 0; sidx < gPartiallyEmulatedClasses.length; ++sidx )
          {
            if ( aRawJava.regionMatches (idx, gPartiallyEmulatedClasses[sidx], 0, gPartiallyEmulatedClasses[sidx].length ()) )
            {
              int pos = idx + gPartiallyEmulatedClasses[sidx].length ();
              if ( (pos == len) || ((pos < len) && !Character.isJavaIdentifierPart (aRawJava.charAt (pos))) )
              {
                stats.usesPartiallyEmulatedClasses = true;
                partialMatch = true;
                anyMatch = true;
                break;
              }
              else if ( pos < len )
              {
                // Note: treating something like ibm.icu.text.DecimalFormatSymbols just like ibm.icu.text.DecimalFormat
                //       would not be the end of the world.
                stats.usesOtherClasses = true;
                otherMatch = true;
              }
            }
          }
        }
        // A name that matched no entry as a whole, such as a bare package like "com.ibm.icu.text",
        // counts as other ICU use.
        if ( !anyMatch )
        {
          stats.usesOtherClasses = true;
          otherMatch = true;
        }
        // When choosing the bucket, otherMatch wins over partialMatch, so a name that first hit an
        // entry only as a longer name goes to otherNames even if a later partial entry matched it
        // whole.
        if ( otherMatch || partialMatch || (gShowAllICUUse && anyMatch) )
        {
          int end = -1;
          // The scan starts after the seven characters of "ibm.icu" and stops at the first
          // character that is neither '.' nor part of an identifier, so a trailing member name
          // stays in the recorded name, e.g. "com.ibm.icu.util.ULocale.getDefault".
          for ( int pos = idx+7; pos < len; ++pos )
          {
            char ch = aRawJava.charAt (pos);
            if ( (ch != '.') && !Character.isJavaIdentifierPart (ch) && !Character.isJavaIdentifierStart (ch) )
            {
              end = pos;
              break;
            } // if
          } // for
          // No terminating character was found, so the name runs to the end of the string.
          if ( end < 0 )
          {
            end = len;
          }
          // Starting at bgnidx keeps a recognised "com." prefix in the recorded name.
          String otherName = aRawJava.substring (bgnidx, end);
          if ( otherMatch )
          {
            // The sets are created lazily, so null means nothing has been recorded; TreeSet keeps
            // the names sorted and drops duplicates.
            if ( stats.otherNames == null )
            {
              stats.otherNames = new TreeSet<String> ();
            }
            stats.otherNames.add (otherName);
          }
          else if ( partialMatch )
          {
            if ( stats.partialNames == null )
            {
              stats.partialNames = new TreeSet<String> ();
            }
            stats.partialNames.add (otherName);
          }
          else
          {
            if ( stats.emulatedNames == null )
            {
              stats.emulatedNames = new TreeSet<String> ();
            }
            stats.emulatedNames.add (otherName);
          } // if
        } // if
      } // if
    } // if
  } // checkOneNode

} // PMDCheckICUUsage
