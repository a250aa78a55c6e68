/*
 * Runs ClassTableLookup in a separate launcher run and checks its printed lines, so every
 * assertion matches text rather than objects.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The class map's table of a class on the started engine, from the table mappings
 * (Data-Admin-DB-Table) of the shipped rule base (needs bin/setup-db.sh after mvn package).
 */
public class ClassMapImplTest
{
  @Test
  public void aClassTakesItsOwnMappingOrThatOfItsNearestPatternAncestor() throws Exception {
    // The arguments mix a class with its own mapping, classes that take a mapping from a pattern
    // ancestor, a class with no mapping and a class that is unknown.
    LauncherRun r = LauncherRun.run(ClassTableLookup.class.getName(),
        "Rule-Obj-Property", "Rule-Declare-Expressions", "Rule-RuleSet-Name", "Work-", "Nope-Class");
    // A nonzero exit code fails the test with the whole log as the message.
    assertEquals(r.log, 0, r.exitCode);
    // Rule- maps to pr4_base, Rule-Declare- to pr4_rule, Rule-Obj-Property to its own table.
    assertTrue(r.log, r.log.contains("Rule-Obj-Property -> pr4_rule_property\n"));
    assertTrue(r.log, r.log.contains("Rule-Declare-Expressions -> pr4_rule\n"));
    assertTrue(r.log, r.log.contains("Rule-RuleSet-Name -> pr4_base\n"));
    // No mapping along the pattern: the table for other instances.
    assertTrue(r.log, r.log.contains("Work- -> pr_other\n"));
    // An unknown class prints the simple name of its exception in place of a table.
    assertTrue(r.log, r.log.contains("Nope-Class -> BadClassDefinitionException\n"));
  }
}
