package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.io.Serializable;
import java.util.List;

/**
 * Class representing an empty IActionRequest object.
 *  
 */
public class DummyActionRequest implements IActionRequest, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id: DummyActionRequest.java 112825 2014-11-13 15:29:59Z TaylorWest $");
  /**
   * There is a single shared instance. Callers obtain it through getDummyActionRequest.
   */
  private static final long serialVersionUID = 830926429222361814L;
  private static DummyActionRequest actionRequest = new DummyActionRequest();
  private static final LogHelper oLog = new LogHelper(DummyActionRequest.class);
    
  /**
   * Constructor.
   */
  private DummyActionRequest()
  {
  } 
  
  /**
   * No-op method.
   * 
   * @return ""
   */
  @Override
  public String getID()
  {
    return (""); 
  }

  /**
   * No-op method.
   * @param aParamName
   * @param aParamValue
   */
  @Override  
  public void registerFixedParameter(String aParamName, String aParamValue)
  {
  }

  /**
   * No-op method.
   * 
   * @param aParamName
   * @return the given parameter name
   */
  @Override  
  public String registerClientParameter(String aParamName)
  {
    return aParamName;
  }

  /**
   * No-op method.
   * 
   * @param aID
   */
  @Override  
  public void setDispatchedActionID(String aID)
  {
  }

  /**
   * 
   * No-op method.
   * 
   * @return empty string
   */
  @Override
  public String getDispatchedActionID()
  {
    return "";
  }

   /**
    * No-op method.
    * 
    * @return this instance
    */
  @Override
  public IActionRequest createDispatchedActionRequest()
  {
    // This returns itself, so dispatching never creates a new request.
    return this;
  }

  /**
   * No-op method.
   * @param context
   * @return false
   */
  @Override  
  public boolean validate(IURLAccessContext context)
  {
    // This always reports failure, so any validation against this request fails.
    return false;
  }
  

  /**
   * No-op method.
   * 
   * @param coverageItem
   * @param name
   * @param value
   * @param alter
   * @return false
   */
  @Override  
  public boolean prevalidate(String coverageItem, String name, String value, boolean alter)
  {
    return false;    
  }

  /**
   * No-op method.
   * @param aParamName
   * @param aPossibleParamValues
   * @return empty string.
   */
  @Override
  public String registerEnumeratedParameter(String aParamName, Object aPossibleParamValues)
  {
    return "";
  }

  /**
   * No-op method.
   * @return null
   */
  @Override
  public List<IActionRequest> removeDispatchedActionRequests()
  {
    // This returns null and not an empty list, so callers must check for null.
    return null;
  }

  /**
   * Gets the instance property.
   * 
   * @return the actionRequest
   */
  public static DummyActionRequest getDummyActionRequest()
  {
    return actionRequest;
  }

}
