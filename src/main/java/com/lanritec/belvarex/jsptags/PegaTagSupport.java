package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.priv.runtime.ComplexParameterPage;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.tagext.TagSupport;

    /**
     * Base for pooled JSP tags; also serves as a most-recently-used entry so idle instances can be
     * found and dropped.
     */
    public abstract class PegaTagSupport
     extends TagSupport implements MostRecentlyUsedEntry
    {
    // Constants
    private static final String VERSION = ModuleVersion.register("$Id: PegaTagSupport.java 16450 2011-10-31 19:19:20Z dev.user3@mail.example $");
	static final long serialVersionUID = 160507011920000L;
    private final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools();
    protected static final String sDisplayFormat    = "display";
    protected static final String sInputFormat      = "input";
    protected static final String sLiteralFormat    = "literal";
    protected static final String sTextFormat       = "text";
    protected static final String sBlockFormat      = "block";
    protected static final String sStreamFormat     = "stream";
    protected static final String sNormalFormat     = "normal";
    protected static final String sJavaScriptFormat = "javascript";
    protected static final String sRichTextFormat   = "richtext";
    protected static final String sEditableFormat   = "editable";

  /**
	 * Default constructor
	 */
  public PegaTagSupport()
  {
    super();
  }

  protected StreamTools getStreamTools()
  {
    return mStreamTools;
  }

  /**
   * Subclasses clear their attribute fields in cleanForReuse so that values do not leak into the
   * next use of a pooled instance.
   */
  @Override
  public void release()
  {
    super.release();

    // drop the page context reference so it is not held after release
    pageContext = null;
    cleanForReuse();

  }

  public abstract void cleanForReuse();


  /**
	 * Records the last access time so that the least recently used entries
	 * can be found and removed.
	 **/
	private long mLastTouched = 0;
	@Override
	public void touch()
	{
		mLastTouched = System.currentTimeMillis();
	}
	@Override
	public long getAccessedTime()
	{
		return mLastTouched;
	}
	@Override
	public boolean dropEntry()
	{
		// Always allows the entry to be dropped.
		return true;
	}
	/**
   * getPegaAPI method
   * This method returns an instance of the internal PegaAPI.
   * @return PegaAPI object for reserved use.
   */
  protected PegaAPI getPegaAPI()
  {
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
   * This method returns an instance of the stream API for the Pega component model.
   * @return PegaStreamAPI object which provides all the properties and
   *  methods defined in the Pega component model.
   */
  public PegaStreamAPI getToolsAPI()
  {
    // The cast requires the response's tools API to be a PegaStreamAPI.
    return((PegaStreamAPI)((JSPResponse)pageContext.getResponse()).getToolsAPI());
  }
  /**
   * getThread method
   * This method returns the current thread instance.
   * @return IPRThread object which provides the current thread instance.
   */
  public IPRThread getThread()
  {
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

  // Builds a ParameterPage from the parameters collected by the param tags,
  //  then removes the collected list from the page context.
  protected ParameterPage createParamPage()
  {
    // Stays null when no param tag ran, and callers must handle a null page.
    ParameterPage paramPage = null;

    ParamTag.StreamParameterList params =
      (ParamTag.StreamParameterList)
      pageContext.getAttribute("params");
    if(params != null)
    {
      Iterator paramEntries = params.iterator();
      // A name starting with "." needs the complex page; scalar-only lists use the plain session
      // page.
      paramPage = params.haveNonScalarParam()
        ? new ComplexParameterPage(getToolsAPI())
        : PREngineProvider.getSession().ctorParameterPage();
      while(paramEntries.hasNext())
      {
        ParamTag.StreamParameterList.Entry ent = (ParamTag.StreamParameterList.Entry)paramEntries.next();
        String param = ent.getKey();
        // Entries are written in tag order, so a later duplicate name is written after an earlier
        // one.
        paramPage.putString(param, ent.getValue());
      }
    }
    // The list is removed even when it is absent, so params never carry over to the next consuming
    // tag.
    pageContext.removeAttribute("params");

    return paramPage;
  }
}
