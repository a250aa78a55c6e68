/*
 * Fills the user identity and time zone of a search content from the running thread before the
 * search runs. Each field is filled only when it is blank, so values already set on the request
 * take precedence. The same content object is changed in place and returned.
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;

/**
 * Resolves the run-time context of a search request: the user the search runs for and the user's
 * time zone, taken from the requestor where the request does not name them.
 */
public class SearchContentResolver implements ContentResolver<PegaSearchContent> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public PegaSearchContent resolve(PegaSearchContent content, ParameterPage parameterPage, PRThread thread) {
    // The user id and the time zone are checked independently, so a request may supply one and
    // take the other from the thread.
    if (StringUtils.isBlank(content.getUserId())) {
      content.setUserId(thread.getRequestorPage().getString("pyUserIdentifier"));
    }
    if (StringUtils.isBlank(content.getUserTimezone())) {
      content.setUserTimezone(thread.getTimeZoneName());
    }
    // The parameter page plays no part; the content that was passed in is itself returned, with no
    // copy made.
    return content;
  }

  @Override
  public String policyFilterResolver(PRThread thread, String abstractPolicyName) {
    throw new UnsupportedOperationException("SearchContentResolver.policyFilterResolver: not shipped");
  }
}
