/*
 * Keeps the SystemRuntimeContextManager's application list in step with Rule-Application pulse
 * events raised on this node. A delete event unregisters the app using the name and version taken
 * from the instance key. Any other event reopens the record and registers it only when it is
 * flagged for background processing and belongs to the shared tenant. A DatabaseException is
 * logged, reported as an activity status message through a short-lived API from SafeApiSupplier,
 * and then rethrown as PRRuntimeException.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.internal.util.SafeApiSupplier;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ApplicationPulseEventListener implements PulseListener, Predicate<PulseEvent>
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   private static final LogHelper LOGGER = new LogHelper(ApplicationPulseEventListener.class.getSimpleName());

   /**
    * Event properties are "&"-joined, and the first token is read as the delete flag.
    */
   private static final String PROPERTIES_SEPARATOR = "&";

   private static final String CLASS_DELIMITER = " ";

   /**
    * Package-visible so the same text can be matched elsewhere in the package; it is the message
    * added to the activity status when handling fails.
    */
   static final String PROCESSING_STATUS_UPDATE_FAILURE_MESSAGE = "An automatic update of the System-Runtime-Context has failed";

   private final Database database;

   private final SystemRuntimeContextManager systemRuntimeContextManager;

   private final SafeApiSupplier safeApiSupplier;

   public ApplicationPulseEventListener(
      Database database,
      SystemRuntimeContextManager systemRuntimeContextManager,
      PRSessionProviderForModules sessionProviderForModules, Supplier<PRThread> threadSupplier)
   {
      this.database = Objects.requireNonNull(database);
      this.systemRuntimeContextManager = Objects.requireNonNull(systemRuntimeContextManager);
      // The supplier is used only on the failure path, to get tools for reporting the error.
      this.safeApiSupplier = new SafeApiSupplier(Objects.requireNonNull(threadSupplier),Objects.requireNonNull(sessionProviderForModules));
   }

   @Override
   public void processPulseEvent(PulseEvent event)
   {
      if (test(event))
      {
         process(event);
      }
   }

   @Override
   public boolean test(PulseEvent pulseEvent)
   {
      // The same rule serves both as the Predicate and as the gate in processPulseEvent, so
      // callers filtering with this object see exactly the events that would be processed.
      return isAppPulseEvent(pulseEvent);
   }

   private boolean isAppPulseEvent(PulseEvent event)
   {
      // Events flagged as coming from a remote node are ignored, and so are events of any other
      // class.
      return "Rule-Application".equals(event.getClassName()) && !event.isFromARemoteNode();
   }

   private void process(PulseEvent event)
   {
      try
      {
         manageEvent(event);
      } catch (DatabaseException dbEx)
      {
         // processDbException always throws, so a database failure always ends in a
         // PRRuntimeException reaching the caller.
         processDbException(dbEx);
      }
   }

   private void manageEvent(PulseEvent event) throws DatabaseException
   {
      if (isDeleteOperation(event.getProperties()))
      {
         // On the delete path no database read happens; name and version come from the key alone.
         Pair<String, String> appDataFromInsKey = readAppDataFromInsKey(event.getPzInsKey());
         systemRuntimeContextManager.unregisterApp(appDataFromInsKey.getLeft(), appDataFromInsKey.getRight());
      } else
      {
         // A missing record throws inside readAppDataFromDatabase, while a record that is not
         // applicable yields an empty Optional and nothing is registered.
         readAppDataFromDatabase(event.getPzInsKey())
            .ifPresent(appDataFromDatabase -> systemRuntimeContextManager.registerApp(appDataFromDatabase.getLeft(), appDataFromDatabase.getRight()));
      }
   }

   private boolean isDeleteOperation(String properties)
   {
      // Example: "true&x" and "TRUE" give true, because parseBoolean ignores case; "false&x", "",
      // or null give false.
      return StringUtils.isNotBlank(properties) && Boolean.parseBoolean(properties.split(PROPERTIES_SEPARATOR)[0]);
   }

   private Pair<String, String> readAppDataFromInsKey(String pzInsKey)
   {
      // Example: the key "RULE-APPLICATION MYAPP 01.01.01" gives version "01.01.01" and name
      // "MYAPP". A key with only one token gives a null name.
      Deque<String> appData = new LinkedList<>(Arrays.asList(pzInsKey.split(CLASS_DELIMITER)));
      String appVersion = appData.pollLast();
      String appName = appData.pollLast();
      return ImmutablePair.of(appName, appVersion);
   }

   private Optional<Pair<String, String>> readAppDataFromDatabase(String pzInsKey) throws DatabaseException
   {
      ClipboardPage appPage = database.open(pzInsKey, false);
      // A null page is treated like a database failure, so it goes through the same reporting
      // path.
      if (appPage == null)
      {
         throw new DatabaseException("Unable to find proper data record for InsKey: " + pzInsKey);
      }
      return isSystemRuntimeContextApplicable(appPage)
         ? Optional.of(ImmutablePair.of(appPage.getString("pyProductName"), appPage.getString("pyProductVersion")))
         : Optional.empty();
   }

   private boolean isSystemRuntimeContextApplicable(ClipboardPage appPage)
   {
      // A page that is not a ClipboardPageAPI, or one whose tenant id is null, counts as "shared"
      // and passes the tenant check.
      return (appPage.getBoolean("pyIncludeInBackgroundProcessing")
         && "shared".equals(SafeCast.on(ClipboardPageAPI.class).cast(appPage).map(ClipboardPageAPI::getTenantId).orElse("shared")));
   }

   private void processDbException(DatabaseException dbEx)
   {
      LOGGER.error("Unable to open database connection.");

      try
      {
         // try-with-resources closes the SafeApi even if adding the status message fails.
         try (SafeApiSupplier.SafeApi safeApi = safeApiSupplier.get())
         {
            PublicAPI tools = safeApi.getTools();
            // A null activity status is skipped silently.
            Optional.ofNullable(tools.getActivityStatus())
               .ifPresent(activityStatus -> activityStatus.add(30,
                  PROCESSING_STATUS_UPDATE_FAILURE_MESSAGE,
                  ""));
         }
      } catch (RuntimeException e)
      {
         LOGGER.error("Failed to add error message to processing status", e);
      }
      throw new PRRuntimeException("Unable to open database connection.", dbEx);
   }
}
