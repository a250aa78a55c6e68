package com.lanritec.belvarex.updatemanager.install;

import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.deploy.internal.archive.PassivationAndStagingEnabledArchive;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.updatemanager.DLValidationException;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.updatemanager.api.CatalogManager;
import com.lanritec.belvarex.updatemanager.catalog.CatalogUtils;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.security.HotfixSignatureVerifier;
import com.lanritec.belvarex.updatemanager.util.Constants;
import com.lanritec.belvarex.updatemanager.util.ManageStorageSystem;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Impl for IDLFile.
 * Includes methods to expand a DL File and access its unzipped components.
 *
 */
public class DLFileImpl extends PassivationAndStagingEnabledArchive 
                        implements IDLFile, 
                        Constants
{

    private static final long serialVersionUID = -6226247837673132592L;
	/**
     * Logger for this class
     */
    private final static LogHelper oLog = new LogHelper( DLFileImpl.class );

    private static final String VERSION = ModuleVersion.register("$Id: DLFileImpl.java 167205 2015-12-10 20:27:04Z JaneRoe $");

    protected transient PRFile mUnzipDLFileDir = null;

    private transient PRFile mCatalogZipInDL = null;
    protected String mDLFileName = null;
    protected final String mDLFilePath;
    private transient PRFile mDLFile = null;    
    private transient PRFile mInstallOrderFile = null;
    private transient PRFile mDLFileReadMeFile = null;
    private List<HotfixStatus> mHotfixStatusList = null;
    private Set<String> mIDs = null;
    private boolean isDevTest = false;

    //to prevent two separate imports happening at once
    private transient boolean importInProgress = false;
    
    //used to validate hotfix name format and extract the hotfix ID
    private final static String HOTFIX_PREFIX = "HFIX-";
    private final static String  HOTFIX_SUFFIX = ".JAR";
    
    private final static String DLREADME_SUFFIX = "_README.TXT";
    
    public static final String FORCE_GA_BUILD_LABEL_RESTRICTIONS = "updatemanager/dlvalidation/forcegabuildlabelrestrictions";

    /**
     * Ctor for the DL File Impl. 
     * This includes methods for expanding an DL, and getting access to the unzipped components.
     * 
     * @param aDLFilePath path of the DL file
     */
    public DLFileImpl( String aDLFilePath)
    {
    	if (Strings.isNullOrEmpty(aDLFilePath)){
    		throw new IllegalArgumentException ("Invalid DL file path");
    	}
    	mDLFilePath = aDLFilePath;
        // Setting absent defaults to false, so development builds skip product checks unless the
        // setting forces GA build label rules.
        final boolean forceGABuildLabel = PREngineProvider.getExec().getSettings().getAsBoolean(FORCE_GA_BUILD_LABEL_RESTRICTIONS, false);
        // True only on a development build with the force setting off; validateHotfixToProduct
        // then logs and skips each hotfix.
        isDevTest = ! (forceGABuildLabel)
                    && ReleaseInformationProvider.isDevelopmentBuild();
    }

    /**
     * Expand DL file into a DL Specific folder 
     * and sets the other handles to the unzipped files..
     *
     */
    @Override
    public synchronized void expandDLFile()
    throws IOException
    {
    	// The file object is rebuilt on every expansion, so a reactivated archive reads the path
    	// again.
    	mDLFile = new PRFileInternal(mDLFilePath);
    		
    	if( !mDLFile.exists() )
        {
            throw new IllegalArgumentException(
                    "The system could not find a DLFile at the path entered: "
                            + mDLFilePath );
        }
        
        // A Hotfix has already been unzipped, this will reset the contents for the current hotfix
        this.mUnzipDLFileDir = null;

        mDLFileName = mDLFile.getName();

        // The folder name comes from the DL file name, so two DL files with the same name share
        // one expansion folder.
        this.mUnzipDLFileDir = new PRFileInternal
            ( "/UPDATEMANAGER/INSTALLER/PACKAGER/"+
             CatalogUtils.getFileName(mDLFileName)+'/');

        // Leftovers from an earlier expansion of the same name are removed before inflating.
        CatalogUtils.deleteSubDir( this.mUnzipDLFileDir );

        // Inflate and create the Temp folder that will be used to
        // get the list of all the Catalog Info.
        ManageStorageSystem.inflate( mDLFile, this.mUnzipDLFileDir );

        // Only a handle; validateCatalog checks that the entry exists.
        this.mCatalogZipInDL = new PRFileInternal( this.mUnzipDLFileDir, "CATALOG.ZIP");
    }


    /**
     * Validates the contents of the DLFile File, including:
     *   1) Installorder
     *      a) validate each hotfix is assigned an install order
     *   2) Catalog:
     *      a) validate each hotfix was built for an installed product and release
     *   3) Each hotfix has an application bundle
     *  
     * @param aCatalog Catalog to be used for verification
     * @param aThread working thread
     * @throws DLValidationException
     * 
     */
    @Override
    public void validate(Catalog aCatalog, PRThread aThread) 
    throws DLValidationException
    {
        // Every later step reads the expanded folder, so expandDLFile must run first.
        if (mUnzipDLFileDir == null) {
            throw new DLValidationException(
                    "Unable to validate DL file, because the DL has not been expanded.");
        }

        // Read install order file + Create relationship bases on the HotFix
        mInstallOrderFile = new PRFileInternal(mUnzipDLFileDir + "INSTALLORDER.PEGA");
        // Without the install order file there is no list to match hotfixes against.
        if (!mInstallOrderFile.exists())
            throw new DLValidationException("Invalid hotfix package file "
                    + mDLFileName + ".  Unable to find " + "INSTALLORDER.PEGA"
                    + ".");
        
        // The parsed list is cached, so a second validate reuses the first read of the file.
        try {
            // Initiate the Hotfix Install order file
            readHotFixInstallOrder(mInstallOrderFile);

        } catch (InstallException e) {
            throw new DLValidationException("Unable to read the Hotfix Install Order.", e);
        }
        
        //collect the hotfixes included on the DL
        final List<String> hotfixesOnDL = getHotfixesOnDLFile();
        
        //validate that the DL was built for this release
        validateHotfixToProduct(aCatalog, hotfixesOnDL, aThread);
        
        //validate that all hotfixes on DL are specified in install order
        validateHotfixesToINSTALLORDERFile(hotfixesOnDL);
        
        //validate that each hotfix is valid (has an App bundle)
        validateEachHotfix(hotfixesOnDL);
    }
    
    /**
     * Side effect: also records the DL readme file, if any; the last match wins when several names
     * end in _README.TXT.
     */
    protected List<String> getHotfixesOnDLFile(){
        // Collect the hotfix IDs in the DL file and locate the DL readme file.
        final String[] dlFileList = mUnzipDLFileDir.list();
        List<String> al = new ArrayList<String>();
        String hfixId;
        for ( String s: dlFileList ){
            //validate filename format
            if( s.toUpperCase().startsWith(HOTFIX_PREFIX) && s.toUpperCase().endsWith(HOTFIX_SUFFIX) ){
                // Keeps the text before the first dot, e.g. "HFIX-123.jar" gives "HFIX-123" with
                // its case kept.
                hfixId  = (s.split( "\\."))[0];
                al.add( hfixId );
            }
            if( s.toUpperCase().endsWith(DLREADME_SUFFIX)){
                mDLFileReadMeFile = new PRFileInternal( this.mUnzipDLFileDir, s);
            }
        }
        
        return al;
    }
    
    /**
     * Matching ignores case in both directions; every mismatch is gathered before throwing, and
     * DL-only mismatches are reported first.
     */
    protected void validateHotfixesToINSTALLORDERFile(final List<String> aHotfixesOnDLList) throws DLValidationException{
        List<String> installOrderList = getHotfixIDList();
        String notMatchedOnDL = new String();
        String notMatchedInstall = new String();
        //validate that each hotfix on DL is in the install order file
        for(String hotfixOnDL: aHotfixesOnDLList){
            if(!containsIgnoreCase(hotfixOnDL, installOrderList)){
                notMatchedOnDL = notMatchedOnDL + hotfixOnDL + ", ";
            }
        }
        
        //validate that each hotfix in install order file is included on DL
        for(String installOrderHotfix : installOrderList){
            if(!containsIgnoreCase(installOrderHotfix,  aHotfixesOnDLList)){
                notMatchedInstall =  notMatchedInstall + installOrderHotfix + ", ";
            }
        }
        
        //throw exception if hotfixes are mismatched
        if(notMatchedOnDL.length()>0){
            throw new DLValidationException( "Hotfixes "
                    +  notMatchedOnDL + 
                    " included on DLFile but not specified in "
                    + "INSTALLORDER.PEGA" + " install order file.");
        }
        
        if(notMatchedInstall.length()>0){
            throw new DLValidationException( "Hotfixes "
                    +  notMatchedInstall + 
                    " specified in "
                    + "INSTALLORDER.PEGA" + " install order file but not included on the DLFile.");
        }
    }
    
    /**
     * Linear scan; fine for the short hotfix lists held in a DL.
     */
    protected boolean containsIgnoreCase(String aFld, List<String> aList){
        for(String aListFld : aList){
            if(aFld.equalsIgnoreCase(aListFld)){
                return true;
            }
        }
        
        return false;
    }
    
    //validate that hotfixes included on the DL were built for the current product & release
    protected void validateHotfixToProduct(final Catalog aCatalog, final List<String> aHotfixesOnDL, PRThread aThread) throws DLValidationException{
        //get installed products from system
        final List<ProductReleasePair> installedProducts = getInstalledProducts(aThread);
        
        //for each hotfix in the catalog, get the product and release
        String hotfixProduct;
        String hotfixRelease;
        ProductReleasePair hotfixProductRelease; //used to get String output from product and release
        // Catalog lookups use the ID with case as found in the file name.
        for(String hfixId: aHotfixesOnDL){
            hotfixProduct = aCatalog.getTargetProduct(hfixId);
            hotfixRelease = aCatalog.getTargetRelease(hfixId);

            // On development systems every hotfix is accepted after logging its target.
            if (isDevTest) {
                oLog.infoForced(
                        "Hotfix " + hfixId + " in DL " + mDLFileName + " was built for "
                                + hotfixProduct + " " + hotfixRelease + ".");
                oLog.infoForced(
                        "Skipping validation for this hotfix because a development system was detected.");
                continue;
            }
            // if the information is blank or unknown then the catalog is missing data
            if (hotfixProduct == null || hotfixRelease == null || "UNKNOWN_TARGET_PRODUCT".equals(hotfixProduct) || "UNKNOWN_TARGET_RELEASE".equals(hotfixRelease)) {
                throw new DLValidationException(
                        "Could not determine the product and release for " + hfixId + " in " + mDLFileName + ". "
                                + "This hotfix may be missing from the catalog - contact Pega Support.");
            }
            
            //create ProdReleasePair for hotfix product + release
            hotfixProductRelease = new ProductReleasePair(hotfixProduct, hotfixRelease);
            
            //if the product elements of the hotfix are not installed on this system, fail installation
            if(!installedProducts.contains(hotfixProductRelease)){
                throw new DLValidationException(
                        hfixId + " in "+ mDLFileName + 
                        " was built for " + hotfixProductRelease.toString() + 
                        " and is not applicable for this system.");
            }
        }
    }
    
    /**
     * Get a list of installed products and releases from the provider
     * @return List of products and releases on the system
     */
    protected List<ProductReleasePair> getInstalledProducts(PRThread aThread){
        return  ProductInfoReader.getProductInstallInfoList( aThread.getDatabase() );
    }
    
    /**
     * A hotfix is valid only if an application bundle can be opened from it; the bundle is closed
     * right after the check.
     */
    protected void validateEachHotfix(final List<String> aHotfixesOnDL) throws DLValidationException{
    	List<String> arrList = new ArrayList<String>();

        //validate each hotfix exists
        for(String hotfixId: aHotfixesOnDL){
            PRFile eachHotfixFileInDL = getHotFix(hotfixId);
            
            try(Importable appBundle = PREngineProvider.getDeploy().getApplicationBundle(eachHotfixFileInDL, false)){
                // arrList is filled but not returned.
                if(!arrList.contains(CatalogUtils.getFileName(eachHotfixFileInDL.getName())))
                	arrList.add(CatalogUtils.getFileName(eachHotfixFileInDL.getName()));
            }
            catch(PRException|IOException pre){
                //throw exception that is invalid hotfix/may be corrupted
                throw new DLValidationException("Encountered exception getting Application Bundle info for Hotfix " + hotfixId, pre);
            }
        }
    }

    /**
     * Retrieve the Catalog Zip from the DL File
     *
     * @return PRFile The Catalog Zip file in the DLFile.
     */
    @Override
    public PRFile getCatalogZipFile()
    {
        return this.mCatalogZipInDL;
    }
    
    /**
     * Return the file object for the specified hotfix from the DLFile. 
     * This object may or may not be an actual hotfix, so validation
     * should be performed   
     * 
     * @param aHotfixId The hotfix ID
     * @return PRFile The hotfix requested 
     */
    @Override
    public PRFile getHotFix(String aHotfixId)
    {
        // File names are built upper case, so lookups work whatever the case of the ID passed in.
        return new PRFileInternal(mUnzipDLFileDir, aHotfixId.toUpperCase()+HOTFIX_SUFFIX);
    }

    /**
     * It will read the Install Order file and will contain the list of all the
     * HotFixNames and will initalize the list of HotFixStatus Objects for all
     * the HotFixNames.
     *
     * @param aInstallOrderFile the Install Order File
     * @throws InstallException -
     *
     */
    protected List<HotfixStatus> readHotFixInstallOrder( PRFile aInstallOrderFile )
    throws InstallException
    {
        // Parsed once per instance; later calls return the same list even for a different file.
        if (mHotfixStatusList != null) {
            return mHotfixStatusList;
        }
        this.mHotfixStatusList = new ArrayList<HotfixStatus>();
        this.mIDs = new HashSet<String>();
        List<HotfixStatus> hotfixDependentList = null;
        HotfixStatusImpl parentHotfix = null;
        HotfixStatusImpl childHotFixStatus = null;
        
        String aLine = null;
        // Each line is "parent,dep1,dep2"; entries are trimmed, and a blank line yields a parent
        // with an empty ID.
        try ( PRReader prReader = new PRReader(aInstallOrderFile, "<PLATFORM>");
              BufferedReader installBufRdr = new BufferedReader(prReader)) {
            while ((aLine = installBufRdr.readLine()) != null) {
                hotfixDependentList = new ArrayList<HotfixStatus>();
                String[] hotfixIds = aLine.split(",");

                // The first entry is the parent hotfix, the rest are its dependencies
                for (int x = 1; x < hotfixIds.length; x++) {
                    // setting the data in the DependentHotFixStatus
                    childHotFixStatus = new HotfixStatusImpl();
                    childHotFixStatus.setID(hotfixIds[x].trim());
                    childHotFixStatus.setDependencies(new ArrayList<>());

                    hotfixDependentList.add(childHotFixStatus);
                    mIDs.add(childHotFixStatus.getID());
                }
                parentHotfix = new HotfixStatusImpl();
                parentHotfix.setID(hotfixIds[0].trim());
                parentHotfix.setDependencies(hotfixDependentList);
                this.mHotfixStatusList.add(parentHotfix);
                mIDs.add(parentHotfix.getID());
            }
        } catch (Exception e) {
            throw new InstallException(
                    "Exception thrown trying to read Install Order File in DLFile", e);
        }
        
        return this.mHotfixStatusList;
    }

    /**
     * It will retrieve the list of all the HotFixNames thats need to be
     * installed in a specific orde.
     *
     * @return List The list of the HotFixNames that needs to be installed
     *         according to the install order.
     */
    @Override
    public List<IHotfixStatus> getInstallOrder()
    {
        List<IHotfixStatus> hotfixInStallOrderList = new ArrayList<IHotfixStatus>();
        Iterator<HotfixStatus> parentIter = mHotfixStatusList.iterator();
        IHotfixStatus parentEntry = null;
        IHotfixStatus childEntry = null;

        // Each entry is put at the front, so the result reverses file order: for line "A,B,C" the
        // result is C, B, A, so dependencies precede their parent.
        while ( parentIter.hasNext() ) {
            parentEntry = (IHotfixStatus) parentIter.next();
            hotfixInStallOrderList.add(0, parentEntry);
            Iterator childIter = parentEntry
                    .getDependencies().iterator();
            while ( childIter.hasNext() ) {
                childEntry = (IHotfixStatus) childIter.next();
                hotfixInStallOrderList.add(0, childEntry);
            }
        }

        return hotfixInStallOrderList;
    }

    /**
     * To retrieve all the HotFixNames that needs to be installed.
     * 
     * @return All the HotFixNames the list should contain
     */
    @Override
    public List<String> getHotfixIDList()
    {
        List<String> hotfixIDList = new ArrayList<String>();
        Iterator<HotfixStatus> parentIter = mHotfixStatusList.iterator();
        HotfixStatus parentEntry = null;
        HotfixStatus childEntry = null;

        while ( parentIter.hasNext() ) {
            parentEntry = parentIter.next();
            hotfixIDList.add(parentEntry.getID());
            Iterator childIter = parentEntry
                    .getDependencies().iterator();
            while ( childIter.hasNext() ) {
                childEntry = (HotfixStatus) childIter.next();
                hotfixIDList.add(childEntry.getID());
            }
        }
        return hotfixIDList;
    }
    
    @Override
    public List<String> getParentHotfixIDs() {
        List<String> ids = new ArrayList<String>();
        for (HotfixStatus status: mHotfixStatusList) ids.add(status.getID());
        return ids;
    }   

    @Override
    public HotfixStatus getHotfixStatus(String aHotfixID)
    {
        Iterator<HotfixStatus> parentIter = mHotfixStatusList.iterator();
        HotfixStatus parentStatus = null;
        HotfixStatus childStatus = null;

        while ( parentIter.hasNext() ) {

            parentStatus = parentIter.next();
            // Parents are checked before their dependencies, case ignored and the argument
            // trimmed.
            if ( parentStatus.getID().equalsIgnoreCase(aHotfixID.trim()) ) {
                return parentStatus;
            }

            Iterator childIter = parentStatus
                    .getDependencies().iterator();

            while ( childIter.hasNext() ) {
                childStatus = (HotfixStatus) childIter.next();
                if ( childStatus.getID()
                        .equalsIgnoreCase(aHotfixID.trim()) ) {
                    return childStatus;
                }
            }

        }

        // Unknown IDs give a fresh empty status, never null.
        return new HotfixStatusImpl();
    }

    /**
     * Returns the List of status for each of the installable hotfix.
     * 
     * @return List of HotFixStatus
     */
    @Override
    public List<HotfixStatus> getHotfixStatusList()
    throws InstallException
    {
        // Reads the install order lazily if validate located the file but parsing has not happened
        // yet.
        if (this.mHotfixStatusList != null) {
            return this.mHotfixStatusList;
        } 
        else if (mInstallOrderFile != null) {
            this.readHotFixInstallOrder(mInstallOrderFile);
            return this.mHotfixStatusList;
        }

        // Nothing to read yet: empty list, not null.
        return new ArrayList<HotfixStatus>();
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.updatemanager.install.IDLFile#getDLFileReadMe()
     */
    @Override
    public String getDLFileReadMe()
            throws InstallException {
        if (mDLFileReadMeFile != null) {
            try {
                byte[] txtInBuffer = MiscUtils.getFileContentinByte(mDLFileReadMeFile);
                if (txtInBuffer.length <= 0) {
                    return "";
                }
               // Decoded with the platform default charset.
               return new String(txtInBuffer);
            } catch (Exception e) {
                throw new InstallException(
                        "DL ReadMe file exists but cannot be read "
                                + mDLFileReadMeFile.getName(), e);
            }
        }
        return "";
    }    

    /**
     * Close the DL expansion right away
     */
    @Override
    public void close()
    {
        // Clean up Temp directory checking for the existence if user is trying
        // repeated imports
        if ( this.mCatalogZipInDL != null
            && this.mCatalogZipInDL.exists() )
        {
            // Removed first in case the catalog zip lies outside the expansion folder.
            CatalogUtils.deleteSubDir( this.mCatalogZipInDL );
        }

        // Removes the whole expansion; getters returning files from it then point at missing
        // files.
        if ( this.mUnzipDLFileDir != null
            && this.mUnzipDLFileDir.exists() )
        {
            CatalogUtils.deleteSubDir( this.mUnzipDLFileDir );
        }
        
    }
	
	/**
     * Returns the DL File Name
     */
    @Override
    public String getDLFileName()
    {
        return this.mDLFileName!=null?this.mDLFileName:"";
    }
    
    /**
     * Returns the name of the DL expansion directory 
     * @return name of the DL expansion directory
     */
    @Override
    public String getExpandedDLFileDirectoryName()
    {
        String oName;
        try
        {
            // An unexpanded DL or an error in resolving the path both give an empty name.
            oName = this.mUnzipDLFileDir!=null?this.mUnzipDLFileDir.getCanonicalPath():"";
        }
        catch( Exception e )
        {
            oName= "";
        }
        return oName;

    }
	
	

    /*
     *  (non-Javadoc)
     * @see com.lanritec.belvarex.updatemanager.install.IDLFile#isImportInProgress()
     */
    @Override
    public boolean isImportInProgress()
    {
        // Only a flag: this class never checks it, so callers must test and set it themselves.
        return importInProgress;
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.updatemanager.install.IDLFile#setImportInProgress(boolean)
     */
    @Override
    public void setImportInProgress( boolean importInProgress )
    {
        this.importInProgress = importInProgress;
    }

    @Override
    protected void openResourcesAfterActivation() throws IOException
	{
		// After deserialization the transient file handles are null, so the DL is expanded again.
		expandDLFile();		
	}

	@Override
	protected void closeArchiveForPassivation() throws IOException,PegaArchiveException
	{
		// Passivation deletes the expanded files; activation rebuilds them.
		close();
	}

	@Override
	protected String getArchiveName()
    {
		return getDLFileName();
	}   
    
	/**
	 * Serialization goes through the archive base class, which handles passivation state.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		writeArchive(out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readArchive(in);
    }
	
	@Override
	public String getHotfixReadme(String aHotfixID) throws InstallException{
		// Exact, case sensitive match against IDs from the install order; throws if that file was
		// never read.
		if(!mIDs.contains(aHotfixID)){
			throw new IllegalArgumentException("This DL file does not contain " + aHotfixID);
		}
		
		PRFile file = getHotFix(aHotfixID);
		
		try (PRInputStream pin = new PRInputStream(file); ZipInputStream zin = new ZipInputStream(pin)) {
			ZipEntry entry = null;

			while ( (entry = zin.getNextEntry()) != null) {
				// The first entry whose name contains README.TXT, case ignored, is returned, read
				// with the platform default charset.
				if (entry.getName().toUpperCase().contains("README.TXT")) {
					// Reads only the current entry, since ZipInputStream stops at its end.
					return CharStreams.toString(new InputStreamReader(zin));
				}
			}
			throw new InstallException(aHotfixID + " does not contain a readme.txt file");
		} catch (IOException e) {
			throw new InstallException("Exception caught fetching readme file: " + e.getMessage(), e);
		}
	}

	@Override
	public void initializeAndValidate() throws InstallException {
	    PRThread thread = ThreadContainer.get();
	    if (thread == null) {
	        throw new InstallException("thread cannot be null");
	    }
	    try {
	        // Order matters: expand, then verify signatures, then load the catalog from the DL,
	        // then validate against it.
	        this.expandDLFile();
	    } catch (IOException e) {
	        throw new InstallException("Error expanding the DL file: " + e.getMessage(), e);
	    }
	    
	    // Signatures are checked before any DL content is read.
	    verifySignatures();
	    
	    validateCatalog();
	        
	    try {
	        this.validate(CatalogManager.getCatalogInstance(), thread);
	    } catch (Exception e) {
	        oLog.error("Error validating DL file " + getDLFileName());
	        throw new InstallException("Error validating DL file: " + e.getMessage(), e);
	    }
    }
	
	protected void verifySignatures() throws InstallException {
	    HotfixSignatureVerifier verifier = new HotfixSignatureVerifier(new ProviderFactory());
	    try {
            verifier.verifySignatures(new PRFileHolder(mUnzipDLFileDir));
        } catch (PRException e) {
            String errorMsg = "Signature verification failed for " + getDLFileName();
            oLog.error(errorMsg);
            throw new InstallException(errorMsg + ": " + e.getMessage(), e);
        }
	}

    protected void validateCatalog() throws InstallException {
        PRThread thread = ThreadContainer.get();
        PRFile catalogZip = this.getCatalogZipFile();
        if (catalogZip == null || ! catalogZip.exists()) {
            throw new InstallException("Could not retrieve Catalog.zip from the DL file. The DL file may be invalid");
        }
        try {
            // Loads the DL catalog so that the validate step can look up each hotfix target.
            CatalogUtils.processCatalogZip(catalogZip, false, thread);
        } catch (Exception e) {
            throw new InstallException("Error reading Catalog.Zip from " + this.getDLFileName() + " : " + e.getMessage(), e);
        }
	}

}
