/*
 * Helpers used while a requestor logs in. Activities and HTML streams run through the thread's
 * Executable, each inside a pushed stack frame that is popped in a finally block, and the login
 * page shows either the Web-Login stream or the requestor's starting activity. URLs for external
 * assignments and re-authentication are signed with a one-way hash of URL, user identifier and
 * connection time, and checked by recomputing that hash. Operator pages are checked for
 * credentials, disablement, lockout, password age and termination. The static methods and the one
 * shared instance keep no mutable fields, so all state lives on the pages and requestor passed in.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationUtil;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.LockoutPolicy;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.PasswordPolicy;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import com.lanritec.platform.web.request.internal.URLComponentProcessorImpl;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

/**
  * Contains static methods used to simplify Authentication, including
  * generating a random string.
  */
public class AuthenticationUtil implements IAuthenticationUtil
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
	public static final String VERSION = ModuleVersion.register("$Id: AuthenticationUtil.java,v 1.12 2006/12/20 22:00:37 devuser Exp $");

	private static final  LogHelper oLog = new LogHelper(com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil.class);

	/**
	 * Parameter name, also handed out through get_PARAM_NAME_OPERPAGE to callers that only hold
	 * the instance.
	 */
	public static final String PARAM_NAME_OPERPAGE="pxOperatorPage";

	/**
	 * Created when the class loads and never replaced; the class has no instance fields, so this
	 * one instance holds no per-call state.
	 */
	private static final AuthenticationUtil gInstance = new AuthenticationUtil();

	/** @return the instance the session provider hands out */
	public static AuthenticationUtil getInstance()
	{
		return gInstance;
	}

    /**
     * Creates a random string by combining a millisecond timestamp and
     * with random values. The resulting string is 32 characters in length.
     * Random characters come from SecureRandom, which also scatters the
     * characters over the result.
     */
    public static String getRandomString()
    {
       // Current time in milliseconds as decimal digits; a present-day value has 13 digits.
       String sTime = Long.toString(System.currentTimeMillis());
       // Room left for random characters so that the random part plus the timestamp is exactly 32
       // characters; with 13 digits, len is 19.
       int len = 32 - sTime.length();
       StringBuffer sb = StringBufferFactory.acquire(len);
       StringBuffer sb2 = StringBufferFactory.acquire(len);
       // 62 letters and digits; the dot used below as the empty-slot marker is not among them, so
       // a placed character is never mistaken for a free slot.
       String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
       Random r = new SecureRandom();
       int i;
       
       for (i=0; i<len; i++)
       {
          // Index into chars, drawn from 0 to 60 inclusive.
          int j = r.nextInt(61);
          j = j < 0 ? -j : j;
          sb.append(chars.charAt(j));
       }
       // sb now holds 32 characters: len random ones followed by the timestamp digits.
       sb.append(sTime);
       // 32 dots, one per output position, each marking a slot not yet filled.
       sb2.append("................................");
       r = new SecureRandom();
       // The first 16 characters of sb go to random free slots of sb2.
       for (i=0; i<16; i++)
       {
          // The slot is drawn from 0 to 30, so slot 31 is only ever filled by the ordered pass
          // below; the retry loop ends because at most 15 of the 31 candidate slots are already
          // taken.
          int j = r.nextInt(31);
          while (sb2.charAt(j) != '.')
          {
             j = r.nextInt(31);
          }
          if (i < 31)
          {
              sb2.replace(j, j+1, sb.substring(i, i+1));
          }
          else
          {
             sb2.replace(j, j+1, sb.substring(i));
          }
       }
       // fill the remaining empty slots in order with the rest of the characters
       int j = 16;
       // Exactly 16 dots remain after the scatter, so one pass of the inner loop fills them left
       // to right with sb[16] to sb[31] and ends the while. With 13 timestamp digits, sb[16..18]
       // are the last random characters and sb[19..31] the timestamp, so the timestamp digits keep
       // their order, spread over whichever slots stayed free. Example: if slots 2 and 9 are the
       // first free ones, sb[16] lands at 2 and sb[17] at 9.
       while (j < 32)
       {
          for (i=0; i<32; i++)
          {
             if (sb2.charAt(i) == '.')
             {
                // Both branches copy one character, since substring(31) of a 32-character buffer
                // is its last character.
                if (j < 31)
                {
                   sb2.replace(i, i+1, sb.substring(j, j+1));
                }
                else
                {
                   sb2.replace(i, i+1, sb.substring(j));                
                }
                j++;
             }
          }
       }
       // Only sb is passed to release below; sb2 is handed to exchangeForString instead.
       String value = StringBufferFactory.exchangeForString(sb2);

       StringBufferFactory.release(sb);
       return value;       
    }


    /**
      * Executes an activity, by passing in the Authentication, an activity
      * class, and an activity name.  A new page of the activity class is
      * used as the primary page.
      */
  	public static Throwable runActivity(IAuthentication aAuth, String aActivityClass, String aActivityName)
	{
		// The new page of the activity class, created with a null second argument, becomes the
		// primary page; no parameter page is passed on.
		ClipboardPage aPrimaryPage = aAuth.getThread().createPage(aActivityClass, null);
		return runActivity(aAuth, aActivityClass, aActivityName, aPrimaryPage, null);
	}

    /**
      * Executes an activity, by passing in the Authentication, an activity
      * class, and an activity name.  This method also passes on the primary
      * page and parameter page.
      * @return the Throwable raised by the activity, or null.
      */
  	public static Throwable runActivity(IAuthentication aAuth, String aActivityClass, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParamPage)
	{
  	    Throwable theException = null;
	    // The thread's current Executable is reused so the activity runs in the same context; when
	    // the thread has none, one is obtained from Executable.getInstance.
	    Executable baseExecutable = (Executable) aAuth.getThread().retrieveContext();
	    if (baseExecutable == null)
	    {
	    	baseExecutable = (Executable) Executable.getInstance(aAuth.getThread());
	    }
	    // The frame is named after the activity and carries the authentication's parameter page;
	    // the finally block pops it again, keeping the stack balanced whether the activity
	    // succeeds, terminates or throws.
	    baseExecutable.pushStackFrame(aActivityName, aAuth.getParameterPage(), null, true, false);
	    try
	    {
	    	// Key page naming the rule to run: the activity class and name under the
	    	// Rule-Obj-Activity object class.
	    	com.lanritec.belvarex.pub.util.HashStringMap streamPage = new com.lanritec.belvarex.pub.util.HashStringMap();
	    	streamPage.putString("pxObjClass", "Rule-Obj-Activity");
	    	streamPage.putString("pyClassName", aActivityClass);
	    	streamPage.putString("pyActivityName", aActivityName);

	        // ...execute the activity.
	        try
	        {
		    	// An ActivityTerminateException is swallowed and leaves the result null, so a
		    	// terminated activity reads as success. Any other Throwable, errors included, is
		    	// logged and returned rather than rethrown, so callers must check the return
		    	// value.
		    	baseExecutable.doActivity(streamPage ,aPrimaryPage,aParamPage);
		    }
		    catch (ActivityTerminateException ate)
		    {
		    	// Ignored silently.
		    }
		    catch (Throwable t)
		    {
		    	theException = t;
		    	oLog.error(StringUtils.concat(0, "Problem executing activity: ", aActivityClass, ".", aActivityName), t);
		    }
	    }
	    finally
	    {
	        baseExecutable.pop();
	    }	
	    return theException;
	}

    /**
      * Renders an HTML stream into pxHTMLStream on the thread page, using
      * the default text when the stream produces nothing.
      */
  	static void showStream(IAuthentication aAuth, String aStreamName, String aDefaultText, boolean aSetShortTimeout)
	{
  	    // The stream class defaults to "@baseclass".
  	    showStream(aAuth, aStreamName, aDefaultText, "@baseclass", aSetShortTimeout);
	}

    /**
      * Renders the HTML stream of the given class into pxHTMLStream on the thread page.
      */
  	public static void showStream(IAuthentication aAuth, String aStreamName, String aDefaultText, String aStreamClass, boolean aSetShortTimeout)
	{
	    Executable baseExecutable = (Executable) aAuth.getThread().retrieveContext();
	    if (baseExecutable == null)
	    {
	    	baseExecutable = (Executable) Executable.getInstance(aAuth.getThread());
	    }
	    // Same frame handling as runActivity: the frame is named after the stream and popped in
	    // finally even when rendering throws.
	    baseExecutable.pushStackFrame(aStreamName, aAuth.getParameterPage(), null, true, false);
	    try
	    {
	        com.lanritec.belvarex.pub.util.HashStringMap streamPage = new com.lanritec.belvarex.pub.util.HashStringMap();
	        streamPage.putString("pxObjClass", "Rule-Obj-HTML");
	        streamPage.putString("pyStreamName", aStreamName );
	        streamPage.putString("pyClassName", aStreamClass);
	        // pyHTMLFrame is cleared on the thread page before the stream renders.
	        aAuth.getThread().getThreadPage().putString("pyHTMLFrame","");
	        String htmlString = baseExecutable.getStream(streamPage,null);
	        // Only a null result falls back to aDefaultText, so pxHTMLStream is always written and
	        // an empty rendering is kept as it is.
	        if (htmlString == null)
	        {
	        	htmlString = aDefaultText;
	        }
	        aAuth.getThread().getThreadPage().putString("pxHTMLStream", htmlString);
	        // The short timeout is set only after the HTML is stored, and is skipped if rendering
	        // throws.
	        if (aSetShortTimeout)
	        {
	            aAuth.getRequestor().setShortTimeout(true);
	        }
	    }
	    finally
	    {
	        baseExecutable.pop();
	    }
    }

  	/**
  	 * This method displays the Web-Login stream.  Optionally, the requestor's
  	 * starting activity is run instead.
  	 */
  	static void showWebStartStream(IAuthentication aAuth, boolean aUseRequestorActivity, boolean aSetShortTimeout)
	{
	    boolean showStandardStream = true;
	    String startActivity = aAuth.getRequestor().getStartingActivity();
	    // The starting activity replaces the Web-Login stream only when the caller asks for it and
	    // the requestor has a non-empty one.
	    if (aUseRequestorActivity && startActivity != null && startActivity.length()>0 )
	    {
	       // Split at the first dot: "MyClass.ShowHome" runs ShowHome of class MyClass. With no
	       // dot, or a dot in the first position, the class stays "Code-" and the whole value is
	       // the activity name.
	       int idx = startActivity.indexOf('.');
	       String startClass = "Code-";
	       String startName = "Web-Start";
	       if ( idx > 0 )
	       {
	           startClass = startActivity.substring(0, idx);
	           startName = startActivity.substring(idx+1);
	       }
	       else
	       {
	    	   startName = startActivity;
	       }
	       showStandardStream = false;
	       // Failures are already logged by runActivity; the returned Throwable is not examined
	       // here.
	       runActivity(aAuth, startClass, startName );
	    }
    	if ( showStandardStream )
    	{
    		showStream(aAuth, "Web-Login", "", aSetShortTimeout);
    	}
        // Applied whichever branch ran; in the stream branch showStream has already set it, so
        // this mainly covers the activity branch.
        if ( aSetShortTimeout )
        {
            aAuth.getRequestor().setShortTimeout(true);
        }
    }

    /**
      * Updates the Broadcast message.
      */
  	public static void updateBroadcastPage(Authentication aAuth)
	{
  		// the pxRequestor page (standard)
  		// take the message out of the Broadcast page on it.
  		ClipboardPage requestor = aAuth.mRequestor.getPage("pxRequestor");
  		ClipboardPage broadcast = aAuth.mRequestor.getPage("Broadcast");
  		ClipboardPage operatorID = aAuth.mRequestor.getPage("OperatorID");
  		ClipboardPage insPage = null;
  		
        // The Data-Broadcast instance is keyed by the operator's organization, division and unit,
        // so operators of the same unit see the same message.
        HashStringMap insParam = new HashStringMap();
        insParam.putString("pxObjClass", "Data-Broadcast");
        insParam.putString("pyOrganization",operatorID.getString("pyOrganization"));
        insParam.putString("pyOrgDivision",operatorID.getString("pyOrgDivision"));
        insParam.putString("pyOrgUnit",operatorID.getString("pyOrgUnit"));
        
        try
        {
           // A failed open is logged and leaves insPage null, so both pages keep their previous
           // content.
           insPage = aAuth.getThread().getDatabase().open(insParam,false);
        }
        catch (Exception e)
        {
            oLog.error("Cannot open Broadcast instance",e);
        }

        if (insPage != null )
        {
           // All properties of the stored instance are copied onto the Broadcast page, and then
           // its message is copied onto pxRequestor.
           broadcast.putAll(insPage);
           String broadMsg = broadcast.getString("pyMessage");
  		   requestor.putString("pyMessage", broadMsg);
        }
        
	}

	public static PRThread getThread(PRRequestorImpl aRequestor)
	{
		// Falls back to the thread named by getLastThreadName, creating that thread when it does
		// not exist.
		PRThread prtHandle  = aRequestor.getThread();
		
		if (prtHandle == null)
		{
			prtHandle = aRequestor.getOrCreateThread(aRequestor.getLastThreadName());
		}
		return prtHandle;
	}

    /**
	 * @param aURL A URL for requesting an external assignment web access 
     * @return the one-way hashed signature of the URL, user identifier and
	 * 			login timestamp, or an empty string for an empty URL.
     */
	public String generateExternalAssignmentToken(PRRequestor aRequestor, String aURL)
	{
		String sExtAssignSignature = "";
		
		// A null or empty URL yields the empty string without hashing.
		if(aURL == null || aURL.length() == 0)
			return sExtAssignSignature;
			
		// now concatenate the following URL elements
		// ...1) Requestor/Operator Identifier
		ClipboardPage cpRequestor = aRequestor.getRequestorPage();
		String sUserID = cpRequestor.getString("pyUserIdentifier");

		// ...2) requestor login timestamp
		String sLoginTimestamp = cpRequestor.getString("pxConnectionDateTime");
		
		// The elements are joined with no separator. Because the connection time is part of the
		// input, a token issued in one login session does not match after the user logs in again.
		String sSignatureElements = aURL + sUserID + sLoginTimestamp;
		
		// Hashed through the engine's crypto service.
		sExtAssignSignature = PREngineProvider.getExec().getCrypto().encryptOneWay(sSignatureElements);
		// strip a leading tab character from the signature
		if (sExtAssignSignature.startsWith("\t"))
		{
			// validateExternalAssignmentToken compares its request value against this stripped
			// form, since it re-signs through this same method.
			sExtAssignSignature = sExtAssignSignature.substring(1);
		}
		
		return sExtAssignSignature; 
	}

	/**
	 * Checks the pzSUS signature carried in a URL by removing it and re-signing the rest. Example:
	 * "a?x=1&pzSUS=ABC&y=2" yields signature "ABC" and core "a?x=1&y=2"; "a?pzSUS=ABC" yields core
	 * "a". The core is signed again with the current requestor's user identifier and connection
	 * time, so a URL only passes in the login session it was signed for. A URL without "pzSUS=" is
	 * refused.
	 */
	public static boolean validateExternalAssignmentToken(PRRequestor aRequestor, String aURL)
	{
		int spos = aURL.indexOf("pzSUS=");
		if (spos<0) return false;
		// 6 is the length of "pzSUS=", so vpos is the first character of the value.
		int vpos = spos+6;
		int epos = aURL.indexOf("&",vpos);
		String sRequestSignature;
		if (epos<0)
			{
			sRequestSignature = aURL.substring(vpos);
			}
		else
			{
			sRequestSignature = aURL.substring(vpos,epos);
			}

		String sURLCore = aURL.substring(0,spos);
		// Drops the '&' that preceded pzSUS; the remainder, starting at its own '&', is appended
		// next.
		if (sURLCore.charAt(sURLCore.length()-1)=='&')
			sURLCore = sURLCore.substring(0,sURLCore.length()-1);
		if (epos>-1)
			sURLCore = sURLCore + aURL.substring(epos, aURL.length());
		// A lone '?' left when pzSUS was the only parameter is removed too, giving back the URL as
		// getReAuthURL signed it, since that method appends pzSUS last.
		if (sURLCore.charAt(sURLCore.length()-1)=='?')
			sURLCore = sURLCore.substring(0,sURLCore.length()-1);
			
	
		String sCorrectSignature = getInstance().generateExternalAssignmentToken(aRequestor, sURLCore);
		
		return (sCorrectSignature.equals(sRequestSignature) );
	}//validateExternalAssignmentToken

	/** 
	  * Return true if the URL signature matches the signature for the previous session.
	  */	
	public static boolean validateSameExternalAssignment(IAuthentication aAuth, String aURL)
	{
		int spos = aURL.indexOf("pzSignature=");
		if (spos<0) return true;  // handle unsigned URL by not failing.
		int ipos = aURL.indexOf('&', spos);
		String sSignatureParameter;
		// 12 is the length of "pzSignature="; the value ends at the next '&' or at the end of the
		// URL.
		if (ipos>=0)
			sSignatureParameter = aURL.substring(spos+12, ipos);
		else sSignatureParameter = aURL.substring(spos+12);	
		
		// An empty signature value is refused, unlike a missing parameter, which passes.
		if (sSignatureParameter != null && !sSignatureParameter.equals(""))
		{
			// The value is digested and compared with the signature the authentication holds from
			// the previous session.
			String sDigestedSignature = PREngineProvider.getExec().getPRCryptoUtils().digestString(sSignatureParameter);
			if (sDigestedSignature.equals(aAuth.getExternalAssignmentSignature()))
			{
				return true;
			}
			return false;
		}
		return false;
	}//validateSameExternalAssignment
	

	/**
	 * Builds the URL a login redirects to: the path info is split into its parts (application
	 * alias, access group, thread) on the given base components, and the URL is rebuilt from them.
	 */
	public static String calculateRedirectURL(URLComponents aURLComponents, String aPathInfo)
	{
		URLComponentProcessorImpl processor = new URLComponentProcessorImpl();
		processor.populatePathInfoComponents(aURLComponents, aPathInfo);
		return processor.buildURLWithBaseComponents(aURLComponents);
	}

	/**
	 * Reads a security setting through the authentication of the executable's requestor.
	 */
	public static boolean getSecuritySettingAsBoolean(IExecutable aExecutable, String aSetting)
	{
		// The cast throws ClassCastException when the executable's requestor is not an
		// IPRRequestor.
		return ((IPRRequestor) aExecutable.getRequestor()).getAuthentication().getSecuritySettingAsBoolean(aSetting);
	}

	/**
	 * Reads a numeric security setting through the authentication of the executable's requestor.
	 */
	public static int getSecuritySettingAsInt(IExecutable aExecutable, String aSetting, int aDefault)
	{
		return ((IPRRequestor) aExecutable.getRequestor()).getAuthentication().getSecuritySettingAsInt(aSetting, aDefault);
	}


	/**
	 * Instance accessor for PARAM_NAME_OPERPAGE, for callers that use the instance rather than the
	 * constant.
	 */
	public String get_PARAM_NAME_OPERPAGE()
	{
		return PARAM_NAME_OPERPAGE;
	}

	/** An imported operator was created by an external authentication and must use it. */
	public boolean isImportedUser(ClipboardPage aPage)
	{
		// Only the text "true", in any letter case, counts; a missing value or a null page gives
		// false.
		return aPage != null && "true".equalsIgnoreCase(aPage.getString("pyImportedUser"));
	}

	/** An operator is disabled by its pyDisabled flag or while it is locked out. */
	public boolean isDisabled(ClipboardPage aPage)
	{
		// A locked-out operator counts as disabled even when pyDisabled is false.
		return aPage != null && (aPage.getBoolean("pyDisabled") || LockoutPolicy.isOperatorLocked(aPage));
	}

	/**
	 * Checks the credentials against the operator page: same operator, password matching the stored
	 * one-way encrypted password, operator neither imported nor disabled, and, when the scheme
	 * names an access group as authorization level, the operator holds that access group.
	 */
	public boolean isValidCredential(ClipboardPage aOperatorPage, String aOperator, String aPassword, String aAuthorizationLevelFromScheme, IPRRequestor aReq, boolean aLogCompliance) throws Exception
	{
		// An empty password is not refused here; it goes on to the password comparison.
		if (aOperatorPage == null || StringUtils.isBlank(aOperator) || aPassword == null)
		{
			return false;
		}
		// The identifier is compared against the page's pyUserIdentifier, ignoring case.
		if (!aOperator.equalsIgnoreCase(aOperatorPage.getString("pyUserIdentifier")))
		{
			return false;
		}
		// Imported and disabled operators are refused before the password is compared, whatever
		// password is given.
		if (isImportedUser(aOperatorPage) || isDisabled(aOperatorPage))
		{
			if (aLogCompliance)
			{
				// Refusals are logged only when aLogCompliance is set; the result is the same
				// either way.
				oLog.warn("Credentials of " + aOperator + " refused: operator is imported or disabled");
			}
			return false;
		}
		IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
		// The crypto service compares the plain password with the stored one-way value.
		if (!crypto.samePassword(aPassword, aOperatorPage.getString("pyPwdCurrent")))
		{
			if (aLogCompliance)
			{
				oLog.warn("Credentials of " + aOperator + " refused: password does not match");
			}
			return false;
		}
		// The access group test applies only when the scheme names a group.
		if (StringUtils.isNotBlank(aAuthorizationLevelFromScheme) && !hasAccessGroup(aOperatorPage, aAuthorizationLevelFromScheme))
		{
			if (aLogCompliance)
			{
				oLog.warn("Credentials of " + aOperator + " refused: access group " + aAuthorizationLevelFromScheme + " is not available to the operator");
			}
			return false;
		}
		return true;
	}

	/**
	 * True when the operator's main access group, or one entry of pyAccessGroupsAdditional, equals
	 * aAccessGroup, ignoring case.
	 */
	private static boolean hasAccessGroup(ClipboardPage aOperatorPage, String aAccessGroup)
	{
		if (aAccessGroup.equalsIgnoreCase(aOperatorPage.getString("pyAccessGroup")))
		{
			return true;
		}
		ClipboardProperty additional = aOperatorPage.getIfPresent("pyAccessGroupsAdditional");
		if (additional != null)
		{
			// The list property is indexed from 1 to size inclusive.
			for (int i = 1; i <= additional.size(); i++)
			{
				if (aAccessGroup.equalsIgnoreCase(additional.getStringValue(i)))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Marks the password for a change at the next login once it has expired. */
	public void expirePasswordIfRequired(IPRRequestor aReq, ClipboardPage aPage)
	{
		if (aPage == null)
		{
			return;
		}
		// Only sets the flag on the page; saving is left to the caller. A page already marked is
		// not checked again.
		if (!isPwdChangeRequiredOnNextLogin(aPage) && isPasswordExpired(aReq, aPage))
		{
			aPage.putString("pyChangePasswordOnNextLogin", "true");
		}
	}

	/**
	 * True when the session of the operator began before the operator was terminated, the
	 * termination being recorded on the operator (pxTerminationTime) of the tenant.
	 */
	public boolean userExistsInTerminatedList(String aOperatorName, Date aAsAt, String aAppNameAndClass)
	{
		// A blank name or a missing time gives false without a lookup.
		if (StringUtils.isBlank(aOperatorName) || aAsAt == null)
		{
			return false;
		}
		PRThread thread = ThreadContainer.get();
		// Without a thread bound to ThreadContainer no lookup is possible, and the operator is
		// treated as not terminated.
		if (thread == null)
		{
			return false;
		}
		HashStringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Data-Admin-Operator-ID");
		keys.putString("pyUserIdentifier", aOperatorName);
		try
		{
			ClipboardPage operPage = thread.getDatabase().open(keys, false);
			if (operPage == null)
			{
				return false;
			}
			String terminated = operPage.getString("pxTerminationTime");
			if (StringUtils.isBlank(terminated))
			{
				return false;
			}
			Date terminatedAt = PRDateTimeUtils.getInstance().parseDateTimeStamp(terminated);
			// True when aAsAt is not after the termination time, equal times included. Example:
			// with termination at 10:00, aAsAt of 09:30 or 10:00 gives true and 10:01 gives false.
			return terminatedAt != null && !aAsAt.after(terminatedAt);
		}
		catch (Exception e)
		{
			// Any lookup or parse failure is logged and counted as not terminated;
			// aAppNameAndClass is used only in this message.
			oLog.error("Unable to check the termination of operator " + aOperatorName + " (" + aAppNameAndClass + ")", e);
			return false;
		}
	}

	/**
	 * The password expires once it is older than pyMaxOperPwdAge days of the security settings
	 * (0: never), its age taken from the newest password history entry.
	 */
	public boolean isPasswordExpired(IPRRequestor aReq, ClipboardPage aPage)
	{
		// Imported operators never expire here.
		if (aPage == null || isImportedUser(aPage))
		{
			return false;
		}
		IAuthentication auth = aReq == null ? null : aReq.getAuthentication(false);
		// Without a requestor or an authentication the maximum age is 0, which disables expiry.
		int maxAgeDays = auth == null ? 0 : auth.getSecuritySettingAsInt("pyMaxOperPwdAge", 0);
		if (maxAgeDays <= 0)
		{
			return false;
		}
		ClipboardProperty history = aPage.getIfPresent("pzPasswordHistory");
		if (history == null || history.size() == 0)
		{
			return false;
		}
		// Entry 1 of pzPasswordHistory is taken as the newest; a missing or unparsable time
		// disables expiry.
		String changed = history.getPageValue(1).getString("pzCreateDateTime");
		Date changedAt = StringUtils.isBlank(changed) ? null : PRDateTimeUtils.getInstance().parseDateTimeStamp(changed);
		if (changedAt == null)
		{
			return false;
		}
		long ageMillis = System.currentTimeMillis() - changedAt.getTime();
		// Long arithmetic avoids int overflow: 90 days is 7,776,000,000 ms, above the int maximum
		// of 2,147,483,647. A password exactly maxAgeDays old already counts as expired.
		return ageMillis >= maxAgeDays * 24L * 60L * 60L * 1000L;
	}

	public boolean isPwdChangeRequiredOnNextLogin(ClipboardPage aPage)
	{
		return aPage != null && aPage.getBoolean("pyChangePasswordOnNextLogin");
	}

	public PRThread getThread(IPRRequestor aRequestor)
	{
		// The cast throws ClassCastException for requestors other than PRRequestorImpl.
		return getThread((PRRequestorImpl) aRequestor);
	}

	public void saveOperatorPageWithOutSecurity(IPRRequestor aRequestor, ClipboardPage aPage) throws Exception
	{
		LockoutPolicy.saveOperatorPageWithOutSecurity(aRequestor, aPage);
	}

	/**
	 * For the BelvaRex:LocalHostOnly scheme: the request of the current thread must come from this
	 * machine, else it is refused.
	 */
	public void performLocalHostOnlyAuthentication()
	{
		PRThread thread = ThreadContainer.get();
		// The address comes from pxReqRemoteAddr on the requestor page; with no thread it is null
		// and the request is refused.
		String remoteAddr = thread == null ? null : thread.getRequestor().getRequestorPage().getString("pxReqRemoteAddr");
		if (!isLocalAddress(remoteAddr))
		{
			// Refusal is signalled by throwing; the method returns normally only for local
			// requests.
			throw new PRSecurityException("Request from " + remoteAddr + " refused: only requests from the local host are accepted");
		}
	}

	/**
	 * True for a loopback address or one equal to this host's address. An IP literal is parsed
	 * without a lookup, while a host name is resolved through DNS.
	 */
	static boolean isLocalAddress(String aAddress)
	{
		if (StringUtils.isBlank(aAddress))
		{
			return false;
		}
		try
		{
			InetAddress address = InetAddress.getByName(aAddress.trim());
			// isLoopbackAddress is tested first, so a loopback address is accepted even when
			// getLocalHost would fail; an UnknownHostException from either lookup refuses the
			// address.
			return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	/**
	 * The URL that asks the requestor's user to authenticate again: the servlet of the current
	 * request showing the authentication screen selector, with the re-authentication mode and the
	 * caller's reference, signed like an external assignment.
	 */
	public String getReAuthURL(PegaAPI aApi, String aReAuthMode, String aInternalReference)
	{
		PRRequestor requestor = aApi.getRequestor();
		ClipboardPage cpRequestor = requestor.getRequestorPage();
		StringBuilder url = new StringBuilder();
		// The base is the context path and real servlet name of the current request; for example,
		// "/app" and "Servlet" give "/app/Servlet".
		url.append(cpRequestor.getString("pxReqContextURI")).append('/').append(cpRequestor.getString("pxReqServletNameReal"));
		url.append("?pyStream=pyDisplayAuthScreenSelector");
		try
		{
			// A null mode is sent as an empty value; both values are URL-encoded as UTF-8.
			url.append("&pyReAuthMode=").append(URLEncoder.encode(aReAuthMode == null ? "" : aReAuthMode, "UTF-8"));
			if (StringUtils.isNotBlank(aInternalReference))
			{
				url.append("&pzInternalRef=").append(URLEncoder.encode(aInternalReference, "UTF-8"));
			}
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new PRRuntimeException("UTF-8 encoding unavailable", e);
		}
		// The signature covers the whole URL built so far. pzSUS is appended last, which is what
		// validateExternalAssignmentToken expects when it strips it.
		String signature = generateExternalAssignmentToken(requestor, url.toString());
		return url.append("&pzSUS=").append(signature).toString();
	}

	/**
	 * Re-authentication with basic credentials in pre-authentication mode: the operator must be the
	 * requestor's current user, exist, be enabled and give its valid password.
	 */
	public IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(PublicAPI aApi, String aUser, String aPassword, String aAuthorizationLevelFromScheme)
	{
		IPRRequestor requestor = (IPRRequestor) aApi.getRequestor();
		String currentUser = requestor.getRequestorPage().getString("pyUserIdentifier");
		// The user must be the requestor's current user, compared ignoring case. Status values are
		// the texts "true" and "false", and the code names the reason.
		if (StringUtils.isBlank(aUser) || !aUser.equalsIgnoreCase(currentUser))
		{
			return new BasicAuthReAuthValidationInfo("false", "The user does not match the authenticated user.", "USER_MISMATCH");
		}
		HashStringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Data-Admin-Operator-ID");
		keys.putString("pyUserIdentifier", aUser);
		ClipboardPage operPage;
		try
		{
			operPage = aApi.getThread().getDatabase().open(keys, false);
		}
		catch (Exception e)
		{
			oLog.error("Problem reading Data-Admin-Operator-ID instance of " + aUser, e);
			return new BasicAuthReAuthValidationInfo("false", "Unable to read the operator.", "OPERATOR_ERROR");
		}
		if (operPage == null)
		{
			// An unknown operator gets the same message as a wrong password.
			return new BasicAuthReAuthValidationInfo("false", "Login not accepted. Enter valid user ID and password.", "INVALID_CREDENTIALS");
		}
		// Checked here so that a disabled operator reports OPERATOR_DISABLED, where
		// isValidCredential would refuse it as INVALID_CREDENTIALS; imported operators still end
		// as INVALID_CREDENTIALS.
		if (isDisabled(operPage))
		{
			return new BasicAuthReAuthValidationInfo("false", "The operator is disabled.", "OPERATOR_DISABLED");
		}
		try
		{
			// Passing true makes isValidCredential log its refusal reason.
			if (!isValidCredential(operPage, aUser, aPassword, aAuthorizationLevelFromScheme, requestor, true))
			{
				return new BasicAuthReAuthValidationInfo("false", "Login not accepted. Enter valid user ID and password.", "INVALID_CREDENTIALS");
			}
		}
		catch (Exception e)
		{
			oLog.error("Unable to validate the credentials of " + aUser, e);
			return new BasicAuthReAuthValidationInfo("false", "Unable to validate the credentials.", "OPERATOR_ERROR");
		}
		return new BasicAuthReAuthValidationInfo("true", "", "SUCCESS");
	}

	/** The outcome of a re-authentication check. */
	static final class BasicAuthReAuthValidationInfo implements IBasicAuthOperatorForReAuthValidationInfo
	{
		/**
		 * Immutable result: a status text, a user-facing message and a status code, set once in
		 * the constructor.
		 */
		private final String mStatus;
		private final String mMessage;
		private final String mStatusCode;

		BasicAuthReAuthValidationInfo(String aStatus, String aMessage, String aStatusCode)
		{
			mStatus = aStatus;
			mMessage = aMessage;
			mStatusCode = aStatusCode;
		}

		public String getStatus()
		{
			return mStatus;
		}

		public String getMessage()
		{
			return mMessage;
		}

		public String getStatusCode()
		{
			return mStatusCode;
		}
	}

	/**
	 * A password the policies of the security settings refuse must be changed at the next login;
	 * the operator page is saved with the mark.
	 */
	public void checkPasswordComplianceAndMarkForPasswordChangeIfRequired(PublicAPI aApi, ClipboardPage aOperatorPage, String aPassword)
	{
		// With a null page or a blank password nothing is checked or saved.
		if (aOperatorPage == null || StringUtils.isBlank(aPassword))
		{
			return;
		}
		ClipboardProperty pwdProperty = aOperatorPage.getProperty("pyPwdCurrent");
		// The check runs against the pyPwdCurrent property, with false as the last argument.
		if (!PasswordPolicy.isPwdCompilantWithPwdPolicies(aApi, pwdProperty, aPassword, false))
		{
			// the message the check added is no validation error of the stored page
			pwdProperty.clearMessages();
			// The page is saved only when the password fails the policies; if the save fails, the
			// failure is logged and the mark exists only on the page in memory.
			aOperatorPage.putString("pyChangePasswordOnNextLogin", "true");
			try
			{
				saveOperatorPageWithOutSecurity((IPRRequestor) aApi.getRequestor(), aOperatorPage);
			}
			catch (Exception e)
			{
				oLog.error("Unable to mark the password of " + aOperatorPage.getString("pyUserIdentifier") + " for a change", e);
			}
		}
	}

}
