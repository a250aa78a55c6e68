/*
 * Carries what is needed to run an activity on the async services requestor: activity name,
 * activity class, primary page and parameters, all under the activity-start service name.
 * Instances are built only through buildUsing. It resolves the requestor and thread the work
 * belongs to from the current thread's state, then fills the fields directly. The cache key
 * combines all four context parts with the activity name and the primary page's class. So the same
 * activity started on pages of one class, from one thread, shares a key.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Captures information required for the asynchronous execution of an activity on a separate requestor.
 */
public class AsyncActivityServiceInputData extends AsyncServiceInputData{
	private static final long serialVersionUID = 4387844217537049364L;
	
	private static final String	VERSION = ModuleVersion.register("$Id: AsyncActivityServiceInputData.java 135852 2015-05-12 06:30:40Z DevTwo $");
	private static final LogHelper oLog 						= new LogHelper(AsyncActivityServiceInputData.class);

	//Captures the details of the activity that needs to be run asynchronously.
	public String mActivityName, mActivityClass;
	/**
	 * Read by getServiceSpecificKeyPart, where a null page or a page with a blank class falls back
	 * to the base-class marker.
	 */
	public ClipboardPage mPrimaryPage;
	
	/**
	 * Private constructor
	 */
	private AsyncActivityServiceInputData(String aRequestorID, String aThreadName, Set<String> aPagesToCopy){
		// No tenant is passed, so the tenant stays the one taken from the current thread, or "*"
		// when there is none.
		super(aRequestorID, aThreadName, IAsyncServicesManager.Services.ACTIVITY_START.getServiceName());
		// The base class stores its own copy of the set, so later changes to the caller's set do
		// not reach it. A null set leaves getPagesToCopyFromUserThread returning null.
		setPagesToCopyFromUserThread(aPagesToCopy);
	}
	
	/**
	 * Gets the primary page that the activity runs on.
	 */
	public ClipboardPage getPrimaryPage(){
		return mPrimaryPage;
	}
	
	/**
	 * Sets the primary page for the activity.
	 */
	public void setPrimaryPage(ClipboardPage aPrimaryPage){
		// A null argument is replaced by a newly acquired empty page from the factory, so the
		// getter does not return null after this setter has run.
		if(aPrimaryPage == null){
			mPrimaryPage = ClipboardPageFactory.acquire();			
		}
		else
			mPrimaryPage = aPrimaryPage;
	}

	/**
	 * Returns a cache key for the data provided to this request to execute the activity. The cache key is an identical value for the same activity name and primary page.
	 */
	@Override
	public String getServiceSpecificKeyPart() {
		StringBuilder sb = StringBuilderFactory.acquire(100);
		
		String className = null;
		if(mPrimaryPage != null)
		{
			className = mPrimaryPage.getClassName();
		}
		// Example: activity "Calc" on a page of class "Work-A" gives "Calc_Work-A". With no page,
		// or a page with a blank class, it gives "Calc_@baseclass".
		if(className == null || className.length() == 0)
			className = "@baseclass";
		
		sb.append(mActivityName).append("_").append(className);
		
		return StringBuilderFactory.exchangeForString(sb);
	}

	/**
	 * Node ID, tenant ID, requestor ID, and thread name all take part in the creation of the key.
	 */
	@Override
	public boolean[] getBaseKeyFormat() {
		// All four flags true makes the base key specific to node, tenant, requestor and thread,
		// so starting the same activity from two threads gives two keys.
		boolean[] baseKeyFormat = {true, true, true, true};
		return baseKeyFormat;
	}
	
	/**
	 * Builds the input data for executing an activity asynchronously.
	 * <p/>
	 * The input data maps the asynchronous services thread to the thread from which the requestor was originally created, if known, otherwise to the current thread. A null value is returned if any of the following arguments is null: aActivityName aActivityClass aPrimaryPage, or if there is no current thread.
	 */
	public static AsyncActivityServiceInputData buildUsing(String aActivityName, String aActivityClass, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, Set<String> aPagesToCopy, String aPoolId){
		AsyncActivityServiceInputData activityData = null;
						
		if(aActivityName != null && aActivityClass != null){
			
			if(aPrimaryPage == null)
			{
				oLog.error(String.format("Primary page not supplied. Cannot form input data for async activity service to execute activity '%s'.", aActivityName));
				return activityData;
			}
			
			// The cast expects the thread container to hold an IPRThread. A null current thread
			// skips creation, and the method returns null.
			IPRThread currentThread = (IPRThread)ThreadContainer.get();
			if(currentThread != null)
			{
				String originRequestorId = currentThread.getExecThreadState().getOriginRequestor();
				String originThreadId = currentThread.getExecThreadState().getOriginThread();
				// Both origin values must be present to key the work to the originating requestor
				// and thread. Otherwise the current requestor's id and the current thread's name
				// are used.
				if(originRequestorId != null && originThreadId != null)
				{
					activityData = new AsyncActivityServiceInputData(originRequestorId, originThreadId, aPagesToCopy);
				}
				else
					activityData = new AsyncActivityServiceInputData(currentThread.getRequestor().getId(), currentThread.getName(), aPagesToCopy);
				
				activityData.mActivityName = aActivityName;
				activityData.mActivityClass = aActivityClass;
				activityData.mPrimaryPage = aPrimaryPage;
				// Parameters are merged into the page the base class already created, not swapped
				// in as a new page.
				activityData.mParameterPage.putAll(aParameterPage);
				activityData.setPoolID(aPoolId);
			}
		}
		return activityData;
	}

	@Override
	public String getDetailsForAlert() {
		return String.format("activity %s in class %s", mActivityName, mActivityClass);
	}

	
}
