package com.lanritec.belvarex.updatemanager.install;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.util.CodesetVersionPair;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.EngineClassScanner;
import com.lanritec.belvarex.internal.bootstrap.phase2.scanner.PREngineClassScannerImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.RestorableComponentFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.common.HotFixEntry;
import com.lanritec.belvarex.updatemanager.dependency.DependencyUtils;
import com.lanritec.belvarex.updatemanager.scan.CodeInventory;
import com.lanritec.belvarex.updatemanager.scan.PRScanner;
import com.lanritec.belvarex.updatemanager.scan.ScannerService;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class HotfixRollbackInfo
{
	/**
	 * Contains the version string for this class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: HotfixRollbackInfo.java 183610 2016-03-24 14:29:41Z builduser $");
	
	protected List<ClipboardPage> rulePages = new ArrayList<>();
	protected List<ClipboardPage> codePages = new ArrayList<>();
	protected List<ClipboardPage> jarOverrides = new ArrayList<>();
	protected List<ClipboardPage> jarsToRemove = new ArrayList<>();
	protected final String id;
	private final Date currentDate;
	private final ScannerService scanner;
	protected boolean autoCommit = false;
	protected final Catalog c;
	protected final PRThread thread;
	private String defaultCodeSet = null;
	private String defaultCodeSetVersion = null;
	private Map<String, CodesetVersionPair> hotfixCodesetMapping = new HashMap<String, CodesetVersionPair>();
	protected String userID = null;
	protected String userName = null;
	private boolean schemaAndCodeOnly = false;

	/**
	 * Constructs a new, empty instance of HotfixRollbackInfo.
	 * 
	 * @param id
	 *            The HotfixID.
	 * @param currentDate
	 *            The date to use for the code.
	 * @param scanner
	 *            Scanner service for finding rules and code.
	 * @param c
	 *            Catalog containing the hotfix entry.
	 * @param thread
	 *            Working thread.
	 * @param userID
	 *            The user ID to be used for the hotfix.
	 * @param userName
	 *            The user name to be used for the hotfix.
	 */
	public HotfixRollbackInfo(String id, Date currentDate, ScannerService scanner, Catalog c, PRThread thread,
			String userID, String userName)
	{
		this.id = id;
		this.currentDate = currentDate;
		this.scanner = scanner;
		this.c = c;
		this.thread = thread;
		this.userID = userID;
		this.userName = userName;
		// The mapping and defaults are filled in during construction, so the catalog must already
		// hold this hotfix's entries.
		setCodeSetInfo();
	}

	private void setCodeSetInfo()
	{		
		for (HotFixEntry e : c.getHotFixEntries(id))
			addCodesetMapEntry(e);

		// The default codeset name is lowercased, while the version is kept as returned.
		defaultCodeSet = BuildInfo.getCodeSetName().toLowerCase();
		defaultCodeSetVersion = BuildInfo.getCodeSetVersion();
	}

	private void addCodesetMapEntry(HotFixEntry e)
	{
		String hotfixType = e.getType();
		if (isCodeType(hotfixType))
		{
			CodeDescriptor cd = e.getCodeDetails();
			String mapKey = getMapKeyForCodeset(cd, hotfixType);
			// putIfAbsent keeps the first codeset seen for a key when several entries share a jar.
			hotfixCodesetMapping.putIfAbsent(mapKey, new CodesetVersionPair(cd.getCodeset(), cd.getCodesetVersion()));
		}
	}

	private boolean isCodeType(String hotfixType)
	{
		return "CODE".equals(hotfixType) || "OTHERJAR".equals(hotfixType) || "OTHERFILE".equals(hotfixType);
	}

	private String getMapKeyForCodeset(CodeDescriptor cd, String hotfixType)
	{
		return "OTHERJAR".equals(hotfixType) ? cd.getClassName() : cd.getJar();
	}

	/**
	 * Collects rollback information about rules and code contained in the
	 * hotfix.
	 * 
	 * @throws DatabaseException
	 */
	public void collect() throws DatabaseException
	{
		RestorableComponentFactory factory = PREngineProvider.getDeploy().getHotFixProdsMgmt()
				.getRestorableComponentFactory();
		// Install order starts at 1 and grows by one for each entry in catalog order, recording
		// the sequence in which components were applied.
		int installOrder = 1;
		List<HotFixEntry> entries = c.getHotFixEntries(id);

		// We want to create the inventories once (we might make several calls for each type) and reuse them.
		Map<String, CodeInventory> codeInventories = new HashMap<>();
		Inventory ruleInventory = null;

		for (HotFixEntry e : entries)
		{
			Set<String> hotfixSet = new HashSet<>();
			hotfixSet.add(e.getName());

			if (!(e.getType().equals("CODE") || e.getType().equals("OTHERJAR")))
			{
				if (e.getType().equals("OTHERFILE"))
				{
					CodeDescriptor codeFromCatalog = e.getCodeDetails();
					CodeDescriptor codeFromDB = getInventory(codeInventories, codeFromCatalog.getCodeset(), codeFromCatalog.getCodesetVersion(), hotfixSet).get(codeFromCatalog.getCodeset(), codeFromCatalog.getCodesetVersion(), codeFromCatalog.getClassName(), codeFromCatalog.getJar(), codeFromCatalog.getPackage());
					codePages.add(factory.getRestorableCodePage(codeFromCatalog.getJar(), codeFromCatalog.getClassName(), codeFromCatalog.getPackage(), currentDate, (codeFromDB == null ? null : codeFromDB.getPatchdate()), installOrder++));
				}
				else if (e.getType().equals("RULE"))
				{
					IParInventory.IInventoryInstance instanceFromCatalog = e.getRuleDetails();
					Inventory.InventoryInstance instanceFromDB = null;
					if (ruleInventory == null)
						ruleInventory = scanner.getRuleInventory(hotfixSet);

					instanceFromDB = ruleInventory.get(instanceFromCatalog.getKey());
					if (instanceFromDB == null)
					{
						// Look at all rules with same name and take the first
						// one whose ruleset matches exactly.
						Iterator<IParInventory.IInventoryInstance> iterInv = ruleInventory.iterator();
						while (iterInv.hasNext())
						{
							IParInventory.IInventoryInstance candidate = iterInv.next();
							if (DependencyUtils.compareRuleName(candidate, instanceFromCatalog)
									&& (DependencyUtils.evaluateRuleSetMatch(instanceFromCatalog.getRuleSet(), candidate.getRuleSet(), true) == 0))
							{
								instanceFromDB = (Inventory.InventoryInstance) candidate;
								break;
							}
						}
					}

					ClipboardPage instancePage = getRuleInstance(instanceFromDB);
					rulePages.add(factory.getRestorablePRPCInstancePage(instancePage, instanceFromCatalog.getKey(),
							(instanceFromDB == null ? null : instanceFromDB.getKey()),
							instanceFromCatalog.getDateTime(), installOrder++));
				}
				else
					// invalid object type
					throw new IllegalStateException("Illegal type" + e.getType());
			}
			else
			{
				CodeDescriptor codeFromCatalog = e.getCodeDetails();
				CodeDescriptor codeFromDB = getInventory(codeInventories, codeFromCatalog.getCodeset(), codeFromCatalog.getCodesetVersion(), hotfixSet).get(codeFromCatalog.getCodeset(), codeFromCatalog.getCodesetVersion(), codeFromCatalog.getClassName(), codeFromCatalog.getJar(), codeFromCatalog.getPackage());
				// CODE and OTHERJAR packages are converted from dotted form to path form, such as
				// "a.b" to "a/b"; OTHERFILE packages are passed as they are.
				codePages.add(factory.getRestorableCodePage(codeFromCatalog.getJar(), codeFromCatalog.getClassName(),
						codeFromCatalog.getPackage().replace('.', '/'), currentDate, (codeFromDB == null ? null
								: codeFromDB.getPatchdate()), installOrder++));
			}
		}

		// Removal info is gathered after the entry loop so that it uses the final install order.
		if (!entries.isEmpty())
			jarsToRemove = collectJarRemovalInfo(getJarRemovalsForHotfix(entries), factory, installOrder);
	}

	/**
	 * Retrieves the rule instance from the database.
	 * 
	 * @param ii
	 *            The inventory element.
	 * @return A clipboard page.
	 */
	protected ClipboardPage getRuleInstance(Inventory.InventoryInstance ii)
	{
		ClipboardPage instancePage = null;
		if (ii != null)
			try
			{
				// A database error is swallowed, and the missing instance is treated the same as a
				// rule with no prior version.
				instancePage = thread.getDatabase().open(ii.getKey(), false);
			}
			catch (DatabaseException e)
			{
			} // Ignore, null is OK
		return instancePage;
	}

	private List<String> getJarRemovalsForHotfix(List<HotFixEntry> entries)
	{
		return entries.stream().filter(entry -> !entry.getJarsToRemove().isEmpty())
				.flatMap(entry -> entry.getJarsToRemove().stream()).collect(Collectors.toList());
	}

	/**
	 * Returns true if rollback should be collected for this type of hotfix
	 * component.
	 * 
	 * @param type
	 *            Type of hotfix component.
	 * @return True to process, false otherwise.
	 */
	protected boolean shouldProcessType(String type)
	{
		return true;
	}

	private CodeInventory getInventory(Map<String, CodeInventory> inventories, String codeSet, String codeSetVersion,
			Set<String> hotfixSet)
	{
		// The cache key joins codeset and version directly, so "ab"+"1" and "a"+"b1" share a key.
		// Each inventory is built from the hotfix set of the first entry that asks for it.
		String codeSetPair = codeSet + codeSetVersion;
		if (inventories.containsKey(codeSetPair))
			return inventories.get(codeSetPair);

		CodeInventory inv = scanner.getCodeInventory(hotfixSet);
		inventories.put(codeSetPair, inv);

		return inv;
	}

	/**
	 * Saves the information that was collected and returns the Hotfix ID
	 * 
	 * @return The hotfix ID that was saved.
	 * @throws PRException
	 */
	public String save() throws PRException
	{
		List<ClipboardPage> changes = new ArrayList<>();

		// Only store rules if they have changed. Compare old vs current updateDateTime
		for (ClipboardPage ruleEntry : rulePages)
		{
			if (isRuleChanged(ruleEntry))
				changes.add(ruleEntry);
		}

		// Only store code if it is a new class. Old branches
		// with different codesets will have old compilation date.
		for (ClipboardPage codeEntry : codePages)
		{
			if (isCodeChanged(codeEntry))
				changes.add(codeEntry);
		}

		// Jar overrides and removal pages are always stored, with no change check.
		for (ClipboardPage overrride : jarOverrides)
		{
			changes.add(overrride);
		}

		for (ClipboardPage overrride : jarsToRemove)
		{
			changes.add(overrride);
		}

		if (areAllChangesDeferred(changes))
			return null;

		return PREngineProvider.getDeploy().getHotFixProdsMgmt()
				.saveHotFixProductRollbackInformation(id, autoCommit, "BelvaRex Process Commander",
						ReleaseInformationProvider.getCurrentReleaseInCatalogFormat(), c.getDescription(id), changes,
						thread.getDatabase(), userID, userName);
	}
	
	private boolean areAllChangesDeferred(List<ClipboardPage> changes)
	{
		// Rollback is skipped only in schema-and-code-only mode, when nothing qualified to be
		// stored but the hotfix did contain rules; the caller then gets null instead of a saved
		// hotfix ID.
		return schemaAndCodeOnly && changes.isEmpty() && !rulePages.isEmpty(); 
	}

	private List<ClipboardPage> collectJarRemovalInfo(List<String> jarsToRemove,
			RestorableComponentFactory factory, int installOrder) throws DatabaseException
	{
		List<ClipboardPage> rollbackPages = new ArrayList<>();
		int order = installOrder;
		for (String jar : jarsToRemove)
		{
			// Read all code from jars that are going to be removed.
			String jarToRemoveName = jar.substring(0, jar.indexOf(":"));
			String replacementJarName = jar.substring(jar.indexOf(":") + 1);
			CodesetVersionPair codeset = getJarRemovalCodeset(replacementJarName);
			// The scanner is closed after each jar. A null ResultSet skips the jar without adding
			// pages, and the shared order counter carries on across jars.
			try (EngineClassScanner engineScanner = new EngineClassScanner(jarToRemoveName, null, null, codeset.getCodeset(),
					codeset.getCodesetVersion());)
			{
				engineScanner.setincludeAllColumns();
				ResultSet results = engineScanner.executeQuery();
				if (results == null)
					continue;
				while (results.next())
				{
					// The removed-code pages take install orders after every entry collected in
					// collect(), so restoring them follows the entry pages.
					rollbackPages.add(factory.getRestorableRemovedCodePage(results.getString("pzjar"),
							results.getString("pzclass"), results.getString("pzpackage"),
							new Date(results.getTimestamp("pzlastmodified").getTime()), results.getString("pzsha1"),
							results.getString("pzmoduleversion"), results.getString("pzcodeset"),
							results.getString("pzcodesetversion"),
							new Date(results.getTimestamp("pzpatchdate").getTime()), results.getInt("pzstate"),
							results.getBytes("pzbinarycontent"), order++));
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e, e.getMessage());
			}
		}

		return rollbackPages;
	}

	private CodesetVersionPair getJarRemovalCodeset(String jarName)
	{

		// Code set and version were null in the catalog.
		// It will default to the work on product codeset.
		if (hotfixCodesetMapping.isEmpty())
			return new CodesetVersionPair(defaultCodeSet, defaultCodeSetVersion);

		// Find codeset information from the replacement for the jar to remove.
		if (Strings.isNullOrEmpty(jarName))
			throw new IllegalStateException(
					"Unable to determine codeset information for hotfix jar '" + jarName + "'.");

		// The mapping is keyed by jar name, or by class name for OTHERJAR entries. A replacement
		// name that is not a key returns null, and the caller then fails when it reads the
		// codeset.
		return hotfixCodesetMapping.get(jarName);
	}

	/**
	 * Adds a new jar override using the specified information.
	 * 
	 * @param jarName
	 *            The name of the jar to copy.
	 * @param codeSetName
	 *            The codeset.
	 * @param codeSetVersion
	 *            The codeset version.
	 * @throws SQLException
	 */
	public void addJarOverride(String jarName, String codeSetName, String codeSetVersion) throws SQLException
	{
		RestorableComponentFactory factory = PREngineProvider.getDeploy().getHotFixProdsMgmt()
				.getRestorableComponentFactory();

		CodeDescriptor cd = scanForJar(jarName, codeSetName, codeSetVersion);
		// An override's order follows every page collected so far. The post-increment has no
		// effect because the local is not used again.
		int installOrder = codePages.size() + rulePages.size() + jarOverrides.size() + 1;
		jarOverrides.add(factory.getRestorableCodePage(cd.getJar(), cd.getClassName(), cd.getPackage().replace('.', '/'),
				cd.getPatchdate(), null, installOrder++));
	}


	protected boolean isRuleChanged(ClipboardPage ruleInfo) throws DatabaseException, InvalidStreamError
	{
		ClipboardPage rollbackRuleContent = null;
		Date rollbackLastModifiedDate = null;

		// Get the rule content as it was prior to hotfix import
		String ruleData = ruleInfo.getString("pyRuleContent");
		if (!Strings.isNullOrEmpty(ruleData))
		{
			rollbackRuleContent = ClipboardPageFactory.acquire();
			rollbackRuleContent.adoptXMLForm(ruleData);
			ClipboardProperty updateTime = rollbackRuleContent.getIfPresent("pxUpdateDateTime");
			rollbackLastModifiedDate = (updateTime != null ? updateTime.toDate() : null);
		}

		// Get the record from the DB corresponding to the rule instance key. It may exist or not in DB.
		ClipboardPage dbRuleContent = thread.getDatabase().open(ruleInfo.getString("pyRuleKey"), false);

		// Rollback rule content should not be saved if its update time
		// is same as that of the active rule in DB
		return ((dbRuleContent != null) && (!dbRuleContent.getDate("pxUpdateDateTime").equals(rollbackLastModifiedDate)));
	}

	protected boolean isCodeChanged(ClipboardPage codePage) throws DatabaseException
	{
		try
		{
			// A pzclass ending in ".JAR" (any case) is an OTHERJAR entry, whose descriptor keeps
			// the jar name in the class field, so it is looked up as a whole jar rather than as
			// jar/package/class.
			CodeDescriptor codeFromDB = (codePage.getString("pzclass").toUpperCase().endsWith(".JAR") ? scanForJar(codePage
					.getString("pzclass")) : scanForCodeFromCodePage(codePage));
			// code has changed if the on file compile date is not the same as the find on database
			// but it is today as that is the time we rolled back with.
			return ((codeFromDB != null)
					&& (!(new Date(codeFromDB.getPatchdate().getTime()).equals(codePage.getDate("pzPatchDateOld")))) && codeFromDB
					.getPatchdate().equals(new Timestamp(currentDate.getTime())));
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e, ("Exception caught checking for code changes: " + e.getMessage()));
		}
	}

	private CodeDescriptor scanForCodeFromCodePage(ClipboardPage codePage) throws SQLException
	{
		String jarName = codePage.getString("pzJar");
		String packageName = codePage.getString("pzpackage");
		String className = codePage.getString("pzclass");
		// A jar with no hotfix mapping falls back to the engine's default codeset.
		CodesetVersionPair codeset = hotfixCodesetMapping.get(jarName);

		if (codeset == null)
			codeset = new CodesetVersionPair(defaultCodeSet, defaultCodeSetVersion);

		return scanForInstance(jarName, packageName, className, codeset);
	}

	private CodeDescriptor scanForInstance(String jarName, String packageName, String className, CodesetVersionPair codeset)
			throws SQLException
	{
		PREngineClassScannerImpl classScanner = new PREngineClassScannerImpl();
		classScanner.setJarPackageClass(jarName, packageName, className);
		classScanner.setCodesetAndVersion(codeset.getCodeset(), codeset.getCodesetVersion());

		CodeDescriptor[] result = new CodeDescriptor[1];

		// Only the first row of each scan batch is kept, and a later batch overwrites it. If the
		// scan finds nothing, the result stays null.
		classScanner.run(resultList ->
		{
			CodeDescriptor codeDescInDB = new CodeDescriptor();
			ResourceDescriptor desc = resultList.get(0);
			codeDescInDB.copyFromResourceDescriptor(desc);
			PRScanner.resolveVersionStamp(codeDescInDB);
			result[0] = codeDescInDB;

			return true;
		});

		return result[0];
	}

	private CodeDescriptor scanForJar(String jarName) throws SQLException
	{
		CodesetVersionPair codesetInfo = hotfixCodesetMapping.get(jarName);

		if (codesetInfo != null)
			return scanForJar(jarName, codesetInfo.getCodeset(), codesetInfo.getCodesetVersion());

		return scanForJar(jarName, defaultCodeSet, defaultCodeSetVersion);
	}

	private CodeDescriptor scanForJar(String jarName, String codeSetName, String codeSetVersion) throws SQLException
	{
		return scanForInstance(null, null, jarName, new CodesetVersionPair(codeSetName, codeSetVersion));
	}

	public void setSchemaAndCodeOnly()
	{
		this.schemaAndCodeOnly = true;
	}
}
