/*
 * Adds the access-group step to a URL under construction in the shared URLData, and then hands the
 * same data to the thread step.
 */
package com.lanritec.platform.web.internal.url.builder;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.session.url.IThreadComponent;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder.IAccessGroupComponent;

/**
 * Access group step of the URL builder: appends the access group in the encoded form the context
 * map hands out (the form URLComponentProcessorImpl reads back before "/!").
 */
public class AccessGroupComponent implements IAccessGroupComponent {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  private final URLData mData;

  public AccessGroupComponent(URLData aData) {
    mData = aData;
  }

  @Override
  public IThreadComponent withAccessGroup(String accessGroup) {
    // The raw access group name is not appended. What is appended is the context map's string for
    // it, looked up together with the requestor's tenant identifier.
    mData.appendURLComponent(
        mData.getContextMap().getString(accessGroup, mData.getRequestor().getTenantIdentifier()));
    // The next step shares the same URLData, so what it appends follows the access group.
    return new ThreadComponent(mData);
  }

  /**
   * Uses the access group of the current session.
   */
  @Override
  public IThreadComponent currentAccessGroup() {
    ClipboardPage accessGroup = mData.getAccessgroupPage();
    // With no access group page in the session, null is passed on to withAccessGroup.
    return withAccessGroup(accessGroup != null ? accessGroup.getString("pyAccessGroup") : null);
  }

  @Override
  public String build() {
    // Lets the URL end at this step with what has been appended so far.
    return mData.buildURL();
  }
}
