package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

/**
 * Request for connector and service rules, matching every class that starts with the type's report
 * class.
 */
public class UsageReqIntSvcs extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageReqIntSvcs.java 123860 2015-02-10 17:58:25Z DevUserA $");

  /**
   * <p>
   * Constructs the request object with its type.
   * </p>
   * 
   * @param aType
   *          - The request type
   */

  public UsageReqIntSvcs(UsageDataRequestType aType)
  {
    super(aType);
  }

  /**
   * <p>
   * Extend the RequestBase implementation just so we can get a 'like' match on all of our targeted interface rules'
   * pxObjClass values
   * </p>
   * 
   * @return String
   */
  @Override
  protected String generateWhereClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);

    // The trailing % makes this a prefix match, so subclasses of the report class are included
    // too.
    sb.append(" WHERE PXOBJCLASS LIKE '");
    sb.append(this.mReqType.getReportClass());
    sb.append("%' ");
    // Rules in rulesets whose name starts with "Pega" are left out.
    sb.append(" AND PYRULESET NOT LIKE 'Pega%' ");

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * <p>
   * Extend the RequestBase implementation to keep the results sorted by the interface type
   * </p>
   * 
   * @return String
   */
  @Override
  protected String generateOrderByClause()
  {
    return " ORDER BY PXOBJCLASS";
  }

}
