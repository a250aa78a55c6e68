package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 *  SystemOperationsManagementDelegate 
 *  Provides methods to execute actions defines in a step page. 
 *  All management REST API delegates should be implementing
 *  the methods defined by this abstract class.
 */
public abstract class SystemOperationsManagementDelegate 
{

	private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Value written to pxObjClass on the response page before the action runs; each delegate names
     * its own response class.
     */
    public abstract String getObjClass() ;

    /**
     * doAction
     * 
     * Takes the HTTP response page from the step page, sets its class to the one
     * returned by getObjClass() and then runs doAction(ClipboardPage, ParameterPage, ClipboardPage)
     * with it.
     * 
     * @param myStepPage The ClipboardPage associated with the current step page
     * @param aParamPage The parameter page containing the request parameters
     * @return The HTTP response page
     */
     public ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage) {
         // Reuses the step page's existing pyHTTPResponse page rather than creating one, so that
         // page must already be there.
         ClipboardPage cbPage = myStepPage.getProperty("pyHTTPResponse").getPageValue() ;
         cbPage.putString("pxObjClass", getObjClass()) ;

         // Class is set first, so the subclass action writes its fields onto a page already typed
         // for this delegate.
         return doAction(myStepPage, aParamPage, cbPage) ;
     }
    
    /**
     * doAction
     * 
     * This method executed the action define in the in the service action
     * property of the <B>myStepPage</B> Clipboard page. The specific action
     * the subclass implement determine which parameters the parameter page 
     * should include.  
     *  
     * @param myStepPage Represents the Clipboard Page associated with the current step page
     * @param aParamPage Represents the parameter page containing the URL Search parameters
     * @param aConnectResponsePage Represents the HTTP response body
     * @return Returns the ClipboardPage that corresponds to the HTTP response
     */
    protected abstract ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage, ClipboardPage aConnectResponsePage) ;

    /**
     * Method that maps the response, status and error message from a management result instance to the HTTP response page
     * 
     * @param myStepPage     Represents the Clipboard Page associated with the current step page
     * @param httpResponsePage page reference to the http response body.
     * @param baseResult PegaMangagementResultBase of String Type
     * 
     */
    public void mapStringResultsToResponsePage( ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementResultBase<String> baseResult ){ 
        if (baseResult != null) {
            // The response code is stored on the step page, not on the response page, as text such
            // as "200".
            myStepPage.putString("pyHTTPResponseCode", String.valueOf(baseResult.getStatus().getHttpStatus()));
            httpResponsePage.putString("pyMessage", baseResult.getResult());
            httpResponsePage.putString("pyErrorMessage", baseResult.getErrorMessageInJson());
        }
    }
}
