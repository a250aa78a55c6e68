/*
 * Queues page-copy requests and replays them later by calling putCopy on each target page, in the
 * order they were added. execute runs the whole queue and empties it in a finally block, so the
 * queue is cleared whether or not a copy fails. If one copy throws, the operations after it are
 * dropped without running. With debug logging on, the run happens under a class-wide lock, with
 * the autopopulate lifecycle logger raised to DEBUG for its duration.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class AutoPopulateDuplicatorImpl implements AutoPopulateDuplicator
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   protected static final LogHelper oLog =  new LogHelper(AutoPopulateDuplicatorImpl.class);

   /**
    * Holds the arguments of one deferred putCopy call unchanged; handleCopy passes them back in
    * the same order.
    */
   private class CopyOperation
   {
      ClipboardPageImpl targetPage;
      ClipboardPropertyAPI sourceProperty;
      boolean avoidChangeTracking;
      ClipboardPageBase topLevelDestinationPage;
      ClipboardObject prospectiveParent;
      ReferencePropertyDuplicator referencePropertyDuplicator;

      CopyOperation(ClipboardPageImpl aTargetPage,
            ClipboardPropertyAPI  aSourceProperty,
            boolean              aAvoidChangeTracking,
            ClipboardPageBase topLevelPage,
            ReferencePropertyDuplicator referencePropertyDuplicator,
            ClipboardObject prospectiveParent
            )
      {
         targetPage = aTargetPage;
         sourceProperty = aSourceProperty;
         avoidChangeTracking = aAvoidChangeTracking;
         topLevelDestinationPage = topLevelPage;
         this.referencePropertyDuplicator = referencePropertyDuplicator;
         this.prospectiveParent = prospectiveParent;
      }
   }

   /**
    * Not synchronized; filled by addCopyOperation and emptied only by execute.
    */
   private List<CopyOperation> copyOperations = new ArrayList<CopyOperation>();

   public void addCopyOperation(ClipboardPageImpl        aTargetPage,
         ClipboardPropertyAPI aSourceProperty,
         boolean              aAvoidChangeTracking,
         ClipboardPageBase    topLevelDestinationPage,
         ReferencePropertyDuplicator referencePropertyDuplicator,
         ClipboardObject prospectiveParent)
   {
      copyOperations.add(
            new CopyOperation(
               aTargetPage,
               aSourceProperty,
               aAvoidChangeTracking,
               topLevelDestinationPage,
               referencePropertyDuplicator,
               prospectiveParent
               ));
   }

   public void execute()
   {

      if(oLog.isDebugEnabled())
      {
         // The lock is on the class, so runs from different instances don't interleave their
         // changes to the shared logger level.
         synchronized(AutoPopulateDuplicatorImpl.class)
         {
            final String LIFE_CYCLE_LOGGER = "autopopulate.lifecycle";
            // The current level is saved so that the finally block can put it back after the run.
            String currentLogLevel = LogHelper.getLoggerLevel(LIFE_CYCLE_LOGGER);
            LogHelper.setLoggerLevel(LIFE_CYCLE_LOGGER, "DEBUG");
            try
            {
               for (CopyOperation copyOperation : copyOperations)
               {
                  handleCopy(copyOperation);
               }
            }
            finally
            {
               copyOperations.clear();
               // The saved level is restored only if debug is still enabled at this point.
               if(oLog.isDebugEnabled())
               {
                  LogHelper.setLoggerLevel(LIFE_CYCLE_LOGGER, currentLogLevel);
               }

            }
         }
      }
      else
      {
         try
         {
            for (CopyOperation copyOperation : copyOperations)
            {
               handleCopy(copyOperation);
            }
         }
         finally
         {
            copyOperations.clear();
         }
      }
   }

   private void handleCopy(CopyOperation copyOperation)
   {
      ClipboardPageImpl targetPage = copyOperation.targetPage;
      ClipboardPropertyAPI sourceProperty = copyOperation.sourceProperty;
      boolean avoidChangeTracking = copyOperation.avoidChangeTracking;
      ClipboardPageBase topLevelDestinationPage = copyOperation.topLevelDestinationPage;
      ClipboardObject prospectiveParent =  copyOperation.prospectiveParent;
      ReferencePropertyDuplicator referencePropertyDuplicator = copyOperation.referencePropertyDuplicator;
      targetPage.putCopy(sourceProperty, avoidChangeTracking, topLevelDestinationPage, referencePropertyDuplicator, prospectiveParent);
   }
}
