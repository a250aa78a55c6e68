package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Body-tag counterpart of PegaTagSupport, giving access to the engine APIs from the current page.
 */
public class PegaBodyTagSupport extends BodyTagSupport
  {
  // Constants
  private static final String VERSION = ModuleVersion.register("$Id: PegaBodyTagSupport.java 493 2009-09-14 22:23:56Z devuser2 $");
  private static final long serialVersionUID = 2982629789904001278L;
  /**
   * Obtained once per tag instance, when the instance is constructed.
   */
  private final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools();
  /**
   * Default constructor.
   */
  public PegaBodyTagSupport()
  {
    super();
  }


  protected StreamTools getStreamTools()
  {
    return mStreamTools;
  }
  /**
   * getPegaAPI method
   * This method returns an instance of the internal PegaAPI.
   * @return PegaAPI object for reserved use.
   */
  protected PegaAPI getPegaAPI()
  {
    // These accessors require that pageContext is set and that its response is a JSPResponse;
    // otherwise the cast fails.
    return((JSPResponse)pageContext.getResponse()).getPegaAPI();
  }
  /**
   * getPublicAPI method
   * This method returns an instance of the public API for the Pega component model.
   * @return PublicAPI object which provides all the properties and
   *  methods defined in the Pega component model.
   */
  public PublicAPI getPublicAPI()
  {
    return((JSPResponse)pageContext.getResponse()).getPublicAPI();
  }
  /**
   * getToolsAPI method
   * This method returns an instance of the public API for the Pega component model.
   * @return StreamBuilderToolKit object which provides all the properties and
   *  methods defined in the Pega component model.
   */
  public StreamBuilderToolKit getToolsAPI()
  {
    return((JSPResponse)pageContext.getResponse()).getToolsAPI();
  }
  /**
   * getThread method
   * This method returns the current thread instance.
   * @return IPRThread object which provides the current thread instance.
   */
  public IPRThread getThread()
  {
    // Returns the thread held by ThreadContainer for the calling thread, not one tied to the page.
    return (IPRThread)ThreadContainer.get();
  }
  /**
   * getStreamProperties method.
   * @return Map of the stream properties of the current response.
   */
  public Map getStreamProperties()
  {
    return ((JSPResponse)pageContext.getResponse()).getStreamProperties();
  }
  public Map getPropertyDefinitions()
  {
    return((JSPResponse)pageContext.getResponse()).getPropertyDefinitions();
  }
}
