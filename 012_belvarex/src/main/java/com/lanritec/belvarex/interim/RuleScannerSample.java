/*
 * Scans rules of class Rule-Obj-When in ruleset Pega-RULES, handing performScan a reflective
 * handle to handleOne. For each rule page it receives, handleOne prints the page's pzInsKey, runs
 * checkJavaGeneration and prints any page messages. The finally block shuts the log down on every
 * exit path, including the early return after a failed lookup.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.search.RuleScanner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;

public class RuleScannerSample
{
        public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
        public static final String VERSION = ModuleVersion.register("$Id: RuleScannerSample.java,v 1.6 2006/04/26 21:10:43 rroe Exp $");

        private static final LogHelper oLog = new LogHelper( RuleScannerSample.class );

        public static void main(String[] args)
        {
                try
                {
                        StringMap params = new HashStringMap();
                        params.put( "pega.class", "Rule-Obj-When" );
                        params.put( "pega.ruleset", "Pega-RULES" );
                        
                        // The environment is set up from the class and ruleset parameters before
                        // the method lookup and the scan.
                        RuleScanner.establishEnvironment( params );

                        Method useMethod = null;
                        try
                        {
                                // getMethod finds only public methods, and only with exactly this
                                // parameter list, so handleOne must stay public and take a single
                                // PublicAPI.
                                Class[] parameterTypes = new Class[]{ PublicAPI.class };
                                useMethod = RuleScannerSample.class.getMethod( "handleOne", parameterTypes );
                        }
                        catch ( NoSuchMethodException ex )
                        {
                                // Returning here still runs the finally block, so the log is shut
                                // down.
                                oLog.error( "Invalid method...", ex );
                                return;
                        }
                        RuleScanner.performScan( useMethod );
                }
                finally
                {
                        oLog.shutdown();
                }
        }

        /**
         * The argument is cast to PegaAPI, so any other PublicAPI implementation throws
         * ClassCastException; the method returns 1 on every path.
         */
        public static int handleOne( PublicAPI aTools )
        {
                PegaAPI pega = (PegaAPI) aTools;
                
                ClipboardPage thePage = aTools.getStepPage();
                
                System.out.println( thePage.getString( "pzInsKey" ) );
                pega.checkJavaGeneration();
                
                String theMessages = thePage.getMessagesAll();
                // Messages are printed only when the page holds some.
                if (theMessages.length() > 0)
                {
                        System.out.println(theMessages);
                }
                return 1;
        }
        
}
