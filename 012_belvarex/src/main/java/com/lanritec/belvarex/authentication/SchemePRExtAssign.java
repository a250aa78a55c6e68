/*
 * Authenticates an HTTP request by a signature that names an Assign-External record, then starts
 * processing that assignment once the login succeeds. The single instance registers itself with
 * Authentication in a static initializer, so it becomes available by name as soon as the class is
 * loaded. authenticateOperator digests the pzSignature parameter, opens the matching assignment
 * and checks its expiry. It then loads the model operator record and overwrites that record's
 * identity with the assignment's user. The assignment page is left on the thread and the digested
 * signature in the authentication's parameter page; onAuthenticationSuccess must follow to take
 * both back and queue ProcessAssignment.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.services.HttpAPI;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

/**
 * Authentication scheme that logs in using an external assignment signature.
 * 
 */
public class SchemePRExtAssign implements IAuthenticationScheme
{

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SchemePRExtAssign.java,v 1.6 2006/04/26 21:10:12 asmith Exp $");

	private static final LogHelper oLog = new LogHelper(SchemePRExtAssign.class);

	// Parameter name for temporarily storing the digested signature in the
	// authentication's parameter page.
	private static final String oSignatureReference = "printernal_TempDigestedSignature";

	// Page name for temporarily storing the assignment page on the thread.
	private static final String oExtAssignReference = "printernal_TempAssignmentPage";

	// Parameter that tells us whether we needed to create the param page.
	private static final String oTempParamPage = "printernal_TempParamPage";

	// static instance for auto-registration
	private static final SchemePRExtAssign oImplementation = new SchemePRExtAssign();

	/**
	 * Runs once when the class is loaded, and getInstance returns this same instance, so loading
	 * the class is enough to register the scheme.
	 */
	static
	{
		Authentication.setAuthenticationScheme(
			oImplementation.getUniqueSchemeName(),
			oImplementation);
	}

	/**
	 * Private constructor.
	 */
	private SchemePRExtAssign()
	{
	}

	/**
	 * Returns the unique name of this particular scheme. This name is
	 * non-discretional and always returns "<< BelvaRex External Assignment >>".
	 */
	public String getUniqueSchemeName()
	{
		// The static initializer registers the instance under this name.
		return "<< BelvaRex External Assignment >>";
	}

	/**
	 * Singleton retriever. The instance is constructed and initialized when
	 * this class is first touched.
	 */
	public static final SchemePRExtAssign getInstance()
	{
		return oImplementation;
	}

	/**
	 * Returns true if an external assignment signature is available in the HTTP
	 * parameter pzSignature or pzSUS (when timed out). This method is called to
	 * determine if an attempt to authenticate using the assigment signature is
	 * permissable.
	 */
	public boolean isAuthenticatable(
		Authentication aAuth,
		IAuthenticationInterface aInterface)
	{
		// Only valid for HTTP interface.
		if (aInterface instanceof IAuthenticateHTTP)
		{
			// Make sure a non empty value exists in the pzSignature parameter
			String sSignatureParameter =
				((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature");

			// A non-empty pzSignature is enough on its own, whether or not the authentication has
			// timed out; authenticateOperator then rejects the timed-out case.
			if ((sSignatureParameter != null) && (!(sSignatureParameter.equals(""))))
				return true;

			// For timed out authentications,
			// Make sure a non empty value exists in the pzSUS parameter
			sSignatureParameter =
				((IAuthenticateHTTP) aInterface).getRequestParameter("pzSUS");
			// A pzSUS value counts only when aAuth reports a timeout; otherwise control falls
			// through to false.
			if ((sSignatureParameter != null)
				&& (!(sSignatureParameter.equals(""))))
			{
				// Authentication is timed out, we need to authenticate anew.
				if (aAuth.hasTimedOut())
					return true;
			}
		}

		return false;
	}

	/**
	 * Authenticate based on existence of external assignemnt signature.
	 */
	public ClipboardPage authenticateOperator(
		Authentication aAuth,
		IAuthenticationInterface aInterface,
		boolean aTimedOut)
	{
		if (aInterface instanceof IAuthenticateHTTP)
		{
			// isAuthenticatable accepts pzSUS after a timeout, but this method refuses every
			// timed-out attempt and never reads pzSUS.
			if (aTimedOut)
			{
				// Authentication after timeout is not supported
				aAuth.noteAuthenticationFailure(
					"Authentication after timeout is not supported");
				return null;
			}
			else
			{

				// Make sure a non empty value exists in the pzSignature parameter
				String sSignatureParameter =
					((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature");

				if ((sSignatureParameter == null)
					|| sSignatureParameter.equals(""))
				{
					aAuth.noteAuthenticationFailure(
						"Blank or invalid assignment signature");
					return null;
				}

				// Digest the passed signature to convert it to the worklist
				// style digested signature
				HashStringMap hsmInstanceKeys = new HashStringMap();
				// The raw parameter is digested before it is used as the lookup key for
				// pySignature. The same digest is kept for the success handler.
				String sDigestedSignature =
					PRCryptoUtils.digestString(sSignatureParameter);
				hsmInstanceKeys.putString("pySignature", sDigestedSignature);
				hsmInstanceKeys.putString("pxObjClass", "Assign-External");

				ClipboardPage cpAssignExternal =
					aAuth.getThread().createPage("Assign-External", "newAssignPage");
				try
				{
					cpAssignExternal =
						aAuth.getThread().getDatabase().open(
							hsmInstanceKeys,
							false);
				}
				catch (DatabaseException dbEx)
				{
					oLog.error(
						"Problem reading Assign-External instance",
						dbEx);
				}
				
				// Null here means that the database open found no Assign-External instance for the
				// digested signature.
				if (cpAssignExternal == null)
				{
					aAuth.noteAuthenticationFailure(
						"External Assignment login denied, failed to open Assign-External instance.");
					return null;
				}

				// Deny the login once the expiration time has been reached
				String sExpiration = cpAssignExternal.getString("pyExpiration");
				// Any result of 0.0 or greater denies the login; only a negative difference lets
				// it continue.
				if (PRDateTimeUtils.getInstance().dateTimeDifference(sExpiration, "", "") >= 0.0)
				{
					aAuth.noteAuthenticationFailure(
						"External Assignment login denied, external assignment expired.");
					return null;
				}

				// Open the model operator and give it the assignment's user identity
				String sOperatorId = cpAssignExternal.getString("pyOperatorModel");
				String sUserId = cpAssignExternal.getString("pyUserIdentifier");
				String sUserName = cpAssignExternal.getString("pyUserName");
				// The attempted user is the assignment's user identifier, not the model
				// operator's.
				aAuth.setAttemptedUserName(sUserId);

				hsmInstanceKeys.clear();
				// The same key map is reused after clearing, now keyed by the model operator's
				// identifier.
				hsmInstanceKeys.putString("pyUserIdentifier", sOperatorId);
				hsmInstanceKeys.putString("pxObjClass", "Data-Admin-Operator-ID");

				ClipboardPage cpOperatorID = null;
				
				try
				{
					cpOperatorID = aAuth.getThread().getDatabase().open(hsmInstanceKeys, false);
				}
				catch (DatabaseException dbEx)
				{
					oLog.error("Problem reading external assignment operator instance", dbEx);
				}
				
				if (cpOperatorID == null)
				{
					aAuth.noteAuthenticationFailure("External Assignment login denied, invalid operator Id.");
					return null;
				}
				// Only the in-memory page changes, so the model operator's record now carries the
				// assignment user's identity; nothing here writes it back.
				cpOperatorID.putString("pyUserIdentifier", sUserId);
				cpOperatorID.putString("pyUserName", sUserName);

				// Store some information in the parameter page
				if (aAuth.mParameterPage == null)
				{
					// When the parameter page is created here, a marker key records that fact so
					// onAuthenticationSuccess can drop this page but keep one supplied by the
					// caller.
					aAuth.mParameterPage = new ParameterPage();
					aAuth.mParameterPage.putString(oTempParamPage,"true");
				}
				aAuth.mParameterPage.putString(
					oSignatureReference,
					sDigestedSignature);

				// The page stays on the thread until onAuthenticationSuccess reads it and removes
				// it.
				aAuth.getThread().putPage(oExtAssignReference, cpAssignExternal);

				return cpOperatorID;
			}
		}
		// Reached for any interface other than HTTP, whatever the timeout flag.
		aAuth.noteAuthenticationFailure(
			"External Assignments are not not supported in non-HTTP interfaces");
		return null;
	}

	/**
	 * Never Prompt for Authentication
	 */
	public void onPresentAuthentication(Authentication aAuth)
	{
		// do nothing...
	}

	/**
	 * Respond to authentication failure.
	 */
	public void onAuthenticationFailure(
		Authentication aAuth,
		IAuthenticationInterface aInterface,
		boolean aTimedOut)
	{
		// On http authentication failures, go to the deny page for external assignments.
		if (aInterface instanceof IAuthenticateHTTP)
		{
			// Queues the DenyExternal screen, and the requested pyActivity parameter is then
			// blanked.
			aAuth.getThread().appendActivity(
				0,
				"Rule-Obj-HTML",
				"Code-Security",
				"DenyExternal",
				null,
				new ParameterPage());
			// Clear the requested activity
			((HttpAPI) aInterface).setRequestParameter("pyActivity", "");
		}

	}

	/**
	 * Respond to authentication success.
	 */
	public void onAuthenticationSuccess(
		Authentication aAuth,
		IAuthenticationInterface aInterface,
		boolean aTimedOut)
	{

		// Mark the authentication as using an external assignment.
		aAuth.setIsExternalAssignment();

		// Retrieve and remove the temporarily stored assignment page and signature.
		ClipboardPage cpAssignExternal =
			aAuth.getThread().getPage(oExtAssignReference);
		// Both the page and the signature parameter are removed right after they are read, so a
		// second call would find neither.
		aAuth.getThread().removePage(oExtAssignReference);
		String sDigestedSignature =
			aAuth.mParameterPage.getString(oSignatureReference);
		aAuth.mParameterPage.remove(oSignatureReference);

		// The marker is present only if authenticateOperator created the parameter page. A page
		// supplied by the caller stays in place, with just the signature key removed.
		if (aAuth.mParameterPage.containsKey(oTempParamPage))
		{
			aAuth.mParameterPage = null;
		}

		ParameterPage pp = new ParameterPage();

		// ProcessAssignment receives the assignment page as its step page, pyWorkPage as workPage,
		// and the digested signature as InsHandle.
		pp.putString("workPage", "pyWorkPage");
		pp.putString("InsHandle", sDigestedSignature);

		// Call the ProcessAssignment activity
		aAuth.getThread().appendActivity(
			0,
			"Assign-External",
			"ProcessAssignment",
			cpAssignExternal,
			pp);
	}

}
