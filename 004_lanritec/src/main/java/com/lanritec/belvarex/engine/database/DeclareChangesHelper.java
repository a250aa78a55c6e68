/*
 * Keeps the System-Declare-Changes table in step with declarative rules, recording for each rule
 * which classes, properties and referenced rules it depends on. initialize must run first: it
 * checks that the class exists and that its table has the needed columns, and only then turns on a
 * process-wide flag. While that flag is off, the save and delete hooks return at once. When a rule
 * is saved, the code queues a delete of the rule's old change rows. It then wraps the page in a
 * rule object and turns each reference into a change page, dropping duplicates. Finally it queues
 * inserts for those pages, plus a cache-clear pulse for each other class the rule depends on.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.cbi.BaseRule;
import com.lanritec.belvarex.engine.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.engine.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.engine.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.engine.infengine.cbi.ITrackableReference;
import com.lanritec.belvarex.engine.infengine.cbi.IndexRule;
import com.lanritec.belvarex.engine.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.engine.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.engine.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DeferredOperation;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeclareChangesHelper
{
  public static final String COPYRIGHT =
    "Copyright (c) 2006  " + "Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: DeclareChangesHelper.java,v 1.5 2007/04/13 13:24:11 devuser Exp $");

  final protected static LogHelper oLog = new LogHelper(DeclareChangesHelper.class);
  
  /**
   * Synchronized on the singleton, the same lock initialize takes when it sets the flag, so every
   * thread sees the flag once it is set.
   */
  private final synchronized boolean isEnabledImpl()
  {
    return mIsEnabled;
  }

  /**
   * Singleton used only to hold the enabled flag and to serve as its lock; the private constructor
   * keeps it the only instance.
   */
  private final static DeclareChangesHelper gInstance = new DeclareChangesHelper();
  /**
   * Stays false until initialize finds a valid schema; nothing in this class sets it back to
   * false.
   */
  private boolean mIsEnabled = false;
  private DeclareChangesHelper()
  {
  }

  /**
   * Initializes the Declare Change Table Maintenance tool.
   * 
   *
   */
  public final static boolean initialize(PRThreadImpl aThread)
    throws ConfigurationException, com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Stays null when the class cannot be resolved, which sends control to the warning branch
    // below.
    ClassDefinitionImpl cdiChanges = null;
    try // get class to test for correct table schema
    {
      cdiChanges = ClassMap.getClassMap().getDef("System-Declare-Changes");
    }
    catch (com.lanritec.belvarex.pub.database.BadClassDefinitionException bcdEx)
    {
      // Logged only at debug level because the null check below already reports the missing class
      // as a forced warning.
      oLog.debug("Unable to obtain class System-Declare-Changes", bcdEx);
    }
	
    if (cdiChanges != null)
    {
      //Ensure table schema is correct
      String sTableName = cdiChanges.getTable().getTableName();
      // The table name here is resolved for the calling thread's database, while sTableName above
      // serves only in the error message.
      DatabaseTableImpl dtiChangesStore = 
        ClassMap.getClassMap().getTableName(
          "System-Declare-Changes",
          (DatabaseImpl) aThread.getDatabase());
      // Column metadata for the resolved table; the checks below need it to decide whether the
      // feature can be enabled.
      TableInformation tiChangeStore =
        TableInformationMap.getDBTableMap().get(dtiChangesStore, (DatabaseImpl) aThread.getDatabase());

      //Test whether important columns exist in this table
      if (tiChangeStore.getColumn("pxChangeClass") == null
        || tiChangeStore.getColumn("pxChangeProperty") == null
        || tiChangeStore.getColumn("pxChangeType") == null
        || tiChangeStore.getColumn("pxDefIndex") == null
        || tiChangeStore.getColumn("pxRuleKey") == null
        || tiChangeStore.getColumn("pxRuleSet") == null
        || tiChangeStore.getColumn("pxRuleSetVersion") == null)
      {
        // Any single missing column leaves the feature off; this is only logged, so the server
        // keeps running without change tracking.
        oLog.error("The table \"" + sTableName + "\" has the incorrect schema for instances of System-Declare-Changes");
      }
      else
      {
        // Taken on the same monitor as isEnabledImpl so the write is visible to later readers.
        synchronized (gInstance)
        {
          //Activates the feature in the current VM.
          gInstance.mIsEnabled = true;
        }
        oLog.infoForced("Declare Changes Table Maintenance Initialized.");
      }
    }
    else
    {
      oLog.warnForced("Unable to locate System-Declare-Changes; no change table available");
    }

    // Returns the shared flag rather than a local result, so it is true if an earlier call already
    // enabled it, even when this call found a problem.
    return isEnabled();
  }

  /**
   * Returns true if the helper is properly configured, and maintaining changes
   * to the associated table.
   * 
   * 
   */
  public final static boolean isEnabled()
  {
    return gInstance.isEnabledImpl();
  }

  /**
   * Each matching branch first queues removal of the rule's existing change rows and then queues
   * the new ones. Re-saving a rule therefore replaces its rows instead of adding to them.
   */
  protected final static void onSave(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Read before the enabled check, so aInstance must not be null even when the feature is off.
    String sPageClass = aInstance.getClassName();

    // This can be triggered in a place without a valid thread. In such cases,
    // if we were to hit a place where aThread is used, it will break.
    if (!isEnabled())
    {
      return;
    }

    // Class names are matched exactly and are case sensitive; the five named declare classes each
    // use their own rule wrapper.
    if (sPageClass.equals("Rule-Declare-Constraints"))
    {
      deleteChangesForRule(aInstance, aOps);
      createChangesForContraints(aThread, aInstance, aOps);
    }
    else if (sPageClass.equals("Rule-Declare-Expressions"))
    {
      deleteChangesForRule(aInstance, aOps);
      createChangesForExpressions(aThread, aInstance, aOps);
    }
    else if (sPageClass.equals("Rule-Declare-Index"))
    {
      deleteChangesForRule(aInstance, aOps);
      createChangesForIndex(aThread, aInstance, aOps);
    }
    else if (sPageClass.equals("Rule-Declare-OnChange"))
    {
      deleteChangesForRule(aInstance, aOps);
      createChangesForOnChange(aThread, aInstance, aOps);
    }
    else if (sPageClass.equals("Rule-Declare-Trigger"))
    {
      deleteChangesForRule(aInstance, aOps);
      createChangesForTrigger(aThread, aInstance, aOps);
    }
    else if (DictionaryName.oDeclarativeKeyNames.containsKey(sPageClass)
      && !sPageClass.equals("Rule-Obj-Property"))
    {
      // Other decision rules: anything in the dictionary with a declarative
      // key. Exclude properties
      deleteChangesForRule(aInstance, aOps);
      // Any class listed in the dictionary's declarative key names, other than Rule-Obj-Property,
      // is handled as a decision rule.
      createChangesForDecision(aThread, aInstance, aOps);
    }
  }

  /**
   * Only queues deletes, so it needs no thread. Unlike onSave, it matches a fixed list of nine
   * class names rather than the dictionary lookup.
   */
  protected final static void onDelete(ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    String sPageClass = aInstance.getClassName();

    // This can be triggered in a place without a valid thread. In such cases,
    // if we were to hit a place where aThread is used, it will break.
    if (!isEnabled())
    {
      return;
    }

    if (sPageClass.equals("Rule-Declare-Constraints")
      || sPageClass.equals("Rule-Declare-Expressions")
      || sPageClass.equals("Rule-Declare-Index")
      || sPageClass.equals("Rule-Declare-OnChange")
      || sPageClass.equals("Rule-Declare-Trigger")
      || sPageClass.equals("Rule-Declare-DecisionTable")
      || sPageClass.equals("Rule-Declare-DecisionTree")
      || sPageClass.equals("Rule-Obj-MapValue")
      || sPageClass.equals("Rule-Obj-When"))
    {
      // Pages of any other class leave the change table untouched.
      deleteChangesForRule(aInstance, aOps);
    }
  }

  private final static void deleteChangesForRule(ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // The delete is queued, not run, so it takes effect with the other deferred operations. It is
    // keyed by the page's pzInsKey.
    aOps.add(aOps.new DeleteChangesForInstance(aInstance.getString("pzInsKey")));
  }

  /**
   * Deletes every change row whose pxRuleKey equals aRuleKey in a single prepared statement. An
   * SQLException is wrapped into the engine's database exception, together with the SQL text.
   */
  protected final static void performDelete(String aRuleKey, DatabaseTableImpl aChangeTable, DatabaseImpl aDB)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Declared outside the try so the catch can report the SQL; it is still null if getting the
    // connection fails.
    String deleteSQL = null;
    try
    {
      DatabaseConnection connection = aDB.getConnectionStore().getConnection(aChangeTable.getDBName());
      // The key is bound as a parameter rather than concatenated, so quotes in a rule key cannot
      // break the statement.
      deleteSQL = StringUtils.concat(0, "delete from ", aChangeTable.getTableName(), " where pxRuleKey = ?");
      DatabasePreparedStatement stmt = connection.prepareStatement(deleteSQL, null, "delete", aChangeTable.getTableName());
      try
      {
        stmt.setString(1, aRuleKey);
        // The row count is used only for the debug log; deleting zero rows is not an error.
        int nResultCount = stmt.executeUpdate();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Deleted " + nResultCount + " changes for declarative rule " + aRuleKey);
        }
      }
      finally
      {
        // Runs even when executeUpdate throws, so the statement is released before the
        // SQLException is wrapped.
        stmt.close();
      }
    }
    catch (SQLException ex)
    {
      throw
        ExceptionInformation.createExceptionDueToDBFailure(
          ex,
          30,
          "Problem clearing out changes for instance " + aRuleKey,
          aChangeTable.getDBName(),
          deleteSQL,
          null);
    }
  }

  /**
   * Watch references are processed before rule references. Each call to prepareDeclareChange
   * passes exactly one of the two reference kinds, as that method requires.
   */
  private final static void createChangesForContraints(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    ConstraintRule crRef = new ConstraintRule(aThread, aInstance);

    //Generate changes
    ArrayList alChanges = new ArrayList();
    // Collects upper-cased names of other classes this rule depends on; transferToOpsList turns
    // each into one cache-clear pulse.
    ArrayList alClassResets = new ArrayList();
    List lstWatchRefs = crRef.getWatchReferences();
    // A null list means the rule has no references of that kind.
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, crRef, itrEntry, null);
      }
    List lstRuleRefs = crRef.getRuleReferences();
    if (lstRuleRefs != null)
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, crRef, null, rrEntry);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Follows the same watch-then-rule-reference pattern, using a DecisionRule wrapper for any
   * dictionary-declared decision class.
   */
  private final static void createChangesForDecision(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    DecisionRule drRef = new DecisionRule(aThread, aInstance);

    //Generate changes
    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();
    List lstWatchRefs = drRef.getWatchReferences();
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, drRef, itrEntry, null);
      }
    List lstRuleRefs = drRef.getRuleReferences();
    if (lstRuleRefs != null)
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, drRef, null, rrEntry);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Target references are added first, so they get the lowest pxDefIndex values. Because the
   * duplicate check ignores change type, a watch on the same class and property as a target adds
   * no row.
   */
  private final static void createChangesForExpressions(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    ExpressionRule erRef = new ExpressionRule(aThread, aInstance);

    // Check to make sure there is a target; without one the rule won't work.
    // The rule's availability tells a broken rule from a removed one.
    //
    List lstTargetRefs = erRef.getTargetReferences();
    // A null or empty target list leads either to a silent return or to an exception, depending on
    // availability.
    if (lstTargetRefs == null || lstTargetRefs.size() == 0)
    {
      // A rule marked as not available has been removed and needs no changes.
      // In every other case a rule without targets is an error.
      //
      String sAvailability = aInstance.getString("pyRuleAvailable");
      // Only the exact string "No" counts as removed; the old rows were already queued for
      // deletion, so the rule ends with no change rows.
      if (sAvailability.equals("No"))
        return;
      // Unchecked, so it aborts the save path after the delete has already been queued.
      throw new IllegalStateException("Detected no target properties for rule: " + erRef.getInsKey());
    }

    //Generate changes
    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    for (int i = 0; i < lstTargetRefs.size(); i++)
    {
      ITrackableReference itrEntry = (ITrackableReference) lstTargetRefs.get(i);
      prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
    }

    List lstWatchRefs = erRef.getWatchReferences();
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
      }
    List lstRuleRefs = erRef.getRuleReferences();
    if (lstRuleRefs != null)
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, erRef, null, rrEntry);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Only watch references are recorded for index rules; rule references are not asked for.
   */
  private final static void createChangesForIndex(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    IndexRule irRef = new IndexRule(aThread, aInstance);

    //Generate changes
    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();
    List lstWatchRefs = irRef.getWatchReferences();
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, irRef, itrEntry, null);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Same pattern as constraints, using an OnChangeRule wrapper.
   */
  private final static void createChangesForOnChange(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    OnChangeRule ocrRef = new OnChangeRule(aThread, aInstance);

    //Generate changes
    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();
    List lstWatchRefs = ocrRef.getWatchReferences();
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ocrRef, itrEntry, null);
      }
    List lstRuleRefs = ocrRef.getRuleReferences();
    if (lstRuleRefs != null)
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ocrRef, null, rrEntry);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Same pattern as constraints, using a TriggerRule wrapper.
   */
  private final static void createChangesForTrigger(PRThreadImpl aThread, ClipboardPage aInstance, DeferredOperations aOps)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Get out references to referenced items.
    TriggerRule trRef = new TriggerRule(aThread, aInstance);

    //Generate changes
    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();
    List lstWatchRefs = trRef.getWatchReferences();
    if (lstWatchRefs != null)
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, trRef, itrEntry, null);
      }
    List lstRuleRefs = trRef.getRuleReferences();
    if (lstRuleRefs != null)
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, trRef, null, rrEntry);
      }

    //Write changes to operation list
    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * Builds one System-Declare-Changes page for a single reference and appends it to
   * aOtherDefinitions unless an equal one is already there. It also records any other class that
   * must be rebuilt.
   */
  private final static void prepareDeclareChange(
    PRThreadImpl aThread,
    ArrayList aOtherDefinitions,
    ArrayList aClassesToRebuild,
    BaseRule aSourceRule,
    ITrackableReference aReference,
    ReferencedRule aRuleReference)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Assert that only one can be passed in
    if ((aReference == null && aRuleReference == null)
      || (aReference != null && aRuleReference != null))
      throw new IllegalStateException("Implementation error.");

    // Only the fields that match the reference kind are filled in; the rest stay null and take
    // part in the duplicate check as empty strings.
    String sChangeClass = null;
    String sChangeProperty = null;
    String sChangeType = null;
    String sChangeRuleObjClass = null;
    String sChangeRulePurpose = null;
    if (aReference != null)
    {
      // The property is normalized before it is compared and stored, so spellings that normalize
      // the same count as one dependency.
      sChangeClass = aReference.getLeafChangeClass();
      sChangeProperty = DeclarativeCommon.normalizeChangeProperty(aReference.getLeafChangeProperty());
      sChangeType = aReference.getChangeType();
    }
    else
    {
      sChangeClass = aRuleReference.getAppliesTo();
      sChangeRuleObjClass = aRuleReference.getObjClass();
      sChangeRulePurpose = aRuleReference.getPurpose();
      // Rule references always get change type "RReq"; trackable references take theirs from the
      // reference.
      sChangeType = "RReq";
    }

    //Make sure this dependency hasn't been added yet
    boolean bAddPage = true;
    // A linear scan that stops at the first match. For example, two watches on class A, property X
    // yield one page. The class is compared case sensitively here, unlike the rebuild check below.
    for (int i = 0; i < aOtherDefinitions.size() && bAddPage; i++)
    {
      ClipboardPage cpDefinition = (ClipboardPage) aOtherDefinitions.get(i);
      // A definition counts as a duplicate when class, property, object class and purpose all
      // match; a missing value on either side is treated as an empty string.
      if (cpDefinition.getString("pxChangeClass").equals(sChangeClass)
        && sameValue(cpDefinition.getString("pxChangeProperty"), sChangeProperty)
        && sameValue(cpDefinition.getString("pxChangeObjClass"), sChangeRuleObjClass)
        && sameValue(cpDefinition.getString("pxChangePurpose"), sChangeRulePurpose))
        bAddPage = false;
    }

    if (bAddPage)
    {
      //Define a new change
      ClipboardPage cpNewDef = aThread.createPage("System-Declare-Changes", "");
      // A trackable reference stores a property, and a rule reference stores an object class and
      // purpose, never both.
      if (aReference != null)
        cpNewDef.putString("pxChangeProperty", sChangeProperty);
      else
      {
        cpNewDef.putString("pxChangeObjClass", sChangeRuleObjClass);
        cpNewDef.putString("pxChangePurpose", sChangeRulePurpose);
      }
      cpNewDef.putString("pxChangeClass", sChangeClass);
      cpNewDef.putString("pxChangeType", sChangeType);
      // The index is the list size before this page is added. The first page gets 0, the next 1,
      // and so on; duplicates consume no index.
      cpNewDef.putString("pxDefIndex", Integer.toString(aOtherDefinitions.size()));

      cpNewDef.putString("pxRuleAppliesTo", aSourceRule.getAppliesTo());
      cpNewDef.putString("pxRuleKey", aSourceRule.getInsKey());
      cpNewDef.putString("pxRuleObjClass", aSourceRule.getObjClass());
      cpNewDef.putString("pxRuleSet", aSourceRule.getRuleSet());
      cpNewDef.putString("pxRuleSetVersion", aSourceRule.getRuleSetVersion());

      // Check to see if this definition is imposing dependencies on another class, if
      // so, get the class name and extract it to our calling method.
      if (!sChangeClass.equalsIgnoreCase(aSourceRule.getAppliesTo()))
      {
        // Upper-casing makes "Data-A" and "DATA-A" one entry, so the class gets a single pulse
        // message.
        String sChangeClassNormalized = sChangeClass.toUpperCase();
        if (!aClassesToRebuild.contains(sChangeClassNormalized))
          aClassesToRebuild.add(sChangeClassNormalized);
      }

      // Both the handle and the instance name take the filled page, so they are computed after
      // every field above is set.
      String sChangeInsKey = aThread.getDatabase().getHandle(cpNewDef);
      cpNewDef.putString(
        "pxInsName",
        InstanceName.getInstanceName(
          cpNewDef,
          (ClassDefinitionImpl) aThread.getDatabase().getClassDef("System-Declare-Changes")));
      cpNewDef.putString("pzInsKey", sChangeInsKey);
      aOtherDefinitions.add(cpNewDef);
    }
  }

  /**
   * Treats null and the empty string as equal: a stored null against a value of "" gives true,
   * while "x" against null gives false.
   */
  private static boolean sameValue(String aStored, String aValue)
  {
    String sStored = aStored == null ? "" : aStored;
    return sStored.equals(aValue == null ? "" : aValue);
  }

  /**
   * Queues one insert per definition page, then one pulse message per class name, in that order.
   * Both lists are cleared, so the caller's lists come back empty.
   */
  private final static void transferToOpsList(DeferredOperations aOps, ArrayList aDefinitions, ArrayList aClassClears)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    for (int i = 0; i < aDefinitions.size(); i++)
    {
      ClipboardPage cpValue = (ClipboardPage) aDefinitions.get(i);
      aOps.add(aOps.new InsertDeclareChange(cpValue));
    }
    aDefinitions.clear();

    for (int i = 0; i < aClassClears.size(); i++)
    {
      String sClassToClear = (String) aClassClears.get(i);
      // Each class name in the list produces its own System-Updates-Cache pulse message.
      aOps.add(
        aOps.new InsertSystemPulseMessage(
          "CLDEC",
          "System-Updates-Cache",
          "",
          sClassToClear,
          false,
          true));
    }
    aClassClears.clear();
  }

  /**
   * Takes the class group encoded in the handle, then returns the class name recorded in the
   * dictionary's class info for it.
   */
  public static String getObjClassFromKey(PRThreadImpl aThread, String aInsKey)
  {
    String sRawName = InstanceName.getClassGroupFromHandle(aInsKey);
    return aThread.getDictionary().getClassInfo(sRawName).getClassName();
  }

  /**
   * Resolves the class definition from the handle's class group and uses it to turn the key into
   * an instance name; it throws if that class cannot be found.
   */
  public static String getKeyStringFromKey(String aInsKey) throws BadClassDefinitionException
  {
    String sClassName = InstanceName.getClassGroupFromHandle(aInsKey);
    ClassDefinitionImpl cdiRef = ClassMap.getClassMap().getDef(sClassName);
    return InstanceName.convertInstanceKeyToName(cdiRef, aInsKey);
  }

  // Returns the class the instance is defined on, as encoded in its handle.
  //
  public static String getAppliesToClass(String aInsKey)
  {
    return InstanceName.getDefinedOnClassFromHandle(aInsKey);
  }

  /**
   * Looks the key up directly in the pending deferred operations of the thread's database.
   */
  public static boolean isMarkedForDeletion(PRThreadImpl aThread, String aInsKey)
  {
    // A key counts as marked for deletion when a pending delete for it
    // is already queued in the deferred operations.
    //
    Object objRef =
      ((DatabaseImpl) aThread.getDatabase()).getDeferredOperationsForUpdate().get(aInsKey);
    if (objRef == null)
      return false;
    // Any other kind of pending operation for the key, or none at all, gives false.
    if (objRef instanceof DeferredOperation.DeleteInstance)
      return true;
    return false;
  }
}
