package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

/**
 * Lists ruleset versions for the exact report class, leaving out rulesets whose name contains '@'.
 */
public class UsageReqRuleSetVersion extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageReqRuleSetVersion.java 123860 2015-02-10 17:58:25Z DevUserA $");

  /**
   * <p>
   * Constructs the request object with its type.
   * </p>
   * 
   * @param aType
   *          - The request type
   */

  public UsageReqRuleSetVersion(UsageDataRequestType aType)
  {
    super(aType);
  }

  /**
   * <p>
   * Extend the RequestBase implementation in order to filter out entries whose ruleset name contains an '@' symbol.
   * </p>
   * 
   * @return String
   */
  @Override
  protected String generateWhereClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);

    // Exact class match here, unlike the prefix match used for interface rules.
    sb.append(" WHERE PXOBJCLASS = '");
    sb.append(this.mReqType.getReportClass());
    sb.append("' AND PYRULESET NOT LIKE '%@%' ");

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * <p>
   * Extend the RequestBase implementation to keep the results sorted by ruleset and descending version.
   * </p>
   * 
   * @return String
   */
  @Override
  protected String generateOrderByClause()
  {
    // Within each ruleset the versions are listed in descending order, so the first row per
    // ruleset holds the highest version identifier.
    return " ORDER BY PYRULESET, PYRULESETVERSIONID DESC";
  }

}
