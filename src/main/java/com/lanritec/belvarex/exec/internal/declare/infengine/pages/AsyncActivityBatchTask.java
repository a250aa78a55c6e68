/*
 * Runs a named activity as an asynchronous batch task: performTaskHook builds activity rule keys
 * from the input data, runs the activity with the input's primary and parameter pages, and then
 * tells the async services manager that the service has finished. The work happens only when
 * execution state data is present, and the hook returns true whenever it completes. The status and
 * error accessors return fixed values, and setErrorStatus does nothing.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncActivityServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.internal.async.AsyncServiceBatchTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Executes the service activity specified using the activity name.
 * The activity will be called with primary page and parameter page specified
 * as part of input data.
 */
public class AsyncActivityBatchTask extends AsyncServiceBatchTask
{
    public static final String COPYRIGHT = "Copyright (c) 2014  Acme Software Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: AsyncActivityBatchTask.java 0 2019-10-10 14:59:01Z - $");

    private static final LogHelper oLog = new LogHelper(AsyncActivityBatchTask.class);
   
    public AsyncActivityBatchTask(AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, IPRThread aThread)
    {
        super(aInputData, aExecStateData, aThread);
    }

    @Override
    public boolean performTaskHook(IPRThread aThread) 
    {
    	if (mExecStateData!=null)
    	{
    		// The cast assumes the constructor received an AsyncActivityServiceInputData; any
    		// other input type fails here with a ClassCastException.
    		AsyncActivityServiceInputData actInputData = (AsyncActivityServiceInputData) mInputData;
    		
    		// set up key required
    		StringMap keys = new HashStringMap();
    		keys.put("pxObjClass", "Rule-Obj-Activity");
    		String className = null;
    		className = ((AsyncActivityServiceInputData) mInputData).mActivityClass;
    		// The class is resolved in order: the explicit activity class, then the primary page's
    		// class, then @baseclass. For example, with no explicit class and a primary page of
    		// class X, the key becomes X; if both are missing or empty, it becomes @baseclass.
    		if (className == null && actInputData.mPrimaryPage != null)
        		className = actInputData.mPrimaryPage.getClassName();
        	if (className == null || className.length() == 0)
        		className = "@baseclass";
    		keys.put("pyClassName", className);
    		keys.put("pyActivityName", actInputData.mActivityName);
    	
    		ClipboardPage asyncDataPage = aThread.getPublicAPI().createPage(
    			 "$ANY", "AsyncServiceData");
    		// The whole input object is stored on a newly created page under the key inputData.
    		asyncDataPage.putObject ("inputData", actInputData);
    	
    		IExecutable executable = null;
    		try
    		{
    			// The executable is acquired for this thread before the activity runs, and the
    			// finally block pops it even when the activity throws.
    			executable =PREngineProvider.getSession().getExecutableInstance(aThread);
    			aThread.getPublicAPI().doActivity(keys, actInputData.mPrimaryPage, actInputData.getParameterPage());
    		}
    		catch (PRRuntimeException pre)
    		{
    			throw pre;
    		}
    		finally
    		{
    			if (executable != null)
    			{
    				executable.pop();
    			}
    		}
    		// This is reached only if the activity returns normally; a PRRuntimeException
    		// propagates past it, so no finish notification is sent in that case.
    		PREngineProvider.getExec().getAsyncServicesManager().onServiceExecutionFinish(
   	        		actInputData, null);
        }

    	// returns whether we're done or not - done
    	return true;
    }
    //default implementation
	public boolean getStatus(){
	return false;
	}
	
	//default implementation
	public void setErrorStatus(boolean success, String errorMessage, Throwable errorObject){
		
	}
	
	//default implementation
	public Throwable getErrorObject(){
			return null;
	}

	//default implementation
	public String getErrorMessage(){
			return null;
	}
}
