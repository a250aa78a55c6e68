/*
 * Handles the Atmosphere lifecycle of push connections and links each browser resource to a
 * broadcaster whose ID the push engine derives from the requestor and portal. On GET it validates
 * the request, attaches the resource to that broadcaster (creating it if missing) and refreshes
 * presence tracking. On heartbeat it refreshes presence tracking again. On a client-initiated
 * disconnect it detaches the resource and destroys the broadcaster once it is empty. POST bodies
 * are read according to transport and handed to the push engine, and failed requests are closed
 * after an error message is stored on the resource event.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere;

import org.apache.commons.io.IOUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.serverpush.PushEngineErrorCode;
import com.lanritec.belvarex.session.internal.serverpush.PushValidationException;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.presence.IPresenceLifeCycleEventManager;
import com.lanritec.platform.presence.PresenceServiceImpl;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Get;
import org.atmosphere.config.service.Heartbeat;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Post;
import org.atmosphere.config.service.Ready;
import org.atmosphere.config.service.Resume;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;

/**
 * Annotated managed service acting as a controller for Atmosphere requests.
 */
@ManagedService
public class AtmospherePegaHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: AtmospherePegaHandler.java 205507 2016-07-27 11:31:42Z jdoe $");

  private static final LogHelper oLog = new LogHelper(AtmospherePegaHandler.class);

  private BroadcasterFactory mBroadcasterFactory;

  private AtmospherePushEngine mPushEngine;

  /**
   * The push engine derives requestor, portal and connection IDs from requests, and the factory
   * holds the broadcasters keyed by those connection IDs.
   */
  public AtmospherePegaHandler(AtmospherePushEngine aPushEngine, BroadcasterFactory aBroadcasterFactory)
  {
    this.mBroadcasterFactory = aBroadcasterFactory;
    this.mPushEngine = aPushEngine;
  }

  private void debug(String aMessage, AtmosphereResource aRes)
  {
    oLog.debug(constructLogMessage(aMessage, aRes));
  }

  private void trace(String aMessage, AtmosphereResource aRes)
  {
    oLog.trace(constructLogMessage(aMessage, aRes));
  }

  /**
   * With a null resource the message is returned unchanged, which is how onMessage logs. Otherwise
   * the requestor ID, the "portalName" request attribute and the resource UUID are appended.
   */
  private String constructLogMessage(String aMessage, AtmosphereResource aRes)
  {
    if (aRes == null)
    {
      return aMessage;
    }
    return aMessage + ". RequestorId: " + this.mPushEngine.getRequestorID(aRes.getRequest()) + ", PortalName: " + aRes.getRequest().getAttribute("portalName") + ", ResourceId: " + aRes.uuid();
  }

  /**
   * Invoked when the connection is suspended and the client is ready for
   * receiving events.
   * 
   * @param aRes
   */
  @Ready
  public void onReady(AtmosphereResource aRes)
  {
    // The level check comes first because trace() builds its text through constructLogMessage,
    // which calls the push engine, before the logger can drop it.
    if (oLog.isTraceEnabled())
    {
      trace("Connection Suspended", aRes);
    }
  }

  /**
   * Invoked when a client disconnects.
   * 
   * @param aEvent
   */
  @Disconnect
  public void onDisconnect(AtmosphereResourceEvent aEvent)
  {
    // A cancelled event is only logged, with no return, so the close checks below still run for
    // it.
    if (aEvent.isCancelled())
    {
      debug("Browser unexpectedly disconnected", aEvent.getResource());
    }

    // Only a close by the client detaches the resource. If the push engine yields no broadcaster
    // ID, nothing is removed.
    if (aEvent.isClosedByClient())
    {
      HttpServletRequest request = aEvent.getResource().getRequest();
      String requestorId = this.mPushEngine.getRequestorID(request);
      String portalName = this.mPushEngine.getPortalName(request);

      String broadcasterId = this.mPushEngine.getConnectionId(requestorId, portalName);
      if (broadcasterId != null)
      {
        // Passing false means the lookup never creates a broadcaster, so it can return null, and
        // removeResources then does nothing.
        Broadcaster broadcaster = this.mBroadcasterFactory.lookup(broadcasterId, false);
        debug("Browser closed the connection", aEvent.getResource());
        removeResources(aEvent, broadcasterId, broadcaster);
      }
    } else
    {
      if (aEvent.isClosedByApplication() && aEvent.getMessage() != null)
      {
        // The cast expects the event message to be a String. adviceConnectionClose stores the push
        // engine's error message there before it closes the resource.
        aEvent.getResource().write((String) aEvent.getMessage());
      }
    }
  }

  /**
   * Detaches the resource on both sides. When the last resource leaves, the broadcaster is
   * destroyed and removed from the factory, so the next GET for that ID creates a new one.
   */
  private void removeResources(AtmosphereResourceEvent aEvent, String broadcasterId, Broadcaster broadcaster)
  {
    if (broadcaster != null)
    {
      broadcaster.removeAtmosphereResource(aEvent.getResource());
      aEvent.getResource().removeBroadcaster(broadcaster);
      debug("Removed resource from broadcaster", aEvent.getResource());
      // Remove the broadcaster if it has no Resources
      if (broadcaster.getAtmosphereResources().isEmpty())
      {
        broadcaster.destroy();
        this.mBroadcasterFactory.remove(broadcaster, broadcasterId);
        oLog.debug("Removed broadcaster: %s", broadcasterId);
      }
    }
  }

  /**
   * Logs a published message, which may be a {@link List} of cached messages,
   * and passes it on unchanged.
   * 
   * @param aMsg
   *          message sent by client or server event
   * 
   * @return the same message
   */
  @Message
  public Object onMessage(Object aMsg)
  {
    // Both branches only log. The message is returned unchanged, so what is broadcast is never
    // altered here.
    if (aMsg instanceof List)
    {
      if (oLog.isDebugEnabled())
      {
        debug("Message published from cache: " + aMsg, null);
      }
    } else if (oLog.isDebugEnabled())
    {
      debug("Message published: " + aMsg, null);
    }

    return aMsg;
  }

  @Heartbeat
  public void onHeartbeat(AtmosphereResourceEvent aEvent) throws IOException
  {
    if (oLog.isTraceEnabled())
    {
      trace("Client heartbeat received", aEvent.getResource());
    }
    // The IDs come from the push engine, whereas onGet reads operator and tenant from request
    // attributes. Either way, presence tracking is refreshed the same way.
    AtmosphereRequest request = aEvent.getResource().getRequest();
    String requestorID = this.mPushEngine.getRequestorID(request);
    String operatordID = this.mPushEngine.getOperatorID(request);
    String tenantID = this.mPushEngine.getTenantID(request);

    updatePresenceTrackerOrReconnectSession(requestorID, operatordID, tenantID);
  }

  @Resume
  public void onResume(AtmosphereResourceEvent aRes)
  {
    if (oLog.isTraceEnabled())
    {
      trace("Connection resumed", aRes.getResource());
    }
  }

  /**
   * Validates the request and associates the resource with the broadcaster of
   * its connection.
   * 
   * @param aRes
   */
  @Get
  public void onGet(AtmosphereResource aRes)
  {
    if (oLog.isTraceEnabled())
    {
      oLog.trace("GET request from browser. Resource:[%s]", aRes);
    }

    // A node whose quiesce is complete rejects the connection before any validation, using the
    // error code's own description as the message.
    if (PRNodeImpl.getInstance().isQuiesceComplete())
    {
      oLog.debug("Advicing close connection as the node is in Quiesce complete state. Resource: [%s] ", aRes);
      adviceConnectionClose(aRes, PushEngineErrorCode.NODE_QUIESCE_COMPLETE);
      return;
    }
    try
    {
      // A PushValidationException is closed with its own code and message. Any other exception
      // closes the resource with no error message set.
      this.mPushEngine.validateRequest(aRes.getRequest());
      String requestorId = this.mPushEngine.getRequestorID(aRes.getRequest());
      String portalName = (String) aRes.getRequest().getAttribute("portalName");
      String operatorId = (String) aRes.getRequest().getAttribute("operatorId");
      String tenantId = (String) aRes.getRequest().getAttribute("tenantId");

      String broadcasterId = this.mPushEngine.getConnectionId(requestorId, portalName);

      // Looking up without creation first lets a later GET for the same requestor and portal join
      // the existing broadcaster. A broadcaster is only created when the lookup finds none.
      Broadcaster broadcaster = mBroadcasterFactory.lookup(broadcasterId, false);
      // Create a broadcaster only when none exists yet for this connection
      if (broadcaster == null)
      {
        broadcaster = mBroadcasterFactory.lookup(broadcasterId, true);
        debug("Resource is associated with new broadcaster", aRes);
      }
      aRes.setBroadcaster(broadcaster);
      updatePresenceTrackerOrReconnectSession(requestorId, operatorId, tenantId);
    } catch (PushValidationException exception)
    {
      oLog.warn(exception, "Push validation exception in OnGet %s ", exception.getMessage());
      adviceConnectionClose(aRes, exception.getErrorCode(), exception.getMessage());
    } catch (Exception e)
    {
      try
      {
        aRes.close();
      } catch (IOException ex)
      {
        // A failure to close here is only logged at debug, and the handler returns normally.
        oLog.debug("Tried to close connection for resource %s in invalid scenarios", aRes.uuid(), e);
      }
    }
  }

  private void updatePresenceTrackerOrReconnectSession(String requestorId, String aOperatorId, String aTenantHash)
  {

    // Returns without touching the tracker when presence is disabled. The cast expects the
    // session's presence service to be a PresenceServiceImpl.
    if (!(((PresenceServiceImpl) PREngineProvider.getSession().getPresenceService()).isEnabled()))
      return; // no-op if presence is disabled
    IPresenceLifeCycleEventManager presenceLifeCycleEventManager = PRModulesProvider.get().getOperatorPresence().getPresenceLifeCycleEventManager();
    presenceLifeCycleEventManager.updateTrackerOrReconnectSession(requestorId, aOperatorId, aTenantHash);
  }

  /**
   * this will advise client to close the resource (connection)
   * 
   * @param aRes
   * @param aErrorCode
   * 
   * @return whether the resource was closed
   */
  private boolean adviceConnectionClose(AtmosphereResource aRes, PushEngineErrorCode aErrorCode)
  {
    return adviceConnectionClose(aRes, aErrorCode, aErrorCode.getDescription());
  }

  /**
   * The error message is placed on the resource event before close() is called, so it is already
   * attached when the close is processed. Returns true only if close() did not throw an
   * IOException.
   */
  private boolean adviceConnectionClose(AtmosphereResource aRes, PushEngineErrorCode aErrorCode, String aCusomMessage)
  {
    boolean isClosed = false;
    oLog.debug("Invalid Request. Resource:[%s]", aRes.uuid());
    try
    {
      aRes.getAtmosphereResourceEvent().setMessage(this.mPushEngine.getErrorMessage(aErrorCode, aCusomMessage));
      oLog.info("Closing resource. Resource:[%s]", aRes.uuid());
      aRes.close();
      isClosed = true;
    } catch (IOException e)
    {
      oLog.error("Failed to close the resource:[%s] ", aRes.uuid(), e);
    }
    return isClosed;
  }

  /**
   * Passes the body of a client POST request to the push engine.
   * 
   * @param aRes
   */
  @Post
  public void onPost(AtmosphereResource aRes)
  {
    if (oLog.isTraceEnabled())
    {
      oLog.trace("POST request from browser. Resource:[%s]", aRes);
    }
    
    // The requestor ID is computed for this debug call even when debug logging is off.
    oLog.debug("Received post request from the requestor. RequestorId:[%s] , ResourceId:[%s]", this.mPushEngine.getRequestorID(aRes.getRequest()), aRes.uuid());

    // Pass the data to PushEngine
    try
    {
      // Any failure while reading the body or inside handlePostRequest is caught below and only
      // logged at debug, so the client gets no error from this method.
      String messageBody = getPostMessage(aRes);
      this.mPushEngine.handlePostRequest(aRes.getRequest(), messageBody);
    } catch (Exception e)
    {
      // This debug is for information sake only and in case of anything unexpected
      oLog.debug(e, "Exception while processing client message. RequestorId:[%s] , ResourceId:[%s]", this.mPushEngine.getRequestorID(aRes.getRequest()), aRes.uuid());
    }
  }

  private String getPostMessage(AtmosphereResource aRes) throws IOException
  {
    // WebSocket bodies are read from the request stream, and other transports take the bytes from
    // the "postDataBytes" attribute. Both are decoded with the platform default charset. If the
    // attribute is missing, the resulting exception ends up in onPost's catch block.
    if (aRes.transport() == AtmosphereResource.TRANSPORT.WEBSOCKET)
    {
      return IOUtils.toString(aRes.getRequest().getInputStream());
    } else
    {
      return new String((byte[]) (byte[]) aRes.getRequest().getAttribute("postDataBytes"));
    }
  }
}
