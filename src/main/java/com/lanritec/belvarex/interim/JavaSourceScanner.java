/*
 * Searches rule source text for a string typed on standard input and prints the instance key of
 * each matching rule to standard error. main reads the string into gStringToFind. For each of
 * three rule classes it sets the class parameter, calls establishEnvironment and hands performScan
 * a reflected reference to handleOne, which inspects one page per call. The Class fields at the
 * end are filled lazily through classForName, which turns a missing class into
 * NoClassDefFoundError.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;

public class JavaSourceScanner
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Inc.";
public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: JavaSourceScanner.java,v 1.5 2006/04/26 21:10:43 jdoe Exp $");

  /**
   * Runs during static initialization and stores into javaSourceScannerClass; because that field
   * is declared later with no initializer, the stored value is not reset afterwards.
   */
  private static final LogHelper oLog = new LogHelper(JavaSourceScanner.javaSourceScannerClass == null ? JavaSourceScanner.javaSourceScannerClass = classForName("com.lanritec.belvarex.interim.JavaSourceScanner") : JavaSourceScanner.javaSourceScannerClass);

  private static int foo = 0;
  private static String gStringToFind;


  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) throws IOException, DatabaseException
    {
      try
      {
          BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
          System.out.print("String to find: ");
          gStringToFind = br.readLine();
          System.out.flush();
          // Closing the reader also closes the underlying System.in, so standard input cannot be
          // read again in this run.
          br.close();

          StringMap  params = new HashStringMap();

          // The same map is reused for all three passes; each pass overwrites this one key before
          // establishEnvironment is called again.
          params.put("pega.class", "Rule-Utility-Function");

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.establishEnvironment(params);

          Method  useMethod = null;

          try
          {
              Class[]  parameterTypes = {publicApiClass == null ? publicApiClass = classForName("com.lanritec.belvarex.pub.runtime.PublicAPI") : publicApiClass};

              // getMethod finds only a public method with exactly one PublicAPI parameter, so
              // handleOne must keep that signature; on failure main logs and returns, and the
              // finally block still shuts down the log.
              useMethod = (javaSourceScannerClass == null ? javaSourceScannerClass = classForName("com.lanritec.belvarex.interim.JavaSourceScanner") : javaSourceScannerClass).getMethod(
                      "handleOne", parameterTypes);
          }
          catch (NoSuchMethodException ex)
          {
              oLog.error("Invalid method...", ex);
              return;
          }

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.performScan(useMethod);

          params.put("pega.class", "Rule-Obj-HTML");

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.establishEnvironment(params);

          useMethod = null;

          try
          {
              Class[]  parameterTypes = {publicApiClass == null ? publicApiClass = classForName("com.lanritec.belvarex.pub.runtime.PublicAPI") : publicApiClass};

              useMethod = (javaSourceScannerClass == null ? javaSourceScannerClass = classForName("com.lanritec.belvarex.interim.JavaSourceScanner") : javaSourceScannerClass).getMethod(
                      "handleOne", parameterTypes);
          }
          catch (NoSuchMethodException ex)
          {
              oLog.error("Invalid method...", ex);
              return;
          }

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.performScan(useMethod);

          params.put("pega.class", "Rule-Obj-Activity");

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.establishEnvironment(params);

          useMethod = null;

          try
          {
              Class[]  parameterTypes = {publicApiClass == null ? publicApiClass = classForName("com.lanritec.belvarex.pub.runtime.PublicAPI") : publicApiClass};

              useMethod = (javaSourceScannerClass == null ? javaSourceScannerClass = classForName("com.lanritec.belvarex.interim.JavaSourceScanner") : javaSourceScannerClass).getMethod(
                      "handleOne", parameterTypes);
          }
          catch (NoSuchMethodException ex)
          {
              oLog.error("Invalid method...", ex);
              return;
          }

          com.lanritec.belvarex.exec.internal.util.RuleScannerUtility.performScan(useMethod);
        }
        finally
        {
          // Runs on every exit path, including the early returns and any exception thrown by the
          // scans.
          oLog.shutdown();
        }
        
    }

    public static int handleOne(PublicAPI aTools)
    {
        // Each call examines the current step page; pages of classes other than the three checked
        // below are passed over.
        ClipboardPage   thePage = aTools.getStepPage();

        if (thePage.getClassName().equals("Rule-Obj-Activity"))
        {
            ClipboardProperty pl = thePage.getProperty("pySteps");
            // For activities every step is checked, so an activity with two steps containing the
            // string prints its key twice.
            for (Iterator i = pl.iterator(); i.hasNext();)
            {
                ClipboardPage   p = ((ClipboardProperty) i.next()).getPageValue();
                String method = p.getString("pyStepsJavaSource");
                // indexOf with an empty search string returns 0, so an empty line typed at the
                // prompt matches every rule examined.
                if (method.indexOf(gStringToFind) >= 0)
                {
                    System.err.println(thePage.getString("pzInsKey"));
                }
            }
        } else if (thePage.getClassName().equals("Rule-Utility-Function"))
        {
            String method = thePage.getString("pyJavaSource");
            if (method.indexOf(gStringToFind) >= 0)
            {
                System.err.println(thePage.getString("pzInsKey"));
            }
        } else if (thePage.getClassName().equals("Rule-Obj-HTML"))
        {
            String method = thePage.getString("pySourceStream");
            if (method.indexOf(gStringToFind) >= 0)
            {
                System.err.println(thePage.getString("pzInsKey"));
            }
        }

        // Returns 1 for every page, whether or not it matched.
        return 1;
    }
static Class javaSourceScannerClass;
static Class publicApiClass;
/**
 * Converts a missing class into an Error, so it can be used in field initializers and expressions
 * without a checked exception.
 */
static Class classForName(String className) {
try {
return Class.forName(className);
} catch (ClassNotFoundException notFound) {
throw new NoClassDefFoundError(notFound.getMessage());
}
}
}
