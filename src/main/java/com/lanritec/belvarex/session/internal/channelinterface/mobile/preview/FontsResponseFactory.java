/*
 * Answers a mobile preview's request for fonts. resolveFonts builds a lower-cased name-to-file map
 * from the channel's font list and prefixes each found file with the requestor's context and
 * servlet path. It returns a JSON body with the found fonts and the names it could not match. The
 * status is 200 even when some or all fonts are missing.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.preview;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobilePreviewResponse;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Resolves the fonts a mobile preview asks for against the fonts of the channel (page list pyFonts
 * of the mobile application: pyFontName and the static content file pyFontFile), answering the
 * URL of each font found and the names of those it does not have.
 */
public class FontsResponseFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: FontsResponseFactory.java $");

  private final PegaAPI mTools;
  private final ClipboardPage mMobileApplication;

  public FontsResponseFactory(PegaAPI aTools, ClipboardPage aMobileApplication)
  {
    mTools = aTools;
    mMobileApplication = aMobileApplication;
  }

  public MobilePreviewResponse resolveFonts(List<String> aFonts)
  {
    Map<String, String> known = new HashMap<String, String>();
    ClipboardProperty fonts = mMobileApplication.getIfPresent("pyFonts");
    if (fonts != null)
    {
      for (Iterator it = fonts.iterator(); it.hasNext(); )
      {
        ClipboardPage font = ((ClipboardProperty) it.next()).getPageValue();
        // Entries lacking a name or a file are skipped. Names are lower-cased so lookups ignore
        // case, and for duplicate names the later entry wins.
        if (StringUtils.isNotBlank(font.getString("pyFontName")) && StringUtils.isNotBlank(font.getString("pyFontFile")))
        {
          known.put(font.getString("pyFontName").toLowerCase(), font.getString("pyFontFile"));
        }
      }
    }
    ClipboardPage requestor = mTools.getRequestor().getRequestorPage();
    // With a context URI of /app and servlet svc, a file fonts/a.ttf becomes the URL
    // /app/svc/fonts/a.ttf.
    String base = requestor.getString("pxReqContextURI") + "/" + requestor.getString("pxReqServletNameReal") + "/";
    JsonArray resolved = new JsonArray();
    JsonArray missing = new JsonArray();
    // A null request list gives two empty arrays rather than an error.
    if (aFonts != null)
    {
      for (String name : aFonts)
      {
        // A null name is never looked up and goes to missing. Results keep the requested spelling
        // and order, e.g. ARIAL resolves through the arial entry but is answered as ARIAL.
        String file = name == null ? null : known.get(name.toLowerCase());
        if (file == null)
        {
          missing.add(name);
          continue;
        }
        JsonObject font = new JsonObject();
        font.addProperty("name", name);
        font.addProperty("url", base + file);
        resolved.add(font);
      }
    }
    JsonObject body = new JsonObject();
    body.add("fonts", resolved);
    body.add("missing", missing);
    return new MobilePreviewResponse(HttpStatus.SC_OK, body.toString(), ContentType.APPLICATION_JSON.getMimeType());
  }
}
