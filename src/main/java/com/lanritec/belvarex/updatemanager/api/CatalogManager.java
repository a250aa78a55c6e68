/*
 * Keeps one process-wide Catalog cached in a static field, loaded by deserializing a catalog file,
 * by default the fixed path under the update manager directory. getCatalogInstance loads it
 * lazily, the refresh methods reload from the default or a given file with optional validation,
 * and clearCatalog drops both the cache and the default file. All public methods synchronize on
 * the class, so the cached reference is swapped as one step.
 */
package com.lanritec.belvarex.updatemanager.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;

/**
 * This class is to manage loading and refreshing of Catalog, always use this method to get catalogInstance.
 *
 */
public class CatalogManager {
	private static final String VERSION =  ModuleVersion.register("$Id: CatalogManager.java 136451 2015-05-15 15:50:49Z AlexRiver $");
	private static final String CATALOG_PATH = "/UPDATEMANAGER/catalog/CATALOG.PEGA";
	/**
	 * Singleton instance of the catalog
	 */
	private static Catalog gCatalog = null;
	
	public static synchronized void clearCatalog() throws IOException
	{
		// The cache is cleared before the delete, so even when the delete fails and IOException is
		// thrown, the next getCatalogInstance call reloads from disk.
		gCatalog = null;
		PRFile catFile = new PRFileInternal(CATALOG_PATH);
		if(catFile.exists())
		{
			boolean succeeded = catFile.delete();
			if(!succeeded)
				throw new IOException("Failed to delete Catalog File");
		}
	}

	/**
	 * Returns the Catalog Instance, loading it if necessary.
	 */
	public static synchronized Catalog getCatalogInstance() throws IOException, PRException {
		// A missing or empty file still yields a new Catalog, which is cached, so the file is not
		// read again until a refresh or clearCatalog.
		if (gCatalog == null)
			refreshCatalog();

		return gCatalog;
	}

	/**
	 * Reloads or loads for the first time the Catalog Instance from the default Catalog PRFile
	 *
	 */
	public static synchronized void refreshCatalog() throws IOException, PRException
	{
		refreshCatalog(false);
	}

	public static synchronized void refreshCatalog(boolean validate) throws IOException, PRException
	{
		// Loading into a local first means a failed load or validation throws before the
		// assignment and leaves the previously cached catalog in place.
		Catalog c = loadCatalog(null);
		if(validate)
			validateCatalog(c);
		gCatalog = c;
	}

	private static void validateCatalog(Catalog c) throws PRException
	{
		// This is the only check applied; any non-null product list passes.
		if(c.getProductList() == null)
			throw new PRException("Product List contained in the catalog is null. The catalog may be for an older release of PRPC");
	}

	/**
	 * Reloads or loads for the first time the Catalog Instance from the passed in Catalog PRFile
	 */
	public static synchronized void refreshCatalog(PRFile aCatalogFile) throws IOException, PRException {
		refreshCatalog(aCatalogFile, false);
	}

	public static synchronized void refreshCatalog(PRFile aCatalogFile, boolean validate) throws IOException, PRException
	{
		Catalog c = loadCatalog(aCatalogFile);
		if(validate)
			validateCatalog(c);
		gCatalog = c;
	}

	/**
	 * Get a catalog ready to use
	 *
	 * @param aCatalogFile - file to load a catalog from, can be null, which causes a load from the default catalog file
	 *
	 * @return Catalog Object
	 *
	 * @throws IOException
	 * @throws PRException
	 */
	private static synchronized Catalog loadCatalog(PRFile aCatalogFile) throws IOException, PRException
	{
		if(aCatalogFile == null)
			aCatalogFile = new PRFileInternal(CATALOG_PATH);

		// The null test always holds after the defaulting above; a directory at the path falls
		// through to an empty Catalog.
		if(aCatalogFile != null && aCatalogFile.exists() && aCatalogFile.isFile())
		{
			// The bytes are read only to reject a zero-length file; deserialization then reads the
			// file a second time.
			byte[] serializedCatalog = MiscUtils.getFileContentinByte(aCatalogFile);
			if(serializedCatalog != null && serializedCatalog.length > 0)
				return (Catalog)MiscUtils.deSerializeFromFile(aCatalogFile);

		}

		return new Catalog();
	}
}
