package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilter;
import com.lanritec.belvarex.generation.internal.cache.PropertyChangeInvalidationAvoider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Assembly cache backed by the app-centric cache tables; invalidation deletes matching shortcut
 * and entry rows in the database when a rule changes.
 */
public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt {

   protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
   protected static final LogHelper oLogACDBInvalidationPerformance = new LogHelper("ACDBInvalidationPerformance");

   private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

   /**
    * Appends one SELECT of e.pzinskey to query, or nothing at all; placeholders in braces are
    * resolved from queryDataPageName (ruleName, ruleType, cacheConfigId, ruleSetName, version
    * parts, appliesToClass, tenantHash). Segments for one rule are chained with UNION ALL, so the
    * leading UNION ALL must be emitted only for segments that follow an earlier one.
    */
   private void selectByPageClass(StringBuilder query, String queryDataPageName, String tableName, String ruleName, String ruleType, String fileType, String appliesToClass,
                                  String aChangeForCSSFile, boolean isEmbedded, boolean findLeaf, String tenantHash) {
      boolean requiresInvalidatingWhenAddingOnANewClass = false;
      boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
      // Tenant predicates are added only in a multi-tenant system and only when the hash is not
      // the shared tenant's; a null tenantHash also turns filtering on, since
      // equalsIgnoreCase(null) is false.
      boolean filterByTenant = isMT && !TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantHash);

      if (isEmbedded) {
         requiresInvalidatingWhenAddingOnANewClass = isInlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass(ruleType);
      }
      // Decide whether this segment is skipped or joined to the previous one with UNION ALL
      if (findLeaf) {
         // The leaf pass applies only to embedded rules of a type that needs invalidating on a new
         // class and only with a non-empty appliesToClass; otherwise it contributes no segment.
         if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass) || (appliesToClass == null) || (appliesToClass.length() == 0))
            return;
         query.append(" UNION ALL ");
      } else if ((isEmbedded) && (!requiresInvalidatingWhenAddingOnANewClass)) {
         // An embedded segment without class-ancestor checks needs appliesToClass; with an empty
         // class it is dropped rather than matching every dependency.
         if ((appliesToClass == null) || (appliesToClass.length() == 0))
            return;
         query.append(" UNION ALL ");
      } else if (requiresInvalidatingWhenAddingOnANewClass) {
         query.append(" UNION ALL ");
      }
      query.append("SELECT ");
      // Oracle join-order hints must list exactly the aliases put in the FROM list below for the
      // same flags, so a change to either side must be mirrored in the other.
      if (isOracleDatabase()) {
         if (findLeaf) {
            if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
               query.append("{AsIs: \"/*+ leading(d e cMod cDep) */ \"} ");
            } else if ((appliesToClass == null) || (appliesToClass.length() <= 0)) {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i cMod cDep) */ \"} ");
            } else {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i c2 c cMod cDep) */ \"} ");
            }
         } else {
            if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
               if (isEmbedded) {
                  query.append("{AsIs: \"/*+ leading(d e cDep) */ \"} ");
               } else {
                  query.append("{AsIs: \"/*+ leading(d e) */ \"} ");
               }
            } else if ((appliesToClass == null) || (appliesToClass.length() <= 0)) {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i) */ \"} ");
            } else if ((isEmbedded) || (!tableName.contentEquals("entry"))) {
               query.append("{AsIs: \"/*+ leading(d e c2 c h2 i2 h i) index(i2 app_ruleset_app_rule_version) */ \"} ");
            } else {
               query.append("{AsIs: \"/*+ leading(d e c2 c1 c h2 i2 h i) index(i2 app_ruleset_app_rule_version) */ \"} ");
            }
         }

      }
      query.append("e.pzinskey FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d, ");
      // Any tableName other than "entry" or "shortcut" leaves no alias e, and the statement will
      // not be valid SQL.
      if (tableName.contentEquals("entry")) {
         query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} e ");
      } else if (tableName.contentEquals("shortcut")) {
         query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} e ");
      }
      // When the embedded type needs new-class invalidation, only class-ancestor tables join;
      // otherwise the flattened app hierarchy (h, h2) and ruleset index (i, i2) join, plus
      // ancestors when a class is given. With an empty appliesToClass here the FROM list has no
      // cMod or cDep, matching the hint that names neither.
      if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
         if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
            if (isEmbedded) {
               if (requiresInvalidatingWhenAddingOnANewClass) {
                  if (findLeaf) {
                     query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cMod, ").append("{Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
                  } else {
                     query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
                  }
               }
            } else {
               query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
            }
         }
      } else {
         query.append(", {Class:").append("System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append("System-Application-Hierarchy-Flat").append("} h2, ").append("{Class:").append("System-Application-RuleSetIndex")
               .append("} i, ").append("{Class:").append("System-Application-RuleSetIndex").append("} i2 ");
         if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
            query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} c, ");
            // c1 is joined only for non-embedded entries, where the primary page class must also
            // be checked against the ancestor chain.
            if ((tableName.contentEquals("entry")) && (!isEmbedded)) {
               query.append("{Class:").append("Data-Rule-ClassAncestor").append("} c1, ");
            }
            query.append("{Class:").append("Data-Rule-ClassAncestor").append("} c2 ");
         }
      }
      query.append("WHERE d.pzrulename = {").append(queryDataPageName).append(".ruleName").append("} ").append("AND d.pzruletype = {").append(queryDataPageName)
            .append(".ruleType").append("} ").append("AND d.pzcacheconfigid = {").append(queryDataPageName).append(".cacheConfigId").append("} ");

      // pzexplicitexcludecombined values of 2 and above mark embedded dependencies, below 2
      // non-embedded; each segment takes exactly one side.
      if (isEmbedded) {
         query.append("AND d.pzexplicitexcludecombined >= 2 ");
      } else {
         query.append("AND d.pzexplicitexcludecombined < 2 ");
      }
      query.append("AND d.pzimplementationkey = e.pzimplementationkey ");
      if (filterByTenant) {
         query.append("AND e.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ");
      }
      // Limits to apps whose stack holds the changed ruleset at a version reached by the saved
      // one. A part of -1 is a wildcard. For saved 05-02-10, i2 at 05-03-xx or 05-02-10 and up
      // matches, but 05-01-xx does not.
      if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass)) {
         query.append("AND e.pzapphash = h2.pztopapphash ").append("AND h2.pzapphash = i2.pzapphash ").append("AND i2.pzrulesetname = {").append(queryDataPageName).append(".ruleSetName")
               .append("} ");
         if (filterByTenant) {
            query.append("AND (i2.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR i2.pzTenantId").append(" = '")
                  .append("shared").append("')");
         }
         query.append("AND (i2.pzrulesetversionmajor = -1 ").append("OR (i2.pzrulesetversionmajor = {").append(queryDataPageName).append(".ruleSetVersionMajor")
               .append(" Integer} ").append("AND (i2.pzrulesetversionminor = -1 ").append("OR i2.pzrulesetversionminor > {").append(queryDataPageName)
               .append(".ruleSetVersionMinor").append(" Integer} ").append("OR (i2.pzrulesetversionminor = {").append(queryDataPageName)
               .append(".ruleSetVersionMinor").append(" Integer} ").append("AND (i2.pzrulesetversionpatch = -1 ").append("OR i2.pzrulesetversionpatch >= {")
               .append(queryDataPageName).append(".ruleSetVersionPatch").append(" Integer}))))) ").append("AND h.pztopapphash = h2.pztopapphash ")
               .append("AND h.pzapphash = i.pzapphash ").append("AND i.pzrulesetname = d.pzrulesetname ");
         if (filterByTenant) {
            query.append("AND (i.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR i.pzTenantId").append(" = '")
                  .append("shared").append("')");
         }
      }

      // For listed rule types, a change to a Rule-Obj-Property does not invalidate entries whose
      // type is in the filter list.
      if (PropertyChangeInvalidationAvoider.apply(ruleType)) {
         query.append("AND NOT(d.pzruletype = 'Rule-Obj-Property' ").append("AND e.pzruletype IN (").append(PropertyChangeInvalidationAvoider.propertyInvalidationFilter).append(")) ");
      }

      if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
         if (isEmbedded) {
            if (requiresInvalidatingWhenAddingOnANewClass) {
               if (findLeaf) {
                  // Leaf pass: the modified class must be an ancestor at the same or lower height
                  // than the class the dependency applied to, so adding a rule on a new subclass
                  // reaches entries that resolved through its parent.
                  query.append("AND cMod.pxleafclassname = d.pzassemblytimeclass ").append("AND cMod.pxclassname = {").append(queryDataPageName)
                        .append(".appliesToClass").append("} ")
                        .append("AND cDep.pxleafclassname = d.pzassemblytimeclass AND cDep.pxucclassname = d.pzappliesToClassName ")
                        .append("AND cMod.pxheight <= cDep.pxheight ");
                  if (filterByTenant) {
                     query.append("AND (cDep.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR cDep.pzTenantId")
                           .append(" = '").append("shared").append("')").append("AND (cMod.pzTenantId = {")
                           .append(queryDataPageName).append(".tenantHash").append("} ").append("OR cMod.pzTenantId").append(" = '")
                           .append("shared").append("')");
                  }
               } else {
                  query.append("AND cDep.pxleafclassname = {").append(queryDataPageName).append(".appliesToClass").append("} ")
                        .append("AND cDep.pxclassname = d.pzassemblytimeclass ");
                  if (filterByTenant) {
                     query.append("AND (cDep.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR cDep.pzTenantId")
                           .append(" = '").append("shared").append("')");
                  }
               }
            } else {
               query.append("AND c.pxleafclassname = d.pzassemblytimeclass ").append("AND c.pxucclassname = d.pzappliestoclassname ")
                     .append("AND c2.pxleafclassname = d.pzassemblytimeclass ").append("AND c2.pxclassname = {").append(queryDataPageName).append(".appliesToClass")
                     .append("} ");
               if (filterByTenant) {
                  query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                        .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                        .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                        .append("shared").append("')");
               }
            }
         } else if (tableName.contentEquals("entry")) {
            // Entries match through their assemble-time leaf class; the primary page class (c1)
            // must be no higher than both the dependency class (c) and the changed class (c2).
            query.append("AND c.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c.pxucclassname = d.pzappliestoclassname ")
                  .append("AND c1.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c1.pxclassname = e.pzprimarypageclassname ")
                  .append("AND not(c1.pxheight > c.pxheight) ").append("AND c2.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c2.pxclassname").append(" = {")
                  .append(queryDataPageName).append(".appliesToClass").append("} ").append("AND not(c1.pxheight > c2.pxheight) ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c1.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c1.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
         } else {
            query.append("AND c.pxleafclassname = e.pzprimarypageclassname ").append("AND c.pxucclassname = d.pzappliestoclassname ").append("AND c2.pxleafclassname").append(" = e" +
                  ".pzprimarypageclassname ").append("AND c2.pxclassname = {").append(queryDataPageName).append(".appliesToClass").append("} ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
         }

         // The new rule overrides the dependency when its class is more specific; Rule-Obj-Model
         // uses != because models of any differing height are affected. At equal height,
         // same-ruleset dependencies must be at or below the saved version, and other rulesets
         // must rank lower by app height then ruleset index.
         if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass)) {
            query.append("AND (c.pxheight ").append("Rule-Obj-Model".equalsIgnoreCase(ruleType) ? "!= " : "> ").append("c2.pxheight ").append("OR (c.pxheight = c2.pxheight ")
                  .append("AND ((d.pzrulesetname = {").append(queryDataPageName).append(".ruleSetName").append("} ")
                  .append("AND (d.pzrulesetversionmajor = -1 ").append("OR (d.pzrulesetversionmajor = {").append(queryDataPageName).append(".ruleSetVersionMajor")
                  .append(" Integer} ").append("AND (d.pzrulesetversionminor = -1 ").append("OR (d.pzrulesetversionminor < {").append(queryDataPageName)
                  .append(".ruleSetVersionMinor").append(" Integer} ").append("OR (d.pzrulesetversionminor = {").append(queryDataPageName)
                  .append(".ruleSetVersionMinor").append(" Integer} ").append("AND d.pzrulesetversionpatch = -1 ").append("OR d.pzrulesetversionpatch <= {")
                  .append(queryDataPageName).append(".ruleSetVersionPatch").append(" Integer}))))) ")
                  .append("OR (d.pzrulesetname != {").append(queryDataPageName).append(".ruleSetName").append("} ").append("AND (h.pzappheight > h2.pzappheight ")
                  .append("OR (h.pzappheight = h2.pzappheight ").append("AND i.pzrulesetindex > i2.pzrulesetindex ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId")
                     .append(" = '").append("shared").append("')").append("AND (c2.pzTenantId = {")
                     .append(queryDataPageName).append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (i.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR i.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (i2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR i2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
            // Closes all parentheses opened by the precedence clause, so it must stay in step with
            // that clause.
            query.append(")))))))");
         }
      }
   }

   /**
    * Removes database cache rows that may hold results made stale by a rule change. Checked-out
    * rules are skipped as private to one operator, and nothing happens when the tables do not
    * exist.
    */
   @Override
   public void deleteEntryFromDatabaseCache(String aFamilyKey, String ruleType, String fileType, String aPyClassName, boolean aIsCheckedOutRule, String aRuleSetName, String aRuleSetVersion,
                                            String aChangeForCSSFile, AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete) {
      if (aIsCheckedOutRule) {
         if (oLog.isDebugEnabled()) {
            oLog.debug("Database invalidation attempted but skipped for checked out rule");

         }
         return;
      } else if (!doesAcTablesExist()) {
         return;
      }

      long startTime = 0;
      long shortcutDeleteCount = 0;
      long entryDeleteCount = 0;
      if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
         startTime = System.currentTimeMillis();
      }

      // aFamilyKey is "type:name"; without a colon indexOf gives -1, so the whole key becomes the
      // name and the substring for the type will throw.
      String ruleName = aFamilyKey.substring(aFamilyKey.indexOf(':') + 1);
      String aRuleType = ruleType;
      if (aRuleType == null || aRuleType.length() == 0) {
         aRuleType = aFamilyKey.substring(0, aFamilyKey.indexOf(':'));
      }

      // Parse major, minor and patch out of the ruleset version string
      String ruleSetVersionMajor = "-1";
      String ruleSetVersionMinor = "-1";
      String ruleSetVersionPatch = "-1";
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 2) {
         ruleSetVersionMajor = aRuleSetVersion.substring(0, 2);
      }
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 5) {
         ruleSetVersionMinor = aRuleSetVersion.substring(3, 5);
      }
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 8) {
         ruleSetVersionPatch = aRuleSetVersion.substring(6, 8);
      }

      // With no thread context the tenant hash stays null. The shared tenant passes its own name
      // rather than a hash.
      PRThread prthread = ThreadContainer.get();
      String filterByTenantHash = null;
      if (prthread != null) {
         String currentTenantName = ((IPRRequestor) prthread.getRequestor()).getTenantName();
         if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(currentTenantName)) {
            filterByTenantHash = ((IPRRequestor) prthread.getRequestor()).getTenantIDHash();
         } else {
            filterByTenantHash = currentTenantName;
         }
      }

      // With no ruleset, per-version matching cannot apply, so every row for the rule name and
      // type is removed.
      if (aRuleSetName == null || aRuleSetName.length() == 0) {
         shortcutDeleteCount = invalidateShortcutsBigHammer(ruleName, aRuleType, filterByTenantHash);
         entryDeleteCount = invalidateEntriesBigHammer(ruleName, aRuleType, filterByTenantHash);

         if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
            oLogACDBInvalidationPerformance.debug("Invalidated 'Big Hammer' " + shortcutDeleteCount + " shortcuts and " + entryDeleteCount + " entries in " + (
                        System.currentTimeMillis() - startTime) + " milliseconds for rule "
                        + ruleName + " of type " + aRuleType);
         }
      } else {
         //invalidate shortcuts
         shortcutDeleteCount = invalidateShortcuts(ruleName, aRuleType, fileType, aPyClassName, aRuleSetName, ruleSetVersionMajor, ruleSetVersionMinor, ruleSetVersionPatch, aChangeForCSSFile,
                                                   filterByTenantHash);

         //invalidate entries
         entryDeleteCount = invalidateEntries(ruleName, aRuleType, fileType, aPyClassName, aRuleSetName, ruleSetVersionMajor, ruleSetVersionMinor, ruleSetVersionPatch, aChangeForCSSFile,
                                              filterByTenantHash);

         if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
            oLogACDBInvalidationPerformance
                  .debug("Invalidated " + shortcutDeleteCount + " shortcuts and " + entryDeleteCount + " entries in " + (System.currentTimeMillis()
                                                                                                                         - startTime) + " milliseconds for rule " + ruleName + " " +
                               "of type " + aRuleType + " for class " + aPyClassName);
         }
      }

      // Statistics change only when some row was actually deleted.
      if ((entryDeleteCount > 0) || (shortcutDeleteCount > 0)) {
         mRuleAssemblyStats.mNumInvalidationsCausingDeletionsFromDatabase.getAndIncrement();
         if (entryDeleteCount > 0)
            mRuleAssemblyStats.mNumEntriesDeletedFromDatabase.addAndGet(entryDeleteCount);
         if (shortcutDeleteCount > 0)
            mRuleAssemblyStats.mNumShortcutsDeletedFromDatabase.addAndGet(shortcutDeleteCount);
      }
   }

   @Override
   protected void writePulseEntryAgain(StringMap aKeys, boolean isDelete) {
      String objClass = aKeys.getString("pxObjClass");
      // Class rules and Rule-File-* instances are never echoed to the updates cache.
      if (!"Rule-Obj-Class".equals(objClass) && (objClass == null || !objClass.startsWith("Rule-File-"))) {
         try {
            // Echo the change back into the updates cache
            StringBuilder pulseParams = StringBuilderFactory.acquire(1024);
            // The payload starts with the delete flag, followed by &-separated name=value pairs;
            // the lock holder is added only on save.
            pulseParams.append(isDelete).append("&pyRuleSet=").append(aKeys.getString("pyRuleSet"));
            String invalidateCss = aKeys.getString("pzInvalidateCss");
            if (invalidateCss != null && invalidateCss.length() > 0) {
               pulseParams.append("&pzInvalidateCss=").append(invalidateCss);
            }
            String pxInstanceLockedBy = aKeys.getString("pxInstanceLockedBy");
            if (!isDelete) {
               pulseParams.append("&pxInstanceLockedBy=").append(pxInstanceLockedBy);
            }
            ThreadContainer.get().getDatabase()
                  .addToUpdatesCache("Cache", objClass, aKeys.getString("pzInsKey"), StringBuilderFactory.exchangeForString(pulseParams), false, true);
            double currCount = mRuleAssemblyStats.mNumEchoedPulseEvents.incrementAndGet();
            if (oPulseEchoLogger.isInfoEnabled()) {
               String inskey = aKeys.getString("pzInsKey");
               if (oPulseEchoLogger.isDebugEnabled())
                  oPulseEchoLogger.debug("Echo pulse entry the for rule inskey '%s'", inskey);
               // The echo percentage is logged only on every tenth echo; a zero denominator or
               // other failure is ignored so logging never stops the echo.
               if (currCount % 10 == 0) {
                  try {
                     double ratio = currCount / mRuleAssemblyStats.mNumNoteChangeEventsThisNode.get() * 100;
                     oPulseEchoLogger.info("Percentage of NoteChanges that were echoed on this node = %.2f", Double.valueOf(ratio));
                  } catch (Exception e) {
                     // ignore
                  }
               }
            }
         } catch (DatabaseException exception) {
            oLog.error("DatabaseException while trying to add Streams to UpdatesCache", exception);
         }
      }
   }

   /**
    * Returns the app hash only for a personal app; otherwise null.
    */
   private String getPersonalAppHashForShortcut(PRThread thread) {
      AppInfo appInfo = ((IAuthorization) ((IPRThread) thread).getAuthorization()).getContext().getAppInfo();
      if (appInfo.getAppType() == AppInfo.AppType.Personal) {
         return appInfo.getHash();
      }
      return null;
   }

   private AppInfo getShortcutOwningApp(PRThread thread) {
      // For a personal app, walk the built-on chain until an app with rulesets, the last app, or the basic app is reached.
      AppInfo appInfo = ((IAuthorization) ((IPRThread) thread).getAuthorization()).getContext().getAppInfo();

      // A personal app with no built-on app owns its own shortcuts; otherwise resolution starts
      // from the app it is built on.
      if (appInfo.getAppType().equals(AppInfo.AppType.Personal)) {
         if(appInfo.getBuiltOn() == null){
            return appInfo;
         }
         appInfo = appInfo.getBuiltOn();
      }

      // Empty-ruleset apps are skipped upward; the walk ends at the first app with rulesets, at
      // one with no built-on, or at a Basic app.
      while(!appInfo.getAppType().equals(AppInfo.AppType.Basic)){
         if(appInfo.getRuleSets().isEmpty() && (appInfo.getBuiltOn() != null)){
            appInfo = appInfo.getBuiltOn();
         }else{
            return appInfo;
         }
      }
      return appInfo;
   }
}
