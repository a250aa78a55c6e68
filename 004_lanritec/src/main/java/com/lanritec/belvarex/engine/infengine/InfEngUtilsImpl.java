/*
 * Provides the per-thread utility layer over the declarative rule engine. It looks up which
 * expression rule computes a property, describes dependency networks as trees of clipboard pages
 * for display, builds or checks the per-class network caches, runs forward chaining over a step's
 * changed properties and maps property references to network entry handles. Most public methods
 * first check whether the engine is active for the requestor, then branch on
 * DeclarativeCommon.runChangeBasedImplementation(). When it is set they hand the work to
 * DescribeUtils, ProcessingSupport or DeclarativeCacheManager; otherwise they read
 * InferenceEngine's dependency networks and DeclarativeCache directly. Network descriptions come
 * from the mutually recursive createVariableNode and createRuleNode, which pass a node strand for
 * loop detection and an optional signature list used to merge identical start nodes.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.ListCondition;
import com.lanritec.belvarex.engine.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.engine.database.ResultPageIterator;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.engine.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.engine.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.infengine.IDeclarativeReporter;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.ListMap;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.ListOfObject;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Each instance is bound to the thread given to its constructor. That thread supplies the
 * database, dictionary, requestor and step change list used by the instance methods, while the
 * static helpers work from the engine's shared caches.
 */
public class InfEngUtilsImpl
    implements InfEngUtils {
  public final static String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";

  public static final String VERSION =
      ModuleVersion.register("$Id: InfEngUtilsImpl.java,v 1.120 2007/05/08 21:02:03 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(InfEngUtilsImpl.class);

  /**
   * Read once at class load from the setting Compatibility/UseNewTargetSearch, defaulting to true.
   * It picks the database query path in isTarget over the network walk, and only when the
   * change-based implementation is off.
   */
  static boolean gUseNewTargetSearch =
      Settings.getAsBoolean("Compatibility/UseNewTargetSearch", true);

  /**
   * Cast from the constructor's PRThread, so the constructor throws ClassCastException for any
   * other implementation.
   */
  private final PRThreadImpl mThread;

  /**
   * Output tracking state: mOutputChanges exists only between startTrackingOutput and
   * finishTrackingOutput, and mTrackOutput tells callers whether changes should be recorded
   * through addOutputChange.
   */
  private boolean mTrackOutput = false;
  private StringMap mOutputChanges = null;
  /**
   * Created once per instance on the same thread and handed out by getReporter.
   */
  private DeclarativeReporterImpl mReporter;

  /**
   * True while running a collection of lengthy expression
   */
  private boolean mIsEvaluatingCollectionExpression;

  /**
   * If a collection expression is running, true only if an expression was found for the
   *   property in question
   */
  private boolean mFoundExpressionForInvocation;

  public InfEngUtilsImpl(PRThread aThread) {
    super();
    mThread = (PRThreadImpl)aThread;
    mReporter = new DeclarativeReporterImpl(mThread);
  }

  public IDeclarativeReporter getReporter() {
    return mReporter;
  }

  /**
   *
   * @param aThread
   * @param aTopLevelClassName
   * @param aTargetProperty
   * @param aPageContextPath
   * @return
   */
  static String generatePropertyKey(PRThread aThread, String aTopLevelClassName,
                                    String aTargetProperty, String aPageContextPath) {
    // The key is the requestor's encoded ruleset list, then its ruleset locale, then the partial
    // key, all upper-cased. The same class and property therefore resolve separately for
    // requestors with different rule access or locale.
    StringBuffer key = StringBufferFactory.acquire(256);
    key.append(aThread.getRequestor().getEncodedRuleSetList());
    key.append( ( (PRRequestorImpl)aThread.getRequestor()).getAuthorization().
               getRuleSets().getLocale());
    key.append(generatePartialPropertyKey(aTopLevelClassName, aTargetProperty, aPageContextPath));
    String result = StringBufferFactory.exchangeForString(key);
    return StringUtils.toUpperCase(null, result);
  }

  /**
   *
   * @param aTopLevelClassName
   * @param aTargetProperty
   * @param aPageContextPath
   * @return
   */
  static String generatePartialPropertyKey(String aTopLevelClassName, String aTargetProperty,
                                           String aPageContextPath) {
    // Concatenates class, property and context with no separator and upper-cases the result. A
    // null context counts as empty, so ("Work-X", ".Total", null) gives "WORK-X.TOTAL".
    StringBuffer key = StringBufferFactory.acquire(256);
    key.append(aTopLevelClassName).
        append(aTargetProperty).
        append( (aPageContextPath != null) ? aPageContextPath : "");

    String result = StringBufferFactory.exchangeForString(key);
    return StringUtils.toUpperCase(null, result);
  }

  /**
   *
   * @param aTopLevelClassName
   * @param aTargetProperty
   * @param aPageContextPath
   * @return
   */
  public String getExpressionKey(String aTopLevelClassName, String aTargetProperty, String
                                 aPageContextPath) {
    // Both the class and the target property are required; a null for either throws before any
    // lookup.
    if (aTopLevelClassName == null) {
      throw new InvalidParameterException("aTopLevelClassName",
                                          "InfEngUtils",
                                          "getExpressionKey",
                                          "must have a value");
    }

    if (aTargetProperty == null) {
      throw new InvalidParameterException("aTargetProperty",
                                          "InfEngUtils",
                                          "getExpressionKey",
                                          "must have a value");

    }

    // Normalizes to the leading-dot form used in the rule keys, so "Total" becomes ".Total". A
    // non-empty context "Page" becomes ".Page", while a null or empty context stays as given.
    if (! (aTargetProperty.startsWith("."))) {
      aTargetProperty = ("." + aTargetProperty);
    }

    if ( (aPageContextPath != null) && (aPageContextPath.length() > 0)) {
      if (! (aPageContextPath.startsWith("."))) {
        aPageContextPath = ("." + aPageContextPath);
      }
    }

    // The change-based path uses the thread bound to the current Java thread rather than mThread,
    // and returns null when none is bound.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
      PRThreadImpl prtiCurrent = (PRThreadImpl)ThreadContainer.get();
      if (prtiCurrent == null) {
        return null;
      }

      return DescribeUtils.getExpressionKey(prtiCurrent, aTopLevelClassName, aTargetProperty,
                                            aPageContextPath);
    } else {
      // On the legacy path, a null class-to-use for flavor 1 (Declare Expression, per getRuleType)
      // means no expression network applies, so there is nothing to find.
      String classToUse = InferenceEngine.getClassToUse(1,
          aTopLevelClassName, mThread);
      if (classToUse == null) {
        return null;
      }
      // Consults the shared property-to-expression map under the requestor-specific key first, so
      // repeat calls need no database read.
      Map m = InferenceEngine.getPropertyToExpressionMap();
      String propertyKey = generatePropertyKey(mThread, aTopLevelClassName, aTargetProperty,
                                               aPageContextPath);
      String expressionKey = (String)m.get(propertyKey);
      if (expressionKey != null) {
        return expressionKey;
      }

      // On a miss, the Rule-Declare-Expressions instance is opened by its key properties; the
      // context key is an empty string rather than null when no context was given.
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Declare-Expressions");
      keys.putString("pyClassName", aTopLevelClassName);
      keys.putString("pyTargetProperty", aTargetProperty);
      keys.putString("pyPageContext", (aPageContextPath != null) ? aPageContextPath : "");

      try {
        ClipboardPage page = mThread.getDatabase().
            open(keys, false);
        // A missing instance is not cached, so later calls query the database again; only keys
        // that were found are stored in the map.
        if (page == null) {
          return null;
        }
        String instanceKey = page.getString("pzInsKey");
        m.put(propertyKey, instanceKey);

        return instanceKey;
      }
      catch (DatabaseException dbEx) {
        // Database failures are logged and reported as "no key" rather than rethrown.
        oLog.error("getExpressionKey(): Opening " + keys, dbEx);
        return null;
      }
    }

  }

  /**
   * Allow caller to flush the expression cache.
   * @param aCaller
   * @param aTopLevelClassName
   */
  public static void clearExpressionCache(PublicAPI aCaller, String aTopLevelClassName) {
    // Only an activity whose class name starts with "RULE-OBJ-ACTIVITY CODE-" may flush; any other
    // caller is logged and rejected with InvalidParameterException. The caller must also be an
    // Executable, or the cast throws.
    if (! ( ( (Executable)aCaller).getActivityClassName().
           startsWith("RULE-OBJ-ACTIVITY CODE-"))) {
      oLog.error("Activity class for enableUpdateRuleSet must be Code-Security");
      throw new InvalidParameterException("aCaller", "InfEngUtils", "clearCache",
                                          "must be called by a Code- activity");
    }
    // A null or empty class name passes the check but clears nothing; otherwise the flavor 1
    // dependency network for that class is dropped.
    if ( (aTopLevelClassName != null) && (aTopLevelClassName.length() > 0)) {
      InferenceEngine.clearDependencyNetwork(1, aTopLevelClassName,
                                             aCaller.getThread());
    }
  }

  /**
   * Writes every cached network as comma-separated rows under a header built from the key order of
   * the first row's map. Values are printed as they are, without quoting.
   */
  public static void dumpNetworks(PrintWriter aWriter) {
    List l = new ArrayList();

    // Flavors are gathered in the order 1, 2, 5, 4, 3 (expression, constraint, trigger, OnChange,
    // index, per getRuleType), which is also the row order of the output.
    l.addAll(InferenceEngine.dumpNetwork(1));
    l.addAll(InferenceEngine.dumpNetwork(2));
    l.addAll(InferenceEngine.dumpNetwork(5));
    l.addAll(InferenceEngine.dumpNetwork(4));
    l.addAll(InferenceEngine.dumpNetwork(3));

    // With no networks at all, a placeholder row of empty values is added so the header still
    // appears. Its TreeMap yields the header in sorted key order, followed by a data line of seven
    // commas and nothing else.
    if (l.size() == 0) {
      Map headerInfo = new TreeMap();
      headerInfo.put("accessCount", "");
      headerInfo.put("objClass", "");
      headerInfo.put("rsList", "");
      headerInfo.put("topLevelClassName", "");
      headerInfo.put("className", "");
      headerInfo.put("instanceKey", "");
      headerInfo.put("inputs", "");
      headerInfo.put("outputs", "");
      l.add(headerInfo);
    }

    Iterator i = l.iterator();
    boolean haveHeader = false;

    while (i.hasNext()) {
      Map sm = (Map)i.next();

      // The header is printed once, from the first map. Each later row prints its own map's values
      // in that map's key order, so a row lines up with the header only when it iterates its keys
      // the same way.
      if (! haveHeader) {
        Iterator ki = sm.keySet().iterator();

        while (ki.hasNext()) {
          String key = (String)ki.next();
          aWriter.print(key);
          if (ki.hasNext()) {
            aWriter.print(",");
          }
          else {
            aWriter.println();
          }
        }
        haveHeader = true;
      }

      Iterator ki = sm.keySet().iterator();
      while (ki.hasNext()) {
        String key = (String)ki.next();
        aWriter.print( (String)sm.get(key));
        if (ki.hasNext()) {
          aWriter.print(",");
        }
        else {
          aWriter.println();
        }
      }
    }
  }

  /**
   * Lists the flavor 1 properties the top-level class should track; the work is done in
   * getPropertiesForExpressions.
   */
  public void getTrackablePropertiesForExpressions(ClipboardPage aResultPage, String
                                                   aTopLevelClassName) {
    getPropertiesForExpressions(aResultPage, aTopLevelClassName, true);
  }

  /**
   * Lists the flavor 1 properties that are targets of expressions for the top-level class.
   */
  public void getTargetPropertiesForExpressions(ClipboardPage aResultPage, String
                                                aTopLevelClassName) {
    getPropertiesForExpressions(aResultPage, aTopLevelClassName, false);
  }

  /**
   * Finds properties at the edge of the network in the chosen direction. Forward keeps properties
   * that no rule computes, backward keeps properties that no rule uses. The results are grouped
   * into one Rule-Obj-Class page per class on the result list.
   */
  public void getTerminalExpressionProperties(ClipboardPage aResultPage, String aClassName, boolean
                                              aIsForward, boolean aNoAncestors) {

    if (aResultPage == null) {
      throw new InvalidParameterException("aResultPage", "InfEngUtils",
                                          "getTerminalExpressionProperties", "cannot be null");
    }

    // The result page is reset to an empty list before any other check, so no stale results remain
    // even when processing is disabled.
    aResultPage.replace(mThread.createPage("Code-Pega-List", ""));

    if (InferenceEngine.isActive(mThread) == false) {
      if (oLog.isInfoEnabled()) {
        oLog.info("getTerminalExpressionProperties(): Declarative processing disabled " +
                  "for requestor " + mThread.getRequestor().getDiagID());
      }
      aResultPage.addMessage("InvalidParameter\t" +
                             "Unable to check networks; declarative processing disabled on server" +
                             "\t" + aClassName + "\t" + "getTerminalExpressionProperties()");
      return;
    }

    Set messageSet = new HashSet();
    Map networkMap = null;

    // Both branches return a map from top-level class name to a network context.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
      networkMap = DescribeUtils.getExpressionNetworksByClass(aClassName, mThread);
    } else {
      networkMap = InferenceEngine.getNetworksByClass(aClassName, mThread);
    }

    ListMap classGroupMap = new ListMap();
    Set propertyKeys = new HashSet();
    for (Iterator networkKeyIter = networkMap.keySet().iterator(); networkKeyIter.hasNext(); ) {
      String topLevelClass = (String)networkKeyIter.next();

      INetworkContext dn = (INetworkContext)networkMap.get(topLevelClass);
      Map varMap = dn.getVariableDesignations();
      if (varMap == null) {
        continue;
      }

      for (Iterator varIter = varMap.keySet().iterator(); varIter.hasNext(); ) {
        String key = (String)varIter.next();
        IVariableDesignation vd = (IVariableDesignation)varMap.get(key);

        ListOfObject rulesList = null;
        if (aIsForward) {
          rulesList = vd.getRulesThatCompute();
        } else {
          rulesList = vd.getRulesThatUse();
        }

        // Having any rule on the chosen side means the property is not terminal.
        if (rulesList.size() > 0) {
          continue;
        }

        String propKey = vd.getPropertyKey();
        if (propKey == null) {
          continue;
        }

        ClipboardPage propPage = mThread.createPage("Rule-Obj-Property", "");
        propPage.putString("pyPropertyName", vd.getPropertyName());
        propPage.putString("pzInsKey", propKey);

        if (vd.getPropertyKey() == null) {
          propPage.addMessage("UnknownProperty\t" + vd.getClassName() + "." + vd.getPropertyName());
        } else {
          // Label and defining class come from the property definition when the dictionary has
          // one; otherwise the designation's own class is used.
          ClipboardPage ropPage = DictionaryImpl.getPropertyDefinition(propKey);
          if (ropPage != null) {
            propPage.putString("pyClassName", ropPage.getString("pyClassName"));
            propPage.putString("pyLabel", ropPage.getString("pyLabel"));
          } else {
            propPage.putString("pyClassName", vd.getClassName());
          }
        }

        // Deduplication by property key happens after the page is built, so a key seen in an
        // earlier network keeps its first page and class.
        if (propertyKeys.contains(vd.getPropertyKey()) == true) {
          continue;
        }

        propertyKeys.add(vd.getPropertyKey());

        // Pages are bucketed by the designation's class, not by the class written on the page; the
        // two differ when the property definition supplied another class.
        classGroupMap.putIntoBucket(vd.getClassName(), propKey, propPage);

      }

    }

    // One class page is made per bucket, and its pyPropertiesList receives the bucket's property
    // pages in bucket order.
    for (Iterator classKeyIter = classGroupMap.keySet().iterator(); classKeyIter.hasNext(); ) {
      String className = (String)classKeyIter.next();
      ClipboardPage classPage = mThread.createPage("Rule-Obj-Class", "");
      classPage.putString("pyClassName", className);
      ClipboardProperty propertiesListProp = classPage.getProperty("pyPropertiesList");

      List propertiesList = classGroupMap.getBucket(className);
      for (Iterator propertyIter = propertiesList.iterator(); propertyIter.hasNext(); ) {
        propertiesListProp.add(propertyIter.next());
      }

      ClipboardProperty results = aResultPage.getProperty("pxResults");
      results.add(classPage);
    }

    ClipboardProperty results = aResultPage.getProperty("pxResults");
    // The count is the number of class pages, not the number of properties.
    aResultPage.getProperty("pxResultCount").setValue(results.size());

    for (Iterator messageIter = messageSet.iterator(); messageIter.hasNext(); ) {
      String message = (String)messageIter.next();
      aResultPage.addMessage(message);
    }
  }

  /**
   *
   * @param aTopLevelClassName
   * @param aPropertyClass
   * @param aPropertyName
   * @return
   */
  public ClipboardPage getTrackingInfoForTargetProperty(String aTopLevelClassName,
                                                        String aPropertyClass,
                                                        String aPropertyName) {
    // A null or empty top-level class throws before either implementation is consulted.
    if ( (aTopLevelClassName == null) || (aTopLevelClassName.length() == 0)) {
      throw new InvalidParameterException("aTopLevelClassName", "InfEngUtils",
                                          "getTrackableProperties", "class name cannot be null");
    }

    if (DeclarativeCommon.runChangeBasedImplementation()) {
      return DescribeUtils.
          getTrackingInfoForTargetProperty(mThread, aTopLevelClassName,
                                           aPropertyClass, aPropertyName);
    }

    // The legacy path returns null for a class with no declarative entry, a class that is
    // undefined in the dictionary, or a class that is not top level.
    DeclarativeClass declClass = DeclarativeCache.getDeclarativeClass(aTopLevelClassName);
    if (declClass == null) {
      return null;
    }

    ClassInfo topLevelClassInfo = mThread.getDictionary().getClassInfo(aTopLevelClassName);
    if ( (topLevelClassInfo == null) || topLevelClassInfo.isUndefined()) {
      return null;
    }

    if (declClass.isTopLevelClass()) {
      Collection vdColl = declClass.getVariableDescriptionsForProperty(aPropertyName);
      if (vdColl == null) {
        return null;
      }

      // The pooled array is released in the finally block, including on the returns from inside
      // the loop.
      Object[] vdArray = ObjectArrayFactory.acquire(vdColl.size());
      try {
        vdColl.toArray(vdArray);

        for (int vdIdx = 0; vdIdx < vdArray.length; vdIdx++) {
          VariableDescription vd = (VariableDescription)vdArray[vdIdx];

          if (vd == null) {
            continue;
          }
          // Only flavor 1 (expression) designations that are targets qualify.
          if (vd.getFlavor() != 1) {
            continue;
          }
          if (vd.isTarget() == false) {
            continue;
          }

          String vdNetworkClassName = vd.getNetworkClassName();
          ClassInfo vdNetworkClassInfo = mThread.getDictionary().getClassInfo(vdNetworkClassName);

          // The designation's network must be built for the requested class itself or for one of
          // its ancestors.
          if ( (vdNetworkClassName.equals(aTopLevelClassName) ||
                vdNetworkClassInfo.isAncestorOf(aTopLevelClassName)) == false) {
            continue;
          }

          boolean use = true;

          // With a property class filter, the designation's class must equal that class or be its
          // ancestor. When the dictionary does not know the designation's class, the filter is not
          // applied and use stays true.
          if (aPropertyClass != null) {
            String vdClassName = vd.getClassName();
            ClassInfo vdClassInfo = mThread.getDictionary().getClassInfo(vdClassName);
            if (vdClassInfo != null) {
              if ( (vdClassName.equals(aPropertyClass) ||
                    vdClassInfo.isAncestorOf(aPropertyClass)) == false) {
                use = false;
              } else {
                use = true;
              }
            }
          }

          if (use == false) {
            continue;
          }

          ClipboardPage propPage = mThread.createPage(
              "Code-Pega-DeclarativeNetworkNode-Property", "");
          propPage.putString("pyClassName", vd.getClassName());
          propPage.putString("pyPropertyName", vd.getPropertyName());
          propPage.putString("pxNodeName", vd.getPropertyPath());
          propPage.putString("pyLabel", vd.getPropertyLabel());
          propPage.putString("pxRuleKey", vd.getPropertyKey());

          // A designation with a blank path is skipped even though its page was already filled.
          if (vd.getPropertyPath().length() == 0) {
            continue;
          }

          try {
            // The first qualifying designation ends the search. An unknown property returns a page
            // carrying a message; otherwise the property instance's label replaces the
            // designation's label when the instance can be opened.
            if (vd.getPropertyKey() == null) {
              propPage.addMessage("UnknownProperty\t" + vd.getClassName() + "." +
                                  vd.getPropertyName());
              return propPage;
            } else {
              ClipboardPage ropPage = mThread.getDatabase().
                  open(vd.getPropertyKey(), false);

              if (ropPage != null) {
                propPage.putString("pyLabel", ropPage.getString("pyLabel"));
              }
            }
          }
          catch (DatabaseException de) {
          }

          // A database failure is ignored, and the page keeps the designation's own label.
          return propPage;

        }
      }
      finally {
        ObjectArrayFactory.release(vdArray);
      }
    }

    return null;
  }

  /**
   *
   * @param aTracePage
   * @param aClassName
   * @param aPropertyName
   * @param aForward
   */
  public void describeDeclarativeNetworks(ClipboardPage aTracePage, String aClassName, String
                                          aPropertyName, boolean aForward) {
    // The public entry starts with a fresh message set, which collects loop messages during the
    // walk.
    describeDeclarativeNetworks(new HashSet(), aTracePage, aClassName, aPropertyName, aForward);
  }

  /**
   *
   * @param aMessageSet
   * @param aTracePage
   * @param aClassName
   * @param aPropertyName
   * @param aForward
   */
  private void describeDeclarativeNetworks(Set aMessageSet, ClipboardPage aTracePage, String
                                           aClassName, String aPropertyName, boolean aForward) {

    if (aTracePage == null) {
      throw new InvalidParameterException("aTracePage", "InfEngUtils",
                                          "describeDeclarativeNetworks", "cannot be null");
    }

    // Java page object generation is turned off while the trace pages are built and restored in
    // the finally block, whichever path the method leaves by.
    PRThreadImpl thread = mThread;
    boolean oldJavaPage = thread.getJavaPageObjectGenerationEnabled();

    thread.setJavaPageObjectGenerationEnabled(false);

    try {

      // Replaces the trace page with a fresh network page, so earlier trace contents are
      // discarded.
      aTracePage.replace(mThread.createPage("Code-Pega-DeclarativeNetwork",
                                            ""));

      if (InferenceEngine.isActive(mThread) == false) {
        if (oLog.isInfoEnabled()) {
          oLog.info("describeDeclarativeNetwork(): Declarative processing disabled " +
                    "for requestor " + mThread.getRequestor().getDiagID());
        }
        aTracePage
            .addMessage(
                "InvalidParameter\t"
                + "Unable to trace; declarative processing disabled on server"
                + "\t" + aClassName + "." + aPropertyName + "\t"
                + "describeDeclarativeNetwork()");
        return;
      }

      if (DeclarativeCommon.runChangeBasedImplementation()) {
        DescribeUtils.describeDeclarativeNetworks(mThread, aMessageSet, aTracePage, aClassName,
                                                  aPropertyName, aForward);
        return;
      }

      // Maps each class that holds the property to its network; several classes can share one
      // network.
      Map resultMap =
          InferenceEngine.findPropertyInExpressionNetworks(aClassName, aPropertyName, mThread);

      Map networkDescriptions = new HashMap();
      String[] classNames = (String[])resultMap.keySet().toArray(new String[1]);

      if (resultMap.size() > 0) {

        // Groups classes by network key, so each distinct network is described once together with
        // all of its classes.
        for (int classNameIdx = 0; classNameIdx < classNames.length; classNameIdx++) {
          String className = classNames[classNameIdx];

          DependencyNetwork dn = (DependencyNetwork)resultMap.get(className);

          NetworkDescription existingDescription = (NetworkDescription)networkDescriptions.
              get(dn.getKey());

          if (existingDescription != null) {
            existingDescription.mClasses.add(className);
          } else {
            existingDescription = new NetworkDescription();
            existingDescription.mClasses.add(className);
            existingDescription.mNetwork = dn;
            networkDescriptions.put(dn.getKey(), (Object)existingDescription);
          }
        }
      }

      aTracePage.putString("pyClassName", aClassName);
      aTracePage.putString("pxCreateDateTime", mThread.getDateTimeUtils().getCurrentTimeStamp());
      aTracePage.putString("pxDirection", (aForward) ? "forward" : "backward");

      ClipboardProperty pxStartNode = aTracePage.getProperty("pxStartNodes");
      Map existingSignatures = new HashMap();

      for (Iterator i = networkDescriptions.values().iterator(); i.hasNext(); ) {
        NetworkDescription nd = (NetworkDescription)i.next();

        // The start designation is looked up by class and property in the requested direction; a
        // network that lacks it contributes nothing.
        IVariableDesignation vd = nd.mNetwork.getVariableDesignationByKeys(mThread, aClassName,
            aPropertyName, !aForward);
        if (vd == null) {
          continue;
        }

        ClipboardPage startNode = null;
        List networkSignature = new ArrayList();

        // Builds the whole node tree from the start variable and records in networkSignature every
        // rule and property key visited.
        startNode = createVariableNode(aMessageSet, new ArrayList(), networkSignature,
                                       new VariableDesignationWrapper(vd, null), aForward);

        boolean match = false;

        // Two networks whose trees visit the same set of keys (each list contains the other) are
        // shown as one start node. The later network's classes are added to the earlier node's
        // pyRefClasses instead.
        Iterator sigIter = existingSignatures.keySet().iterator();
        while (sigIter.hasNext()) {
          List pending = (List)sigIter.next();

          if ( (networkSignature.containsAll(pending)) &&
              (pending.containsAll(networkSignature))) {
            match = true;

            ClipboardPage matchedPage = pxStartNode.getPageValue( ( (Integer)
                existingSignatures.get(pending)).intValue());

            ClipboardProperty pyRefClasses = matchedPage.getProperty("pyRefClasses");

            Iterator actualClassNameIter = nd.mClasses.iterator();
            while (actualClassNameIter.hasNext()) {
              pyRefClasses.add( (Object)actualClassNameIter.next());
            }
            break;
          }

        }

        if (match == false) {
          ClipboardProperty pyRefClasses = startNode.getProperty("pyRefClasses");

          Iterator actualClassNameIter = nd.mClasses.iterator();
          while (actualClassNameIter.hasNext()) {
            pyRefClasses.add( (Object)actualClassNameIter.next());
          }

          // Records the 1-based clipboard index the new node will take. With three nodes already
          // present, 4 is stored, the add then makes the node element 4, and getPageValue reads it
          // back by that index.
          existingSignatures.put(networkSignature, IntegerPool.get(pxStartNode.size() + 1));
          pxStartNode.add(startNode);
        }

      }

      // Go through each entry in 'pxStartNode' and expand its 'pyRefClasses' property
      //   to include the accessible descendant classes of each entry.
      //  The resulting set is then re-added to the property without duplicates.
      Iterator pxStartIter = pxStartNode.iterator();
      while (pxStartIter.hasNext()) {
        ClipboardPage startNode = ((ClipboardProperty)
                                   pxStartIter.next()).getPageValue();

        ClipboardProperty pyRefClasses = startNode.getProperty("pyRefClasses");
        Set refClassesSet = new HashSet();
        // Dig out all name values in the property and place them into the set
        for (int idx=1; idx<=pyRefClasses.size(); idx++) {
           // Clipboard list indices run from 1 to size, hence the bounds of this loop.
           refClassesSet.add(pyRefClasses.getStringValue(idx));
        }

        String pyClassName = startNode.getString("pyClassName");
        if (pyClassName.length() == 0) {
          continue;   // safety net
        }

        // A start node whose class has no class definition keeps its pyRefClasses unchanged.
        ClassDefinition topCd = mThread.getDatabase().getClassDef(pyClassName);
        if (topCd == null)
          continue;

        // Add the descendant classes of the current class to the set of names
        java.util.Iterator descIter = topCd.getDescendantIter();
        while (descIter.hasNext()) {
          ClassDefinition cd = (ClassDefinition)descIter.next();
          if (cd != null) {
            String ruleSetName = cd.getRuleSetName();
            // A descendant is added only when its ruleset appears, in any version, in the
            // requestor's ruleset list.
            if (((PRRequestorImpl) mThread.getRequestor()).getRulesetList().indexOfAnyVersion(ruleSetName) < 0) {
              // Don't return to the browser rules that the user can't access
              if (oLog.isDebugEnabled()) {
                  oLog.debug("describeDeclarativeNetworks(): User cannot access ruleset " + ruleSetName +
                      "; skipping inclusion in network display.");
              }
              continue;
            }

            refClassesSet.add(cd.getName());
          }
        }

        // Replace the contents of the pyRefClasses property with the new set
        pyRefClasses.clearValue();
        // The set removes duplicates but has no order, so the rewritten pyRefClasses can come out
        // in a different order than before.
        Iterator refClassesIter = refClassesSet.iterator();
        while (refClassesIter.hasNext()) {
           String refClass = (String)refClassesIter.next();
           pyRefClasses.add(refClass);
        }
      }

      // When no network contains the property, a single bare node for it is added so the trace
      // still has a start node. Its rule key and label are filled in only if the dictionary knows
      // the property.
      if (pxStartNode.size() == 0) {
        ClipboardPage varPage = mThread.createPage(
            "Code-Pega-DeclarativeNetworkNode-Property", "");
        varPage.putString("pyClassName", aClassName);
        varPage.putString("pyPropertyName", aPropertyName);
        varPage.putString("pxNodeName",
                          (aPropertyName.startsWith(".")) ? aPropertyName : new StringBuffer().append(
            ".").append(aPropertyName).toString());
        varPage.getProperty(".pyRefClasses(1)");

        String insKey = ( (DictionaryImpl)mThread.getDictionary()).getInstanceKey(aClassName,
            aPropertyName);

        if (insKey.length() > 0) {
          varPage.putString("pxRuleKey", insKey);
          varPage.putString("pyLabel",
                            ( (DictionaryImpl)mThread.getDictionary()).getLabel(aClassName,
              aPropertyName));
        }

        pxStartNode.add(varPage);
      }
    }
    finally {
      thread.setJavaPageObjectGenerationEnabled(oldJavaPage);
    }
  }

  /**
   * Shared body of the trackable and target listings. The result page is replaced before the class
   * name is checked, so an invalid name still leaves an empty list page behind when it throws.
   */
  private void getPropertiesForExpressions(ClipboardPage aResultPage, String aTopLevelClassName,
                                           boolean aTrackable) {

    if (aResultPage == null) {
      throw new InvalidParameterException("aResultPage", "InfEngUtils",
                                          "getTrackableProperties", "page cannot be null");
    }

    aResultPage.replace(mThread.createPage("Code-Pega-List", ""));

    if ( (aTopLevelClassName == null) || (aTopLevelClassName.length() == 0)) {
      throw new InvalidParameterException("aTopLevelClassName", "InfEngUtils",
                                          "getTrackableProperties", "class name cannot be null");
    }

    if (DeclarativeCommon.runChangeBasedImplementation()) {
      DescribeUtils.getPropertiesForExpressions(mThread, aResultPage, aTopLevelClassName,
                                                aTrackable);
      return;
    }

    // Unknown or undefined classes are reported as a message on the result page rather than
    // thrown.
    DeclarativeClass declClass = DeclarativeCache.getDeclarativeClass(aTopLevelClassName);
    if (declClass == null) {
      aResultPage.addMessage("UnknownClass\t" + aTopLevelClassName);
      return;
    }

    ClassInfo topLevelClassInfo = mThread.getDictionary().getClassInfo(aTopLevelClassName);
    if ( (topLevelClassInfo == null) || topLevelClassInfo.isUndefined()) {
      aResultPage.addMessage("UnknownClass\t" + aTopLevelClassName);
      return;
    }

    if (declClass.isTopLevelClass()) {
      Set uniqueVariables = new HashSet();

      Collection topColl = declClass.getVariableDescriptions();

      for (Iterator topIter = topColl.iterator(); topIter.hasNext(); ) {

        // Each element of the collection is a map entry whose value is a group of descriptions.
        Map.Entry mapEntry = (Map.Entry)topIter.next();

        Collection groupColl = (Collection)mapEntry.getValue();

        for (Iterator groupIter = groupColl.iterator(); groupIter.hasNext(); ) {
          VariableDescription vd = (VariableDescription)groupIter.next();

          if (vd.getFlavor() != 1) {
            continue;
          }

          String vdNetworkClassName = vd.getNetworkClassName();
          ClassInfo vdNetworkClassInfo = mThread.getDictionary().getClassInfo(vdNetworkClassName);

          // Unlike getTrackingInfoForTargetProperty, this compares the network class to the
          // requested class ignoring case.
          if ( (vdNetworkClassName.equalsIgnoreCase(aTopLevelClassName) ||
                vdNetworkClassInfo.isAncestorOf(aTopLevelClassName)) == false) {
            continue;
          }

          // aTrackable selects shouldBeTrackable, otherwise isTarget is used. The set drops a
          // description reached through more than one group.
          if (aTrackable == true) {
            if (vd.shouldBeTrackable()) {
              uniqueVariables.add(vd);
            }
          } else {
            if (vd.isTarget()) {
              uniqueVariables.add(vd);
            }
          }

        }
      }

      for (Iterator uniqueIter = uniqueVariables.iterator(); uniqueIter.hasNext(); ) {
        VariableDescription vd = (VariableDescription)uniqueIter.next();

        ClipboardPage propPage = mThread.createPage(
            "Code-Pega-DeclarativeNetworkNode-Property", "");
        propPage.putString("pyClassName", vd.getClassName());
        propPage.putString("pyPropertyName", vd.getPropertyName());
        propPage.putString("pxNodeName", vd.getPropertyPath());
        propPage.putString("pyLabel", vd.getPropertyLabel());
        propPage.putString("pxRuleKey", vd.getPropertyKey());

        // Blank paths are skipped before the add, so they are not counted.
        if (vd.getPropertyPath().length() == 0) {
          continue;
        }

        try {
          if (vd.getPropertyKey() == null) {
            propPage.addMessage("UnknownProperty\t" + vd.getClassName() + "." +
                                vd.getPropertyName());
          } else {
            ClipboardPage ropPage = mThread.getDatabase().
                open(vd.getPropertyKey(), false);

            if (ropPage != null) {
              propPage.putString("pyLabel", ropPage.getString("pyLabel"));
            }
          }
        }
        catch (DatabaseException de) {
        }

        aResultPage.getProperty("pxResults").add(propPage);
        ClipboardProperty count = aResultPage.getProperty("pxResultCount");
        // The count is incremented for each added page, so it equals the number of pages in
        // pxResults.
        count.setValue( (count.toInteger()) + 1);

      }
    } else {
      // A class that is not top level gets a zero count and an InvalidClassForTopLevel message.
      ClipboardProperty count = aResultPage.getProperty("pxResultCount");
      count.setValue(0);
      aResultPage.addMessage("InvalidClassForTopLevel\t" + aTopLevelClassName);
    }
  }

  /**
   *
   * @param aTargetPropRuleClass
   * @param aExpressionContextClass
   * @param aFullExpression
   *
   * @return
   */
  public String checkTarget(String aTargetPropRuleClass, String aExpressionContextClass, String
                            aFullExpression) {

    // Returns null immediately for such an expression, so only references that end in a plain
    // property reach the search below.
    if (aFullExpression.charAt(aFullExpression.length() - 1) == ')') {
      return null; // Only non-collection expressions.
    }

    // Normalization drops everything between each '(' and the next ')' while keeping both
    // parentheses. For "A.B(3).C" it copies "A.B(", jumps to the ')' at index 5, then appends
    // ").C", giving "A.B().C".
    int nStartIndex = 0;
    int nLastPos = 0;
    StringBuffer sbNormalizedReference =
        StringBufferFactory.acquire(aFullExpression.length());
    // Both buffers are sized to the expression length, which bounds every slice copied into them.
    char[] cXferBuffer = CharArrayFactory.acquire(aFullExpression.length());

    while ( (nStartIndex = aFullExpression.indexOf('(', nLastPos)) != -1) {

      aFullExpression.getChars(nLastPos, nStartIndex + 1, cXferBuffer, 0);
      sbNormalizedReference.append(cXferBuffer, 0, nStartIndex + 1 - nLastPos);
      nLastPos = aFullExpression.indexOf(')', nStartIndex + 1);

    }

    aFullExpression.getChars(nLastPos, aFullExpression.length(),
                             cXferBuffer, 0);
// append remainder (notice zero base offset for the character buffer itself)
    sbNormalizedReference.append(cXferBuffer, 0,
                                 aFullExpression.length() - nLastPos);

    CharArrayFactory.release(cXferBuffer);

    String sNormalizedExpression = StringBufferFactory.exchangeForString(sbNormalizedReference);

    // The change-based path matches on the original expression, not the normalized one.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
      return DescribeUtils.
          getMatchingTargetInsKey(mThread, aExpressionContextClass, aFullExpression);
    }

    // '\056' is the octal escape for '.', so the target property is the text after the last dot,
    // "C" in the example above. With no dot, lastIndexOf returns -1 and the whole string is used.
    int nLastPeriodIndex = sNormalizedExpression.lastIndexOf('\056');
    String sTargetProperty = sNormalizedExpression.substring(nLastPeriodIndex + 1);

    Map mapResults = InferenceEngine.
        findPropertyInExpressionNetworks(aTargetPropRuleClass, sTargetProperty, mThread);

    if ( (mapResults == null) || (mapResults.size() == 0)) {
      return null;
    }

    DependencyNetwork[] dnArray = (DependencyNetwork[])mapResults.values().toArray(new
        DependencyNetwork[1]);

    // Only networks built for the context class or one of its ancestors are considered.
    for (int nNetworkIndex = 0; nNetworkIndex < dnArray.length; nNetworkIndex++) {
      DependencyNetwork dn = dnArray[nNetworkIndex];
      String sNetworkClass = dn.getTopLevelClass();
      ClassInfo ciNetworkClass = mThread.getDictionary().getClassInfo(sNetworkClass);

      if ( (!dn.getTopLevelClass().equals(aExpressionContextClass)) &&
          ( (ciNetworkClass.isAncestorOf(aExpressionContextClass) == false))) {
        continue;
      }

      VariableDesignationImpl vd = dn.getVariableDesignationByKeys(mThread, aTargetPropRuleClass,
          sTargetProperty);
      // Designations with evaluation mode 'c' are skipped, as are properties the network does not
      // hold.
      if ( (vd == null) || vd.getEvaluationMode() == 'c') {
        continue;
      }

      // Only the first computing rule is compared: its page context plus target must equal the
      // normalized expression, and its key is then the result.
      ListOfObject rulesThatCompute = vd.getRulesThatCompute();
      if (rulesThatCompute.size() > 0) {
        ChainingRuleDesignation crd = (ChainingRuleDesignation)
            rulesThatCompute.valueTable[0];
        String desigTarget = StringUtils.concat(0, crd.getPageContext(),
                                                crd.getTargetProperty());
        if (desigTarget.equals(sNormalizedExpression) == false) {
          continue;
        }

        return crd.getRuleKey();
      }

    }

    return null;
  }

  /**
   *
   * @param aInstancePage
   * @param aRuleClass
   * @param aClassName
   * @param aPropertyPath
   * @return
   */
  public String isTarget(ClipboardPage aInstancePage, String aRuleClass, String aClassName,
                         String aPropertyPath) {

    // Change-based mode delegates to checkTarget, passing the rule class as the target's property
    // class, aClassName as the expression context and the path as the expression.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
      return checkTarget(aRuleClass, aClassName, aPropertyPath);
    }

    if (gUseNewTargetSearch) {
      // Query data base for rules with the name matching the property.

      String propertyClass = aClassName;

      String propertyName = aPropertyPath;
      // Walks a dotted path one segment at a time. When a segment is a page, page list or page
      // group, the next segment is looked up on its embedded page class. The last segment is the
      // name that gets searched for.
      if (propertyName.indexOf(".") >= 0) {
        StringTokenizer st = new StringTokenizer(propertyName, ".");
        while (st.hasMoreTokens()) {
          propertyName = st.nextToken();
          ClassInfo ci = mThread.getDictionary().getClassInfo(propertyClass);

          if (ci != null) {
            ImmutablePropertyInfo pi = ( (ClassInfoImpl)ci).getImmutablePropertyInfo(propertyName,
                true);
            if ( (pi != null) &&
                (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())) {
              propertyClass = pi.getEmbeddedPageClass();
            }
          }
        }
      }

      try {
        BasicListSpecification spec = new BasicListSpecification("Rule-Declare-Expressions",
            null, false, false, mThread.getDatabase());

        // Matches any Rule-Declare-Expressions instance whose name contains the property name, so
        // results can include other properties and are filtered below.
        spec.addCondition("pxInsName", ListCondition.Operator.oLike,
                          StringUtils.concat(0, "%", propertyName, "%"));

        ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
        try {
          ( (PegaDatabase)mThread.getDatabase()).list(spec, packager);
          ResultPageIterator results = packager.getResultIter();
          long numResults = 0;

          while (results.hasNext()) {
            ++numResults;

            ClipboardPage result = (ClipboardPage)results.next();

            // Check that the result is not for the same instance.
            String fullHandle = result.getString("pzInsKey");
            // The instance being checked is not reported as its own match.
            if ( (aInstancePage != null) &&
                fullHandle.equals(mThread.getDatabase().getHandle(aInstancePage))) {
              continue;
            }

            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Declare-Expressions");

            keys.putString("pyClassName", result.getString("pyClassName"));
            keys.putString("pyRuleSet", result.getString("pyRuleSet"));
            keys.putString("pyRuleSetVersion", result.getString("pyRuleSetVersion"));
            // pxInsId holds the target property and, after a '!', an optional page context; these
            // rebuild the key fields compared below.
            StringTokenizer st = new StringTokenizer(result.getString("pxInsId"),
                String.valueOf('!'));
            keys.putString("pyTargetProperty", st.nextToken());

            if (st.hasMoreTokens()) {
              keys.putString("pyPageContext", st.nextToken());
            }

            if (keys != null) {
              String desigTarget = StringUtils.concat(0,
                  keys.getString("pyPageContext"),
                  keys.getString("pyTargetProperty"));

              // With an instance page, a candidate must be for the same class, ruleset and ruleset
              // version, and its context plus target must equal the upper-cased path. The first
              // such candidate's handle is returned.
              if (aInstancePage != null) {
                String crdClassName = keys.getString("pyClassName");
                String instanceClassName = aInstancePage.getString("pyClassName");
                if (instanceClassName.equals(crdClassName) == false) {
                  continue;
                }

                if (! (rulesetsMatch(aInstancePage, keys))) {
                  continue;
                }

                if (! (desigTarget.equals(StringUtils.toUpperCase(null, aPropertyPath)))) {
                  continue;
                }

                return fullHandle;
              }

              // Without an instance page, the context plus target must equal the path exactly as
              // given, including case.
              if (desigTarget.equals(aPropertyPath)) {
                return fullHandle;
              }

            }

          }

          return null;
        }
        finally {
          // The packager is closed whether the loop returns or throws.
          packager.close();
        }
      }
      catch (DatabaseException de) {
        // Database failures are logged, and the search then reports no target.
        oLog.error("Exception checking for duplicate targets: " + aClassName +
                   aPropertyPath, de);
      }

      return null;
    }

    // On the legacy network path, the property's networks are filtered to those built for the rule
    // class or one of its ancestors.
    Map resultMap =
        InferenceEngine.findPropertyInExpressionNetworks(aClassName, aPropertyPath, mThread);

    if (resultMap.size() == 0) {
      return null;
    }

    DependencyNetwork[] dnArray = (DependencyNetwork[])resultMap.
        values().toArray(new DependencyNetwork[1]);

    for (int dnIdx = 0; dnIdx < dnArray.length; dnIdx++) {
      DependencyNetwork dn = dnArray[dnIdx];
      String dnClass = dn.getTopLevelClass();
      ClassInfo dnCi = mThread.getDictionary().getClassInfo(dnClass);

      if ( (dn.getTopLevelClass().equals(aRuleClass) == false) &&
          (dnCi.isAncestorOf(aRuleClass) == false)) {
        continue;
      }

      IVariableDesignation vd = dn.getVariableDesignationByKeys(mThread, aClassName,
          aPropertyPath);

      if (vd == null) {
        continue;
      }

      ListOfObject rulesThatCompute = vd.getRulesThatCompute();

      // Only the first computing rule of each matching network is tested.
      if (rulesThatCompute.size() > 0) {
        ChainingRuleDesignation crd = (ChainingRuleDesignation)rulesThatCompute.valueTable[0];
        String desigTarget = new StringBuffer().append(crd.getPageContext()).append(
            crd.getTargetProperty()).toString();

        // With an instance page of the rule's class, the rule is skipped in three cases: the
        // page's pzInsKey equals the handle the database gives the page, the ruleset, version or
        // target differ, or the database throws. A page of another class matches nothing in that
        // network.
        if (aInstancePage != null) {
          String crdClassName = crd.getRuleClassName();
          String instanceClassName = aInstancePage.getString("pyClassName");
          if (instanceClassName.equals(crdClassName)) {
            try {
              String handle = mThread.getDatabase().
                  getHandle(aInstancePage);
              if (aInstancePage.getString("pzInsKey").equals(handle)) {
                continue;
              }

              if (! (rulesetsMatch(aInstancePage, crd.getRuleSet(), crd.getRuleSetVersion()))) {
                continue;
              }

              if (! (desigTarget.equals(aPropertyPath))) {
                continue;
              }

              return crd.getRuleKey();
            }
            catch (DatabaseException de) {
            }
          }
        } else {
          // Without an instance page, the target alone decides.
          if (desigTarget.equals(aPropertyPath)) {
            return crd.getRuleKey();
          }
        }
      }

    }

    return null;
  }

  /**
   *
   * @param aFlavor
   * @return
   */
  public static Map describeCache(int aFlavor) {
    Map displayMap = new HashMap();
    // Works on a copy of the selected flavor's cache map, so later cache changes do not alter the
    // keys being walked.
    Map cache = new HashMap(InferenceEngine.selectMap(aFlavor));
    // On an empty cache, toArray returns the one-slot seed array holding null, so the result maps
    // null to an empty entry map.
    String[] cacheKeyList = (String[])cache.keySet().toArray(new String[1]);

    for (int keyIdx = 0; keyIdx < cacheKeyList.length; keyIdx++) {
      Map displayEntryMap = new HashMap();
      String className = cacheKeyList[keyIdx];
      buildEntries(displayEntryMap, className, cache, false);
      // For trigger rules, also display an entry for the "instance" dependency networks
      //   if in use. It is possible the only network for some class(s) is the "instance"
      //   dependency network, so a simple search of the cache will not suffice here
      if (aFlavor == 5) {
        buildEntries(displayEntryMap, className, InferenceEngine.getTriggerActionNetworkMap(), true);
      }
      displayMap.put(className, displayEntryMap);
    }

    return displayMap;
  }

  /**
   * Adds one display line per cache entry for the class, keyed by the entry's ruleset list; a
   * missing value or the not-initialized marker adds nothing. Lines with the same ruleset list
   * overwrite one another, so a trigger action entry can replace a plain entry.
   */
  private static void buildEntries(Map aDisplayEntryMap, String aClassName, Map aCache, boolean isActionNetwork) {
    Object objContents = aCache.get(aClassName);
    InferenceEngineCacheManager.CacheEntry ce = null;
    MostRecentlyUsedList entryList = null;

    if ( (objContents == null) ||
        (objContents.equals(InferenceEngine.gNetNotInitialized) == true)) {
      entryList = null;
    } else {
      entryList = (MostRecentlyUsedList)objContents;
    }

    if (entryList != null) {

      InferenceEngineCacheManager.CacheEntry[] ceValues =
          new InferenceEngineCacheManager.CacheEntry[entryList.size()];

      entryList.toArray(ceValues);

      for (int i = 0; i < ceValues.length; i++) {
        ce = ceValues[i];

        RulesetList ruleSetList = ce.getRuleSetList();

        // entry key is a String handle value from the NetworkCache object
        BasicDependencyNetwork bdn =
            (BasicDependencyNetwork)NetworkCache.getEntry(ce.mEntryKey);

        String instanceKeys = bdn.toString();
        String outputLine = "";
        if (isActionNetwork) {
          // notate that this is an "instance" level action network
          outputLine = "[Instance Action Network] ";
        }
        // Each line reads "(Built by <requestor id>; Entry ID = <key>) " followed by the network's
        // string form, with an extra prefix for instance action networks.
        outputLine = outputLine + "(Built by " + bdn.getReqId() +
            "; Entry ID = " +
            bdn.getKey() + ") " +
            instanceKeys;

        aDisplayEntryMap.put(ruleSetList, outputLine);
      }
    }
  }

  /**
   * @param aTracePage
   * @param aClassName
   * @param aStartReference
   * @param aForward
   */
  public void describeDeclarativeNetwork(ClipboardPage aTracePage, String aClassName,
                                         String aStartReference,
                                         boolean aForward) {

    // A null trace page is replaced by a new page local to this call. A page that is passed in is
    // overlaid with the fresh network page's contents rather than replaced.
    if (aTracePage == null) {
      aTracePage = mThread.createPage("Code-Pega-DeclarativeNetwork", "");
    } else {
      aTracePage.putAll(mThread.createPage("Code-Pega-DeclarativeNetwork", ""),
                        (byte) 1);
    }

    if (InferenceEngine.isActive(mThread) == false) {
      if (oLog.isInfoEnabled()) {
        oLog.info("describeDeclarativeNetwork(): Declarative processing disabled " +
                  "for requestor " + mThread.getRequestor().getDiagID());
      }
      aTracePage.addMessage("InvalidParameter\t" +
                            "Unable to trace; declarative processing disabled on server" +
                            "\t" + aStartReference + "\t" + "describeDeclarativeNetwork()");
      return;
    }

    if (DeclarativeCommon.runChangeBasedImplementation()) {
      DescribeUtils.describeDeclarativeNetworks_Deprecated(mThread, aTracePage, aClassName,
          aStartReference, aForward);
      return;
    }

    // Flavor 1 rules for the class to use are read first, so the network requested next is present
    // in the cache.
    String classToUse = InferenceEngine.getClassToUse(1, aClassName,
        mThread);

    InferenceEngine.readDeclarativeRules(classToUse, mThread, 1);

    DependencyNetwork dn = (DependencyNetwork)InferenceEngine.
        getDependencyNetwork(1, 1, aClassName, mThread);
    if (dn == null) {
      aTracePage.addMessage("ChainingClassNotFound\t" + aClassName);
      return;
    }

    aTracePage.putString("pyClassName", dn.getTopLevelClass());
    aTracePage.putString("pxCreateDateTime", mThread.getDateTimeUtils().getCurrentTimeStamp());

    IVariableDesignation vd = null;
    // cannot assume a start point is simply a property name...
    vd = dn.getVariableDesignation(aStartReference);
    // The start reference is resolved as a full reference within the network, not only as a
    // property name; an unknown reference ends the trace with a message.
    if (vd == null) {
      aTracePage.addMessage("UnknownProperty\t" + aStartReference);
      return;
    }

    aTracePage.putString("pxDirection", (aForward) ? "forward" : "backward");
    // Builds the tree through the short overload, with a fresh error set and node strand.
    ClipboardPage startNode = createVariableNode(vd, aForward);
    // The tree goes into the single pxStartNode, unlike the pxStartNodes list built by
    // describeDeclarativeNetworks.
    aTracePage.getProperty("pxStartNode").setValue(startNode);
  }

  /**
   * Same as the overload above, but it reads rules and the network for the given ruleset list and
   * has no change-based branch.
   */
  public void describeDeclarativeNetwork(ClipboardPage aTracePage, String aClassName,
                                         String aStartReference,
                                         boolean aForward, RulesetList ruleSetList) {

    if (aTracePage == null) {
      aTracePage = mThread.createPage("Code-Pega-DeclarativeNetwork", "");
    } else {
      aTracePage.putAll(mThread.createPage("Code-Pega-DeclarativeNetwork", ""),
                        (byte) 1);
    }

    if (InferenceEngine.isActive(mThread) == false) {
      if (oLog.isInfoEnabled()) {
        oLog.info("describeDeclarativeNetwork(): Declarative processing disabled " +
                  "for requestor " + mThread.getRequestor().getDiagID());
      }
      aTracePage.addMessage("InvalidParameter\t" +
                            "Unable to trace; declarative processing disabled on server" +
                            "\t" + aStartReference + "\t" + "describeDeclarativeNetwork()");
      return;
    }

    String classToUse = InferenceEngine.getClassToUse(1, aClassName,
        mThread);

    InferenceEngine.readDeclarativeRules(classToUse, mThread, 1,
                                         ruleSetList);

    DependencyNetwork dn = (DependencyNetwork)InferenceEngine.
        getDependencyNetwork(1, 1, aClassName, mThread,
                             ruleSetList);
    if (dn == null) {
      aTracePage.addMessage("ChainingClassNotFound\t" + aClassName);
      return;
    }

    aTracePage.putString("pyClassName", dn.getTopLevelClass());
    aTracePage.putString("pxCreateDateTime", mThread.getDateTimeUtils().getCurrentTimeStamp());

    IVariableDesignation vd = null;
    // cannot assume a start point is simply a property name...
    vd = dn.getVariableDesignation(aStartReference);
    if (vd == null) {
      aTracePage.addMessage("UnknownProperty\t" + aStartReference);
      return;
    }

    aTracePage.putString("pxDirection", (aForward) ? "forward" : "backward");
    ClipboardPage startNode = createVariableNode(vd, aForward);
    aTracePage.getProperty("pxStartNode").setValue(startNode);
  }

  /**
   * Runs the caller's Java generation check and always returns true; the rule page itself is not
   * examined.
   */
  public boolean validateRuleDeclareExpression(ClipboardPage rulePage, PublicAPI stackPtr) {
    PegaAPI pega = (PegaAPI)stackPtr;
    pega.checkJavaGeneration();

    return true;
  }

  /** @param className
   *      Top level class name for which the caller wants to create a dependency network.
   *
   *  @return
   *    Always true.
   **/
  public boolean createDependencyNetworkForClass(String className) {
    // Returns true even when processing is off, so the result never signals a failure.
    if ( (InferenceEngine.isActive(mThread) == false) ||
        (InferenceEngine.isEnabled(mThread) == false)) {
      if (oLog.isInfoEnabled()) {
        oLog.info(
            "createDependencyNetworkForClass(): Declarative processing disabled " +
            "for requestor " + mThread.getRequestor().getDiagID());
      }
      return true;
    }

    // For flavors 1, 2, 4 and 5, rules are read only for a class the cache already has a key for
    // but no built value; classes unknown to the cache are left alone.
    if (InferenceEngine.hasCacheEntryKey(1, className, mThread)) {
      if (InferenceEngine.hasCacheEntryValue(1, className, mThread) == false) {
        InferenceEngine.readDeclarativeRules(className, mThread, 1);
      }
    }
    if (InferenceEngine.hasCacheEntryKey(2, className, mThread)) {
      if (InferenceEngine.hasCacheEntryValue(2, className, mThread) == false) {
        InferenceEngine.readDeclarativeRules(className, mThread, 2);
      }
    }
    if (InferenceEngine.hasCacheEntryKey(4, className, mThread)) {
      if (InferenceEngine.hasCacheEntryValue(4, className, mThread) == false) {
        InferenceEngine.readDeclarativeRules(className, mThread, 4);
      }
    }
    if (InferenceEngine.hasCacheEntryKey(5, className, mThread)) {
      if (InferenceEngine.hasCacheEntryValue(5, className, mThread) == false) {
        InferenceEngine.readDeclarativeRules(className, mThread, 5);
      }
    }

    return true;
  }

  /** @param className
   *      Top level class name for which the caller wants to create an index cache.
   *
   *  @return
   *    Always true.
   **/
  public boolean createIndexCacheForClass(String className) {
    if ( (InferenceEngine.isActive(mThread) == false) ||
        (InferenceEngine.isEnabled(mThread) == false)) {
      if (oLog.isInfoEnabled()) {
        oLog.info(
            "createIndexCacheForClass(): Declarative processing disabled " +
            "for requestor " + mThread.getRequestor().getDiagID());
      }
      return true;
    }

    // Index flavor 3 is read whenever no value exists, without first requiring a cache key.
    if (InferenceEngine.hasCacheEntryValue(3, className, mThread) == false) {
      InferenceEngine.readDeclarativeRules(className, mThread, 3);
    }
    return true;
  }

  /** @param className
   *      Top level class name to check.
   *
   *  @return
   *    True if declarative processing is enabled and the inference engine contains the class.
   **/
  public boolean requiresChangeTracking(String className) {
    if ( (InferenceEngine.isActive(mThread) == false) ||
        (InferenceEngine.isEnabled(mThread) == false)) {
      if (oLog.isInfoEnabled()) {
        oLog.info(
            "requiresChangeTracking(): Declarative processing disabled " +
            "for requestor " + mThread.getRequestor().getDiagID());
      }
      return false;
    }

    return (InferenceEngine.containsClass(className, mThread));
  }

  /** @param className
   *      Top level class name to check.
   *
   *  @return
   *    True if a cache entry exists for the class for any type of declarative rule.
   **/
  public boolean topClassHasNetworks(String className) {
    if ( (InferenceEngine.isActive(mThread) == false) ||
        (InferenceEngine.isEnabled(mThread) == false)) {
      if (oLog.isInfoEnabled()) {
        oLog.info(
            "topClassHasNetworks(): Declarative processing disabled " +
            "for requestor " + mThread.getRequestor().getDiagID());
      }
      return false;
    }

    // Stops at the first flavor that has a cache key for the class.
    boolean result = (InferenceEngine.hasCacheEntryKey(1, className, mThread) ||
            InferenceEngine.hasCacheEntryKey(2, className, mThread) ||
            InferenceEngine.hasCacheEntryKey(4, className, mThread) ||
            InferenceEngine.hasCacheEntryKey(5, className, mThread) ||
            InferenceEngine.hasCacheEntryKey(3, className, mThread));
    oLog.debug("topClassHasNetworks: " + className + " = " + result);
    return result;
  }

  /** @param topLevelClass
   *      Top level class name for page on which the caller wants change tracking information.
   *
   *  @return
   *    The variable descriptions known for the class.
   **/
  public Map getChangeTrackingInfo(String topLevelClass) {
    // Returns the engine's map of variable descriptions for the class as received.
    return InferenceEngine.getVariableDescriptions(topLevelClass, mThread);
  }

  /** @param changeSet
   *      The property changes to evaluate.
   **/
  public void forwardChain(Collection changeSet, PublicAPI tools) {
    if ( (InferenceEngine.isActive(mThread) == false) ||
        InferenceEngine.isEnabled(mThread) == false) {
      if (oLog.isInfoEnabled()) {
        oLog.info(
            "forwardChain(): Declarative processing disabled " +
            "for requestor " + mThread.getRequestor().getDiagID());
      }
      return;
    }

    // A null or empty change set returns before the prolog, so the epilog does not run either.
    if ( (changeSet == null) || (changeSet.size() == 0)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("forwardChain(): Skipping forward chaining, no changed variables found.");
      }
      return; // no changes so no evaluation needed
    }

    // The prolog and epilog bracket the evaluation, and the epilog runs in finally even when an
    // evaluation throws. Expressions run first, then constraints, then OnChange rules, so
    // constraints and OnChange rules see the values the expressions computed.
    InferenceEngine.evaluationProlog(changeSet);
    try {
      InferenceEngine.evaluateDeclarativeNetworks(1, changeSet, tools);
      InferenceEngine.evaluateDeclarativeNetworks(2, changeSet, tools);
      InferenceEngine.evaluateDeclarativeNetworks(4, changeSet, tools);
    }
    finally {
      InferenceEngine.evaluationEpilog(changeSet, 1);
    }
  }

  public void forwardChain(PublicAPI tools) {

    // The live step change list is copied and cleared before chaining, so changes made during
    // chaining collect in the emptied list and not in the set being processed.
    Map mapThreadEntries = ( (PRThreadImpl)tools.getThread()).getStepChangeList();
    Map mapProcessThis = new HashMap(mapThreadEntries);
    mapThreadEntries.clear();

    // Afterwards the snapshot is put back into the live list; for a key that was also changed
    // during chaining, the snapshot's entry replaces the newer one.
    try {
      // all 'real' work done in this one-line of code
      //   now that the collection is isolated
      forwardChain(mapProcessThis.values(), tools);
    }
    finally {
      // this will catch the outputs of any fc() method
      //   (placed on original parent container)
      mapThreadEntries.putAll(mapProcessThis);
    }

  }

  public String getPrintableRuleType(int aRuleType) {
    return getRuleType(aRuleType);
  }

  /**
   * Maps flavor numbers 1 to 5 to display names; any other number gives "Unknown".
   */
  static final String getRuleType(int aRuleType) {
    switch (aRuleType) {
      case 1:
        return "Declare Expression";

      case 2:
        return "Declare Constraint";

      case 3:
        return "Declare Index";
	
      case 4:
        return "Declare OnChange";

      case 5:
        return "Declare Trigger";

      default:
        return "Unknown";
    }
  }

  /**
   *
   * @param aErrorSet
   * @param aNodeStrand
   * @param aSignature
   * @param aRule
   * @param aIsForward
   * @return
   */
  private ClipboardPage createRuleNode(Set aErrorSet, List aNodeStrand, List aSignature,
                                       ChainingRuleDesignation aRule, boolean aIsForward) {

    // Builds the page for one rule node and recurses into its outputs (forward) or its filtered
    // inputs (backward) through createVariableNode. The two methods together walk the network
    // depth first.
    if (oLog.isDebugEnabled()) {
      oLog.debug("createRuleNode: " + aRule.getRuleKey());
    }

    ClipboardPage rulePage = mThread.createPage("Code-Pega-DeclarativeNetworkNode-Rule",
                                                "");

    rulePage.putString("pxRuleKey", aRule.getRuleKey());
    rulePage.putString("pxNodeName", aRule.getRulePurpose());
    String sPageContext;
    // The page context is written only when the rule has one.
    if ((sPageContext = aRule.getPageContext()) != null)
       rulePage.putString("pxPageContext", sPageContext);
    // Loop detection and signatures use the rule's activity keys, not its instance key.
    String ruleKey = aRule.getActivityKeys().toString();

    if (aSignature != null) {
      aSignature.add(ruleKey);
    }

    // aNodeStrand holds the keys on the path from the start node to here, so meeting this rule
    // again means a cycle. The message lists the path with the repeated key appended and is
    // interned so identical loops collapse in the error set. The rule node is then returned
    // without children.
    if (aNodeStrand.contains(ruleKey) == true) {
      aNodeStrand.add(ruleKey);

      // Loop detected: report it and stop descending
      String message = "DeclarativeLoop\t" + ruleKey + "\t" +
          aNodeStrand.toString();
      aErrorSet.add(message.intern());
      oLog.error(message);

      return rulePage;
    }

    aNodeStrand.add(ruleKey);

    // A rule with an empty instance key gets no copy of its expression or conditions.
    if (aRule.getRuleKey().length() > 0) {
      // Copy the expression and conditions from the rule instance.
      Database d = mThread.getDatabase();

      ClipboardPage instancePage = null;
      try {
        // A database failure becomes a ChainingException carrying the database message; a null
        // page just skips the copy.
        instancePage = d.open(aRule.getRuleKey(), true);
      }
      catch (DatabaseException de) {
        throw new ChainingException(
            "Unable to open: " + aRule.getRuleKey(),
            null,
            null,
            de.getMessage());
      }

      if (instancePage != null) {
        ClipboardPage targetPage = rulePage.getPage(".pyDefaultExpression");
        ClipboardPage sourcePage = instancePage.getPage(".pyDefaultExpression");

        // Copies only pyExpression of the default expression, and for each condition row a new
        // page of the same class holding pyWhen and pyExpression.
        targetPage.put(sourcePage.getProperty(".pyExpression"));

        Iterator i = instancePage.getProperty(".pyConditionList").iterator();
        ClipboardProperty targetProp = rulePage.getProperty(".pyConditionList");

        while (i.hasNext()) {
          sourcePage = ( (ClipboardProperty)i.next()).getPageValue();
          ClipboardPage newPage = mThread.createPage(sourcePage.getClassName(), "");
          newPage.put(sourcePage.getProperty("pyWhen"));
          newPage.put(sourcePage.getProperty("pyExpression"));
          targetProp.add(newPage);
        }

      }
    }

    if (aIsForward) {
      ListOfObject outputs = aRule.getOutputVariables();

      for (int i = 0; i < outputs.elementSize; i++) {
        IVariableDesignation vd = (IVariableDesignation)outputs.valueTable[i];

        // Each child gets its own copy of the strand, so sibling branches never see each other's
        // nodes and only true ancestors count as a loop.
        List currentStrand = new ArrayList(aNodeStrand);

        ClipboardPage varPage = createVariableNode(aErrorSet, currentStrand, aSignature,
                                                   new VariableDesignationWrapper(vd, null),
                                                   aIsForward);

        rulePage.getProperty("pxOutputNodes").add(varPage);

      }
    } else {

      // Filter out inputs to a rule whose property is a Page, Page List or Page Group

      List allInputVariables = new ArrayList();
      ListOfObject inputs = aRule.getInputVariables();
      for (int i = 0; i < inputs.elementSize; i++) {
        IVariableDesignation vd = (IVariableDesignation)inputs.valueTable[i];
        // add to local list if class not found
        ClassInfo ci = mThread.getDictionary().getClassInfo(aRule.getRuleClassName());
        // When the rule's class is unknown, every input is kept. Otherwise an input is kept only
        // if the dictionary finds its terminal property and that property is not a page, page list
        // or page group.
        if (ci == null) {
           allInputVariables.add(vd);
        }
        else {
           ImmutablePropertyInfo ipi = ( (ClassInfoImpl)ci).getImmutableTerminalPropertyInfo(vd.getPropertyPath(),true);
           if (ipi != null) {
              if (! (   (ipi.isModePageList())
                     || (ipi.isModePageGroup())
                     || (ipi.isModePage()) ) ) {
                 allInputVariables.add(vd);
              }
              // No else condition... if it is a List, Group or Page it gets excluded (filtered out)
           }
        }
      }

      Iterator actualIter = allInputVariables.iterator();

      // Actual added to page here
      while (actualIter.hasNext()) {
        IVariableDesignation vd = (IVariableDesignation)actualIter.next();

        List currentStrand = new ArrayList(aNodeStrand);

        // Inputs carry their owning rule so that createVariableNode can resolve the property class
        // through the rule's page context class.
        ClipboardPage varPage = createVariableNode(aErrorSet, currentStrand, aSignature,
                                                   new VariableDesignationWrapper(vd, aRule),
                                                   aIsForward);
        rulePage.getProperty("pxInputNodes").add(varPage);

      }
    }

    return rulePage;
  }

  /**
   *
   * @param aVariable
   * @param aIsForward
   * @return
   */
  private ClipboardPage createVariableNode(IVariableDesignation
                                           aVariable,
                                           boolean aIsForward) {
    // Starts with a fresh error set and strand and no signature.
    return createVariableNode(new HashSet(), new ArrayList(),
                              aVariable, aIsForward);
  }

  /**
   *
   * @param aErrorSet
   * @param aNodeStrand
   * @param aVariable
   * @param aIsForward
   * @return
   */
  public ClipboardPage createVariableNode(Set aErrorSet, List aNodeStrand,
                                           IVariableDesignation aVariable, boolean aIsForward) {
    // The signature is null here, so no keys are recorded.
    return createVariableNode(aErrorSet, aNodeStrand, null,
                              new VariableDesignationWrapper(aVariable, null),
                              aIsForward);
  }

  /**
   *
   * @param aErrorSet
   * @param aNodeStrand
   * @param aSignature
   * @param aVariableWrapper
   * @param aIsForward
   * @return
   */
  public ClipboardPage createVariableNode(Set aErrorSet, List aNodeStrand, List aSignature,
                                           VariableDesignationWrapper aVariableWrapper,
                                           boolean aIsForward) {

    // The wrapped designation must be a VariableDesignationImpl, or the cast throws.
    VariableDesignationImpl variable = (VariableDesignationImpl)aVariableWrapper.mVariable;

    if (oLog.isDebugEnabled()) {
      oLog.debug("createVariableNode: " + variable.getPropertyKey());
    }

    ClipboardPage varPage = mThread.createPage(
        "Code-Pega-DeclarativeNetworkNode-Property", "");

    String propertyClass = variable.getClassName();

    // When the owning rule has a page context class, the property class starts there. Each path
    // node is then looked up on that context class, and the last one that is a page, page list or
    // page group sets the class to its embedded page class.
    if (aVariableWrapper.mOwner != null) {
      String pageContextClass = aVariableWrapper.mOwner.getPageContextClassName();
      // Use the page context class of the owning rule if it has one.
      if ( (pageContextClass != null) && (pageContextClass.length() > 0)) {
        ClassInfo ci = mThread.getDictionary().getClassInfo(pageContextClass);

        propertyClass = pageContextClass;

        // Grab page class for embedded page parts.
        PropertyReference pr = variable.getPropertyPathReference();

        for (int i = 0; i < pr.size(); i++) {
          String name = pr.getNodeName(i);

          ImmutablePropertyInfo pi = ( (ClassInfoImpl)ci).getImmutablePropertyInfo(name, true);

          if ( (pi != null) &&
              (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())) {
            propertyClass = pi.getEmbeddedPageClass();
          }
        }
      }
    }

    varPage.putString("pxUnmodifiedPath", variable.getUnmodifiedPath());
    varPage.putString("pxFullNodeName", variable.getFullPropertyPath());
    varPage.putString("pyPropertyName", variable.getPropertyName());
    varPage.putString("pxNodeName", variable.getPropertyPath());

    // A blank path throws after some fields are already set on the page, which is then discarded.
    if (variable.getPropertyPath().length() == 0) {
      throw new InvalidParameterException("Property path for Variable Description is blank. Details = " +
                                          variable.toString());
    }
    varPage.putString("pxRuleKey", variable.getPropertyKey());

    varPage.putString("pyLabel", variable.getPropertyLabel());
    varPage.putString("pyClassName", propertyClass);

    // When the dictionary knows the property under the resolved class, its instance key replaces
    // the designation's key, and a non-empty label or defining class replaces those fields too.
    String insKey = ( (DictionaryImpl)mThread.getDictionary()).getInstanceKey(propertyClass,
        variable.getPropertyName());

    if ( (insKey != null) && (insKey.length() > 0)) {
      varPage.putString("pxRuleKey", insKey);

      String label = ( (DictionaryImpl)mThread.getDictionary()).getLabel(propertyClass,
          variable.getPropertyName());

      if ( (label != null) && (label.length() > 0)) {
        varPage.putString("pyLabel", label);
      }

      String className = ( (DictionaryImpl)mThread.getDictionary()).getPropertyClass(propertyClass,
          variable.getPropertyName());

      if ( (className != null) && (className.length() > 0)) {
        varPage.putString("pyClassName", className);
      }

    }

    // The property key goes into the signature and the strand before the children are built, so
    // descendants can detect it.
    if (aSignature != null) {
      aSignature.add(variable.getPropertyKey());
    }

    aNodeStrand.add(variable.getPropertyKey());

    // Forward follows the rules that use the property, backward the rules that compute it. Each
    // rule page is added before its messages are checked, and the first one with messages stops
    // the remaining siblings.
    if (aIsForward) {
      ListOfObject outputs = variable.getRulesThatUse();
      for (int i = 0; i < outputs.elementSize; i++) {
        ChainingRuleDesignation crd = (ChainingRuleDesignation)outputs.valueTable[i];
        List currentStrand = new ArrayList(aNodeStrand);

        ClipboardPage rulePage = createRuleNode(aErrorSet, currentStrand, aSignature, crd, aIsForward);
        varPage.getProperty("pxOutputNodes").add(rulePage);
        if (rulePage.hasMessages()) {
          return varPage; // Stop recursion if loop found
        }
      }
    } else {
      ListOfObject inputs = variable.getRulesThatCompute();
      for (int i = 0; i < inputs.elementSize; i++) {
        ChainingRuleDesignation crd = (ChainingRuleDesignation)inputs.valueTable[i];
        List currentStrand = new ArrayList(aNodeStrand);

        ClipboardPage rulePage = createRuleNode(aErrorSet, currentStrand, aSignature, crd, aIsForward);
        varPage.getProperty("pxInputNodes").add(rulePage);
        if (rulePage.hasMessages()) {
          return varPage; // Stop recursion if loop found
        }
      }

    }

    return varPage;
  }

  /**
   *
   * @param aPage1
   * @param aPage2
   * @return
   */
  private boolean rulesetsMatch(StringMap aPage1, StringMap aPage2) {
    // Both the ruleset name and the ruleset version must match exactly.
    return rulesetsMatch(aPage1, aPage2.getString("pyRuleSet"),
                         aPage2.getString("pyRuleSetVersion"));
  }

  private boolean rulesetsMatch(StringMap aPage1, String aRuleSetName, String aRuleSetVersion) {
    return aPage1.getString("pyRuleSet").equals( (String)aRuleSetName) &&
        aPage1.getString("pyRuleSetVersion").equals(aRuleSetVersion);
  }

  /**
   *
   * @param aPage
   * @param aReference
   * @param aValue
   */
  public boolean setBooleanNoTrack(ClipboardPage aPage,
                                   String aReference,
                                   boolean aValue) {

    // Sets the value, then removes the property from the step change list, so the next
    // forwardChain over that list does not see this change.
    ClipboardProperty p = aPage.getProperty(aReference);
    boolean result = p.setValue(aValue);
    Map m = mThread.getStepChangeListForUpdate();
    m.remove(p);

    return result;
  }

  /**
   * Builds a map from each input property's entry handle to the handles of string properties
   * downstream of it in the page's flavor 1 network.
   */
  public Map getExpressionMetadata(ClipboardPage aTopLevelPage) {
    Map topMap = new HashMap();

    PublicAPI tools = mThread.getPublicAPI();
    // Without a public API the map comes back empty; the page check comes after, so a null page is
    // not reported in that case.
    if (tools == null) {
      oLog.error(mThread.getRequestor().getDiagID() +
                 ": No Executable context found in thread " +
                 mThread.getName());
      return topMap;
    }

    if (aTopLevelPage == null) {
      throw new InvalidParameterException("aTopLevelPage is null", "InfEngUtils",
                                          "getExpressionMetaData", "cannot be null");
    }

    // A pooled chaining engine computes the change trees and is released in the finally block.
    ChainingEngine tempCe = ChainingEngineFactory.acquire(mThread.getPublicAPI());

    try {
      String tlc = aTopLevelPage.getTopLevelPage().
          getClassName();

      INetworkContext dn = null;

      // Change-based mode gets a legacy-form network from the cache manager, using a page that
      // carries only the top-level class.
      if (DeclarativeCommon.runChangeBasedImplementation()) {
        ClipboardPage cpRef = ClipboardPageFactory.acquire();
        cpRef.putString("pxObjClass", tlc);
        dn =
            DeclarativeCacheManager.getLegacyNetwork(mThread, 1, cpRef);
      } else {

        tlc = InferenceEngine.getClassToUse(1, tlc, mThread);

        DeclarativeClass declClass = DeclarativeCache.getDeclarativeClass(tlc);

        // A class with no declarative entry, or one that is not top level, gives an empty map.
        if ( (declClass == null) || (declClass.isTopLevelClass() == false)) {
          return topMap;
        }

        dn =
            (DependencyNetwork)InferenceEngine.getDependencyNetwork(1, 1,
                                                                    tlc, mThread);
      }

      if (dn == null) {
        oLog.error(mThread.getRequestor().getDiagID() +
                   ": getExpressionMetadata(): No dependency network found in class " + tlc +
                   " for this requestor.");
        return topMap;
      }
      Map vdMap = dn.getVariableDesignations();

      if (vdMap == null) {
        oLog.error(mThread.getRequestor().getDiagID() +
                   ": getExpressionMetadata(): No variable designations found in dependency network " +
                   tlc);
        return topMap;
      }

      Set keySet = vdMap.keySet();
      Object[] keyArray = ObjectArrayFactory.acquire(keySet.size());
      keySet.toArray(keyArray);
      List targets = null;

      for (int kIdx = 0; kIdx < keyArray.length; kIdx++) {
        String key = (String)keyArray[kIdx];
        if (key == null) {
          continue;
        }

        // Only keys that resolve to a handle on this page and have one of the modes '?', 's', 'l',
        // 'g' or 'r' are used; reserved or special property names are skipped.
        String entryKey = path2EntryHandle(aTopLevelPage, key);
        if (entryKey == null) {
          continue;
        }
        IVariableDesignation inputVd = (IVariableDesignation)(vdMap.get(key));
        char mode = inputVd.getPropertyMode();

        if ( (mode != '?') && (mode != 's') &&
            (mode != 'l') && (mode != 'g') &&
            (mode != 'r')) {
          continue;
        }

        if (PropertyReference.reservedOrSpecialPropertyName(inputVd.getPropertyName())) {
          continue;
        }

        // Entries for the same handle accumulate: targets already stored are copied into a
        // growable list before new ones are added.
        String[] targetArray = (String[])topMap.get(entryKey);

        if (targetArray != null) {
          // Targets already stored for this entry handle are copied into a growable list, so
          // further targets can be added to them.
          targets = new ArrayList(Arrays.asList(targetArray));
        } else {
          targets = new ArrayList(64);
        }

        // addChangeTree fills the engine's sorted node list with the nodes reached from this key.
        // Only variable nodes of mode '?' or 's' that are not the key itself and resolve to a
        // handle become targets.
        tempCe.addChangeTree(key, dn);

        ListOfObject nodes = tempCe.getTempSortedNodeList();
        // Walks the full backing table, skipping empty slots.
        for (int tIdx = 0; tIdx < nodes.valueTable.length; tIdx++) {
          NetworkNode nn = (NetworkNode)nodes.get(tIdx);
          if (nn == null) {
            continue;
          }

          // only variable designation nodes
          if (nn.getObjectType() != 1) {
            continue;
          }

          IVariableDesignation vd = (IVariableDesignation)nn.getObject();

          char targetMode = vd.getPropertyMode();

          if ( (targetMode != '?') && (targetMode != 's')) {
            continue;
          }

          String path = vd.getPropertyPath();

          if (path.equals(key)) {
            continue;
          }

          String targetHandle = path2EntryHandle(aTopLevelPage, path);
          if (targetHandle == null) {
            continue;
          }

          targets.add(targetHandle);
        }

        // An empty target list removes the entry, so only keys with downstream targets appear in
        // the map.
        if (targets.size() <= 0) {
          topMap.remove(entryKey);
        } else {
          topMap.put(entryKey, (String[])targets.toArray(new String[1]));
        }
        targets = null;

        // The engine is cleared and re-initialized before the next key, so change trees never mix
        // between keys.
        tempCe.clear();
        tempCe.initialize(tools);
      }

      ObjectArrayFactory.release(keyArray);
    }
    finally {
      ChainingEngineFactory.release(tempCe);
    }

    return topMap;
  }

  /** Converts a "reference" based path into the internal Dependency Network "handle" form.
   *
   *   Because the "handle" will be in the form of a string, the result returned will always
   *    be via the StringPool mechanism in order to guarantee only one instance exists for
   *    each particular reference path.
   */
  public String path2EntryHandle (ClipboardPage aBasePage,
                                  String aReference) {
    // Null inputs and references that are not relative give null.
    if (aBasePage == null || aReference == null) {
       return null;
    }

    if (!(PropertyReference.isRelative(aReference))) {
       return null;
    }

    // The handle starts with "$P" and the base page name, then adds "$p", the node name and a mode
    // marker for each node. The markers are "$g" for G or g; "$x" for space, '?', J, O or o; "$l"
    // for L, l or y; "$X" for U or u; and nothing for any other mode.
    StringBuffer entryHandle = StringBufferFactory.acquire(aReference.length()*2);
    entryHandle.append("$P").
                append(aBasePage.getName());

    ClassInfo currentClassInfo = mThread.getDictionary().
                                         getClassInfo(aBasePage.getClassName());
    int nIdx;
    PropertyReference pr = PropertyReferencePool.get(aReference, true);

    int prSize = pr.size();
    for (nIdx = 0; nIdx < prSize; nIdx++) {
       String nodeName = pr.getNodeName(nIdx);
       // Empty node names are skipped.
       if (nodeName == null || nodeName.length() == 0) {
          continue;
       }
       ImmutablePropertyInfo pi = currentClassInfo.getImmutablePropertyInfo(nodeName);

       // An unknown property is logged and gives null.
       if (pi == null) {
          oLog.error("Error parsing reference '" + aReference +
                              "': Cannot find dictionary info for " + currentClassInfo.getClassName() +
                              "." + nodeName);
          return null;
       }

       // The last node must be of unknown, string, string list or string group mode; otherwise the
       // reference has no handle.
       if ((nIdx+1 == prSize) && (!pi.isModeUnknown()) && (!pi.isModeString()) && (!pi.isModeStringList()) && (!pi.isModeStringGroup())) {
          return null;
       }

       entryHandle.append("$p");
       entryHandle.append(nodeName);

       // For base page Order and reference ".Lines.Qty", where Lines has mode 'l' and Qty mode '?'
       // and both lookups succeed, the handle is "$POrder$pLines$l$pQty$x".
       switch (pi.getMode()) {
          case 'G':
          case 'g':
                     entryHandle.append("$g");
                     break;
          case ' ':
          case '?':
          case 'J':
          case 'O':
          case 'o':
                     entryHandle.append("$x");
                     break;
          case 'L':
          case 'l':
          case 'y':
                     entryHandle.append("$l");
                     break;
          case 'U':
                     entryHandle.append("$X");
                     break;
          case 'u':
                     entryHandle.append("$X");
                     break;
       }

       // Page, page list, page group and Java object nodes move the lookup to their embedded
       // class; a class the dictionary cannot find is logged and gives null.
       if (pi.isModePageGroup() || pi.isModePageList() || pi.isModePage() || pi.isModeJavaObject()) {
           currentClassInfo = mThread.getDictionary().
                                      getClassInfo(pi.getEmbeddedPageClass());

          if (currentClassInfo == null) {
              oLog.error("Error parsing reference '" + aReference +
                                  "': Cannot find dictionary info for class " + pi.getEmbeddedPageClass() +
                                  " specified in property " +
                                  nodeName);
              return null;
          }
       }
    }

// Add string to the cache pool before returning
    String result = StringPool.add (StringBufferFactory.exchangeForString(entryHandle));
    return result;
  }

  public void addConstraintMessage(ClipboardProperty aProperty,
                                   String aSourceId,
                                   String aMessage,
                                   String aFieldName) {
    // A null property or message does nothing. Otherwise the message is attached under the source
    // id and the property is marked invalid.
    if (aProperty == null || aMessage == null) {
       return;
    }

    ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
    impl.addMessage(aSourceId, aMessage, aFieldName);
    impl.setAsInvalid();
  }

  public void removeConstraintMessage(ClipboardProperty aProperty,
                                      String        aSourceId,
                                      String        aMessage,
                                      String        aFieldName) {
    if (aProperty == null) {
       return;
    }

    ClipboardPropertyAPI impl = (ClipboardPropertyAPI)aProperty;
    // Clears this source's messages; the property becomes valid again only when no message from
    // any source remains. aMessage and aFieldName are not used.
    impl.clearMessage(aSourceId);
    if (aProperty.getMessageCount() == 0) {
       impl.setAsValid();
    }
  }

  public void addConstraintMessage(ClipboardPage aPage, String aSourceId, String aMessage,
                                   String aFieldName) {
    // Page messages carry no validity flag; a null page or message does nothing.
    if (aPage == null || aMessage == null) {
       return;
    }

    ClipboardPageAPI page = (ClipboardPageAPI)aPage;
    page.addMessage(aSourceId, aMessage, aFieldName, null);
  }
  
  public void removeConstraintMessage(ClipboardPage aPage,
                                      String        aSourceId,
                                      String        aMsgDescr,
                                      String        aFieldName) {
    // A null page or source id does nothing; otherwise every message from that source is cleared.
    if (aPage == null || aSourceId == null) {
       return;
    }

    ClipboardPageAPI page = (ClipboardPageAPI)aPage;
    page.clearMessage(aSourceId);
  }

  public void startTrackingOutput() {
    // Each call starts a new empty map, discarding any changes recorded since an earlier start.
    mTrackOutput = true;
    mOutputChanges = new HashStringMap();
  }

  public StringMap finishTrackingOutput() {
    // Returns a copy of the recorded changes and ends tracking; without a prior start it returns
    // null.
    if ( (mTrackOutput == true) && (mOutputChanges != null)) {
      mTrackOutput = false;
      StringMap resultMap = new HashStringMap();
      resultMap.putAll(mOutputChanges);
      mOutputChanges.clear();
      mOutputChanges = null;
      return resultMap;
    }

    return null;

  }

  /**
   * Call only while tracking is on, since the map is null outside startTrackingOutput and
   * finishTrackingOutput.
   */
  void addOutputChange(String aEntryHandle, String aNewValue) {
    mOutputChanges.put(aEntryHandle, aNewValue);
  }

  boolean isTrackingOutput() {
    return mTrackOutput;
  }

  /**
   * Special code to get a property value.  Needed for auto-chain or compute-on-read properties
   *   because upon using normal property calls main or alternate values are returned
   *   if they exist
   */
  public String getTargetPropertyValue(ClipboardProperty aProperty) {
    // Requires a ClipboardPropertyAPI implementation; the cast throws for any other.
    ClipboardPropertyAPI cp = (ClipboardPropertyAPI)aProperty;
    return cp.getRawStringValue();
  }

  /**
   * Returns if a collection/lengthy expression is currently being evaluated
   */
  public boolean isEvaluatingCollectionExpression() {
    return mIsEvaluatingCollectionExpression;
  }

  /**
   * Notate the "current" target property for lengthy collection expressions
   * @param aProperty to mark as current target (can be null)
   */
  public void setCurrentTargetProperty(ClipboardProperty aProperty) {
     // Nothing is stored when there is no declarative context or current page; a null property
     // stores an empty string.
     DeclarativeContext context = mThread.getDeclarativeContext();
     if (context != null) {
        ClipboardPage currentPage = context.currentContext();
        if (currentPage != null) {
           currentPage.putString("pzCurrentTargetProperty", (aProperty != null) ? aProperty.getReference() : "");
        }
     }
  }

  /**
   * Returns the "current" target property reference for lengthy collection expressions
   */
  public String getCurrentTargetPropertyReference() {
     DeclarativeContext context = mThread.getDeclarativeContext();
     if (context != null) {
        ClipboardPage currentPage = context.currentContext();
        if (currentPage != null) {
           return currentPage.getString("pzCurrentTargetProperty");
        }
     }
     // Returns null when there is no context or current page; otherwise the stored reference,
     // which is empty after a null property was set.
     return null;
  }

  /**
   * Evaluates the given target property and returns whether a collection/lengthy expression
   *   was found for it
   */
  public boolean runCollectionExpression(ClipboardProperty aExpressionTarget) {
    // Store any original "evaluation" values
    boolean bOriginalEvalValue = mIsEvaluatingCollectionExpression;
    // Saving and restoring both flags lets a collection expression be evaluated inside another one
    // without losing the outer state.
    boolean bOriginalFoundValue = mFoundExpressionForInvocation;

    try {
       // Reading the property value triggers its evaluation. If
       // noteCollectionExpressionWasIdentified is called during that evaluation, it sets the found
       // flag that becomes the result.
       mIsEvaluatingCollectionExpression = true;
       mFoundExpressionForInvocation = false;

       // Evaluate the target property to run the Collection expression
       aExpressionTarget.getStringValue();

       // If no expression was hit... just return false
       return (mFoundExpressionForInvocation);
    }
    finally {
       mFoundExpressionForInvocation = bOriginalFoundValue;
       mIsEvaluatingCollectionExpression = bOriginalEvalValue;
    }
  }

  /**
   * Notification that a collection expression was identified and found (will run)
   */
  public void noteCollectionExpressionWasIdentified() {
     mFoundExpressionForInvocation = true;
  }

  /**
   * Returns the key of the auto-chaining expression rule that computes the given property,
   *  or null if there is none
   */
  public String getCollectionExpressionKey(ClipboardProperty aProperty) {
    if (aProperty == null) {
       return null;
    }

    // Uses the thread bound to the current Java thread, returning null if none is bound.
    PRThreadImpl prtiCurrent = (PRThreadImpl)ThreadContainer.get();
    if (prtiCurrent == null) {
        return null;
    }

    ClipboardPage cpParentPage = aProperty.getParentPage();
    if (cpParentPage == null) {
       return null;
    }

    if (DeclarativeCommon.runChangeBasedImplementation()) {
      // A list element is matched by its list property's name. The first candidate with backward
      // chaining mode 'c' that matches the property on its Code- top-level page supplies the
      // rule's key.
      List lstCandidates =
          ProcessingSupport.getAutoChainCandidates(prtiCurrent, cpParentPage.getClassName(),
                                       aProperty.isListElement() ? aProperty.getParentProperty().getName() : aProperty.getName());
       for (int i=0; i<lstCandidates.size(); i++) {
         AtomicChangeReference acrEntry = (AtomicChangeReference)lstCandidates.get(i);
         if (acrEntry.getBackwardChainingInvocationMode() == 'c') {
           if (DeclarativeSupport.isAutoChainMatch(mThread, ((ClipboardPropertyAPI)aProperty).
                                                                            getTopLevelPage("Code-"),
                                                                            aProperty, acrEntry)) {
            return acrEntry.
                getRule().getInsKey();
          }
        }
       }
       return null;
    }

    Collection varDescCollection = null;
    DeclarativeClass declClass = DeclarativeCache.getDeclarativeClass(cpParentPage.getClassName());
    String sPropertyReference = aProperty.getReference();
    // The legacy path requires the parent page's class to have variable descriptions and its
    // top-level page's class to have auto-chaining variables; otherwise it returns null.
    if (declClass == null) {
        return null;
    }

    if (declClass.containsVariableDescriptions() == false) {
        return null;
    }

    DeclarativeClass topLevelDeclClass = DeclarativeCache.
              getDeclarativeClass(((ClipboardObject)cpParentPage).getTopLevelPage("Code-").getClassName());

    if (topLevelDeclClass != null) {
        if (topLevelDeclClass.containsAutoChainingVariables() == true) {
            varDescCollection = topLevelDeclClass.getVariableDescriptionsForProperty(sPropertyReference);
        }
    }
    if (varDescCollection == null) {
       return null;
    }

    // For each description with mode 'c' whose path matches the property, the reference is
    // filtered against the top-level page and looked up in the flavor 1 network. The first flavor
    // 1 rule that computes it supplies the key.
    for (Iterator iterator = varDescCollection.iterator(); iterator.hasNext();) {
       VariableDescription varDesc = (VariableDescription) iterator.next();
       char chainingEvaluationMode = varDesc.getEvaluationMode();
       if (chainingEvaluationMode != 'c') {
          continue;
       }

       PropertyReference ref = varDesc.getPropertyPathReference();
       if (!ref.matches(aProperty)) {
          continue;
       }

       String sClassName = InferenceEngine.getClassToUse(1, cpParentPage.getClassName(), mThread);
       String filteredName =
           ChainingEngine.filterAbsolutePropertyReference( ( (ClipboardObject)cpParentPage).getTopLevelPage("Code-"),
            aProperty.getReference());

       DependencyNetwork dn =
           (DependencyNetwork)InferenceEngine.getDependencyNetwork(1,
                                                                   1, sClassName,
                                                                   prtiCurrent);
       if (dn == null) {
           continue;
       }

       IVariableDesignation vdCheck = dn.getVariableDesignation(filteredName);
       if (vdCheck == null) {
           continue;
       }

       ListOfObject looRules = vdCheck.getRulesThatCompute();
       for (int k=0; k<looRules.elementSize; k++) {
           ChainingRuleDesignation crdEntry = (ChainingRuleDesignation)looRules.get(k);

           if (crdEntry == null) {
               continue;
           }

           if (crdEntry.getFlavor() != 1) {
               continue;
           }

           return crdEntry.getRuleKey();
       }
    }

    return null;
  }

  public void noteClassChange(String aClassName) {
    // Only the change-based implementation is notified, with the key "RULE-OBJ-CLASS " plus the
    // class name; otherwise the call does nothing.
    if (DeclarativeCommon.runChangeBasedImplementation()) {
      DeclarativeCacheManager.notePulseChange(mThread, "Rule-Obj-Class",
                                              "RULE-OBJ-CLASS " + aClassName);
      return;
    }
  }

  /*******************************************************************************************/
  /*  Inner Classes
   /*******************************************************************************************/

  private class NetworkDescription {
    /**
     * Holds one network together with every class that maps to it; describeDeclarativeNetworks
     * fills these while grouping.
     */
    Set mClasses = new HashSet();
    DependencyNetwork mNetwork;
    String aReference;
  }

  /**
   * Pairs a designation with the rule whose inputs produced it. The rule is null for start nodes
   * and forward outputs, and createVariableNode uses it to resolve the page context class.
   */
  public class VariableDesignationWrapper {
    IVariableDesignation mVariable;
    ChainingRuleDesignation mOwner;

    public VariableDesignationWrapper(IVariableDesignation aVariable,
                                      ChainingRuleDesignation aOwner) {
      mVariable = aVariable;
      mOwner = aOwner;
    }
  }

}
