/*
 * Supplies the two steps that CatalogRetrieverImpl runs in order, downloading the catalog zip and
 * reading it into the system, together with the thread the reading runs on.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.catalog.CatalogUtils;
import com.lanritec.belvarex.updatemanager.storage.CloudHotfixDownloader;

import java.io.IOException;

/**
 * Where the catalog retriever gets the catalog from and what it does with it: the catalog zip
 * downloaded from the hotfix service, then read into the system's catalog on the thread given
 * (or, without one, the thread of the current request).
 */
public class CatalogRetrieverDataModelImpl
{
  private final ProviderFactory mProviderFactory;

  private final PRThread mThread;

  public CatalogRetrieverDataModelImpl(ProviderFactory aProviderFactory, PRThread aThread)
  {
    mProviderFactory = aProviderFactory;
    mThread = aThread;
  }

  public PRThread getThread()
  {
    // Resolved on every call, so without a given thread each call asks the provider factory
    // afresh.
    return mThread != null ? mThread : mProviderFactory.getThreadFromContainer();
  }

  public PRFile downloadCatalog() throws PRException
  {
    // A new downloader each time has no overrides, so the service is reached with the user,
    // password and fingerprint from the settings.
    return new CloudHotfixDownloader().downloadCatalog();
  }

  public void processCatalog(PRFile aCatalogZip) throws IOException, PRException
  {
    CatalogUtils.processCatalogZip(aCatalogZip, getThread());
  }
}
