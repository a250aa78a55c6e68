package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

/**
 * <p>
 * Data requests (queries) for:
 * </p>
 * <ul>
 * <li>Work History
 * </ul>
 *
 */
public class UsageReqWorkHistory extends DateBasedUsageRequest
{
    /**
     * Adds no behavior of its own; all query building comes from DateBasedUsageRequest.
     */
    private static final String VERSION = ModuleVersion.register("$Id: UsageReqWorkHistory.java 123860 2015-02-10 17:58:25Z DevUserA $");

    /**
   * <p>Constructs the request object with its type.</p>
   * @param aType - The request type
   */

  public UsageReqWorkHistory(UsageDataRequestType aType)
  {
    super(aType);
  }

}
