/*
 * Runs a batch edit pass over stored rules and tallies how many report messages. main prepares the
 * scanning environment, finds handleOne by reflection and hands it to RuleScanner for 24 scans,
 * one for each pair of three rule classes and eight rulesets, all driven from a single reused
 * parameter map. handleOne runs once per scanned rule and updates two static counters that main
 * reads back in its finally block. That block runs on every exit, so the totals, timing and
 * statistics are printed even when the lookup fails or a scan throws.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.pal.PALFormatStatistics;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;

/*
 * Functional Unit tester:
 * Runs FUAManager.edit on the model, when and activity rules of several rulesets
 * and counts the rules that report messages.
 *
 * Remember to inspect the log for error messages.
 */

public class FUAExOlsok
  {
    public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    public final static String VERSION = ModuleVersion.register ("$Id: FUAExOlsok.java,v 1.22 2006/04/26 21:10:43 devuser Exp $");
    private static final LogHelper oLog = new LogHelper (FUAExOlsok.class);

    private static final String sMaxExtract = "-1";
    private static final boolean bSimulateRuntime = false;
    private static final boolean bProfiling       = false;

    /**
     * Running totals written only by handleOne and read in main's finally block. They start at
     * zero and are never reset, so they cover every scan of one run. A rule whose edit throws
     * still adds to gNumRules but not to gNumWithErrors.
     */
    private static int gNumRules = 0;
    private static int gNumWithErrors = 0;

    public static void main (String[] args)
      {
        try
          {
            // Design-time
            System.out.println ("Using design-time processing");
            // The environment is set up before the method lookup and before any scan, so every
            // performScan below runs inside it.
            RuleScanner.establishEnvironment(null);

            // handleOne is looked up by name and parameter types rather than called directly.
            // Renaming it or changing its single PublicAPI parameter makes getMethod throw, and
            // main then logs and returns without scanning anything.
            Method useMethod = null;
            try
              {
                Class[] parameterTypes = {PublicAPI.class};
                useMethod = FUAExOlsok.class.getMethod ("handleOne",
                                                    parameterTypes);
              }
            catch (NoSuchMethodException ex)
              {
                oLog.error ("Invalid method...", ex);
                // This return still passes through the finally block, so the summary is printed
                // with both counts at zero.
                return;
              }

            // One map serves every scan. Each put on the ruleset key replaces the previous value
            // while the class and extract keys carry over, and newParameters is called after every
            // change, before the next performScan. For example, after the put below, the map holds
            // the model class with the second ruleset.
            StringMap params = new HashStringMap ();
            params.put ("pega.maxextract", sMaxExtract);
            params.put ("pega.class", "Rule-Obj-Model");
            params.put ("pega.ruleset", "Pega-RULES");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-WB");

            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-ProCom");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaWB-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaProCom-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaSample-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaRP");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);

            // Changing the class key starts the same eight-ruleset sequence again. The ruleset has
            // to be reset here because the map still holds the last ruleset of the model pass.
            params.put ("pega.class", "Rule-Obj-When");
            params.put ("pega.ruleset", "Pega-RULES");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-WB");

            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-ProCom");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaWB-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaProCom-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaSample-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaRP");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);

            params.put ("pega.class", "Rule-Obj-Activity");
            params.put ("pega.ruleset", "Pega-RULES");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-WB");

            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-ProCom");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "Pega-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaWB-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaProCom-Test");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaSample-IntSvcs");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
            params.put ("pega.ruleset", "PegaRP");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);
          }
        finally
          {
            System.out.println ("End of scaning session");
            // The summary is built from the static counters. For example, 120 rules with 7
            // reporting messages prints "Processed 120 rules, of which 7 had errors".
            System.out.println (
                new StringBuffer().append("Processed ").append
                (gNumRules).append
                (" rules, of which ").append
                (gNumWithErrors).append
                (" had errors").toString());
            System.out.println (RuleScanner.getTimingMessage (true));
            System.out.println(PALFormatStatistics.formatForPrint(PALFormatStatistics.getPALValueList(null)));

            oLog.shutdown();
          }
      }

    /**
     * Callback that RuleScanner invokes reflectively for each rule. It must stay public static
     * with exactly one PublicAPI parameter to match the lookup in main. It returns 1 on every
     * path, whether or not the edit succeeds.
     */
    public static int handleOne (PublicAPI aTools)
      {
        ClipboardPage thePage = aTools.getStepPage ();
        // Clearing first means getMessagesAll below reflects only what this edit added, so
        // messages already on the page are not counted.
        thePage.clearMessages();

        gNumRules++;

        System.out.println (thePage.getString ("pzInsKey"));

        try
          {
            // The cast sits inside the try, so an aTools that is not an Executable lands in the
            // catch and is logged like any other failure.
            FUAManager.edit ((Executable)aTools, true, false);

            String msgs = thePage.getMessagesAll();

            // Any non-empty message text marks the rule as having errors. The messages are printed
            // right after the rule's key, which pairs each block with its rule.
            if (msgs.length() > 0 )
              {
                gNumWithErrors++;
                System.out.println (msgs);
              }
          }
        catch (Exception ex)
          {
            // The exception is logged and swallowed, so handleOne still returns normally to the
            // scanner.
            oLog.error ("Exception caught", ex);
          }

        return 1;
      }
  }
