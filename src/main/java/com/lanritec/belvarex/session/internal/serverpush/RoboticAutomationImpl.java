/*
 * Runs a synchronous request/response over asynchronous push. invoke finds the calling thread's
 * most recent push subscription, registers a future under its subscription id, publishes a request
 * page, and blocks until onMessage completes that future or the timeout passes. The map
 * mPendingResponses is the only state linking the two methods, so both sides must use the single
 * instance from getInstance. Outcomes are reported as the status strings Success, Timeout or Fail,
 * not as exceptions.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IRoboticAutomation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Robotic desktop automation through server push. The automation client runs in the user's
 * browser and holds a push subscription on the thread that calls invoke: the request (service,
 * operation and property) is published on a page of the subscription's class, and the client
 * posts its answer back to the push server with its subscription id as clientId, which reaches
 * onMessage. invoke waits for that answer up to its timeout and puts it, as JSON, in the named
 * property of the page to fill.
 */
public final class RoboticAutomationImpl implements IRoboticAutomation
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(RoboticAutomationImpl.class);

  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_TIMEOUT = "Timeout";
  public static final String STATUS_FAIL = "Fail";

  private static final RoboticAutomationImpl gInstance = new RoboticAutomationImpl();

  /** Answers awaited, by the subscription id of the client asked. */
  private final Map<String, CompletableFuture<String>> mPendingResponses = new ConcurrentHashMap<>();

  private RoboticAutomationImpl()
  {
  }

  public static RoboticAutomationImpl getInstance()
  {
    return gInstance;
  }

  @Override
  public String invoke(String aService, String aOperation, String aPropertyName, ClipboardPage aPageToFill, int aTimeoutMS)
  {
    // The cast assumes the thread container holds an IPRThread. Without a current thread there is
    // no subscription to look up, so the call fails at once.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    if (thread == null)
    {
      oLog.error("Robotic automation " + aService + "." + aOperation + " called without a current thread");
      return STATUS_FAIL;
    }
    try
    {
      PushService pushService = PREngineProvider.getSession().getPushComponent().getPushService();
      SubscriptionData client = findClient(pushService, thread);
      if (client == null)
      {
        oLog.error("No robotic automation client is subscribed on thread " + thread.getName() + " for " + aService + "." + aOperation);
        return STATUS_FAIL;
      }
      String clientId = client.getSubscriptionId();
      CompletableFuture<String> answer = new CompletableFuture<>();
      // The future is registered before publishing, so an answer that arrives right after publish
      // still finds it. put replaces any pending future for the same client id, so when two calls
      // for one client overlap, only the later call receives the answer.
      mPendingResponses.put(clientId, answer);
      try
      {
        // The request page takes the subscription's class so that publishing it reaches that
        // subscription. Its fields carry the call, plus the client id the answer must come back
        // under.
        ClipboardPage request = thread.createPage(client.getClassName(), "");
        request.putString("pyService", aService);
        request.putString("pyOperation", aOperation);
        request.putString("pyPropertyName", aPropertyName);
        request.putString("pyClientId", clientId);
        pushService.publish(request);

        // Blocks this thread for at most aTimeoutMS milliseconds. The response string is stored
        // unchanged in the named property of aPageToFill.
        String response = answer.get(aTimeoutMS, TimeUnit.MILLISECONDS);
        aPageToFill.putString(aPropertyName, response);
        return STATUS_SUCCESS;
      }
      finally
      {
        // The two-argument remove deletes the entry only while it is still this call's future.
        // Cleanup after a timeout therefore cannot drop a newer call's entry for the same client.
        mPendingResponses.remove(clientId, answer);
      }
    }
    catch (TimeoutException e)
    {
      oLog.warn("Robotic automation " + aService + "." + aOperation + " got no answer within " + aTimeoutMS + " ms");
      return STATUS_TIMEOUT;
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that get cleared, so code further up this thread still sees
      // the interrupt.
      Thread.currentThread().interrupt();
      return STATUS_FAIL;
    }
    catch (PushException | ExecutionException e)
    {
      oLog.error("Robotic automation " + aService + "." + aOperation + " failed", e);
      return STATUS_FAIL;
    }
  }

  /**
   * The push server calls this with the client's subscription id and its answer as JSON. An
   * answer that nobody waits for any more (the wait timed out) is only logged.
   */
  @Override
  public void onMessage(String aClientId, String aResponse)
  {
    CompletableFuture<String> answer = mPendingResponses.get(aClientId);
    if (answer == null)
    {
      oLog.info("Robotic automation answer for client " + aClientId + " arrived after its request ended.");
      return;
    }
    // complete takes effect only the first time, so a repeated answer for the same pending request
    // is ignored.
    answer.complete(aResponse);
  }

  /**
   * The subscription of the calling thread used most recently, the browser's automation client.
   */
  private SubscriptionData findClient(PushService aPushService, IPRThread aThread)
  {
    Map<String, SubscriptionData> subscriptions = aPushService.getThreadSubscriptions(aThread.getRequestor().getId(), aThread.getName());
    SubscriptionData latest = null;
    if (subscriptions != null)
    {
      for (SubscriptionData subscription : subscriptions.values())
      {
        // The strict greater-than keeps the first of equally recent subscriptions. For example,
        // update times 100 and 250 select the 250 one. A null or empty map gives null, which
        // invoke treats as no client.
        if (latest == null || subscription.getLastUpdateTimeInMillis() > latest.getLastUpdateTimeInMillis())
        {
          latest = subscription;
        }
      }
    }
    return latest;
  }
}
