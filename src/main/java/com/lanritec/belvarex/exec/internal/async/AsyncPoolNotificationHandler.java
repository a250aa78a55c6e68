package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.NotificationHandler;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AsyncPoolNotificationHandler - custom Pool Notification Handler for waiting on multiple Async Data Loads
 * at the end of a given batch based on the count given.
 *
 */
public class AsyncPoolNotificationHandler implements NotificationHandler {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

    /**
     * Version ID
     */
    public static final String VERSION
        = ModuleVersion.register("$Id: AsyncPoolNotificationHandler.java 0 2019-10-10 14:58:58Z - $");
    
    private static final LogHelper oLog = new LogHelper(AsyncPoolNotificationHandler.class);
    
    /**
     * Pool latch of objects.
     */
    protected CountDownLatch mLatch;
    protected List<ExecutionStateData> mExecutionStateDataList;
    
	/**
	 * poolCount is the number of notifications expected; a negative value makes CountDownLatch
	 * throw.
	 */
	AsyncPoolNotificationHandler(int poolCount)
	{
		mLatch = new CountDownLatch(poolCount);
    	mExecutionStateDataList = Collections.synchronizedList(new ArrayList<ExecutionStateData>());
	}
    
    /**
     * Notification of completion of a asynchronous data load. Method checks the latch count
     * and also the status of Execution.
     */
    public void onNotify(AsyncServiceInputData aServiceData, ExecutionStateData aData) {
    	
    	// A notification after the count reached zero means more loads reported than were
    	// expected, so diagnostics are logged but processing continues.
    	if (mLatch.getCount() == 0)
    	{
    		logDiagnosticInfo(aServiceData, aData);
    	}
    	
    	// A null state still counts as a completion, so the waiter is not blocked, but nothing is
    	// recorded for error collection.
    	if (aData == null)
    	{
    		mLatch.countDown();
    		return;
    	}
    			
        switch (aData.getCurrentStatus())
        {
        	case READY:
        	case REPORTED:
        	{
        		// Only READY or REPORTED states are recorded and counted; any other status leaves
        		// the latch unchanged, which can make await time out.
        		mExecutionStateDataList.add(aData);
        		mLatch.countDown();
        		break;
        	}
            default:
            {
                oLog.error("Execution status is invalid");
            }
        
        }
    }

	/**
	 * Method awaits till the notification of async thread completion comes back from the thread pool
	 * The method returns a true / false. False means the async threads did not get completed in given
	 * time. True means the latch count was reduced to zero by notification.
	 * @param timeout in ms - if the value is -1, will wait indefinitely.
	 * @return whether the latch count reached zero
	 */
	public boolean await(long timeout) {
		boolean waitStatus = false;
		try {
			if (timeout == -1) {
				mLatch.await();
				waitStatus = true;
			} else {
				waitStatus = mLatch.await(timeout, TimeUnit.MILLISECONDS);
			}

		} catch (InterruptedException e) {
		}

		return waitStatus;
	}

    /**
     * This method will get the error messages from each of the 
     * ADPs which was loaded before.
     * @return the collected error messages, or an empty string
     */
    public String getLoadErrorsIfAny()
    {
    	// An empty or null list yields an empty string, meaning no errors.
    	if (mExecutionStateDataList == null || mExecutionStateDataList.isEmpty())
    	{
    		return "";
    	}
    	
    	StringBuilder errorMessages = StringBuilderFactory.acquire();
    	for (ExecutionStateData eachExecStateData : mExecutionStateDataList)
    	{
    		if (eachExecStateData instanceof AsyncDeclarePageService.ADPExecutionStateData)
    		{
    			AsyncDeclarePageServiceResultData resultData = (AsyncDeclarePageServiceResultData)eachExecStateData.getExecutionResultData();
    			DeclarativePageInstance pageInstance = (resultData!=null)?resultData.getDPI():null;
    	    	
    	    	if (pageInstance != null && pageInstance.getPage() != null)
    	    	{
    	    		ClipboardPage dataPage = pageInstance.getPage();
    	    		// The data page is locked while its messages are read, since other threads may
    	    		// touch the same page.
    	    		synchronized (dataPage)
    	    		{
	    	    		if (dataPage.hasMessages())
	    	        		{
	    		    			errorMessages.append(dataPage.getMessagesAll()).append('\n');
	    		    		}
    	    		}
    	    	}    		
    		}
    	}
    	
    	return StringBuilderFactory.exchangeForString(errorMessages);
    }
    
    private void logDiagnosticInfo(AsyncServiceInputData aServiceData, ExecutionStateData aData)
    {
    	StringBuilder sb = null;
    	try
    	{    		
    		sb = StringBuilderFactory.acquire(1024);
    		
    		sb.append("\n Diagnostic Log :: AsyncPoolNotificationHandler :: Error :: Received notification when latch count was zero");
    		// aData is dereferenced without a null check, so a null state arriving after count
    		// zero throws and is caught below.
    		sb.append("\n Data Page Rule : <").append(aData.getRuleName()).append("> : Ruleset <").append(aData.getRulesetName()).append(">");
    		sb.append("\n Exec state : <").append(aData.getCurrentStatus().toString()).append(">");
    		
    		if (aServiceData != null)
    		{
	    		sb.append("\n ASM Cache Key : <").append(aServiceData.getCacheKey()).append(">");
	    		sb.append("\n PRRequestor : <").append(aServiceData.getRequestorID()).append(">").append(" :: PRThread : <").append(aServiceData.getThreadName()).append(">");
	    		sb.append("\n ==>> Data Page Instance Name : <").append(((ADPInputData)aServiceData).getDeclarePageName()).append(">");
	    		if (((ADPInputData)aServiceData).getParameterPage() != null)
	    		{
	    			sb.append("\n ==>> Data Page Instance Parameters : <").append(((ADPInputData)aServiceData).getParameterPage().toString()).append(">");
	    		}
	    		else
	    		{
	    			sb.append("\n ==>> Data Page Instance Parameters : <NO Parameters>");
	    		}
    		}
    		
    		sb.append("\n ==>> Already received notifications for following data pages :: ");
    		
    		for (ExecutionStateData currExec : mExecutionStateDataList)
    		{
    			sb.append("\n Data Page Rule : <").append(currExec.getRuleName()).append("> : Ruleset <").append(currExec.getRulesetName()).append(">");
    		}
		}
    	catch(Exception e)
    	{
    		oLog.error("Exception occurred while trying to capture diagnostic information", e);
    	}
    	finally 
    	{
    		if (sb != null)
    		{
    			oLog.infoForced(StringBuilderFactory.exchangeForString(sb));
    			
    			// intentionally putting this line of code within the wrapper of if block
    			// so that in a regular run this is not invoked at all
    			// as this is how we get the stack trace.
    			
    			oLog.infoForced("We are in an error situation, creating exception for getting stack trace", new Exception());
    		}
    	}
    	
    }
}
