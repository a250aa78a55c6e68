/*
 * Runs database tests either once from the command line or repeatedly from a menu. The static
 * initializer registers each test in the shared TestTable: each is an anonymous
 * DatabaseTestFunction keyed by a shortcut. main then either runs the test named by the first
 * argument or loops over a menu until X is entered. Tests take their inputs through getParam,
 * which uses the remaining command-line arguments in order and, in menu mode, prompts on standard
 * input instead. Tests that use the engine go through gUseThread, which main must set before any
 * perform call, while others open their own JDBC connections; log writes results to standard
 * error.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
*
*	Database test driver.
* Runs database interface tests directly from the data layer,
* chosen from a menu or given on the command line.
*
*/


public class DatabaseTestDriver
{
	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public final static String VERSION = ModuleVersion.register("$Id: DatabaseTestDriver.java,v 1.22 2006/04/26 21:10:43 devuser Exp $");

  /**
   * Engine logger, used by the later tests in place of log; the copy test builds its per-row
   * message for it only when debug is enabled for this class.
   */
  protected final static LogHelper oLog = new LogHelper(DatabaseTestDriver.class);

  /**
   * Registry filled in order by the static initializer below; main prints its options and looks
   * tests up in it by the upper-cased selection.
   */
  static TestTable testTable = new TestTable();
  /**
   * Engine thread shared by the engine-based tests; it stays null until main initializes the
   * environment, so a perform call made before main would dereference null.
   */
  static PRThread gUseThread = null;
  /**
   * One reader over standard input shared by all prompts, so input typed ahead carries over from
   * one prompt to the next.
   */
  static BufferedReader inBuffer = new BufferedReader (new InputStreamReader(System.in));

  /**
  * Tells whether the program has received parameters
  * from the command line.  If so, running it once
  * is all that is required.  Otherwise, we give the
  * user a menu to choose from.
  */

  private static boolean mInCmndLineMode;

  /**
   * Runs once when the class loads, before main, registering each test; oTest is reused as a
   * holder for each new anonymous test before it is handed to registerTest.
   */
  static
  {
    DatabaseTestFunction oTest;

    // Open by key

    oTest = new DatabaseTestFunction()
    {
      // Shortcut typed at the Selection prompt or given as the first argument to run this test.
      public String getShortcut()
      {
        return "K";
      }

      public String getDescription()
      {
        return "Open instance by keys.";
      }

      // Builds a key page from a class name followed by name/value pairs and opens the matching
      // instance through the engine database.
      public void perform(Iterator aParamIter)
      {
        PRThread use = (gUseThread);
        // Page created with no class name; it only carries pxObjClass and the key properties for
        // the open call.
        ClipboardPage keys = use.getPage(null);
        java.lang.String classParam;
        java.lang.String param;

        classParam = getParam (aParamIter, "Class name");

        ClipboardProperty oClass = keys.getProperty("pxObjClass");
        oClass.setValue (classParam);

        // Reads a key name, then its value, until a blank name or, in command-line mode, until the
        // arguments run out and getParam returns null. For example the arguments K Some-Class
        // pyUserIdentifier abc give one key pair, after which the null name ends the loop.
        do
        {
          param = getParam (aParamIter, "Key property name");

          if ((param != null) && (!param.equals("")))
          {
            ClipboardProperty key = keys.getProperty(param);
            String keyval = getParam (aParamIter, "Key property value");
            key.setValue(keyval);
          }
        }
        while ((param != null) && (!param.equals("")));

        try
        {
          // The false flag is passed through unchanged to open; a null result is reported as not
          // found rather than as an error.
          ClipboardPage result = use.getDatabase().open(keys, false);

          if (result == null)
          {
            log("\n\n\n\n\n********** Not Found **********\n\n\n\n\n");
          }
          else
          {
            log("\n\n\n\n\n********** Result is: "+result.getXML()+" **********\n\n\n\n\n");
          }
        }
        catch (com.lanritec.belvarex.pub.database. DatabaseException e)
        {
          log("\n\n\n\n\n**********ERROR: "+e.getMessage()+"**********\n\n\n\n\n");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Open by Handle

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "H";
      }

      public String getDescription()
      {
        return "Open instance by handle (no cache)";
      }

      // Opens one instance by its handle string, after turning off the cache so the instance comes
      // from the database.
      public void perform(Iterator aParamIter)
      {
        com.lanritec.belvarex.pub.context. PRThread use = (gUseThread);
        java.lang.String param;

        param = getParam (aParamIter, "Handle");


        // Disables the shared cache singleton; nothing in this class turns it back on, so in menu
        // mode later tests in the same session also run without it.
        CacheContainer.getInstance().disable();

        try
        {
          ClipboardPage result;

          result = use.getDatabase().open(param, false);

          if (result == null)
          {
            log("\n\n\n\n\n********** Not Found **********\n\n\n\n\n");
          }
          else
          {
            log("\n\n\n\n\n********** Result is: "+result.getXML()+"**********\n\n\n\n\n");
          }
        }
        catch (com.lanritec.belvarex.pub.database. DatabaseException e)
        {
          log("\n\n\n\n\n**********ERROR: "+e.getMessage()+"**********\n\n\n\n\n");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Bug reproduction

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "B";
      }

      public String getDescription()
      {
        return "Reproduce a bug.";
      }

      // Opens one fixed instance handle and prints its XML to standard error; any Throwable,
      // including one raised by a null page from open, is only printed.
      public void perform(Iterator aParamIter)
      {
        try
        {
          com.lanritec.belvarex.pub.database. Database db = gUseThread.getDatabase();

          ClipboardPage page = db.open ("DATA-PORTAL SYSADMIN", false);

          System.err.println (page.getXML());
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }

      }
    };

    testTable.registerTest(oTest);

    // Save

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "S";
      }

      public String getDescription()
      {
        return "Save an instance.";
      }

      // Builds and saves a new instance. The class definition decides which key properties are
      // prompted for and whether rule fields are asked for; free-form properties follow until a
      // blank name.
      public void perform(Iterator aParamIter)
      {
        try
        {
          // Fresh page from the factory; it is populated only by the prompts below before being
          // saved.
          ClipboardPage work = ClipboardPageFactory .acquire ();
          String classParam;
          ClassDefinitionImpl thisClass;

          classParam = getParam (aParamIter, "Class");

          // An unknown class name yields null and the test stops with an error message, having
          // read no further parameters.
          thisClass = ClassDefinitionImpl.getClass (classParam);

          if (thisClass == null)
          {
            log("\n\n\n\n\n********** ERROR: Class not found. **********\n\n\n\n\n");
          }
          else
          {
            String val;

            work.putString ("pxObjClass", thisClass.getName());

            // Prompts once per key property in the order of the class's key list, so command-line
            // values must be given in that order. For example a class with keys A and B takes the
            // arguments S Class valueA valueB.
            for (Iterator eachKey = thisClass.getKeyPropertyList ().iterator(); eachKey.hasNext();)
            {
              String keyName;

              keyName = (String) (eachKey.next());

              val = getParam (aParamIter, "Property "+keyName);
              work.putString (keyName, val);
            }

            // Classes using rule resolution also need a rule set name, version and availability,
            // read in that fixed order.
            if (thisClass.usesRuleResolution())
            {
              String ruleSet;

              ruleSet = getParam (aParamIter, "Ruleset");
              work.putString ("pyRuleSet", ruleSet);

              ruleSet = getParam (aParamIter, "Ruleset version");
              work.putString ("pyRuleSetVersion", ruleSet);

              ruleSet = getParam (aParamIter, "Availability");
              work.putString ("pyRuleAvailable", ruleSet);
            }

            String propName;

            // Same stop rule as the key loop: a blank name or, in command-line mode, running out
            // of arguments ends it.
            do
            {
              propName = getParam (aParamIter, "Other property name");

              if ((propName != null) && (!propName.equals("")))
              {
                String valName;

                valName = getParam (aParamIter, "Value for "+propName);

                work.putString (propName, valName);
              }
            }
            while ((propName != null) && (!propName.equals("")));

            // Saved with both flags false; the handle logged next is read back from pzInsKey on
            // the same page after the save.
            gUseThread.getDatabase().save(work, false, false);
            log("\n\n\n\n\n**********SUCCESS! Handle is "+work.getString("pzInsKey")+"**********\n\n\n\n\n");
          }
        }
        catch (Throwable e)
        {
          log("\n\n\n\n\n**********ERROR: "+e.getMessage()+"**********\n\n\n\n\n");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Copy Rule instances to a new rule table with the BLOB streams.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "C";
      }

      public String getDescription()
      {
        return "Copy rule instances into a rule table with a BLOB stream.";
      }

      // Lists activity rule instances, with pyMaxRecords set to 100, and saves a copy of each
      // under the BLOB class, keeping every other property.
      public void perform(Iterator aParamIter)
      {
        try
        {
          Database db = gUseThread.getDatabase();
          ClipboardPage page;

          page = ClipboardPageFactory .acquire ();

          // List request page: pxObjClass names the list class and pyObjClass the class to list;
          // the rows are read back below as pages under pxResults.
          page.putString ("pxObjClass", "Code-Pega-List");
          page.putString ("pyObjClass", "Rule-Obj-Activity");
          page.putString ("pyMaxRecords", "100");

          db.list (page, false);

          for (Iterator each = page.getProperty ("pxResults").iterator(); each.hasNext();)
          {
            ClipboardProperty result = (ClipboardProperty) (each.next());
            ClipboardPage activity = result.getPageValue();
            ClipboardPage newActivity;

            newActivity = ClipboardPageFactory .acquire ();

            {
              // Copies each property object of the source row except pxObjClass onto the new page;
              // the class is then set separately so the copy is stored as the BLOB class.
              for (Iterator eachName = activity.values().iterator(); eachName.hasNext();)
              {
                ClipboardProperty prop;

                prop = (ClipboardProperty) (eachName.next());

                if (! prop.getName().equals ("pxObjClass"))
                {
                  newActivity.put (prop);
                }
              }
            }

            newActivity.putString ("pxObjClass", "Rule-Obj-Activity-Blob");

            // The source row's key is built into a message only when debug logging is on, avoiding
            // the string work otherwise.
            if (oLog.isDebugEnabled()) { oLog.debug (( new StringBuffer()).append ("Saving new version of instance ").append(activity.getString ("pzInsKey" )).toString()); }

            // Each copy is saved on its own; an exception ends the loop, so rows after the failing
            // one are not copied.
            db.save (newActivity , false, false);
          }

          oLog.debug("\n\n\n\n\n********** SUCCESS! **********\n\n\n\n\n");
        }
        catch (Throwable e)
        {
          log("\n\n\n\n\n********** ERROR: "+e.getMessage()+"**********\n\n\n\n\n");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Compare Activity performance reading the BLOB table versus the non-BLOB table.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "BLOB";
      }

      public String getDescription()
      {
        return "Compare BLOB and non-BLOB performance.";
      }

      // Times the same list request against the plain and the BLOB activity class and prints CPU
      // and wall figures for each.
      public void perform(Iterator aParamIter)
      {
        try
        {
          Database db = gUseThread.getDatabase();
          ClipboardPage page;

          page = ClipboardPageFactory .acquire ();

          // Holds the total for the plain run; accumulate is given the stop snapshot first and the
          // start snapshot second, the same order used for the BLOB run.
          CpuTimer nonBlobTimer = CpuTimerFactory.acquire (false);

          page.putString ("pxObjClass", "Code-Pega-List");
          page.putString ("pyObjClass", "Rule-Obj-Activity");
          page.putString ("pyMaxRecords", "100");

          // Only the list call sits between the two snapshots, so page setup is not counted.
          CpuTimer start = CpuTimerFactory.acquire ();
          int records = db.list (page, false);
          CpuTimer stop = CpuTimerFactory.acquire ();
          nonBlobTimer.accumulate (stop, start);

          // A row count other than 100 throws an Error, caught by the Throwable handler below, so
          // figures are printed only when both lists return exactly 100 rows.
          if (records != 100)
          {
            throw new Error ("Did not get expected number of results!");
          }

          CpuTimerFactory.release (start);
          CpuTimerFactory.release (stop);

          // A second page is acquired for the BLOB run rather than reusing the first, which
          // already holds its results.
          page = ClipboardPageFactory .acquire ();
          CpuTimer blobTimer = CpuTimerFactory.acquire (false);

          page.putString ("pxObjClass", "Code-Pega-List");
          page.putString ("pyObjClass", "Rule-Obj-Activity-Blob");
          page.putString ("pyMaxRecords", "100");

          start = CpuTimerFactory.acquire ();
          records = db.list (page, false);
          stop = CpuTimerFactory.acquire ();
          blobTimer.accumulate (stop, start);

          if (records != 100)
          {
            throw new Error ("Did not get expected number of results!");
          }

          CpuTimerFactory.release (start);
          CpuTimerFactory.release (stop);

          // Both result blocks print the same seven figures in the same order, so they can be
          // compared line by line.
          log("\n\n\n\n\n********** RESULTS **********\n\n\n\n\n");

          log ("Non-Blob");
          log ("\tProcess CPU seconds:\t" + nonBlobTimer.formatProcessCPU(true));
          log ("\tProcess System CPU seconds:\t" + nonBlobTimer.formatProcessCPUSystem(true));
          log ("\tProcess User CPU seconds:\t" + nonBlobTimer.formatProcessCPUUser(true));
          log ("\tThread CPU seconds:\t" + nonBlobTimer.formatThreadCPU(true));
          log ("\tThread System CPU seconds:\t" + nonBlobTimer.formatThreadCPUSystem(true));
          log ("\tThread User CPU seconds:\t" + nonBlobTimer.formatThreadCPUUser(true));
          log ("\tWall seconds:\t" + nonBlobTimer.formatWall(true));

          log ("Blob");
          log ("\tProcess CPU seconds:\t" + blobTimer.formatProcessCPU(true));
          log ("\tProcess System CPU seconds:\t" + blobTimer.formatProcessCPUSystem(true));
          log ("\tProcess User CPU seconds:\t" + blobTimer.formatProcessCPUUser(true));
          log ("\tThread CPU seconds:\t" + blobTimer.formatThreadCPU(true));
          log ("\tThread System CPU seconds:\t" + blobTimer.formatThreadCPUSystem(true));
          log ("\tThread User CPU seconds:\t" + blobTimer.formatThreadCPUUser(true));
          log ("\tWall seconds:\t" + blobTimer.formatWall(true));

          CpuTimerFactory.release (nonBlobTimer);
          CpuTimerFactory.release (blobTimer);
        }
        catch (Throwable e)
        {
          log("\n\n\n\n\n********** ERROR: "+e.getMessage()+"**********\n\n\n\n\n");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // List all java.sql.Types constants.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "Types";
      }

      public String getDescription()
      {
        return "Print java.sql.Types constants.";
      }

      // Prints the name and value of each public field declared by java.sql.Types itself, loading
      // the class by name through reflection.
      public void perform(Iterator aParamIter)
      {
        try
        {
          Class tstClass;

          tstClass = Class.forName ("java.sql.Types");

          java.lang.reflect.Field[] field;

          field = tstClass.getFields();

          for (int i=0; i<field.length; ++i)
          {
            java.lang.reflect.Field val;

            val = field [i];

            // getFields also returns inherited public fields, so this keeps only those declared on
            // Types; getInt(null) works because these constants are static.
            if (val.getDeclaringClass() == tstClass)
            {
              log (val.getName() + ": " + val.getInt(null));
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // For most classes, set pyPatternInheritance = true.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "Pattern";
      }

      public String getDescription()
      {
        return "Update pattern inheritance property for most classes.";
      }

      // Sets pyPatternInheritance to true on each listed class definition, except a fixed
      // exclusion set and those already true. The saves are deferred and committed together.
      public void perform(Iterator aParamIter)
      {
        Database db = gUseThread.getDatabase();

        try
        {
          Set dontChange;

          // Class names that must keep their current setting; matching is exact and
          // case-sensitive, as HashSet uses String equality.
          dontChange = new HashSet();
          dontChange.add ("Data-Circumstance-Duplicates");
          dontChange.add ("Rule-Obj-Validate");
          dontChange.add ("Rule-Corr-Fragment");

          dontChange.add ("Rule-HTML-FixedList");
          dontChange.add ("Rule-HTML-Fragment");
          dontChange.add ("Rule-HTML-Property");
          dontChange.add ("Rule-Obj-Corr");
          dontChange.add ("Rule-Obj-HTML");
          dontChange.add ("Rule-Obj-XML");

          dontChange.add ("Work-General-CustomerRequest");
          dontChange.add ("Work-General-Folder");
          dontChange.add ("Work-General-Scanned");

          ClipboardPage classList;

          classList = ClipboardPageFactory .acquire ();

          classList.putString ("pxObjClass", "Code-Pega-List");
          classList.putString ("pyObjClass", "Rule-Obj-Class");
          // An empty pyMaxRecords is passed unchanged to list; the loop below handles however many
          // rows come back.
          classList.putString ("pyMaxRecords", "");

          db.list (classList, false);

          for (Iterator each = classList.getProperty (".pxResults").iterator(); each.hasNext();)
          {
            ClipboardProperty resultPropVal = (ClipboardProperty) (each.next());
            ClipboardPage classVal = resultPropVal.getPageValue();
            String className;

            className = classVal.getString ("pyClassName");

            // Skipped rows are logged with their reason, so the run shows which classes were left
            // alone.
            if (dontChange.contains (className))
            {
              log ("Not updating class " + className + ":  is not supposed to be updated.");
              continue;
            }

            // Only the exact string true counts as already set; any other stored value, such as
            // false, leads to an update.
            if (classVal.getString ("pyPatternInheritance").equals ("true"))
            {
              log ("Not updating class " + className + ": it already has pattern inheritance set to true.");
              continue;
            }

            log ("Updating class "+className+".");

            // Besides the flag, the update operator and time fields are stamped with fixed values
            // before the deferred save.
            classVal.putString ("pyPatternInheritance", "true");
            classVal.putString ("pxUpdateOpName", "Alex Sample");
            classVal.putString ("pxUpdateDateTime", "20020717T102000.000 GMT");
            classVal.putString ("pxUpdateOperator", "asample@corp.example");

            try
            {
              // saveDeferred queues the change, with the true flag passed as given. A failure here
              // is printed with the page XML and the loop moves on, so one bad class does not stop
              // the others.
              db.saveDeferred (classVal, true, false);
            }
            catch (DatabaseException e)
            {
              System.err.println ("***** Cannot save class " + className + ": "+ e.getMessage());
              e.printStackTrace();

              System.err.println (classVal.getXML());
            }
          }
          log ("Committing changes.");
          // One commit applies all queued saves at the end; any Throwable before or during it
          // leads to the rollback below instead.
          db.commit();
          log ("Done!");
        }
        catch (Throwable e)
        {
            System.err.println ("ERROR: " + e.getMessage());
            e.printStackTrace();
            try
            {
              // Rollback discards the queued saves when the listing, a non-database error in the
              // loop or the commit fails; a failed rollback is only printed.
              db.rollback();
            }
            catch (DatabaseException f)
            {
              e.printStackTrace();
            }
        }
      }
    };

    testTable.registerTest(oTest);

    // List all time zones

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "Zone";
      }

      public String getDescription()
      {
        return "List time zones.";
      }

      // Prints the default zone's display name and ID, then each zone ID the runtime knows, one
      // per line.
      public void perform(Iterator aParamIter)
      {
        log ("Default: " + TimeZone.getDefault().getDisplayName());
        log ("\t" + TimeZone.getDefault().getID ());

        String[] timeZones;

        timeZones = TimeZone.getAvailableIDs();

        for (int i=0; i<timeZones.length; ++i)
        {
          log (timeZones [i]);
        }
      }
    };

    testTable.registerTest(oTest);

    // See what timestamps are

          oTest = new DatabaseTestFunction()
          {
            public String getShortcut()
            {
              return "Date";
            }

            public String getDescription()
            {
              return "Test dates.";
            }

            // Round-trips a fixed timestamp through a JDBC column to show how the driver stores
            // and returns it relative to the local time zone.
            public void perform(Iterator aParamIter)
            {
              try
              {
                Class.forName ("com.microsoft.jdbc.sqlserver.SQLServerDriver");
                Connection conn = DriverManager.getConnection("jdbc:db2:rulesdb2", "DB_USER", "DB_PASSWORD");
                // Short date style and full time style in the default locale and zone, used to
                // print both the parsed value and the value read back so any shift is visible.
                DateFormat form = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.FULL);

                log ("Local time zone is "+Calendar.getInstance().getTimeZone().getID());

                // Pattern for text such as dateStr below: eight date digits, a literal T, six time
                // digits, a literal dot, three millisecond digits, a space and a zone name, so the
                // parsed instant is fixed by the zone in the text.
                DateFormat parseFormat = new SimpleDateFormat ("yyyyMMdd'T'HHmmss'.'SSS z");
                Date date;
                String dateStr = "20020731T144104.333 GMT";

                date = parseFormat.parse(dateStr);
                log ("SAVING date: "+dateStr+" = "+form.format(date));

                PreparedStatement updateDate = conn.prepareStatement("update pr_operators set pxCreateDateTime = ? where pyUserIdentifier = 'asample@corp.example'");
                // The Timestamp is built from epoch milliseconds, so the instant written does not
                // depend on the local zone.
                updateDate.setTimestamp(1, new Timestamp (date.getTime()));
                updateDate.executeUpdate();

                PreparedStatement stmt = conn.prepareStatement ("select pxCreateDateTime from pr_operators where pyUserIdentifier = 'asample@corp.example'");
                ResultSet rs = stmt.executeQuery();

                // Each matching row is printed both through Timestamp.toString, which renders in
                // the local zone, and through form.
                while (rs.next())
                {
                  Timestamp moved = rs.getTimestamp(1);

                  log ("READ Date in JDBC: "+moved.toString());
                  log ("Formatted: "+form.format(moved));
                }

              }
              catch (Exception e)
              {
                System.err.println ("ERROR: "+e.getMessage());
                e.printStackTrace();
              }
            }
          };


    testTable.registerTest(oTest);


    // Get information about a JDBC driver

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "DBInfo";
      }

      public String getDescription()
      {
        return "Get DB Info.";
      }

      // Loads an optional driver class, connects with the prompted URL and credentials, and prints
      // the database product name from the connection metadata.
      public void perform(Iterator aParamIter)
      {
        try
        {
          String classParam;

          classParam = getParam (aParamIter, "Driver class (if necessary)");

          // A blank driver class, or in command-line mode a missing one, skips loading and relies
          // on DriverManager finding a driver for the URL.
          if ((classParam != null) && (classParam.length()>0))
          {
            Class.forName (classParam);
          }

          String url, user, password;

          url = getParam (aParamIter, "JDBC URL");
          user = getParam (aParamIter, "User name");
          password = getParam (aParamIter, "Password");

          Connection conn = DriverManager.getConnection(url, user, password);
          DatabaseMetaData dmd;

          dmd = conn.getMetaData();

          log ("Product name is \""+dmd.getDatabaseProductName()+"\".");
        }
        catch (Exception e)
        {
          System.err.println ("ERROR: "+e.getMessage());
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Get information about database properties.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "Property";
      }

      public String getDescription()
      {
        return "Dump property info.";
      }

      // Runs a raw query through the engine database that lists each property rule's class and
      // name, sorted, and prints the resulting page as XML.
      public void perform(Iterator aParamIter)
      {
        try
        {
          Database db;
          ClipboardPage list;
          String query;

          db = gUseThread.getDatabase();
          list = ClipboardPageFactory.acquire();

          // pyMaxRecords set to 0 is passed to executeRDB with the list page that receives the
          // rows.
          list.putString("pyMaxRecords", "0");

          // Each column alias is double-quoted, so the database keeps its mixed case and the names
          // match page properties such as pyClassName.
          query = "select pyClassName as \"pyClassName\", pyPropertyName as \"pyPropertyName\", 'Rule-Obj-Property' as \"pxObjClass\" from {Class: Rule-Obj-Property} where pxObjClass = 'Rule-Obj-Property' order by pyClassName, pyPropertyName";

          db.executeRDB(query, list);

          log ("List of properties:\n" + list.getXML());
        }
        catch (Throwable e)
        {
          System.err.println ("Error: ");
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // Get schema of table

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "Schema";
      }

      public String getDescription()
      {
        return "Test schema.";
      }

      // Lists the columns of the tables matching the prompted catalog, schema and table patterns,
      // using JDBC metadata over its own connection.
      public void perform(Iterator aParamIter)
      {
        // One-based column positions in the result set of DatabaseMetaData.getColumns: name, data
        // type as a java.sql.Types code, size, nullability and remarks.
        int COLUMN_NAME = 4;
        int COLUMN_DATA_TYPE = 5;
        int COLUMN_SIZE = 7;
        int COLUMN_IS_NULLABLE = 11;
        int COLUMN_REMARKS = 12;

        try
        {
          Class.forName ("oracle.jdbc.OracleDriver");
          Connection conn = DriverManager.getConnection("jdbc:oracle:oci8:@rulesdb.corp.example", "DB_USER", "DB_PASSWORD");

          try
          {
            ResultSet rs;
            DatabaseMetaData dbMetaData;
            String catalog;
            String schemaPattern;
            String tablePattern;

            catalog = getParam (aParamIter, "Catalog");

            // A blank catalog falls back to the connection's own catalog, which is logged so the
            // run shows which one was used.
            if (isEmpty (catalog))
            {
              catalog = conn.getCatalog();
              log ("Using default catalog \"" + catalog + "\".");
            }

            schemaPattern = getParam (aParamIter, "Schema");

            // A blank schema becomes the wildcard %, matching every schema; the table pattern is
            // passed as entered, with no such default.
            if (isEmpty (schemaPattern))
            {
              schemaPattern = "%";
            }

            tablePattern = getParam (aParamIter, "Table");

            dbMetaData = conn.getMetaData();
            log ("Catalog term: " + dbMetaData.getCatalogTerm());
            log ("Schema term: " + dbMetaData.getSchemaTerm());

            rs = dbMetaData.getColumns (catalog, schemaPattern, tablePattern, "%");

            try
            {
              int cols;

              cols = 0;

              log ("");
              log ("COL NAME\tTYPE\tLENGTH\tNULLABLE?\tREMARKS");

              while (rs.next ())
              {
                int type;
                String name;
                int length;
                boolean nullable;
                String remarks;

                type = rs.getShort (COLUMN_DATA_TYPE);
                name = rs.getString (4);
                length = rs.getInt (COLUMN_SIZE);
                // Only columnNullable counts as true; columnNullableUnknown and columnNoNulls both
                // print false.
                nullable = rs.getInt(COLUMN_IS_NULLABLE) == DatabaseMetaData.columnNullable;
                remarks = rs.getString (COLUMN_REMARKS);

                log (name + "\t" + type + "\t" + length + "\t" + nullable + "\t" + remarks);
                cols = cols + 1;
              }

              log ("--- " + cols + " column(s) found.");
            }
            finally
            {
              // Closing the result set in its own finally, inside the connection's finally,
              // releases both even when reading a row throws.
              rs.close();
            }
          }
          finally
          {
            if (conn != null)
            {
              conn.close();
            }
          }
        }
        catch (Exception e)
        {
          System.err.println ("ERROR: "+e.getMessage());
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest(oTest);

    // List all classes which have pxInsHandle set

          oTest = new DatabaseTestFunction()
          {
            public String getShortcut()
            {
              return "pxInsHandle";
            }

            public String getDescription()
            {
              return "List classes with pxInsHandle";
            }

            // Lists each class definition row and, for those that carry pxInsHandle, prints it
            // beside pzInsKey, flagging pairs whose trimmed key differs from the handle.
            public void perform(Iterator aParamIter)
            {
              try
              {
                Database db = gUseThread.getDatabase();
                ClipboardPage list;
                String query;
                int result;
                int noHandle;

                list = ClipboardPageFactory.acquire ();
                list.putString ("pyMaxRecords", "0");

                query = "select {all} from {Class: Rule-Obj-Class} where pxObjClass = 'Rule-Obj-Class'";
                // The return value is used as the total row count in the final summary.
                result = db.executeRDB (query, list);

                noHandle = 0;

                for (Iterator each = list.getProperty("pxResults").iterator(); each.hasNext();)
                {
                  ClipboardProperty elem = ((ClipboardProperty) (each.next()));
                  ClipboardPage rowPage = elem.getPageValue();
                  // getIfPresent returns null when the row has no pxInsHandle, so those rows are
                  // neither printed nor counted; noHandle counts the rows that do have it.
                  ClipboardProperty handleProp = rowPage.getIfPresent("pxInsHandle");

                  if (handleProp != null)
                  {
                    noHandle = noHandle + 1;
                    String key = rowPage.getString("pzInsKey");
                    // Only the key is trimmed, so a key that equals the handle apart from
                    // surrounding spaces is not flagged.
                    String different = key.trim().equals(handleProp.getStringValue()) ? "" : "DIFFERENT! " ;

                    log (different + "pzInsKey: "+key+"\tpxInsHandle: "+handleProp.getStringValue());
                  }
                }

                log ("" + noHandle + " out of " + result + " classes have pxInsHandle");
              }
              catch (Exception e)
              {
                System.err.println ("ERROR: "+e.getMessage());
                e.printStackTrace();
              }
            }
          };

    testTable.registerTest(oTest);

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "UpdateResultSet";
      }

      public String getDescription()
      {
        return "Test updating a result set.";
      }

      // Checks that a JDBC driver can update a row through a scrollable, updatable result set.
      // Each of its three steps uses a separate connection, so each is seen from a fresh session.
      public void perform(Iterator aParamIter)
      {
        try
        {
          String url;
          String user;
          String password;

          url = getParam (aParamIter, "JDBC URL");
          user = getParam (aParamIter, "User name");
          password = getParam (aParamIter, "Password");

          // 1) Insert a test record.

          log ("Writing test record.");

          Connection connection;
          String key;

          connection = DriverManager.getConnection(url, user, password);

          try
          {
            // The current time in milliseconds, as text, serves as the test row's key, so repeated
            // runs normally write distinct rows.
            key = String.valueOf(System.currentTimeMillis());

            PreparedStatement insert;

            insert = connection.prepareStatement("insert into alex (pzInsKey, pyLabel) values (?, ?)");

            try
            {
              insert.setString (1, key);
              insert.setString (2, "old value");

              // The insert must report exactly one affected row; anything else aborts the test
              // before the update step.
              if (insert.executeUpdate() != 1)
              {
                throw new Exception ("Did not create record!");
              }
            }
            finally
            {
              insert.close();
            }
          }
          finally
          {
            connection.close();
          }

          // 2) Get the test record and update it.

          log ("Reading and updating test record.");

          connection = DriverManager.getConnection(url, user, password);

          // Warnings are dumped after each step, so a driver that cannot honour a requested
          // setting, such as the scroll-sensitive updatable result-set type, shows it here; JDBC
          // drivers report such downgrades as SQLWarnings.
          dumpSQLWarnings (connection.getWarnings());

          try
          {
            // With auto-commit on, updateRow is committed at once, so the third connection can
            // read the new value.
            connection.setAutoCommit (true);

            dumpSQLWarnings (connection.getWarnings());

            PreparedStatement query;

            query = connection.prepareStatement ("select pyLabel from alex where pzInsKey = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

            dumpSQLWarnings (connection.getWarnings());

            try
            {
              dumpSQLWarnings (query.getWarnings());

              query.setString (1, key);

              dumpSQLWarnings (query.getWarnings());

              ResultSet result;

              result = query.executeQuery();

              try
              {
                dumpSQLWarnings (query.getWarnings());
                dumpSQLWarnings (result.getWarnings());
                // The row written in step 1 must be found, or the test stops with an exception.
                if (! result.next())
                {
                  throw new Exception ("Did not find the record I just added!");
                }

                dumpSQLWarnings (result.getWarnings());

                log ("Old version is \"" + result.getString (1) + "\".");
                // updateString only changes the result set's copy of the column; updateRow then
                // writes it to the database, and it has to run before the result set is closed.
                result.updateString (1, "new value");
                dumpSQLWarnings (result.getWarnings());
                result.updateRow();
              }
              finally
              {
                result.close();
              }
            }
            finally
            {
              query.close();
            }
          }
          finally
          {
            connection.close();
          }

          // 3) Now get the test record and read the update.

          log ("Reading updated test record.");

          // A new connection reads the row back with an ordinary query, so the value printed
          // reflects what was stored rather than the earlier result set.
          connection = DriverManager.getConnection(url, user, password);

          try
          {
            PreparedStatement query;

            query = connection.prepareStatement ("select pyLabel from alex where pzInsKey = ?");

            try
            {
              query.setString (1, key);

              ResultSet result;

              result = query.executeQuery();

              try
              {
                if (! result.next())
                {
                  throw new Exception ("Did not find the record I updated!");
                }

                log ("New version is \"" + result.getString (1) + "\".");
              }
              finally
              {
                result.close();
              }
            }
            finally
            {
              query.close();
            }
          }
          finally
          {
            connection.close();
          }
        }
        catch (Exception e)
        {
          System.err.println ("ERROR: " + e.getMessage());
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest (oTest);

    // Test saving an instance with a lock.

    oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "SaveWithLock";
      }

      public String getDescription()
      {
        return "Test saving an instance with a lock.";
      }

      // Creates an operator ID page with an empty name and asks the engine lock manager to lock
      // it, with true as the second argument; errors are only printed.
      public void perform(Iterator aParamIter)
      {
        try
        {
          ClipboardPage oper;
          Database db;

          oper = gUseThread.createPage ("Data-Admin-Operator-ID", "");
          db = gUseThread.getDatabase();
          db.getLockManager().lock (oper, true);
        }
        catch (Exception e)
        {
          System.err.println ("ERROR: " + e.getMessage());
          e.printStackTrace();
        }
      }
    };

    testTable.registerTest (oTest);

		//	Try a lot of saves -- some of existing records, others of new ones

		oTest = new DatabaseTestFunction()
    {
      public String getShortcut()
      {
        return "TryManySaves";
      }

      public String getDescription()
      {
        return "Try a lot of saves--some of existing records, others of new records";
      }

      // Measures CPU time for saving 1000 new rows, then for saving the same rows again after
      // reopening them, and finally deletes them all in one commit.
      public void perform(Iterator aParamIter)
      {

	  //		Set up the access group so the thread runs as a valid operator
      try
      {
		  // The requestor is cast to the implementation class to reach its authorization object,
		  // which is given a one-element list of access groups; the same value is also passed as
		  // the third argument.
		  PRRequestorImpl oRequestor = (PRRequestorImpl)gUseThread.getRequestor();
		  String sAccessGroup = "asample@corp.example";

		  ArrayList alTemp = new ArrayList();

		  alTemp.add(sAccessGroup);

		  // Each configuration-related exception is wrapped in a DatabaseException, so the single
		  // catch at the end of the test handles setup and database failures alike.
		  try
          {
            oRequestor.getAuthorization().setAvailableAccessGroups(gUseThread, alTemp, sAccessGroup);
          }
          catch (InvalidLocaleException ilEx)
          {
            throw new DatabaseException(ilEx,"Error establishing context");
          }
		  catch (LegacyConfigurationException lcEx)
		  {
			throw new DatabaseException (lcEx,"failed to set up user due to legacy configuration");
		  }
          catch (InvalidConfigurationException icEx)
          {
            throw new DatabaseException (icEx, "failed to set up user due to configuration problem");
          }

			  PRThread oThread = gUseThread;
			  ClipboardPage oPage = null;
			  // All 1000 pages are created first so that only the saves are timed; their keys run
			  // from J0 to J999.
			  ClipboardPage oNewPage[] = new ClipboardPage[1000];
			  Database db;

			  //	Create 1,000 instances.  Save them all.  Then save them all again.

			  for (int i=0; i<1000; ++i)
			  {
				oNewPage[i] = oThread.createPage("Data-NoDeletedColumn", "");

				oNewPage[i].putString("Key", "J" + i);
				oNewPage[i].putString("pyLabel", "Database performance testing--see ASample for questions");
				oNewPage[i].putString("pxCreateOperator", "DatabaseTestDriver");
			  }

			  db = oThread.getDatabase();

			  // tc accumulates across its start/stop pairs, so each total covers just the save
			  // calls and not the loop or open work between them.
			  PerfTimer tc = new PerfTimer();

			  for (int i = 0; i < 1000; i++)
			  {
				oPage = oNewPage[i];

				tc.start();
				db.save(oPage, false, false, true);
				tc.stop();
			  }

			  oLog.infoForced("Time to save 1000 new instances: ");
			  oLog.infoForced( "\tSystem + User Process CPU Time:\t"	+	(tc.formatProcessCPU			(false)));
			  oLog.infoForced( "\tSystem Process CPU Time:\t"	+	(tc.formatProcessCPUSystem	(false)));
			  oLog.infoForced( "\tUser Process CPU Time:\t"	+	(tc.formatProcessCPUUser		(false)));
			  oLog.infoForced( "\tSystem + User Thread CPU Time:\t"	+	(tc.formatThreadCPU			(false)));
			  oLog.infoForced( "\tSystem Thread CPU Time:\t"	+	(tc.formatThreadCPUSystem	(false)));
			  oLog.infoForced( "\tUser Thread CPU Time:\t"	+	(tc.formatThreadCPUUser		(false)));

			  // Cleared so the second total covers only the saves of existing instances.
			  tc.clear();

			  for (int i = 0; i < 1000; i++)
			  {
				  //	Get the new one

				  oPage = db.open(oNewPage[i], false);

				  tc.start();
				  //	Save the new one
				  db.save(oPage, false, false, true);
				  tc.stop();
			  }

			  oLog.infoForced("");
			  oLog.infoForced("Time to save 1000 existing instances: ");

			  oLog.infoForced( "\tSystem + User Process CPU Time:\t"	+	(tc.formatProcessCPU			(false)));
			  oLog.infoForced( "\tSystem Process CPU Time:\t"	+	(tc.formatProcessCPUSystem	(false)));
			  oLog.infoForced( "\tUser Process CPU Time:\t"	+	(tc.formatProcessCPUUser		(false)));
			  oLog.infoForced( "\tSystem + User Thread CPU Time:\t"	+	(tc.formatThreadCPU			(false)));
			  oLog.infoForced( "\tSystem Thread CPU Time:\t"	+	(tc.formatThreadCPUSystem	(false)));
			  oLog.infoForced( "\tUser Thread CPU Time:\t"	+	(tc.formatThreadCPUUser		(false)));

			  //	Delete all the new instances.

			  for (int i=0; i<1000; ++i)
			  {
				// Deletes are queued with deleteDeferred and applied by the single commit that
				// follows.
				db.deleteDeferred(oNewPage[i], false);
			  }

			  db.commit();
		  }
		  catch (DatabaseException e2)
		  {
			 oLog.error("Problem when running tests",e2);
		  }

		}
	};

	testTable.registerTest(oTest);

		//	Test date accurracy for a particular database platform

		oTest = new DatabaseTestFunction()
		{
		  public String getShortcut()
		  {
			return "TestDateAccuracy";
		  }

      public String getDescription()
		  {
				return "Test date accurracy for a particular database";
			}

      // Saves an operator row 1000 times with creation times that differ only in milliseconds,
      // reading each back through a query to see whether the database keeps millisecond precision.
      public void perform(Iterator aParamIter)
		  {
				String sTimePrefix = "20030816T162400.";
		    try
		    {
			    ClipboardPage p;
			    PRThread oThread = gUseThread;

					Database db = oThread.getDatabase();
			    ClipboardPage oPage = oThread.createPage("Code-Pega-List", null);

					// Three-digit, zero-padded milliseconds: an i of 7 gives 007, so the times
					// sent differ only in their last three digits, from 000 to 999.
					NumberFormat oFmt = new DecimalFormat("000");

			    p = oThread.createPage("Data-Admin-Operator-ID", null);

			    p.putString(".pyUserIdentifier","DatabaseTest");

					try
					{
				    for (int i = 0; i < 1000; i++)
				    {
							String sBeforeTime = (sTimePrefix + oFmt.format(i) + " GMT");

							p.putString(".pxCreateDateTime", sBeforeTime);

				      // The same page is saved on each pass, with only pxCreateDateTime changed.
				      db.save(p, false, false, true);

				      db.executeRDB
							(
						    "select pxCreateDateTime as \"pxCreateDateTime\"" +
						    " from {Class: Data-Admin-Operator-ID} where " +
						    "pyUserIdentifier = 'DatabaseTest'",
						    oPage
				      );

							// The first result row's value is compared as a string with what was
							// sent; any rounding or truncation of the milliseconds makes the
							// strings differ and marks the line.
							String sAfterTime = oPage.getString(".pxResults(1).pxCreateDateTime");

						    boolean fSame = sBeforeTime.equals(sAfterTime);
				      oLog.infoForced("Before: " + sBeforeTime + "\tAfter: " + sAfterTime +
							  ( fSame ? "" : " -- NOT THE SAME") );
				    }
					}
					finally
					{
						// The finally deletes the test operator even if a save or query fails part
						// way.
						db.delete(p, false);
					}
		    }
		    catch (DatabaseException e2)
		    {
					oLog.error("Error testing date accuracy", e2);
		    }
			}
		};

		testTable.registerTest(oTest);

		//
		//	Reset one access group's user rulesets to fixed values.
		//

		oTest = new DatabaseTestFunction()
		{
		  public String getShortcut()
		  {
			return "ResetAccessGroup";
		  }

      public String getDescription()
		  {
				return "Reset a particular Access Group";
			}

      // Opens an access group by name, overwrites entries 2 to 5 of its pyUserRuleSets list with
      // fixed rule set names and versions, then saves it.
      public void perform(Iterator aParamIter)
		  {
				String accessGroup;
		    try
		    {
			    ClipboardPage p;
			    PRThread oThread = gUseThread;

					Database db = oThread.getDatabase();

					accessGroup = getParam (aParamIter,"Access group");

					// Key map naming the class and the access group; when open returns null, the
					// test logs an error and saves nothing.
					StringMap args = new HashStringMap();
					args.putString ("pxObjClass", "Data-Admin-Operator-AccessGroup");
					args.putString ("pyAccessGroup", accessGroup);

					p = db.open (args, false);

					if (p==null)
					{
		    		oLog.error("Could not find access group \"" + accessGroup + "\"");
					}
					else
					{
						// Entry 1 and any entries after 5 are left as they were; only positions 2
						// to 5 are replaced.
						p.putString (".pyUserRuleSets(2)", "Pega-ProCom:03-05");
						p.putString (".pyUserRuleSets(3)", "Pega-WB:03-05");
						p.putString (".pyUserRuleSets(4)", "Pega-IntSvcs:03-05");
						p.putString (".pyUserRuleSets(5)", "Pega-RULES:03-07");

						db.save (p, false,false,true);
					}
		    }
		    catch (DatabaseException e2)
		    {
					oLog.error("Error resetting access group", e2);
		    }
			}
		};

		testTable.registerTest(oTest);

	//
	//	Print information about a particular Java class
	//

	oTest = new DatabaseTestFunction()
	{
	  public String getShortcut()
	  {
		return "JavaClassInfo";
	  }

	  public String getDescription()
	  {
			return "Print information about a particular Java class";
		}

	  // Loads a class by name and logs the interfaces it declares directly, followed by its
	  // superclass name.
	  public void perform(Iterator aParamIter)
	  {
			String sClass;

			sClass = getParam(aParamIter, "Class name");

			Class inClass;

			try
			{
				// An unknown name logs an error and ends the test before any output is built.
				inClass = Class.forName (sClass);
			}
			catch (ClassNotFoundException cnfE)
			{
				oLog.error("Invalid class " + sClass);
				return;
			}

			Class[] oClasses;

			// getInterfaces gives only the interfaces named by this class itself, not those
			// inherited from its superclass.
			oClasses = inClass.getInterfaces();

			StringBuffer sb = StringBufferFactory.acquire (1024);

			sb .append ("Interfaces: ");

			for (int i=0; i<oClasses.length; ++i)
			{
				Class n = oClasses[i];

				sb .append (" ") .append (n.getName() );
			}

			// exchangeForString turns the factory buffer into the logged text.
			oLog.infoForced (StringBufferFactory.exchangeForString (sb));

			oLog.infoForced ("Superclass: " + inClass.getSuperclass().getName() );
		}
	};

	testTable.registerTest(oTest);
  }


  /****N*****************main*********************************
  INPUTS:  aArgs Optional test selection followed by its parameters.
  RETURNS: void
  PURPOSE: To execute the command-line utilities and run the database tests.
  ******************************************************************/

  public static void main(String[] aArgs)
  {
    java.util.Iterator eachParam;
    String param;

    // Any arguments switch to command-line mode: the first is the selection, and the chosen test's
    // getParam calls consume the rest in order.
    eachParam = Arrays.asList (aArgs).iterator();
    mInCmndLineMode = eachParam.hasNext();

    // The engine thread must exist before any test runs, since many tests use gUseThread directly.
    gUseThread = PREnvironment  .getThreadAndInitialize (1);

    if (!mInCmndLineMode)
    {
      System.out.println ("Options:");
      testTable.printOptions();
    }

    // In command-line mode the loop body runs once; in menu mode it repeats until X is entered.
    do
    {
      param = getParam (eachParam, "Selection");
      // Selections are upper-cased before lookup, so X and x both exit.
      param = StringUtils.toUpperCase (null, param);

      if (param.equals ("X"))
      {
        return;
      }

      DatabaseTestFunction oTest;

      oTest = (DatabaseTestFunction) testTable.get (param);

      if (oTest == null)
      {
        System.out.println ("Unknown option: " + param);
      }
      else
      {
        // The same iterator is handed to the test; in menu mode it is already empty, so each
        // parameter is prompted for.
        oTest.perform (eachParam);
      }

    }
    while (! mInCmndLineMode);
  }

  /**
   * Prints the prompt without a newline and returns the next input line; readLine gives null at
   * end of input, and an I/O error yields an empty string instead.
   */
  public static String readString(String aPrompt)
  /****N*****************readString*********************************
  INPUTS:		String aPrompt
  RETURNS:	Returns the string given by a user when prompted for user input.
  PURPOSE:  Prompts the user for input and returns the string inputted.
  ******************************************************************/
  {
    try
    {
      System.out.print (aPrompt + ": ");

      return inBuffer.readLine();
    }
    catch (Exception e)
    {
      return "";
    }
  }


  /****N******************getParam*********************************
  INPUTS:		aParamIter, aPrompt
  RETURNS:		The next command-line parameter, null when they are used up,
                or the user's answer to the prompt in menu mode.
  PURPOSE:  Gets the next parameter for a test.
  ******************************************************************/

  static String getParam(Iterator aParamIter, String aPrompt)
  {
    // Arguments are used up before any prompting; each value taken is echoed, with the value for
    // the Password prompt shown as asterisks.
    if (aParamIter.hasNext())
    {
      String val;

      val = (String) (aParamIter.next());

      log (aPrompt + ":\t" + ("Password".equals (aPrompt) ? "********" : val));

      return val;
    }

    // Once arguments run out in command-line mode, null is returned so the input loops stop; in
    // menu mode the user is prompted instead.
    if (mInCmndLineMode)
    {
      return null;
    }

    return readString (aPrompt);
  }

  /**
   * True for null or zero-length text; a string of spaces counts as non-empty.
   */
  protected static boolean isEmpty( String aParam )
  {
    return ((aParam == null) || (aParam.length() == 0));
  }

  /**
   * Walks the chained warnings from the first onward and prints each message; null prints nothing.
   */
  protected static void dumpSQLWarnings(SQLWarning aWarning)
  {
    while (aWarning != null)
    {
      System.err.println ("WARNING: " + aWarning.getMessage());
      aWarning = aWarning.getNextWarning();
    }
  }

  /**
   * Test output goes to standard error with an INFO prefix, while the menu and prompts go to
   * standard output.
   */
  protected static void log(String msg)
  {
    System.err.println("INFO: " + msg);
  }
}
