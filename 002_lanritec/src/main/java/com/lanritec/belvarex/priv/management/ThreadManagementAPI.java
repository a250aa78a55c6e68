package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadManagementAPI extends ManagementAPIHelper
{
   public final static String   COPYRIGHT           = "Copyright (c) 2005  Pegasystems Inc.";
   public static final String   VERSION         = ModuleVersion.register("$Id: ThreadManagementAPI.java 0 2019-10-10 14:59:46Z - $");
   private static final LogHelper oLog      = new LogHelper(ThreadManagementAPI.class);

   private final static String  THREAD_STATUS       = "ThreadStatus";
   private final static String  THREAD_INFO         = "ThreadInfo";
   private final static String  GROUP_NAME          = "GroupName";
   private final static String  THREAD_NAME         = "ThreadName";
   private final static String  REQUESTOR           = "Requestor";
   private final static String  PRIORITY            = "Priority";
   private final static String  DAEMON              = "Daemon";
   private final static String  ALIVE               = "Alive";
   private final static String  INTERRUPT           = "Interrupt";
   private final static String  BLANK               = "";
   private final static String  TRUE                = "true";
   private final static String  FALSE               = "false";

   /**
    * Appends a rendering of the status of all threads to the buffer.
    * The requestor name of each thread is looked up by its index in the requestor thread list.
    *
    * @param aBuff - the buffer to append document to
    * @param aRequestorThreadList - a list of threads associated with a requestor
    * @param aRequestorNames - the name of the requestor associated with the thread in the list
    */
   public static void getThreadStatus(StringBuffer aBuff, List aRequestorThreadList, String[] aRequestorNames)
   {
      // The Requestor attribute is written only when both the list and the names are given. If
      // either is null, entries leave the attribute out entirely rather than writing it blank.
      boolean lBoolean = ((aRequestorThreadList != null) && (aRequestorNames != null));
      initialize(aBuff, THREAD_STATUS);
      appendElementStart(aBuff, THREAD_INFO);
      CompareThreads lCompare = new CompareThreads();

      // Starts from the caller's own group and climbs to the root, so the report covers every
      // group in the JVM, not only the caller's.
      ThreadGroup lCurrGroup = Thread.currentThread().getThreadGroup();
      ThreadGroup lRootGroup = lCurrGroup;
      ThreadGroup lAllGroups[] = null;
      int gIdx = 0;
      int lGroups = 0;
      int lReqIdx = 0;
      int lThreads = 0;
      Thread lGroupThreadA[] = null;
      List lGroupThreads = null;
      String lGroupName = null;
      String lThreadName = null;
      Thread lThread = null;
      String lReqName = null;
      String lDaemonName = null;
      String lAliveName = null;
      String lInterName = null;

      while (lRootGroup.getParent() != null)
      {
         lRootGroup = lRootGroup.getParent();
      }

      // The active count is only an estimate. If groups are created between the count and the
      // enumerate call, the extra ones are silently left out. The recursive enumerate flattens all
      // descendant groups into this one array.
      lAllGroups = new ThreadGroup[lRootGroup.activeGroupCount()];
      lGroups = lRootGroup.enumerate(lAllGroups, true);
      // The root group itself is never visited here, because enumerate returns only its
      // descendants. Threads that sit directly in the root group are therefore not reported.
      for (gIdx = 0; gIdx < lGroups; gIdx++)
      {
         ThreadGroup lGroup = lAllGroups[gIdx];
         // The array is sized from an estimate, and enumerate also recurses into subgroups. Only
         // the first lThreads slots are filled, so the loops stop at that count instead of the
         // array length.
         lGroupThreadA = new Thread[lGroup.activeCount()];
         lThreads = lGroup.enumerate(lGroupThreadA);

         //convert the group into a list, to allow easy compare
         lGroupThreads = new ArrayList();
         for (int i = 0; i < lThreads; i++)
         {
            lGroupThreads.add(lGroupThreadA[i]);
         }

         //apply the compare
         Collections.sort(lGroupThreads, lCompare);

         //do the actual info build
         lGroupName = lGroup.getName();
         for (int i = 0; i < lThreads; i++)
         {
            lThread = (Thread)lGroupThreads.get(i);
            // Because enumerate also pulled in threads from subgroups, this check keeps only
            // threads that belong directly to this group. Without it, a thread would be listed
            // once under each of its ancestor groups as well.
            if (lThread.getThreadGroup() == lGroup)
            {
               lThreadName = lThread.getName();
               lReqName = BLANK;
               // scan thru requestor thread list and pick up the name if available
               if (lBoolean)
               {
                  // indexOf matches with equals. A thread's position in the list must line up with
                  // its name in the names array, or the lookup can return the wrong name or run
                  // past the end of the array.
                  lReqIdx = aRequestorThreadList.indexOf(lThread);
                  if (lReqIdx > -1)
                  {
                     lReqName = aRequestorNames[lReqIdx];
                  }
               }
               // Flags are written as the literal strings true and false.
               lDaemonName = lThread.isDaemon() ? TRUE : FALSE;
               lAliveName = lThread.isAlive() ? TRUE : FALSE;
               lInterName = lThread.isInterrupted() ? TRUE : FALSE;

               appendElementWithAtts(aBuff, "Entry");
               appendAttribute(aBuff, GROUP_NAME, lGroupName);
               appendAttribute(aBuff, THREAD_NAME, lThreadName);
               if (lBoolean)
               {
                  appendAttribute(aBuff, REQUESTOR, lReqName);
               }
               // The priority is written through the int overload of appendAttribute.
               appendAttribute(aBuff, PRIORITY, lThread.getPriority());
               appendAttribute(aBuff, DAEMON, lDaemonName);
               appendAttribute(aBuff, ALIVE, lAliveName);
               appendAttribute(aBuff, INTERRUPT, lInterName);
               appendElementWithAttsEnd(aBuff);
            }
         }
      } // for each group

      // Closing tags mirror the openings in reverse order: ThreadInfo first, then ThreadStatus.
      appendElementEnd(aBuff, THREAD_INFO);
      finish(aBuff, THREAD_STATUS);

   }

}
