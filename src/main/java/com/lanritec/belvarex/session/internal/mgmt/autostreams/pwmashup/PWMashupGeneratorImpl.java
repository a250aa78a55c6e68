/*
 * Turns a StringMap of gadget parameters into embeddable markup through one shared instance that
 * holds no state. Both generators first copy the parameters into a TreeMap through sorted, so the
 * output is ordered by name whatever the StringMap's own order is. The div form writes every
 * parameter as an attribute. The iframe form takes the URL entry out and URL-encodes the rest into
 * the query string.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.pwmashup;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.ui.IPWMashupGenerator;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the markup a host page embeds to show an application gadget (a web mashup): a div whose
 * data-pega-* attributes carry the gadget's parameters, or an iframe whose URL carries them. The
 * single instance is shared by all UI engines (UIEngine.getPWMashup).
 */
public class PWMashupGeneratorImpl implements IPWMashupGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Parameter holding the application URL the iframe loads. */
  static final String URL_PARAM = "URL";

  /**
   * Created eagerly at class load; the constructor is private, so getInstance is the only way to
   * reach it.
   */
  private static final PWMashupGeneratorImpl INSTANCE = new PWMashupGeneratorImpl();

  private PWMashupGeneratorImpl()
  {
  }

  public static IPWMashupGenerator getInstance()
  {
    return INSTANCE;
  }

  /**
   * Each parameter becomes an attribute data-pega-name='value' (name lower-cased, value
   * filtered for cross-site scripting); parameters are written in name order.
   */
  @Override
  public StringBuilder generateMashupSnippet(StringMap parameters)
  {
    StringBuilder snippet = new StringBuilder("<div");
    for (Map.Entry<String, String> entry : sorted(parameters).entrySet())
    {
      // The lower-cased name becomes the attribute suffix, so names that differ only in case, such
      // as Action and action, produce two attributes with the same name.
      snippet.append(" data-pega-").append(entry.getKey().toLowerCase()).append("='")
          .append(StringUtils.crossScriptingFilter(entry.getValue())).append('\'');
    }
    return snippet.append("></div>");
  }

  /**
   * An iframe loading the URL parameter with the other parameters appended to its query string.
   */
  @Override
  public StringBuilder generateIframeSnippet(StringMap parameters)
  {
    Map<String, String> params = sorted(parameters);
    // Removed so the URL is not repeated among the query parameters; with no URL entry src starts
    // empty, giving for example "?a=1".
    String url = params.remove(URL_PARAM);
    StringBuilder src = new StringBuilder(url == null ? "" : url);
    // An existing query string means the first appended parameter must join it with '&': base
    // "app?x=1" plus b=2 gives "app?x=1&b=2", while base "app" gives "app?b=2".
    char sep = src.indexOf("?") > -1 ? '&' : '?';
    for (Map.Entry<String, String> entry : params.entrySet())
    {
      src.append(sep).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
      sep = '&';
    }
    // The whole assembled URL, not each parameter on its own, goes through the filter before it is
    // placed in the single-quoted src attribute.
    return new StringBuilder("<iframe src='").append(StringUtils.crossScriptingFilter(src.toString())).append("'></iframe>");
  }

  private static Map<String, String> sorted(StringMap parameters)
  {
    Map<String, String> result = new TreeMap<String, String>();
    if (parameters != null)
    {
      for (Iterator it = parameters.keySet().iterator(); it.hasNext();)
      {
        String key = String.valueOf(it.next());
        result.put(key, parameters.getString(key));
      }
    }
    return result;
  }

  private static String encode(String aValue)
  {
    try
    {
      // A null value is encoded as the empty string, which yields "name=" in the query.
      return URLEncoder.encode(aValue == null ? "" : aValue, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
