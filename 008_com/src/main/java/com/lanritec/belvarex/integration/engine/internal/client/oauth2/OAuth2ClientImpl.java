/*
 * Obtains, caches, refreshes, persists and revokes OAuth 2.0 access tokens for one authentication
 * profile and operator, and attaches them to outgoing HTTP requests. The profile constructors turn
 * the profile page into an AuthenticationSource, copy its settings into fields, resolve the
 * provider page and build the cache key that every lookup, lock and purge uses. A token request
 * goes to the shared cache, then the DB, then an expiry check, and then either a refresh or a
 * token endpoint call under a cluster lock on that key. New tokens are written to the DB (unless
 * the session is transient) and to the cache. Revocation, authorize-URL and state building reuse
 * the same fields, so a constructor that sets the operator must finish before any of them is
 * called.
 */
package com.lanritec.belvarex.integration.engine.internal.client.oauth2;

import com.nimbusds.openid.connect.sdk.Nonce;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.integration.engine.internal.connect.http.HTTPClientUtils;
import com.lanritec.belvarex.integration.engine.internal.services.http.ContentTypeHelper;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2Cache;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2CacheFactory;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2Constants;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2CryptoUtils;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2Utils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.connect.oauth2.OAuth2Client;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.services.oauth2.StateParam;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;
import com.lanritec.platform.integrationcore.config.OAuthConfiguration;
import com.lanritec.platform.modules.PRModulesProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * OAuth2 client API that allows users to get a valid access token. Authorization code and client credentials grant type are
 * supported.
 * <p>
 * <bold>Note</bold> Client API doesn't support the implicit grant authorization type. Access token is returned as fragment of
 * URL in response in this scenario, which is available only in user agent and not to the client application.
 * </p>
 * <p>
 * In order to obtain a new access tokens, developers need to perform below steps
 * </p>
 * <ol>
 * <li>configure authentication profile with all required information like Client ID, Client secret, grant type, token endpoint
 * URL etc.</li>
 * <li>create an OAuth2Client instance using the instance of the authentication profile created in Step 1.</li>
 * <li>invoke getAccessToken method on the OAuth2Client instance and get the access token to be used to access API's
 * resources.</li>
 * </ol>
 * <p>
 * Client application can reuse an access token till it expires or is revoked. In case refresh token is enabled and configured
 * in authentication profile, the client dynamically refreshes the access token. Otherwise, client application needs to request
 * for a new access token or obtain a new authorization code.
 * </p>
 * <bold>Usage example:</bold>
 * 
 * <pre>
 * try {
 * 	// Get a reference to the authentication profile for client credentials grant type
 * 	ClipboardPage authProfile = tools().findPage(&quot;MyAuthProfile&quot;,
 * 			&quot;Data-Admin-Security-Oauth2-AuthenticationProfile&quot;);
 * 	
 * 	// Create an OAuth2 client instance
 * 	OAuth2Client oAuth2Client = this.getOAuth2Client(authProfile);
 * 	
 * 	// Get a valid access token for the user
 * 	String accessToken = oAuth2Client.getAccessToken();
 * } catch (Exception ex) {
 * 	ex.printStackTrace();
 * 	...
 * }
 * </pre>
 * 
 */
@SuppressWarnings("deprecation")
public class OAuth2ClientImpl implements OAuth2Client {
	/**
	 * Registers the class revision with ModuleVersion when the class is loaded.
	 */
	private static final String VERSION =
			ModuleVersion.register("$Id: OAuth2ClientImpl.java 206972 2016-08-04 21:49:27Z SamRivers $");

	private static final LogHelper oLog = new LogHelper(OAuth2ClientImpl.class);
	/**
	 * With these two values, acquireLockOnCacheKey retries at most five times and sleeps 1000 ms
	 * before each retry, so a thread waits roughly five seconds at most before going on without
	 * the lock.
	 */
	private static final int MAX_WAIT_COUNTER = 5;
	private static final long SLEEP_PERIOD = 1000;

	OAuth2Utils mUtils;
	/**
	 * Cluster-wide cache shared by all client instances; it holds token records and the per-key
	 * locks, both addressed by mCacheKey.
	 */
	private OAuth2Cache mOAuth2Cache;
	String mOAuth2ProviderName;
	OAuth2AccessTokenPurgeUtils accessTokenPurgeUtils;
	OAuth2AccessTokenUtils accessTokenUtils;
	String mAuthProfileName;
	String mClientId;
	String mClientSecret;
	/**
	 * Parsed with valueOf from the profile's grant type string, so the stored value must match a
	 * constant name exactly or construction throws IllegalArgumentException.
	 */
	OAuth2Constants.GrantType mGrantType;
	String mTokenScope;
	String mOperatorId;
	boolean mUseRefreshToken;
	/**
	 * Stays null until setOperator runs; it combines client ID, grant type, scope, operator and
	 * tenant, and it selects the cache record and the lock.
	 */
	String mCacheKey = null;
	/**
	 * Fixed once from the utils in the base constructor and appended to every cache key this
	 * instance builds.
	 */
	final String mTenantId;
	/**
	 * Sent to the token endpoint as the code parameter whenever it is non-empty, whatever the
	 * grant type.
	 */
	String mAuthCode;
	String mRequestorID;
	String mUserName;
	String mPassword;
	String mRedirectURI;
	String assertion;
	/**
	 * When true, tokens from the endpoint are not persisted, an ID token is required in the
	 * response, a nonce is added to the authorize URL and the state key is kept on the requestor
	 * page.
	 */
	boolean isOpenIDConnect;

	// Accessors
	public String getRequestorID() {
		return mRequestorID;
	}

	public String getAuthCode() {
		return mAuthCode;
	}

	/**
	 * This is used for setting AuthCode to get the access token . The auth code returned by provider is obtained from user after the authorize access flow.
	 * Client API utility uses this auth code to get access token.
	 *
	 * @param aAuthCode
	 */
	public void setAuthCode(String aAuthCode) {
		mAuthCode = aAuthCode;
	}

	/**
	 * return redirect URL where the flow will be redirected to on the response of verifying token
	 *
	 * @param aRedirectURI
	 */
	public void setRedirectURI(String aRedirectURI) {
		mRedirectURI = aRedirectURI;
	}

	/**
	 * This is used for setting Openid connect flag. This will tell the code this is a open id flow
	 *
	 * @param aisOpenIDConnect
	 */
	public void setOpenIDConnect(boolean aisOpenIDConnect){
		isOpenIDConnect= aisOpenIDConnect;
	}

	public boolean isOpenIDConnect() {
		return isOpenIDConnect;
	}

	/**
	 * When true, lookups never read the DB and new tokens go only to the cache.
	 */
	boolean mTransientSession = false;
	ClipboardPage mOAuth2Context = null;
	ClipboardPage mOAuth2Provider = null;
	AuthenticationSource mAuthSource = null;
	/**
	 * Set only when the source is an AuthenticationProfileSource; provider resolution, ROPC
	 * credentials, JWT bearer assertions and SSO wrapping all read from it.
	 */
	AuthenticationProfileSource authProfileSource = null;

	/**
	 * get the internal OAuth2Utils instance
	 *
	 * @return OAuth2Utils instance
	 */
	public OAuth2Utils getOAuth2Utils() {
		return mUtils;
	}

	/**
	 * Sets only the shared collaborators; profile fields and the cache key stay unset, so the
	 * profile constructors call this first and fill the rest.
	 */
	public OAuth2ClientImpl(OAuth2Utils aUtils) {

		mUtils = aUtils;
		mOAuth2Cache = OAuth2CacheFactory.getOAuthCache();
		mTenantId = mUtils.getTenantID();
		accessTokenPurgeUtils = new OAuth2AccessTokenPurgeUtils(aUtils);
		if (null == accessTokenUtils) {
			// Built without client details here; the profile constructors replace it with one
			// bound to client ID, grant type, scope and operator.
			accessTokenUtils = new OAuth2AccessTokenUtils(aUtils);
		}
		// The requestor ID only labels the lock debug messages.
		mRequestorID = mUtils.mTools.getRequestor().getId();
	}

	/**
	 * create OAuth2Client instance.
	 *
	 * @param aAuthProfilePage
	 *            Authentication profile page
	 * @param aOperatorId
	 *            operator requesting the access token (used to cache the access tokens)
	 */
	public OAuth2ClientImpl(OAuth2Utils aUtils, ClipboardPage aAuthProfilePage, String aOperatorId) {

		// Profile details are copied before setOperator because the cache key is built from
		// mClientId, mGrantType and mTokenScope.
		this(aUtils);
		mAuthSource = initializeAuthenticationSource(aAuthProfilePage, aUtils);
		setOAuthProfileDetails();

		// Only a profile source gets a provider page and client-bound token utils; any other
		// source is treated as OpenID Connect, and a blank operator leaves mCacheKey null.
		if(mAuthSource instanceof AuthenticationProfileSource) {
			authProfileSource = (AuthenticationProfileSource) mAuthSource;
			setOAuthProviderDetails();
			setOperator(aOperatorId);
			
			accessTokenPurgeUtils = new OAuth2AccessTokenPurgeUtils(aUtils);
			accessTokenUtils = new OAuth2AccessTokenUtils(aUtils, mClientId, mGrantType, mTokenScope, aOperatorId);
		} else {
			if(StringUtils.isNotBlank(aOperatorId)) {
				setOperator(aOperatorId);
			}
			setOpenIDConnect(true);
		}
	}

	public AuthenticationSource getAuthSource() {
		return mAuthSource;
	}

	public OAuth2ClientImpl(OAuth2Utils aUtils, ClipboardPage aAuthProfilePage, ClipboardPage oauthProviderPage, String aOperatorId) {

		this(aUtils);

		// Marking the profile transient before transformation makes setOAuthProfileDetails read
		// true, so tokens from this client stay out of the DB.
		ClipboardProperty transientProp = aAuthProfilePage.getProperty("pzTransientSession");
		transientProp.setValue(true);

		mAuthSource = initializeAuthenticationSource(aAuthProfilePage, aUtils);

		if(mAuthSource instanceof AuthenticationProfileSource) {
			authProfileSource = (AuthenticationProfileSource) mAuthSource;
			// The provider page is handed in directly, so setOAuthProviderDetails can find it as
			// the transient provider instead of looking it up.
			authProfileSource.setOAuthProviderPage(oauthProviderPage);
		}

		setOAuthProfileDetails();
		setOAuthProviderDetails();
		setOperator(aOperatorId);

		accessTokenPurgeUtils = new OAuth2AccessTokenPurgeUtils(aUtils);
		// Rebuilt after setOperator so the token utils share the same client ID, grant type, scope
		// and operator as the cache key.
		accessTokenUtils = new OAuth2AccessTokenUtils(aUtils, mClientId, mGrantType, mTokenScope, aOperatorId);
	}

	private AuthenticationSource initializeAuthenticationSource(ClipboardPage aAuthProfilePage, OAuth2Utils aUtils) {

		return AuthenticationTransformer.transform(aAuthProfilePage, aUtils);
	}

	/**
	 * Must run after setOAuthProfileDetails; it recomputes the cache key from the current client
	 * fields and the new operator.
	 */
	void setOperator(String aOperatorId) {

		mOperatorId = aOperatorId;
		mCacheKey = generateCacheKey(mOperatorId);
	}

	/**
	 * Takes a snapshot of the source's settings; later changes to the source are not seen by the
	 * fields until this runs again.
	 */
	void setOAuthProfileDetails() {

		AuthenticationSource source_ = mAuthSource;
		mAuthProfileName = source_.getName();
		mTransientSession = source_.getTransientSession();
		mClientId = source_.getClientID();
		mClientSecret = source_.getClientSecret();
		mGrantType = OAuth2Constants.GrantType.valueOf(source_.getGrantType());
		mTokenScope = source_.getTokenScope();
		mUseRefreshToken = source_.isUseRefreshToken();
		mRedirectURI = source_.getRedirectURI();
		mOAuth2ProviderName = source_.getOauthProviderName();
	}

	boolean isAuthorizationCode() {

		return OAuth2Constants.GrantType.AuthorizationCode == mGrantType;
	}

	boolean isClientCredentials() {

		return OAuth2Constants.GrantType.ClientCredentials == mGrantType;
	}

	boolean isResourceOwnerPasswordCredentials() {

		return OAuth2Constants.GrantType.PasswordCredentials == mGrantType;
	}
	
	/**
	 * propName is the name of a clipboard property, not the credential itself; its string value is
	 * read and decrypted. A blank name or a missing property throws, and credential is used only
	 * as the label in messages.
	 */
	private String getROPCCredential(String propName, String credential) {
		String propValue = null;
		if(StringUtils.isBlank(propName)) {
			oLog.error(credential + " is not provided for ROPC grant type");
			throw new PRRuntimeException(credential + " is required for ROPC grant type");
		} else {
			ClipboardProperty userProp = mUtils.mTools.getProperty(propName);
			if(userProp == null) {
				throw new PRRuntimeException("Invalid property (" + propName + ") is specified for " + credential
						+ " property");
			} else {
				propValue = userProp.getStringValue();
				propValue = mUtils.mTools.getPRCrypto().decrypt(propValue);
			}
		}
		return propValue;
	}

	/**
	 * Resolves the provider page in order: the transient provider (only for transient sessions),
	 * then the pyOAuth2ProviderInfo page embedded in the auth context, then a DB lookup by name.
	 * If all three fail it throws; a null or empty provider name skips resolution entirely.
	 */
	void setOAuthProviderDetails() {
		String provName = mOAuth2ProviderName;
		if(provName != null && !(provName.equals(""))) {
			ClipboardPage provider = null;
			
			if(mTransientSession) {
				ClipboardProperty providerProp = authProfileSource.getTransientProvider();
				if(null != providerProp) {
					provider = providerProp.getPageValue();
				}
			}
			
			if(null == provider) {
				ClipboardProperty providerInfoProp = authProfileSource.getAuthContext().getIfPresent("pyOAuth2ProviderInfo");
				if(null != providerInfoProp) {
					oLog.debug("fetching oAuth provider details from embedded provider info page");
					provider = providerInfoProp.getPageValue();
				}

				if(null == provider) {
					if(oLog.isDebugEnabled()) {
						oLog.debug("fetching oAuth provider details db using provider name" + provName);
					}
					provider = mUtils.lookupOAuthProvider(provName);
				}
			}
			
			if(null == provider) {
				oLog.error("OAuth2 provider instance not found.");
				throw new PRRuntimeException("OAuth 2.0 provider instance not found.");
			}
			
			// The resolved page goes into the source, which supplies the endpoints, trust store
			// and other provider settings used by later calls.
			mAuthSource.setAuthProvider(provider);
		}
	}

	/**
	 * If a valid OAuth2 access token is not available, this method will connect to OAuth2 token endpoint URL. If access token
	 * is available the it's returned. If access token is present but expired then fresh token is obtained using refresh
	 * token. <strong>Note</strong> for authorization code grant type this method will fail if the user associated with the
	 * client application hasn't already authorized with the provider i.e. a valid token isn't available.
	 *
	 * @return OAuth2 access token
	 */
	@Override
	public String getAccessToken() {

		// Stays null for authorization code grants with no stored token, because
		// checkTokenExpiryAndRenew returns null there instead of calling the endpoint.
		String accessToken = null;
		ClipboardPage tokenPage = getAccessTokenPage();
		if (tokenPage != null) {
			accessToken = mUtils.decryptAccessToken(tokenPage);
			oLog.debug("Returning the access token for the given inputs");
		}
		return accessToken;
	}

	void logLookup() {

		if (oLog.isDebugEnabled()) {
			// The builder comes from a pool and must be released in finally even if a getter
			// throws.
			StringBuilder debugBuilder = StringBuilderFactory.acquire(1024);
			try {
				debugBuilder.append("Getting the access token for :\n");
				debugBuilder.append(" Client ID = ").append(mClientId).append('\n');
				debugBuilder.append(" Grant type = ").append(mGrantType.getNormalizedName()).append('\n');
				debugBuilder.append(" Scope = ").append(mTokenScope).append('\n');
				debugBuilder.append(" Tenant name = ").append(mTenantId).append('\n');
				oLog.debug(debugBuilder.toString());
			} finally {
				if (debugBuilder != null) {
					StringBuilderFactory.release(debugBuilder);
				}
			}
		}
	}

	/**
	 * Any failure, a PRRuntimeException included, is wrapped in one generic message; the original
	 * exception is kept as the cause.
	 */
	ClipboardPage getAccessTokenPage() {

		ClipboardPage tokenPageAfterCheck = null;
		try {
			logLookup();

			// Lookup access token for the given client ID, grant type and scope
			ClipboardPage tokenPage = lookupAccessToken(true);

			// Check the token expiry and refresh if necessary
			tokenPageAfterCheck = checkTokenExpiryAndRenew(tokenPage);
			return tokenPageAfterCheck;
		} catch (Exception exp) {
			throw new PRRuntimeException(
					"Unable to obtain access token for client details in authentication profile configured for connector. "
							+ "Please check the logs for more details.", exp);
		}
	}

	/**
	 * An expired token is refreshed when refresh is on and the grant is not client credentials,
	 * else purged. A missing token returns null for authorization code, since only a new user code
	 * can produce one. Otherwise a new token is fetched under the cluster lock. For example, when
	 * two nodes race, the one holding the lock calls the endpoint and caches the token; the
	 * waiting node sees that token in the cache, stops waiting, and returns it without its own
	 * endpoint call.
	 */
	ClipboardPage checkTokenExpiryAndRenew(ClipboardPage tokenPage) throws Exception {

		if ((null != tokenPage) && hasTokenExpired(tokenPage)) {
			if (mUseRefreshToken && !isClientCredentials()) {
				// refreshAccessToken returns null when no refresh token is stored, and the null
				// check below then fetches a new token.
				tokenPage = refreshAccessToken(tokenPage, null);
			} else {
				purgeAccessTokenForRenew(tokenPage);
				tokenPage = null;
			}
		}

		if (null == tokenPage) {
			if (isAuthorizationCode()) {
				return tokenPage;
			}
			try {

				// May return false after the wait limit or on interruption; the branch below then
				// still looks in the cache before calling the endpoint.
				boolean isLockAcquired = acquireLockOnCacheKey();

				if (isLockAcquired) {
					oLog.debug("Lock acquired on key %s for %s", mCacheKey, mRequestorID);
					// Checked again after locking because another holder may have cached a token
					// between the first lookup and the lock.
					tokenPage = getTokenFromCache();
					if (null == tokenPage) {
						tokenPage = getAccessTokenFromEndpoint();
					} else {
						oLog.debug("Token already generated by someone, not invoking AccessToken endpoint. key %s for %s", mCacheKey, mRequestorID);
					}
				} else {
					tokenPage = getTokenFromCache();
					if (null == tokenPage) {
						oLog.debug("Failed to acquire lock gracefully and still the token is null in cache. Renew the token forcefully. key %s for %s", mCacheKey, mRequestorID);
						// After the wait limit the endpoint is called without the lock, so a
						// blocked holder cannot stop this thread from getting a token.
						tokenPage = getAccessTokenFromEndpoint();
					} else {
						oLog.debug("Failed to acquire lock gracefully, but token is already available in cache, not invoking AccessToken endpoint, key %s for %s", mCacheKey, mRequestorID);
					}
				}

			} catch (Exception ex) {
				throw ex;
			} finally {
				// Unlock runs in every case, including when the lock was never acquired.
				releaseLockOnCacheKey();
			}
		}
		return tokenPage;
	}

	/**
	 * Protected so a subclass can supply the cached record; the lock wait loop calls this on every
	 * pass.
	 */
	protected ClipboardPage getTokenFromCache() {

		return mOAuth2Cache.getAccessTokenRecord(mCacheKey);
	}
	
	private void releaseLockOnCacheKey() {
		mOAuth2Cache.unlock(mCacheKey);
		oLog.debug("Released lock on key %s for %s", mCacheKey, mRequestorID);
	}
	
	/**
	 * Tries the lock once, then loops while no cached token exists, the lock is not held and fewer
	 * than MAX_WAIT_COUNTER retries have run. With counter values 0 to 4 that is five sleeps and
	 * five more tries; a token appearing in the cache ends the wait early. Interruption ends the
	 * wait and reports no lock.
	 */
	private boolean acquireLockOnCacheKey() {
		
		oLog.debug("Attempting to acquire lock from cluster cache on key %s for %s ", mCacheKey, mRequestorID);
		boolean isLockAcquired = mOAuth2Cache.lock(mCacheKey);

		int waitCounter = 0;
		try {
			while (shouldThisThreadWait(isLockAcquired, waitCounter)) {
				if(oLog.isDebugEnabled()) {
					oLog.debug("Failed to acquire lock from cluster cache on key %s for %s", mCacheKey, mRequestorID);
					oLog.debug("Pausing for "+ SLEEP_PERIOD +" ms and current waiting counter: %d , requestor %s", waitCounter, mRequestorID);
				}
				Thread.sleep(SLEEP_PERIOD);
				isLockAcquired = mOAuth2Cache.lock(mCacheKey);
				waitCounter++;
			}
		} catch (InterruptedException ex) {
			oLog.debug("Thrown InterruptedException while pausig for lock on key %s for %s", mCacheKey, mRequestorID);
			isLockAcquired = false;
		}
		
		oLog.debug("Final status of lock on key %s for %s is %b", mCacheKey, mRequestorID, isLockAcquired);
		return isLockAcquired;
	}
	
	/**
	 * Reads the cache on every check so waiting stops as soon as another thread has stored a token
	 * under the key.
	 */
	private boolean shouldThisThreadWait(boolean isLockAcquired, int waitCounter) {
		
		return null == getTokenFromCache() && !(isLockAcquired) && (waitCounter < MAX_WAIT_COUNTER);
	}

	/**
	 * This API can be used to purge all access tokens associated with this client from the cache as well as DB. It does not
	 * matter whether the token was invalid or valid.
	 *
	 * @return number of purged access tokens
	 */
	public int purgeAllAccessTokens() throws Exception {

		// A null operator makes retrieveAccessTokensFromDB return the records for all operators of
		// this client; only purges that report true are counted.
		int nPurged = 0;
		ClipboardProperty resultProp = accessTokenUtils.retrieveAccessTokensFromDB(null);
		Iterator<ClipboardProperty> instanceItr = resultProp.iterator();
		while (instanceItr.hasNext()) {
			ClipboardProperty prop = instanceItr.next();
			ClipboardPage token = prop.getPageValue();
			if (purgeAccessToken(token)) {
				nPurged++;
			}
		}
		return nPurged;
	}

	/**
	 * The cache is read first and the DB only for non-transient sessions. Purge, revoke and
	 * presence checks pass false so they do not put a record back into the cache.
	 */
	ClipboardPage lookupAccessToken(boolean aAddToCache) throws Exception {

		ClipboardPage tokenPage = mOAuth2Cache.getAccessTokenRecord(mCacheKey);

		if ((null == tokenPage) && !mTransientSession) {

			tokenPage = getAccessTokenFromDB();
			if (null != tokenPage) {

				if (aAddToCache) {
					mOAuth2Cache.putAccessTokenRecord(mCacheKey, tokenPage);
				}
			}
		}
		return tokenPage;
	}

	/**
	 * Returns the first record whose pyScope equals mTokenScope exactly, case included, and that
	 * is not flagged as a provider record; with no match it returns null.
	 */
	ClipboardPage getAccessTokenFromDB() throws Exception {

		ClipboardPage tokenPage = null;
		ClipboardProperty resultProp = accessTokenUtils.retrieveAccessTokensFromDB(mOperatorId);
		Iterator<ClipboardProperty> instanceItr = resultProp.iterator();
		while (instanceItr.hasNext()) {
			ClipboardProperty prop = instanceItr.next();
			ClipboardPage tokenInstance = prop.getPageValue();
			String isProvider = tokenInstance.getString("pyIsProvider");
			String tokenScope = tokenInstance.getString("pyScope");
			if (tokenScope.equals(mTokenScope) && !("true".equalsIgnoreCase(isProvider))) {
				tokenPage = tokenInstance;
				break;
			}
		}
		return tokenPage;
	}

	/**
	 * This API can be used to purge the access token associated with the client from the cache as well as DB.
	 *
	 */
	public void purgeAccessToken() throws Exception {

		// Passes false so a record found only in the DB is not cached just before it is purged.
		ClipboardPage tokenPage = lookupAccessToken(false);
		if (tokenPage != null) {
			purgeAccessToken(tokenPage);
		}
	}

	boolean purgeAccessToken(ClipboardPage aTokenPage) throws Exception {

		// The key is derived from the page's own operator, so a record stored for another operator
		// is removed under its own key.
		String cacheKey = getCacheKey(aTokenPage);
		return accessTokenPurgeUtils.purgeAccessToken(aTokenPage, cacheKey, mOAuth2Cache);
	}

	/**
	 * persist the access token into Pega DB and cache
	 *
	 * @param aTokenPage
	 *            access token page as OAuth2Access class
	 * @throws DatabaseException
	 */
	public void persistAccessToken(ClipboardPage aTokenPage) throws DatabaseException {
		
		String cacheKey = getCacheKey(aTokenPage);
		oLog.debug("Persisting the access token for Cache Key = %s, transient = %s", cacheKey, mTransientSession);

		if (!mTransientSession) {
			mUtils.storeTokenInDB(aTokenPage);
			oLog.debug("Persisting the access token into DB is successful");
		}
		mOAuth2Cache.putAccessTokenRecord(cacheKey, aTokenPage);
	}

	/**
	 * Refreshes the OAuth2 access token using the refresh token of the given access token page. Returns null if refresh
	 * tokens are not enabled or not available. If the option CollateRefreshTokenEndpointData is set, the request data is
	 * stored on the given page and that page is returned without invoking the token endpoint.
	 *
	 * @param aTokenPage
	 *            access token page
	 * @param options
	 *            additional options
	 * @return access token page
	 */
	public ClipboardPage refreshAccessToken(ClipboardPage aTokenPage, Map<String, String> options) throws Exception {
		String requestData = null;
		boolean useAuthentication = true;
		// Exchanged for a string in finally so the pooled builder is returned even when a step
		// throws; requestData is built only there.
		StringBuilder sbReq = StringBuilderFactory.acquire(1024);
		try {
			ClipboardProperty refreshToken = aTokenPage.getIfPresent("pzRefreshToken");
			if (this.hasTokenExpired(aTokenPage)) {
				purgeAccessToken(aTokenPage);
			}

			if (!(mUseRefreshToken) || (null == refreshToken) || IntegrationUtils.isBlank(refreshToken.getStringValue())) {
				oLog.debug("refreshAccessToken: Refresh token is not %s", ((mUseRefreshToken) ? "available" : "enabled"));
				return null;
			}

			// Returns true when credentials must go as a Basic header instead of in the body; that
			// flag is passed on to the endpoint call.
			useAuthentication = appendClientCredentials(sbReq);
			sbReq.append("grant_type").append('=').append("refresh_token");
			String decryptedRefreshToken = mUtils.decryptRefreshToken(aTokenPage);
			sbReq.append('&').append("refresh_token").append('=').append(IntegrationUtils.urlEncode(decryptedRefreshToken));

			if (IntegrationUtils.hasValue(mTokenScope)) {
				sbReq.append('&').append("scope").append('=').append(IntegrationUtils.urlEncode(mTokenScope));
			}

			ClipboardProperty refreshTokenParams = mAuthSource.getRefreshTokenParameters();
			mUtils.appendQueryParameters(sbReq, refreshTokenParams);

		} finally {
			if (sbReq != null) {
				requestData = StringBuilderFactory.exchangeForString(sbReq);
			}
		}

		// With CollateRefreshTokenEndpointData set to True in any case, the request body is stored
		// on the page and the endpoint is skipped.
		if (determineAction(options, aTokenPage, requestData)) {
			return aTokenPage;
		}

		return getTokensFromEndpoint(requestData, useAuthentication);
	}

	/**
	 * Only a non-null options map holding CollateRefreshTokenEndpointData equal to True, ignoring
	 * case, returns true and writes pyRefreshTokenEndpointRequestData onto the token page.
	 */
	private boolean determineAction(Map<String, String> options, ClipboardPage aTokenPage, String requestData) {

		boolean status = false;
		if (options != null && "True".equalsIgnoreCase(options.get("CollateRefreshTokenEndpointData"))) {
			aTokenPage.putString("pyRefreshTokenEndpointRequestData", requestData);
			status = true;
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * Returns the access token page
	 *
	 * @return access token page
	 * @throws Exception
	 */
	public ClipboardPage getTokensFromEndpoint() throws Exception {
		String requestData = null;
		Boolean useAuthentication = true;
		StringBuilder strBuilder = StringBuilderFactory.acquire(1024);
		try {
			useAuthentication = buildRequestForTokenEndpoint(strBuilder);
		} finally {
			if (strBuilder != null) {
				requestData = StringBuilderFactory.exchangeForString(strBuilder);
			}
		}
		return getTokensFromEndpoint(requestData, useAuthentication);
	}

	/**
	 * Body order is client credentials, grant type, scope (left out for authorization code), code
	 * and redirect_uri when set, then ROPC or JWT bearer fields, then configured extra parameters.
	 * For client credentials with a Basic header and scope read, it gives
	 * grant_type=client_credentials&scope=read; the returned flag says whether the Basic header is
	 * needed.
	 */
	private Boolean buildRequestForTokenEndpoint(StringBuilder strBuilder) {
		Boolean useAuthentication = appendClientCredentials(strBuilder);

		strBuilder.append("grant_type").append('=');
		strBuilder.append(IntegrationUtils.urlEncode(mGrantType.getNormalizedName()));

		if (IntegrationUtils.hasValue(mTokenScope) && !this.isAuthorizationCode()) {
			strBuilder.append('&').append("scope").append('=');
			strBuilder.append(IntegrationUtils.urlEncode(mTokenScope));
		}

		if(IntegrationUtils.hasValue(mAuthCode)) {
			strBuilder.append("&").append("code").append("=");
			strBuilder.append(IntegrationUtils.urlEncode(mAuthCode));
		}

		if(IntegrationUtils.hasValue(mRedirectURI)){
			strBuilder.append("&").append("redirect_uri").append("=");
			strBuilder.append(IntegrationUtils.urlEncode(mRedirectURI));
		}

		// The profile holds property names for the user name and password; getROPCCredential reads
		// and decrypts their values, and an empty result throws before anything is sent.
		if (isResourceOwnerPasswordCredentials()) {
			String userName = authProfileSource.getUserName();
			String password = authProfileSource.getPassword();
			mUserName = getROPCCredential(userName, "pyUserName");
			if(!IntegrationUtils.hasValue(mUserName)) {
				oLog.error("UserName is not provided for ROPC grant type. you need to populate username for this named page property "+ userName);
				throw new PRRuntimeException("UserName is not provided for ROPC grant type. you need to populate username for this named page property "+ userName);
			}
			strBuilder.append("&").append("username").append("=");
			strBuilder.append(IntegrationUtils.urlEncode(mUserName));
			mPassword = getROPCCredential(password, "pyPassword");
			if(!IntegrationUtils.hasValue(mPassword)) {
				oLog.error("Password is not provided for ROPC grant type. you need to populate password for this named page property "+ password);
				throw new PRRuntimeException("Password is not provided for ROPC grant type. you need to populate password for this named page property "+ password);
			}
			strBuilder.append("&").append("password").append("=");
			strBuilder.append(IntegrationUtils.urlEncode(mPassword));
		} else if (OAuth2Constants.GrantType.JwtBearer == mGrantType) {
			// For the JWT bearer grant the assertion is added by AuthenticationProfileUtil, which
			// receives this client's cache, operator, tenant, grant, client and scope values.
			AuthenticationProfileUtil profileUtil = new AuthenticationProfileUtil(authProfileSource, mUtils, mOAuth2Cache, mOperatorId, mTenantId, mGrantType, mClientId, mTokenScope);
			profileUtil.appendAccessTokenAssertion(strBuilder);
		}

		ClipboardProperty accessTokenParams = mAuthSource.getAccessTokenParameters();
		// Configured access token parameters are appended last, after all standard fields.
		mUtils.appendQueryParameters(strBuilder, accessTokenParams);
		return useAuthentication;
	}

    /**
     * make HTTPPost call to token endpoint and return created page for the access token.

     * @return access token page
     * @throws Exception
     */
	@Override
	public ClipboardPage getAccessTokenFromEndpoint() throws Exception {
		// The builder is turned into a string in finally so it returns to its pool even when
		// building fails, for example on missing ROPC credentials.
		String requestData = null;
		Boolean useAuthentication = true;
		StringBuilder strBuilder = StringBuilderFactory.acquire(1024);
		try {
			useAuthentication= buildRequestForTokenEndpoint(strBuilder);
		} finally {
			if (strBuilder != null) {
				requestData = StringBuilderFactory.exchangeForString(strBuilder);
			}
		}		
		return getTokensFromEndpoint(requestData, useAuthentication);
	}

	/**
	 * Three cases: scheme pyPrivateKey appends a JWT client assertion and returns false; PostBody
	 * appends client_id and client_secret and returns false; anything else returns true so the
	 * endpoint call adds a Basic header. Each appended pair ends with '&' so grant_type can follow
	 * directly.
	 */
	boolean appendClientCredentials(StringBuilder strBuilder) {

		boolean useAuthentication = false;
		if( mAuthSource.getClientAuthenticationScheme().equals("pyPrivateKey")){
			appendClientCredentialsForJWT(mAuthSource, mUtils, strBuilder);
		} else {
			useAuthentication = !"PostBody".equals(mAuthSource.getSendClientCredentialsAs());
			if (!(useAuthentication)) {
				strBuilder.append("client_id").append('=');
				strBuilder.append(IntegrationUtils.urlEncode(mClientId)).append('&');
				strBuilder.append("client_secret").append('=');
				strBuilder.append(IntegrationUtils.urlEncode(mClientSecret)).append('&');
			}
		}
		return useAuthentication;
	}

	/**
	 * get the access token page
	 *
	 * @param requestData
	 * @param useAuthentication
	 * @return access token page
	 * @throws Exception
	 */
	public ClipboardPage getTokensFromEndpoint(String requestData, boolean useAuthentication) throws Exception {

		ClipboardPage tokenPage = null;
		String idToken = null;

		oLog.debug("Invoking access token endpoint:\n URL = %s", mAuthSource.getTokenEndpoint());

		Map<String, String> tokenResponse = invokeTokenEndpoint(mAuthSource.getTokenEndpoint(), requestData,
				useAuthentication);

		// Some providers omit refresh_token on refresh; without this step the new page would lose
		// its refresh token and the next renewal could not refresh.
		if (!tokenResponse.containsKey("refresh_token") && requestData.contains("grant_type=refresh_token")) {
			Map<String, String> reqMap = getHashMapFromRequestData(requestData, "&");
			// The value was URL-encoded into the body, so it is decoded before being encrypted
			// again on the new page.
			tokenResponse.put("refresh_token", URLDecoder.decode(reqMap.get("refresh_token")));
		}
		String accessToken = tokenResponse.get("access_token");
		if (IntegrationUtils.hasValue(accessToken)) {

			tokenPage = createAccessTokenPage(tokenResponse);
			if (isOpenIDConnect()) {
				idToken = tokenResponse.get("id_token");
				if (IntegrationUtils.hasValue(idToken)) {
					tokenPage.putString("idToken", idToken);
					return tokenPage;
				}
				throw new PRRuntimeException("ID token expected but not found");
			}
			else {
				persistAccessToken(tokenPage);
				return tokenPage;
			}
		} else {

			String errorMessage = "Access token endpoint invocation failed : " + tokenResponse.toString();
			throw new PRRuntimeException(errorMessage);
		}
	}

	/**
	 * Splits on the delimiter, then on the first '=' only, so values keep any later '='. A pair
	 * with no '=' maps to an empty string and a repeated key keeps its last value, so a=1&b=x=y&c
	 * gives a=1, b=x=y and c empty.
	 */
	private Map<String, String> getHashMapFromRequestData(String request, String delimiter) {
		String[] reqDataTokens = request.split(delimiter);
		String[] reqTokens = new String[2];
		Map<String, String> reqMap = new HashMap<>();
		for (int i = 0; i < reqDataTokens.length; i++) {
			reqTokens = reqDataTokens[i].split("=", 2);
			reqMap.put(reqTokens[0], reqTokens.length > 1 ? reqTokens[1] : "");
		}
		return reqMap;
	}

	/**
	 * HTTP call to the token endpoint to get access token and other details like expiry and user id. It sets Content-Type
	 * header to 'application/x-www-form-urlencoded' and does a HTTP POST.
	 *
	 * @param tokenURL
	 * @param requestData
	 * @param useAuthentication
	 * @return map containing response data
	 * @throws Exception
	 */
	Map<String, String> invokeTokenEndpoint(String tokenURL, String requestData, boolean useAuthentication)
			throws Exception {

		HttpClient client = initializeRESTClient(tokenURL);

		HttpRequest request = new HttpRequest(HttpRequest.Method.POST, tokenURL);
		request.setBody(requestData, "application/x-www-form-urlencoded");
		if (useAuthentication) {
			BasicAuthConfiguration basicAuthConfig = new BasicAuthConfiguration(mClientId, mClientSecret);
			basicAuthConfig.setPreemptive(true);
			request.addAuthConfiguration(basicAuthConfig);
		}

		HttpResponse response = client.invokeHttpClient(request);
		// The request URL is passed on so the parser can choose JSON or text parsing from the URL
		// path as well as the content type.
		return parseTokenEndpointResponse(request.getRequestURL(), response);
	}

	/**
	 * Initialize HTTP client with configuration information like timeout values, hostname verifier and SSL socket factory.
	 *
	 * @param tokenURL
	 *            token endpoint URL
	 * @return HTTP client instance
	 */
	public HttpClient initializeRESTClient(String tokenURL) throws Exception {

		HttpClient client = PRModulesProvider.get().getIntegrationCore().getHttpClientFactory().getClient();

		final int timeoutMillis = 90000;
		client.setConnectionTimeout(timeoutMillis);
		client.setConnectionReqTimeout(timeoutMillis);
		client.setSocketTimeout(timeoutMillis);

		if (tokenURL.toLowerCase().startsWith("https")) {
			String trustAll = PREngineProvider.getExec().getSystemSettings().getDynamic(
					"Pega-IntegrationEngine", "https/allowAllHostnames");
			if (IntegrationUtils.hasValue(trustAll) && Boolean.parseBoolean(trustAll)) {
				client.setTrustAllHosts(true);
			}

			// Set the SSL socket factory
			SSLSocketFactory javaTls = mUtils.getSecureSocketFactory(mAuthSource.getTrustStore(),
					mAuthSource.getKeystore(), mAuthSource.getTlsVersion());
			client.applySSLSocketFactory(javaTls);
		}

		return client;
	}

	/**
	 * Logs only status and size, never the body, so token values stay out of this message.
	 */
	void logHttpResponse(String aMsg, HttpResponse aResponse) {

		if (oLog.isDebugEnabled()) {
			StringBuilder sb = StringBuilderFactory.acquire(1024);
			try {
				sb.append(aMsg).append(":\n");
				sb.append("\tStatus code = ").append(aResponse.getStatusCode()).append('\n');
				sb.append("\tStatus text = ").append(aResponse.getStatusText()).append('\n');
				sb.append("\tContent type = ").append(aResponse.getContentType()).append('\n');
				sb.append("\tContent size = ").append(aResponse.getSize()).append('\n');
				oLog.debug(sb.toString());
			} finally {
				if (sb != null) {
					StringBuilderFactory.release(sb);
				}
			}
		}
	}

	/**
	 * returns the response of the token endpoint that contains the access token, user id and access token expiry information.
	 *
	 * @param aReqUrl
	 *            request URL
	 * @param aResponse
	 *            HTTPResponse instance
	 * @return Map containing token endpoint response data
	 */
	public Map<String, String> parseTokenEndpointResponse(URL aReqUrl, HttpResponse aResponse) throws Exception {

		Map<String, String> responseAsStringMap = null;
		String responseAsString = null;
		logHttpResponse("Token endpoint invocation results", aResponse);
		int statusCode = aResponse.getStatusCode();

		if (statusCode != 200 && statusCode != 201) {
			String errorMessage = "Response status : " + statusCode + "  " + aResponse.getStatusText();
			responseAsStringMap = new HashMap<>(2);
			responseAsStringMap.put("ErrorMessage", errorMessage);
			if (oLog.isDebugEnabled()) {
				String contType = aResponse.getContentType();
				// The body is read on failure only at debug level, where it is logged.
				String encoding = ContentTypeHelper.getTextEncodingForContentType(contType, true);
				responseAsString = aResponse.getBodyAsString(encoding);
				oLog.debug("\n Response received : " + responseAsString + '\n');
			}
		} else {
			try {
				String contType = aResponse.getContentType();
				String encoding = ContentTypeHelper.getTextEncodingForContentType(contType, true);
				responseAsString = aResponse.getBodyAsString(encoding);

				// JSON or text parsing is chosen from the request URL path and the response
				// content type.
				if (HTTPClientUtils.isJson(aReqUrl.getFile(), contType)) {
					responseAsStringMap = mUtils.parseJSON(responseAsString);
				} else {
					responseAsStringMap = mUtils.parseText(responseAsString);
				}

			} catch (Exception exp) {
				oLog.error(exp, "Unable to parse response from token endpoint: %s", exp.getMessage());
				String errorMessage = "Unable to parse token endpoint response ";
				responseAsStringMap = new HashMap<>(2);
				responseAsStringMap.put("ErrorMessage", errorMessage);
			}

			// An ErrorMessage already set by a parse failure is kept; otherwise a message about
			// the missing token is added.
			if (!(responseAsStringMap.containsKey("access_token"))) {
				String errorMessage = responseAsStringMap.get("ErrorMessage");
				if (errorMessage == null) {

					errorMessage = "Token endpoint response doesn't contain access token ";
					responseAsStringMap.put("ErrorMessage", errorMessage);
				}
				oLog.debug(errorMessage + "\n Response received : " + responseAsString + '\n');

			} else {
				if (oLog.isDebugEnabled()) {
					StringBuilder debugBuilder = StringBuilderFactory.acquire(1024);
					try {
						debugBuilder.append("Response details: \n");
						for (String key : responseAsStringMap.keySet()) {
							debugBuilder.append(key).append(" = ");
							// Access and refresh token values are masked in the debug dump; other
							// fields such as expires_in and scope are logged as they are.
							if ("access_token".equalsIgnoreCase(key) || "refresh_token".equalsIgnoreCase(key)) {
								debugBuilder.append("*********").append('\n');
							} else {
								debugBuilder.append(responseAsStringMap.get(key)).append('\n');
							}
						}
						oLog.debug(debugBuilder.toString());
					} finally {
						if (debugBuilder != null) {
							StringBuilderFactory.release(debugBuilder);
						}
					}
				}
			}
		}
		responseAsStringMap.put("statuscode", "" + statusCode);
		return responseAsStringMap;
	}

	/**
	 * Access and refresh tokens are stored encrypted with the engine's internal encryption on the
	 * current thread. pyExpiresAt is set only when expires_in is present, and the refresh token
	 * only when the response has one. The requested scope is stored trimmed in pyScope and the
	 * scope the provider returned in pyReceivedScope.
	 */
	ClipboardPage createAccessTokenPage(Map<String, String> tokenData) {

		oLog.debug("Creating access token page for Client ID = " + mClientId);
		String token = tokenData.get("access_token");
		String tokenType = tokenData.get("token_type");
		String expiresIn = tokenData.get("expires_in");
		String receivedTokenScope = tokenData.get("scope");

		ClipboardPage tokenPage = mUtils.createPage("Data-Admin-Security-OAuth2-AccessToken", "AccessTokenPage");
		tokenPage.putString("pyClientID", mClientId);
		tokenPage.putString("pyGrantType", mGrantType.getNormalizedName());
		tokenPage.putString("pyScope", mTokenScope.trim());
		// The operator stored here is what getCacheKey later reads to rebuild the key for this
		// page.
		tokenPage.putString("pyUserIdentifier", mOperatorId);

		String encryptAccessToken = PREngineProvider.getExec().encryptInternal(token, (IPRThread) mUtils.mTools.getThread());
		tokenPage.putString("pyAccessToken", encryptAccessToken);
		tokenPage.putString("pyTokenType", tokenType);

		if (IntegrationUtils.hasValue(expiresIn)) {
			Date expiryDate = mUtils.getTokenExpiration(expiresIn);
			(tokenPage.getProperty("pyExpiresAt")).setValue(expiryDate);
		}

		tokenPage.putString("pyReceivedScope", receivedTokenScope);

		// "refresh_token" parameter is optional, so add only in case it exists
		String refreshToken = tokenData.get("refresh_token");

		if (refreshToken != null) {
			String encryptedRefreshToken = PREngineProvider.getExec().encryptInternal(refreshToken,
					(IPRThread) mUtils.mTools.getThread());
			tokenPage.putString("pzRefreshToken", encryptedRefreshToken);
		}
		return tokenPage;
	}

	/**
	 * When the page's key differs from this client's key, the client's own entry is removed too,
	 * so the next lookup under mCacheKey does not find the expired record again. For example, a
	 * page stored for operator op2 while this client is for op1 gets both keys cleared.
	 */
	boolean purgeAccessTokenForRenew(ClipboardPage aTokenPage) throws Exception {

		String cacheKey = getCacheKey(aTokenPage);
		if (!cacheKey.equalsIgnoreCase(mCacheKey)) {
			oLog.debug("mCacheKey & cacheKey are different. mCacheKey = " + mCacheKey + ", cacheKey = " + cacheKey);
			oLog.debug("Purging the access token for Cache Key = %s", mCacheKey);
			mOAuth2Cache.removeAccessToken(mCacheKey);
		}
		return accessTokenPurgeUtils.purgeAccessToken(aTokenPage, cacheKey, mOAuth2Cache);
	}

	/**
	 * revoke the tokens of all users
     *
	 * @return status map of the revocation
	 */
	@Override
	public Map<String, String> revokeTokensForAllUsers() {

		Map<String, String> respMap = null;
		try {
			ClipboardProperty resultProp = accessTokenUtils.retrieveAccessTokensFromDB(null);
			Iterator<ClipboardProperty> instanceItr = resultProp.iterator();
			while (instanceItr.hasNext()) {
				ClipboardProperty prop = instanceItr.next();
				ClipboardPage tokenPage = prop.getPageValue();
				String isProvider = tokenPage.getString("pyIsProvider");
				String tokenScope = tokenPage.getString("pyScope");
				if (tokenScope.equals(mTokenScope) && !("true".equalsIgnoreCase(isProvider))) {
					respMap = revokeAccessToken(tokenPage);
				}
			}
			if (respMap == null) {
				String det = "Unable to revoke tokens for all users as no access tokens found for Client ID : "
						+ mClientId;
				oLog.debug(det);
				respMap = fail("Unable to revoke access token. Please check logs for more details.", det);
			}
		} catch (Exception ex) {
			respMap = handleEx("Unable to revoke access token. Please check logs for more details.", "Unable to revoke all tokens", ex);
		}

		return respMap;
	}

	/**
	 * API to revoke the token for a particular operator
	 *
	 */
	@Override
	public Map<String, String> revokeToken() {

		Map<String, String> respMap = null;
		try {
			oLog.debug("Revoking access token for Client ID: %s", mClientId);

			ClipboardPage tokenPage = lookupAccessToken(false);
			if(null != tokenPage) {
				respMap = revokeAccessToken(tokenPage);
			}
			if (tokenPage == null) {
				String det = "Unable to revoke token as no access token found for Client ID : " + mClientId;
				oLog.debug(det);
				respMap = fail("Unable to revoke access token. Please check logs for more details.", det);
			}
		} catch (Exception ex) {
			respMap = handleEx("Unable to revoke access token. Please check logs for more details.", "Unable to revoke token", ex);
		}
		return respMap;
	}

	Map<String, String> fail(String msg, String msgDetail) {

		return status("FAILURE", msg, msgDetail);
	}

	Map<String, String> success(String msg, String msgDetail) {

		return status("SUCCESS", msg, msgDetail);
	}

	/**
	 * Every status map has exactly three keys: STATUS, MESSAGE and MESSAGE_DETAIL.
	 */
	Map<String, String> status(String status, String msg, String msgDetail) {

		Map<String, String> respMap = new HashMap<>(3);
		respMap.put("STATUS", status);
		respMap.put("MESSAGE", msg);
		respMap.put("MESSAGE_DETAIL", msgDetail);
		return respMap;
	}

	/**
	 * The refresh token is revoked when refresh is enabled and one is stored; otherwise the access
	 * token is. With neither, the record is purged locally and FAILURE is returned. When a
	 * revocation endpoint is set it is called with Basic authentication, and provider errors only
	 * change the detail text. The local purge still runs, and the result is SUCCESS.
	 */
	Map<String, String> revokeAccessToken(ClipboardPage tokenPage) throws Exception {

		Map<String, String> respMap = null;
		try {

			String revokeToken = null;
			String tokenType = "refresh_token";
			if (mUseRefreshToken) {
				revokeToken = mUtils.decryptRefreshToken(tokenPage);
			}
			// The fallback needs a non-blank stored access token; decrypting a blank one is
			// skipped.
			if (!IntegrationUtils.hasValue(revokeToken) && StringUtils.isNotBlank(tokenPage.getString("pyAccessToken"))) {
				revokeToken = mUtils.decryptAccessToken(tokenPage);
				tokenType = "access_token";
			}
			if (IntegrationUtils.isBlank(revokeToken)) {
				String det = "Unable to revoke the token as no access token found for the Client ID : " + mClientId;
				oLog.debug(det);
				purgeAccessToken(tokenPage);
				respMap = fail("Unable to revoke access token. Please check logs for more details.", det);
			} else {

				StringBuilder msg = StringBuilderFactory.acquire(256);

				if (IntegrationUtils.hasValue(mAuthSource.getRevocationEndpoint())) {
					try {
						String requestData = buildRequestDataForRevocation(revokeToken, tokenType);
						oLog.debug("Invoking revoke token endpoint URL = %s", mAuthSource.getRevocationEndpoint());
						Map<String, String> tokenResponse = invokeTokenEndpoint(mAuthSource.getRevocationEndpoint(),
								requestData, true);
						String statusCode = tokenResponse.get("statuscode");
						// Only status 200 counts as revoked at the provider; 201 or any other
						// status adds the parsed error message to the detail.
						if ("200".equals(statusCode)) {
							msg.append("Token revoked successfully from provider for Client ID: ").append(mClientId);
						} else {
							String errorMessage = tokenResponse.get("ErrorMessage");
							msg.append("Unable to revoke token from provider for Client ID = ");
							msg.append(mClientId).append(" due to error: ").append(errorMessage);
						}
					} catch (Exception ex) {
						msg.append("Unable to revoke token from provider for Client ID = ");
						msg.append(mClientId).append(" due to exception ").append(ex.getMessage());
						oLog.error(msg.toString(), ex);
					}
				}

				// Runs after the provider call whatever its result, so the local record is removed
				// even if the provider revoke failed.
				purgeAccessToken(tokenPage);
				msg.append(", token revoked successfully from pega.");
				respMap = success("Access token revoked successfully", msg.toString());
			}
		} catch (Exception ex) {
			respMap = handleEx("Unable to revoke access token. Please check logs for more details.", "Unable to revoke token", ex);
		}
		return respMap;
	}

	Map<String, String> handleEx(String aMsg, String aMsgDetPrefix, Exception ex) {

		String det = aMsgDetPrefix + " for Client ID: " + mClientId + " due to exception " + ex.getMessage();
		oLog.error(det, ex);
		return fail(aMsg, det);
	}

	/**
	 * For type refresh_token and token T this gives
	 * refresh_token=T&token=T&token_type_hint=refresh_token, then any configured revoke
	 * parameters. The string is taken before the pooled builder is released in finally.
	 */
	private String buildRequestDataForRevocation(String token, String type) throws Exception {

		StringBuilder strBuilder = StringBuilderFactory.acquire(256);
		try {
			strBuilder.append(type).append('=');
			strBuilder.append(IntegrationUtils.urlEncode(token)).append('&');
			strBuilder.append("token").append('=');
			strBuilder.append(IntegrationUtils.urlEncode(token)).append('&');
			strBuilder.append("token_type_hint").append('=');
			strBuilder.append(type);

			ClipboardProperty revokeTokenParams = mAuthSource.getRevokeTokenParameters();
			mUtils.appendQueryParameters(strBuilder, revokeTokenParams);
			return strBuilder.toString();
		} finally {
			if (strBuilder != null) {
				StringBuilderFactory.release(strBuilder);
			}
		}
	}

    /**
     * If a OAuth2 access token is present then fresh token is obtained either by using refresh token or by re-generating token through the token endpoint. <strong>Note</strong> for authorization code grant type this method will fail if the user associated with the client application hasn't already authorized with the provider i.e. a valid token isn't available.
     *
     * @return valid OAuth2 access token
     */
	@Override
	public String getFreshAccessToken() {

		String accessToken = null;
		try {

			// Lookup access token for the given client ID, grant type and scope
			ClipboardPage tokenPage = null;
			// Passes false so the lookup does not cache a record that may be purged just below.
			ClipboardPage existing = lookupAccessToken(false);
			if(isClientCredentials()) {
				if (null != existing) {
					purgeAccessToken(existing);
				}
				tokenPage = getAccessTokenFromEndpoint();
			} else if(isAuthorizationCode()) {
				if (null != existing) {
					tokenPage = refreshAccessToken(existing, null);
				}
			} else if(isResourceOwnerPasswordCredentials() || (OAuth2Constants.GrantType.JwtBearer == mGrantType)) {
				if(null != existing && !StringUtils.isBlank(existing.getString("pzRefreshToken")) && mUseRefreshToken) {
					tokenPage = refreshAccessToken(existing, null);
				} else {
					if (null != existing) {
						purgeAccessToken(existing);
					}
					tokenPage = getAccessTokenFromEndpoint();
				}
			}


			if(null != tokenPage) {
				accessToken = mUtils.decryptAccessToken(tokenPage);
			}

			return accessToken;

		} catch (Exception ex) {
			String msg = "Failed while retrying to fetch accesstoken for clientID = " + mClientId + ": " + ex.getMessage();
			oLog.error(msg, ex);
			throw new PRRuntimeException(msg);
		}

	}


	/**
	 * Exact, case-sensitive match against the profile's send option.
	 */
	static boolean sendAsQueryParameter(String aOpt) {

		return "QueryStringParameter".equals(aOpt);
	}

	static boolean sendAsAuthorizationHeader(String aOpt) {

		return "AuthorizationHeader".equals(aOpt);
	}

	boolean sendAccessTokenAsQueryParameter() {
		return sendAsQueryParameter(mAuthSource.getSendAccessTokenAs());
	}

	boolean sendAccessTokenAsAuthorizationHeader() {
		return sendAsAuthorizationHeader(mAuthSource.getSendAccessTokenAs());
	}

	/**
	 * Updates an HttpRequest object passed in with an authentication object that holds an OAuth2 access token. Optionally, the
	 * caller may request that a new access token is always fetched.
     * @param aHttpReqObj
     *            HttpRequest instance
     * @param aGetFresh
     *            If this is false, the token is fetched from the cache or from the DB. If no token exists, a new access token
     *            is requested from the auth endpoint.
     * @param aAccessToken
     *            the access token to use in place of fetching a new one
     * @return true if the HttpRequest was updated, else false
     */
	@Override
	public boolean updateHttpRequestWithAccessToken(Object aHttpReqObj, boolean aGetFresh, String aAccessToken) {

		String accessToken = null;

		if (!(aHttpReqObj instanceof HttpRequest)) {
			String reason = "request is null";
			if (null != aHttpReqObj) {
				reason = "request is wrong type \'" + aHttpReqObj.getClass().getName() + "\'";
			}
			throw new PRRuntimeException("Unable to update HTTP request with access token: " + reason);
		}
		if (IntegrationUtils.hasValue(aAccessToken)) {
			accessToken = aAccessToken;
		} else {
			accessToken = (aGetFresh) ? getFreshAccessToken() : getAccessToken();
		}

		HttpRequest httpReq = (HttpRequest) aHttpReqObj;
		boolean sendAsQuery = sendAccessTokenAsQueryParameter();
		// The query flag tells the HTTP layer to send the token as a query parameter instead of an
		// Authorization header.
		OAuthConfiguration authConfig = new OAuthConfiguration(accessToken, sendAsQuery);
		httpReq.addAuthConfiguration(authConfig);
		return IntegrationUtils.hasValue(accessToken);
	}

	/**
	 * Updates an HttpRequest object with an access token:
	 * 1. Handles auth code grant type clients by fetching a valid access token from the cache or DB
	 * 2. Handles client credentials clients by calling auth endpoint and getting a new token
	 * 3. If aGetFresh flag is passed in as true, then forces a new token fetch
	 */
	@Override
	public boolean updateHttpRequestWithAccessToken(Object aHttpReqObj, boolean aGetFresh) {
		return updateHttpRequestWithAccessToken(aHttpReqObj, aGetFresh, null);
	}
	
	@Override
	public HttpUriRequest getHttpRequestUpdatedWithAccessToken(Map<String, Object> map) {
		boolean updated = false;
		HttpUriRequest request = (HttpUriRequest) map.get("request");
		String uri = (String) map.get("URI");
		String oauth2Token = (String) map.get("oauth2Token");
		String oAuthHeader = null;
		URI URI1 = null;

		if (request == null) {
			throw new PRRuntimeException("Unable to update HTTP request with access token, HTTP request object is null");
		}

		oLog.debug("Updating HTTP request with access token.");

		if (IntegrationUtils.hasValue(uri) && sendAccessTokenAsQueryParameter()) {

			oauth2Token = IntegrationUtils.urlEncode(oauth2Token);
			String param = "access_token=" + oauth2Token;
			if (uri.contains("?")) {
				// A URI ending in '?' already has the separator, so the parameter is appended with
				// no extra character.
				if (uri.endsWith("?")) {
					uri += param;
				} else {
					uri += "&" + param;
				}
			} else {
				uri += "?" + param;
			}

			try {
				URI1 = new URI(uri);
			} catch (URISyntaxException e) {
				throw new PRRuntimeException(e.getMessage());
			}

			// Only an HttpRequestBase can take a new URI; any other request type is left unchanged
			// and updated stays false.
			if ((URI1 != null) && (request instanceof HttpRequestBase)) {
				((HttpRequestBase) request).setURI(URI1);
				updated = true;
			}
		} else if (sendAccessTokenAsAuthorizationHeader()) {
			oAuthHeader = "Bearer " + oauth2Token;
			request.setHeader("Authorization", oAuthHeader);
			updated = true;
		}
		if (!(updated)) {
			oLog.error("Unable to update HTTP request with access token");
		}
		return request;
	}

	/**
	 * Checks whether a valid OAuth2 access token is present.
     *
     * @return true, if OAuth2 access token is present else return false.
     */
	@Override
	public boolean isAccessTokenPresent() {

		boolean isPresent = false;
		try {

			ClipboardPage tokenPage = lookupAccessToken(false);
			isPresent = isValidTokenPage(tokenPage);
		} catch (Exception ex) {
			oLog.error(ex, "Error checking access tokens: %s", ex.getMessage());
		}
		return isPresent;
	}

	/**
	 * Checks whether a valid OAuth2 access token is present for any user.
     *
     * @return true, if OAuth2 access token is present else return false.
     */
	@Override
	public boolean isAccessTokenPresentForAnyUser() {

		boolean isPresent = false;
		try {

			// retrieve all tokens
			ClipboardProperty tokens = accessTokenUtils.retrieveAccessTokensFromDB(null);
			Iterator<ClipboardProperty> tokenItr = tokens.iterator();
			ClipboardPage tokenPage;
			while ((false == isPresent) && (tokenItr.hasNext())) {
				tokenPage = (tokenItr.next()).getPageValue();
				isPresent = isValidTokenPage(tokenPage);
			}
		} catch (Exception ex) {
			oLog.error(ex, "Error checking access tokens: %s", ex.getMessage());
		}
		return isPresent;
	}

	/**
	 * A null or provider-flagged page is never valid. An unexpired page is valid, and an expired
	 * one is valid only when refresh is enabled and a refresh token is stored, since it can still
	 * be renewed.
	 */
	boolean isValidTokenPage(ClipboardPage aTokenPage) {

		boolean isPresent = false;
		String isProvider = (null != aTokenPage) ? aTokenPage.getString("pyIsProvider") : null;
		if ((null != aTokenPage) && !("true".equalsIgnoreCase(isProvider))) {
			if (false == hasTokenExpired(aTokenPage)) {
				isPresent = true;
			} else if (mUseRefreshToken) {
				String refreshToken = aTokenPage.getString("pzRefreshToken");
				if (IntegrationUtils.hasValue(refreshToken)) {
					isPresent = true;
				}
			}
		}
		return isPresent;
	}

	/**
	 * Checks if an existing OAuth2 access token is expired.
     *
     * @param tokenPage
     *            Access token page
     * @return true, if existing token is expired else false.
     */
	@Override
	public boolean hasTokenExpired(ClipboardPage tokenPage) {

		if (mUtils.isTokenExpired(tokenPage)) {
			oLog.debug("Existing Access token is expired");
			return true;
		}
		return false;
	}

	/**
	 * Uses the current client fields, so it must run after setOAuthProfileDetails.
	 */
	String generateCacheKey(String aOperatorId) {

		return generateCacheKey(mClientId, mGrantType, mTokenScope, aOperatorId, mTenantId);
	}

	/**
	 * returns the cache key to access the token from the cache.
     *
     * @param clientId
     * @param grantType
     * @param scope
     * @param operatorId
     * @param tenantId
     * @return lower-cased cache key
     */
	@SuppressWarnings("rawtypes")
	public String generateCacheKey(String clientId, OAuth2Constants.GrantType grantType, String scope, String operatorId, String tenantId) {

		StringBuilder strBuilder = StringBuilderFactory.acquire(1024);
		try {
			strBuilder.append(clientId).append('-');
			strBuilder.append(grantType);
			if (IntegrationUtils.hasValue(scope)) {
				strBuilder.append('-').append(scope);
			}
			// Operator is not included in cache key for client credentials grant type
			if (IntegrationUtils.hasValue(operatorId) && !"client_credentials".equals(grantType.getNormalizedName())) {
				strBuilder.append('-').append(operatorId);
			}
			if (IntegrationUtils.hasValue(tenantId)) {
				strBuilder.append('-').append(tenantId);
			}
			return strBuilder.toString().toLowerCase();
		} finally {
			if (strBuilder != null) {
				StringBuilderFactory.release(strBuilder);
			}
		}
	}

	/**
	 * Reuses mCacheKey when the page's pyUserIdentifier matches this client's operator. Otherwise,
	 * or when no key is set yet, the key is rebuilt from the page's operator, so a client for op1
	 * purging a page stored for op2 uses op2's key.
	 */
	public String getCacheKey(ClipboardPage aTokenPage) {

		String cacheKey = mCacheKey;

		String pageOperId = aTokenPage.getStringIfPresent("pyUserIdentifier");
		if (StringUtils.isBlank(mCacheKey) || !(IntegrationUtils.stringsEqual(mOperatorId, pageOperId))) {
			cacheKey = generateCacheKey(pageOperId);
		}

		return cacheKey;
	}

	/**
	 * Stores the code in mAuthCode, where it stays for later token requests, and calls the
	 * endpoint directly with no cache lookup or lock; any failure is rethrown as
	 * PRRuntimeException with the same message.
	 */
	@Override
	public String getAccessToken(String authCode) {
		this.mAuthCode = authCode;
		String accessToken = null;
		ClipboardPage tokenPage = null;
		try {
			logLookup();
			tokenPage = getTokensFromEndpoint();

			accessToken = mUtils.decryptAccessToken(tokenPage);

		} catch (Exception exp) {
			throw new PRRuntimeException(exp.getMessage(), exp);
		}
		oLog.debug("Returning the access token for the given auth code");
		return accessToken;
	}

	/**
	 * Goes through the same cache, DB and renewal path as getAccessToken, then returns the page's
	 * copy(true, true) result instead of the page held in the cache.
	 */
	@Override
	public ClipboardPage retrieveAccessToken() throws Exception {

		ClipboardPage tokenPage = getAccessTokenPage();
		if(null != tokenPage) {
			ClipboardPage pubPage = tokenPage.copy(true, true);
			tokenPage = pubPage;
		}
		return tokenPage;
	}

	@Override
	public String getAuthorizeURL(String aGadgetID) {
		StringBuilder completeUrl = new StringBuilder(512);
		completeUrl.append(mAuthSource.getAuthorizationCodeEndpoint());
		completeUrl.append("?redirect_uri=");
		completeUrl.append(mRedirectURI);
		completeUrl.append("&client_id=");
		completeUrl.append(mClientId);

		if (IntegrationUtils.hasValue(mTokenScope)) {
			completeUrl.append('&').append("scope").append('=');
			completeUrl.append(mTokenScope);
		}

		// Building the state also stores it, server-side or on the requestor page, so the state
		// value in the URL can be matched when the provider redirects back.
		String state = genStateParam(aGadgetID);
		completeUrl.append("&state=");
		completeUrl.append(state);
		
		if(isOpenIDConnect()){
			completeUrl.append("&nonce=");
			String nonce = generateNonce();
			//Convert string to Nonce instance
			Nonce nonceObj = new Nonce(nonce);
			completeUrl.append(nonce);
			persistNonce(nonceObj);
		}

		ClipboardProperty authorizeParams = mAuthSource.getAuthorizatioCodeParameters();
		mUtils.appendQueryParameters(completeUrl, authorizeParams);

		String authorize = completeUrl.toString();
		// response_type=code is added only when configured parameters did not already supply it,
		// so it never appears twice.
		if(!authorize.contains("&response_type=code")) {
			authorize += "&response_type=code";
		}
		
		boolean forceSSO = mAuthSource.IsSSOEnabled();
		if(forceSSO) {
			String authCheckUrl = authProfileSource.getAuthCheckURL();
			String targetUrlParam = authProfileSource.getAuthURLParamName();
			String idpIdParam = authProfileSource.getFederationID();
			String idpId = authProfileSource.getIDPID();

			StringBuilder ssoUrl = new StringBuilder(1024);
			ssoUrl.append(authCheckUrl).append('?');
			ssoUrl.append(targetUrlParam).append('=').append(IntegrationUtils.urlEncode(authorize));
			ssoUrl.append('&').append(idpId).append('=').append(IntegrationUtils.urlEncode(idpIdParam));
			authorize = ssoUrl.toString();
		}
		return authorize;
	}
	
	/**
	 * Keeps the nonce object on the requestor page under the key Nonce.
	 */
	private void persistNonce(Nonce nonce) {
		// save generated nonce in clipboard
		ClipboardPage requestor = mUtils.mTools.findPage("pxRequestor");
		requestor.putObject("Nonce", nonce);
	}

	private String generateNonce() {
		return OAuth2CryptoUtils.generateRandomKey();
	}

	String genActivityURL(String aReqContextUrl) {

		StringBuilder reqContextUri = new StringBuilder(aReqContextUrl);
		if (0 != (reqContextUri.charAt(reqContextUri.length() - 1) -'/')) {
			reqContextUri.append('/');
		}
		String servlet = mUtils.getServletName();

		reqContextUri.append(servlet);
		reqContextUri.append("?");
		reqContextUri.append("pyActivity");
		reqContextUri.append('=');
		reqContextUri.append(IntegrationUtils.urlEncode("Data-Admin-Security-OAuth2-.pyExecuteClosure"));
		return reqContextUri.toString();
	}

	/**
	 * The activity URL is set only when the host and port of the request context differ from those
	 * of the decoded redirect URI. URL.getPort returns -1 when no port is written, so h and h:443
	 * count as different. A malformed URL is logged and the state comes back without an activity
	 * URL. Transient sessions also carry the raw profile data.
	 */
	StateParam createStateParam() {

		StateParam sp = new StateParam();
		sp.setAuthProfile(mAuthProfileName);
		sp.setUserIdentifier(mOperatorId);
		sp.setIsTransient(mTransientSession);
		sp.setCacheKey(mCacheKey);

		if (mTransientSession) {
			sp.setRawAuthProfile(mAuthSource.getRawInstanceData());
		}

		try {
			String reqContextUrl = mUtils.getRequestContextURL();
			URL systemDomain = new URL(reqContextUrl);
			URL redirectDomain = new URL(URLDecoder.decode(mRedirectURI));
			String system = systemDomain.getHost() + ':' + systemDomain.getPort();
			String redirect = redirectDomain.getHost() + ':' + redirectDomain.getPort();
			if (!system.equalsIgnoreCase(redirect)) {
				sp.setActivityUrl(genActivityURL(reqContextUrl));
			}
		} catch (MalformedURLException ex) {
			oLog.error(ex, "Invalid redirect URI and context URI: %s", ex.getMessage());
		}
		return sp;
	}

	/**
	 * Outside OpenID Connect the state object is stored server-side under a new key. For OpenID
	 * Connect it is not stored; the key goes on the requestor page instead, with _app/ and the
	 * alias added when the requestor has an application alias, so key k1 with alias myapp becomes
	 * k1_app/myapp.
	 */
	String genStateParam(String aGadgetID) {

		StateParam sp = createStateParam();
		sp.setGadgetId(aGadgetID);
		String stateKey = mUtils.generateStateParamKey();
		
		if(!isOpenIDConnect){
			mUtils.storeStateParam(sp, stateKey);
		} else {
			ClipboardPage requestorPage = mUtils.mTools.getRequestor().getRequestorPage();
			String reqAppAliasName = requestorPage.getString("pxReqAppAliasName");
			if(StringUtils.isNotEmpty(reqAppAliasName)) {
				stateKey = stateKey + "_app" + '/' + reqAppAliasName;
			}
			requestorPage.putString("state", stateKey);
		}
		return stateKey;
	}

	/**
	 * A GET carrying the given token; an empty token makes updateHttpRequestWithAccessToken fetch
	 * a cached one. The body comes back as a string and a status other than 200 or 201 throws.
	 */
	@Override
	public String invokeUserInfoEndpoint(String userInfoEndpoint, String accessToken) throws Exception {
		HttpClient restClient = initializeRESTClient(userInfoEndpoint);
		HttpRequest request = new HttpRequest(HttpRequest.Method.GET, userInfoEndpoint);
		updateHttpRequestWithAccessToken(request, false,accessToken);
		HttpResponse response = restClient.invokeHttpClient(request);
		return parseUserInfoEndpointResponse(request.getRequestURL(), response);
	}

	/**
	 * A DatabaseException is logged and not rethrown, so callers see no failure.
	 */
	@Override
	public void purgeOauth2DBEntries(String className) {
		try {
			accessTokenPurgeUtils.purgeOauth2DbEntriesUsingAgent(className);
		} catch (DatabaseException e) {
			oLog.error("Exception occured while deleting OAuth2 Entry " + e.getMessage());
		}
	}
	
	/**
	 * Returns the raw body decoded with the charset from the content type; a read failure is
	 * rethrown with the original as its cause.
	 */
	private String parseUserInfoEndpointResponse(URL requestURL, HttpResponse response) {
		int statusCode = response.getStatusCode();
		String responseAsString = null;
		if (statusCode != 200 && statusCode != 201) {
			throw new PRRuntimeException("Received invalid status code " + statusCode);
		} else {
			try {
				String contType = response.getContentType();
				String encoding = ContentTypeHelper.getTextEncodingForContentType(contType, true);
				responseAsString = response.getBodyAsString(encoding);
				return responseAsString;
			} catch (Exception exp) {
				oLog.error(exp, "Unable to parse response from token endpoint: %s", exp.getMessage());
				String errorMessage = "Unable to parse token endpoint response ";
				throw new PRRuntimeException(errorMessage, exp);
			}
		}
	}
	 
	// Adds client credentials for private_key_jwt client authentication
	private void appendClientCredentialsForJWT(AuthenticationSource mAuthSource, OAuth2Utils mUtils, StringBuilder strBuilder) {
		strBuilder.append("client_id").append('=');
		strBuilder.append(IntegrationUtils.urlEncode(mClientId)).append('&');
		strBuilder.append("client_assertion_type").append('=');
		strBuilder.append(IntegrationUtils.urlEncode("urn:ietf:params:oauth:client-assertion-type:jwt-bearer")).append('&');
		if(mAuthSource.getPrivateKeyJWTType().equals("useJwtGenProf")){
			ClipboardPage jwtToken = mUtils.mTools.getJWTUtils().generateJSONWebToken(mAuthSource.getClientAssertionJWTProfile(),null,null);
		    strBuilder.append("client_assertion").append('=');
		    strBuilder.append(IntegrationUtils.urlEncode(jwtToken.getString("pyJWT"))).append('&');
		}else
		{
			strBuilder.append("client_assertion").append('=');
			strBuilder.append(IntegrationUtils.urlEncode(mUtils.mTools.getProperty(mAuthSource.getClientAssertionJWTPropRef()).toString())).append('&');
		}
		 
	}

}
