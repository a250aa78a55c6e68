/*
 * Response to a revalidate-and-save request that can also carry a clipboard page of query results.
 */
package com.lanritec.belvarex.priv.revalidate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;

public class RevalidateAndSaveResult extends ResponseOUT
{
  private static final long serialVersionUID = -7442919190833885772L;
  public static final String VERSION = ModuleVersion.register("$Id: RevalidateAndSaveResult.java 0 2019-10-10 14:59:48Z - $");
  /**
   * Being transient, the page is not serialized and comes back null after deserialization.
   */
  private transient ClipboardPage queryResults;

  public ClipboardPage getQueryResults()
  {
    return this.queryResults;
  }

  public void setQueryResults(ClipboardPage queryResults)
  {
    this.queryResults = queryResults;
  }
}
