package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestGenerator;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This is the {@link UsageDataRequestGenerator} implementation.
 * </p>
 * 
 *
 */
public class UsageDataRequestGeneratorImpl
  implements UsageDataRequestGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageDataRequestGeneratorImpl.java 123860 2015-02-10 17:58:25Z DevUserA $");
  protected static final LogHelper oLog = new LogHelper(UsageDataRequestGeneratorImpl.class);

  /**
   * <p>
   * This obtains a list of class definitions that descend from the specified base class whose owning ruleset does not
   * begin with a 'Pega' name.
   * </p>
   * 
   * @param aDB
   * @param aBaseClass
   * @return
   */
  private List<ClassDefinition> getDescendants(Database aDB, String aBaseClass)
  {
    List<ClassDefinition> results = new ArrayList<>();

    // The base class itself is always the first entry and is added without the persistence or
    // ruleset checks applied to its descendants.
    ClassDefinition cd = aDB.getClassDef(aBaseClass);
    results.add(cd);

    Iterator<?> cdIter = cd.getDescendantIter();
    while (cdIter.hasNext())
    {
      cd = (ClassDefinition)cdIter.next();

      // verify we can retrieve a table instance - ie. is persistent
      DatabaseTable dbTable = null;
      try
      {
        // A DatabaseException here leaves dbTable null, so the class is logged and then dropped by
        // the check below instead of aborting the whole scan.
        dbTable = cd.getTable();
      }
      catch (DatabaseException de)
      {
        oLog.error("Encountered error when retrieving class def for '" + cd.getName() + "': ", de);
      }

      // test the class ruleset prefix -- exclude Pega, PegaDATA
      String sRuleSetName = cd.getRuleSetName();
      // Descendants are kept only when their ruleset name does not start with "Pega" and a table
      // was obtained.
      if (!sRuleSetName.startsWith("Pega") && null != dbTable)
      {
        results.add(cd);
      }
    }

    return results;
  }

  /**
   * <p>
   * Generate the set of usage data requests (one per class) for a request type with inherited nodes
   * </p>
   * 
   * @param aDB
   *          - The database against which the descendants are obtained
   * @param aType
   *          - The type of request being generated
   * @return List<UsageDataRequest>
   */
  private List<UsageDataRequest> generateRequestsForInheritedClasses(Database aDB, UsageDataRequestType aType)
  {
    List<ClassDefinition> classes = getDescendants(aDB, aType.getReportClass());
    List<UsageDataRequest> results = new ArrayList<>();

    for (int i = 0; i < classes.size(); i++)
    {
      ClassDefinition cd = (ClassDefinition)classes.get(i);
      // Each class gets its own request so every report class is queried separately; the request
      // type is shared.
      DateBasedUsageRequest udr = new DateBasedUsageRequest(aType);
      udr.setReportClass(cd.getName());
      results.add(udr);
    }

    return results;
  }

  /**
   * <p>
   * Generate the set of usage data requests (one per class) for a request type with inherited nodes
   * </p>
   * 
   * @param aDB
   *          - The database against which the descendants are obtained
   * @param aType
   *          - The type of request being generated
   * @return List<UsageDataRequest>
   */
  private List<UsageDataRequest> generateRequestsForInheritedClassesCCPM(Database aDB, UsageDataRequestType aType)
  {
    List<ClassDefinition> classes = getDescendants(aDB, aType.getReportClass());
    List<UsageDataRequest> results = new ArrayList<>();

    for (int i = 0; i < classes.size(); i++)
    {
      ClassDefinition cd = (ClassDefinition)classes.get(i);
      // Same as the per-class generation above, but each request counts cases per month for its
      // class.
      DateBasedUsageRequest udr = new UsageReqCaseCountsPerMonth(aType);
      udr.setReportClass(cd.getName());
      results.add(udr);
    }

    return results;
  }

  /**
   * <p>
   * Generates one or more usage data requests for gathering the data that will be needed. Typically only a handful of
   * these exist and this generator can be instantiated with a particular one for further processing
   * </p>
   */
  @Override
  public List<UsageDataRequest> getUsageDataRequests(Database aDB, UsageDataRequestType aType)
  {
    List<UsageDataRequest> results = new ArrayList<>();

    // Based on report type, generate the kind of query requests we need:
    // - WorkObjs will benefit from generating requests for inherited Work- classes
    //
    switch (aType)
    {
      case REQUEST_HOURLY_USAGE:
      case REQUEST_DAILY_USAGE:
        // Hourly and daily usage produce a single request rather than one per class.
        results.add(new DateBasedExtClassUsageRequest(aType));
        break;

      case REQUEST_WORK:
      case REQUEST_HISTORY_WORK:
        // Work and work-history requests fan out to the report class plus every qualifying
        // descendant.
        results.addAll(generateRequestsForInheritedClasses(aDB, aType));
        break;

      case REQUEST_CASE_COUNTS_PER_MTH:
        results.addAll(generateRequestsForInheritedClassesCCPM(aDB, aType));
        break;

      case REQUEST_RULESET_VERSION:
        results.add(new UsageReqRuleSetVersion(aType));
        break;

      case REQUEST_CONNECTORS:
      case REQUEST_SERVICES:
          results.add(new UsageReqIntSvcs(aType));
          break;
          
      case REQUEST_PDF_CONNECTORS:
        results.add(new UsageReqPDFConnector(aType));
        break;

      case REQUEST_PDF_SERVICES:
        results.add(new UsageReqPDFService(aType));
        break;

      case REQUEST_DIRECTED_WEB_ACCESS:
        results.add(new UsageReqDWA(aType));
        break;

      default:
        // Any other type falls back to the base request with no custom clauses.
        results.add(new UsageDataRequestBase(aType));
    }

    // initialize each of the usage requests
    ClassDefinition cd;
    // Walks backwards so that removing a failed request does not shift the indexes still to be
    // visited.
    for (int i = results.size()-1; i >= 0; i--)
    {
      // Every request built above is a UsageDataRequestBase subclass, so this cast holds for all
      // branches.
      UsageDataRequestBase request = (UsageDataRequestBase)results.get(i);
      cd = aDB.getClassDef(request.getReportClass());
      try
      {      
        // A request whose initialization throws DatabaseException is removed, so the returned list
        // may be shorter or empty.
        request.initializeUsageReq(aDB, cd);
      }
      catch(DatabaseException de)
      {
        // do not include this request
        results.remove(i);
        oLog.error("Unable to initialize usage report for class '" + request.getReportClass() + "' -- skipping: ", de);
      }
    }

    return results;
  }

}
