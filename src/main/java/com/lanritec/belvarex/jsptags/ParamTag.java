package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * JSP tag that adds one name/value pair to the "params" list in the page context, for a later tag
 * to turn into a parameter page.
 */
public class ParamTag extends PegaTagSupport
  {
  // Constants
  private static final String VERSION =
    ModuleVersion.register(
      "$Id: ParamTag.java 99841 2014-07-31 16:59:29Z devuser1 $"
    );

  private static final long serialVersionUID = 5522229330985396791L;
  private static final LogHelper oLog = new LogHelper(ParamTag.class);
  // mName is the name of the parameter for this tag.
  private String mName;
  // mValue is the value of the parameter in string format.
  private String mValue;
  // mRef is the value resolved from the reference given in the ref
  //  attribute.
  private String mRef;

  /**
   * Default constructor
   */
  public ParamTag()
  {
    super();
  }

  /**
   * Sets the parameter name.
   * @param aName String object that holds the parameter name.
   */
  public void setName(String aName)
  {
    mName = aName;
  }
  /**
   * Gets the parameter name.
   * @return String object that holds the parameter name.
   */
  public String getName()
  {
    return mName;
  }
  /**
   * Sets the parameter value.  This value is the value that was specified
   *  in the pega:param tag value attribute, i.e. <pega:param value="Joe"
   *  name="MyData"/>
   * @param aValue String object that holds the parameter value.
   * @see #setRef
   */
  public void setValue(String aValue)
  {
    mValue = aValue;
  }
  /**
   * Gets the parameter value.
   * @return String object that holds the parameter value.
   */
  public String getValue()
  {
    return mValue;
  }
  /**
   * Sets the parameter reference.  The reference is resolved to its value
   *  through the stream tools, i.e.
   *  <pega:param ref="A9" name="MyData"/>
   * An unresolvable reference is logged as an error.
   * @param aRef String object that holds the parameter reference.
   */
  public void setRef(String aRef)
  {
    try
    {
      if(aRef != null)
      {
        // The reference is resolved when the attribute is set, so the tools API and page context
        // must already be available at that point.
        mRef = getStreamTools().getValue(aRef, getToolsAPI());
        // A failed lookup leaves mRef null, so doStartTag falls back to the value attribute.
        if(mRef == null)
        {
          oLog.error(aRef + " is not recognized as a valid reference");
        }
      }
    }
    catch(javax.servlet.jsp.JspException jspEx)
    {
      oLog.error("Exception thrown while reading reference " + aRef + " " + jspEx.getMessage());
    }
  }
  /**
   * Gets the resolved parameter reference.
   * @return String object that holds the resolved reference, or null if no
   *  reference was set or it could not be resolved.
   */
  public String getRef()
  {
    return mRef;
  }

  @Override
  public void cleanForReuse()
  {
    mName = null;
    mValue = null;
    mRef = null;
  }

  /**
   * doStartTag method
   * This method is invoked by the JSP container.  It adds the parameter
   *  name and value (or the resolved reference, if one was set) to the
   *  parameter list stored in the page context.
   * @return int value that is constant with the SKIP_BODY constant defined
   *  for Tag interface.
   * @see javax.servlet.jsp.tagext.Tag#SKIP_BODY
   */
  public int doStartTag() throws JspException
  {
    // The list is shared by all param tags in the page scope until createParamPage removes it.
    StreamParameterList params =
      (StreamParameterList)
      pageContext.getAttribute("params");
    if(params == null)
    {
      params = new StreamParameterList();
    }
    // A resolved reference wins over the value attribute when both are given.
    if(getRef() != null)
    {
      params.add(getName(), getRef());
    }
    else
    {
      params.add(getName(), getValue());
    }
    // Stored again so that a list created here is visible to the next tag.
    pageContext.setAttribute("params", params);
    
    return SKIP_BODY;
  }

  /**
   * doEndTag method
   * This method is invoked by the JSP container at the end of the tag.
   * @return int value that is constant with EVAL_PAGE constant defined
   *  for Tag interface.
   * @see javax.servlet.jsp.tagext.Tag#EVAL_PAGE
   */
  public int doEndTag()
  {
    return EVAL_PAGE;
  }

  /**
   * Ordered list of the parameter name/value pairs collected by param tags.
   */
  public static final class StreamParameterList
  {
    private final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools();
    /**
     * Read-only pair; setValue always throws.
     */
    static final class Entry implements Map.Entry
    {
      final String mParamName;
      final String mVal;
      Entry(String aParamName, String aVal)
      {
        mParamName = aParamName;
        mVal = aVal;
      }

      @Override
      public String getKey()
      {
        return mParamName;
      }

      @Override
      public String getValue()
      {
        return mVal;
      }

      @Override
      public Object setValue(Object aVal)
      {
        throw new UnsupportedOperationException();
      }
      
    }

    
    /**
     * Holds entries in insertion order, and duplicate names are kept as separate entries.
     */
    final ArrayList mParams;

    public StreamParameterList()
    {
      mParams = new ArrayList();
    }

    private boolean mHaveNonScalarParam = false;
    /**
     * The name is normalized before storing, so a null name depends on normalizeParamName.
     */
    void add(String aName, String aVal)
    {
      aName = mStreamTools.normalizeParamName(aName);
      mParams.add(new Entry(aName, aVal));
      // Once any normalized name starts with ".", the flag stays set for the rest of the list.
      mHaveNonScalarParam |= aName.startsWith(".");
    }

    boolean haveNonScalarParam()
    {
      return mHaveNonScalarParam;
    }
    public Iterator iterator()
    {
      return mParams.iterator();
    }
  }
  
}
