package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.ISynchronizer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Synchronize an inventory with existing data in the database.  This tool determines whether the inventory data is
 * newer than what is already in the database and marks the inventory instances as deleted (if the object in the
 * database is newer than what's in the inventory) or inserted (if the inventory instance is newer than what's in
 * the database).
 * <p/>
 * Requirement:  A populated database, a populated inventory and instance info is available
 * for every object in the inventory.
 * <p/>
 */

public class ImportSynchronizer implements ISynchronizer
{
    static private final String VERSION = ModuleVersion
      .register("$Id: ImportSynchronizer.java 190290 2016-05-02 09:42:16Z devuser $");

    static private final LogHelper oLog = new LogHelper(ImportSynchronizer.class);
    static private final int INVALID_VERSION = -1;

	private Set<String> mBypassUpdateClasses;
	private Set<String> mBypassDeleteClasses;
	private boolean mReplaceMoreRecentInstances; //if true, allow more recent instances to be replaced by less
	//recent instances
    private final String mTenantId; //null if this is a single tenant environment
    private final boolean isMT; //is this a multi tenant environment

    private boolean secureOperators = false; //true if this is trying to avoid removing the last admin operator
	private List<String> illegalOverrides = new ArrayList<String>();
	
    private static final SyncStrategy standardSync = new StandardSyncStrategy();
    private static final SyncStrategy secureOperatorSync = new SecureOperatorSyncStrategy();

    /**
     * Constructor
     * <p/>
     *
     * @param aBypassUpdateClasses Set of Strings The set of classes not to update in the database
     * @param aBypassDeleteClasses Set of Strings The set of classes not to delete from the database
     * @param aHotFixMode          A flag that indicates if the synchronizer should work in hotfix mode,
     *                             in which more recent versions of instances are not replaced by earlier versions
     */
    public ImportSynchronizer(final Set<String> aBypassUpdateClasses,
                              final Set<String> aBypassDeleteClasses, final boolean aHotFixMode)
    {
	mBypassUpdateClasses = aBypassUpdateClasses;
	mBypassDeleteClasses = aBypassDeleteClasses;
	// Hotfix mode is stored inverted: true hotfix means more recent database instances must not be
	// replaced.
	mReplaceMoreRecentInstances = ! aHotFixMode;
    // With no thread context, the synchronizer always acts as single-tenant, and mTenantId stays
    // null. That null disables the tenant-conflict check in setAction.
    IPRThread thread = (IPRThread) ThreadContainer.get();
    if (thread != null) {
        isMT = PREngineProvider.getData().isMultiTenantEnvironment();
        mTenantId = isMT ? thread.getRequestor().getTenantIDHash() : null;
    } else {
        isMT = false;
        mTenantId = null;
    }
    }
    
    public void setSecureOperators(boolean secure) {
    	secureOperators = secure;
    }

    /**
     * Correlate a single class
     *
     * @param inventory Current synchronization
     * @param className Class name
     */
    public void correlateClass(ParInventory inventory, String className) throws PRException
    {
        synchronizeOnClass(inventory, className, PREngineProvider.getData().getClass(className));
    }

    /**
     * Synchronize method.
     */
    @Override
    public void performSynchronization(IParInventory inventory) throws PRException
    {
		synchronizeInner((ParInventory)inventory);
    }

    /**
     * Generate a SELECT dynamicly to pull information from the database.
     * <p/>
     *
     * @param aClassDefn ClassDefinition The class we're generating SQL for
     * @param nonOverridable True if tenant instances of this class cannot override shared ones
     * @return StringBuilder The SQL Statement
     * @throws DatabaseException Something went awry with database interactions
     */
    private StringBuilder generateSelectSQL(final ClassDefinition aClassDefn, boolean nonOverridable) throws DatabaseException
    {
            StringBuilder sql = new StringBuilder("SELECT ");

            sql.append("pxObjClass").append(" AS \"").append("pxObjClass").append("\", ");
            sql.append("pzInsKey").append(" AS \"").append("pzInsKey").append("\"");

            // Tenant filtering and the pzTenantId column are used only when the environment is
            // multi-tenant and the table really has that column.
            boolean isMTandHasExposedTenantId = isMT && isPropertyExposed((EngineClassDefinition.I)aClassDefn, "pzTenantId");
        
    		boolean hasSaveDateTimeColumn = isPropertyExposed((EngineClassDefinition.I)aClassDefn, "pxSaveDateTime");
            if (aClassDefn.isRule())
            {
                sql.append(", ").append("pxInsName").append(" AS \"").append("pxInsName").append("\", ");
                sql.append("pyRuleSet").append(" AS \"").append("pyRuleSet").append("\", ");
                sql.append("pxUpdateDateTime").append(" AS \"").append("pxUpdateDateTime").append("\", ");
                if(hasSaveDateTimeColumn) {
                	sql.append("pxSaveDateTime").append(" AS \"").append("pxSaveDateTime").append("\", ");
                }
                sql.append("pyRuleName").append(" AS \"").append("pyRuleName").append("\"");
                if (aClassDefn.usesRuleResolution())
                {
                    sql.append(", ").append("pyClassName").append(" AS \"").append("pyClassName").append("\", ");
                    sql.append("pyCircumstanceDate").append(" AS \"").append("pyCircumstanceDate").append("\", ");
                    sql.append("pyCircumstanceDateProp").append(" AS \"").append("pyCircumstanceDateProp").append("\", ");
                    sql.append("pyCircumstanceProp").append(" AS \"").append("pyCircumstanceProp").append("\", ");
                    sql.append("pyCircumstanceType").append(" AS \"").append("pyCircumstanceType").append("\", ");
                    sql.append("pyCircumstanceVal").append(" AS \"").append("pyCircumstanceVal").append("\", ");
                    sql.append("pyRuleEnds").append(" AS \"").append("pyRuleEnds").append("\", ");
                    sql.append("pyRuleStarts").append(" AS \"").append("pyRuleStarts").append("\", ");
                    sql.append("pyRuleSetVersion").append(" AS \"").append("pyRuleSetVersion").append("\", ");
                    sql.append("pyRuleAvailable").append(" AS \"").append("pyRuleAvailable").append("\", ");
                    sql.append("pxInstanceLockedBy").append(" AS \"").append("pxInstanceLockedBy").append("\"");
                }
            }
            else
            {
                if (isPropertyExposed((EngineClassDefinition.I)aClassDefn, "pxUpdateDateTime"))
                {
                    sql.append(", ").append("pxUpdateDateTime").append(" AS \"").append("pxUpdateDateTime").append("\"");
                }
                if(hasSaveDateTimeColumn) {
                	sql.append(", ").append("pxSaveDateTime").append(" AS \"").append("pxSaveDateTime").append("\"");
                }
            }
            // pzTenantId is selected, for rule and non-rule classes alike, only when it will be
            // read, which happens in setAction when checkForNonOverridableInstances is true. That
            // flag is passed the same nonOverridable value used here.
            if (isMTandHasExposedTenantId && nonOverridable)
            {
                sql.append(", ").append("pzTenantId").append(" AS \"").append("pzTenantId").append("\"");
            }

            sql.append(" FROM ").append(aClassDefn.getTable().getFullyQualifiedTableName());

            // Work classes are selected by class group, everything else by exact class name
            if (PREngineProvider.getData().getClass("Work-").isAncestorOf(aClassDefn.getName()))
            {
                // Work classes match on the class-group prefix, so a row stored under a sibling
                // Work class is still found. setAction then compares its class group against the
                // key. The name is concatenated into the SQL literal as is.
                sql.append(" WHERE ").append("pxObjClass").append(" LIKE '").append(aClassDefn.getClassGroup()).append("%'");
            }
            else
            {
                sql.append(" WHERE ").append("pxObjClass").append(" = '").append(aClassDefn.getName()).append("'");
            }
            
            if (isMTandHasExposedTenantId)
            {
                if (nonOverridable)
                {
                    if (!"shared".equals(mTenantId))
                    {
                        // For classes where tenants cannot override shared instances, both the
                        // tenant's rows and the shared rows are selected. setAction later uses
                        // pzTenantId to spot archive instances that would override a shared row.
                        // When the tenant itself is "shared", no tenant filter is added at all.
                        sql.append(" and (").append("pzTenantId").append(" = '").append(mTenantId).append("' or ").append("pzTenantId").append(" = '").append("shared").append("')");
                    }
                }
                else
                {
                    // Overridable classes only look at this tenant's own rows, so shared rows
                    // never affect the decision.
                    sql.append(" and ").append("pzTenantId").append(" = '").append(mTenantId).append("'"); 
                }
            }

            if (aClassDefn.isRule())
            {
                // rows with the same pxInsName arrive together, which the matching in synchronizeOnClass relies on
                sql.append(" ORDER BY ").append("pxInsName");
            }
            return sql;
    }

    /**
     * Synchronization method.
     *
     * @param aInfo       Instance Information
     * @param aResultSet  ResultSet from DB
     * @param checkForNonOverridableInstances True if it should check the tenant of the DB instance to see if it can be overridden
     */
    private void setAction(Inventory.InventoryInstance aInfo, final DatabaseResultSetAPI aResultSet, boolean checkForNonOverridableInstances)
            throws PRException
    {
        if (aInfo == null)
        {
            throw new PRException("Inventory Instance not provided.");
        }

        // No action for instances we're already deleting.
        if (aInfo.isDelete() || aInfo.isBypassDelete() || aInfo.isNoAction())
        {
            return;
        }

                
        if (checkForNonOverridableInstances) {
            try {
                String tenantID = aResultSet.getString("pzTenantId");
                // If the database row belongs to a tenant other than the current one, here the
                // shared tenant, the archive instance would override a non-overridable shared
                // instance. Its key is recorded and no action is set. At most 11 keys are kept,
                // and the list never grows past that however many conflicts occur.
                if (mTenantId != null && !mTenantId.equals(tenantID)) {
                   if (illegalOverrides.size() < 11) {
                      illegalOverrides.add(aInfo.getKey());
                   }
                   return;
                }
            } catch (SQLException e) { }
        }
    	
        // Bypass update?
        if (mBypassUpdateClasses != null && mBypassUpdateClasses.contains(aInfo.getClassName()))
        {
            oLog.info("BYPASS UPDATE: " + aInfo.getKey());
            // Classes in the bypass-update set get save mode 5 before any timestamp comparison, so
            // they are never updated whatever the dates say.
            aInfo.setSaveMode(5);
            return;
        }

        // Check to see which information to set for the inventory record.
        SynchronizerTimeUtils.SynchronizedTimeStatus timestampStatus = SynchronizerTimeUtils.getTimeStatusForInstances(aResultSet, aInfo);
                
        //test for secure operator case
        SyncStrategy strategy = getSyncStrategy(aInfo);
        
        // The strategy picks the save mode from the timestamp comparison.
        // mReplaceMoreRecentInstances is false in hotfix mode, and then a newer database copy is
        // not replaced by an older archive one.
        strategy.setAction(aInfo, timestampStatus, mReplaceMoreRecentInstances);

        // Check locked instances and don't overwrite them (for now)
        // This is where we're checking for instances which are desired to be updates but are locked in the DB
        if (aInfo.isUpdate())
        {
            // pxInstanceLockedBy is selected only for rule-resolved classes, so reading it for
            // other classes would fail.
            if (aInfo.isRuleResolved()) // only rule-resolved classes select the lock column
            {
                String lockedBy = null;
                try
                {
                    lockedBy = aResultSet.getString("pxInstanceLockedBy");
                }
                catch (SQLException e)
                {
                    oLog.debug(e.getMessage(), e);
                }
                if (!(lockedBy == null || "".equals(lockedBy)))
                {
                    oLog.info("LOCKED (UPDATE): " + aInfo.getKey());
                    aInfo.setSaveMode(22);
                }
            }
        }

        // If updating or unchanged, and we are LOOKING at a RULE, check
        // for a Versioned Override (RuleSet name is different than what's in the archive)
        if ((aInfo.isUpdate() || aInfo.isNoChange()) && aInfo.isRule())
        {
            String version = "";
            String ruleset = "";

            if (aInfo.isRuleResolved())
            {
                try
                {
                    version = aResultSet.getString("pyRuleSetVersion");
                }
                catch (SQLException e)
                {
                    oLog.debug(e.getMessage(), e);
                    version = "";
                }
            }

            try
            {
                ruleset = aResultSet.getString("pyRuleSet");
            }
            catch (SQLException e)
            {
                oLog.debug(e.getMessage(), e);
                ruleset = "";
            }
            // A null ruleset in the database is treated as empty, which always differs from the
            // archive ruleset. The row is therefore reported as a versioned override.
            if (ruleset == null)
            {
                try
                {
                    oLog.warnForced("Ruleset is null for " + aResultSet.getString("pzInsKey"));
                }
                catch (SQLException e)
                {
                    oLog.debug(e.getMessage(), e);
                }
                ruleset = "";
                version = "";
            }

            // Check ruleset name and version of object in the database.
            if (!ruleset.equalsIgnoreCase(aInfo.getRuleSetName()) ||
                    (aInfo.isRuleResolved() && !version.equals(aInfo.getRuleSetVersion())))
            {
                oLog.info("VERSIONED OVERRIDE (INSERT)): " + aInfo.getKey());
                aInfo.setSaveMode(1);

                // The override label is "ruleset:version" when a version was read, for example
                // "MyRules:01-02-03", and just the ruleset name otherwise.
                String overridingRuleSet = ("".equals(version)) ? ruleset :
                        ruleset + ":" + version;

                aInfo.setOverride(overridingRuleSet);
                oLog.warnForced(aInfo.getKey() + " is overridden in " + aInfo.getOverrideRuleSet());
            }
        }

        // Work-specific logic
        if (!(aInfo.getClassName().startsWith("Data-") || aInfo.getClassName().startsWith("System-")))
        {
            // See if this object is really: a work object of the type Work-Foo, but is of type Work-Bar
            // This is done by comparing the key with the class group of the class stored in the database
            if (PREngineProvider.getData().getClass("Work-").isAncestorOf(aInfo.getClassName()))
            {
                String sDBClass = "";
                String sDBClassGroup = "";

                try
                {
                    sDBClass = aResultSet.getString("pxObjClass");
                    sDBClassGroup = PREngineProvider.getData().getClass(sDBClass).getClassGroup().getName();
                }
                catch (SQLException e)
                {
                    oLog.debug("Error getting values from result set", e);
                }

                // If the database class lookup failed, sDBClassGroup stays empty. Every key starts
                // with the empty string, so no override is set in that case.
                if (!aInfo.getKey().startsWith(sDBClassGroup.toUpperCase()))
                {
                    // We've got a work object that used to be this other type, so mark it as an override.
                    oLog.info("MARKING WORK OBJECT AS OVERRIDE: " + aInfo.getKey());
                    aInfo.setOverride(aInfo.getRuleSetName());
                }
            }
        }
    }
    
    /**
     * The operator-protecting strategy is used only when setSecureOperators(true) was called and
     * the instance is of class Data-Admin-Operator-ID. All other instances use the standard
     * strategy. Both strategies are shared static instances.
     */
    private SyncStrategy getSyncStrategy(Inventory.InventoryInstance info) {
    	if (secureOperators && "Data-Admin-Operator-ID".equals(info.getClassName())) {
    		return secureOperatorSync;
    	} else {
    		return standardSync;
    	}
    }


    /**
     * Synchronize an inventory with a database.
     * <p/>
     *
     * @param inventory Current synchronization
     */
    private void synchronizeInner(ParInventory inventory) throws PRException
    {
	oLog.infoForced("Synchronizing with database");

	// For each class in the inventory
	TreeSet<String> classes = inventory.getClasses();
	Iterator<String> classIter = classes.iterator();
	while(classIter.hasNext())
	{
	    String classStr = classIter.next();
	    synchronizeOnClass(inventory, classStr, PREngineProvider.getData().getClass(classStr));
	}

	oLog.infoForced("Synchronization complete.");
    }


    /**
     * Synchronize an inventory with a database on a single class.
     * <p/>
     *
     * @param inventory Current synchronization
     * @param classStr Class to synchronize on
     * @param classDefn class definition
     */
    protected void synchronizeOnClass(ParInventory inventory, String classStr,
                                   EngineClassDefinition.I classDefn) throws PRException
    {
    	oLog.info("Synchronizing class "+classStr);

    	// With no class definition, no SQL can be built, so the class's instances keep their
    	// default mode, which the log describes as INSERT. A warning is logged only when the
    	// archive also lacks the class definition and the inventory is not lightweight.
    	if (classDefn == null)
    	{
    	    oLog.debug("Not able to find "+classStr+" in the database!");
    	    // If we're not lightweight and the inventory doesn't have the classDefinition as something to import then
    	    // it's a bad inventory.  This could just be a missing dependency of some sort.
    	    if (!inventory.isLightweight() && !inventory.getClassesContained().contains(classStr))
    	    {
    		oLog.warnForced("Instances of ("+classStr+") are found in the archive that lack a class definition in either the database or the archive");
    	    }
            oLog.info("Instances of ("+classStr+") will be flagged as INSERT since we don't know what the SQL to use is (yet).");
            return;
    	}
    	
        if (!classDefn.isConcrete())
        {
            oLog.info("Skipping ("+classStr+") because it's not concrete.");
            return;
        }

    	// Classes that cannot write instances, map to a missing table, or map to a view are
    	// skipped. Their archive instances are never compared against the database.
    	if (!classDefn.canWriteInstances()) // does not inherit TABLE Database support
    	{
	    oLog.warnForced("Instances of ("+classStr+") will be flagged as INSERT because we cannot write them.");
	    return;
    	}

    	boolean isView = false;
    	try
    	{
    	    isView = classDefn.getTable().isView();
    	}
    	catch (NonexistentTableException ntme)
    	{
    	    oLog.warnForced("Class "+classStr+" is mapped incorrectly. Instances of that class cannot be written to the database.");
    	    return;  // there won't be any way to merge these instances
    	}

    	if (isView)
    	{
    	    oLog.warnForced("Class Definition is writable but belongs to a view for class: "+classStr);
    	    return;
    	}

    	// Shortcuts and History- instances are always forced to update
    	if ("Data-Report-Shortcut".equalsIgnoreCase(classDefn.getName()) || classDefn.getName().startsWith("History-") ||
                // No point in trying to do lookups if pzInsKey or pxInsName isn't surfaced
                ! (isPropertyExposed(classDefn, "pzInsKey") && isPropertyExposed(classDefn, "pxInsName")))
    	{
    	    oLog.warnForced("Forcing update for instances of: "+classDefn.getName());
    	    Iterator<Inventory.InventoryInstance> hiIter = inventory.iterator();
    	    while (hiIter.hasNext())
    	    {
    		Inventory.InventoryInstance hiInfo = hiIter.next();
    		if (hiInfo.getClassName().equalsIgnoreCase(classDefn.getName()))
    		{
    		    hiInfo.setSaveMode(2);
    		}
    	    }

    	    return;
    	}
        // Tenant-override rules only apply in a multi-tenant environment. Elsewhere nonOverridable
        // is always false.
        boolean nonOverridable = isMT && classDefn.getMultitenantInstanceVisibility().equals(PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CANNOT_OVERRIDE_SHARED);
        String sql = generateSelectSQL(classDefn, nonOverridable).toString();

        // The connection obtained below is always handed back to the manager in the finally block,
        // even after a failed query.
        ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager(true, true, null);

        DatabaseConnection connection = null;
        DatabasePreparedStatement statement = null;
        DatabaseResultSetAPI resultSet = null;

    	try
    	{
    	    connection = connMgr.getConnection(classDefn.getDatabase(), null, false);

    	    statement = connection.prepareStatement(sql, classDefn.getName(), null, null);

    	    resultSet = statement.executeQuery();

            String lastDatabaseInsName = "";
            Set<InventoryInstanceAbstract> archiveInsNames = new HashSet<InventoryInstanceAbstract>();

    	    while (resultSet.next())
    	    {
    		Inventory.InventoryInstance instance = null;

                String databaseKey = resultSet.getString("pzInsKey");

    		String archiveKey = null;

    		// Database rows with a direct archive counterpart go through setAction. Other rows are
    		// considered only for rule-resolved rule classes, where an archive instance with the
    		// same pxInsName may be the same rule under a different key.
    		if ((archiveKey = inventory.getArchiveKey(databaseKey)) != null)
    		{
		    instance = inventory.get(archiveKey);
                    // Mark the record for save (or whatever) based on the resultSet.
                    // This assumes the instance is already in the archive so there's something to compare the
                    //  information in the database against
                    setAction(instance, resultSet, nonOverridable);
    		}
    		else
    		{
                    if (classDefn.isRule() && classDefn.usesRuleResolution()
                            && inventory.hasSimilarInsName(databaseKey))
                    {

                        // cache the instances with this pxInsName
                        String databaseInsName = resultSet.getString("pxInsName");
                        // The matching archive set is refetched only when the instance name
                        // changes. This depends on the ORDER BY pxInsName in generateSelectSQL, so
                        // consecutive rows with the same name reuse one lookup.
                        if (!lastDatabaseInsName.equals(databaseInsName))
                        {
                            lastDatabaseInsName = databaseInsName;
                            archiveInsNames = inventory.getMatchingInsNames(databaseKey);
                        }

                        if (!archiveInsNames.isEmpty())
                        {
                            // compare the database instance to each archive instance to see if they match
                            ClipboardPage resultPage = getResultPage(resultSet, false);
                            for (InventoryInstanceAbstract archiveInstance : archiveInsNames)
                            {
                                // since getKey() can be over-ridden, we should use the standard implementation here
                                ParInventory.InstanceInfo oDBInstance = new ParInventory.InstanceInfo(resultPage);
                                int iStatus = archiveInstance.compareTo(oDBInstance);

                                if (iStatus == 0)
                                {
                                    oLog.warn(databaseKey + " already exists in the database!");
                                    InventoryInstanceAbstract databaseInstance = new ParInventory.InstanceInfo(resultPage);
                                    databaseInstance.setSaveMode(6); // this instance should be merged in
                                    databaseInstance.setReferenceInstance(archiveInstance);
                                    archiveInstance.setReferenceInstance(databaseInstance);
                                    // Older means the archive copy's timestamp sorts before the
                                    // database copy's. Both sides get the IS_AGED flag so later
                                    // stages can see the archive is the less recent of the pair.
                                    boolean isOlder = archiveInstance.getDateTime().compareTo(databaseInstance.getDateTime()) < 0;
                                    if (isOlder)
                                    {
                                        archiveInstance.setFlag(InventoryInstanceAbstract.IS_AGED);
                                        databaseInstance.setFlag(InventoryInstanceAbstract.IS_AGED);
                                    }
                                    
                                    // When more recent instances may not be replaced (hotfix mode)
                                    // and the archive copy is older, the archive instance is set
                                    // to save mode 5 and the database row is kept. Otherwise the
                                    // database row is added to the inventory with save mode 3,
                                    // freeing its slot for the archive instance.
                                    if (isOlder && !mReplaceMoreRecentInstances) {
                                        oLog.info("Setting duplicate " + archiveInstance.getKey() + " to bypass update (it won't be imported)");
                                        archiveInstance.setSaveMode(5);
                                    } else {
                                        oLog.warnForced("Marking instance " + databaseInstance.getKey() + " in database for deletion in order to make room for " + archiveInstance.getKey());
                                        databaseInstance.setSaveMode(3);
                                    }
                                    
                                    inventory.add(databaseInstance);
                                    // Only the first archive instance that compares equal is
                                    // linked to this database row. Any further matches are
                                    // ignored, so one row never produces two delete entries.
                                    break;
                                }
                            }
                        }
                    }
    		}
    	    }

    	}
    	catch (SQLException e)
    	{
    	    // assume everything is new if the get fails for whatever reason
    	    oLog.error("Unable to synchronize. Inserting all instances of "+classDefn.getName(), e);
    	}
    	finally
    	{
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (SQLException e)
                {
                    oLog.fatal(e.getMessage(), e);
                }
                finally
                {
                    resultSet = null;
                }
            }
    	    if (statement != null)
    	    {
    		try
    		{
    		    statement.close();
    		}
    		catch (SQLException e)
    		{
    		    oLog.fatal(e.getMessage(), e);
    		}
    		finally
    		{
    		    statement = null;
    		}
    	    }

    	    // Returned even if it is null because getConnection threw, so the manager must accept
    	    // null.
    	    connMgr.returnConnection(connection);
    	    connection = null;
    	}
    }

    /**
     * Converts the current row of a result set into a clipboard page.
     * <p/>
     *
     * @param aResult   ResultSet from the Database
     * @param aReadBlob Boolean whether or not we should force the engine to read the BLOB
     * @return Page Converted SQL RecordStream data
     */
    private ClipboardPage getResultPage(DatabaseResultSetAPI aResult, boolean aReadBlob) throws SQLException
    {
    	ClipboardPage page = null;

    	// Only the false path is used by this class. Opening by key loads the whole instance. If
    	// that fails, the code falls back to copying the selected columns.
    	if (aReadBlob)
    	{
    	    // This really, really shouldn't be used.
            oLog.warnForced("Try to avoid having the deployment code read the BLOB.");
            String aKey = aResult.getString("pzInsKey");
    	    Database aDatabase = ThreadContainer.get().getDatabase();
    	    try
    	    {
    		page = aDatabase.open(aKey, false); // Grab the entire generic object, with its BLOB.
    	    }
    	    catch (DatabaseException e)
    	    {
    		oLog.error("Unable to generate new instance info for delete.", e);
    	    }
    	}

    	if (page == null)
    	{
    	    page = ClipboardPageFactory.acquire();

    	    ResultSetMetaData metaData = aResult.getMetaData();

    	    // Copy each column into the page under its column label
    	    for (int column = 1; column <= metaData.getColumnCount(); column++)
            {
            	int sqlType = metaData.getColumnType(column);
            	String value = "";

            	// Timestamps are formatted through the engine's DateTimeUtils so the page holds
            	// them in its string date form. Every other type is copied with getString and may
            	// be null.
            	switch (sqlType)
            	{
            		case Types.TIMESTAMP:
            		{
            			DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
                		Timestamp timestamp = aResult.getTimestamp(column);
                		value = dtu.formatDateTimeStamp(timestamp);
                		break;
            		}

                	default:
            		{
            			value = aResult.getString(column);
            			break;
            		}
            	}

                // Columns are stored under their label, which the SELECT sets to the property name
                // through AS, so the page is keyed by property names.
                page.putString(metaData.getColumnLabel(column), value);
            }
    	}

    	return page;
    }


    /**
     * Tests if a particular class definition has an exposed property
     * <p/>
     *
     * @param aClassDefn     Class Definition
     * @param aPropertyName  Property Name
     * @return True if the property has a column in the class's table
     */
    private boolean isPropertyExposed(EngineClassDefinition.I aClassDefn, String aPropertyName)
    {
        boolean isExposed = false;
        // Use the mapped column name if the class maps the property to a different column
        String mappedColumnName = (String)aClassDefn.getColumnMap().get(aPropertyName);
        if (null != mappedColumnName)
        {
            aPropertyName = mappedColumnName;
        }

        try
        {
            EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName(aClassDefn.getName(), (EngineDatabase) ThreadContainer.get().getDatabase());
            DatabaseTableKey tableKey = new DatabaseTableKey(table);
            TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, (EngineDatabase) ThreadContainer.get().getDatabase());
            isExposed = tableInfo.getColumn(aPropertyName) != null;
        }
        catch (DatabaseException de)
        {
            // Any lookup failure is treated as not exposed, so the caller omits the column or
            // takes the forced-update path.
            oLog.warn("Assuming " + aPropertyName + " is not exposed.", de);
        }

        return isExposed;
    }
}
