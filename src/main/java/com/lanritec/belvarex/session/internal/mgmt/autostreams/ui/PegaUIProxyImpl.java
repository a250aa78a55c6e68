/*
 * Reads the body of a URL the caller gives into a string, but only after screening it: the URL
 * must be http or https, and its host must resolve wholly to public addresses. getExternalUrlHtml
 * parses the URL, lets isPublicHttpUrl vet it, refuses error statuses, buffers the whole body and
 * decodes it with charsetOf. Every refusal or I/O failure is logged and answered with "", so a
 * caller cannot tell a refused URL from an empty page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.ui;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.ui.IPegaUIProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the HTML of an external URL on the server, so that the UI can show it through the
 * application's own origin.
 */
public class PegaUIProxyImpl implements IPegaUIProxy
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PegaUIProxyImpl.class);

  /**
   * @return the page body decoded with the charset the server names (UTF-8 otherwise), or "" when
   *         the URL cannot be read or answers with an error status
   */
  @Override
  public String getExternalUrlHtml(String url)
  {
    try
    {
      // A malformed URL throws MalformedURLException, which is an IOException, so it lands in the
      // catch below and yields "".
      URL target = new URL(url);
      if (!isPublicHttpUrl(target))
      {
        oLog.warn("External URL refused: " + url);
        return "";
      }
      URLConnection connection = target.openConnection();
      // Any status from 400 up is refused before a byte of the body is read, and it is logged as a
      // warning rather than as an error.
      if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
      {
        oLog.warn("External URL answered " + ((HttpURLConnection) connection).getResponseCode() + ": " + url);
        return "";
      }
      try (InputStream in = connection.getInputStream())
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole body is buffered before decoding, so a multi-byte character split across two
        // reads still decodes intact.
        while ((n = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), charsetOf(connection.getContentType()));
      }
    }
    catch (IOException e)
    {
      oLog.error("Cannot read external URL " + url, e);
      return "";
    }
  }

  private static boolean isPublicHttpUrl(URL aUrl) throws IOException
  {
    String protocol = aUrl.getProtocol();
    if ((!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) || aUrl.getHost().isEmpty())
    {
      return false;
    }
    // Every address the host resolves to must pass, and a single private one refuses the URL. An
    // unknown host throws UnknownHostException, which the caller turns into "".
    for (InetAddress address : InetAddress.getAllByName(aUrl.getHost()))
    {
      // The last test covers IPv6 unique-local addresses (fc00::/7). Masking the first byte with
      // 0xfe maps both 0xfc and 0xfd to 0xfc.
      if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
          || address.isSiteLocalAddress() || address.isMulticastAddress()
          || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc))
      {
        return false;
      }
    }
    return true;
  }

  private static Charset charsetOf(String aContentType)
  {
    if (aContentType != null)
    {
      // For example, text/html; charset="ISO-8859-1" finds the parameter regardless of case. It
      // takes the text after the 8 characters of charset=, strips the quotes and trims, which
      // gives ISO-8859-1.
      int i = aContentType.toLowerCase().indexOf("charset=");
      if (i > -1)
      {
        try
        {
          return Charset.forName(aContentType.substring(i + 8).replace("\"", "").trim());
        }
        catch (RuntimeException e)
        {
          // unknown charset name: fall back to UTF-8
        }
      }
    }
    return StandardCharsets.UTF_8;
  }
}
