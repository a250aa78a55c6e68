package com.lanritec.belvarex.priv.desktop.reporting.export;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Utility class with static methods used to format values
 */
public final class ReportUIUtils{
  private static final LogHelper oLog = new LogHelper(ReportUIUtils.class);
  public static final String VERSION =
      ModuleVersion.register("$Id: ReportUIUtils.java 0 2019-10-10 14:59:44Z - $");

  /**
   * Strips HTML tags from a value string.
   */
  public static final String stripHtmlFromValue(String value) {
    // The order matters: removing comments, scripts and styles first drops their content, br
    // becomes a newline before all other tags are removed, and nbsp becomes a space last. For
    // example "a<br/>b&nbsp;" becomes "a\nb".
    value = ReportUIConstants.PATTERN_HTML_COMMENT.matcher(value).replaceAll("");
    value = ReportUIConstants.PATTERN_HTML_SCRIPT.matcher(value).replaceAll("");
    value = ReportUIConstants.PATTERN_HTML_STYLE.matcher(value).replaceAll("");
    value = ReportUIConstants.PATTERN_HTML_BR.matcher(value).replaceAll("\n");
    value = ReportUIConstants.PATTERN_HTML_TAG.matcher(value).replaceAll("");
    value = ReportUIConstants.PATTERN_HTML_NBSP.matcher(value).replaceAll(" ");

    // A null value is not allowed; the first matcher call would throw.
    return value.trim();
  }

  /**
   * Determine whether the summary for this column is a count or count distinct
   * @param column The report property page
   */
  public static final boolean isColumnSummarizedByCount(ClipboardPage column){
    // The comparison ignores case, so "count" and "CountDistinct" both return true.
    String function = column.getString(".pyFunction").toUpperCase();
    if(!"COUNT".equals(function) && !"COUNTDISTINCT".equals(function)){
      return false;
    }
    return true;
  }

  /**
   * Generates the text for rendering a read-only control.
   */
  public static final String getControlFormattedValue(PegaStreamAPI pega, 
      String controlName, ClipboardProperty valueProp){
    String result = null;
    // The active property is swapped in for the stream and always restored in finally, even when
    // getStream throws.
    ClipboardProperty previouslyActive = pega.getActive();
    pega.putActive(valueProp);

    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-HTML-Property");
    keys.putString("pyStreamName", controlName);
    keys.putString("pzInput", "NoInput");

    try{
      // The control is rendered as a Rule-HTML-Property stream with no input, against the page
      // that holds the value.
      result = pega.getStream(keys, valueProp.getParentPage());
    } finally {
      pega.putActive(previouslyActive);
    }
    
    return result;
  }

  /**
   * Provides a custom read-only access for a property.
   */
  public static final String getControlFormattedValue(PegaStreamAPI pega,
      ClipboardProperty property, ClipboardPage modePage){
    String result = null;
    ClipboardProperty previouslyActive = pega.getActive();
    pega.putActive(property);
    String value = property.getStringValue();

    try{
      // When an ABAC policy engine is present and reports the property as encrypted, the display
      // value from the policy replaces the raw value before formatting.
      if (pega.getAuthorizationHandle().getABACSecurityPolicyEngine() != null) {
        PropertySecurityInfo propertySecurityInfo = pega.getAuthorizationHandle()
            .getABACSecurityPolicyEngine().
            getPropertyInfoForDisplay(property.getParentPage(), property, pega);
            if (propertySecurityInfo.getPropType().
                equals(PropertySecurityInfo.PropertyType.ENCRYPTED)) {
              value = propertySecurityInfo.getPropValue();
            }
      }

      // If the formatter throws, the exception is logged at debug level and the unformatted value
      // is returned, so a row never fails because of formatting.
      result = (String) pega.invokeLibraryRuntime("pega_uiengine_formatter", 
          "pxFormatValue--(String,ClipboardPage,boolean,boolean)", 
          new Object[] { value, modePage, true, true });
    } catch (Exception e){
      oLog.debug("exception while calling RUF pega_uiengine_formatter.pxFormatValue",e);
      result = value;
    } finally {
      pega.putActive(previouslyActive );
    }
    
    return result;
  }
}
