package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

/**
 * Counts references to the 'External' activity made from rulesets outside the Pega ones.
 */
public class UsageReqDWA extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageReqDWA.java 123860 2015-02-10 17:58:25Z DevUserA $");

  /**
   * <p>
   * Constructs the request object with its type.
   * </p>
   * 
   * @param aType
   *          - The request type
   */

  public UsageReqDWA(UsageDataRequestType aType)
  {
    super(aType);
  }

  /**
   * Restricts the query to Rule-Obj-Activity references to 'External' from non-Pega rulesets.
   */
  @Override
  protected String generateWhereClause()
  {
    // Both the rule name and the rule class must match; references from rulesets whose name starts
    // with "Pega" are excluded.
    StringBuilder sb = StringBuilderFactory.acquire(200);
    sb.append(" WHERE PYRULENAME = 'External' ");
    sb.append(" AND PXRULEOBJCLASS = 'Rule-Obj-Activity' ");
    sb.append(" AND PXREFERENCINGRULESETNAME NOT LIKE 'Pega%' ");

    return StringBuilderFactory.exchangeForString(sb);
  }

}
