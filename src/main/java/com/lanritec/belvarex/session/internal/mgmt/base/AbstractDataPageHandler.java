/*
 * Manages declarative data pages for one page directory by delegating storage to a
 * DeclarativePageInstanceContainer chosen at construction from the directory's kind: node
 * directories share the engine's synchronized container, while others get one picked by the scope
 * worked out in getCurrentScope and the type supplied by the subclass. Subclasses do the loading,
 * finding and removal; the shared methods mostly rewrite the parameter page with
 * patchPageIfUnNamedParameter and then forward to the container. clearForReuse and clearData empty
 * the container but keep it. clearForDisposal drops it, so later calls that do not check for null
 * will throw.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDataPageHandler extends AbstractPageHandler 
{
	//////////////////////////
	// static data ///////////
	//////////////////////////

	private static final String VERSION = ModuleVersion.register("$Id: AbstractDataPageHandler.java 164606 2015-11-20 13:09:05Z jsmith $");
									  
	private static final LogHelper oLog = new LogHelper(AbstractDataPageHandler.class);


	/////////////////////
	// data ////////////
	/////////////////////

	
	
	protected abstract DeclarativePageConstantsAPI.Type getCurrentType();
	
	/** Our map of datapages, by their name */
	protected DeclarativePageInstanceContainer mDataPages;

	
	public AbstractDataPageHandler(PageDirectory aThisImpl) 
	{
		super(aThisImpl);
		
		// Node directories share the synchronized container; every other directory gets a
		// container for its own scope and the subclass's getCurrentType result.
		if(mThisImpl instanceof PRNodeImpl){
			mDataPages = PREngineProvider.getData().getSyncDeclarativePageInstanceContainer();
		}else{
			mDataPages = PREngineProvider.getData().getDeclarativePageInstanceContainer(getCurrentScope(),getCurrentType());
		}
		
	}
	
	/**
	 * Uses the given container as is and sets mThisImpl directly, so no scope lookup or engine
	 * call happens; the superclass no-argument constructor runs instead of super(aThisImpl).
	 */
	public AbstractDataPageHandler(PageDirectory aThisImpl, DeclarativePageInstanceContainer aDataPages)
	{
		mThisImpl = aThisImpl;
		mDataPages = aDataPages;
	}
	
	
		
	/**
	* Builds the data page meta data for the given data page instance name.
	*
	* @param aDPIName
	* @return
	*/
	protected DataPageMetaData getDPMetaDataInfo(String aDPIName)
	{
		DataPageMetaData aDpMetaData = new DataPageMetaData();
		// The cast means this method works only when the page directory is also an IPRThread; any
		// other directory raises ClassCastException.
		final IPRThread sourceThread = (IPRThread) mThisImpl;
		DeclarativePageDefinition aDPDef = sourceThread.getDataPageDefinitionIfExists(aDPIName);
		aDpMetaData.setDpDef(aDPDef);
		aDpMetaData.setDPIName(aDPIName);
		boolean freshnessEvaluated = sourceThread.haveAlreadyEvaluatedFreshness(aDPIName);
		aDpMetaData.setFreshnessEvaluated(freshnessEvaluated);
		// The definition, name and freshness flag are already set when the subclass hooks run, so
		// setParameterPage and setDPI can read them from the metadata.
		setParameterPage(aDpMetaData);
		setDPI(aDpMetaData);
		return aDpMetaData;
		
	}
	
	/**
	*
	* @param aDpMetaData
	*/
	public abstract void setDPI(DataPageMetaData aDpMetaData);

	
	/**
	*
	* @param aDpMetaData
	*/
	public abstract void setParameterPage(DataPageMetaData aDpMetaData);



	public AbstractDataPageHandler(PageDirectory aThisImpl, String aFamilyName){
		super(aThisImpl,aFamilyName);
		// Picks the container the same way as the single-argument constructor, after the
		// superclass has also been given the family name.
		if(mThisImpl instanceof PRNodeImpl){
			mDataPages = PREngineProvider.getData().getSyncDeclarativePageInstanceContainer();
		}else{
			mDataPages = PREngineProvider.getData().getDeclarativePageInstanceContainer(getCurrentScope(), getCurrentType());
		}
	}
	
	

	
	public int size() 
	{
		return mDataPages.size();
	}
	
	  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  public abstract ClipboardPage loadDataPage(DeclarativePageDefinition dpDef, IPRThread sourceThread, String useName, String DPNameInDef, ParameterPage aParameterPage,
	           boolean mustGetFreshCopy,  DeclarativePageConstantsAPI.Scope scope);

	  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  public abstract ClipboardPage findDataPage(DeclarativePageDefinition dpDef, String useName, String aDPNameInDef, ParameterPage aParameterPage,
	           boolean mustGetFreshCopy);

	 
	  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  public abstract boolean removeDPI(String aUseName, String aDPNameInDef,boolean aIsParamDP);

	  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  public abstract boolean removeDPI(DeclarativePageDefinition dpDef, String DPNameInDef, ParameterPage aParameterPage,
	           boolean force);

	 
	 
	//////////////////////////////////////////////////////////////////////////////////
	//								JUnitHelper
	/////////////////////////////////////////////////////////////////////////////////
	protected IJunitProvisioner junitHelper = new JunitProvisioner(this);

	public String getDataPageInstanceName(DeclarativePageDefinition aDPDef,
			String aDPNameInDef, ParameterPage aParameterPage) {
		// The unnamed parameter has to be moved to its real key first, otherwise the container
		// would build the instance name from the placeholder key and not find the expected
		// instance.
		patchPageIfUnNamedParameter(aParameterPage, aDPDef);

		return mDataPages.getDPIName(aDPDef, aDPNameInDef, aParameterPage);
	}

	protected ParameterPage getDPIParameterPage(String aDPInstanceName) {
		return mDataPages.getDPIParameterPage(aDPInstanceName);
	}
	
	/**
	 * Checks whether the given data page is currently being loaded
	 * with the same parameter values as the given parameter page.
	 * @param aTargetDataPage
	 * @param aDef
	 * @param aParameterPage
	 */
	public static boolean isCurrentlyLoadingPage(ClipboardPage aTargetDataPage, DeclarativePageDefinition aDef, ParameterPage aParameterPage) {
	       // A page that is missing or not flagged as in a declarative load is never reported as
	       // loading.
	       if (aTargetDataPage == null || !((ClipboardPageAPI) aTargetDataPage).isInDeclarativeLoadFlag()) {
	              return false;
	       }
	       int totalParam = aDef.hasParameters() ? aDef.getParameters().size() : 0;
	       // With no declared parameters, or no parameter page to compare against, any page in the
	       // middle of loading counts as a match.
	       if(totalParam <=0 || aParameterPage == null)
	    	   //no parameters to compare
	    	   return true;
	     
	            patchPageIfUnNamedParameter(aParameterPage, aDef);
	             // totalParam counts down once for each declared parameter that matches, and the
	             // method answers true only when it reaches zero; if the page has no
	             // .pxDPParameters, nothing is counted down, so a parameterized definition answers
	             // false.
	             ClipboardProperty cpProp = aTargetDataPage.getIfPresent(".pxDPParameters");
	             if (cpProp != null) {
	                 ClipboardPage cp = cpProp.getPageValue();
	                 Iterator itr = aDef.getParameters().iterator();
	                 while (itr.hasNext()) {
	                     String ref = itr.next().toString();
	                     // The XOR lets a parameter through only when the stored value being the
	                     // "(null/empty)" literal and the requested value being empty agree. Both
	                     // agreeing on empty is a match. Otherwise the strings must be equal: with
	                     // parameters A and B, stored A=1 and B="(null/empty)", and requested A=1
	                     // and B empty, the count goes 2→1→0 and the result is true.
	                     if (!("(null/empty)".equals(cp.getStringIfPresent(ref)) ^ StringUtils.isEmpty(aParameterPage.getString(ref)))) {
	                            if ("(null/empty)".equals(cp.getStringIfPresent(ref))) {
	                                   totalParam--;
	                            } else if (cp.getStringIfPresent(ref) != null && cp.getStringIfPresent(ref).equals(aParameterPage.getString(ref))) {
	                                   totalParam--;
	                            }
	                     }
	              }
	       }
	       if(totalParam == 0 ){
	          return true;
	       }
	       else{
	          return false;
	       }
	}
	
	 /**
	  * Stores the value of the unnamed parameter under the name of the
	  * first parameter of the definition.
	  * @param aParameterPage
	  * @param dpDef
	  */
	 protected static void patchPageIfUnNamedParameter(ParameterPage aParameterPage, DeclarativePageDefinition dpDef) {
	        if (aParameterPage != null && dpDef != null && !dpDef.getParameters().isEmpty()
	                     && aParameterPage.containsKey("DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____")
	 				&& !aParameterPage.containsKey(dpDef.getParameters().get(0))) {
	              // Example: the definition declares CustomerID first and the page holds "42"
	              // under the placeholder key but has no CustomerID. Afterwards CustomerID is "42"
	              // and the placeholder is gone. If CustomerID was already present, the page is
	              // left untouched, placeholder included. The caller's page is changed in place.
	              aParameterPage.put(dpDef.getParameters().get(0), aParameterPage.get("DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____"));
	              // Remove the unnamed entry now that it is stored under the real name
	            aParameterPage.remove("DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____");
	        }
	 }
	
	 public DeclarativePageInstance getDPIClone(DeclarativePageDefinition aDPDef,
			String aDPNameInDef, ParameterPage aParameterPage) {
		patchPageIfUnNamedParameter(aParameterPage, aDPDef);
		// getDPI can return null (getDeclarativePageInfo checks for it), and here that would end
		// in a NullPointerException on clone.
		DeclarativePageInstance dpi = mDataPages.getDPI(aDPDef, aDPNameInDef, aParameterPage);
		// The caller gets a clone, not the instance stored in the container.
		return dpi.clone();
	}
	
	@Override
	public int estimateDataSize() 
	{
		return mDataPages.estimateDataSize();
	}
	
	public IJunitProvisioner getJunitHelper(){
		return junitHelper;
	}
	
	 //////////////////////////////////////////////////////////////////////////////
	   public boolean isDataPageReady(DeclarativePageDefinition aDPDef,ParameterPage aParamPage)
	   {
		   // The parameter page is patched here too, so the readiness check looks up the same
		   // instance that getDataPageInstanceName would name.
		   patchPageIfUnNamedParameter(aParamPage, aDPDef);
		   
	     return PREngineProvider.getExec().getDeclarativePageDirectory().isDeclarePageReady(aDPDef,mDataPages, aParamPage, true);
	   }
	   
	 //////////////////////////////////////////////////////////////////////////////
	   protected DeclarativePageConstantsAPI.Scope getCurrentScope() {
	    	// The order of checks decides the result when an object matches more than one kind:
	    	// node first, then thread family, requestor and thread. Anything else maps to none.
	    	if(mThisImpl instanceof PRNodeImpl) {
	    		return DeclarativePageConstantsAPI.Scope.node;
	    	}else if (mThisImpl instanceof RequestorPageDir.ThreadFamilyDirectory ){
	    		return DeclarativePageConstantsAPI.Scope.threadfamily;
	    	} else if (mThisImpl instanceof PRRequestor) {
	    		return DeclarativePageConstantsAPI.Scope.requestor;
	    	}else if (mThisImpl instanceof PRThread) {
	    		return DeclarativePageConstantsAPI.Scope.thread;
	    	}
	    	return DeclarativePageConstantsAPI.Scope.none;
	    }
	   
	   protected  ClipboardPage checkFreshnessAgainstDefAndReturnPage(DeclarativePageInstance dpi,String useName, DeclarativePageDefinition dpDef,PRThread aThread) {
		  PRThread thread = null;
		  // With no explicit thread, the freshness check runs against the thread bound to the
		  // current context.
		  if(aThread == null) {
			   thread = ThreadContainer.get();
		  } else {
			  thread = aThread;
		  }
		  // A non-null result from the definition check means the instance is still fresh and its
		  // page is returned as is.
		  if (PREngineProvider.getExec().getDeclarativePageDirectory().checkFreshnessAgainstDefinition(dpi, thread, dpDef.getScope(), dpi.getName(), dpDef) != null)
		           return  dpi.getPage();
	       else {
	           // A stale instance is removed by its use name, with the name in the definition
	           // taken from that parameterized name, and it is always treated as a parameterized
	           // page.
	           removeDPI(useName, ((IPRThread)thread).getDeclarativePageUtils().getDPNameFromParameterizedDPName(useName), true);
	           return null;
	       }
	   }
	 
	
	public void passivate(Map contextMap , IPassivator passivator) 
	{
		// Nothing is stored when there is no map or the container has already been dropped by
		// clearForDisposal. Otherwise the container's passivated form goes in under this handler's
		// passivation key.
		if (contextMap != null && mDataPages != null) 
		{
			contextMap.put(getPassivationKey(),mDataPages.passivate());
		}
	}
	
	public StringMap getDeclarativePageInfo(String aName)
	{
		// The null check covers a handler after clearForDisposal. A name with no instance also
		// gives null, not an exception.
		if (mDataPages == null)
		{
			return null;
		}
		
		DeclarativePageInstance dpi = mDataPages.getDPI(aName);
		
		if (dpi == null) return null;
		
		return dpi.toStringMap();
	}

	public abstract ClipboardPage findDataPageWithoutLoading(String aUseName, String aDPNameInDef, ParameterPage aParamPage,
			DeclarativePageDefinition dpDef,PRThread aThread);

	@Override
	public HashSet<String> getPageNames() 
	{
		// Passivated instance names are included by default.
		return getPageNames(true);
	}

	public HashSet<String> getPageNames(boolean aIncludePassivatedNames) 
	{
		// The names are copied into a new set, so callers can change the result without touching
		// the subclass's set.
		return new HashSet<String>(getDPInstanceNames(aIncludePassivatedNames));
	}

	public abstract Set getDPInstanceNames(boolean includePassivatedNames);


	@Override
	public ClipboardPage findPageWithoutLoading(String aPageName) {
		// Expects an instance to exist under aPageName. A null from getDPI would throw a
		// NullPointerException here.
		return mDataPages.getDPI(aPageName).getPage();
	}

	@Override
	public void clearForReuse() 
	{
		// Only the contents are cleared; the same container stays attached for when the handler is
		// reused.
		mDataPages.clear();
		
		super.clearForReuse();
	}
	
	/**
	 * Prepares object for disposal by breaking references.
	 */
	@Override
	public void clearForDisposal()
	{
		// After this, size, estimateDataSize, clearData and findPageWithoutLoading would throw.
		// passivate and getDeclarativePageInfo check for null instead.
		mDataPages = null;
		
		super.clearForDisposal();
	}
	
	
	@Override
	public void clearData() {
		// The container is emptied before the superclass clears its own data.
		mDataPages.clear();
		super.clearData();
	}
	
	
	/**************************************************************************
	 * @param aPage The page to be renamed
	 * @param aName The new page name
	 * @return boolean 
	 * <br>
	 * Data pages cannot be renamed; always throws IllegalArgumentException.
	 *
	 **************************************************************************/
	@Override
	public boolean renamePage(ClipboardPage aPage, String aName)
	{
		throw new IllegalArgumentException("Cannot rename to a Data Page Name:"+aName);
	}
	


}
