package com.lanritec.belvarex.exec.internal.declare;

import org.apache.commons.lang.StringUtils;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.exec.external.declare.DeclareChangesHelper;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.PRExecProviderImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AutoPopulateRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ConstraintRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.CustomDeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DecisionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ExpressionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.GlobalDeclarativeClass;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.IndexRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LazyDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.OnChangeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DeferredOperation;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class DeclareChangesHelperImpl extends LazyDeclarativeCacheManagerMember implements DeclareChangesHelper
{

  private static final String SYMBOLIC_PAGE_NAME_NOT_ALLOWED = "SymbolicPageNameNotAllowed" + "\t";

  private static final String VERSION = ModuleVersion.register("$Id: DeclareChangesHelperImpl.java 204910 2016-07-25 03:39:47Z devuser $");

  protected static final LogHelper oLog = new LogHelper(DeclareChangesHelperImpl.class);
  public static final boolean gStrictCachesForHelperCaches = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/strictCachesForHelperCaches", false);
  private static final Set<String> gClassesThatGenerateDeclareChanges = new HashSet<String>();

  /** The built-in classes that generate declare changes. */
  private static final Set<String> gStandardClassesThatGenerateDeclareChanges = new HashSet<String>();

  /* We start off assuming that declaratives are NOT enabled */
  private AtomicBoolean mIsEnabled = new AtomicBoolean(false);

  static
  {
    // These are classes the all case alter change tables during save or delete operations. 
    // Additional class must be added here if they want the single instance save/delete 
    // to perform this operation
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-Constraints");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-Expressions");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-Index");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-OnChange");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-Trigger");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-DecisionTable");
    gClassesThatGenerateDeclareChanges.add("Rule-Declare-DecisionTree");
    gClassesThatGenerateDeclareChanges.add("Rule-Obj-MapValue");
    gClassesThatGenerateDeclareChanges.add("Rule-Circumstance-Template");
    gClassesThatGenerateDeclareChanges.add("Rule-Obj-When");

    gClassesThatGenerateDeclareChanges.add("Rule-Obj-Property");

    // Keep track of the classes in the built-in ruleset
    gStandardClassesThatGenerateDeclareChanges.addAll(gClassesThatGenerateDeclareChanges);
  }

  /**
   * <p>
   * Obtain the rule family of the specified rule.
   * </p>
   * @param aInsName the name of the rule to get the family for.
   * @return a string containing the family name of the rule.
   */
  public static String getFamilyFromInsName(String aInsName)
  {
    // The text after the first '!' is the family, so "A!B" gives "B"; with no '!', the whole name
    // is returned as it is.
    int nClassNameCheck = aInsName.indexOf('!');
    String familyName;
    if (nClassNameCheck != -1)
    {
      familyName = aInsName.substring(nClassNameCheck + 1);
    }
    else
    {
      familyName = aInsName;
    }
    return familyName;
  }

  @Override
  public final Set getClassesThatGenerateDeclareChanges()
  {
    return gClassesThatGenerateDeclareChanges;
  }

  public final Set getStandardClassesThatGenerateDeclareChanges()
  {
    return gStandardClassesThatGenerateDeclareChanges;
  }


  @Override
  public final boolean initialize()
  {
    ClassDefinition cdiChanges = PREngineProvider.getData().getClassMap().getDefOrNull("System-Declare-Changes");
    if (cdiChanges == null)
    {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Unable to obtain class System-Declare-Changes", t);
      }
    }

    if (cdiChanges != null)
    {
      // compareAndSet makes enabling one-way; once this helper is enabled, no later call disables
      // it.
      mIsEnabled.compareAndSet(false, true);
      if (oLog.isInfoEnabled())
      {
        String logMessage = String.format("Declare Changes Table Maintenance Initialized");
        if (isMultiTenantEnvironment())
        {
          logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
        }

        if (oLog.isTraceEnabled())
        {
          oLog.trace(logMessage, new Throwable());
        }
        else
        {
          oLog.info(logMessage);
        }
      }
    }
    else
    {
      String logMessage = String.format("Unable to locate System-Declare-Changes; no change table available");
      if (isMultiTenantEnvironment())
      {
        logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
      }

      if (oLog.isTraceEnabled())
      {
        oLog.trace(logMessage, new Throwable());
      }
      else
      {
        oLog.warnForced(logMessage);
      }

    }

    return isEnabled();
  }

  @Override
  public final boolean isEnabled()
  {
    return mIsEnabled.get();
  }


  /** {@inheritDoc} */
  @Override
  public final void onSave(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    String sPageClass = aInstance.getClassName();
    if (!isEnabled())
      return;

    try
    {
      // A rule that is checked out has a nonblank pxInstanceLockedBy; its private copy must not
      // alter the shared change table.
      String pxInstanceLockedBy = aInstance.getStringIfPresent("pxInstanceLockedBy", true);
      boolean bThisIsACheckedOutRule = ((pxInstanceLockedBy != null) && (pxInstanceLockedBy.trim().length() > 0));
      if (bThisIsACheckedOutRule || !isADeclarative(aInstance))
      {
        return;
      }

      // Existing rows for the rule are always queued for deletion before any new rows, so a save
      // replaces the rule's changes instead of adding to them.
      deleteChangesForRule(aInstance, aOps);

      if (oLog.isDebugEnabled())
      {
        String logMessage = String.format("Recreating System-Declare-Changes for rule '%s' as part of save action", aInstance.getString("pzInsKey"));
        if (isMultiTenantEnvironment())
        {
          logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
        }
        if (oLog.isTraceEnabled())
        {
          oLog.trace(logMessage, new Throwable());
        }
        else
        {
          oLog.debug(logMessage);
        }
      }

      // Blocked rules get no new changes
      if ("Blocked".equals(aInstance.getStringIfPresent(".pyRuleAvailable", true)))
        return;

      if (sPageClass.equals("Rule-Declare-Constraints"))
      {
        createChangesForContraints(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Declare-Expressions"))
      {
        createChangesForExpressions(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Declare-Index"))
      {
        createChangesForIndex(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Declare-OnChange"))
      {
        createChangesForOnChange(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Declare-Trigger"))
      {
        createChangesForTrigger(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Obj-Property"))
      {
        createChangesForProperty(aThread, aInstance, aOps);
      }
      else if (sPageClass.equals("Rule-Declare-DecisionTable") || sPageClass.equals("Rule-Declare-DecisionTree") || sPageClass.equals("Rule-Obj-When")
          || sPageClass.equals("Rule-Circumstance-Template") || sPageClass.equals("Rule-Obj-MapValue"))
      {
        createChangesForDecision(aThread, aInstance, aOps);
      }
      else if (isACustomDeclarative(aInstance))
      {
        createChangesForCustomRule(aThread, aInstance, aOps);
      }

    }
    catch (DatabaseException ex)
    {
      String logMessage = String.format("Failed to recreate System-Declare-Changes for rule '%s' as part of save action, try re-saving the rule.", aInstance.getString("pzInsKey"));

      // The failure is only logged, not rethrown
      if (oLog.isDebugEnabled())
      {
        oLog.error(logMessage, ex);
      }
      else
      {
        oLog.error(logMessage + ", enable debug logging for class DeclareChangesHelperImpl to get stack trace\n" + ex.toString());
      }
    }
  }

  private boolean isADeclarative(ClipboardPage aInstance)
  {
    String className = aInstance.getClassName();
    if (getClassesThatGenerateDeclareChanges().contains(className))
    {
      return true;
    }
    else if (isACustomDeclarative(aInstance))
    {
      // A custom declarative class, once seen, is added to the shared static set and stays there
      // for the life of the JVM, so later lookups find it without reading pyIsDeclarative.
      gClassesThatGenerateDeclareChanges.add(className); // Remember the custom declarative class
      return true;
    }
    return false;
  }

  private void createChangesForCustomRule(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    DeclarativeRuleImpl ocrRef = new CustomDeclarativeRuleImpl(aThread, aInstance, getManager());

    List alChanges = new ArrayList();
    List alClassResets = new ArrayList();

    List lstWatchRefs = ocrRef.getWatchReferences();

    if (oLog.isDebugEnabled() && (lstWatchRefs == null || lstWatchRefs.isEmpty()))
    {
      oLog.error("There are no property references to watch");
    }

    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ocrRef, itrEntry, null);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }

  private boolean isACustomDeclarative(ClipboardPage aInstance)
  {
    return aInstance.getBoolean("pyIsDeclarative");
  }

  /** {@inheritDoc} */
  @Override
  public final void onDelete(ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    if (!isEnabled())
      return;

    if (isADeclarative(aInstance))
    {
      if (oLog.isDebugEnabled())
      {
        String logMessage = String.format("Deleting System-Declare-Changes for rule '%s' as part of delete action", aInstance.getString("pzInsKey"));
        if (isMultiTenantEnvironment())
        {
          logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
        }
        if (oLog.isTraceEnabled())
        {
          oLog.trace(logMessage, new Throwable());
        }
        else
        {
          oLog.debug(logMessage);
        }
      }

      deleteChangesForRule(aInstance, aOps);

    }
  }

  private boolean isMultiTenantEnvironment()
  {
    return PREngineProvider.getData().isMultiTenantEnvironment();
  }


  private final void deleteChangesForRule(ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    String handle = aInstance.getString("pzInsKey");

    aOps.add(aOps.ctorDeleteChangesForInstance(handle));

    if (gStrictCachesForHelperCaches)
    {
      // Under strict helper caches a pulse carrying "isDelete&pxRuleKey=<key>" is also queued so
      // other nodes drop their cached entries for the rule.
      aOps.add(aOps.ctorInsertSystemPulseMessage("CLDEC", "", handle, "isDelete&" + "pxRuleKey" + "=" + handle, false, true));
    }
  }

  @Override
  public final void performDelete(String aRuleKey, DatabaseTable aChangeTable, EngineDatabase aDB) throws DatabaseException
  {
    String deleteSQL = null;
    String tenantHash = null;
    try
    {
      DatabaseConnection connection = aDB.getConnectionStore().getConnection(aChangeTable.getDBName());

      StringBuilder sb = StringBuilderFactory.acquire(512);
      sb.append("delete from ").append(aChangeTable.getFullyQualifiedTableName()).append(" where pxRuleKey = ?");

      // In a multi-tenant environment pzTenantId is part of the predicate
      if (isMultiTenantEnvironment())
      {
        PRThread thread = aDB.getThread();
        if (thread == null)
        {
          // Without a thread, fall back to the default shared tenant
          tenantHash = TenantIdentifier.oDefaultShared.getTenantName();

          oLog.warnForced("Invalidating declaratives for rule " + "pxRuleKey" + "=\"" + aRuleKey + "\" " + "assuming default tenant of " + "\"" + TenantIdentifier.oDefaultShared.getTenantName() + "\" " + "because thread is NULL.");
        }
        else
        {
          tenantHash =  ((IPRRequestor) thread.getRequestor()).getTenantIdentifier().getTenantHash();
        }
        sb.append(" and ").append("pzTenantId").append(" = ?");
      }

      deleteSQL = StringBuilderFactory.exchangeForString(sb);

      DatabasePreparedStatement stmt = connection.prepareStatement(deleteSQL, null, null, aChangeTable.getTableName());

      try
      {
        stmt.setString(1, aRuleKey);
        // The tenant parameter is bound only when the tenant predicate was appended; in
        // multi-tenant mode tenantHash is always set, either from the requestor or the default
        // shared tenant.
        if (tenantHash != null)
        {
          stmt.setString(2, tenantHash);
        }
        
        int nResultCount = stmt.executeUpdate();

        if (oLog.isDebugEnabled())
        {
          oLog.debug("Deleted " + nResultCount + " changes for declarative rule " + aRuleKey);
        }
      }
      finally
      {
        // The statement is closed even when executeUpdate throws; the SQLException is then turned
        // into a DatabaseException carrying the SQL text.
        stmt.close();
      }

    }
    catch (SQLException ex)
    {
      throw PREngineProvider.getData().invokeExceptionInformationCreateExceptionDueToDBFailure(ex, 30, "Problem clearing out changes for instance " + aRuleKey, aChangeTable.getDBName(), deleteSQL, null);
    }
  }

  /**
   * <p>
   * Creates the references for constraints.
   * </p>
   * @param aThread the thread doing the processing.
   * @param aInstance the rule to process for changes.
   * @param aOps the changed operations to add to.
   * @throws DatabaseException if there's a problem.
   */
  private final void createChangesForContraints(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    ConstraintRuleImpl crRef = new ConstraintRuleImpl(aThread, aInstance, getManager());

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList(); 

    List lstWatchRefs = crRef.getWatchReferences();

    // For constraints, we care about the property watches.
    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, crRef, itrEntry, null);
      }
    }

    List lstRuleRefs = crRef.getRuleReferences();

    if (lstRuleRefs != null)
    {
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, crRef, null, rrEntry);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }


  private final void createChangesForDecision(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    DecisionRuleImpl ruleRef = new DecisionRuleImpl(aThread, aInstance, getManager());

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    List lstTargetRefs = ruleRef.getTargetReferences();

    // Decision rules must return a non-null target list; there is no null check as there is for
    // watches and rule references.
    for (int i = 0; i < lstTargetRefs.size(); i++)
    {
      ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstTargetRefs.get(i);
      prepareDeclareChange(aThread, alChanges, alClassResets, ruleRef, itrEntry, null);
    }

    List lstWatchRefs = ruleRef.getWatchReferences();

    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ruleRef, itrEntry, null);
      }
    }

    List lstRuleRefs = ruleRef.getRuleReferences();

    if (lstRuleRefs != null)
    {
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ruleRef, null, rrEntry);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * <p>
   * Creates the references for expressions.
   * </p>
   * @param aThread the thread doing the processing.
   * @param aInstance the rule to process for changes.
   * @param aOps the changed operations to add to.
   * @throws DatabaseException if there's a problem.
   */
  private final void createChangesForExpressions(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    // The handle comes from the page when present, otherwise it is computed; if computing it
    // fails, insHandle stays null and the cache lookup below runs with null.
    String insHandle = aInstance.getStringIfPresent("pzInsKey");
    if (insHandle == null)
    {
      try
      {
        insHandle = aThread.getDatabase().getHandle(aInstance);
      }
      catch (DatabaseException e)
      {
        // only catch that possible exception
      }
    }

    ExpressionRuleImpl erRef = (ExpressionRuleImpl) PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(insHandle);

    // A cached rule that only holds a partial definition is completed from the page being saved;
    // any other case builds a fresh rule, so a complete cached rule is not reused.
    if (erRef != null && erRef.requiresFullDefinition())
    {
      erRef.prepareFullDefinition(aThread, aInstance);
    }
    else
    {
      erRef = new ExpressionRuleImpl(aThread, aInstance, PRExecProviderImpl.getInternalDeclarativeCacheManagerImpl());
    }

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    List lstTargetRefs = erRef.getTargetReferences();

    if (lstTargetRefs != null && !lstTargetRefs.isEmpty())
    {
      for (int i = 0; i < lstTargetRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstTargetRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
      }

      List lstWatchRefs = erRef.getWatchReferences();

      if (lstWatchRefs != null)
      {
        for (int i = 0; i < lstWatchRefs.size(); i++)
        {
          ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
          prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
        }
      }

      List lstRuleRefs = erRef.getRuleReferences();

      if (lstRuleRefs != null)
      {
        for (int i = 0; i < lstRuleRefs.size(); i++)
        {
          ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
          prepareDeclareChange(aThread, alChanges, alClassResets, erRef, null, rrEntry);
        }
      }

      transferToOpsList(aOps, alChanges, alClassResets);
    }
    else
    {
      // An expression rule with no targets is allowed only when pyRuleAvailable is "No"; any other
      // availability is treated as an inconsistent rule and fails the save with an
      // IllegalStateException.
      String sAvailability = aInstance.getString("pyRuleAvailable");
      if (sAvailability.equals("No"))
      {
        return;
      }

      throw new IllegalStateException("Detected no target properties for rule: " + erRef.getHandle());
    }
  }
  
  private final void createChangesForProperty(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    // When AutoPopulate tracking is turned off, no rows are written for properties; the earlier
    // delete still removes any old ones.
    if (PREngineProvider.getExec().getDeclarativeCommon().ignoreAutoPopulatePropertyChangeTracking())
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Skipping creation of changes for property because AutoPopulate property change tracking is disabled.");
      }
      return;
    }

    // Only properties with a data object take part in AutoPopulate, so all others end here with
    // their rows deleted.
    if (StringUtils.isBlank(aInstance.getString(".pyDataObject")))
    {
      return; // This rule doesn't have a Data Object defined and is not an autopopulate
    }
    
    String insHandle = aInstance.getStringIfPresent("pzInsKey");
    if (insHandle == null)
    {
      try
      {
        insHandle = aThread.getDatabase().getHandle(aInstance);
      }
      catch (DatabaseException e)
      {
        // only catch that possible exception
      }
    }

    AutoPopulateRuleImpl erRef = (AutoPopulateRuleImpl) PREngineProvider.getExec().getDescribeUtils().getRuleIfPresent(insHandle);

    // Unlike expressions, a complete cached AutoPopulate rule is reused as it is.
    if(erRef == null)
    {
      erRef = new AutoPopulateRuleImpl(aThread, aInstance, PRExecProviderImpl.getInternalDeclarativeCacheManagerImpl());
    }
    else if (erRef.requiresFullDefinition())
    {
      erRef.prepareFullDefinition(aThread, aInstance);
    }

    List alChanges = new ArrayList();
    List alClassResets = new ArrayList();

    List lstTargetRefs = erRef.getTargetReferences();

    if (lstTargetRefs != null && !lstTargetRefs.isEmpty())
    {
      for (int i = 0; i < lstTargetRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstTargetRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
      }

      List lstWatchRefs = erRef.getWatchReferences();

      if (lstWatchRefs != null)
      {
        for (int i = 0; i < lstWatchRefs.size(); i++)
        {
          ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
          prepareDeclareChange(aThread, alChanges, alClassResets, erRef, itrEntry, null);
        }
      }

      transferToOpsList(aOps, alChanges, alClassResets);
    }
    else
    {
      String sAvailability = aInstance.getString("pyRuleAvailable");
      if (sAvailability.equals("No"))
      {
        return;
      }
    }
  }

  /**
   * <p>
   * Creates the references for index rules.
   * </p>
   * @param aThread the thread doing the processing.
   * @param aInstance the rule to process for changes.
   * @param aOps the changed operations to add to.
   * @throws DatabaseException if there's a problem.
   */
  private final void createChangesForIndex(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    IndexRuleImpl irRef = new IndexRuleImpl(aThread, aInstance, getManager());

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    List lstWatchRefs = irRef.getWatchReferences();

    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, irRef, itrEntry, null);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * @param aThread the thread doing the processing.
   * @param aInstance the rule to process for changes.
   * @param aOps the changed operations to add to.
   * @throws DatabaseException if there's a problem.
   */
  private final void createChangesForOnChange(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    OnChangeRuleImpl ocrRef = new OnChangeRuleImpl(aThread, aInstance, getManager());

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    List lstWatchRefs = ocrRef.getWatchReferences();

    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ocrRef, itrEntry, null);
      }
    }

    List lstRuleRefs = ocrRef.getRuleReferences();

    if (lstRuleRefs != null)
    {
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, ocrRef, null, rrEntry);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * @param aThread the thread doing the processing.
   * @param aInstance the rule to process for changes.
   * @param aOps the changed operations to add to.
   * @throws DatabaseException if there's a problem.
   */
  private final void createChangesForTrigger(IPRThread aThread, ClipboardPage aInstance, DeferredOperations aOps) throws DatabaseException
  {
    TriggerRuleImpl trRef = new TriggerRuleImpl(aThread, aInstance, getManager());

    ArrayList alChanges = new ArrayList();
    ArrayList alClassResets = new ArrayList();

    List lstWatchRefs = trRef.getWatchReferences();

    if (lstWatchRefs != null)
    {
      for (int i = 0; i < lstWatchRefs.size(); i++)
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstWatchRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, trRef, itrEntry, null);
      }
    }

    List lstRuleRefs = trRef.getRuleReferences();

    if (lstRuleRefs != null)
    {
      for (int i = 0; i < lstRuleRefs.size(); i++)
      {
        ReferencedRule rrEntry = (ReferencedRule) lstRuleRefs.get(i);
        prepareDeclareChange(aThread, alChanges, alClassResets, trRef, null, rrEntry);
      }
    }

    transferToOpsList(aOps, alChanges, alClassResets);
  }

  /**
   * <p>
   * Prepares a changes 'cache' entry for later updating in the database.
   * </p>
   * @param aThread the thread doing the work.
   * @param alChanges the list of changes to add a new change record to.
   * @param alClassResets the list of class names that need to be reset due to the rule change.
   * @param aSourceRule the rule that is being modified.
   * @param aReference the reference keeping track of.
   * @param aRuleReference the rule reference keeping track of.
   * @throws DatabaseException if there's a problem. 
   */
  private final void prepareDeclareChange(IPRThread aThread, List alChanges, List alClassResets, BaseRuleImpl aSourceRule, ITrackableReferenceAPI aReference, ReferencedRule aRuleReference)
      throws DatabaseException
  {
    // Exactly one of the two references must be given; the first kind makes a property change row
    // and the second a rule-dependency ("RReq") row.
    if (((aReference == null) && (aRuleReference == null)) || ((aReference != null) && (aRuleReference != null)))
    {
      throw new IllegalStateException("Implementation error.");
    }

    // Build up our includes.
    String sChangeClass = null;
    String sChangeProperty = null;
    String sChangeType = null;
    String sChangeRuleObjClass = null;
    String sChangeRulePurpose = null;
    boolean bAddPage = true;

    if (aReference != null)
    {
      sChangeClass = aReference.getLeafChangeClass();
      sChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aReference.getLeafChangeProperty());
      sChangeType = aReference.getChangeType();

      // Take a quick look and see if we don't have a class name to use 
      if ("".equals(sChangeClass))
      {
        if (oLog.isWarnEnabled())
        {
          oLog.warn("Rule " + aSourceRule.getHandle() + " contains the property reference " + aReference.getOriginalReference() + " which has no defined class for the leaf property " + sChangeProperty
              + ". This property will not be change tracked.");
        }
        bAddPage = false;
      }
    }
    else
    {
      sChangeClass = aRuleReference.getAppliesTo();
      sChangeRuleObjClass = aRuleReference.getObjClass();
      sChangeRulePurpose = aRuleReference.getPurpose();
      sChangeType = "RReq";

      // Get all of the super-class definitions for this class.
      ClassDefinition classDef = aThread.getDatabase().getClassDef(sChangeClass);
      if (classDef != null)
      {
        Iterator ancestorIter = classDef.getAncestorIter();
        while (ancestorIter.hasNext())
        {
          classDef = (ClassDefinition) ancestorIter.next();
          String className = classDef.getName();
          // Every ancestor of the referenced rule's applies-to class is queued for a cache reset,
          // except the source rule's own applies-to class; names are uppercased so the contains
          // check drops duplicates regardless of case.
          if (!className.equalsIgnoreCase(aSourceRule.getAppliesTo()))
          {
            String sChangeClassNormalized = className.toUpperCase();

            if (!alClassResets.contains(sChangeClassNormalized))
            {
              alClassResets.add(sChangeClassNormalized);
            }
          } // Only reset if the ancestor class isn't the rule's applies-to class.
        } // Loop through all of the parent class definitions.
      } // If there is a class definition.
    } // Rule reference.

    // Walk all of the changes and determine which references are identical.    
    for (int i = 0; i < alChanges.size() && bAddPage; i++)
    {
      ClipboardPage cpDefinition = (ClipboardPage) alChanges.get(i);

      if (aReference != null)
      {
        if (cpDefinition.getString("pxChangeClass").equals(sChangeClass) && cpDefinition.getString("pxChangeProperty").equals(sChangeProperty) && cpDefinition.getString("pxChangeType").equals(sChangeType))
        {
          bAddPage = false;
        }
      }
      else
      {
        if (cpDefinition.getString("pxChangeClass").equals(sChangeClass) && cpDefinition.getString("pxChangeObjClass").equals(sChangeRuleObjClass) && cpDefinition.getString("pxChangePurpose").equals(sChangeRulePurpose)
            && cpDefinition.getString("pxChangeType").equals(sChangeType))
        {
          bAddPage = false;
        }
      }
    } // Loop through all of the newly processed changes to check for duplicates.

    if (bAddPage)
    {
      // If we can't find a matching page, add the creation element as part of the 'cache'.
      ClipboardPage cpNewDef = aThread.createPage("System-Declare-Changes", "");

      // Populate with all of the necessary pxChange data
      if (aReference != null)
      {
        cpNewDef.putString("pxChangeProperty", sChangeProperty);
      }
      else
      {
        cpNewDef.putString("pxChangeObjClass", sChangeRuleObjClass);
        cpNewDef.putString("pxChangePurpose", sChangeRulePurpose);
      }
      cpNewDef.putString("pxChangeClass", sChangeClass);
      cpNewDef.putString("pxChangeType", sChangeType);

      // pxDefIndex is the row's position in this rule's list, so for the third distinct row it is
      // "2"; rows skipped as duplicates use no index.
      cpNewDef.putString("pxDefIndex", Integer.toString(alChanges.size()));

      // Populate with the rule data.
      cpNewDef.putString("pxRuleAppliesTo", aSourceRule.getAppliesTo());
      cpNewDef.putString("pxRuleKey", aSourceRule.getHandle());
      cpNewDef.putString("pxRuleObjClass", aSourceRule.getObjClass());
      cpNewDef.putString("pxRuleSet", aSourceRule.getRuleSetName());
      cpNewDef.putString("pxRuleSetVersion", aSourceRule.getRuleSetVersion());

      // Only change classes that differ from the rule's own applies-to class need a cache reset
      // pulse.
      if (!sChangeClass.equalsIgnoreCase(aSourceRule.getAppliesTo()))
      {
        String sChangeClassNormalized = sChangeClass.toUpperCase();

        if (!alClassResets.contains(sChangeClassNormalized))
        {
          alClassResets.add(sChangeClassNormalized);
        }
      } // Only reset classes that differ from the rule's applies-to class.

      // Get the instance handle and store.
      String sChangeInsKey = aThread.getDatabase().getHandle(cpNewDef);
      cpNewDef.putString("pxInsName", PREngineProvider.getData().getInstanceName().getInstanceName(cpNewDef, aThread.getDatabase().getClassDef("System-Declare-Changes")));

      cpNewDef.putString("pzInsKey", sChangeInsKey);
      alChanges.add(cpNewDef);
    } // If we can't find an identical element and didn't skip this rule.

    return;
  }


  /**
   * <p>
   * Transfers the change data into an operations list for later updating.
   * </p>
   * @param aOps the operations list.
   * @param alChanges the list of property references.
   * @param alClassResets the list of classes that have changed and need to be re-described in the cache.
   * @throws DatabaseException if there's a problem.
   */
  private final void transferToOpsList(DeferredOperations aOps, List alChanges, List alClassResets) throws DatabaseException
  {
    // Each change row is queued as an insert, followed by a pulse message telling other nodes'
    // declarative caches about it. Rows with an empty change type are inserted without a pulse.
    for (int i = 0; i < alChanges.size(); i++)
    {
      ClipboardPage cpValue = (ClipboardPage) alChanges.get(i);

      aOps.add(aOps.ctorInsertDeclareChange(cpValue));

      // Notify the declarative caches of the change through a system pulse message.
      String changeType = cpValue.getString("pxChangeType");
      String ruleKey = cpValue.getString("pxRuleKey");
      String pxRuleObjClass = cpValue.getString("pxRuleObjClass");
      String pxChangeObjClass = cpValue.getString("pxChangeObjClass");
      if ((changeType != null) && (changeType.length() > 0))
      {
        StringBuilder sb = StringBuilderFactory.acquire(50);
        sb.append("pxChangeType").append("=").append(changeType);
        sb.append("&").append("pxRuleKey").append("=").append(ruleKey);
        sb.append("&").append("pxRuleObjClass").append("=").append(pxRuleObjClass);
        String sbb = null;


        // Property changes ("When"/"Will") carry the changed property in the pulse; rule
        // dependencies ("RReq") carry the referenced object class and purpose.
        if ("When".equals(changeType) || "Will".equals(changeType)) // property change (When or Will)
        {
          sb.append("&").append("pxChangeProperty").append("=").append(cpValue.getString("pxChangeProperty"));
        }
        else if ("RReq".equals(changeType)) // rule dependency change
        {
          sb.append("&").append("pxChangeObjClass").append("=").append(pxChangeObjClass);
          sb.append("&").append("pxChangePurpose").append("=").append(cpValue.getString("pxChangePurpose"));
        }

        sbb = StringBuilderFactory.exchangeForString(sb);
        aOps.add(aOps.ctorInsertSystemPulseMessage("CLDEC", "", cpValue.getString("pzInsKey"), sbb, false, true));
      }
    }

    // Both lists are cleared after transfer, so a caller cannot enqueue the same rows twice by
    // reusing them.
    alChanges.clear();

    for (int i = 0; i < alClassResets.size(); i++)
    {
      String sClassToClear = (String) alClassResets.get(i);
      // One class reset pulse is queued per distinct uppercased class gathered in
      // prepareDeclareChange.
      aOps.add(aOps.ctorInsertSystemPulseMessage("CLDEC", "System-Updates-Cache", "", sClassToClear, false, true));
    }
    alClassResets.clear();
  }


  @Override
  public String getObjClassFromKey(IPRThread aThread, String aInsKey)
  {
    String sRawName = PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(aInsKey);
    return aThread.getDictionary().getClassInfo(sRawName).getClassName();
  }

  @Override
  public String getKeyStringFromKey(String aInsKey) throws BadClassDefinitionException
  {
    String sClassName = PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(aInsKey);
    ClassDefinition cdiRef = PREngineProvider.getData().getClassMap().getDef(sClassName);
    return PREngineProvider.getData().getInstanceName().getInsNameFromHandle(cdiRef, aInsKey);
  }

  @Override
  public String getFamilyFromKey(String aInsKey) throws BadClassDefinitionException
  {
    String insName = getKeyStringFromKey(aInsKey);
    return getFamilyFromInsName(insName);
  }

  @Override
  public String getAppliesToClass(String aInsKey)
  {
    return PREngineProvider.getData().getInstanceName().getDefinedOnClassFromHandle(aInsKey);
  }


  @Override
  public boolean isMarkedForDeletion(IPRThread aThread, String aInsKey)
  {
    // Only a pending DeleteInstance for the key counts; any other deferred operation, or none at
    // all, returns false.
    Object objRef = PREngineProvider.getData().getDeferredOperationsForUpdate((EngineDatabase) aThread.getDatabase()).get(aInsKey);
    if (objRef == null)
      return false;
    else if (objRef instanceof DeferredOperation.DeleteInstance)
      return true;
    else
      return false;
  }


  @Override
  public DeclarativeReference buildDeclarativeReference(String aClassName, String aUnmodifiedReference, StringBuilder aRefBuilder, 
      String aLeafProperty, boolean aUsesContext)
  {
    return new DeclarativeReference(aUnmodifiedReference, aRefBuilder.toString(), PropertyReference.normalizePageReference(aRefBuilder.toString()),DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aLeafProperty), aClassName, aUsesContext);
  }


  /**
   * From a reference string and assorted related data, build a list of DeclarativeReference instances.
   *
   * @param theClassName The starting class of the reference.
   * @param dictHandle The Dictionary handle for the reference being processed.
   * @param sUnmodifiedReference The original, unmodified reference.
   * @param usesContext True if the reference assumes page context.
   * @param pageContextDepth The deepest level that still uses page context.
   * @param refBuilt The fully qualified reference.
   * @param defaultClassNameOrAPClassName The default class name or the AutoPopulate class name, or null.
   * @param assemblingDeclarativePageContext True while assembling the declarative page context.
   * @param aAPPropName The Property name, if it is Page (supported only for top level property).
   * @return The list of DeclarativeReference instances.
   */
  @Override
  public List<DeclarativeReference> getDecRefs(String theClassName, Dictionary dictHandle, String sUnmodifiedReference, boolean usesContext, int pageContextDepth, String refBuilt,
      String defaultClassNameOrAPClassName, boolean assemblingDeclarativePageContext, String aAPPropName)
  {
    StringBuilder partialRef = StringBuilderFactory.acquire(64);
    List<DeclarativeReference> decRefs = new ArrayList<DeclarativeReference>();

    try
    {
      StringTokenizer st = new StringTokenizer(refBuilt, ".");
      int tokenCount = 1;

      while (st.hasMoreTokens())
      {
        String theSegment = st.nextToken();
        partialRef.append(".").append(theSegment);

        DeclarativeReference oneRef = buildDeclarativeReference(theClassName, sUnmodifiedReference, partialRef, theSegment, usesContext);
        decRefs.add(oneRef);

        // Segments up to pageContextDepth come from the page context and get no extra entry;
        // deeper segments ending in "()" also get an entry without the parentheses, so ".a.b()"
        // adds both ".a.b()" and ".a.b".
        if (tokenCount > pageContextDepth)
        {
          boolean endsInParens = theSegment.length() > 2 && (theSegment.indexOf("()") == theSegment.length() - 2);

          // Not done while assembling the declarative page context.
          if (endsInParens && !assemblingDeclarativePageContext)
          {
            // Also add the reference without the trailing parentheses.
            oneRef = PREngineProvider.getExec().getDeclareChangesHelper().buildDeclarativeReference(theClassName, sUnmodifiedReference, new StringBuilder(partialRef.substring(0, partialRef.length() - 2)),
                    theSegment.substring(0, theSegment.length() - 2), usesContext);
            decRefs.add(oneRef);
          }
        }

        // The class info is read before theClassName may change, so the embedded page class below
        // is resolved on the class the segment belongs to.
        ClassInfo ci = dictHandle.getClassInfo(theClassName);

        // Continue from the default or AutoPopulate class when one is given.
        if (defaultClassNameOrAPClassName != null && (aAPPropName == null || (tokenCount == 1 && theSegment.equals(aAPPropName))))
        {
          theClassName = defaultClassNameOrAPClassName;
        }

        if (ci != null)
        {
          ImmutablePropertyInfo pi = ((EngineClassInfo) ci).getImmutablePropertyInfo(theSegment, true);
          // The walk follows page, page group and page list properties into their embedded class;
          // for other modes the class stays as it was for the next segment.
          if (pi != null && (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList()))
          {
            theClassName = pi.getEmbeddedPageClass();
          }
        }
        tokenCount++;
      }
    }
    finally
    {
      StringBuilderFactory.release(partialRef);
    }

    return decRefs;
  }

  /**
   * <p>Add information about a When property to the declarative cache.</p>
   * 
   * @param aDeclRef the declarative reference for the property referenced by the When
   * @param aContextPage the Context Page on which the When is evaluated
   * @param aThread the thread doing the processing
   */
  public void addWhenChange(DeclarativeReference aDeclRef, ClipboardPage aContextPage, PRThread aThread)
  {
    ClipboardProperty whenChange = aContextPage.getProperty("pyWhenChange");

    // Make sure this reference isn't already in the embedded page value.
    boolean exists = false;
    Iterator whenChangeIter = whenChange.iterator();
    while (whenChangeIter.hasNext())
    {
      ClipboardPage whenChangeElement = ((ClipboardProperty) whenChangeIter.next()).getPageValue();
      if (!DeclarativeReference.designationsMatch(whenChangeElement, aDeclRef))
      {
        continue;
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addWhenChange(): entry already exists.");
      }
      exists = true;
      break;
    }

    if (!exists)
    {
      ClipboardPage whenChangeEmbed = aThread.createPage("Embed-ChangeDesignation", "");
      whenChangeEmbed.putString(".pyDesignatedClassPath", aDeclRef.getDesignatedClassPath());
      whenChangeEmbed.putString(".pyDesignatedProperty", aDeclRef.getDesignatedProperty());
      whenChangeEmbed.putString(".pyDesignatedClass", aDeclRef.getDesignatedClass());
      whenChangeEmbed.getProperty("pyAddPageContext").setValue(aDeclRef.isUsesContext());
      whenChangeEmbed.putString(".pyFullDesignatedClassPath", aDeclRef.getFullDesignatedClassPath());
      whenChangeEmbed.putString(".pyUnmodifiedPath", aDeclRef.getUnmodifiedPath());
      if (oLog.isDebugEnabled())
      {
        oLog.debug("addWhenChange:\n" + whenChangeEmbed.getXML());
      }
      whenChange.add(whenChangeEmbed);
    }
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.declare.DeclareChangesHelper#addWillChange(java.util.List, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.context.PRThread)
   */
  @Override
  public void addWillChange(List declRefList, ClipboardPage aContextPage, PRThread aThread)
  {
    if (declRefList == null)
    {
      return;
    }

    ClipboardProperty willChange = aContextPage.getProperty("pyWillChange");

    // process each declarative reference
    Iterator declIter = declRefList.iterator();
    while (declIter.hasNext())
    {
      DeclarativeReference declRef = (DeclarativeReference) declIter.next();

      // The page is created before the duplicate check, so it is thrown away when an entry already
      // exists or its mode is skipped.
      ClipboardPage willChangeEmbed = aThread.createPage("Embed-ChangeDesignation", "");

      // Make sure this reference isn't already in the embedded page value.
      boolean exists = false;
      Iterator willChangeIter = willChange.iterator();
      while (willChangeIter.hasNext())
      {
        ClipboardPage willChangeElement = ((ClipboardProperty) willChangeIter.next()).getPageValue();
        if (!DeclarativeReference.designationsMatch(willChangeElement, declRef))
        {
          continue;
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("addWillChange(): entry already exists.");
        }
        exists = true;
        break;
      }

      if (!exists)
      {
        // Only add the entry for the property modes handled below.
        boolean add = true;
        // If the class or property cannot be resolved, add stays true and the entry is still
        // written.
        ClassInfo ci = aThread.getDictionary().getClassInfo(declRef.getDesignatedClass());
        if (ci != null)
        {
          ImmutablePropertyInfo pi = ((EngineClassInfo) ci).getImmutablePropertyInfo(declRef.getDesignatedProperty(), true);
          if (pi != null)
          {
            char mode = pi.getMode();
            switch (mode)
            {
              case 's':
              case 'r':
                add = true;
                break;
              // Page and page-list mode properties are watched only when the context page is
              // itself a property rule.
              case 'S':
              case 'L':
                // Only added when the context page is a Rule-Obj-Property.
                add = "Rule-Obj-Property".equals(aContextPage.getString("pxObjClass"));
                break;
              default:
                add = false; // Skip all other property modes.
                break;
            }
          }
        }

        if (add)
        {
          willChangeEmbed.putString(".pyDesignatedClassPath", declRef.getDesignatedClassPath());
          willChangeEmbed.putString(".pyDesignatedProperty", declRef.getDesignatedProperty());
          willChangeEmbed.putString(".pyDesignatedClass", declRef.getDesignatedClass());
          willChangeEmbed.putString(".pyFullDesignatedClassPath", declRef.getFullDesignatedClassPath());
          willChangeEmbed.putString(".pyUnmodifiedPath", declRef.getUnmodifiedPath());

          if (oLog.isDebugEnabled())
          {
            oLog.debug("addWillChange:\n" + willChangeEmbed.getXML());
          }
          willChange.add(willChangeEmbed);
        }
      }
    }
  }

  public void processForSymbolicNames(String aTestExpression, String aCheckExpressionFor, ClipboardProperty aProperty)
  {
    String expression = aTestExpression;
    // Change all the case to the lower case to avoid case sensitive issues
    String sExpressionLC = aTestExpression.toLowerCase();
    String sCheckForLC = aCheckExpressionFor.toLowerCase();
    boolean isSymbolicName = false;
    char charBeforeSymbolicName = ' ';
    // For "x.primary.y" checked for "primary." both indexes are 2, so only the single-occurrence
    // branch runs; with two occurrences the backward scan below decides.
    int lastIndexOfOcccurrence = sExpressionLC.lastIndexOf(sCheckForLC);
    int firstIndexOfOcccurrence = sExpressionLC.indexOf(sCheckForLC);

    // Adding message for symbolic name at start
    if (lastIndexOfOcccurrence == 0)
    {
      aProperty.addMessage(SYMBOLIC_PAGE_NAME_NOT_ALLOWED + expression);
    }

    if (lastIndexOfOcccurrence > 0)
    {
      // character before the symbol name such as primary.whatever
      charBeforeSymbolicName = aTestExpression.charAt(lastIndexOfOcccurrence - 1);

      // expression contains only one occurrence of primary. or step page
      if (lastIndexOfOcccurrence == firstIndexOfOcccurrence)
      {
        // check it is not a regular alphabet and avoid some thing like isPrimary().whatever
        if (!Character.isLetter(charBeforeSymbolicName))
        {
          aProperty.addMessage(SYMBOLIC_PAGE_NAME_NOT_ALLOWED + expression);
        }
      }

      // More than one occurrence of primary. or step page
      if (lastIndexOfOcccurrence != firstIndexOfOcccurrence)
      {
        // Scan the occurrences from the end to check whether one is standalone or part of a longer name
        while ((lastIndexOfOcccurrence != -1) && (!isSymbolicName) && lastIndexOfOcccurrence != 0)
        {
          charBeforeSymbolicName = aTestExpression.charAt(lastIndexOfOcccurrence - 1);
          isSymbolicName = !Character.isLetter(charBeforeSymbolicName);
          // Each pass cuts the expression just before the current match, so the next lastIndexOf
          // finds the previous occurrence; the loop stops at the first standalone match, at
          // position 0, or when none is left.
          aTestExpression = aTestExpression.substring(0, lastIndexOfOcccurrence);
          lastIndexOfOcccurrence = aTestExpression.toLowerCase().lastIndexOf(sCheckForLC);
        }

        // If symbolic name or occurs at start
        if (isSymbolicName || lastIndexOfOcccurrence == 0)
        {
          aProperty.addMessage(SYMBOLIC_PAGE_NAME_NOT_ALLOWED + expression);
        }
      }
    }
  }


  @Override
  public void handleOneWhenDeclarativeReference(DeclarativeReference aDeclRef, ClipboardProperty aProperty, ClipboardPage aContextPage, PRThread aThread)
  {
    // The text is lowercased here and again inside processForSymbolicNames, so the message carries
    // the lowercased expression.
    String expressionVal = aProperty != null ? aProperty.getStringValue().toLowerCase() : "";

    // Flag symbolic page names primary. and steppage. in the expression.
    if (aProperty != null)
    {
      processForSymbolicNames(expressionVal, "primary.", aProperty);
      processForSymbolicNames(expressionVal, "steppage.", aProperty);
    }

    addWhenChange(aDeclRef, aContextPage, aThread);
  }

  @Override
  public boolean doesClassGenerateDeclareChanges(String aClassName)
  {
    if (gClassesThatGenerateDeclareChanges.contains(aClassName))
    {

      return true;
    }
    if (GlobalDeclarativeClass.customDeclarativeRule.isDebugEnabled())
      GlobalDeclarativeClass.customDeclarativeRule.debug((String.format("%s not in rules that generate declare changes. List : %s ", aClassName ,gClassesThatGenerateDeclareChanges)));
    // A class is reported as generating changes only once it is in the shared set: the built-in
    // classes from the static block, or a custom class after isADeclarative has seen one of its
    // instances.
    return false;
  }
}
