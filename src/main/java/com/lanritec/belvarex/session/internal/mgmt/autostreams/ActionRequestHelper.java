/*
 * Static helpers that look up or create the per-harness registrar of action requests, keyed by a
 * harness id. The id comes from the pzHarnessID parameter, else from the previous stack frame's
 * parameter page, else a new random "HID" id. Registrars come from the given thread's requestor.
 * In URL access mode ALLOW no registrar is looked up, so callers get the shared dummy request or
 * nothing is registered. createActionRequestRegistrar and createToken always return a freshly
 * generated id.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.base.ActionRequestRegistrarContainer;
import com.lanritec.belvarex.session.internal.mgmt.util.URLAccessUtil;

/**
 * Helper class to provide some of the actions needed when working with IActionRequests
 */
public class ActionRequestHelper 
{
  private static final String            VERSION  = ModuleVersion.register("$Id: ActionRequestHelper.java 194536 2016-05-25 14:00:24Z JohnRoe $");
  private static final LogHelper oLog     = new LogHelper(ActionRequestHelper.class);
  public static final String             HARNESS_ID_PARAM_NAME            = "pzHarnessID";

  private static final String           HID_ID                                        = "HID";
  /**
   * Obtained once when the class loads and shared by every id generation.
   */
  private static final Random            mRandom                                   = PREngineProvider.getExec().getRandom();
  private static final int               HID_SIZE                                      = 16;
  
  private static String createHarnessID()
  {
    // Capacity is 3 + 16*2 = 35 characters, enough for the prefix plus a hex string twice HID_SIZE
    // long. The builder from acquire goes back through exchangeForString, which yields the id.
    StringBuilder hID = StringBuilderFactory.acquire(HID_ID.length() + HID_SIZE*2);
    hID.append(HID_ID);
    hID.append(mRandom.getRandomHex(HID_SIZE));
    return StringBuilderFactory.exchangeForString(hID);
  }

  public static IActionRequestRegistrar getActionRequestRegistrar(Executable tools, IPRThread mThread)
  {
    // returns null when the URL access mode is ALLOW
    String urlAccessMode = URLAccessUtil.getURLAccessMode(tools);
    String aID = tools.getParamValue(HARNESS_ID_PARAM_NAME); // may not exist

    boolean isDebugEnabled = oLog.isDebugEnabled();
    if (isDebugEnabled)
    {
      oLog.debug("getActionRequestRegistrar aID From param "+aID);
    }

    // The fallback applies only to an empty value: a null id skips it and, outside ALLOW mode, is
    // replaced by a new random id below.
    if ("".equals(aID) && (tools.getStackFrame().getPrevious() != null))
    {
      aID = tools.getStackFrame().getPrevious().getParameterPage().getString(HARNESS_ID_PARAM_NAME); // may not exist
      if (isDebugEnabled)
      {
        oLog.debug("getActionRequestRegistrar aID from previous stack frame "+aID);
      }
    }

    // The mode is compared case-insensitively with ALLOW's text, so "allow" also disables
    // registrars and this method returns null.
    if (!URLAccessUtil.URLAccessMode.ALLOW.toString().equalsIgnoreCase(urlAccessMode))
    {
      if (null == aID || "".equals(aID))
      {
        aID = createHarnessID();  // none found, generate a new one
        if (isDebugEnabled)
        {
          oLog.debug("getActionRequestRegistrar aID from new random "+aID);
        }
      }
      // Every call that reaches here returns a registrar for an id, generating one if none was
      // found, so callers get null only in ALLOW mode.
      IActionRequestRegistrar registrar  = mThread.getRequestor().getActionRequestRegistrar(aID,true);
      return registrar;
    }
    return null;
  }

  @Deprecated
  public static IActionRequest getActionRequest(Executable tools, IPRThread mThread)
  {
    return createActionRequest(tools, mThread);
  }

  public static IActionRequest createActionRequest(Executable tools, IPRThread mThread)
  {
    String urlAccessMode = URLAccessUtil.getURLAccessMode(tools);
    IActionRequestRegistrar registrar  = getActionRequestRegistrar(tools, mThread);

    // A null registrar or ALLOW mode both fall through to the shared dummy request.
    if (registrar != null && !URLAccessUtil.URLAccessMode.ALLOW.toString().equalsIgnoreCase(urlAccessMode))
    {
      IActionRequest request = registrar.createActionRequest();
      return request;
    }
    return DummyActionRequest.getDummyActionRequest();
  }

  public static String createActionRequestRegistrar(Executable tools, IPRThread mThread)
  {
    // The id is generated before the mode check, so it is returned even in ALLOW mode, where no
    // registrar is made for it.
    String hID  = createHarnessID();
    String urlAccessMode = URLAccessUtil.getURLAccessMode(tools);
    if (!URLAccessUtil.URLAccessMode.ALLOW.toString().equalsIgnoreCase(urlAccessMode))
    {
      IPRRequestor requestor = mThread.getRequestor();
      requestor.getActionRequestRegistrar(hID,true);
      if (oLog.isDebugEnabled())
      {
        oLog.debug("createActionRequestRegistrar "+hID);
      }
    }
    return hID;
  }
  
  public static IActionRequest getPropertyActionRequest(Executable tools, IPRThread mThread)
  {
    // In ALLOW mode this yields the dummy request rather than a property request.
    IActionRequestRegistrar registrar  = getActionRequestRegistrar(tools, mThread);
    if (registrar != null)
    {
      IActionRequest propertyRequest = registrar.getPropertyActionRequest();
      return propertyRequest;
    }
    return DummyActionRequest.getDummyActionRequest();
  }
  
  public static void registerActionRequest(Executable tools, IPRThread mThread, IActionRequest actionRequest)
  {
    // In ALLOW mode the request is silently not registered.
    IActionRequestRegistrar registrar  = getActionRequestRegistrar(tools, mThread);
    if (registrar != null)
    {
      registrar.register(actionRequest);
    }
  }
  public static String createToken(IPRRequestor requestor)
  {
    String hID  = createHarnessID();
    
    // No URL access mode check here: the container is fetched and the id entry created in every
    // mode. The cast requires the container to be an ActionRequestRegistrarContainer, else
    // ClassCastException.
    final ActionRequestRegistrarContainer container = (ActionRequestRegistrarContainer)requestor.getActionRequestRegistrarContainer(true);
    container.create(hID,null);
    if (oLog.isDebugEnabled())
     {
       oLog.debug("createToken "+hID);
     }
    return hID;
  }

  /**
   * Private, so the helpers are used only statically.
   */
  private ActionRequestHelper() 
  {
  }
}
