/*
 * Holds the install state of one hotfix: its ID, install status, readme, description, dependency
 * statuses, target product and release, a one-way FNIBUM flag, and four lists of code, rule,
 * schema and data NRR changes. Constructors and setters fill the single-value fields, while
 * readDetails replaces the change lists with copies taken from a scanned HotFixInstallInfo.
 * getPageValue exposes only the ID and the status value as a clipboard page, so the install status
 * must be set before it is called.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.updatemanager.HotfixInstallStatus;
import com.lanritec.belvarex.updatemanager.scan.HotFixInstallInfo;

import java.util.ArrayList;
import java.util.List;

public class HotfixStatusImpl implements IHotfixStatus
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: HotfixStatusImpl.java 119025 2015-01-05 20:37:47Z builduser $");
    /**
     * Property names under which getPageValue writes the hotfix ID and the status value.
     */
    static final String HOTFIX_PROPERTY = "hotfixID";
    static final String STATUS_PROPERTY = "status";
    
    private String                    mID;
    private HotfixInstallStatus.HotFixInstallStatus                   mStatus;
    private String                    mReadMe;
    private List<HotfixStatus> mDependencyList;
    private String 					  mDescription;
    /**
     * Starts false and is only ever switched on by setIsFNIBUM; no member turns it back off.
     */
    private boolean					  isFNIBUM = false;
    /**
     * Stays null unless set by the seven-argument constructor or by setTargetProduct and
     * setTargetRelease.
     */
    private String 					  mTargetProduct = null;
    private String 				  	  mTargetRelease = null;
    private List<CodeInstallInfo>     codeChanges = new ArrayList<>(); // code being modified in the package(code changes)
    private List<RuleInstallInfo>     ruleChanges = new ArrayList<>(); // rules being deleted/modified/renamed in the package(rule changes)
    /**
     * Each change list starts empty, so the getters never return null even before readDetails
     * runs.
     */
    private List<RuleInstallInfo>     schemaChanges = new ArrayList<>();
    private List<RuleInstallInfo>     dataNRRChanges = new ArrayList<>();
    
    /**
     * Leaves the install status null, so setInstallStatus must supply one before getPageValue is
     * used; the null dependency list is reported as empty by getDependencies.
     */
    public HotfixStatusImpl()
    {
        mID = "";
        mStatus = null;
        mReadMe = "";
        mDescription = "";
        mDependencyList = null;
    }

    public HotfixStatusImpl( String               aID,
            				 HotfixInstallStatus.HotFixInstallStatus aStatus, 
                           	 String               aReadMe, 
                           	 List<HotfixStatus> 	aDependencyList ) {
    	// Delegates with an empty description, leaving target product and release null.
    	this(aID, aStatus, aReadMe, aDependencyList, "");
    }
    
    public HotfixStatusImpl( String               aID,
                             HotfixInstallStatus.HotFixInstallStatus aStatus, 
                           	 String               aReadMe, 
                           	 List<HotfixStatus> 	aDependencyList, 
                           	 String				  aDescription)
    {
        mID = aID;
        mStatus = aStatus;
        mReadMe = aReadMe;
        mDependencyList = aDependencyList;
        mDescription = aDescription;
    }
    
    public HotfixStatusImpl( String               aID,
            HotfixInstallStatus.HotFixInstallStatus aStatus, 
           	 String               aReadMe, 
           	 List<HotfixStatus> 	aDependencyList, 
           	 String				  aDescription, 
	         String				  aTargetProduct , 
	         String				  aTargetRelease )
	{
	  mID = aID;
	  mStatus = aStatus;
	  mReadMe = aReadMe;
	  mDependencyList = aDependencyList;
	  mDescription = aDescription;
	  mTargetProduct = aTargetProduct;
	  mTargetRelease = aTargetRelease;
	}

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public HotfixInstallStatus.HotFixInstallStatus getInstallStatus()
    {
        return mStatus;
    }

    @Override
    public String getReadMe()
    {
        return mReadMe;
    }

    @Override
    public List<HotfixStatus> getDependencies()
    {
    	// A null list yields a new empty list on each call, so items added to it are not kept; a
    	// non-null list is returned as stored, so changes to it affect this object.
    	return (mDependencyList == null ? new ArrayList<HotfixStatus>() : mDependencyList);
    }

    public void setID(String aID)
    {
        mID = aID;
    }

    public void setInstallStatus(HotfixInstallStatus.HotFixInstallStatus aStatus)
    {
        mStatus = aStatus;
    }

    public void setReadMe(String aReadMe)
    {
        mReadMe = aReadMe;
    }

    public void setDependencies(List<HotfixStatus> aDependencyList)
    {
        mDependencyList = aDependencyList;
    }

	@Override
	public void setTargetProduct( String pTargetProduct )
	{
	  mTargetProduct = pTargetProduct;
	}

	@Override
	public void setTargetRelease( String pTargetRelease )
	{
	  mTargetRelease = pTargetRelease;
	}
	
	@Override
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	
	@Override
	public String getDescription()
	{
		return mDescription;
	}
	
	
	@Override
	public String getTargetProduct()
	{
		return mTargetProduct;
	}

	
	@Override
	public String getTargetRelease()
	{
		return mTargetRelease;
	}

	@Override
	public boolean isFNIBUM()
	{
		return isFNIBUM;
	}

	@Override
	public void setIsFNIBUM()
	{
		isFNIBUM = true;
	}
	
	/**
	@return List
	@Description: Returns code changes associated to a hotfix.
	**/
	@Override
	public List<CodeInstallInfo> getCodeChanges(){
		// Returns the live list, so callers that add to it change this hotfix's recorded changes
		// until readDetails replaces the list.
		return codeChanges;
	}
	
	/**
	@return List
	@Description: Returns rule changes associated to a hotfix.
	**/
	@Override
	public List<RuleInstallInfo> getRuleChanges(){
		return ruleChanges;
	}

	/**
	@return List
	@Description: Returns schema changes associated to a hotfix.
	**/
	@Override
	public List<RuleInstallInfo> getSchemaChanges(){
		return schemaChanges;
	}
	
	  /**
     * @return List
     * @Description: Returns data NRR changes associated to a hotfix.
     **/
    @Override
    public List<RuleInstallInfo> getDataNRRChanges(){
        return dataNRRChanges;
    }

	@Override
	public void readDetails(HotFixInstallInfo aDetails)
	{
		// Each list is copied into a new ArrayList, so later changes to the lists inside aDetails
		// are not seen here, and lists fetched from the getters before this call are no longer the
		// ones this object holds.
		codeChanges = new ArrayList<>(aDetails.getCodeChanges());
		ruleChanges = new ArrayList<>(aDetails.getRuleChanges());
		schemaChanges = new ArrayList<>(aDetails.getSchemaChanges());
		dataNRRChanges = new ArrayList<>(aDetails.getDataNRRChanges());
	}
    @Override
    public ClipboardPage getPageValue()
    {
        // A fresh page is acquired on each call and handed to the caller.
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString(HOTFIX_PROPERTY, getID());
        // Calls getValue on the status, so a null status left by the no-argument constructor must
        // be replaced first.
        page.putString(STATUS_PROPERTY, getInstallStatus().getValue());
        return page;
    }
}
