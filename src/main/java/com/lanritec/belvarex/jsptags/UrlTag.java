package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Writes out a reference to a PAL page using the <URL> tag. The <code>Value</code> attribute of the tag should point to
 * a page on the clipboard by using a reference. If the <code>Value</code> attribute references a clipboard property, the
 * value of that property is included in the URL generated. Parameter/Value pairs can be included in the query string
 * when constructing a URL.
 */
public class UrlTag extends PegaTagSupport
{
  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: UrlTag.java 50849 2013-04-04 07:50:00Z jsmith $");

  /**
   * Serializable
   */
  private static final long serialVersionUID = -4628343445934513048L;

  /**
   * The 'option' that causes the URL to include the transaction id of the client exchange.
   */
  public static final String TRANSID = "transid";

  /**
   * The 'option' that causes the URL to include information on the 'frame' that this URL was generated from.
   */
  public static final String FRAME = "frame";

  /**
   * The 'option' that causes the URL to include information on the 'primary' page (pzPrimaryPageName).
   */
  public static final String PRIMARY = "primary";

  /**
   * The 'option' that causes the URL to include the default parameters of transActionId, FromFrame, and PrimaryPageName.
   */
  public static final String LONG = "long";

  /**
   * The short (T) version of the 'transid' option.
   */
  public static final String SHORT_TRANSID = "T";

  /**
   * The short (F) version of the 'frame' option.
   */
  public static final String SHORT_FRAME = "F";

  /**
   * The short (P) version of the 'primary page' option.
   */
  public static final String SHORT_PRIMARY = "P";

  /**
   * The short (L) version of the 'long' option.
   */
  public static final String SHORT_LONG = "L";

  private static final LogHelper oLog = new LogHelper(UrlTag.class);

  private String mValue;

  /**
   * Sets the <code>Value</code> attribute of the <code>URL</code> tag. This value can either be a hard-coded value or a
   * reference to a clipboard property. If it is a reference to a clipboard property, that value of that clipboard
   * property will be included in the generated URL. Parameter/Value pairs may be specified in the query string that is
   * generated; when there are multiple Parameter/Value pairs, they should be separated by an '&amp;'.
   * 
   * @param aValue The <code>Value</code> attribute.
   */
  public void setValue(String aValue)
  {
    mValue = aValue;
  }

  /**
   * Returns the <code>Value</code> attribute.
   * 
   * @return The <code>Value</code> attribute.
   */
  public String getValue()
  {
    return mValue;
  }

  /**
   * Resets the state of this tag.
   */
  public void cleanForReuse()
  {
    mValue = null;
  }

  /**
   * Sets up the tag for processing.
   * 
   * @exception JspException if an error occurs.
   */
  public int doStartTag() throws JspException
  {
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Processes the body of the tag. Features of this tag include recognition of certain options, and support for
   * assignment tokenization.
   * 
   * @exception JspException if an error occurs.
   */
  @SuppressWarnings("unchecked")
  public int doEndTag() throws JspException
  {
    // The builder comes from a shared factory and is handed back by exchangeForString when the URL
    // is written, so it must not be used after that call.
    StringBuilder encodedUrl = StringBuilderFactory.acquire(512);

    String reqURI = getToolsAPI().getThread().getThreadPage().getString("pxReqURI");

    // A non-empty pyThreadUse forces the URL onto that thread; when pxReqURI already ends with
    // that name the request path is used as it is.
    if (getToolsAPI().getThread().getThreadPage().getString(".pyThreadUse").length() > 0)
    {
      String useThread = getToolsAPI().getThread().getThreadPage().getString(".pyThreadUse");

      if (!reqURI.endsWith(useThread))
      {
        // With no '!' the thread is added as a new "/!name" segment, e.g. "/prweb/PRServlet"
        // becomes "/prweb/PRServlet/!Open"; otherwise everything from the last '!' on is replaced.
        int pos = reqURI.lastIndexOf('!');
        if (pos == -1)
        {
          encodedUrl.append(reqURI);
          encodedUrl.append("/!").append(useThread);
        }
        else
        {
          encodedUrl.append(reqURI.substring(0, pos));
          // replace the thread name that follows the last '!'
          encodedUrl.append("!").append(useThread);
        }
      }
      else
      {
        encodedUrl.append(reqURI);
      }
    }
    else
    {
      encodedUrl.append(reqURI);
    }

    // The query string always starts here, even when no Value or options follow, so every option
    // below appends with a leading '&'.
    encodedUrl.append("?");

    if (getValue() != null)
    {
      String value = getValue();
      // Only values starting with '$' are resolved through the stream tools and filtered for
      // cross-site scripting; literal values are appended as written.
      if (value.startsWith("$"))
      {
        value = getStreamTools().getSaved(value, getToolsAPI());
        // The filter runs twice under debug only so a change made by it can be logged.
        if (oLog.isDebugEnabled())
        {
          String temp = StringUtils.urlCrossScriptingFilter(value);
          if (!temp.equals(value))
          {
            oLog.debug("URL value changed to: " + temp);
          }
        }
        value = StringUtils.urlCrossScriptingFilter(value);
      }

      encodedUrl.append(value);
    }

    // The options set is placed in the page context by other tags; it is read here and removed
    // after writing, so it applies to this one URL only.
    HashSet options = (HashSet)pageContext.getAttribute("options");

    if (options != null)
    {
      for (Iterator o = options.iterator(); o.hasNext();)
      {
        String option = (String)o.next();

        // Options match case-insensitively in long or one-letter form; iteration order of the set
        // decides parameter order, and a repeated option through "long" appends its parameters
        // twice.
        if (option.equalsIgnoreCase(TRANSID) || option.equalsIgnoreCase(SHORT_TRANSID))
        {
          transid(encodedUrl);
        }
        else if (option.equalsIgnoreCase(FRAME) || option.equalsIgnoreCase(SHORT_FRAME))
        {
          frame(encodedUrl);
        }
        else if (option.equalsIgnoreCase(PRIMARY) || option.equalsIgnoreCase(SHORT_PRIMARY))
        {
          primary(encodedUrl);
        }
        else if (option.equalsIgnoreCase(LONG) || option.equalsIgnoreCase(SHORT_LONG))
        {
          transid(encodedUrl);
          frame(encodedUrl);
          primary(encodedUrl);
        }
        else
        {
          oLog.error(option + " is not recognized as a valid option for the url tag");
        }
      }
    }

    IAuthentication auth = (IAuthentication) getToolsAPI().getAuthenticationHandle();

    // The token is computed over the URL built so far, so pzSUS must stay the last parameter;
    // anything appended after it would not be covered.
    if (auth.isExternalAssignment())
    {
      // calculate the cryptographic token now.
      String sEncodingResult = PREngineProvider.getSession().static_AuthenticationUtil().generateExternalAssignmentToken(getToolsAPI().getRequestor(), encodedUrl.toString());
      encodedUrl.append("&pzSUS=");
      encodedUrl.append(sEncodingResult);
    }

    try
    {
      // If the write fails the options attribute is not removed, because the exception leaves
      // before the removal below.
      pageContext.getOut().write(StringBuilderFactory.exchangeForString(encodedUrl));
    }
    catch (IOException ex)
    {
      throw new JspTagException("Exception caught while writing url to the buffer " + ex.getMessage());
    }

    // remove the options attribute from the page context
    pageContext.removeAttribute("options");

    return EVAL_PAGE;
  }

  /**
   * Appends the transaction id of the client exchange to the URL string.
   * 
   * @param aTarget The target to which to append the <code>transid</code> information. This is included as a
   *          'pzTransactionId' parameter.
   */
  private void transid(StringBuilder aTarget)
  {
    // pzTransactionId is added only when the thread page holds pxClientExchange; frame and primary
    // are always added.
    if (getToolsAPI().getThread().getThreadPage().containsKey("pxClientExchange"))
    {
      aTarget.append("&pzTransactionId=").append(getToolsAPI().getThread().getThreadPage().getString("pxClientExchange"));
    }
  }

  /**
   * Appends the frame information to the URL string.
   * 
   * @param aTarget The target to which to append the <code>frame</code> information. This is included as a
   *          'pzFromFrame' parameter.
   */
  private void frame(StringBuilder aTarget)
  {
    aTarget.append("&pzFromFrame=").append(getToolsAPI().getThread().getThreadPage().getString("pyHTMLFrame"));
  }

  /**
   * Appends the primary page name to the URL string.
   * 
   * @param aTarget The target to which to append the <code>primary page</code> information. This is included as a
   *          'pzPrimaryPageName' parameter.
   */
  private void primary(StringBuilder aTarget)
  {
    aTarget.append("&pzPrimaryPageName=");

    ClipboardPage primaryPage = getToolsAPI().getPrimaryPage();

    // With no primary page the parameter is still written, with an empty value.
    if (primaryPage != null)
    {
      aTarget.append(primaryPage.getName());
    }
  }
}
