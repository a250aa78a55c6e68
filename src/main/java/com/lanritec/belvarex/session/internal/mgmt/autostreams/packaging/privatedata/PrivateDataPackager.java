/*
 * Packages the user's own data for a full sync: first the private data pages through the package
 * runtime of the current thread, then the work objects of the worklist through WorkListHandler.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.privatedata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;

/**
 * Packages what belongs to the user alone and so cannot come from the shared common package: the
 * private data pages (requestor or thread scoped, or not cached) and the work objects of the
 * user's worklist.
 */
public class PrivateDataPackager
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public void packageData()
  {
    // The current thread context is cast to IPRThread, so this only runs on a requestor thread of
    // that kind.
    IPackageRuntime runtime = PackageRuntime.getInstance((IPRThread) ThreadContainer.get());
    runtime.packagePrivateDataPages4FullSync();
    new WorkListHandler().startProcessing();
  }
}
