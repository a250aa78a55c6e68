/*
 * Authenticates a browser request from an external assignment link. The request's pzSignature is
 * digested and used to open a stored Assign-External record, which must not be expired, and the
 * operator model it names is loaded and relabelled with the assignment's user identifier and name.
 * getAssignment hands its results to onAuthenticationSuccess through a named page on the thread
 * and an entry on the authentication's parameter page, so it must run first.
 * onAuthenticationSuccess then clears both and queues either the assignment's own activity or
 * ProcessAssignment. Failures are noted on the authentication object and, for HTTP, send the
 * request to a denial stream as a guest; timed-out logins are refused, lockout and failed-login
 * bias are off, and the concurrent-session limit is not applied.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SchemePRExtAssign extends AuthenticationScheme {

    private static final String VERSION = ModuleVersion.register("$Id: SchemePRExtAssign.java 190293 2016-05-02 09:45:25Z devuser $");
    private static final LogHelper oLog = new LogHelper(SchemePRExtAssign.class);  

    /**
     * Parameter-page key that carries the digested signature from getAssignment to
     * onAuthenticationSuccess, which reads it and then removes it.
     */
    private static final String oSignatureReference = "printernal_TempDigestedSignature"; 
    /**
     * Thread page name under which getAssignment parks the opened assignment for
     * onAuthenticationSuccess to take and remove.
     */
    private static final String oExtAssignReference = "printernal_TempAssignmentPage";
    /**
     * Marker put on a parameter page that getAssignment had to create, so onAuthenticationSuccess
     * knows to drop that page again instead of leaving it on the authentication.
     */
    private static final String oTempParamPage = "printernal_TempParamPage"; 

    //
    // Implementation singleton
    //
    private static final SchemePRExtAssign oImplementation = new SchemePRExtAssign();        
    
    /**
     * Default constructor
     */
    protected SchemePRExtAssign() {
    }

    /**
     * Unique scheme name 
     */
    @Override
    public String getUniqueSchemeName() {
        return "<< BelvaRex External Assignment >>";
    }

    /**
     * Singleton access
     */
    public static final SchemePRExtAssign getInstance() {
        return (oImplementation);
    }

    /**
     * Simple signature parameter lookup--I'm ready if there is a signature available
     */
    @Override
    public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) {
        // There are two ways in: a non-empty pzSignature always qualifies, while a non-empty pzSUS
        // qualifies only when aAuth itself reports a timeout through aAuth.hasTimedOut() rather
        // than the aTimedOut argument. For example, an empty pzSignature with pzSUS present and no
        // timeout gives false. Non-HTTP interfaces never qualify.
        if (aInterface instanceof IAuthenticateHTTP) {
        	String sSignatureParameter = ((IAuthenticateHTTP)aInterface).getRequestParameter("pzSignature");
        	if ((null != sSignatureParameter) && !sSignatureParameter.equals("")) {
    			if (oLog.isDebugEnabled()) {
    				oLog.debug("Authentication possible .Obtained Signature parameter from the request parameters");
    			}
        		return true;
        	}
        	sSignatureParameter = ((IAuthenticateHTTP)aInterface).getRequestParameter("pzSUS");
        	if ((null != sSignatureParameter) && !sSignatureParameter.equals("") && aAuth.hasTimedOut()) {
    			if (oLog.isDebugEnabled()) {
    				oLog.debug("Authentication possible. Obtained pzSUS parameter from request parameters : "+sSignatureParameter);
    			}
        		return true; 
        	} 
        }
        return (false);
    }
    
    @Override
    public void onPresentAuthentication(IAuthentication aAuth) {
        // nothing
    }
    
    @Override 
	   public void onPreContextInitCheck(IAuthentication aAuth,  Map aRequestorDataMap) {
    	// n/a
    }
    
    /**
     * Records the assignment's pyUserIdentifier as the attempted user name. Because it goes
     * through getAssignment, it also stores the digested signature and the assignment page, or
     * notes a failure when the record is missing or expired. Nothing happens on timeout or without
     * a signature.
     */
    @Override
    public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface,  boolean aTimedOut) {
        if (aInterface instanceof IAuthenticateHTTP) {
            if((aTimedOut)) {
                // n/a
            } else {
            	String sSignatureParameter = ((IAuthenticateHTTP)aInterface).getRequestParameter("pzSignature");
            	if ((null != sSignatureParameter) && !sSignatureParameter.equals("")) {         		
		            ClipboardPage cpAssignExternal = getAssignment(aAuth, sSignatureParameter);
		            if (cpAssignExternal != null) {
		            	aAuth.setAttemptedUserName(cpAssignExternal.getString("pyUserIdentifier"));
		            }
            	}
            }
        }        
        
    }
    
	/**
	 * External-assignment logins are not counted against the concurrent session limit.
	 */
	@Override
	public boolean shouldHonorMaxConcurrentSessions() {
		return false;
	}
    
    @Override
    /**
     * Authenticate the operator - try to find the assignee i assignment and if found, return the operator, otherwise, 
     * return null.
     */
    public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context) {
		// Only HTTP requests carry the signature; any other interface is refused at the end of the
		// method.
		if (aInterface instanceof IAuthenticateHTTP) {
			// A timeout always fails here, even though isAuthenticatable can accept pzSUS after
			// one.
			if (aTimedOut) {
				aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
				return (null);
			}
			String sSignatureParameter = ((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature");
			if ((null != sSignatureParameter) && !sSignatureParameter.equals("")) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Obtained pzSignature from request parameters");
				}
				// When getAssignment returns null it has already noted the reason, so no further
				// failure note is added.
				ClipboardPage cpAssignExternal = getAssignment(aAuth, sSignatureParameter);
				if (cpAssignExternal == null) {
					return (null);
				}
				// pyOperatorModel names the operator record used as a template, while the
				// signed-in identity comes from pyUserIdentifier and pyUserName.
				boolean createOpID = cpAssignExternal.getBoolean("pyCreateOperatorInstance");
				String sOperatorId = cpAssignExternal.getString("pyOperatorModel");
				String sUserId = cpAssignExternal.getString("pyUserIdentifier");
				String sUserName = cpAssignExternal.getString("pyUserName");
				aAuth.setAttemptedUserName(sUserId);

				HashStringMap hsmInstanceKeys = new HashStringMap();
				hsmInstanceKeys.clear();
                // The lookup key is the model operator taken from the assignment, not the user's
                // own identifier.
                hsmInstanceKeys.putString("pyUserIdentifier", sOperatorId);
                hsmInstanceKeys.putString("pxObjClass", "Data-Admin-Operator-ID");				

                ClipboardPage cpOperatorID = null;
				try {
					cpOperatorID = getPage(aAuth, hsmInstanceKeys);				
				} catch (DatabaseException dbEx) {
					oLog.error("Problem reading external assignment operator instance", dbEx);
				}

				// This covers both a missing record and a read error, since the caught exception
				// leaves the page null.
				if (cpOperatorID == null) {
                    aAuth.noteAuthenticationFailure("External Assignment login denied, invalid operator Id.");
					return (null);
				}
				// Overwrites the model's identity with the external user's, so the returned page
				// describes that user while keeping the model's other settings.
				cpOperatorID.putString("pyUserIdentifier", sUserId);
				cpOperatorID.putString("pyUserName", sUserName);
				if (!createOpID) {
					// Added only when the assignment does not ask for an operator instance to be
					// created; the text is just a non-empty marker value.
					cpOperatorID.putString("extAssignFlag", "This is a flag to prevent operator id instance creation");
				}
				IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
				// Fills pyPwdCurrent with a one-way encryption of the current time in
				// milliseconds, so the value changes from call to call.
				String sCheckPassword = crypto.encryptOneWay(String.valueOf(System.currentTimeMillis()));
				cpOperatorID.putString("pyPwdCurrent", sCheckPassword);

				return (cpOperatorID);
			}
			// Reached when an HTTP request has a blank or absent pzSignature.
			aAuth.noteAuthenticationFailure("Blank or invalid assignment signature");
			return (null);
		}
        aAuth.noteAuthenticationFailure("External Assignments are not not supported in non-HTTP interfaces");
        return(null);
    }
    
    
    /**
     * Opens the Assign-External record whose pySignature equals the digest of the given signature
     * and rejects it if it is absent or expired. On success it leaves the digest and the record
     * where onAuthenticationSuccess expects them. On rejection it returns null after noting a
     * failure, and callers rely on that note.
     */
    protected ClipboardPage getAssignment(IAuthentication aAuth, String aSignatureParameter) {
        // Lookup the assignment instance
    	HashStringMap hsmInstanceKeys = new HashStringMap();
        // Records are keyed by the digest, never by the raw signature from the request.
        String sDigestedSignature = PREngineProvider.getExec().getPRCryptoUtils().digestString(aSignatureParameter);
        hsmInstanceKeys.putString("pySignature", sDigestedSignature);
        hsmInstanceKeys.putString("pxObjClass", "Assign-External");
        		
        ClipboardPage cpAssignExternal = aAuth.getThread().createPage("Assign-External", "newAssignPage");
        try {
        	// The page created just above is replaced by the database result, which is null when
        	// no record matches.
        	cpAssignExternal = getPage(aAuth, hsmInstanceKeys);      	
        	if (oLog.isDebugEnabled() && cpAssignExternal != null) {
        		oLog.debug("Assignment page corresponding to the signature is: "+ cpAssignExternal.getXML());
        	}       	
        } catch (DatabaseException dbEx) {
            oLog.error("Problem reading Assign-External instance", dbEx);
        }
        
        if (cpAssignExternal == null) {
            aAuth.noteAuthenticationFailure("External Assignment login denied, failed to open Assign-External instance.");
            return (null);
        }
        
        String sExpiration = cpAssignExternal.getString("pyExpiration");
        double oDaysDiff = PREngineProvider.getExec().getDateTimeUtils().dateTimeDifference(sExpiration, "", "");
        // Any difference of zero or more counts as expired; only a negative difference lets the
        // login continue.
        if (oDaysDiff >= 0.0) {
            aAuth.noteAuthenticationFailure("External Assignment login denied, external assignment expired.");
            return (null);
        }
        //
        // Success--keep the signature and assignment for onAuthenticationSuccess
        //
        if (aAuth.getParameterPage() == null) {
        	// A parameter page is created only when none exists, and it is tagged with the
        	// temporary marker so it is removed after success. An existing page is reused and left
        	// in place.
        	aAuth.setParameterPage(PREngineProvider.getSession().ctorParameterPage());
        	aAuth.getParameterPage().putString(oTempParamPage, "true");
        }
        aAuth.getParameterPage().putString(oSignatureReference, sDigestedSignature);
        // Both stores must be in place before onAuthenticationSuccess runs, because it reads both
        // back directly.
        aAuth.getThread().putPage(oExtAssignReference, cpAssignExternal); 
        return cpAssignExternal;
    }
    
    /**
     * Opens a record by its key map through the thread's database; both lookups in this class go
     * through here.
     */
    protected ClipboardPage getPage(IAuthentication aAuth, HashStringMap hsmInstanceKeys) throws DatabaseException{
    	return aAuth.getThread().getDatabase().open(hsmInstanceKeys, false);
    }
    
    /**
     * Repeats the lookup for the request's pzSignature and, if it still resolves, runs the success
     * steps again, which re-queue the assignment's activity. The cast means the interface must be
     * HTTP.
     */
    public void reRequestAssignment(IAuthentication aAuth, IAuthenticationInterface aInterface) {
    	ClipboardPage cpExteAssign = getAssignment(aAuth,((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature"));
    	if(null != cpExteAssign) {
    		onAuthenticationSuccess(aAuth, aInterface, false);
    	}
    }

    @Override
    public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) {
    	// Rather than stopping the request, this removes its activity, sets the DenyExternal
    	// stream and marks it as guest so an error page is shown. The interface is cast to
    	// HttpAPI, so it must be that type.
    	if(aInterface instanceof IAuthenticateHTTP) {
        	// proceed as if it were working, but show an error page
        	((HttpAPI)aInterface).removeRequestParameter("pyActivity");
        	((HttpAPI)aInterface).setRequestParameter("pyStream", "DenyExternal");
        	((HttpAPI)aInterface).setRequestParameter("pzAuth", "guest");

        }
    }

    @Override
    /**
     * Marks the session as an external assignment and queues the assignment's 
     * activity, or "ProcessAssignment" if the assignment names none.
     */
    public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) {
        // Consumes what getAssignment stored: the assignment page and the digested signature are
        // read and removed, and the signature is kept on the authentication.
        aAuth.setIsExternalAssignment();
        ClipboardPage cpAssignExternal = aAuth.getThread().getPage(oExtAssignReference);
        aAuth.getThread().removePage(oExtAssignReference);
        String sDigestedSignature = aAuth.getParameterPage().getString(oSignatureReference);
        aAuth.getParameterPage().remove(oSignatureReference);
        aAuth.setExternalAssignmentSignature(sDigestedSignature);
        
        // A parameter page created by getAssignment is dropped, while one that existed before
        // keeps everything except the signature entry.
        if(aAuth.getParameterPage().containsKey(oTempParamPage)) {
        aAuth.setParameterPage(null);
        }
        
        queueActivityByAssignmentEntry(aAuth, aInterface, cpAssignExternal, sDigestedSignature);
     }

    /**
     * Chooses what runs after login. A blank pyActivity queues ProcessAssignment on
     * Assign-External with workPage and InsHandle parameters; otherwise the named activity runs
     * with posted data, advanced parameters and signatureInsHandle. Example: pyActivity "Review"
     * with a blank pyActivityClass runs Review on Assign-External.
     */
    private void queueActivityByAssignmentEntry(IAuthentication aAuth, IAuthenticationInterface aInterface, ClipboardPage cpAssignExternal, String sDigestedSignature){
    	String pyActivity = cpAssignExternal.getString("pyActivity");
        if (StringUtils.isBlank(pyActivity)) {
        	ParameterPage pp = new ParameterPage();
            pp.putString("workPage", "pyWorkPage");
            pp.putString("InsHandle", sDigestedSignature);
            aAuth.getThread().appendActivity(0, "Assign-External", "ProcessAssignment", cpAssignExternal, pp);
        }
        else {
        	// The cast means this branch requires an HTTP interface.
        	ParameterPage pp = prepareParameterPage(((IAuthenticateHTTP)aInterface).getPostDataMap(),
        			cpAssignExternal.getProperty("pyAdvancedParameters"));
        	pp.putString("signatureInsHandle", sDigestedSignature);
        	String className = cpAssignExternal.getString("pyActivityClass");
        	if(StringUtils.isBlank(className)) {
        		className = "Assign-External";
        	}
        	aAuth.getThread().appendActivity(0, className, pyActivity, cpAssignExternal, pp);
        }
    }
    
    /**
     * Posted values are written first, then each pyName/pyValue pair from the assignment's
     * advanced parameters, so for a shared name the advanced value is written last. A null
     * advanced-parameter property leaves only the posted values.
     */
    private ParameterPage prepareParameterPage(Map<String, String> aPostDataMap, ClipboardProperty aParamsPage)
    {
        ParameterPage pp = new ParameterPage();
        
        for( Map.Entry<String, String> entry : aPostDataMap.entrySet() ) {
        	pp.putString(entry.getKey(), entry.getValue());
        }

        if (aParamsPage != null)
        {
            Iterator<ClipboardProperty> parameterIterator = aParamsPage.iterator();
            while (parameterIterator.hasNext())
            {
                // Each element of the property is read as a page holding pyName and pyValue.
                ClipboardPage nameValuePair = parameterIterator.next().getPageValue();
                pp.putString(nameValuePair.getString("pyName"), nameValuePair.getString("pyValue"));
            }
        }
        return pp;
    }
    
    @Override
    public boolean supportsPegaTimeout() {
        return (false);
    }
    
    @Override
    /**
     * n/a
     */
    public int getFailedLoginBias(boolean aTimedOut) {
        return (0);
    }
    
    @Override
    /**
     * n/a
     */
    public boolean isPriviledgedAuthActivity(String aName) {
        return (false);
    }
    
    @Override
    /**
     * n/a
     */
    public int getMaxLoginAttemptsCount(boolean aTimedOut) {
        // Fixed at three regardless of timeout.
        return 3;
    }
  
    @Override
    /**
     * never
     */
    public boolean supportsPwdLockOut() {
        return (false);
    }
    
    

}
