package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;

public class RuleScannerSample {
  /**
   @name Interface Constants
   @brief Define the constants used
   */
  //@{
  //! Copyright notice
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  //@}

  /** @name Data members */
  //@{
  //! Version string of this module
  public static final String VERSION = ModuleVersion.register("$Id: RuleScannerSample.java 0 2019-10-10 14:59:03Z - $");

  //! Logging support
  private static final LogHelper oLog = new LogHelper(RuleScannerSample.class);
  //@}

  /**
   This one executes.
   */
  public static void main(String[] args) throws DatabaseException {
    try {
      // Define the necessary params to complete the basic environment
      // Other parameters can be set up to to change the default behaviors
      StringMap params = new HashStringMap();
      // These two entries are the ones establishEnvironment needs; other keys only change default
      // behaviour.
      params.put("pega.class", "Rule-Obj-When");
      params.put("pega.ruleset", "Pega-RULES");

      // Setup the basic environment (need pega.class and pega.ruleset)
      RuleScannerUtility.establishEnvironment(params);

      // Identify the method to be used when examining the rules
      Method useMethod = null;

      try {
        Class[] parameterTypes = new Class[] {PublicAPI.class};
        // handleOne is looked up by reflection, so its name and its single PublicAPI parameter
        // must stay as written here or the scan cannot start.
        useMethod = RuleScannerSample.class.getMethod("handleOne", parameterTypes);
      } catch (NoSuchMethodException ex) {
        oLog.error("Invalid method...", ex);
        // Returning from inside the try still runs the finally block, so logging is shut down on
        // this path too.
        return;
      }

      // Process each of the rules
      RuleScannerUtility.performScan(useMethod);
    }
    finally {
      // Locks and other resources
      oLog.shutdown();
    }
  }

  /**
   Handles one rule: prints its key, checks Java generation and prints any messages
   */
  public static int handleOne(PublicAPI aTools) {
    // The cast assumes the PublicAPI passed in by the scan also implements PegaAPI; any other
    // implementation throws ClassCastException.
    PegaAPI pega = (PegaAPI)aTools;
    ClipboardPage thePage = aTools.getStepPage();
    System.out.println(thePage.getString("pzInsKey"));

    pega.checkJavaGeneration();
    // Messages are read after checkJavaGeneration so that they include what the generation check
    // added to the page.
    String theMessages = thePage.getMessagesAll();
    if (theMessages.length() > 0) {
      System.out.println(theMessages);
    }

    // Returns 1 for every rule, whether or not messages were found.
    return 1;
  }
}
