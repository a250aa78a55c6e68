package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;

/**
 * Builds the offline package of a synchronization on the OfflinePackage page through the
 * thread's packaging runtime: case types and their flows, the user's private data and worklist,
 * the white-listed rules, the data pages used on the way, report definitions, attachments,
 * locales, system settings and static pages. A request with actions only gets no package.
 */
public class Packager implements IPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(Packager.class);

  private final PegaAPI tools;

  public Packager(PegaAPI tools)
  {
    this.tools = tools;
  }

  @Override
  public void packageData(IDataSyncContext dataSyncContext)
  {
    if (dataSyncContext.isActionsOnly())
    {
      oLog.debug("Synchronization " + dataSyncContext.getSynchronizationId() + " carries actions only; nothing to package");
      return;
    }
    IPackageRuntime runtime = tools.getPackageRuntime();
    ClipboardPage offlinePackage = tools.findPage(PackageRuntime.ROOT_OFFLINEPACKAGE);
    if (offlinePackage == null)
    {
      tools.createPage("", PackageRuntime.ROOT_OFFLINEPACKAGE);
    }
    runtime.updateSyncMode(!dataSyncContext.isForcedFullSync() && dataSyncContext.getRequest().hasClientStoreContent());
    runtime.startPackaging();
    try
    {
      runtime.startDataPageRecording();
      runtime.packageOfflineCaseTypes();
      runtime.packageOptimisticCaseTypes();
      runtime.packagePrivateData();
      runtime.packageWhitelistedValidates();
      runtime.packageWhitelistedWhenRules();
      runtime.packageWhitelistedDecisionTables();
      runtime.packageWhitelistedDecisionTrees();
      runtime.packageWhitelistedDataTransforms();
      runtime.stopDataPageRecording();
      runtime.packageRecordedReportDefinitions();
      runtime.packageBinaryOfflineAttachments();
      runtime.packageClientLocaleData();
      runtime.packageSystemSettings();
      runtime.packageStaticPages();
    }
    finally
    {
      runtime.endPackaging();
    }
  }
}
