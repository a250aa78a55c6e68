/*
 * Narrows the base usage request to activity references naming the GenerateEForm rule, which the
 * generator builds as one request for the PDF connector type. Only the where clause is overridden,
 * so the other clauses come from UsageDataRequestBase.
 */
package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

public class UsageReqPDFConnector extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageReqPDFConnector.java 123860 2015-02-10 17:58:25Z DevUserA $");

  /**
   * <p>
   * Constructs the request object with its type.
   * </p>
   * 
   * @param aType
   *          - The request type
   */

  public UsageReqPDFConnector(UsageDataRequestType aType)
  {
    super(aType);
  }
  
  @Override
  protected String generateWhereClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);
    // Each fragment begins and ends with a space so the appended conditions stay apart.
    sb.append(" WHERE PYRULENAME = 'GenerateEForm' ");
    sb.append(" AND PXRULEOBJCLASS = 'Rule-Obj-Activity' ");
    sb.append(" AND PXREFERENCINGRULESETNAME NOT LIKE 'Pega%' ");

    return StringBuilderFactory.exchangeForString(sb);
  }

}
