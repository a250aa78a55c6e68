package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Obfuscation utility for Tracer Events.
 */
public class TracerObfuscationUtil implements Serializable
{
  /**
   * Registers this file's version string with the module registry when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: TracerObfuscationUtil.java 207693 2018-12-05 23:17:59Z devuser $");
  private static final long serialVersionUID = 1L;

  /**
   * Keywords are matched as case-sensitive substrings, so the keyword "pass" also masks "password"
   * and "passPhrase".
   */
  private final Set<String> keywords;

  public TracerObfuscationUtil(final Set<String> obfuscateKeywords)
  {
    this.keywords = obfuscateKeywords;
  }

  /**
   * Obfuscates the given StringMap.
   * 
   * @param aParameterPage map whose values should be obfuscated.
   * @return a StringMap object with data in the obfuscated form, or null when no key had to be obfuscated.
   */
  public StringMap obfuscateStringMap(final StringMap aParameterPage)
  {
    // Starts out as the caller's map. On the first match it is replaced by a copy only when the
    // input is a ParameterPage, so that input instance is left unchanged.
    StringMap ppToUse = aParameterPage;
    boolean hadToCopy = false;

    if (aParameterPage == null)
    {
      return null;
    }

    // Iterate over all P(ropert)y values in the request
    for (Iterator<String> iterator = aParameterPage.keySet().iterator(); iterator.hasNext();)
    {
      String key = iterator.next();
      if (shouldBeObfuscated(key))
      {
        // The copy is made at most once, before the first masked key is written into it.
        if (!hadToCopy)
        {
          if (aParameterPage instanceof ParameterPage)
          {
            ppToUse = new ParameterPage();
            ppToUse.putAll(aParameterPage);
          }
          hadToCopy = true;
        }
        // Only the value is masked. The key stays, so readers can still see which parameter was
        // present.
        ppToUse.putString(key, "[removed]");
      }
    }

    if (!hadToCopy && (ppToUse.containsKey("pyQueryString") || ppToUse.containsKey("pyQueryMap")))
    {
      if (aParameterPage instanceof ParameterPage)
      {
        ppToUse = new ParameterPage();
        ppToUse.putAll(aParameterPage);
      }
      hadToCopy = true;
    }

    // handle the pyQueryString element.
    if (ppToUse.containsKey("pyQueryString"))
    {
      // The query string is rewritten even when no key name matched, and that result is returned.
      ppToUse.putString("pyQueryString", obfuscateQueryString(ppToUse.getString("pyQueryString")));
    }

    // handle the pyQueryMap element.
    if (ppToUse.containsKey("pyQueryMap"))
    {
      ppToUse.putString("pyQueryMap", obfuscateNameValuePair(ppToUse.getString("pyQueryMap")));
    }

    // Null tells the caller that no key name matched, no query element was present, and it should
    // keep its own map.
    return hadToCopy ? ppToUse : null;
  }

  /**
   * With an empty keyword set nothing matches, so nothing is masked.
   */
  private boolean shouldBeObfuscated(final String key)
  {
    return keywords.stream()
                   .anyMatch(word -> key.contains(word));
  }

  public String obfuscateQueryString(final String aQueryString)
  {
    // check validation.
    if ((aQueryString == null) || (aQueryString.length() < 1))
    {
      return aQueryString;
    }

    String s = aQueryString;

    Iterator<String> i = keywords.iterator();

    while (i.hasNext())
    {
      // The keyword goes into the regex without quoting, so any regex metacharacters in it act as
      // pattern syntax. Example with key "pwd": "a=1&pwdX=2" becomes "a=1&pwdX=[removed]&".
      String key = i.next();
      // Mask parameters whose name contains the keyword.
      s = s.replaceAll("([^&]*" + key + "[^=&]*)" + "=.*?" + "(&|$)", "$1=[removed]&");
    }
    // remove the last &;
    s = s.endsWith("&") ? s.substring(0, s.length() - 1) : s;
    // The replacement always appends "&", so the one left at the end is trimmed. The example
    // becomes "a=1&pwdX=[removed]".
    return s;
  }

  /**
   * Replaces the values of fields whose name contains a keyword with [removed]. Input is of the form
   * {name=value,otherName=otherValue}
   * 
   * @param aQueryString name/value pairs to obfuscate.
   * @return String
   */
  public String obfuscateNameValuePair(final String aQueryString)
  {
    // check validation.
    if ((aQueryString == null) || (aQueryString.length() < 1))
    {
      return aQueryString;
    }

    String s = aQueryString;

    Iterator<String> i = keywords.iterator();

    while (i.hasNext())
    {
      // Example with key "pass": "{user=a,pass=b}" becomes "{user=a,pass=[removed]," because the
      // closing brace is consumed by the match.
      String key = i.next();
      // Mask parameters whose name contains the keyword.
      s = s.replaceAll("([^,]*" + key + "[^=]*)=.*?(\\,|\\})", "$1=[removed],");
    }

    // replace the trailing comma with }
    s = s.endsWith(",") ? s.substring(0, s.length() - 1) + "}" : s;
    // The consumed closing brace is restored. The example becomes "{user=a,pass=[removed]}".
    return s;
  }
}
