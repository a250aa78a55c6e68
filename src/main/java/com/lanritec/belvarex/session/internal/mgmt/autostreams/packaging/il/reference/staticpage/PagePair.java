/*
 * Pairs the JSON sent to the client for a static page with the clipboard page its values come
 * from. Callers walk the properties they need, calling packageProperty for scalar values and
 * generatePageJSON to descend into an embedded page's JSON, which is built up in place inside the
 * packaging JSON.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.json.simple.JSONObject;

/**
 * A static page as it is packaged: the JSON that is sent to the client beside the clipboard page
 * its values are read from. Both sides are walked with the same property names.
 */
public class PagePair
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final JSONObject mPackagingPage;
  private final ClipboardPage mValuePage;

  public PagePair(JSONObject aPackagingPage, ClipboardPage aValuePage)
  {
    mPackagingPage = aPackagingPage;
    mValuePage = aValuePage;
  }

  /**
   * A pair can be walked on only when the page was found.
   */
  public boolean isValid()
  {
    // packageProperty and generatePageJSON dereference the fields without checks, so callers are
    // expected to test this first.
    return mPackagingPage != null && mValuePage != null;
  }

  public JSONObject getPackagingPage()
  {
    return mPackagingPage;
  }

  public ClipboardPage getValuePage()
  {
    return mValuePage;
  }

  /**
   * Copies the value of a property of the clipboard page into the packaged JSON.
   */
  @SuppressWarnings("unchecked")
  public void packageProperty(String aPropertyName)
  {
    // The value is taken as a string, and a property packaged twice keeps only the later value.
    mPackagingPage.put(aPropertyName, mValuePage.getString(aPropertyName));
  }

  /**
   * Gives the packaged JSON of an embedded page, added under its name the first time.
   */
  @SuppressWarnings("unchecked")
  public JSONObject generatePageJSON(String aPageName)
  {
    Object existing = mPackagingPage.get(aPageName);
    // Reusing the existing object lets several reads of the same embedded page add to one JSON
    // object.
    if (existing instanceof JSONObject)
    {
      return (JSONObject) existing;
    }
    JSONObject page = new JSONObject();
    // Any existing value under the name that is not a JSONObject, such as a string packaged
    // earlier, is overwritten by the new empty page.
    mPackagingPage.put(aPageName, page);
    return page;
  }
}
