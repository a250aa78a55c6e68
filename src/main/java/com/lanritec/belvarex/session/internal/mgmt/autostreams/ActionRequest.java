/*
 * Holds the parameters one request may carry, in three groups: fixed, enumerated and client, each
 * owned by its own parameter object built in the constructor. The register methods pass straight
 * through to the matching group. prevalidate records the coverage item key and lets the fixed
 * group, then the enumerated group, claim a name/value pair. validate then requires all three
 * groups to accept the URL access context. A request can spawn dispatched child requests that
 * share its harness id, and from then on it counts as a dispatcher.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IRequestClientParameters;
import com.lanritec.belvarex.priv.runtime.IRequestEnumeratedParameters;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionRequest implements IActionRequest, Serializable 
{
  private static final String      VERSION           = ModuleVersion.register("$Id: ActionRequest.java 112825 2014-11-13 15:29:59Z JaneDoe $");
  private static final long         serialVersionUID  = 819155120655566827L;
  private static final LogHelper oLog = new LogHelper(ActionRequest.class);

  private String                   mHarnessId;
  private FixedRequestParameters   mFixedParams;
  private IRequestEnumeratedParameters   mEnumeratedParams;
  private IRequestClientParameters mClientParams;
  /**
   * Set only by prevalidate, so it stays null until then, and a dispatcher validated before any
   * prevalidate call writes null under pzEActionID.
   */
  private String                   mCoverageItemKey;

  /**
   * Children made by createDispatchedActionRequest; handed over to the caller, and no longer held,
   * by removeDispatchedActionRequests.
   */
  private List<IActionRequest>     mDispatchedActionRequests = new ArrayList<>();
  /**
   * Becomes true on the first created child and is never reset.
   */
  private boolean                  mIsDispatcher             = false;

  public ActionRequest(String aHarnessId, boolean allowMissingClientParameters)
  {
    mHarnessId      = aHarnessId;
    mFixedParams    = new FixedRequestParameters();
    mEnumeratedParams     = new EnumeratedRequestParameters();
    mClientParams   = new RequestClientParameters(allowMissingClientParameters);
  }
  
  /**
   * Deprecated; logs a warning and returns a fixed placeholder value.
   */
  @Deprecated
  public String getID() 
  {
    oLog.warn("ActionRequest getID", new RuntimeException());
    return "WhatDoYouMeanActionID";
  }
  public void registerFixedParameter(String aParamName, String aParamValue) 
  {
    mFixedParams.registerParameter(aParamName, aParamValue);
  }
  public String registerEnumeratedParameter(String aParamName, Object aEnumeratedParameterInfoList) 
  {
    return mEnumeratedParams.registerParameter(aParamName, aEnumeratedParameterInfoList);
  }
  public String registerClientParameter(String aParamName) 
  {
    return mClientParams.registerParameter(aParamName);
  }
  /**
   * @deprecated To be removed; only logs an error.
   */
  @Deprecated
  public void setDispatchedActionID(String aID)
  {
    oLog.error("setDispatchedActionID is to be removed soon");
  }
  /**
   * @deprecated
   */
  @Deprecated
  public String getDispatchedActionID() 
  {
     return this.getCoverageItemKey();
  }
  
  public String getCoverageItemKey() 
  {
     return mCoverageItemKey;
  }
  
  public IActionRequest createDispatchedActionRequest()
  {
    // Children reuse this request's harness id and always allow missing client parameters,
    // whatever this request was built with.
    IActionRequest dispatched = new ActionRequest(mHarnessId, true);
    mDispatchedActionRequests.add(dispatched);
    mIsDispatcher = true;
    return dispatched;
  }

  public List<IActionRequest> removeDispatchedActionRequests()
  {
    // Ownership of the list passes to the caller; this request keeps no reference to it
    // afterwards.
    List<IActionRequest> list = mDispatchedActionRequests;
    mDispatchedActionRequests = null;
    return list;
  }
  public boolean validate(IURLAccessContext context) 
  {
    Map aMappedQueryData = context.getQueryData();
    
    // The key is put into the map obtained from the context on every call, before any group is
    // checked, so it is written even when validation then fails.
    if (mIsDispatcher)
    {
      aMappedQueryData.put("pzEActionID", mCoverageItemKey);
    }
    // Short-circuits in order: enumerated parameters are checked only if the fixed ones pass, and
    // client parameters only if both pass.
    return mFixedParams.validate(context) && mEnumeratedParams.validate(context) && mClientParams.validate(context);
  }
  public boolean isRegistered(ParamType type, String param, Object value)
  {
    // An unrecognised or null type leaves this true, while a recognised type whose group is null
    // gives false.
    boolean isRegistered = true;
    if (ParamType.FIXED.equals(type))
    {
      isRegistered = (null != mFixedParams) && mFixedParams.isRegistered(param,value);
    }
    else if (ParamType.ENUMERATION.equals(type))
    {
      isRegistered = (null != mEnumeratedParams) && mEnumeratedParams.isRegistered(param,value);
    }
    else if (ParamType.CLIENT.equals(type))
    {
      isRegistered = (null != mClientParams) && mClientParams.isRegistered(param,value);
    }
    return isRegistered;
  }
  public String toString()
  {
    StringBuilder content = new StringBuilder();
    // Each group present is followed by a space, so the result has a trailing space, or is empty
    // when all groups are null.
    if (null != mFixedParams)
    {
      content.append(mFixedParams).append(" ");
    }
    if (null != mEnumeratedParams)
    {
      content.append(mEnumeratedParams).append(" ");
    }
    if (null != mClientParams)
    {
      content.append(mClientParams).append(" ");
    }
    return content.toString();
  }
  protected String getHarnessId()
  {
    return mHarnessId;
  }
  @Override
  public boolean prevalidate(String coverageItemKey, String name, String value, boolean alter)
  {
    // The key is stored before matching, so it is kept even when neither group matches; the
    // enumerated group is asked only when the fixed group does not claim the pair.
    mCoverageItemKey = coverageItemKey;
    return mFixedParams.removeIfMatches(name, value, alter) || mEnumeratedParams.removeIfMatches(name, value, alter);
  }
}
