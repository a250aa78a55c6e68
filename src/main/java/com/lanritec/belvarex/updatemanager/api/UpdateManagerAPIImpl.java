/*
 * Serves as the single entry point to update manager work: catalog refresh and queries, system
 * scans, hotfix download and installation, and hotfix processor requests, each delegated to a
 * dedicated helper built on demand. Catalog queries go through the static CatalogManager cache,
 * while refreshes use a CatalogRetriever. Installation runs in two phases: performPhasedInstall
 * downloads or receives DL files and runs the phased installer, and performSecondPhaseInstall
 * later installs rules and data from the staged DLs found in the database. Staged artifacts are
 * purged before the first phase, after a failed first phase, and always at the end of the second
 * phase.
 */
package com.lanritec.belvarex.updatemanager.api;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.util.DeploymentUtility;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.updatemanager.CatalogRetriever;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InfrastructureManagerAPI;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.priv.updatemanager.PhasedInstallerAPI;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.priv.updatemanager.ScannerAPI;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.catalog.CatalogUtils;
import com.lanritec.belvarex.updatemanager.install.DLFileImpl;
import com.lanritec.belvarex.updatemanager.install.DLInstallerFactory;
import com.lanritec.belvarex.updatemanager.install.DLInstallerFactoryImpl;
import com.lanritec.belvarex.updatemanager.install.IDLFile;
import com.lanritec.belvarex.updatemanager.install.InstallerAPIImpl;
import com.lanritec.belvarex.updatemanager.install.PhasedDataModel;
import com.lanritec.belvarex.updatemanager.install.PhasedDataModelImpl;
import com.lanritec.belvarex.updatemanager.install.PhasedInstallerAPIImpl;
import com.lanritec.belvarex.updatemanager.install.StagedDLGenerator;
import com.lanritec.belvarex.updatemanager.install.StagedDLGeneratorImpl;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScanner;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScannerImpl;
import com.lanritec.belvarex.updatemanager.scan.ScannerResult;
import com.lanritec.belvarex.updatemanager.scan.ScannerService;
import com.lanritec.belvarex.updatemanager.scan.ScannerServiceFactory;
import com.lanritec.belvarex.updatemanager.storage.CloudHotfixDownloader;
import com.lanritec.belvarex.updatemanager.util.CatalogRetrieverDataModelImpl;
import com.lanritec.belvarex.updatemanager.util.CatalogRetrieverImpl;
import com.lanritec.belvarex.updatemanager.util.ManageStorageSystem;
import com.lanritec.belvarex.updatemanager.util.StagedRulesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public final class UpdateManagerAPIImpl extends DeploymentUtility implements UpdateManagerAPI{
    /**
     * Created lazily by getInstance; the field is public and not final, so code that assigns it
     * directly also changes what getInstance returns.
     */
    public static UpdateManagerAPIImpl singleton = null;

    private static final String VERSION = ModuleVersion.register("$Id: UpdateManagerAPIImpl.java 173494 2016-02-01 05:17:53Z SamBrook $");

    protected static final LogHelper oLog = new LogHelper(UpdateManagerAPIImpl.class);

    private UpdateManagerAPIImpl(){
        try
        {
            // A failure here is only logged, so the instance is still created and later file
            // operations may meet missing directories.
            ManageStorageSystem.initializeDirectoryStructure();
        }
        catch( Exception e )
        {
            oLog.error("Unable to fully initialize Update Manager's directory structure.",e);
        }
    }

    /**
     * Synchronized so that concurrent first calls construct only one instance and initialize the
     * directory structure only once.
     */
    public static synchronized UpdateManagerAPIImpl getInstance(){
        if(singleton == null){
            singleton = new UpdateManagerAPIImpl();
        }

        return(singleton);
    }
    
    @Override
    public String getPath( String requestSource )
    {
        //TODO deploy Unclean code remove switch statements.
    	switch( requestSource )
        {
                case "REQUEST_SOURCE_CATALOG":
                        return "/UPDATEMANAGER/temp/";
                case "REQUEST_SOURCE_DL_UPLOAD":
                        return "/UPDATEMANAGER/INSTALLER/INPUT/";
                case "REQUEST_SOURCE_INVENTORY_DIRECTORY":
                        return "/UPDATEMANAGER/Upload/Inventory/";
                case "REQUEST_SOURCE_HFIX_CATALOGER":
                        return "/UPDATEMANAGER/Cataloger/Source/";
                // Unknown keys return null, so callers must check the result before building paths
                // from it.
                default:
                        return( null );
        }

    }

    //TODO use class object instead.
    @Override
    public void refreshCatalog(PRThread thread) throws InstallException {
       refreshCatalog(new CatalogRetrieverImpl(new CatalogRetrieverDataModelImpl(new ProviderFactory(),thread)));
    }
    
    /**
     * Package-private so that a different CatalogRetriever can be passed in; the public overload
     * builds the default retriever chain for the thread.
     */
    void refreshCatalog(CatalogRetriever catalogRetriever) throws InstallException{
        catalogRetriever.retrieve();
    }

    @Override
    public Date getCatalogLastModifiedDate() throws IOException, PRException {
    	// Loads the cached catalog first if none is held, so this can read the catalog file and
    	// throw its load errors.
    	return CatalogManager.getCatalogInstance().getLastUpdateDate();
    }
    
    @Override
    public void processCatalogZipFile(PRFile aCatalogZip, PRThread aThread) throws IOException, PRException {
    	CatalogUtils.processCatalogZip(aCatalogZip, aThread);
    }

	@Override
	public ClipboardPage populateScannerPage(PRThread aThread) throws PRException, IOException{
		ScannerService scannerService = ScannerServiceFactory.createScannerService();
		// The product install list is read from the database here and again below; the scanner and
		// the page generator each get their own list.
		scannerService.setProductInfoList(ProductInfoReader.getProductInstallInfoList(aThread.getDatabase()));
		ScannerResult scanResult = scannerService.performSystemScan();
		List<HotfixHistory> installHistory = ScannerServiceFactory.getLogReader(aThread).getHistory();
		List<HotfixHistory> resolvedHotfixes = PREngineProvider.getDeploy().getHotFixProdsMgmt().getHotfixStatuses(aThread.getDatabase());
		List<ProductReleasePair> prodInfoPairList = ProductInfoReader.getProductInstallInfoList(aThread.getDatabase());
		// The page combines the scan result, the install history from the log reader, the resolved
		// hotfix statuses and the installed product and release pairs.
		return ScannerServiceFactory.getResultPageGenerator().convertScanResultToPage(scanResult,installHistory,resolvedHotfixes,prodInfoPairList,aThread);
	}
	
	@Override
    public InfrastructureManagerAPI getInfrastructureManagerAPI(){
	    return(new InfrastructureManagerAPIImpl());
    }
	
	@Override
    public InstallerAPI getInstaller(final PRFile dlFile, final PRThread aThread) throws InstallException
	{
		return new InstallerAPIImpl( new DLFileImpl(dlFile.getAbsolutePath()), aThread );
	}
	
	@Override
    public InstallerAPI getInstaller(final PRFile dlFile, final PRThread aThread, final MgmtLog moveLog) throws InstallException
	{
		return new InstallerAPIImpl( new DLFileImpl(dlFile.getAbsolutePath()), aThread, moveLog );
	}
	
	@Override
	public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall( final PRThread aThread ) throws InstallException
	{
	    // Empty Optionals leave the downloader's override settings unset.
	    return performPhasedInstall(aThread, Optional.empty(), Optional.empty(), Optional.empty());
	}

	@Override
	public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall( final PRThread aThread,Optional<String> base64Username, Optional<String> base64Password, Optional<String> base64HostFingerprint ) throws InstallException
	{
		final CloudHotfixDownloader downloader = new CloudHotfixDownloader();
		
		// The credential and host fingerprint overrides must be set before downloadDLs, which is
		// the call that uses the downloader's settings.
		downloader.setOverrideUser(base64Username);
		downloader.setOverridePassword(base64Password);
		downloader.setOverrideHostFingerprint(base64HostFingerprint);
		
		Collection<PRFile> dls;
		try
		{
			dls = downloader.downloadDLs( aThread );
		}
		catch( PRException e )
		{
			// Wrapping the PRException keeps the interface's single InstallException contract
			// while preserving the cause.
			throw new InstallException(e.getMessage(),e);
		}
		final PhasedInstallerAPI.PhasedInstallResult result = performPhasedInstall( dls, aThread );
		// Runs only after the install returns normally; if the download or install throws, the
		// last download setting is not updated.
		downloader.updateLastDownloadSetting(aThread);
		return result;
	}
	
	@Override
	public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall( final Collection<PRFile> dlFiles, final PRThread aThread ) throws InstallException
	{
    	try
    	{
    		// Clears leftover staged artifacts before a new first phase, using the variant that
    		// reports failure by exception so a failed purge stops the install before it starts.
    		StagedRulesUtil.purgeStagedArtifactsWithException( aThread.getDatabase(), null );
            final PhasedDLScanner pdlScanner = new PhasedDLScannerImpl();
    		final DLInstallerFactory dlInstallerFactory = new DLInstallerFactoryImpl();
    		final PhasedDataModel phasedDataModel = new PhasedDataModelImpl();
    		// The scanner, installer factory and data model are built fresh for every call, so no
    		// phased state carries over between installs.
    		final PhasedInstallerAPIImpl api = new PhasedInstallerAPIImpl( dlFiles, pdlScanner, dlInstallerFactory, phasedDataModel );
        	final PhasedInstallerAPI.PhasedInstallResult result = api.performInstallation();
            return result;
        }
        catch(InstallException ie)
        {
        	// On InstallException the staged artifacts are purged again before rethrowing; other
        	// exceptions pass through without this purge.
        	StagedRulesUtil.purgeStagedArtifacts( aThread.getDatabase(), null );
        	throw ie;
        }
	}
	
	@Override
	public List<HotfixStatus> performSecondPhaseInstall( final PRThread thread ) throws InstallException
	{
		return performSecondPhaseInstall(thread, new CatalogRetrieverImpl(new CatalogRetrieverDataModelImpl(new ProviderFactory(),thread)));
	}

	public List<HotfixStatus> performSecondPhaseInstall( final PRThread thread, CatalogRetriever retriever ) throws InstallException
	{
        final StagedDLGenerator gen = new StagedDLGeneratorImpl();
        List<HotfixStatus> overallStatus = new ArrayList<>();

        try {
			// The catalog is retrieved before any staged DL is installed; a failure here throws
			// before the loop, and the finally block still purges.
			retriever.retrieve();
			// The DLs come from the database rather than from files passed in, so this phase
			// depends on artifacts staged by an earlier performPhasedInstall.
			for (IDLFile dl : gen.getStagedDLFiles(thread.getDatabase()))
			{
				// Statuses from all DLs are collected in order; an InstallException from one DL
				// stops the loop, leaving later DLs uninstalled, and the final purge still runs.
				overallStatus.addAll(installDLInSecondPhase(dl, thread));
			}
		} catch (DatabaseException e) {
			throw new InstallException(e.getMessage(),e);
		}
		finally
		{
	        // With a null name this purges staged artifacts in general, after the per-DL purges
	        // done in installDLInSecondPhase.
	        StagedRulesUtil.purgeStagedArtifacts( thread.getDatabase(), null );
		}
        return overallStatus;
	}


	private List<HotfixStatus> installDLInSecondPhase(IDLFile dl, PRThread thread) throws InstallException{
		try
        {
        	final InstallerAPI api = new InstallerAPIImpl(dl, thread);
        	// RULES_AND_DATA_ONLY limits this second phase to rules and data.
        	api.setInstallMode(InstallerAPI.InstallMode.RULES_AND_DATA_ONLY);
        	return api.installSelectedHotfixes(thread);
        } finally
        {
            // Runs even when installation throws, so each DL's staged artifacts are purged by its
            // file name and the DL is closed whatever the outcome.
            StagedRulesUtil.purgeStagedArtifacts( thread.getDatabase(), dl.getDLFileName() );
        	PRIOUtils.close(dl);
        }
	}
	
	@Override
	public ScannerAPI getScannerAPI(final PRThread aThread) throws PRException
	{
		return(ScannerServiceFactory.getScannerAPI(aThread));
	}

	
	@Override
	public ScannerAPI getScannerAPI(final PRThread aThread, final MgmtLog log) throws PRException
	{
		return(ScannerServiceFactory.getScannerAPI(aThread,log));
	}

	@Override
	public boolean isCatalogOnSystem()
	{
		try
		{
			// A catalog counts as present when its last update date is non-null; any exception,
			// including load errors, is logged and reported as false.
			return(getCatalogLastModifiedDate() != null);
		}
		catch(Exception e)
		{
			oLog.error(e.getMessage(), e);
			return false;
		}
	}

    /**
     * Returns true if a catalog is on the system and it was filtered.
     * 
     * @return boolean 
     * 
     */
	@Override
	public boolean isCatalogFiltered()
	{
		try
		{
			// Short-circuit: the cached catalog is only queried for filtering after
			// isCatalogOnSystem has succeeded.
			return(isCatalogOnSystem() && CatalogManager.getCatalogInstance().isCatalogFiltered());
		}
		catch(PRException | IOException e)
		{
		    oLog.error("Failed to load catalog", e);
			return false;
		}
	}

    @Override
    public ResponseOUT processHotFixOperations( RequestIN request ) throws PRException{
        // A request without a thread is given the one held in ThreadContainer for the current
        // execution before it reaches the processor.
        if(EmptyUtils.isNull(request.getPRThread())){
            request.setPRThread(ThreadContainer.get());
        }
        
        return(PREngineProvider.getDeploy().getRuleMgmtUtils().runProcessor(request));
    }

    @Override
    public Collection<PRFile> downloadDLs( final PRThread aThread, final Multimap<String, String> productList) throws InstallException {
        final CloudHotfixDownloader downloader = new CloudHotfixDownloader();
        try
        {
            // Unlike performPhasedInstall, this download takes an explicit product list, sets no
            // credential overrides and does not update the last download setting.
            final Collection<PRFile> dls =downloader.downloadDLs( aThread, productList );
            return dls;    
        }
        catch( PRException e )
        {
            throw new InstallException(e.getMessage(),e);
        }
    }

	@Override
	public void appendHotfixStatusListToPageList(List<HotfixStatus> aStatuses, final ClipboardProperty aPageList) {
		// Each status adds its page value to the end of the page list, keeping the order of the
		// list passed in.
		for(HotfixStatus status: aStatuses){
			aPageList.add(status.getPageValue());
		}
		
	}

}
