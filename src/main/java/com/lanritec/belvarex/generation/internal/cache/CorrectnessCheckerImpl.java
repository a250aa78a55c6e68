/*
 * Checks every enabled entry of a snapshot of the assembly cache against its rules, then logs a
 * summary. verifyCorrectnessOfAssemblyCache walks each list of entries and hands each entry to
 * verifyEntry. verifyEntry checks the assembled class name, compares the recorded rules with the
 * rule count, and looks up each dependent rule's instance key through ruleExists. Two sets shared
 * across the whole run remember keys already found or already missing, so each key reaches the
 * database at most once.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.CorrectnessChecker;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * EXPERIMENTAL: walks every entry of the assembly cache and checks that it still agrees with its
 * rules. An enabled entry must name its assembled class, count the rules it records, and every
 * rule it depends on must still open from the database; each disagreement is logged as a warning
 * with the entry, and a summary closes the run.
 */
public class CorrectnessCheckerImpl implements CorrectnessChecker
{
  private static final String VERSION = ModuleVersion.register("$Id: CorrectnessCheckerImpl.java $");

  private static final LogHelper oLog = new LogHelper(CorrectnessCheckerImpl.class);

  public void verifyCorrectnessOfAssemblyCache(PRThread tls)
  {
    // Works on a snapshot, so entries added or dropped during the walk do not disturb the
    // iteration.
    Map<String, RAEntryBase[]> snapshot = PREngineProvider.getGen().getAssemblyCache().getEntryListSnapshot();
    Database db = tls.getDatabase();
    // A rule that several entries use is opened once.
    Set<String> present = new HashSet<String>();
    Set<String> missing = new HashSet<String>();
    int checked = 0;
    int faulty = 0;
    for (Map.Entry<String, RAEntryBase[]> list : snapshot.entrySet())
    {
      RAEntryBase[] entries = list.getValue();
      if (entries == null)
        continue;
      for (RAEntryBase entry : entries)
      {
        if (entry == null || !entry.isEnabled())
          continue;
        // Only non-null enabled entries are counted. Null lists and disabled entries appear in
        // neither total.
        checked++;
        if (!verifyEntry(tls, db, list.getKey(), entry, present, missing))
          faulty++;
      }
    }
    oLog.infoForced("Assembly cache correctness check: " + checked + " entries checked, " + faulty
        + " found in disagreement with their rules");
  }

  private boolean verifyEntry(PRThread tls, Database db, String aListKey, RAEntryBase aEntry,
      Set<String> aPresent, Set<String> aMissing)
  {
    // Checks go on after a failure, so one entry can log several disagreements while still
    // counting once as faulty.
    boolean correct = true;
    String className = aEntry.getAssembledClassName();
    if (className == null || className.length() == 0)
    {
      oLog.warn("Cache entry " + aListKey + " names no assembled class");
      correct = false;
    }
    String[] rulesUsed = aEntry.getRulesUsed();
    // A null rule list counts as zero recorded rules, so an entry with null rules and a count of 0
    // agrees.
    int recorded = rulesUsed == null ? 0 : rulesUsed.length;
    if (recorded != aEntry.getRuleCount())
    {
      oLog.warn("Cache entry " + aListKey + " (" + className + ") counts " + aEntry.getRuleCount()
          + " rules but records " + recorded);
      correct = false;
    }
    DependentRuleInfo[] dependents = aEntry.getDependentRuleInfos();
    if (dependents == null)
      return correct;
    for (DependentRuleInfo info : dependents)
    {
      String insKey = info.getInsKey();
      // Blank keys are skipped, and a key already known to open costs nothing.
      if (insKey == null || insKey.length() == 0 || aPresent.contains(insKey))
        continue;
      // A key already in the missing set is not opened again. It is still warned about here,
      // because this entry also depends on it.
      if (!aMissing.contains(insKey))
      {
        if (ruleExists(db, insKey))
        {
          aPresent.add(insKey);
          continue;
        }
        aMissing.add(insKey);
      }
      oLog.warn("Cache entry " + aListKey + " (" + className + ") depends on " + insKey
          + ", which no longer opens from the database");
      correct = false;
    }
    return correct;
  }

  private boolean ruleExists(Database db, String aInsKey)
  {
    try
    {
      // A null page means the rule did not open. A database exception is logged and then treated
      // the same way, so the key joins the missing set.
      ClipboardPage rule = db.open(aInsKey, false, true, false, null);
      return rule != null;
    }
    catch (DatabaseException e)
    {
      oLog.warn("Could not open " + aInsKey + " while checking the assembly cache", e);
      return false;
    }
  }
}
