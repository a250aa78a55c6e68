/*
 * Runs as a main program that ClassMapImplTest starts through the launcher. The engine is started
 * and a thread is made current before the class map is asked, because each lookup takes that
 * thread's database.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Starts the engine and prints, for each class named on the command line, "class -> table" as
 * the class map finds its table, or "class -> " and the failure.
 */
public class ClassTableLookup
{
  public static void main(String[] args) throws Exception
  {
    BelvaRex.getEngine().startEngine();
    // Borrows a BATCH requestor and takes its STANDARD thread, whose database every lookup below
    // receives.
    IPRThread thread = (IPRThread) ((IPRRequestor) PREngineProvider.getSession().borrowRequestor("BATCH")).getOrCreateThread("STANDARD");
    // Makes the thread the current one before any lookup runs.
    ThreadContainer.put(thread);
    ClassMap classMap = PREngineProvider.getData().getClassMap();
    for (String className : args)
    {
      try
      {
        System.out.println(className + " -> " + classMap.getTableName(className, (EngineDatabase) thread.getDatabase()).getTableName());
      }
      catch (Exception e)
      {
        // A failure is printed and the loop goes on, so one bad class name does not hide the
        // results for the others.
        System.out.println(className + " -> " + e.getClass().getSimpleName());
      }
    }
    // Exits with 0 once every name has been printed, and that is the code the calling test checks;
    // failed lookups do not change it.
    System.exit(0);
  }
}
