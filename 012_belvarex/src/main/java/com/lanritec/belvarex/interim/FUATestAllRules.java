/*
 * Runs an edit pass over stored rules and prints every message a rule reports, without counting.
 * main sets up the scanning environment, looks up handleOne by reflection and runs 18 scans
 * through RuleScanner, one for each pair of three rule classes and six rulesets, from one reused
 * parameter map. handleOne is called once per scanned rule. The finally block prints the timing
 * and statistics on every exit, including an early return.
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
 * and prints the messages each rule reports.
 *
 * Remember to inspect the log for error messages.
 */

public class FUATestAllRules
  {
    public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    public final static String VERSION = ModuleVersion.register ("$Id: FUATestAllRules.java,v 1.8 2006/04/26 21:10:43 devuser Exp $");
    private static final LogHelper oLog = new LogHelper (FUATestAllRules.class);

    /**
     * Put under the maxextract key once at the start, then carried unchanged through every later
     * scan because only the class and ruleset keys are overwritten.
     */
    private static final String sMaxExtract = "-1";

    public static void main (String[] args)
      {
        try
          {
            RuleScanner.establishEnvironment(null);

            // The callback is resolved by name and by a single PublicAPI parameter. If handleOne
            // is renamed or its signature changes, getMethod throws, the error is logged, and the
            // finally block still runs.
            Method useMethod = null;
            try
              {
                Class[] parameterTypes = {PublicAPI.class};
                useMethod = FUATestAllRules.class.getMethod ("handleOne",
                                                    parameterTypes);
              }
            catch (NoSuchMethodException ex)
              {
                oLog.error ("Invalid method...", ex);
                return;
              }

            // Each put on the ruleset key overwrites the previous one, and newParameters is called
            // again before each performScan so that every scan gets the current class and ruleset
            // pair.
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

            // The ruleset must be set back to the first one when the class changes, because the
            // map still holds the last ruleset of the previous pass.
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

            // The last class pass repeats the same six rulesets in the same order.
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
          }
        finally
          {
            System.out.println ("End of scaning session");
            System.out.println (RuleScanner.getTimingMessage (true));
            System.out.println(PALFormatStatistics.formatForPrint(PALFormatStatistics.getPALValueList(null)));
            oLog.shutdown();
          }
      }

    /**
     * Reflective callback run for each scanned rule. It must stay public static with one PublicAPI
     * parameter. It returns 1 on every path.
     */
    public static int handleOne (PublicAPI aTools)
      {
        ClipboardPage thePage = aTools.getStepPage ();
        // Messages are cleared before the edit so that only this rule's output is printed below
        // its key.
        thePage.clearMessages();

        System.out.println (thePage.getString ("pzInsKey"));

        try
          {
            // This is called with false as its second argument. The cast is inside the try, so a
            // failing cast is logged in the catch rather than ending the scan.
            FUAManager.edit ((Executable)aTools, false, false);

            String msgs = thePage.getMessagesAll();

            // Rules that report nothing print only their key line.
            if (msgs.length() > 0 )
              System.out.println (msgs);
          }
        catch (Exception ex)
          {
            // The exception is logged and handleOne returns normally, so later rules are still
            // handed to it.
            oLog.error ("Exception caught", ex);
          }
        return 1;
      }
  }
