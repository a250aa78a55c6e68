/*
 * Runs an edit pass over stored rules with a profiling agent switched on around the bulk of the
 * scans, and tallies how many rules report messages. main first runs one scan of model rules in
 * the first ruleset, then configures ProfileAgent from a parameter map, then runs 24 scans
 * covering three rule classes across eight rulesets. Every scan calls handleOne reflectively, and
 * handleOne updates two static counters. The finally block stops and disables the agent and then
 * prints the totals, timing and statistics, on every exit including the early return after a
 * failed lookup.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.pal.PALFormatStatistics;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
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
 * with the profile agent tracing the ExpressionParser, and counts the rules
 * that report messages.
 *
 * Remember to inspect the log for error messages.
 */

public class FUAgcOlsok
  {
    public final static String COPYRIGHT =
      "Copyright (c) 2004  Example Corp.";
    public final static String VERSION = ModuleVersion.register ("$Id: FUAgcOlsok.java,v 1.6 2006/04/26 21:10:43 devuser Exp $");
    private static final LogHelper oLog = new LogHelper (FUAgcOlsok.class);

    /**
     * Extract limit for the 24 profiled scans. The unprofiled first scan uses its own literal
     * instead.
     */
    private static final String sMaxExtract = "5";
    private static final boolean bSimulateRuntime = false;
    private static final boolean bProfiling       = false;

    /**
     * Shared between handleOne, which increments them, and main's finally block, which prints
     * them. The rules from the unprofiled first scan are included too, since that scan uses the
     * same callback.
     */
    private static int gNumRules = 0;
    private static int gNumWithErrors = 0;

    public static void main (String[] args)
      {
        // Declared outside the try so the finally block can reuse the same map to send the disable
        // setting to the agent.
        StringMap params = new HashStringMap();

        try
          {
            // Design-time
            System.out.println ("Using design-time processing");
            RuleScanner.establishEnvironment(null);

            Method useMethod = null;
            try
              {
                Class[] parameterTypes = {PublicAPI.class};
                useMethod = FUAgcOlsok.class.getMethod ("handleOne",
                                                    parameterTypes);
              }
            catch (NoSuchMethodException ex)
              {
                oLog.error ("Invalid method...", ex);
                // Returning here skips the agent setup, but the finally block still calls
                // stopProfiling and the disable step.
                return;
              }

            // The first scan covers the model class in the first ruleset with a limit of "2",
            // before the profiling agent is configured. The same class and ruleset are scanned
            // again below with sMaxExtract.
            params.put ("pega.maxextract", "2");
            params.put ("pega.class", "Rule-Obj-Model");
            params.put ("pega.ruleset", "Pega-RULES");
            RuleScanner.newParameters (params);
            RuleScanner.performScan (useMethod);

            // test the profile agent
            params.clear();
            // The map now carries only agent settings. It was cleared first so the scan keys do
            // not reach initializeProfileAgent.
            params.putString("tracefile", "c:/temp/profileRA.txt");
            params.putString("tracedepth", "12");
            params.putString("tracepoint", "ExpressionParser");
            params.putString("enable", "true");

            // The agent is set up after the first scan and before the loop, so only the scans
            // below run with it configured.
            ProfileAgent.initializeProfileAgent(params);

            // Cleared again so the agent keys are not passed to newParameters for the following
            // scans.
            params.clear();

            // All three scan keys must be put again because the map was emptied. After this, only
            // the ruleset key changes until the class switches.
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

            // When the class switches, the ruleset is reset to the first one, because the map
            // still holds the last ruleset of the model pass.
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

            // The final class pass covers the same eight rulesets in the same order.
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
            // stop and turn off the profile agent
            ProfileAgent.stopProfiling("ExpressionParser");
            // The map is emptied so that the agent receives only the disable setting, not the scan
            // keys left over from the last scan.
            params.clear();

            params.putString("disable", "true");
            // The same initialize call is used for turning the agent off, this time driven by the
            // disable key. It runs after stopProfiling for the traced point.
            ProfileAgent.initializeProfileAgent(params);

            System.out.println ("End of scaning session");
            // Totals include the first scan. For example, 2 rules there plus 118 in the loop
            // prints "Processed 120 rules".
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
     * Reflective callback for each scanned rule. It must keep this public static signature with
     * one PublicAPI parameter to match the lookup in main. It returns 1 on every path.
     */
    public static int handleOne (PublicAPI aTools)
      {
        ClipboardPage thePage = aTools.getStepPage ();
        thePage.clearMessages();

        // Incremented before the edit, so a rule whose edit throws still counts toward the total
        // but not toward the error count.
        gNumRules++;

        System.out.println (thePage.getString ("pzInsKey"));

        try
          {
            // The cast and the edit both sit inside the try, so any exception from either is
            // logged in the catch and the scan goes on.
            FUAManager.edit ((Executable)aTools, true, false);

            String msgs = thePage.getMessagesAll();

            // A rule counts as having errors exactly when the message text is non-empty. Clearing
            // the page at the top keeps earlier messages out of this check.
            if (msgs.length() > 0 )
              {
                gNumWithErrors++;
                System.out.println (msgs);
              }

          }
        catch (Exception ex)
          {
            // The exception is logged and swallowed, so handleOne returns 1 to the scanner as
            // usual.
            oLog.error ("Exception caught", ex);
          }
        return 1;
      }
  }
