/*
 * Provides the declarative engine's common services from one lazily initialised instance.
 * getInstance reads the declarative and compatibility settings once, and the flag getters serve
 * them from then on. beginCriticalArea and endCriticalArea bracket code that must run without
 * chaining, inference or property-info lookup, handing the saved flags between them as an int.
 * populateWhenChanges turns a definition's watched references into BoundReference objects, and
 * path2RelativeEntryHandle walks the dictionary to build the interned handles of the dependency
 * network. The remaining methods render names and descriptions.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import java.util.ArrayList;
import java.util.List;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.internal.access.RulesetContextImpl;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.exec.external.declare.DeclareChangesHelper;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BoundReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ReferenceEmitter;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ReferencePart;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * The declarative engine's shared services: its settings (read once by initialize), the critical
 * areas in which a thread runs with chaining and rule messages switched off, the conversion of
 * property references into the dependency network's entry handles, the when-references of rule
 * definitions, and the names and descriptions of the declarative rule types.
 */
public final class DeclarativeCommonImpl implements DeclarativeCommon
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeCommonImpl.java $");

  private static final LogHelper oLog = new LogHelper(DeclarativeCommonImpl.class);

  /**
   * Built when the class loads, but its settings are read only by the first getInstance or
   * initialize call.
   */
  private static final DeclarativeCommonImpl gInstance = new DeclarativeCommonImpl();

  /**
   * Bits of the value beginCriticalArea gives back: the flags of the thread passed in, and of the
   * thread-local thread when that is another one.
   */
  private static final int CRIT_MUST_RESET_TLS_THREAD     = 1;
  /**
   * Each flag has its own power of two, so they combine with |: a passed thread with chaining
   * disabled and inference on gives 2|4 = 6, and a separate thread-local thread with property info
   * lookup on adds 1|64, giving 71.
   */
  private static final int CRIT_AUTOCHAINING_DISABLED     = 2;
  private static final int CRIT_INFENGINE_ENABLED         = 4;
  private static final int CRIT_TLS_AUTOCHAINING_DISABLED = 8;
  private static final int CRIT_TLS_INFENGINE_ENABLED     = 16;
  private static final int CRIT_PROPERTYINFO              = 32;
  private static final int CRIT_TLS_PROPERTYINFO          = 64;

  /**
   * Exact class names tested by isDecisionClass; a subclass of these rule types does not count.
   */
  private static final String DECISION_TABLE = "Rule-Declare-DecisionTable";
  private static final String DECISION_TREE  = "Rule-Declare-DecisionTree";
  private static final String MAP_VALUE      = "Rule-Obj-MapValue";
  private static final String WHEN           = "Rule-Obj-When";

  /**
   * Set only after every setting has been read, so a read that throws part way is tried again by
   * the next call.
   */
  private boolean mInitialized = false;
  /**
   * Each starting value equals the default passed for its setting in initializeIfNeeded, so an
   * absent setting leaves the flag as it starts.
   */
  private boolean mDisableOnBlockedProperty = false;
  private boolean mEnhancedExpressionValidation = true;
  private boolean mIgnoreBlockedForwardChainingRules = false;
  private boolean mIgnoreAutoPopulatePropertyChangeTracking = false;
  private boolean mUseLegacyAutopopulateRefreshBehavior = false;
  private boolean mCorrectedVariableChangeHandling = true;
  private boolean mForwardChainFromDecisionRuleCircumstanceProperties = false;

  private DeclarativeCommonImpl()
  {
  }

  public static DeclarativeCommonImpl getInstance()
  {
    // Every call enters the synchronized initializeIfNeeded, so after the first one each call
    // costs a lock and a flag test.
    gInstance.initializeIfNeeded();
    return gInstance;
  }

  /*
   * Settings
   */

  public void initialize(IPRThread aThread)
  {
    initializeIfNeeded();
  }

  /**
   * Reads the declarative settings once; later calls return at once.
   */
  private synchronized void initializeIfNeeded()
  {
    // Tested inside the lock, so two threads calling at once read the settings only once.
    if (mInitialized)
    {
      return;
    }
    // The keys fall under compatibility/ and declarative/, and each getAsBoolean call supplies the
    // value used when its setting is absent.
    Settings settings = PREngineProvider.getExec().getSettings();
    mDisableOnBlockedProperty = settings.getAsBoolean("compatibility/DisableOnBlockedProperty", false);
    if (mDisableOnBlockedProperty)
    {
      oLog.warnForced("Expressions and Constraints will be disabled if any of their dictionary-based input or output properties are disabled.");
    }
    mEnhancedExpressionValidation = settings.getAsBoolean("compatibility/EnhancedRuleChecksForExpressions", true);
    if (!mEnhancedExpressionValidation)
    {
      oLog.warnForced("Expressions validation is not checking in-rule targets or referenced rules");
    }
    mIgnoreBlockedForwardChainingRules = settings.getAsBoolean("compatibility/IgnoreBlockedForwardChainingRules", false);
    mIgnoreAutoPopulatePropertyChangeTracking = settings.getAsBoolean("declarative/ignoreAutoPopulatePropertyChangeTracking", false);
    mUseLegacyAutopopulateRefreshBehavior = settings.getAsBoolean("declarative/useLegacyAutopopulateRefreshBehavior", false);
    mCorrectedVariableChangeHandling = settings.getAsBoolean("declarative/correctedVariableChangeHandling", true);
    mForwardChainFromDecisionRuleCircumstanceProperties =
      settings.getAsBoolean("declarative/forwardChainFromDecisionRuleCircumstanceProperties", false);
    mInitialized = true;
  }

  public boolean ignoreBlockedForwardChainingRules()
  {
    return mIgnoreBlockedForwardChainingRules;
  }

  public boolean ignoreAutoPopulatePropertyChangeTracking()
  {
    return mIgnoreAutoPopulatePropertyChangeTracking;
  }

  public boolean useLegacyAutopopulateRefreshBehavior()
  {
    return mUseLegacyAutopopulateRefreshBehavior;
  }

  /** Whether expressions and constraints are disabled when one of their properties is blocked. */
  public boolean disableExpressionsConstraintsOnBlockedProperties()
  {
    return mDisableOnBlockedProperty;
  }

  /** Whether expression rules check their in-rule targets and referenced rules. */
  public boolean isEnhancedExpressionValidationEnabled()
  {
    return mEnhancedExpressionValidation;
  }

  /** Whether chaining follows the targets and other outputs of an expression that just ran. */
  public boolean isRunningCorrectedVariableChangeHandling()
  {
    return mCorrectedVariableChangeHandling;
  }

  /** Whether a change to a circumstance property of a decision rule chains forward. */
  public boolean forwardChainFromDecisionRuleCircumstanceProperties()
  {
    return mForwardChainFromDecisionRuleCircumstanceProperties;
  }

  /*
   * Critical areas
   */

  /**
   * Saves the auto-chaining, inference-engine and property-info flags of the thread (and of the
   * thread-local thread when that is another one) as bits, then switches them off and suppresses
   * rule messages. With a null thread only the thread-local thread is touched.
   */
  public int beginCriticalArea(IPRThread aThread)
  {
    int result = 0;
    if (aThread != null)
    {
      // Each flag is sampled before it is overwritten, so endCriticalArea restores the thread's
      // earlier state; inside an enclosing area chaining is already disabled, so the inner end
      // leaves it disabled.
      if (aThread.getDisableAutoChaining())
        result |= CRIT_AUTOCHAINING_DISABLED;
      if (aThread.getInferenceEngineEnabled())
        result |= CRIT_INFENGINE_ENABLED;
      if (aThread.getPropertyInfoLookupEnabled())
        result |= CRIT_PROPERTYINFO;
      aThread.setDisableAutoChaining(true);
      // Rule messages are switched off without recording their earlier state, and endCriticalArea
      // switches them back on for the passed thread whatever they were.
      aThread.getMessageEvaluator().setDisableRuleMessage(true);
      aThread.setInferenceEngineEnabled(false);
      aThread.setPropertyInfoLookupEnabled(false);
    }
    // ThreadContainer holds the thread bound to the running Java thread, which may differ from the
    // thread passed in.
    IPRThread tlsThread = (IPRThread) ThreadContainer.get();
    // When both are the same thread it was handled once above and bit 1 stays clear, so
    // endCriticalArea leaves the thread-local thread alone.
    if (tlsThread != null && tlsThread != aThread)
    {
      result |= CRIT_MUST_RESET_TLS_THREAD;
      if (tlsThread.getDisableAutoChaining())
        result |= CRIT_TLS_AUTOCHAINING_DISABLED;
      if (tlsThread.getInferenceEngineEnabled())
        result |= CRIT_TLS_INFENGINE_ENABLED;
      if (tlsThread.getPropertyInfoLookupEnabled())
        result |= CRIT_TLS_PROPERTYINFO;
      tlsThread.setDisableAutoChaining(true);
      tlsThread.getMessageEvaluator().setDisableRuleMessage(true);
      tlsThread.setInferenceEngineEnabled(false);
      tlsThread.setPropertyInfoLookupEnabled(false);
    }
    // The caller must keep this value and hand it unchanged to endCriticalArea with the same
    // thread; 0 means chaining was enabled, inference and property info were off on any passed
    // thread, and no separate thread-local thread was seen.
    return result;
  }

  /**
   * Restores the flags recorded by beginCriticalArea and enables rule messages again.
   */
  public void endCriticalArea(IPRThread aThread, int aData)
  {
    if (aThread != null)
    {
      // Each flag is set from its bit, so 0 enables chaining and turns inference and property info
      // lookup off.
      aThread.setDisableAutoChaining((aData & CRIT_AUTOCHAINING_DISABLED) != 0);
      aThread.setInferenceEngineEnabled((aData & CRIT_INFENGINE_ENABLED) != 0);
      aThread.setPropertyInfoLookupEnabled((aData & CRIT_PROPERTYINFO) != 0);
      aThread.getMessageEvaluator().setDisableRuleMessage(false);
    }
    // The thread-local thread is looked up again here, not kept from beginCriticalArea, and a null
    // one is skipped.
    if ((aData & CRIT_MUST_RESET_TLS_THREAD) != 0)
    {
      IPRThread tlsThread = (IPRThread) ThreadContainer.get();
      if (tlsThread != null)
      {
        tlsThread.setDisableAutoChaining((aData & CRIT_TLS_AUTOCHAINING_DISABLED) != 0);
        tlsThread.setInferenceEngineEnabled((aData & CRIT_TLS_INFENGINE_ENABLED) != 0);
        tlsThread.setPropertyInfoLookupEnabled((aData & CRIT_TLS_PROPERTYINFO) != 0);
        tlsThread.getMessageEvaluator().setDisableRuleMessage(false);
      }
    }
  }

  /*
   * Wills and whens of rules
   */

  /**
   * Makes the current definition of a rule being edited count in the thread's declarative
   * network: the network entries built from the rule's will and when references are noted as
   * changed, so that they are built again from this definition.
   */
  public void addWillsAndWhensForRule(ClipboardPage aRulePage, PRThread aThread)
  {
    // The thread must be an IPRThread, or this cast fails.
    PREngineProvider.getExec().getDeclarativeCacheManager().noteLocalChange((IPRThread) aThread, aRulePage, false);
  }

  /**
   * Adds to the rule page's pyWhenChange the change designations of the property references that
   * the entries of its page list aContainerPropName hold in aReferencePropName; quoted constants
   * and blank entries are skipped.
   */
  public void addWhenRefsForRule(ClipboardPage aRulePage, String aContainerPropName, String aReferencePropName, PRThread aThread)
  {
    // A rule page without the list adds nothing.
    ClipboardProperty entries = aRulePage.getIfPresent(aContainerPropName);
    if (entries == null)
    {
      return;
    }
    DeclareChangesHelper helper = PREngineProvider.getExec().getDeclareChangesHelper();
    String pageContext = aRulePage.getString("pyPageContext");
    // References are resolved against pyPageContextClass, or against pyClassName when no page
    // context class is given.
    String className = aRulePage.getString("pyPageContextClass");
    if (className.length() == 0)
    {
      className = aRulePage.getString("pyClassName");
    }
    // The depth is the size of the parsed page context reference, or 0 without a page context, and
    // it goes to getDecRefs with each reference.
    int pageContextDepth = pageContext.length() == 0 ? 0 : PropertyReferencePool.get(pageContext, true).size();
    for (int i = 1; i <= entries.size(); i++)
    {
      String reference = entries.getPageValue(i).getString(aReferencePropName).trim();
      // Blank entries and quoted constants such as "Gold" name no property and are skipped.
      if (reference.length() == 0 || (reference.startsWith("\"") && reference.endsWith("\"")))
      {
        continue;
      }
      // A reference written without its leading dot gets one, so Amount under the page context
      // .Order becomes the full reference .Order.Amount.
      if (reference.charAt(0) != '.')
      {
        reference = '.' + reference;
      }
      String fullReference = pageContext + reference;
      List<DeclarativeReference> decRefs = helper.getDecRefs(className, aThread.getDictionary(), reference,
        pageContext.length() > 0, pageContextDepth, fullReference, null, false, null);
      for (DeclarativeReference decRef : decRefs)
      {
        // Each declarative reference found is handed to the helper with the rule page and thread;
        // a reference that yields none adds nothing.
        helper.handleOneWhenDeclarativeReference(decRef, null, aRulePage, aThread);
      }
    }
  }

  /**
   * The references a declarative rule watches, read from the entries of the page list
   * aListPropName of its definition (each holding a property reference in aReferencePropName): a
   * property of the context page itself is bound directly, any other reference through each part
   * of its path. With aPropertyMaps (the property maps of an index rule) quoted constants are
   * skipped and a reference that cannot be resolved is logged and left out; otherwise it fails
   * the rule.
   */
  public static List<ITrackableReference> populateWhenChanges(BaseRuleImpl aOwningRule, IPRThread aThread,
    ClipboardPage aDefinition, String aListPropName, String aReferencePropName, boolean aPropertyMaps,
    DeclarativeCacheManagerImpl aManager, DeclarativeRuleImpl.DeclarativeRuleImmut aFlavor) throws DatabaseException
  {
    // The same as the full form with aKeepParensOnPageContextProps false.
    return populateWhenChanges(aOwningRule, aThread, aDefinition, aListPropName, aReferencePropName, aPropertyMaps, aManager, aFlavor, false);
  }

  /**
   * As above; aKeepParensOnPageContextProps is handed to the reference emitter of each watched
   * reference that is not bound directly.
   */
  public static List<ITrackableReference> populateWhenChanges(BaseRuleImpl aOwningRule, IPRThread aThread,
    ClipboardPage aDefinition, String aListPropName, String aReferencePropName, boolean aPropertyMaps,
    DeclarativeCacheManagerImpl aManager, DeclarativeRuleImpl.DeclarativeRuleImmut aFlavor, boolean aKeepParensOnPageContextProps) throws DatabaseException
  {
    List<ITrackableReference> results = new ArrayList<ITrackableReference>();
    ClipboardProperty entries = aDefinition.getIfPresent(aListPropName);
    // A definition without watched references is logged as malformed and watches nothing, instead
    // of failing.
    if (entries == null || entries.size() == 0)
    {
      oLog.warn("Malformed " + aDefinition.getClassName() + " definition (no values for " + aListPropName + "): "
        + aDefinition.getString("pzInsKey"));
      return results;
    }

    // The owning rule must be a DeclarativeRuleImpl; another BaseRuleImpl fails this cast.
    DeclarativeRuleImpl rule = (DeclarativeRuleImpl) aOwningRule;
    String appliesTo = aFlavor.getAppliesTo();
    String pageContext = aFlavor.getPageContext();
    String pageContextClass = aFlavor.getPageContextClass();
    // Without a page context class, references are resolved from the definition's pyClassName.
    if (pageContextClass.length() == 0)
    {
      pageContextClass = aDefinition.getString("pyClassName");
    }
    // Page names are extracted once for all entries, and the ruleset context is made only when the
    // first reference that needs the emitter appears.
    List pageNames = ReferenceEmitter.extractPageNames(aDefinition);
    RulesetContext context = null;

    for (int i = 1; i <= entries.size(); i++)
    {
      String watched = entries.getPageValue(i).getString(aReferencePropName);
      // Quoted constants are skipped only for property maps; for other rules they go on to the
      // checks below.
      if (aPropertyMaps && watched.startsWith("\"") && watched.endsWith("\""))
      {
        continue;
      }
      int lastSep = watched.lastIndexOf('.');
      // A reference without any dot is rewritten with one, so Amount becomes .Amount with its last
      // dot at index 0.
      if (lastSep == -1)
      {
        oLog.warn("Watch property reference \"" + watched + "\" does not start with a leading period. Rewriting reference!");
        watched = '.' + watched;
        lastSep = 0;
      }
      // A single property with no page context is bound directly, so .Amount gives one
      // BoundReference; .Order.Amount, or any reference under a page context, goes through the
      // emitter and gives one BoundReference per path part.
      if (lastSep == 0 && pageContext.length() == 0)
      {
        results.add(new BoundReference(rule, appliesTo, watched, "When", aManager));
        continue;
      }
      if (context == null)
      {
        context = new RulesetContextImpl(aDefinition, (EngineDatabase) aThread.getDatabase());
      }
      try
      {
        // Property maps resolve against the definition's own pyClassName, and other rules against
        // their applies-to class.
        ReferenceEmitter emitter = new ReferenceEmitter(context, aPropertyMaps ? aDefinition.getString("pyClassName") : appliesTo,
          pageContext, pageContextClass, watched, pageNames, aKeepParensOnPageContextProps);
        List parts = emitter.getReferenceParts();
        for (int j = 0; j < parts.size(); j++)
        {
          results.add(new BoundReference(rule, appliesTo, (ReferencePart) parts.get(j), "When", aManager));
        }
      }
      catch (DatabaseException ex)
      {
        // For ordinary rules the failure ends the whole call and the references gathered so far
        // are lost; for property maps only this reference is dropped.
        if (!aPropertyMaps)
        {
          throw ex;
        }
        oLog.error("Unable to process Declare Index Reference: " + watched, ex);
      }
    }
    return results;
  }

  /*
   * Entry handles of the dependency network
   */

  /**
   * The entry handle of a relative reference on a page: "$P" and the page name, then the handle of
   * the reference relative to the page's class. Null when the reference is not relative or does
   * not resolve.
   */
  public String path2EntryHandle(ClipboardPage aPage, String aReference, Dictionary aDictionary)
  {
    // A null page or reference gives null without a lookup.
    if (aPage == null || aReference == null)
    {
      return null;
    }
    String relative = path2RelativeEntryHandle(aPage.getClassName(), aReference, aDictionary);
    // A reference that does not resolve gives null; otherwise, for a page named MyPage and
    // relative handle H, the result is $PMyPage followed by H.
    return relative == null ? null : prependPageNameToEntryHandle(aPage.getName(), relative);
  }

  public String prependPageNameToEntryHandle(String aPageName, String aEntryHandle)
  {
    // Interning makes equal handles the same String object, so they can be compared by identity
    // and are stored once.
    return ("$P" + aPageName + aEntryHandle).intern();
  }

  /**
   * The handle of a relative reference walked from a class: "$p" and the name of each property of
   * the path, each followed by the marker of its mode ("$g" page group, "$l" page list, "$x" single
   * page or Java object, "$X" the unknown modes); the last property must be a value property.
   * Null when the reference is not relative or a step cannot be found in the dictionary.
   */
  public String path2RelativeEntryHandle(String aClassName, String aReference, Dictionary aDictionary)
  {
    if (aClassName == null || aReference == null || !PropertyReference.isRelative(aReference))
    {
      return null;
    }
    // A class missing from the dictionary makes the first property lookup below fail with a logged
    // error.
    ClassInfo classInfo = aDictionary.getClassInfo(aClassName);
    PropertyReference.I reference = PropertyReferencePool.get(aReference, true);
    // The builder comes from a pool and must go back, which the finally block does on every
    // return; twice the reference length is only a starting capacity.
    StringBuilder handle = StringBuilderFactory.acquire(aReference.length() * 2);
    try
    {
      int size = reference.size();
      for (int i = 0; i < size; i++)
      {
        String nodeName = reference.getNodeName(i);
        // Empty node names add nothing to the handle.
        if (nodeName == null || nodeName.length() == 0)
        {
          continue;
        }
        ImmutablePropertyInfo info = classInfo == null ? null : classInfo.getImmutablePropertyInfo(nodeName);
        if (info == null)
        {
          oLog.error("Error parsing reference '" + aReference + "': Cannot find dictionary info for "
            + (classInfo == null ? aClassName : classInfo.getClassName()) + "." + nodeName);
          return null;
        }
        // The last node must hold a value (unknown, string, string list or string group mode); a
        // path ending on a page or object gives null without a log entry.
        if (i + 1 == size && !info.isModeUnknown() && !info.isModeString() && !info.isModeStringList() && !info.isModeStringGroup())
        {
          return null;
        }
        handle.append("$p").append(nodeName);
        // Mode characters not listed add no marker after the property name.
        switch (info.getMode())
        {
          case 'G':
          case 'g':
            handle.append("$g");
            break;
          case ' ':
          case '?':
          case 'J':
          case 'O':
          case 'o':
            handle.append("$x");
            break;
          case 'L':
          case 'l':
          case 'y':
            handle.append("$l");
            break;
          case 'U':
          case 'u':
            handle.append("$X");
            break;
          default:
            break;
        }
        // A page-like property moves the lookup into its embedded page class, where the next node
        // name is found; a missing class is logged and gives null.
        if (info.isModePageGroup() || info.isModePageList() || info.isModePage() || info.isModeJavaObject())
        {
          classInfo = aDictionary.getClassInfo(info.getEmbeddedPageClass());
          if (classInfo == null)
          {
            oLog.error("Error parsing reference '" + aReference + "': Cannot find dictionary info for class "
              + info.getEmbeddedPageClass() + " specified in property " + nodeName);
            return null;
          }
        }
      }
      return handle.toString().intern();
    }
    finally
    {
      StringBuilderFactory.release(handle);
    }
  }

  /*
   * Names and descriptions
   */

  /**
   * Reduces a single-level property reference to its bare name, dropping any subscript and the
   * leading dot: ".pyList(3)" gives "pyList".
   */
  public String normalizeChangeProperty(String aInput)
  {
    String result = aInput;
    // A dot after the first character marks a multi-level reference, which this method refuses, so
    // .Order.Amount throws.
    if (result.indexOf('.', 1) != -1)
    {
      throw new IllegalArgumentException("Implementation error: The value " + result + " is not a raw change property");
    }
    int groupIndex = result.indexOf('(');
    if (groupIndex != -1)
    {
      result = result.substring(0, groupIndex);
    }
    // Input without a leading dot, such as pyList, passes through once any subscript is removed;
    // an empty input fails at charAt.
    if (result.charAt(0) == '.')
    {
      result = result.substring(1);
    }
    return result;
  }

  /** Whether the class is one of the decision rule types: table, tree, map value or when. */
  public boolean isDecisionClass(String aClassName)
  {
    return DECISION_TABLE.equals(aClassName) || DECISION_TREE.equals(aClassName)
      || MAP_VALUE.equals(aClassName) || WHEN.equals(aClassName);
  }

  /**
   * The circumstance of a rule definition in words (property and value, date property and date,
   * start and end of the rule), or null when the rule has none.
   */
  public String getCircumstancePropertyDescription(ClipboardPage aDefinition)
  {
    // The four parts are added in a fixed order, each only when both its name and value are set:
    // property Region with value East and a start X reads Region = East, starts X.
    StringBuilder sb = new StringBuilder();
    appendCircumstance(sb, aDefinition.getString("pyCircumstanceProp"), "=", aDefinition.getString("pyCircumstanceVal"));
    appendCircumstance(sb, aDefinition.getString("pyCircumstanceDateProp"), "as of", aDefinition.getString("pyCircumstanceDate"));
    appendCircumstance(sb, "starts", "", aDefinition.getString("pyRuleStarts"));
    appendCircumstance(sb, "ends", "", aDefinition.getString("pyRuleEnds"));
    // An empty description is returned as null, not as an empty string.
    return sb.length() == 0 ? null : sb.toString();
  }

  private static void appendCircumstance(StringBuilder aSb, String aName, String aJoin, String aValue)
  {
    if (aValue == null || aValue.length() == 0 || aName == null || aName.length() == 0)
    {
      return;
    }
    // The separator goes only between parts, never before the first.
    if (aSb.length() > 0)
    {
      aSb.append(", ");
    }
    aSb.append(aName).append(' ');
    // The start and end parts pass an empty join, so only one space separates their name and
    // value.
    if (aJoin.length() > 0)
    {
      aSb.append(aJoin).append(' ');
    }
    aSb.append(aValue);
  }

  /** The chaining mode (pyMode) of an expression rule in the words of its rule form. */
  public String expressionModeConstantToString(ClipboardPage aRule)
  {
    String mode = aRule.getString("pyMode");
    // A blank mode counts as the default, a change of inputs; an unknown one comes back as stored.
    if ("INPUTSCHANGE".equals(mode) || mode.length() == 0)
      return "Whenever inputs change";
    if ("MISSINGOREMPTY".equals(mode))
      return "When used, if no value present";
    if ("MISSING".equals(mode))
      return "When used, if property is missing";
    if ("ALWAYS".equals(mode))
      return "Whenever used";
    if ("RULECOLLECTION".equals(mode))
      return "When applied by a rule collection";
    return mode;
  }

  /** The context behaviour (pyContextBehavior) of an expression rule in the words of its rule form. */
  public String expressionContextBehaviorConstantToString(ClipboardPage aRule)
  {
    String behavior = aRule.getString("pyContextBehavior");
    // A blank behaviour counts as context bound; an unknown one comes back as stored.
    if ("Bound".equals(behavior) || behavior.length() == 0)
      return "Context bound";
    if ("Contained".equals(behavior))
      return "Contained in the listed classes";
    if ("Free".equals(behavior))
      return "Regardless of any pages it is contained in";
    return behavior;
  }
}
