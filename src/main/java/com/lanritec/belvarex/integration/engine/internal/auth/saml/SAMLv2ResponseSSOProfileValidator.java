/*
 * Validates an incoming SAML 2.0 Response for the web SSO profile and throws a PRRuntimeException
 * at the first rule it breaks. validate checks the issuer and that at least one assertion exists,
 * and for a signed response it also checks the destination. It then walks every assertion: each is
 * looked up in the replay cache and has its issuer validated. An assertion that carries an
 * authentication statement also has its bearer subject confirmations and audience checked, and its
 * ID is then saved to the replay cache. Validation passes only if at least one assertion yielded a
 * valid bearer confirmation.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import com.lanritec.belvarex.integration.engine.internal.util.NativeSQLUtils;
import com.lanritec.belvarex.integration.engine.internal.util.PRSAMLv2Utils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;

/**
 * This is a validator class that takes care of validation for an incoming SAML
 * Response for SAML v2.0 SSO profile.
 * 
 */
public class SAMLv2ResponseSSOProfileValidator extends SAMLValidator
{
	private static final LogHelper oLog = new LogHelper( SAMLv2ResponseSSOProfileValidator.class );
	private static final String VERSION = ModuleVersion.register( "$Id: SAMLv2ResponseSSOProfileValidator.java 188277 2016-04-19 09:37:30Z JohnSample $" );
	/**
	 * Must equal the Response destination when the Response is signed, and every bearer Recipient,
	 * using exact case-sensitive String.equals.
	 */
	private String mAssertionConsumerURL;
	/**
	 * Audience URI that at least one AudienceRestriction of each accepted assertion must list.
	 */
	private String mSPIdentifier;
	private boolean mIsPostBinding;
	private Object mClientAddress;

	public SAMLv2ResponseSSOProfileValidator(String issuerIDP, String assertionConsumerURL, String spIdentifier, boolean isPostBinding, Object clientAddress)
	{
		// mIssuerIDP is declared in the superclass, not in this class.
		mIssuerIDP = issuerIDP;
		mAssertionConsumerURL = assertionConsumerURL;
		mSPIdentifier = spIdentifier;
		mIsPostBinding = isPostBinding;
		mClientAddress = clientAddress;
	}

	@Override
	public void validate(SAMLObject samlObject, ClipboardPage samlSSOConfigPage, PublicAPI tools)
	{
		try
		{
			Response response = null;
			// Any other SAMLObject type is rejected; this IllegalArgumentException is itself
			// caught below and rewrapped.
			if(samlObject instanceof Response){
				response = (Response)samlObject;
			}
			else{
				throw new IllegalArgumentException("Illegal argument specified for SAMLv2ResponseSSOProfileValidator");
			}

			if (oLog.isDebugEnabled())
			{
				oLog.debug("Starting SAML v2 Response SSO Profile validation " + response.getID());
			}
			
			validateIssuer(response.getIssuer());

			// Checked before the destination and the assertions, so an empty Response fails early
			// with a specific message.
			if (response.getAssertions() == null || response.getAssertions().isEmpty())
			{
				throw new PRRuntimeException("The Response must contain at least one Assertion");
			} 

			String destination = response.getDestination();

			if (oLog.isDebugEnabled())
			{
				oLog.debug("Destination found in Response " + destination);
			}

			// The destination is compared only for a signed Response; an unsigned one skips this
			// check, while the per-assertion Recipient check still applies.
			if (response.isSigned())
			{
				if ((destination == null) || (!destination.equals(mAssertionConsumerURL)))
				{
					throw new PRRuntimeException("The Response must contain a destination that matches the assertion consumer URL");
				}

			}

			// Now process the assertion(s)
			validateAssertions(response, tools);

			if (oLog.isDebugEnabled())
			{
				oLog.debug("SAML v2 Response SSO Profile validation is successful");
			}
		}
		catch (Exception e)
		{
			// Every failure, including the PRRuntimeExceptions thrown above, is rewrapped here, so
			// callers always get one PRRuntimeException whose message carries the inner message.
			throw new PRRuntimeException("Caught Exception while validating SAML2 Authentication response for SSO profile : " + e.getMessage(), e);
		}
	}

	private void validateAssertions(Response samlResponse, PublicAPI tools) throws WSSecurityException
	{
		// Set only by an assertion with an authentication statement, at least one bearer
		// confirmation and a matching audience. For example, two assertions where only the second
		// has an AuthnStatement still pass.
		boolean foundValidSubject = false;

		for (Assertion assertion : samlResponse.getAssertions())
		{
			oLog.debug("Validating the assertion with ID " + assertion.getID());
			// The replay lookup runs before any other check on the assertion, so an already stored
			// ID is rejected whatever the assertion contains.
			checkReplayAttack(assertion.getID(), tools);
			oLog.debug("Replay check passed for assertion with ID " + assertion.getID());
			if (assertion.getIssuer() == null)
			{
				throw new PRRuntimeException("Assertion Issuer must not be null");
			}

			validateIssuer(assertion.getIssuer());

			List<AuthnStatement> authnStatements = assertion.getAuthnStatements();

			// Assertions without authentication statements skip the subject and audience checks
			// but still reach the replay-cache save below.
			if (authnStatements != null && !authnStatements.isEmpty())
			{
				Subject subject = assertion.getSubject();

				if (validateAuthenticationSubject(subject, assertion.getID(), mIsPostBinding))
				{
					validateAudienceRestrictionCondition(assertion.getConditions());
					foundValidSubject = true;
				}

			}

			String assertionID = assertion.getID();
			// Reached only if every check above passed for this assertion, so each stored ID
			// belongs to an assertion that validated this far.
			persistAssertionIDForReplayCheck(assertionID, samlResponse, tools);

		}

		if (!foundValidSubject)
		{
			throw new PRRuntimeException("The Response did not contain any Authentication Statement that matched the Subject Confirmation criteria");
		}
		oLog.info("Subject validation passed ");
	}

	/**
	 * Persisting assertion id for replay check
	 */
	private void persistAssertionIDForReplayCheck(String assertionID, Response samlResponse, PublicAPI tools)
	{
		// A temporary clipboard page is built with the assertion ID as the cache key and the whole
		// Response, serialized and Base64-encoded, as its payload.
		ClipboardPage replayCachePage = tools.createPage("Data-Admin-ReplayCache", "replayPage");
		replayCachePage.putString("pyCacheName", assertionID);
		replayCachePage.putString("pxObjClass", "Data-Admin-ReplayCache");

		PRSAMLv2Utils samlUtils = new PRSAMLv2Utils(tools);
		replayCachePage.putString("pySAMLResponse", Base64Util.encode(samlUtils.getSAMLObjectASString(samlResponse)));

		try
		{
			tools.getDatabase().save(replayCachePage, false, false);
		}
		catch (DatabaseException e)
		{
			// Only the DatabaseException's message is passed on to the new exception.
			throw new PRRuntimeException("Unable to save assertion in database", e.getMessage());
		}
		finally
		{
			// Runs whether or not the save succeeded, so the temporary page does not stay on the
			// clipboard.
			replayCachePage.removeFromClipboard();
		}

	}

	/**
	 * This Check is to make sure that Assertion Replay attack is not done with
	 * same assertionID
	 * 
	 * @param id
	 * @param tools
	 */
	public void checkReplayAttack(String id, PublicAPI tools)
	{

		ClipboardPage replayCacheEntryPg = null;
		ParameterPage params = new ParameterPage();
		params.putString("pyCacheName", id);
		params.putString("pxObjClass", "Data-Admin-ReplayCache");
		try
		{
			// A non-null page means a cache record keyed by this ID already exists; a lookup
			// failure aborts validation instead of letting the assertion through.
			replayCacheEntryPg = tools.getDatabase().open(params, false);
		}
		catch (DatabaseException e)
		{
			oLog.error("Database error occured while accessing replay cache");
			throw new PRRuntimeException("Unable to check assertion id " + id + " against replay cache", e);
		}

		if (replayCacheEntryPg != null)
		{
			throw new PRRuntimeException("Assertion id " + id + " already present in store.Possible case of replay");
		}

	}

	private boolean validateAuthenticationSubject(Subject subject, String id, boolean isPostBinding) throws WSSecurityException
	{

		// A Subject with no confirmation list counts as unconfirmed rather than as an error, so
		// the assertion does not set foundValidSubject.
		if (subject.getSubjectConfirmations() == null)
		{
			return false;
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Validating authentication subject");
		}
		boolean foundBearer = false;
		for (SubjectConfirmation subjectConf : subject.getSubjectConfirmations())
		{
			// Only the bearer method is examined and other methods are ignored. Every bearer
			// confirmation must pass, because validateSubjectConfirmation throws on the first bad
			// one.
			if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(subjectConf.getMethod()))
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("Validating BEARER subject confirmation method");
				}
				validateSubjectConfirmation(subjectConf.getSubjectConfirmationData(), id);
				foundBearer = true;
			}
		}

		return foundBearer;
	}

	/**
	 * Validates the Subject Confirmation Data of a Subject Confirmation that
	 * uses the Bearer Confirmation Method
	 * 
	 * @param subjectConfirmationData
	 */
	private void validateSubjectConfirmation(SubjectConfirmationData subjectConfirmationData, String id) throws WSSecurityException
	{

		if (subjectConfirmationData == null)
		{
			throw new PRRuntimeException("Subject Confirmation Data of a Bearer Subject Confirmation is null");
		}

		// InResponseTo is optional; when it is present and non-empty, it must match a stored
		// authentication request context.
		if(null!=subjectConfirmationData.getInResponseTo() && !subjectConfirmationData.getInResponseTo().isEmpty())
		{
		ClipboardPage inResponseToPage = null;
		String authReqId = subjectConfirmationData.getInResponseTo();
		Map<String, String> authReqMap = new HashMap<String, String>();
		authReqMap.put("pyUniqueRequestAuthId", authReqId);
		Set<String> columnsList = new HashSet<String>();
		columnsList.add("pxObjClass");
		columnsList.add("pyUniqueRequestAuthId");
		
		oLog.debug("Look up for SAMLv2Constants.AUTH_REQ_ID_KEY ");

		try
		{
			inResponseToPage = NativeSQLUtils.getDataInstance("Data-Admin-Security-SSO-SAML-AuthRequestContext", authReqMap, columnsList);
			oLog.debug("Found 'Data-Admin-Security-SSO-SAML-AuthRequestContext' instance for the received artifact ID");
		}
		catch (DatabaseException dbe)
		{
			// A lookup error is only logged; inResponseToPage stays null, and the check below then
			// rejects the assertion.
			oLog.error("Caught exception while opening database instance for Auth request ", dbe);
		}
		if (inResponseToPage == null)
		{
			throw new PRRuntimeException("Request Id doesnt match Inresponse to field of SAML assertion,Possibility of a security breach.");
			
		}	
		
		if(inResponseToPage!= null){
			try{
				// The matched context is deleted so the same request ID cannot be answered twice;
				// a failed delete is only logged and does not fail validation.
				NativeSQLUtils.deleteDataInstances("Data-Admin-Security-SSO-SAML-AuthRequestContext", authReqMap);
			}catch(Exception ex)
			{
				oLog.info("Caught exception while trying to delete the response page" + ex);
			}
		}
	}
		String recipient = subjectConfirmationData.getRecipient();
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Recipient in Subject confirmation data : " + recipient);

		}
		
		// A null Recipient fails as well, since the bearer confirmation must name this consumer
		// URL exactly.
		if (recipient == null || (!recipient.equals(mAssertionConsumerURL)))
		{
			throw new PRRuntimeException("Recipient " + recipient + " does not match assertion consumer URL " + mAssertionConsumerURL);
		}

		
		if (oLog.isDebugEnabled() && subjectConfirmationData.getNotOnOrAfter() != null)
		{
			oLog.debug("Subject confirmation Data NotOnOrAfter value : " + subjectConfirmationData.getNotOnOrAfter().toString());

		}
		// The Assertion must contain a NotOnOrAfter value
				
		if (subjectConfirmationData.getNotOnOrAfter() == null)
		{
			throw new PRRuntimeException("Subject Conf Data does not contain NotOnOrAfter");
		}
				
		// Compared against the current clock with no skew allowance; for example, a NotOnOrAfter
		// one second in the past is rejected.
		if (subjectConfirmationData.getNotOnOrAfter().isBeforeNow()) 
		{
			throw new PRRuntimeException("Subject Confirmation Data has expired");
		}
		if (oLog.isDebugEnabled() && subjectConfirmationData.getNotBefore() != null)
		{

			oLog.debug("Subject confirmation Data NotBefore value : " + subjectConfirmationData.getNotBefore().toString());

		}
		// The Assertion must not contain a NotBefore value
		if (subjectConfirmationData.getNotBefore() != null) 
		{
			throw new PRRuntimeException("The Subject Conf Data must not contain a NotBefore timestamp");
		}

		

	}

	private void validateAudienceRestrictionCondition(Conditions conditions) throws WSSecurityException
	{
		// Missing Conditions fail the assertion outright, because no audience can then be matched.
		if(conditions==null)
		{
			throw new PRRuntimeException("Conditions are null");
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Validating audience restriction conditions");
		}

		List<AudienceRestriction> audienceRestrs = conditions.getAudienceRestrictions();

		if (!matchSaml2AudienceRestriction(mSPIdentifier, audienceRestrs))
		{
			throw new PRRuntimeException("Assertion does not contain unique subject provider identifier " + mSPIdentifier + " in the audience restriction conditions");
		}

	}

	/**
	 * Returns true at the first Audience whose URI equals appliesTo exactly. For example,
	 * audiences [urn:a, urn:sp] with appliesTo urn:sp return true, while a null or empty
	 * restriction list returns false.
	 */
	private boolean matchSaml2AudienceRestriction(String appliesTo, List<AudienceRestriction> audienceRestrictions)
	{
		boolean found = false;
		if (audienceRestrictions != null && !audienceRestrictions.isEmpty())
		{
			for (AudienceRestriction audienceRestriction : audienceRestrictions)
			{
				if (audienceRestriction.getAudiences() != null)
				{
					for (Audience audience : audienceRestriction.getAudiences())
					{
						if (appliesTo.equals(audience.getAudienceURI()))
						{
							if (oLog.isDebugEnabled())
							{
								oLog.debug("Found matching audience restriction.");
							}

							return true;
						}
					}
				}
			}
		}
		return found;
	}

}
