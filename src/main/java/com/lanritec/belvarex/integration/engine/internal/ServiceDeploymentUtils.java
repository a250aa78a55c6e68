/*
 * Looks up service-related records through list and open calls on a requestor thread's database:
 * service rules, utility functions, listeners, service types, service packages and request
 * processors. It also decides whether a listener should start on the current node. The rule
 * lookups share one pattern: they browse matching rows with the caller's thread and resolve an
 * access group. When that group differs from the current one, they open each full instance through
 * a temporary requestor from createRequestor, released by deleteRequestor in a finally block.
 * Browsed service types are cached in static fields, and getServiceModel reads the map that
 * browseServiceTypes fills.
 */
package com.lanritec.belvarex.integration.engine.internal;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.internal.services.util.MultiNodeSynchronize;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked and raw-type warnings are suppressed because the maps, sets and lists built here are
 * raw collections holding clipboard pages and strings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ServiceDeploymentUtils
{
  // Registers this class's revision identifier with ModuleVersion when the class is loaded.
  private static final String VERSION = ModuleVersion.register("$Id: ServiceDeploymentUtils.java 207693 2016-08-11 23:17:59Z builduser $");

  // Shared logger for every method; debug output goes through logIfDebug, while errors and
  // warnings are logged directly.
  private static final LogHelper oLog = new LogHelper(ServiceDeploymentUtils.class);
  
  // Cached pxResults list of Data-Admin-ServiceType pages; null until browseServiceTypes completes
  // a browse, after which that method returns this same property without querying again.
  private static ClipboardProperty gServiceTypes = null;
  // Maps a lower-cased service type (the class name after the Rule-Service- prefix) to its
  // lower-cased service model; filled by browseServiceTypes and read by getServiceModel.
  private static Map gServiceModels = new HashMap();


  // Ruleset under which isLegacyMapping reads the legacy JSON mapping setting.
  private static final String DSS_OWNING_RULESET_INT_ENGINE = "Pega-IntegrationEngine";
  private static final String CAUGHT_EXCEPTION_BROWSING = "Caught exception while browsing for ";
  private static final String COULD_NOT_FIND_SERVICE_PACKAGE = "Could not find Data-Admin-ServicePackage instance: ";
  private static final String LEGACY_JSON_MAPPING = "json/legacyMapping" ;
  // Joined to a service type to form the rule class to browse, so Email gives Rule-Service-Email;
  // its 13 characters are also what browseServiceTypes strips with substring(13).
  private static final String RULE_SERVICE = "Rule-Service-";
  // Package name that triggers the Email special case: browses for it add no package condition,
  // and Email lookups in getServiceMethods always use this package's access group.
  private static final String EMAIL_DEFAULT = "EmailDefault";
  private static final String PY_CUS_PACKAGE = "pyCusPackage";
  private static final String COULD_NOT_SET_ACCESS_GROUP = "Couldn't set access group for service rule lookup";
  private static final String PY_CUS_CLASS = "pyCusClass";
  private static final String PY_CUS_METHOD = "pyCusMethod";
  private static final String CAUGHT_DATABASE_EXCEPTION = "Caught database exception during service rule lookup";
  private static final String RESETTING_ACCESS_GROUP = "Resetting current access group back to original value";
  private static final String COULD_NOT_RESET_ACCESS_GROUP = "Couldn't reset access group following service rule lookup";
  private static final String FILE = "File";
  private static final String PY_LISTENER_NAME = "pyListenerName";
  private static final String PY_SERVER_NAME = "pyServerName";
  private static final String PY_HOST_NAME = "pyHostName";
  // Loopback address; in isListenerEnabled a configured host that resolves to it matches whatever
  // node is asking.
  private static final String LOCALHOST_IP = "127.0.0.1";
  private static final String DYNAMIC_SYS_SETTING_PEGA_INT_SVCS = "Dynamic System Setting 'Pega-IntSvcs/";
  private static final String STATELESS = "stateless";
  private static final String PY_PROCESSING_MODE = "pyProcessingMode";
  
  public static final int MAX_RULE_BROWSE_DEFAULT = 0;


  // Stores the flag on the DynamicSystemSettings instance, which getSOAPServicePreserveWhiteSpaces
  // reads back.
  public static void setSOAPServicePreserveWhiteSpaces(boolean aVal)
  {
    DynamicSystemSettings.getInstance().setSOAPServicePreserveWhiteSpaces(aVal); 
  }
  
  public static boolean getSOAPServicePreserveWhiteSpaces()
  {
    return DynamicSystemSettings.getInstance().isSOAPServicePreserveWhiteSpaces(); 
  }
  
  public static boolean getSOAPServiceAddElementNamespaces()
  {
    return DynamicSystemSettings.getInstance().isSOAPServiceAddElementNamespaces(); 
  }
  
  public static void setSOAPServiceAddElementNamespaces(boolean aVal)
  {
    DynamicSystemSettings.getInstance().setSOAPServiceAddElementNamespaces(aVal); 
  }
  
  // The count is stored as a string; the browse methods copy that string into pyMaxRecords, and
  // browseListeners parses it back with Integer.parseInt.
  public static void setMaxServiceRuleBrowse(int val)
  {
    DynamicSystemSettings.getInstance().setMaxRuleBrowse(Integer.toString(val));
  }
  
  // Returned as the raw string that list pages place in pyMaxRecords.
  public static String getMaxServiceRuleBrowse()
  {
    return DynamicSystemSettings.getInstance().getMaxRuleBrowse();
  }

  
  // Only a case-insensitive "true" enables legacy mapping; a missing (null) or any other value
  // gives false.
  public static boolean isLegacyMapping(){
	  String legacyMapping = PREngineProvider.getExec().getSystemSettings().getDynamic(DSS_OWNING_RULESET_INT_ENGINE, LEGACY_JSON_MAPPING);
	  return "true".equalsIgnoreCase(legacyMapping);
  }

  // Groups the full rule instances of one service type in a package by their pyCusClass, returning
  // class name to a list of opened pages. Returns null on a browse or open failure, or when
  // aAccessGroup is null, but an empty map when the browse finds nothing. The null check on
  // aAccessGroup comes after the browse, so a zero-hit browse still yields an empty map. Other
  // exceptions become PRRuntimeException.
  public static Map getServiceClasses(PRThread aThread, String aService, String aPackage, String aAccessGroup)
  {
    //create an isEmail boolean so we don't have to continually check 
    boolean isEmail = "Email".equals(aService);
    String objClass = RULE_SERVICE + aService;

    if (oLog.isInfoEnabled())
    {
      String msg = "Looking up all " + aService + " service rules";
      if (!isEmail)
      {
        msg += " in package " + aPackage;
      }
      oLog.info(msg);
    }
    logIfDebug("Browsing for " + objClass + " records....");
    // now execute the browse to get the available methods

    // browse for service methods
    Database db = aThread.getDatabase();
    // The list page carries the rule class, a row cap taken from settings and any conditions added
    // by addListCondition; db.list fills its pxResults and returns the row count.
    ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
    browsePage.putString("pyObjClass", objClass);
    browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());
    // add a condition to the list page to search by the package name, except when browsing for email
    // rules under the EmailDefault package; in that case the loop below skips records whose package
    // name is neither blank nor 'EmailDefault'
    if(!isEmail || !EMAIL_DEFAULT.equals(aPackage)){
      addListCondition(PY_CUS_PACKAGE, "=", aPackage, browsePage);
    }

    int methodCount = 0;

    try
    {
      methodCount = db.list(browsePage, false);
    } catch (DatabaseException e)
    {
      oLog.error(CAUGHT_EXCEPTION_BROWSING + objClass + " records", e);
      return null;
    }
    logIfDebug("Found " + methodCount + " rule instances");

    if (methodCount == 0)
    {
      if (oLog.isWarnEnabled())
      {
        String msg = "No " + aService + " rules found";
        if (!isEmail)
        {
          msg += " with pyCusPackage=" + aPackage;
        }
        oLog.warn(msg);
      }
      // An empty map signals that no rules matched, while null from this method signals an error
      // or a missing access group.
      return new HashMap();
    }

    if (aAccessGroup == null)
    {
      return null;
    }

    // if necessary, switch to a new thread
    IAuthorization auth = (IAuthorization) aThread.getAuthorization();
    String currentAccessGroup = auth.getCurrentAccessGroup();

    IPRRequestor newRequestor = null;
    try
    {
      // The browse above ran under the caller's access group. Only on a mismatch is a temporary
      // requestor created, and its database replaces db, so the opens below resolve rules under
      // the requested group.
      if (!currentAccessGroup.equals(aAccessGroup))
      {
        newRequestor = createRequestor(aThread, aAccessGroup);
        db = newRequestor.getThread().getDatabase();
      }

      Map classMap = new HashMap();
      Set methodSet = new HashSet();

      ClipboardProperty methods = browsePage.getProperty("pxResults");
      // pxResults is indexed from 1, so the loop runs from 1 to methodCount inclusive.
      for (int i = 1; i <= methodCount; i++)
      {
        ClipboardPage methodPage = methods.getPageValue(i);
        // For Email with EmailDefault no package condition was added to the browse, so this drops
        // rows whose package is set to anything other than EmailDefault while keeping blank ones;
        // for packages "", "EmailDefault" and "Sales", the first two are kept.
        if(isEmail && EMAIL_DEFAULT.equals(aPackage) && (!"".equals(methodPage.getString(PY_CUS_PACKAGE)) && !EMAIL_DEFAULT.equals(methodPage.getString(PY_CUS_PACKAGE)))){
          continue; // we've got an email client rule but we aren't browsing for rules with its package name so skip it!
        }
        String className = methodPage.getString(PY_CUS_CLASS);
        String methodName = methodPage.getString(PY_CUS_METHOD);
        // Key joins class and method, so method Submit in classes A and B gives A.Submit and
        // B.Submit, both kept, while a second A.Submit row is skipped.
        String methodKeys = className + '.' + methodName;

        // make sure we haven't already added this method
        if (!methodSet.contains(methodKeys))
        {
          methodSet.add(methodKeys);

          // lookup full instance
          try
          {
            // Replaces the browse row with the full instance opened through db, which is the
            // temporary requestor's database when the access group differed; a null result skips
            // the row.
            methodPage = db.open(methodPage, false);
          } catch (DatabaseException e)
          {
            oLog.error(CAUGHT_DATABASE_EXCEPTION, e);
            return null;
          }

          if (methodPage == null)
          {
            continue;
          }

          // add to a list of methods for this class
          List methodList = null;
          if (classMap.containsKey(className))
          {
            methodList = (List) classMap.get(className);
          } else
          {
            methodList = new ArrayList();
            classMap.put(className, methodList);
          }
          methodList.add(methodPage);
        }
      }
      return classMap;
    } catch (Exception e)
    {
      // Any other exception, such as one from createRequestor, is logged and rethrown wrapped as
      // PRRuntimeException; the finally block still cleans up.
      oLog.error("Unable to lookup service classes", e);
      throw new PRRuntimeException("Unable to lookup service classes", e);
    } finally
    {
      // Runs on every exit path, including the early null returns inside the try, so the temporary
      // requestor is released and the caller's thread is put back in ThreadContainer.
      if (newRequestor != null)
      {
        deleteRequestor(aThread, newRequestor);
      }
    }
  }

  // Returns opened rule pages for one service type, package and class, deduplicated by method
  // name. Unlike getServiceClasses, it resolves the access group itself from the service package.
  // For Email it adds no conditions, so every Rule-Service-Email row is browsed. Returns null when
  // the browse, the package lookup or an open fails, and an empty list when nothing matches.
  public static List getServiceMethods(PRThread aThread, String aService, String aPackage, String aClass)
  {
    //create an isEmail boolean so we don't have to continually check 
    boolean isEmail = "Email".equals(aService);
    String objClass = RULE_SERVICE + aService;

    if (oLog.isInfoEnabled())
    {
      String msg = "Looking up all " + aService + " service rules";
      if (!isEmail)
      {
        msg += " of class " + aClass;
        msg += " in package " + aPackage;
      }
      oLog.info(msg);
    }

    // Run the browse with the original user's access group
    logIfDebug("Browsing for " + objClass + " records....");

    Database db = aThread.getDatabase();
    ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
    browsePage.putString("pyObjClass", objClass);
    browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());
    if (!isEmail)
    {
      addListCondition(PY_CUS_PACKAGE, "=", aPackage, browsePage);
      addListCondition(PY_CUS_CLASS, "=", aClass, browsePage);
    }
    int methodCount = 0;
    try
    {
      methodCount = db.list(browsePage, false);
    } catch (DatabaseException e)
    {
      oLog.error(CAUGHT_EXCEPTION_BROWSING + objClass + " records", e);
      return null;
    }
    logIfDebug("Found " + methodCount + " rule instances");

    if (methodCount == 0)
    {
      if (oLog.isWarnEnabled())
      {
        String msg = "No " + aService + " rules found";
        if (!isEmail)
        {
          msg += " with pyCusPackage=" + aPackage + " and pyCusClass=" + aClass;
        }
        oLog.warn(msg);
      }
      // indicate that the method list is empty versus a null value which would indicate an error.
      return new ArrayList();
    }

    // get package access group
    String packageName = isEmail?EMAIL_DEFAULT:aPackage;
    // Email rules are always resolved under the EmailDefault package's access group, whatever
    // aPackage holds; a missing or blank group returns null before any requestor is created.
    String packageAccessGroup = getPackageAccessGroup(aThread, packageName);
    if (packageAccessGroup == null)
    {
      return null;
    }

    // if necessary, switch to a new thread
    IAuthorization auth = (IAuthorization) aThread.getAuthorization();
    String currentAccessGroup = auth.getCurrentAccessGroup();

    IPRRequestor newRequestor = null;
    try
    {
      if (!currentAccessGroup.equals(packageAccessGroup))
      {
        newRequestor = createRequestor(aThread, packageAccessGroup);
        db = newRequestor.getThread().getDatabase();
      }

      // now walk the results and apply rule-resolution
      oLog.debug("Applying rule-resolution to browse results...");
      List methodList = new ArrayList();
      Set methodSet = new HashSet();

      ClipboardProperty methods = browsePage.getProperty("pxResults");
      for (int i = 1; i <= methodCount; i++)
      {
        ClipboardPage methodPage = methods.getPageValue(i);
        // For non-Email services, package and class were fixed by the list conditions, so the
        // method name alone identifies a rule; for Email, same-named methods in different classes
        // collapse to the first row.
        String methodName = methodPage.getString(PY_CUS_METHOD);

        // make sure we haven't already added this method
        if (!methodSet.contains(methodName))
        {
          methodSet.add(methodName);

          // lookup full instance
          try
          {
            methodPage = db.open(methodPage, false);
          } catch (DatabaseException e)
          {
            oLog.error(CAUGHT_DATABASE_EXCEPTION, e);
            return null;
          }

          if (methodPage != null)
          {
            methodList.add(methodPage);
          }
        }
      }
      return methodList;
    } catch (Exception e)
    {
      oLog.error("Unable to lookup service definitions", e);
      throw new PRRuntimeException("Unable to lookup service definitions", e);
    } finally
    {
      if (newRequestor != null)
      {
        deleteRequestor(aThread, newRequestor);
      }
    }
  }

  // Opens the single rule keyed by package, class and method without a browse. Returns null if the
  // package has no usable access group or the open fails, and the open itself may also return
  // null. When the package's group differs from the caller's, the key page is built and opened on
  // the temporary requestor's thread, so rule resolution runs under the package's group.
  public static ClipboardPage getServiceMethod(PRThread aThread, String aService, String aPackage, String aClass, String aMethod)
  {
    String objClass = RULE_SERVICE + aService;

    if (oLog.isInfoEnabled())
    {
      String msg = "Looking up " + aService + " service rule " + aPackage + '.' + aClass + '.' + aMethod;
      oLog.info(msg);
    }

    // get package access group
    String packageAccessGroup = getPackageAccessGroup(aThread, aPackage);
    if (packageAccessGroup == null)
    {
      return null;
    }

    // if necessary, switch to a new thread
    IAuthorization auth = (IAuthorization) aThread.getAuthorization();
    String currentAccessGroup = auth.getCurrentAccessGroup();

    IPRRequestor newRequestor = null;
    try
    {
      PRThread prThread = aThread;
      if (!currentAccessGroup.equals(packageAccessGroup))
      {
        newRequestor = createRequestor(aThread, packageAccessGroup);
        prThread = newRequestor.getThread();
      }
      // lookup properties of the method
      ClipboardPage methodPage = prThread.createPage(objClass, null);
      // Key fields are set on a page created by prThread, so when a temporary requestor is in use
      // the page belongs to it rather than to aThread.
      methodPage.putString(PY_CUS_PACKAGE, aPackage);
      methodPage.putString(PY_CUS_CLASS, aClass);
      methodPage.putString(PY_CUS_METHOD, aMethod);

      // this next line will lookup the full instance
      try
      {
        methodPage = prThread.getDatabase().open(methodPage, false);
      } catch (DatabaseException e)
      {
        oLog.error(CAUGHT_DATABASE_EXCEPTION, e);
        return null;
      }

      return methodPage;
    } catch (Exception e)
    {
      oLog.error("Unable to lookup service definition", e);
      throw new PRRuntimeException("Unable to lookup service definition", e);
    } finally
    {
      if (newRequestor != null)
      {
        deleteRequestor(aThread, newRequestor);
      }
    }

  }

  // Returns Rule-Utility-Function pages in a library whose parameter types match aParamTypes and
  // whose return type matches aReturnType when that is non-null. A null entry matches any type at
  // its position, but the count must still equal aParamTypes.length, so aParamTypes must be
  // non-null. For example, {"String", null} accepts f(String, int) but not f(String) or f(int,
  // int). Only the first row per function name is opened and tested. Runs entirely on aThread with
  // no access-group switch.
  public static List getMappingFunctions(PRThread aThread, String aLibrary, String[] aParamTypes, String aReturnType)
  {
    String objClass = "Rule-Utility-Function";

    // now execute the browse to get the available functions
    logIfDebug("Browsing for " + objClass + " records....");

    // browse for functions in the library
    Database db = aThread.getDatabase();
    ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
    browsePage.putString("pyObjClass", objClass);
    browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());
    addListCondition("pyLibraryName", "=", aLibrary, browsePage);

    int functionCount = 0;
    try
    {
      functionCount = db.list(browsePage, false);
      logIfDebug("Found " + functionCount + " records");
    } catch (DatabaseException e)
    {
      oLog.error(CAUGHT_EXCEPTION_BROWSING + objClass + " records", e);
      return null;
    }

    // filter based on return-type and parameter signature
    Set functionSet = new HashSet();
    List functionList = new ArrayList();

    ClipboardProperty functions = browsePage.getProperty("pxResults");
    for (int i = 1; i <= functionCount; i++)
    {
      ClipboardPage functionPage = functions.getPageValue(i);
      String functionName = functionPage.getString("pyFunctionName");

      // make sure we haven't already added this function
      if (!functionSet.contains(functionName))
      {
        functionSet.add(functionName);

        try
        {
          functionPage = db.open(functionPage, false);
        } catch (DatabaseException e)
        {
          oLog.error("Caught exception opening " + objClass + " instance: " + aLibrary + '.' + functionName, e);
          return null;
        }

        if (functionPage != null)
        {
          // check signature
          ClipboardProperty params = functionPage.getProperty("pyParametersDefinition");
          // pyParametersDefinition is indexed from 1, so parameter j is compared against
          // aParamTypes[j - 1].
          int paramCount = params.size();
          // check the parameter count (simple test first)
          if (paramCount == aParamTypes.length)
          {
            // now walk through test all the parameters
            boolean paramMatch = true;
            for (int j = 1; j <= paramCount; j++)
            {
              // If -null- is passed for the corresponding param, we do not match on these
              if(aParamTypes[j-1] == null)
              {
                continue;
              }
              ClipboardPage paramPage = params.getPageValue(j);
              String paramType = paramPage.getString("pyParameterType");
              if (!paramType.equals(aParamTypes[j - 1]))
              {
                paramMatch = false;
                break;
              }
            }
            if (paramMatch)
            {
              // if the return type is specified, make sure it matches
              if (aReturnType != null)
              {
                String returnType = functionPage.getString("pyReturnType");
                // The return type must match exactly, including case; a mismatch skips only this
                // function.
                if (!returnType.equals(aReturnType))
                {
                  // wrong return type so continue onto next function
                  continue;
                }
              }
              functionList.add(functionPage);
            }
          }
        }
      }
    } // end for all rules

    return functionList;
  }

  // Lists instances of a listener class through a BasicListSpecification rather than a list page,
  // capping rows at the max-browse setting. Returns the result pages, or null when the list fails.
  // The packager is closed in finally, and a failure to close it is ignored.
  public static List<ClipboardPage> browseListeners(String aObjClass, PRThread aThread)
  {
    logIfDebug("Browsing for " + aObjClass + " records....");

    Database db = aThread.getDatabase();

    int listenerCount = 0;
    List<ClipboardPage> listenerResults = new ArrayList<ClipboardPage>();

    ResultIteratorResultPackager rirpMatchingRules = null;

    try
    {
      // instead of pyMaxRecords, we use blsContents.setMaxResultCount
      // the tenant qualifier is disabled and the tenant id is fetched with each result
      BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification(aObjClass, null, false, false, db);
      blsContents.disableTenantQualifier();
      blsContents.fetchTenantId();
      // The stored max-browse value must be numeric: Integer.parseInt throws NumberFormatException
      // otherwise, and only DatabaseException is caught here.
      blsContents.setMaxResultCount(Integer.parseInt(DynamicSystemSettings.getInstance().getMaxRuleBrowse()));

      // The packager receives the rows; db must be an EngineDatabase for the list call that fills
      // it.
      rirpMatchingRules = blsContents.getResultIteratorPackager();
      ((EngineDatabase) db).list(blsContents, rirpMatchingRules);

      ResultPageIterator rpi = rirpMatchingRules.getResultIter();

      // walk listener class names
      while (rpi.hasNext())
      {
        // Results are copied out while the packager is still open, which is why it is closed only
        // in the finally block.
        listenerResults.add((ClipboardPage)rpi.next());
        listenerCount++;
      }
    }
    catch (DatabaseException ex)
    {
      oLog.infoForced("Error fetching instances of type " + aObjClass, ex);
      return null;
    } finally
    {
      if (rirpMatchingRules != null)
      {
        try
        {
          // Close failures are swallowed so they cannot replace the return value or an exception
          // already in flight.
          rirpMatchingRules.close();
        } catch (DatabaseException dbe)
        {
        }
      }
    }
    
    logIfDebug("Found " + listenerCount + " records");

    return listenerResults;
  }

  // Maps a listener class under the old services package to its engine class by suffix, testing
  // EmailListener, FileListener, JMSListener and MQListener in that order. For example, a name
  // ending in JMSListener becomes the engine's jms.JMSListener. Names outside that package, or
  // with another suffix, come back unchanged. The argument must be non-null.
  private static synchronized String refactorListenerClassName(String aListenerJavaClass)
  {
    // Listener class names in the old com.lanritec.belvarex.services package are mapped
    // to the corresponding engine listener classes.
    if(aListenerJavaClass.startsWith("com.lanritec.belvarex.services."))
    {
      String prefix = "com.lanritec.belvarex.integration.engine.internal.services.";
      if(aListenerJavaClass.endsWith("EmailListener"))
      {
        return prefix.concat("email.EmailListener");
      }
      if(aListenerJavaClass.endsWith("FileListener"))
      {
        return prefix.concat("file.FileListener");
      }
      if(aListenerJavaClass.endsWith("JMSListener"))
      {
        return prefix.concat("jms.JMSListener");
      }
      if(aListenerJavaClass.endsWith("MQListener"))
      {
        return prefix.concat("mq.MQListener");
      }
    }
    return aListenerJavaClass;
  }
  
  // Browses Data-Admin-ServiceType and caches the pxResults property in gServiceTypes. Each page's
  // listener class is rewritten in place through refactorListenerClassName, and each service whose
  // name starts with Rule-Service- gets an entry in gServiceModels. A failed browse returns null
  // and leaves the cache null, so the next call tries again. Once cached, later calls ignore
  // aThread and return the same property.
  public static ClipboardProperty browseServiceTypes(PRThread aThread)
  {
    oLog.debug("Browsing for Data-Admin-ServiceType records....");
    if (gServiceTypes == null)
    {
      // browse for service types
      Database db = aThread.getDatabase();
      ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
      browsePage.putString("pyObjClass", "Data-Admin-ServiceType");
      browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());

      int svcTypeCount = 0;

      try
      {
        svcTypeCount = db.list(browsePage, false);
        logIfDebug("Found " + svcTypeCount + " records");
      } catch (DatabaseException e)
      {
        oLog.error("Caught exception while browsing for Data-Admin-ServiceType records", e);
        return null;
      }

      gServiceTypes = browsePage.getProperty("pxResults");
      // build model map
      if (svcTypeCount > 0)
      { // create a map to make service-model lookups easy
        for (int i = 1; i <= svcTypeCount; i++)
        {
          ClipboardPage thePage = gServiceTypes.getPageValue(i);
          String serviceName = thePage.getString("pyServiceName");
          String serviceModel = thePage.getString("pyServiceModel");
          String listenerJavaClass = thePage.getString("pyListenerJavaClass");
          // replace old listener class names with the engine class names
          thePage.putString("pyListenerJavaClass", refactorListenerClassName(listenerJavaClass));
          if (serviceName.startsWith(RULE_SERVICE))
          {
            // substring(13) removes the 13-character Rule-Service- prefix, so Rule-Service-SOAP is
            // stored under soap, with its model lower-cased as well.
            gServiceModels.put(serviceName.substring(13).toLowerCase(), serviceModel.toLowerCase());
          }
        }
      }
    }

    return gServiceTypes;
  }

  // Collects service type names by browsing Rule-Obj-Class for class names like Rule-Service-% and
  // stripping the prefix, so Rule-Service-File becomes File. A browse failure returns the empty
  // set rather than null.
  private static Set<String> getAllServiceTypes(PRThread aThread)
  {
    Set allServiceTypes = new HashSet();
    Database db = aThread.getDatabase();
    ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
    browsePage.putString("pyObjClass", "Rule-Obj-Class");
    browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());
    addListCondition("pyClassName", "like", "Rule-Service-%", browsePage);
    int amt = 0;
    try
    {
      amt = db.list(browsePage, false);
    } catch (DatabaseException e)
    {
      oLog.error(CAUGHT_EXCEPTION_BROWSING + "Rule-Obj-Class records", e);
      return allServiceTypes;
    }

    ClipboardProperty defs = browsePage.getProperty("pxResults");
    for (int i = 1; i <= amt; i++)
    {
      ClipboardPage def = defs.getPageValue(i);
      String name = def.getString("pyClassName");
      // Re-checks the prefix and excludes the bare Rule-Service- class, whose stripped name would
      // be empty.
      if (name.startsWith(RULE_SERVICE) &&
          !name.equals(RULE_SERVICE))
      {
        allServiceTypes.add(name.replace("Rule-Service-", ""));
      }
    }
    return allServiceTypes;
  }
  
  // Lists rules of one service type in a package under aAccessGroup, constrained by package only.
  // Except for an unexpected exception, every failure returns an empty list rather than null, so
  // getServiceTypesInPackage treats a failure the same as a type with no rules.
  private static List getServiceMethodsForAccessGroup(PRThread aThread, String aService, String aPackage, String aAccessGroup)
  {
    String objClass = RULE_SERVICE + aService;
    if (oLog.isInfoEnabled())
    {
      String msg = "Looking up all " + aService + " service rules in package " + aPackage;
      oLog.info(msg);
    }

    // Run the browse with the original user's access group
    logIfDebug("Browsing for " + objClass + " records....");

    Database db = aThread.getDatabase();
    ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
    browsePage.putString("pyObjClass", objClass);
    browsePage.putString("pyMaxRecords", DynamicSystemSettings.getInstance().getMaxRuleBrowse());
    addListCondition(PY_CUS_PACKAGE, "=", aPackage, browsePage);
    int methodCount = 0;
    try
    {
      methodCount = db.list(browsePage, false);
    } catch (DatabaseException e)
    {
      oLog.error(CAUGHT_EXCEPTION_BROWSING + objClass + " records", e);
      return new ArrayList();
    }
    logIfDebug("Found " + methodCount + " rule instances");

    if (methodCount == 0)
    {
      if (oLog.isWarnEnabled())
      {
        String msg = "No " + aService + " rules found";
        oLog.warn(msg);
      }
      // indicate that the method list is empty
      return new ArrayList();
    }

    if (aAccessGroup == null)
    {
      return new ArrayList();
    }

    // if necessary, switch to a new thread
    IAuthorization auth = (IAuthorization) aThread.getAuthorization();
    String currentAccessGroup = auth.getCurrentAccessGroup();

    IPRRequestor newRequestor = null;
    try
    {
      if (!currentAccessGroup.equals(aAccessGroup))
      {
        newRequestor = createRequestor(aThread, aAccessGroup);
        db = newRequestor.getThread().getDatabase();
      }

      // now walk the results and apply rule-resolution
      oLog.debug("Applying rule-resolution to browse results...");
      List methodList = new ArrayList();
      Set methodSet = new HashSet();

      ClipboardProperty methods = browsePage.getProperty("pxResults");
      for (int i = 1; i <= methodCount; i++)
      {
        ClipboardPage methodPage = methods.getPageValue(i);
        // With only the package constrained, two classes with the same method name collapse to the
        // first row; that is enough for getServiceTypesInPackage, which only tests whether the
        // list is empty.
        String methodName = methodPage.getString(PY_CUS_METHOD);

        // make sure we haven't already added this method
        if (!methodSet.contains(methodName))
        {
          methodSet.add(methodName);

          // lookup full instance
          try
          {
            methodPage = db.open(methodPage, false);
          } catch (DatabaseException e)
          {
            oLog.error(CAUGHT_DATABASE_EXCEPTION, e);
            return new ArrayList();
          }

          if (methodPage != null)
          {
            methodList.add(methodPage);
          }
        }
      }
      return methodList;
    } catch (Exception e)
    {
      oLog.error("Unable to lookup service definitions", e);
      throw new PRRuntimeException("Unable to lookup service definitions", e);
    } finally
    {
      if (newRequestor != null)
      {
        deleteRequestor(aThread, newRequestor);
      }
    }
  }
  
  // Tests each type from getAllServiceTypes by looking up its rules in the package under
  // aAccessGroup and keeps the types with at least one rule. Each type costs one browse plus
  // opens, and may also create and delete a temporary requestor.
  public static List<String> getServiceTypesInPackage(PRThread aThread, 
      String aPackage, 
      String aAccessGroup)
  {
    List<String> typesInPack = new ArrayList<String>();
    
    Set<String> allTypes = getAllServiceTypes(aThread);
    
    for(String type : allTypes)
    {
      List l = getServiceMethodsForAccessGroup(aThread,type,aPackage,aAccessGroup);
      if(l != null && !l.isEmpty())
      {
        typesInPack.add(type);
      }
    }
    // Sorts the names into natural string order, since iteration over the HashSet gives no defined
    // order.
    Collections.sort(typesInPack);
    return typesInPack;
  }

  // Appends one Embed-WhenConditions page to pyCondition so the next db.list on this page filters
  // on aProperty, aOperation and aValue1; getServiceMethods, for example, calls it once for
  // pyCusPackage and once for pyCusClass.
  public static void addListCondition(String aProperty, String aOperation, String aValue1, ClipboardPage aListPage)
  {
    // go to conditions list
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");

    // create condition page
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue1);

    // add condition page to list
    conditionListProperty.add(nameConditionPage);
  }

  // Returns the service package's access group, or null, logged as an error, when the package is
  // missing, the open fails or pyAccessGroup is blank. Every caller in this class treats null as
  // failure and stops before creating a requestor.
  public static String getPackageAccessGroup(PRThread aThread, String aPackage)
  {
    // get package access group
    ClipboardPage packagePage = null;
    try
    {
      packagePage = getServicePackage(aThread, aPackage);
      if (packagePage == null)
      {
        oLog.error(COULD_NOT_FIND_SERVICE_PACKAGE + aPackage);
        return null;
      }
    } catch (DatabaseException e)
    {
      oLog.error("Caught database exception during service package lookup", e);
      return null;
    }

    // check access group
    String accessGroup = packagePage.getString("pyAccessGroup");
    if (accessGroup.length() == 0)
    {
      oLog.error("Service package '" + aPackage + "' has a blank access group value");
      return null;
    }

    return accessGroup;
  }

  // Opens the Data-Admin-ServicePackage keyed by pyServicePackage on aThread's database. It
  // returns null when no instance exists and lets DatabaseException propagate to the caller.
  public static ClipboardPage getServicePackage(PRThread aThread, String aPackage) throws DatabaseException
  {
    logIfDebug("Looking up Data-Admin-ServicePackage instance: " + aPackage);
    ClipboardPage newPage = aThread.createPage("Data-Admin-ServicePackage", null);
    newPage.putString("pyServicePackage", aPackage);
    return aThread.getDatabase().open(newPage, false);
  }

  // Looks up by lower-cased type, so SOAP, soap and Soap hit the same entry. An unknown type gives
  // an empty string, as does any call before browseServiceTypes has filled the map. aServiceType
  // must be non-null.
  public static String getServiceModel(String aServiceType)
  {
    String model = "";
    if (gServiceModels != null)
    {
      model = (String) gServiceModels.get(aServiceType.toLowerCase());
    }
    if(model == null)
    {
      return "";
    }
    else
    {
      return model;
    }
  }

  // True only when pyProcessingMode equals stateless in any case. Unlike getPackageAccessGroup, a
  // missing package or an open failure throws PRRuntimeException. The not-found exception thrown
  // inside the try is caught by the same catch and wrapped again with the read-failure message.
  public static boolean isStatelessPackage(PRThread aThread, String aPackage)
  {
    // get service package
    ClipboardPage packagePage = null;
    try
    {
      packagePage = getServicePackage(aThread, aPackage);
      if (packagePage == null)
      {
        oLog.error(COULD_NOT_FIND_SERVICE_PACKAGE + aPackage);
        throw new PRRuntimeException(COULD_NOT_FIND_SERVICE_PACKAGE + aPackage);
      }
    } catch (Exception ex)
    {
      throw new PRRuntimeException("Failed to read Data-Admin-ServicePackage instance: " + aPackage, ex);
    }
    return STATELESS.equalsIgnoreCase(packagePage.getString(PY_PROCESSING_MODE));
  }

  // Resolves the package's own access group and then delegates; returns null when the package has
  // no usable group.
  public static Map getServiceClasses(PRThread aThread, String aService, String aPackage)
  {

    String packageAccessGroup = getPackageAccessGroup(aThread, aPackage);
    if (packageAccessGroup == null)
    {
      return null;
    }

    return getServiceClasses(aThread, aService, aPackage, packageAccessGroup);
  }

  // Same resolution as the three-argument overload's callers expect, but a missing access group
  // yields an empty list instead of null.
  public static List<String> getServiceTypesInPackage(PRThread aThread, String aPackage)
  {

    String packageAccessGroup = getPackageAccessGroup(aThread, aPackage);
    if (packageAccessGroup == null)
    {
      return new ArrayList<String>();
    }
    
    return getServiceTypesInPackage(aThread, aPackage, packageAccessGroup);
  }

  // Opens the request processor keyed by package and processor name; the result may be null, and
  // DatabaseException propagates.
  public static ClipboardPage getRequestProcessorPage(PRThread aThread, String aPackage, String aProcessor) throws DatabaseException
  {
    logIfDebug("Looking up Data-Admin-RequestProcessor-Service instance: " + aPackage + '!' + aProcessor);
    ClipboardPage newPage = aThread.createPage("Data-Admin-RequestProcessor-Service", null);
    newPage.putString("pyServicePackage", aPackage);
    newPage.putString("pyProcessorName", aProcessor);
    return aThread.getDatabase().open(newPage, false);
  }

  // An absent pyBlocked property counts as not blocked; only a value that reads as boolean true
  // blocks the listener.
  public static boolean isListenerBlocked(ClipboardPage aListener)
  {
    ClipboardProperty aProp = aListener.getIfPresent("pyBlocked");
    if (aProp == null)
    {
      return false;
    }
    if (aProp.toBoolean())
    {
      logIfDebug("Found a blocked " + aListener.getProperty("pxObjClass") + " record");
      return true;
    }
    return false;
  }
  
  // Decides whether the listener that owns aNodeList should start on this node. When
  // pyNodesEnabled is "true", the choice is made under a MultiNodeSynchronize lock keyed by
  // listener. Under that lock, a default node type enables any listener; otherwise the startup
  // option decides: AllNodes, NodeBased (unique node IDs), HostBased (hosts with optional per-host
  // counts recorded in Log-Connect-AssignedNodes) or ClassificationBased. Otherwise aNodeList
  // holds node names compared with aNodeName.
  public static boolean isListenerEnabled(ClipboardProperty aNodeList, String aNodeName)
  {
    boolean foundNode = false;

    final String pyAssignedServerName = "pyAssignedServerName";
    final String pyListenerNodeID = "pyListenerNodeID";
    
    //if this is a JMS MDB listener -- Message Driven Bean listener -- then enable it
    //and return true
    ClipboardPage listenerPage = aNodeList.getParentPage();
    String listenerClass = listenerPage.getString("pxObjClass");
    // Matches jmsmdb anywhere in the upper-cased class name, in any case, and returns before any
    // lock or node check.
    if(listenerClass != null && listenerClass.toUpperCase().contains("JMSMDB"))
    {
      return true;
    }
    
    // Exact, case-sensitive comparison with "true"; any other value, including blank, takes the
    // node-name branch at the end.
    if (aNodeList.getParentPage().getString("pyNodesEnabled").equals("true"))
    {
      PRThread prThread = ThreadContainer.get();
      
      String keyName = "";

      String listenerType = aNodeList.getParentPage().getString("pyListenerType");
      // File listeners are keyed by listener name alone; others also include the server name, so
      // server S1 and listener L give MQ!S1!L.
      if (FILE.equalsIgnoreCase(listenerType))
      {
        keyName = "MQ!" + aNodeList.getParentPage().getString(PY_LISTENER_NAME);
      }
      else
      {
        keyName = "MQ!" + aNodeList.getParentPage().getString(PY_SERVER_NAME)+ "!" + aNodeList.getParentPage().getString(PY_LISTENER_NAME);
      }
      
      // Lock wait limit comes from Listener/NodeMaxWaitTime, defaulting to 0 when the setting is
      // unset or not numeric.
      int nodeMaxTime = getDynamicSystemSetting("Listener/NodeMaxWaitTime",0);
      
      MultiNodeSynchronize spinLock = new MultiNodeSynchronize(keyName,nodeMaxTime);
      try
      {
        boolean isLocked = false;
        try
        {
          // A failure to acquire is logged and leaves isLocked false, so the method returns false
          // just below; the finally block still calls releaseLock.
          isLocked = spinLock.acquireLock();
        } catch (DatabaseException de)
        {
          oLog.error("Error in establishing MultiNodeSynchronize lock while trying to determine if listener " +
              aNodeList.getParentPage().getString(PY_LISTENER_NAME) + " is enabled for this node", de);
        } catch (InterruptedException ie)
        {
          oLog.error("InterruptedException " + ie.getMessage() + " trying to establish MultiNodeSynchronize lock while trying to determine if listener " +
                     aNodeList.getParentPage().getString(PY_LISTENER_NAME) + " is enabled for this node", ie);
        }
      
        if (!isLocked)
        {
          oLog.warn("Unable to establish MultiNodeSynchronize lock while trying to determine if listener " + 
              aNodeList.getParentPage().getString(PY_LISTENER_NAME) + " is enabled for this node");
          return false;
        }
        
        String uniqueNodeID = PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
        String startUpOption = aNodeList.getParentPage().getString("pyStartupOption");
        NodeClassification nodeClassification = PREngineProvider.getCluster().getNodeClassification();

        // Checked before the startup option, so on a default-type node every listener that reaches
        // this point is enabled, whatever its option.
        if(nodeClassification.isNodeTypeDefault())
        {
          return true; //Enable the listener if the node type is default
        }
        else if ("AllNodes".equals(startUpOption))
        {
          return true;
        }
        else if ("NodeBased".equals(startUpOption))
        {
          ClipboardProperty nodeBasedList = aNodeList.getParentPage().getProperty("pyNodeIds");

          int nodeBasedCount = nodeBasedList.size();
          // A list that holds a single blank entry is treated as empty, which leaves the listener
          // disabled.
          if (nodeBasedCount == 1 && nodeBasedList.getStringValue(1).trim().length() == 0)
          {
            nodeBasedCount = 0;
          }

          if (nodeBasedCount > 0)
          {
            for (int i = 1; i <= nodeBasedCount; i++)
            {
              String nodeID = nodeBasedList.getStringValue(i);
              // Compared case-insensitively with this node's unique ID; no match returns false.
              if (nodeID.equalsIgnoreCase(uniqueNodeID))
              {
                return true;
              }
            }
            return false;
          }
          else
          {
            return false;
          }

        }
        else if ("HostBased".equals(startUpOption))
        {
          ClipboardProperty nodeValueList = aNodeList.getParentPage().getProperty("pyNodeValues");
          int nodeListCount = nodeValueList.size();
          // As with node IDs, a single entry with a blank pyHostName counts as no hosts, and the
          // listener stays off.
          if (nodeListCount == 1 && nodeValueList.getPageValue(1).getString(PY_HOST_NAME).trim().length() == 0)
          {
            nodeListCount = 0;
          }

          if (nodeListCount > 0)
          {
            Database db = prThread.getDatabase();
            
            // nodeListCount is positive here, so looping to size() covers the same entries.
            for (int j = 1; j <= nodeValueList.size(); j++)
            {
              ClipboardPage nodePage = nodeValueList.getPageValue(j);
              String pyHostName = nodePage.getString(PY_HOST_NAME);
              // An empty pyNodeCount becomes 0, meaning no per-host limit; a non-numeric value
              // throws NumberFormatException.
              int pyNodeCount = "".equals(nodePage.getString("pyNodeCount")) ? 0 : Integer.parseInt(nodePage.getString("pyNodeCount"));

              String ipAddress = "";
              String definedHostAddr = "";
              try
              {
                InetAddress addr = InetAddress.getByName(aNodeName);
                ipAddress = addr.getHostAddress();
                InetAddress definedAddr = InetAddress.getByName(pyHostName);
                definedHostAddr = definedAddr.getHostAddress();

              } catch (UnknownHostException e)
              {
              }
              
              //Check for host name match AND local host values here
              if (definedHostAddr.equalsIgnoreCase(LOCALHOST_IP) || definedHostAddr.equalsIgnoreCase(ipAddress))
              {
                // A count of 0 enables the listener on every matching node without recording an
                // assignment.
                if (pyNodeCount == 0)
                {
                  return true;
                }
                else
                {
                  // check in the Log-Connect-AssignedNodes to see if the count
                  // has already been reached.
                  ClipboardPage browsePage = prThread.createPage("Code-Pega-List", null);
                  // Browses existing assignments for this listener class, listener and host; for
                  // non-File listeners the server name is an extra condition, mirroring the fields
                  // saved below.
                  browsePage.putString("pyObjClass", "Log-Connect-AssignedNodes");
                  browsePage.putString("pyMaxRecords", "0");

                  ClipboardProperty conditions = browsePage.getProperty("pyCondition");

                  // Condition pages here come from pyCondition with index -1 and are filled in
                  // place, and unlike those from addListCondition they set no pxObjClass.
                  ClipboardPage conditionPage = conditions.getPageValue(-1);
                  conditionPage.putString("pyConditionFieldName", "pyListenerClass");
                  conditionPage.putString("pyConditionOperation", "=");
                  conditionPage.putString("pyConditionValue1", nodeValueList.getParentPage().getString("pyServiceClass"));

                  if(!FILE.equalsIgnoreCase(listenerType))
                  {
                		  conditionPage = conditions.getPageValue(-1);
                		  conditionPage.putString("pyConditionFieldName", pyAssignedServerName);
                		  conditionPage.putString("pyConditionOperation", "=");
                		  conditionPage.putString("pyConditionValue1", nodeValueList.getParentPage().getString(PY_SERVER_NAME));
                  }
                  
                  conditionPage = conditions.getPageValue(-1);
                  conditionPage.putString("pyConditionFieldName", PY_LISTENER_NAME);
                  conditionPage.putString("pyConditionOperation", "=");
                  conditionPage.putString("pyConditionValue1", nodeValueList.getParentPage().getString(PY_LISTENER_NAME));

                  conditionPage = conditions.getPageValue(-1);
                  conditionPage.putString("pyConditionFieldName", PY_HOST_NAME);
                  conditionPage.putString("pyConditionOperation", "=");
                  conditionPage.putString("pyConditionValue1", pyHostName);

                  int browseCount = 0;
                  try
                  {
                    browseCount = db.list(browsePage, false);
                  } catch (DatabaseException be)
                  {
                    oLog.error(CAUGHT_EXCEPTION_BROWSING + "Data-Admin-AssignedNodes records", be);
                    return false;
                  }

                  if (browseCount > 0)
                  {
                    ClipboardProperty pxResults = browsePage.getProperty("pxResults");
                    int assignedNodeCount = pxResults.size();
                    String nodeList = "";
                    for (int k = 1; k <= assignedNodeCount; k++)
                    {
                      ClipboardPage assignedPage = pxResults.getPageValue(k);
                      if (nodeList.length() == 0)
                      {
                        nodeList = assignedPage.getString(pyListenerNodeID);
                      }
                      else
                      {
                        nodeList = nodeList + ',' + assignedPage.getString(pyListenerNodeID);
                      }
                    }
                    
                    // Joins the assigned node IDs with commas and searches for this node's ID as a
                    // substring; if found, this node already holds a slot and the listener is
                    // enabled without saving again.
                    if (nodeList.indexOf(uniqueNodeID) >=0)
                    {
                      foundNode = true;
                      return foundNode;
                    }
                  }

                  // A new slot is claimed only while recorded assignments are below the host's
                  // count. With pyNodeCount 3 and 2 rows, a third record is saved and true
                  // returned; with 3 rows, control moves to the next host entry.
                  if ((browseCount == 0 || pyNodeCount > browseCount))
                  {
                    // Record key is a digest of the hex time, the hex thread hash and the node ID,
                    // upper-cased, so it varies with the time and thread of each claim.
                    String nodeID = StringUtils.concat(0, Long.toHexString(System.currentTimeMillis()), 
                        Integer.toHexString(Math.abs(Thread.currentThread().hashCode())), 
                        uniqueNodeID);
                    
                    ClipboardPage nodesPage = prThread.createPage("Log-Connect-AssignedNodes", null);
                    nodesPage.putString("pyNodeID", 
                        StringUtils.toUpperCase(null,PREngineProvider.getExec().getPRCryptoUtils().digestString(nodeID)));
                    nodesPage.putString(pyListenerNodeID, uniqueNodeID);
                    nodesPage.putString("pyListenerClass", nodeValueList.getParentPage().getString("pyServiceClass"));
                    if(!FILE.equalsIgnoreCase(listenerType))
                    {
                      nodesPage.putString(pyAssignedServerName, nodeValueList.getParentPage().getString(PY_SERVER_NAME));
                    }
                    else
                    {
                      // File listeners store a blank server name, matching the browse above, which
                      // adds no server condition for them.
                      nodesPage.putString(pyAssignedServerName, "");
                    }
                    nodesPage.putString(PY_LISTENER_NAME, nodeValueList.getParentPage().getString(PY_LISTENER_NAME));
                    nodesPage.putString(PY_HOST_NAME, pyHostName);

                    try
                    {
                      // The save happens while the lock acquired above is still held, before the
                      // finally block releases it; a save failure returns false.
                      db.save(nodesPage, false, false);
                      foundNode = true;
                      return foundNode;
                    } catch (DatabaseException be)
                    {
                      oLog.error("Caught exception while adding a record in Data-Admin-AssignedNodes", be);
                      return false;
                    }
                  }

                }

              }
            }
            // No host matched, or every matching host was already full, so the listener stays off
            // and control reaches the final return.
            foundNode = false;
          }
          else
          {
            foundNode = false; // indicate that the host value list is empty and
                                // should not be randomly selected.
          }
        }
        else if ("ClassificationBased".equals(startUpOption))
        {
          return isListenerEnabledForNodeClassification(aNodeList.getParentPage());
        }
        else
        {
          // Any other startup option returns false, since foundNode has not been set on this path.
          return foundNode;
        }
      }
      finally
      {
        try
        {
          // Release runs on every path after the lock attempt, including when acquireLock failed
          // or threw.
          spinLock.releaseLock();
        } catch (DatabaseException de)
        {
          oLog.error("Unexpected exception trying to release lock.", de);
        }
      }
    }
    else
    {
      // Node-name branch: aNodeList holds plain node names compared case-insensitively with
      // aNodeName, and a single blank entry counts as no nodes.
      int nodeCount = aNodeList.size();
      if (nodeCount == 1 && aNodeList.getStringValue(1).trim().length() == 0)
      {
        nodeCount = 0;
      }

      if (nodeCount > 0)
      {
        for (int indx = 1; indx <= nodeCount; indx++)
        {
          String nodeName = aNodeList.getStringValue(indx);

          if (nodeName.equalsIgnoreCase(aNodeName))
          {
            foundNode = true;
            return foundNode;
          }
        } 
      }
      else
      {
        foundNode = false; // indicate that the node value list is empty and
                            // should not be randomly selected.
      }
    }

    return foundNode;
  }

  // Enables the listener when any pyNodeTypes entry, converted by getNameFromApplicableNodeTypes,
  // is among this node's current types; an entry that converts to null never matches. An absent or
  // empty pyNodeTypes gives false. For entries A and B on a node typed B, the loop returns true at
  // the second entry.
  public static boolean isListenerEnabledForNodeClassification(ClipboardPage listenerPage)
  {
    boolean isListenerEnabled = false;
    NodeClassification ncinstance = PREngineProvider.getCluster().getNodeClassification();

    ClipboardProperty nodeTypeBasedList = listenerPage.getIfPresent("pyNodeTypes");
    if (null != nodeTypeBasedList)
    {
      int nodeTypeBasedCount = nodeTypeBasedList.size();
      for (int i = 1; i <= nodeTypeBasedCount; i++)
      {
        // convert the nodeType obtained on the page to its correct name
        String nodeType = ncinstance.getNameFromApplicableNodeTypes(nodeTypeBasedList.getPageValue(i).getString("pyNodeType"));

        // check whether that is one of the current configured node types
        isListenerEnabled = null!=nodeType && ncinstance.getCurrentNodeTypes().contains(nodeType);
        if (isListenerEnabled) // Even if the current node is one among the
                                // specified node types of the listener, it's
                                // enough to start the listener
        {
          return isListenerEnabled;
        }
      }
    }
    return isListenerEnabled;
  }

  // Reads an integer setting from the default ruleset used for listener settings in this class.
  public static int getDynamicSystemSetting(String aSystemSettingKey, int aDefaultValue)
  {
    return getDynamicSystemSetting(aSystemSettingKey,aDefaultValue,"Pega-IntSvcs");
  }
  
  // Returns aDefaultValue when the setting is absent or not an integer: "30" gives 30, while "abc"
  // logs a warning and gives the default. integerValue is reassigned only after a successful
  // parse, so the default survives a failed one.
  public static int getDynamicSystemSetting(String aSystemSettingKey, int aDefaultValue, String ruleSet)
  {
    int integerValue = aDefaultValue;
    String stringValue = null;
    String dssLog = "Dynamic System Setting '"+ruleSet+"/";
    try
    {
      PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
      stringValue = systemSettings.getDynamic(ruleSet, aSystemSettingKey);
      if (stringValue != null)
      {
        integerValue = Integer.parseInt(stringValue);
        logIfDebug(dssLog + aSystemSettingKey + "' is set to [" + integerValue + "].");
      } else
      {
        logIfDebug(dssLog + aSystemSettingKey + "' defaulting to [" + integerValue + "].");
      }
    } catch (NumberFormatException nfe)
    {
      if (oLog.isWarnEnabled())
      {
        oLog.warn(dssLog + aSystemSettingKey + "' is not a number [" + stringValue + "], defaulting to [" + aDefaultValue + "].");
      }
    }
    return integerValue;
  }

  // Only an absent setting yields aDefaultValue; any present value other than a case-insensitive
  // true, such as "yes" or "1", is read as false.
  public static boolean getDynamicSystemSetting(String aSystemSettingKey, boolean aDefaultValue)
  {
    boolean booleanValue = aDefaultValue;
    // Get the Dynamic System Settings value from the Pega-IntSvcs ruleset
    PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();

    String stringValue = systemSettings.getDynamic("Pega-IntSvcs", aSystemSettingKey);
    if (stringValue != null)
    {
      booleanValue = Boolean.parseBoolean(stringValue);
      logIfDebug(DYNAMIC_SYS_SETTING_PEGA_INT_SVCS + aSystemSettingKey + "' is set to [" + booleanValue + "].");
    }
    else
    {
      logIfDebug(DYNAMIC_SYS_SETTING_PEGA_INT_SVCS + aSystemSettingKey + "' defaulting to [" + booleanValue + "].");
    }
    return booleanValue;
  }
  
  // Callers still build the message before calling; only the log call itself is skipped when debug
  // is off.
  private static void logIfDebug(String msg) {
	  if (oLog.isDebugEnabled()) {
		  oLog.debug(msg);
	  }
  }

  // Creates an APP requestor for the caller's tenant, locks it, and sets its available and current
  // access group to accessGroup alone. A failure to set the group is only logged, and the
  // requestor is still returned. Callers must pass the result to deleteRequestor, which releases
  // its locks and destroys it.
  private static IPRRequestor createRequestor(PRThread currentThread, String accessGroup) throws InterruptedException
  {
    logIfDebug("Creating a temporary requestor to lookup service rules");
    RequestDescriptor requestDesc = new RequestDescriptor(PRRequestor.RequestorType.APP, ((IPRRequestor) currentThread.getRequestor()).getTenantIdentifier());
    IPRRequestor newRequestor = (IPRRequestor) PREnvironment.gNode.createRequestor(requestDesc, false);
    newRequestor.lockAcquire();
    // Authorization is configured on the new requestor's STANDARD thread.
    PRThread prThread = newRequestor.getThread("STANDARD");
    // give the temporary requestor the requested access group
    IAuthorization newRequestorAuth = (IAuthorization) prThread.getAuthorization();
    List packageAccessGroups = new ArrayList();
    packageAccessGroups.add(accessGroup);
    try
    {
      newRequestorAuth.setAvailableAccessGroups(packageAccessGroups, accessGroup);
      logIfDebug("Initialized requestor authorization with access group : " + accessGroup);

    } catch (Exception e)
    {
      oLog.error(COULD_NOT_SET_ACCESS_GROUP, e);
    }
    return newRequestor;
  }

  // Releases every lock on the temporary requestor, destroys it by ID, then stores currentThread
  // in ThreadContainer so the container holds the caller's thread again after the lookup.
  private static void deleteRequestor(PRThread currentThread, IPRRequestor newRequestor)
  {
    if (newRequestor != null)
    {
      newRequestor.lockReleaseAll();
      PREnvironment.gNode.destroyRequestor(newRequestor.getId());
      ThreadContainer.put(currentThread);
      logIfDebug("Deleted the temporary requestor");
    }
  }

  
}
