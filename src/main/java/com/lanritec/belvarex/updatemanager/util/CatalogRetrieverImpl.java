/*
 * Runs the download and then the processing through the data model, and turns any failure into an
 * InstallException.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.priv.updatemanager.CatalogRetriever;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;

/**
 * Refreshes the system's hotfix catalog: downloads the catalog zip from the hotfix service (see
 * CloudHotfixDownloader; its protocol is this project's own) and reads it in, removing the
 * downloaded zip afterwards.
 */
public class CatalogRetrieverImpl implements CatalogRetriever
{
  private final CatalogRetrieverDataModelImpl mDataModel;

  public CatalogRetrieverImpl(CatalogRetrieverDataModelImpl aDataModel)
  {
    mDataModel = aDataModel;
  }

  @Override
  public void retrieve() throws InstallException
  {
    // Stays null when the download throws, so the finally block then has no file to remove.
    PRFile catalogZip = null;
    try
    {
      catalogZip = mDataModel.downloadCatalog();
      mDataModel.processCatalog(catalogZip);
    }
    catch (IOException | PRException e)
    {
      // IOException and PRException both become an InstallException that carries the cause's
      // message.
      throw new InstallException("Unable to retrieve the hotfix catalog: " + e.getMessage(), e);
    }
    finally
    {
      // Runs on success and failure alike, so a catalog that failed to process is deleted too.
      if (catalogZip != null && catalogZip.exists())
        catalogZip.delete();
    }
  }
}
