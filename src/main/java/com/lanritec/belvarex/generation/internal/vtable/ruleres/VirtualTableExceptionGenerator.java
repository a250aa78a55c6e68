/*
 * Builds the diagnostic text shown when a virtual rule lookup finds no matching rule.
 * digestNotFoundMessage sorts each candidate into buckets by availability, by how its applies-to
 * class relates to the requested object class, and by whether its ruleset is in the caller's
 * ruleset list. It then hands every bucket and counter to getExceptionMessage, which writes one
 * line per non-empty bucket. abbreviateList formats each bucket, and insIdToDisplayName trims the
 * key shown to the user. A separate entry point gives the fixed message for a key with no
 * candidates, and all methods are static with no shared mutable state.
 */
package com.lanritec.belvarex.generation.internal.vtable.ruleres;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  This class helps generate error messages for no-rule-found cases in VirtualTableCandidateList
 */
public class VirtualTableExceptionGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableCandidateList.java 96446 2014-07-03 16:08:38Z jdoe $");

  /**
   * This method analyses candidates and produces error message
   */
  protected static String digestNotFoundMessage(VirtualRuleKey aKey,
                                                   VirtualTableCandidateList aCandidates,
                                                   RulesetList               aRulesetList,
                                                   EngineClassDefinition.I   aObjectClass) 
  {
    // An empty candidate list yields an empty string, so a header counting 0 rules is never
    // rendered.
    if ( aCandidates.size() < 1 )
    {
      return "";
    }
      
    // Each set holds at most one name per candidate, hence the sizing; sets collapse duplicates,
    // so three candidates on one subclass add 3 to countOutClass but only one name to
    // outClassCollection.
    Set<String> outClassCollection        = new HashSet<String>(aCandidates.size());
    Set<String> unClassCollection         = new HashSet<String>(aCandidates.size());
    Set<String> rulesetCollection         = new HashSet<String>(aCandidates.size());
    Set<String> candidatedWithoutObjClass = new HashSet<String> (aCandidates.size());
    Set<String> shouldBeAccessible        = new HashSet<String>(aCandidates.size());
    // Collects the distinct availability values that kept candidates out of the class and ruleset
    // analysis.
    Set<String> availCollection           = new HashSet<String>(6);
    // With no object class this stays null, and StringBuilder.append prints it as the text 'null'
    // in the message lines that name the applies-to class.
    String      pyClassName               = aObjectClass == null ? null : aObjectClass.getName() ;

    // Counters count candidates, not distinct names, and each drives one message line;
    // countInClass always equals countInRuleset plus countOutRuleset.
    int   unavail              = 0 ;
    int   countInClass         = 0 ;
    int   countInRuleset       = 0 ;
    int   countOutRuleset      = 0 ;
    int   countOutClass        = 0 ;
    int   unrelatedClass       = 0 ;
    int   canidateWithoutObjClass = 0 ;

    //find out reason for not finding a rule
    for (VirtualTableCandidate candidate : aCandidates)
    {
      // Only 'Yes' and 'Final' candidates are analysed by class and ruleset; any other
      // availability is tallied in the else branch.
      if ( candidate.getAvailability().equals("Yes")
        || candidate.getAvailability().equals("Final") )
      {
        ClassDefinition pyClass  = candidate.getObjectClass() ;

        // A candidate is related when its applies-to class is the requested class or one of its
        // ancestors; related candidates are then split by ruleset membership.
        if (pyClass != null 
          && (pyClass.isAncestorOf(pyClassName)||pyClass.equals(aObjectClass)) )
        {
          // The builder becomes a string exactly once, in whichever branch runs, holding the
          // ruleset name and version joined by a colon.
          StringBuilder rs = StringBuilderFactory.acquire(128);
          rs.append(candidate.getRuleset().getName()).append(":")
            .append(candidate.getRuleset().getVersionString());
          // A related rule whose ruleset is in the list goes to shouldBeAccessible; otherwise it
          // goes to rulesetCollection, and a non-zero countOutRuleset later also prints the whole
          // ruleset list.
          if (aRulesetList.containsIncludingRuleset(candidate.getRuleset()))
          {
            shouldBeAccessible.add(StringBuilderFactory.exchangeForString(rs));
            ++countInRuleset ;
          }
          else
          {
            rulesetCollection.add(StringBuilderFactory.exchangeForString(rs) );
            ++countOutRuleset ;
          }
          
          ++countInClass ;
        }
        else
        {
          // The requested class being an ancestor of the candidate's class means the rule sits on
          // a subclass; this test needs both classes to be non-null.
          if ((aObjectClass != null) && (pyClass != null) && aObjectClass.isAncestorOf(pyClass.getName()))
          {
            outClassCollection.add(pyClass.getName());
            ++countOutClass ;
          }
          else if (pyClass != null)
          {
            // Classed candidates that pass neither hierarchy test above are counted as unrelated.
            unClassCollection.add(pyClass.getName());
            ++unrelatedClass ;
          }
          else //could be pxObjClass Rule
          {
            // A candidate with no applies-to class is recorded by its instance class name instead.
            String className = candidate.getInstanceClass().getName();
            candidatedWithoutObjClass.add(className) ;
            ++canidateWithoutObjClass ;
          }
        }
      }
      else
      {
        availCollection.add(candidate.getAvailability());
        ++unavail ;
      }
    }

    // Sets and counters pass through unchanged; getExceptionMessage does no further
    // classification.
    return getExceptionMessage(aCandidates, aRulesetList, outClassCollection, unClassCollection, candidatedWithoutObjClass,
                          rulesetCollection, shouldBeAccessible, availCollection, pyClassName, unavail, countInClass, countInRuleset,
                          countOutRuleset, countOutClass, unrelatedClass, canidateWithoutObjClass, aKey);
  }

  protected static String getExceptionMessage(VirtualTableCandidateList aCandidates,
                                               RulesetList               aRulesetList,
                                               Set<String>               outClassCollection,
                                               Set<String>               unClassCollection,
                                               Set<String>               candidatedWithoutObjClass,
                                               Set<String>               rulesetCollection,
                                               Set<String>               shouldBeAccessible,
                                               Set<String>               availCollection,
                                               String                    pyClassName,
                                               int                       unavail,
                                               int                       countInClass,
                                               int                       countInRuleset,
                                               int                       countOutRuleset,
                                               int                       countOutClass,
                                               int                       unrelatedClass,
                                               int                       canidateWithoutObjClass,
                                               VirtualRuleKey            aKey)
  {
    // The header counts every candidate, unavailable ones included, and shows the key's group-by
    // value after insIdToDisplayName.
    StringBuilder  buf = StringBuilderFactory.acquire();
    String named = insIdToDisplayName(aKey.getGroupByKey());
    buf.append("The ").append(aCandidates.size()).append(" rules named '").append(named).append("' defined in the rulebase are:\n");

    //report errors
    if (countOutClass > 0)
      buf.append(countOutClass).append(" related to applies-to class '").append(pyClassName).append("', but were defined on subclasses: ").append(abbreviateList(outClassCollection)).append(".\n");
    // Both ruleset counters only grow together with countInClass, so this guard holds whenever
    // either line below has something to print.
    if (countInClass > 0)
    {
      if (countOutRuleset > 0)
        buf.append(countOutRuleset).append(" related to applies-to class '").append(pyClassName).append("', but were defined in rulesets which are not in your rulesetlist: ").append(abbreviateList(rulesetCollection)).append(".\n");
      if (countInRuleset > 0)
        buf.append(countInRuleset).append(" related to applies-to class '").append(pyClassName).append("', but were defined in rulesets which are seemingly inaccessible to you (check rulesetlist): ").append(abbreviateList(shouldBeAccessible)).append(".\n");
    }
    if (unrelatedClass > 0)
      buf.append(unrelatedClass).append(" unrelated to applies-to class '").append(pyClassName).append("', for example: ").append(abbreviateList(unClassCollection)).append(".\n");
    // Each availability value appears once however many candidates share it: one distinct value
    // prints quoted, several print in braces.
    if (unavail > 0)
      buf.append(unavail).append(" inaccessible because their availability was ").append(abbreviateList(availCollection)).append(".\n");
    if (canidateWithoutObjClass > 0)
      buf.append(canidateWithoutObjClass).append(" related to pxObjClass(without any appliesTOClass) ").append(abbreviateList(candidatedWithoutObjClass)).append(".\n");
    // The full ruleset list is appended only when some related rule sat outside it; entries are
    // joined by a comma and a line break, with no separator before the first and a line break
    // after the last.
    if (countOutRuleset > 0)
    {
      buf.append( "\n\nCurrent RulesetList:\n");
      Iterator<String> it = aRulesetList.toListOfStrings().iterator();
      boolean first = true;
      while (it.hasNext())
      {
        if (first)
        {
          first = false;
          buf.append(it.next());
        }
        else
          buf.append(",\n"+it.next());
      }
      buf.append("\n");
    }

    return StringBuilderFactory.exchangeForString(buf);
  }

  public static String getExceptionMessageForInvalidCandidateList(VirtualRuleKey aKey, ClassDefinition aObjectClass)
  {
      String displayClassName = aKey.getObjClass();

      return StringUtils.concat(0, "Failed to find a '", displayClassName, "' with the name '", 
              insIdToDisplayName(aKey.getGroupByKey()), aObjectClass != null ? "' that applies to '" + aObjectClass.getName() : "", 
              "'; no rules with this name were found in the rulebase."); 
  }
  
  /**
   * Drops everything up to and including the first '!', so 'X!Y!Z' becomes 'Y!Z'; a value with no
   * '!' is returned unchanged.
   */
  protected static String insIdToDisplayName(String aInsId)
  {
  	String forDisplay = aInsId;
  	int pos = aInsId.indexOf('!');
  	if (pos != -1)
  	  forDisplay = aInsId.substring(pos+1);
  	return forDisplay;
  }

  /**
   * A one-element set prints as a single quoted item; any other size prints in braces with
   * comma-separated items in HashSet iteration order, which is unspecified.
   */
  private static String abbreviateList(Set<String> aSet) 
  {
    StringBuilder buf = StringBuilderFactory.acquire();
    boolean abbrev = false;
    
    char delim_s = aSet.size() == 1 ? '\'' : '{';
    char delim_e = aSet.size() == 1 ? '\'' : '}';

    buf.append(delim_s);
    
    for (String item : aSet) 
    {
      if (!abbrev)
      {
        // The opening delimiter alone gives length 1, so no separator goes before the first item.
        if (buf.length() > 2) 
          buf.append(", ");
        // Once the text reaches 512 characters the trailing separator is removed and ',...' ends
        // the list, e.g. a 520-character '{..., b, ' becomes '{..., b,...}'; later items are
        // skipped although the loop keeps running.
        if (buf.length() < 512)
        {
          buf.append(item);
        } 
        else 
        {
          abbrev = true;
          int len = buf.length();
          // Removal is guarded because only a freshly appended separator leaves ', ' at the end.
          if ( buf.charAt(len-2) == ',' )
            buf.delete(len - 2, len);
          buf.append(",...");
        }
      }
    }
    buf.append(delim_e);
    
    return StringBuilderFactory.exchangeForString(buf);
  }
}
