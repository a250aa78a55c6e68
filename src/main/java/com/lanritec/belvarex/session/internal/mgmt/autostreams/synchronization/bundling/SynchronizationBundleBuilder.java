/*
 * Produces a bundle by running a full synchronization on the current thread and capturing its
 * streamed response as text. The order matters: handle fills the offline package page, which must
 * exist before the streamer reads it along with the thread's DataSyncContext, so a synchronization
 * must be open on the calling thread. The text is written to a file and also kept in memory in the
 * saved bundle record, replacing any earlier bundle of the group.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IDataSyncHandler;
import com.lanritec.belvarex.priv.runtime.synchronization.ISynchronizationResponseStreamer;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleBuilder;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleException;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.DataSyncContext;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Builds the synchronization bundle of the current requestor's access group: the full-sync
 * package is built through the data sync handler of the open synchronization and written by the
 * bundle streamer into destDir as "label-ruleset-version.json", beside the files of sourceDir it
 * ships with; the bundle is then ready for the provider. A failed build leaves the bundle failed
 * with its error.
 */
public class SynchronizationBundleBuilder implements ISynchronizationBundleBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(SynchronizationBundleBuilder.class);

  private final PegaAPI tools;
  private final SynchronizationBundleDao dao;
  private final ISynchronizationResponseStreamer responseStreamer;
  private final IDataSyncHandler dataSyncHandler;

  public SynchronizationBundleBuilder(PegaAPI tools, SynchronizationBundleDao dao, ISynchronizationResponseStreamer responseStreamer,
      IDataSyncHandler dataSyncHandler)
  {
    this.tools = tools;
    this.dao = dao;
    this.responseStreamer = responseStreamer;
    this.dataSyncHandler = dataSyncHandler;
  }

  @Override
  public void build(String rulesetName, String rulesetVersion, String bundleLabel, String sourceDir, String destDir)
      throws SynchronizationBundleException
  {
    // Read before the try, so a failed record can still be saved under the same group.
    String accessGroup = tools.getRequestor().getRequestorPage().getString("pyAccessGroup");
    try
    {
      // With no open DataSyncContext this throws IllegalStateException, which ends as a FAILED
      // bundle.
      dataSyncHandler.handle();
      ClipboardPage offlinePackage = tools.findPage(PackageRuntime.ROOT_OFFLINEPACKAGE);
      StringWriter content = new StringWriter();
      responseStreamer.stream(DataSyncContext.getInstance(), offlinePackage, content);

      Path dest = Paths.get(destDir);
      // Creates any missing parent directories too, and does nothing when destDir already exists.
      Files.createDirectories(dest);
      Path source = Paths.get(sourceDir);
      // A missing sourceDir, or one that is not a directory, is not an error; the bundle file is
      // then written alone.
      if (Files.isDirectory(source))
      {
        // Files.list keeps the directory open until its stream is closed, which try-with-resources
        // does here.
        try (Stream<Path> files = Files.list(source))
        {
          for (Path file : (Iterable<Path>) files::iterator)
          {
            // Only regular files at the top level are copied; subdirectories are not entered, and
            // files of the same name in destDir are overwritten.
            if (Files.isRegularFile(file))
            {
              Files.copy(file, dest.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
      // Written after the copies, so a copied file with the same name is replaced by the bundle;
      // for example label base, ruleset App and version 01-01 give base-App-01-01.json.
      Files.write(dest.resolve(bundleLabel + "-" + rulesetName + "-" + rulesetVersion + ".json"), content.toString().getBytes(StandardCharsets.UTF_8));
      dao.save(new SynchronizationBundle(accessGroup, SynchronizationBundleStatus.READY, null, content.toString(), System.currentTimeMillis()));
      oLog.info("Synchronization bundle " + bundleLabel + " built for access group " + accessGroup);
    }
    catch (IOException | RuntimeException e)
    {
      // The error text is the exception's toString, and the caller still receives the exception
      // wrapped in SynchronizationBundleException.
      dao.save(new SynchronizationBundle(accessGroup, SynchronizationBundleStatus.FAILED, e.toString(), null, System.currentTimeMillis()));
      throw new SynchronizationBundleException("Cannot build synchronization bundle " + bundleLabel + " of " + rulesetName + ":" + rulesetVersion, e);
    }
  }
}
