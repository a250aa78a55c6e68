/*
 * Copies the resolved value of each prepared value from a resolved query into the results page's
 * pyPreparedValues list, in the query's bind order.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

public class PreparedValuesUpdater
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public void setPreparedValuesInResultsPage(ResolvedQuery resolvedQuery, ClipboardPage resultsPage)
  {
    ClipboardProperty prop = resultsPage.getProperty("pyPreparedValues");
    // Clearing first stops values from an earlier run being left in front of the new ones.
    prop.clearValue();
    for (Value val : resolvedQuery.getPreparedValues())
    {
      prop.add(val.getResolvedValue());
    }
  }
}
