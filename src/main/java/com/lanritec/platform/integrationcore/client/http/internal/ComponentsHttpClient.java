/*
 * Executes one HTTP call described by an HttpRequest through a newly built Apache HttpClient and
 * turns the Apache reply back into an HttpResponse. invokeHttpClient first runs
 * createApacheRequest. That step resets credentials and preferred schemes, applies the proxy and
 * one authentication configuration to the shared request-config builder, credentials provider and
 * HTTP context, and then builds the Apache method with its URI, headers and body. Only after that
 * does getHttpClient build a client from the current socket, TLS and redirect settings. The reply
 * is copied with its status, headers and a body window set by the request's offset and limit, and
 * the response and client are closed on every call. Setters and auth helpers change instance
 * fields that persist between calls, so all calls on one instance share that state.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.integrationcore.client.http.HttpAuthScheme;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpMessage;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NTLMAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NameBasedAuthConfiguration;
import com.lanritec.platform.integrationcore.config.OAuthConfiguration;
import com.lanritec.platform.integrationcore.config.ProxyConfiguration;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.VersionInfo;

/**
* Client that implements HttpClient based on Apache Components. 
*/
public class ComponentsHttpClient extends HttpClientImpl implements HttpClient
{
	/** Class version made available by the Pega ModuleVersion system */
	private static final String VERSION = ModuleVersion.register("$Id: ComponentsRESTClient.java 207235 2016-08-05 23:37:12Z DevUser $"); 

	/**
	 * Static so the static helpers can log too; logHeaders checks this logger's debug level before
	 * it builds any header text.
	 */
	static final LogHelper oLog = new LogHelper(com.lanritec.platform.integrationcore.client.http.internal.ComponentsHttpClient.class);
	
	public static final String CHARSET_UTF8 = "UTF-8";
	/**
	 * Query parameter name written by applyOAuth and matched by the log masking in
	 * createApacheRequest, so a token appended to the URL is printed as ****.
	 */
	public static final String ACCESS_TOKEN = "access_token";
	/**
	 * Only headers named here keep all their values in addHeadersToRequest, matched
	 * case-sensitively through ArrayUtils.contains; any other header with several values keeps
	 * just the last one.
	 */
	private final static String[] VALID_MULTIPLE_HEADER_NAMES = { "Set-Cookie", "Cookie" };
	// header values that carry credentials or session data and must not be logged
	private final static String[] SENSITIVE_HEADER_NAMES = { "Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie" };
	/**
	 * Filled lazily by getDefaultUserAgentString on first use and reused by every instance
	 * afterwards.
	 */
	private static String DEFAULT_USER_AGENT = null;
	/**
	 * Cached as the user agent only when the Apache version lookup throws.
	 */
	private static final String FALLBACK_USER_AGENT = "Pega";
	
	/**
	 * Socket read timeout in milliseconds, applied through SocketConfig when getHttpClient builds
	 * the connection manager; 0 is passed straight through, which Java sockets treat as no
	 * timeout.
	 */
	private int SO_TIMEOUT = 0;

	/**
	 * Kept as a builder, not a built config: settings accumulate across calls and each
	 * createApacheRequest snapshots it with build(). Setters therefore affect only requests
	 * created afterwards, and proxy values from an earlier request remain until they are
	 * overwritten or cleared.
	 */
	protected RequestConfig.Builder mReqCfg;
	/**
	 * Read only in getHttpClient to choose a redirect strategy; when null, no strategy is given
	 * and the choice is left to Apache's builder.
	 */
	protected Properties mOptions=null;

	/**
	 * Passed to every execute call. It carries the credentials provider, the case-insensitive
	 * scheme registry and, once one is set, an auth cache, and it lives as long as this client, so
	 * a cache set in one request is still present in the next.
	 */
	protected HttpClientContext mHTTPContext;
	/**
	 * Credentials keyed by AuthScope. clearAuthState clears them at the start of each request, the
	 * Basic, NTLM and proxy helpers refill them, and the built client also receives this provider
	 * as its default.
	 */
	protected BasicCredentialsProvider mCredProvider;
	/**
	 * Read only when applySSLSocketFactory builds the TLS factory, so it must be set before
	 * applySSLContext or applySSLSocketFactory to have an effect.
	 */
	protected boolean mTrustAllHosts;
	/**
	 * Null means no TLS factory has been chosen; getHttpClient then fills it from the JVM default,
	 * and it stays set for later calls.
	 */
	protected SSLConnectionSocketFactory mTlsSocketFactory = null;
	/**
	 * Keys are compared without regard to case, so registering "NTLM" replaces an earlier "ntlm";
	 * entries are added here but never removed.
	 */
	protected LookupImpl<AuthSchemeProvider> mAuthSchemeProviders;
	
	/**
	 * Enables compression and disables Expect: 100-continue by default. It wires the context to
	 * the same provider and registry objects the helper methods change later, so they never need
	 * to be attached again per call.
	 */
	public ComponentsHttpClient() {
		mReqCfg = RequestConfig.custom();
		mReqCfg.setContentCompressionEnabled(true);
		mReqCfg.setExpectContinueEnabled(false);

		mHTTPContext = HttpClientContext.create();
		mCredProvider = new BasicCredentialsProvider();
		mAuthSchemeProviders = new LookupImpl<>();
		
		mHTTPContext.setCredentialsProvider(mCredProvider);
		mHTTPContext.setAuthSchemeRegistry(mAuthSchemeProviders);
	
	}
	
	/**
	 * Runs the default setup first; the options are kept by reference and consulted only by
	 * getHttpClient for redirect settings.
	 */
	public ComponentsHttpClient(Properties aOptions){
		this();
		mOptions = aOptions;
	}

	/**
	* Specifically executes the HTTP request using Apache Components Http Client. If aPegaRequest is null, throws IllegalArgumentException; 
	* If any errors occur executing the method, any exceptions thrown will be encapsulated into a RuntimeException.  If the method
	* executed successfully, the status code and response body will be available from the HttpMessage that is returned.
	* @param aPegaRequest an HttpRequest that contains all the information needed to execute the HTTP method (cannot be null)
	* @return an HttpMessage containing the information from the server, if any
	* @throws an IllegalArgumentException if aPegaRequest is null
	*/
	@Override
	public HttpResponse invokeHttpClient(HttpRequest aPegaRequest)
	{
		// Checked outside the try block so this IllegalArgumentException reaches the caller
		// unwrapped.
		if(aPegaRequest==null)
			throw new IllegalArgumentException("A null request was sumbitted for execution.");

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try
		{
			// Building the request first applies the proxy, credentials and preferred schemes to
			// the shared fields, and attaches a snapshot of the request config to the Apache
			// request itself.
			HttpRequestBase request = createApacheRequest(aPegaRequest);
			client = getHttpClient();
			// The target is read from the request URL after auth has run; an access_token
			// parameter added by applyOAuth leaves host, port and scheme unchanged. Reusing
			// mHTTPContext makes its auth cache and scheme registry apply.
			response = client.execute(getTarget(aPegaRequest), request, mHTTPContext);
		
			// The body is read here, before the finally block closes the response and releases its
			// stream and connection.
			HttpResponse pegaResponse = convertApacheResponseToPega(response, aPegaRequest);
			return pegaResponse;
		}
		catch(RuntimeException re) {
			// RuntimeExceptions pass through as they are; checked ones such as IOException or
			// URISyntaxException are wrapped in a plain RuntimeException below.
			throw re;
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		finally{
			// The response is closed before the client, and both closes run even when execute
			// threw; safeClose accepts the null left when no response was produced.
			safeClose(response);
			safeClose(client);
		}
	}

	/**
	 * Closes a resource that may be null and logs an IOException instead of throwing it, so a
	 * failed close in invokeHttpClient's finally block cannot replace the result or the original
	 * exception.
	 */
	void safeClose(Closeable aCloseable){
		if(null != aCloseable){
			try{ aCloseable.close(); } catch(IOException ex){
				oLog.error(ex, "Error closing %s: %s", aCloseable.getClass().getSimpleName(), ex.getMessage());
			}
		}
	}
	
	/**
	* Applies the OAuth access token, either as a URL encoded query parameter or as a bearer token in the Authorization header. 
	*/
	public void applyOAuth(OAuthConfiguration aOAuth, HttpRequest aRequest){
		// A missing or empty token leaves the request untouched and raises no error.
		String accessToken = aOAuth.getAccessToken();
		if(IntegrationUtils.hasValue(accessToken)){
			if(aOAuth.sendAsQueryParameter()){
				String accessTokenFinal;
			
				try {
					// The token is URL-encoded as UTF-8 so characters such as '&' or '=' in it
					// cannot split the query string; every JVM supports UTF-8, so the catch is not
					// expected to run.
					accessTokenFinal = URLEncoder.encode(accessToken, CHARSET_UTF8);
				} catch (UnsupportedEncodingException e) {
					throw new PRRuntimeException("Failed to URL encode access token" + e.getMessage());
				}
				
				String param = ACCESS_TOKEN + "=" + accessTokenFinal;
				URL url = aRequest.getRequestURL();
				String uri;
				try {
					uri = url.toURI().toString();
					if(uri.contains("?")){
						if(uri.endsWith("?")){
							uri += param;
						}
						else{
							uri += "&" + param;
						}
					}
					else{
						uri += "?" + param;
					}
		
					// The rewritten URL is stored back on the request, which is why
					// createApacheRequest reads the URL again after applyAuthDetails.
					URL updatedURL = new URL(uri);
					aRequest.setRequestURL(updatedURL);
				} 
				catch (MalformedURLException | URISyntaxException ex) {
					throw new PRRuntimeException("Failure setting access token query parameter: " + ex.getMessage(), ex);
				}
			}
			else{
				// In header mode the raw token is sent without encoding as "Bearer <token>".
				aRequest.setHeader(HttpMessage.HEADER_NAME.AUTHORIZATION, "Bearer " + accessToken);
			}
		}
	}

	/**
	* Apply the NTLM credentials to the auth information for Http Client.
	*/
	private void applyNTLMAuth(NTLMAuthConfiguration aNTLM, HttpRequest aRequest){
		// Credentials are scoped to the request's host, port and scheme, with the NTLM domain as
		// realm; a blank domain becomes null, which AuthScope treats as any realm.
		HttpHost target = getTarget(aRequest);
		String domain = IntegrationUtils.hasValueOrNull(aNTLM.getDomain());
	
		AuthScope scope = new AuthScope(target, domain, aNTLM.getScheme().toLowerCase());
		mCredProvider.setCredentials(
			scope,
			ComponentsNTLMHttpAuthScheme.convert(aNTLM));
	
		// Create the correct Auth scheme factory.
		// JCIFS is optional; if it's not enabled or not present, we use Apache's
		AuthSchemeProvider schemeFactory;
	
		// The JCIFS factory is used only when useJCIFS confirms both the setting and the library;
		// otherwise Apache's built-in NTLM factory is used.
		if(useJCIFS(aNTLM))
		{
			schemeFactory = new JCIFSSchemeFactory();
		}
		else{
			schemeFactory = new NTLMSchemeFactory();
		}
	
		oLog.debug("AUTHENTICATION: using NTLM authentication scheme factory: %s", schemeFactory.getClass().getName());
		// Registered under the configuration's own scheme name; because the registry ignores case,
		// this replaces any earlier provider for that name.
		registerAuthSchemeProvider(aNTLM.getScheme(), schemeFactory);
	}

	/**
	 * Returns true only when the configuration enables JCIFS and the class
	 * jcifs.ntlmssp.Type1Message can be loaded; a missing library is logged at debug level and
	 * turns the flag off instead of failing.
	 */
	static boolean useJCIFS(NTLMAuthConfiguration aNTLM)
	{
		boolean enableJCIFS =  aNTLM.enableJCIFs();
	
		// only enable if Dynamic System setting says enabled *and* jcifs library is present,
		if(enableJCIFS)
		{
			boolean jcifsAvailable = false;
	
			try{
				// Class.forName throws instead of returning null, so the flag becomes true exactly
				// when loading succeeds.
				Class<?> jcifsSchemeFactoryClass = Class.forName("jcifs.ntlmssp.Type1Message");
				jcifsAvailable = (jcifsSchemeFactoryClass != null);
			}
			catch(Exception ex){
				oLog.debug("Could not find JCIFS library in classpath, though jcifs is enabled by Dyanmic System setting.");
			}
		
			enableJCIFS = jcifsAvailable;
		}	
		
		return enableJCIFS;
	}

	/**
	* Apply the BASIC credentials to the auth information for Http Client to be used with this request.
	*/
	private void applyBasicAuth(BasicAuthConfiguration aBasic, HttpRequest aRequest)
	{
		// getTarget dereferences the request URL, so a missing configuration, request or URL is
		// rejected here with a clear message.
		if(null == aBasic) {
			throw new IllegalArgumentException("non-null auth configuration object is requried to configure Basic authentication.");
		}
	
		if(null == aRequest || aRequest.getRequestURL() == null){
			throw new IllegalArgumentException("non-null request with valid URL is required to configure Basic authentication");
		}
		
		String domain = IntegrationUtils.hasValueOrNull(aBasic.getDomain());
		HttpHost target = getTarget(aRequest);
	
		AuthScope scope = new AuthScope(target, domain, aBasic.getScheme().toLowerCase());
		mCredProvider.setCredentials(
			scope,
			ComponentsBasicHttpAuthScheme.convert(aBasic));
		// Registering BasicSchemeFactory under the configured scheme name lets a server challenge
		// for that scheme be answered with the credentials just stored.
		registerAuthSchemeProvider(aBasic.getScheme(), new BasicSchemeFactory());
			
		// Preemptive mode seeds a new auth cache with a BasicScheme for the target, so the
		// Authorization header goes out on the first request without waiting for a 401 challenge.
		// It replaces any cache already on the context, including entries added by cacheScheme.
		if(aBasic.getPreemptive())
		{
			// set up a preemptive basic auth to preemptively add Authorization header to request  
			AuthCache authCache = new BasicAuthCache();
			authCache.put(target, new BasicScheme());
		
			mHTTPContext.setAuthCache(authCache);
		
			oLog.debug("AUTHENTICATION: using preemptive mode");
		}
	}

	/**
	* Utility method to get the target of the request, which is used in config and execute. 
	* If the URL is correct, it should always be the same. It does not consider proxy. 
	* @param aRequest request to get target from
	* @return the target host of the request URL
	*/	
	public static HttpHost getTarget(HttpRequest aRequest){
		String hostName = IntegrationUtils.hasValueOrNull(aRequest.getRequestURL().getHost());
		int port = aRequest.getRequestURL().getPort();
		String protocol = aRequest.getRequestURL().getProtocol();

		return new HttpHost(hostName, port, protocol);
	}

	/**
	* Apply any specific authentication scheme specified in the original request.  
	* 
	* This applies scheme only and does not configure actual credentials.  If the request does not specify a scheme, nothing is done.
	* 
	* @param aRequest the original HttpRequest object that contains the specifics of the HTTP call
	* @return true if an auth scheme was applied, false otherwise
	*/
	private boolean applyAuthScheme(HttpRequest aRequest) 
	{
		try
		{
			// An invalid scheme surfaces as IllegalArgumentException from getAuthScheme or
			// configure; it is logged and treated as no scheme, so applyAuthDetails falls back to
			// the configured auth objects.
			HttpAuthScheme auth = aRequest.getAuthScheme();
			// if null it means either no auth scheme specified in request or it was not validated
			// we just continue and do nothing 
			if(auth == null) {
				return false;
			}
		
			// configure receives this client, so a scheme can call setCredentials, cacheScheme or
			// registerAuthSchemeProvider to fill the shared state.
			auth.configure(this, aRequest);
		
			// Only this scheme is preferred for the target, which guides Apache's choice when the
			// server offers several.
			mReqCfg.setTargetPreferredAuthSchemes(Arrays.asList(auth.getSchemeName()));
		
			return true;
		}
		catch(IllegalArgumentException e){
			oLog.debug("Unable to apply auth scheme due to illegal authentication scheme supplied.");
			return false;
		}
	}

	/**
	* Apply any specific auth details specified in the original request for the specific scheme. 
	* Request is iterated once to perform several tasks.  This means any auth scheme applied for the request is applied here, as well as any others that are configured.
	* If there are many auth objects configured, the first one that applies based on the auth defined is selected.
	* @param aRequest the original HttpRequest object that contains the specifics of the HTTP call (cannot be null)
	*/
	private void applyAuthDetails(HttpRequest aRequest)
	{
		// When an explicit scheme was applied, the loop below never runs.
		boolean targetConfigured = applyAuthScheme(aRequest);
	
		Collection<AuthConfiguration> configs = aRequest.getAllAuthContexts();
	
		// With no configurations, only the preference set by applyAuthScheme, if any, stays in
		// effect.
		if(!IntegrationUtils.hasData(configs))
		{
			oLog.debug("No Auth objects found in request");
			return;
		}
		
		Iterator<AuthConfiguration> iter = configs.iterator();

		// The first OAuth, NTLM or Basic configuration in the collection's iteration order wins;
		// configurations of any other type are skipped.
		while(!targetConfigured && iter.hasNext())
		{
			AuthConfiguration authConfig = iter.next();
		
			// TARGET-specific authentication
			if (authConfig instanceof OAuthConfiguration) 
			{
				applyOAuth((OAuthConfiguration)authConfig, aRequest);
				targetConfigured = true;
			} 
			else if(authConfig instanceof NTLMAuthConfiguration) 
			{
				applyNTLMAuth((NTLMAuthConfiguration)authConfig, aRequest);
				targetConfigured = true;
			} 
			else if(authConfig instanceof BasicAuthConfiguration)
			{
				applyBasicAuth((BasicAuthConfiguration)authConfig, aRequest);
				targetConfigured = true;
			}
		
			if(targetConfigured)
			{
				// The preferred target scheme comes from the configuration. For OAuth this
				// preference is set even though the token travels as a header or query parameter.
				mReqCfg.setTargetPreferredAuthSchemes(Arrays.asList(authConfig.getScheme()));
				break;
			}
		}
	}

	/**
	* Whenever consumers of this class need to know the exact type of response, we need to be able to control this.
	* @param aResponseFromApache the response returned by the Apache client (cannot be null)
	* @return a Pega response with status and headers, but no body
	*/
	static HttpResponse createPegaResponse(org.apache.http.HttpResponse aResponseFromApache)
	{
		// Builds only status and headers; the caller adds the body.
		if( aResponseFromApache == null)
			throw new IllegalArgumentException("The Apache HTTP response may not be null");
	
		StatusLine status = aResponseFromApache.getStatusLine();
		if(null == status)
			throw new IllegalArgumentException("The Apache HTTP response has no status line");
	
		int statusCode = status.getStatusCode();
		String statusText = status.getReasonPhrase();

		String httpVersion = "HTTP/1.1";
		if(status.getProtocolVersion() != null)
		{
			// Keeps HTTP/1.1 when the protocol version is missing or its text is null.
			httpVersion = IntegrationUtils.nullValue(status.getProtocolVersion().toString(), "HTTP/1.1");
		}

		HttpResponse prr = new HttpResponse(httpVersion);
		prr.setStatusCode(statusCode);
		prr.setStatusText(statusText);

		Header[] headers = aResponseFromApache.getAllHeaders();

		// logHeaders returns an empty string unless debug logging is on, and it masks sensitive
		// values.
		oLog.debug("Response %d %s:\n%s",statusCode, statusText, logHeaders(headers));
		// Headers are cleared first so that only the server's headers remain; addHeader is called
		// once per occurrence, so two Set-Cookie lines are both copied.
		prr.clearHeaders();
		if(headers != null)
		{
			for(Header h : headers)
			{
				prr.addHeader(h.getName(), h.getValue());
			}
		}

		return prr;
	}

	/**
	* Get the Apache Components response headers, status line, status code, content type, 
	* content length and convert the body, if any, into a byte[].
	* @param aResponseFromApache the response returned from the execution of the 
	* Apache Client
	* @param aPegaRequest the original object from which the request for this call originated
	* @return an HttpResponse containing the HTTP information to be used by the consumer
	* @throws Exception if the response body cannot be read
	*/
	static HttpResponse convertApacheResponseToPega(org.apache.http.HttpResponse aResponseFromApache,
													  HttpRequest aPegaRequest) throws Exception
	{
		// Status and headers come first, then the body window set by the request's offset and
		// limit.
		HttpResponse prr = createPegaResponse(aResponseFromApache);

		addEntityToResponse(aResponseFromApache.getEntity(), prr, aPegaRequest.getResponseOffset(), aPegaRequest.getResponseLimit());

		return prr;
	}

	/**
	 * Sized at about 32 characters per header. Example: headers Content-Type: text/plain and
	 * Cookie: a=b produce "Content-Type: text/plain\nCookie: ****\n".
	 */
	static String logHeaders(Header[] headers){
		if(oLog.isDebugEnabled() && null != headers){
			StringBuilder sb = new StringBuilder(32 * headers.length);
			for(Header hdr : headers){
				sb.append(hdr.getName()).append(": ").append(logSafeHeaderValue(hdr.getName(), hdr.getValue())).append("\n");
			}
		
			return sb.toString();
		}
	
		return "";
	}

	/**
	* Mask the values of headers that carry credentials or session data before they are logged.
	*/
	static String logSafeHeaderValue(String aName, String aValue){
		// The comparison ignores case, so "authorization" is masked like "Authorization"; every
		// other value is returned unchanged.
		for(String name : SENSITIVE_HEADER_NAMES){
			if(name.equalsIgnoreCase(aName))
				return "****";
		}
		return aValue;
	}

	/**
	* Create the specific Apache Http method class based on the input String wrapped in a Method object.
	* Valid (case-sensitive), standard methods only.
	* @param aMethod the Method  enumeration object for the method to create
	* @return a new Apache object extended from HttpRequestBase, or null if the method is not supported
	*/
	static HttpRequestBase getApacheRequestByMethod(HttpRequest.Method aMethod)
	{
		// A null payload flag maps DELETE to a plain HttpDelete; supportsMethod uses this form
		// because it only asks whether a class exists.
		return getApacheRequestByMethod(aMethod, null);
	}
	
	static HttpRequestBase getApacheRequestByMethod(HttpRequest.Method aMethod, Boolean aHasPayload)
	{	
		// A null method would throw NullPointerException at the switch; createApacheRequest
		// substitutes GET before calling.
		switch(aMethod)
		{
			case GET:
				return new HttpGet();
			case POST:
				return new HttpPost();
			case PUT:
				return new HttpPut();
			case DELETE:
				// DELETE with a body gets HTTPDeleteWithEntity, which createApacheRequest fills
				// with the body only if it is an HttpEntityEnclosingRequestBase.
				if(IntegrationUtils.safeUnbox(aHasPayload)){
					return new HTTPDeleteWithEntity();
				}
				return new HttpDelete();	
			case HEAD:
				return new HttpHead();
			case PATCH:
				return new HttpPatch();
			// Any other constant yields null, which createApacheRequest turns into an
			// IllegalArgumentException and supportsMethod into false.
			default:
				return null;
		}
	}

	/**
	*
	* Uses an HttpRequest object's contents to build a base class object that
	* can be passed to an Apache Components HTTP execution.  The method
	* determines if it's an entity-enclosed type (which would need to be cast
	* to get the entity method.) 
	* @param aPegaRequest A completely configured request for which the method can be modeled
	* @return a completed and configured object that is ready for execution, or null if aPegaRequest is null
	* @throws URISyntaxException if the URL cannot be converted to a URI or its protocol is not supported
	*/
	HttpRequestBase createApacheRequest(HttpRequest aPegaRequest)
	throws URISyntaxException
	{
		if(aPegaRequest == null)
		{
			return null;
		}

		// A missing method defaults to GET.
		HttpRequest.Method methodChosen = IntegrationUtils.nullValue(aPegaRequest.getMethod(), HttpRequest.Method.GET);
		
		// Decides from the request size whether a payload exists; only DELETE uses this flag.
		Boolean hasData = aPegaRequest.getSize() > 0;

		HttpRequestBase apacheRequest = getApacheRequestByMethod(methodChosen,hasData);
		if(null == apacheRequest)
			throw new IllegalArgumentException("The method " + methodChosen + " is not supported by " + getClass().getSimpleName());

		// always clear auth state between calls
		clearAuthState();
		
		// clearAuthState has just reset credentials and preferred schemes, so credentials set
		// through setCredentials before invoking are wiped, and the proxy and auth steps below
		// must reapply everything for this call.
		URL url = aPegaRequest.getRequestURL();
		// A null protocol means the URL scheme is unsupported; the request is then rejected before
		// any proxy or auth settings are applied.
		PROTOCOL prot = PROTOCOL.inferProtocol(url.getProtocol());
		String targetHost = url.getHost();
		
		if(prot == null) {
			throw new URISyntaxException(url.toString(), "The protocol for the request was not recognized as any of those supported by this client");
		}

		// Proxy Configuration
		AuthConfiguration proxyConfig = aPegaRequest.getAuthConfiguration("PROXY");

		// A proxy configuration on the request takes precedence over the client's own proxy for
		// the protocol, which getProxy supplies.
		if(proxyConfig == null)
		{
			proxyConfig = getProxy(prot);
			if(proxyConfig != null)
			{
				oLog.debug("Will use Proxy Configuration already configured for this HTTP Client");
			}
		}
		else
		{				
			oLog.debug("Will use Proxy Configuration provided in Request metadata");
		}

		// if it's null it will clear the proxy.
		applyProxy(proxyConfig, targetHost);

		// Auth is applied after the proxy, so proxy credentials and target credentials both sit in
		// the freshly cleared provider.
		applyAuthDetails(aPegaRequest);
		
		// retrieve this again in case authentication modified it
		url = aPegaRequest.getRequestURL();
		
		// The builder is snapshotted after the proxy and auth changes; later changes to it do not
		// reach this request.
		apacheRequest.setConfig(mReqCfg.build());

		// The access token value is masked in the log. Example: ?a=1&access_token=abc&b=2 is
		// logged as ?a=1&access_token=****&b=2.
		oLog.debug("HTTP request method=%s, url=%s", methodChosen, url.toString().replaceAll(ACCESS_TOKEN + "=[^&]*", ACCESS_TOKEN + "=****"));
		// toURI throws URISyntaxException for a URL that is not a valid URI, for example one with
		// an unescaped space; this method declares that exception.
		apacheRequest.setURI(url.toURI());

		// add any headers objects to the request
		apacheRequest = addHeadersToRequest(aPegaRequest, apacheRequest);

		// only entity-enclosing requests (including DELETE with a body) carry a message body
		if(apacheRequest instanceof HttpEntityEnclosingRequestBase)
		{
			HttpEntity reqData = getMessageBodyAsEntity(aPegaRequest);
			if(null != reqData)
			{
				((HttpEntityEnclosingRequestBase)apacheRequest).setEntity(reqData);
			}
		}

		// Logs the final Apache headers with sensitive values masked.
		oLog.debug("HTTP request headers:\n%s", logHeaders(apacheRequest.getAllHeaders()));

		return apacheRequest;
	}

	/**
	 * A listed multi-value header sends each value through addHeader; every other header goes
	 * through setHeader with its last value, replacing any header of that name already present.
	 * Example: Accept = [a, b] sends only "Accept: b".
	 */
	private HttpRequestBase addHeadersToRequest(HttpRequest aPegaRequest,HttpRequestBase apacheRequest){
		
		Map<String, LinkedList<String>> headers = aPegaRequest.getHeaders();
		if(IntegrationUtils.hasData(headers))
		{
			for(String headerName : headers.keySet())
			{
				LinkedList<String> headerValues = headers.get(headerName);
				if(headerValues.size() > 1 && ArrayUtils.contains(VALID_MULTIPLE_HEADER_NAMES,headerName))
				{
					for(String headerValue : headerValues)
					{
						oLog.debug("Adding header \"%s\" to configured value \"%s\"", headerName, logSafeHeaderValue(headerName, headerValue));
						apacheRequest.addHeader(headerName, headerValue);
					}
				}
				else
				{
					oLog.warn("If there were multiple values for header %s, only expected one. Using the last value in the list.",headerName);
					String headerValue = headerValues.get(headerValues.size() - 1);
					oLog.debug("Adding header \"%s\" to configured value \"%s\"", headerName, logSafeHeaderValue(headerName, headerValue));
					apacheRequest.setHeader(headerName, headerValue);
				}
			}
		}
		
		return apacheRequest;
	}
	
	/**
	* Get the request data out of the request and put it into an Apache Http Entity object.
	* This does NOT set the offset or limit.
	* @param aMessage a fully configured request object
	* @return ByteArrayEntity containing the message & content type (or null)
	*/
	private static HttpEntity getMessageBodyAsEntity(HttpMessage aMessage)
	{
		// Returns null for a null or empty body, so no entity is set; the content type string is
		// passed through as it is.
		ByteArrayEntity entity = null;
		
		byte[] body = aMessage.getBody();
		
		if(null != body && body.length > 0)
		{
			entity = new ByteArrayEntity(body);	
			entity.setContentType(aMessage.getContentType());
		}
		
		return entity;
	}

	/**
	* Get a byte array containing all the data requested from an Entity object. An exception is thrown if the 
	* offset is > the size of the message.  
	* @param aEntity the entity to read
	* @param aOffset number of bytes to skip, or null for none
	* @param aMaxBytes maximum number of bytes to read, or null (or negative) for no limit
	* @return byte[] containing all the data from the stream requested
	* @throws EOFException if the offset is beyond the known length of the content
	* @throws IOException if there's a problem reading the stream
	*/
	static byte[] getBytesFromEntity(HttpEntity aEntity, Long aOffset, Long aMaxBytes) throws IOException
	{
		// A null entity yields an empty array without touching any stream.
		if(aEntity == null)
		{
			return new byte[0];
		}

		// getContentLength is -1 when the length is unknown, for example with chunked transfer,
		// and 0 for an empty body.
		final long entityLength = aEntity.getContentLength();
	
		if(0 == entityLength)
		{
			oLog.debug("Response from remote resource has no content");
			return new byte [0];
		}

		// A negative offset is clamped to 0, and a null or negative limit means no limit.
		long offset = Math.max(IntegrationUtils.nullValue(aOffset, 0L),0);
		long maxBytes = IntegrationUtils.nullValue(aMaxBytes, Long.MAX_VALUE);
	
		if(maxBytes < 0) {
			maxBytes = Long.MAX_VALUE;
		}
			 
		// 2147483639 is Integer.MAX_VALUE - 8, the largest array size that is safe to allocate
		long bytesWanted = 0;
		// With a known length, an offset past the end drains the entity and throws EOFException.
		// Example: length 1000, offset 200, limit 500 gives 500; with a null limit it gives 800;
		// offset 1000 gives 0 and an empty array.
		if(entityLength >= 0)
		{
			if(offset > entityLength){
				EntityUtils.consumeQuietly(aEntity);
				throw new EOFException("Remote resource contains less bytes (" + entityLength + ") than the offset amount (" + offset +")");
			}
			bytesWanted = Math.min(entityLength - offset, maxBytes);
		}
		else{
			// With an unknown length, the amount is capped at the array ceiling so
			// readStreamUnkownLength gets a bounded size.
			bytesWanted = Math.min(maxBytes, 2147483639L);	
		}
	
		// Reachable only for a known length above the ceiling; -1 makes the next check drain the
		// entity and return an empty array instead of allocating.
		if(bytesWanted > 2147483639L){
			oLog.error("Remote resource too big (%d bytes) to read into memory (%d max). No content will be returned.", bytesWanted, 2147483639);
			bytesWanted = -1;
		}

		// Draining the entity on each empty return lets the connection be released.
		if(bytesWanted <= 0){
			// release the connection
			EntityUtils.consumeQuietly(aEntity);
			return new byte[0];
		}
	
		// read the data from the stream and return it
		byte[] bytesObtained = null;
		
		// the stream is closed when reading is done
		try(InputStream in = aEntity.getContent())
		{
			// offset is positive only when the requested offset was, so a null or negative offset
			// never reaches skipToOffset.
			if(offset > 0){
				skipToOffset(aOffset, in);
			}
		
			// For an unknown length, the stream is read in chunks of 4096 bytes up to the
			// bytesWanted cap.
			if(entityLength < 0)
			{
				bytesObtained = readStreamUnkownLength(in,bytesWanted,4096);
			}
			else
			{
				// The casts hold because bytesWanted is at most the ceiling; the loop reads until
				// the array is full or read returns 0 or -1.
				int bytesRemaining = (int)bytesWanted;
				bytesObtained = new byte[(int)bytesWanted];
				int nRead = 0;
				for(int pos = 0; bytesRemaining > 0; bytesRemaining -= nRead, pos += nRead)
				{
					if((nRead = in.read(bytesObtained, pos, bytesRemaining)) <= 0)
						break;
				}
			}
		}

		// Guards against readStreamUnkownLength returning null.
		if(bytesObtained == null)
			bytesObtained = new byte[0];
		
		oLog.debug("Read %d bytes from resource.", bytesObtained.length);
	
		return bytesObtained;
	}


	/**
	* Add the Apache Response Entity into the Pega aResponse object being returned
	* to the consumer.
	* 
	* @param aEntity the Apache Http Entity with which to configure the response 
	* object
	* @param aPegaMessage  the response to configure
	* @param aOffset number of bytes of the body to skip
	* @param aMaxBytes maximum number of bytes of the body to read
	*/
	private static void addEntityToResponse(HttpEntity aEntity, com.lanritec.platform.integrationcore.client.http.HttpMessage aPegaMessage, Long aOffset, Long aMaxBytes) throws Exception
	{
		// With no message to fill, it returns at once.
		if(aPegaMessage == null)
		{
			return;
		}

		// The body is cleared first, so a null entity leaves an empty body.
		aPegaMessage.clearBody();

		if(aEntity == null)
			return;

		String contentType = null;
		String contentEncoding = null;

		// retrieve encoding and content type from entity for this message, and configure the response.
		Header hEncoding = aEntity.getContentEncoding();
		if(hEncoding != null) contentEncoding = hEncoding.getValue();
		Header hContentType = aEntity.getContentType();
		if(hContentType != null) contentType = hContentType.getValue();
		// The content encoding is set even when null; the content type travels with the body in
		// setBody.
		aPegaMessage.setContentEncoding(contentEncoding);
	
		byte[] payload = getBytesFromEntity(aEntity, aOffset, aMaxBytes);
	
		aPegaMessage.setBody(payload, contentType);
	}

	/**
	 * Names must match the enum constants exactly: "GET" returns true, while "get" or null makes
	 * valueOf throw, and the catch returns false.
	 */
	@Override
	public boolean supportsMethod(String aMethodName)
	{
		try {
			return getApacheRequestByMethod(HttpRequest.Method.valueOf(aMethodName)) != null;
		}
		catch(Exception ex){
			oLog.debug("Unsupported method: %s", aMethodName);
			return false;
		}
	}
	
	// Setters
	// the following options are passed to Apache's Request Config Builder as specified

	@Override
	public void setConnectionTimeout(int aMilis){
		// Connect timeout in milliseconds, stored in the builder and applied from the next
		// createApacheRequest on.
		mReqCfg.setConnectTimeout(aMilis);
	}

	@Override
	public void setSocketTimeout(int aMilis){
		// Socket timeout on the request config; the SO_TIMEOUT set by setClientTimeout is applied
		// separately to the connection manager.
		mReqCfg.setSocketTimeout(aMilis);
	}

	@Override
	public void setConnectionReqTimeout(int aMilis){
		// Timeout for obtaining a connection from the connection manager.
		mReqCfg.setConnectionRequestTimeout(aMilis);
	}

	@Override
	public void setClientTimeout(int aMilis){	
		// Takes effect on the next getHttpClient, which copies it into SocketConfig.
		SO_TIMEOUT = aMilis;
	}

	@Override
	public void setTrustAllHosts(boolean aTrustAll){
		// Read only by applySSLSocketFactory; changing it after a TLS factory exists leaves that
		// factory as it was.
		mTrustAllHosts = aTrustAll;
	}

	@Override
	public void setFollowRedirects(boolean followRedirects){
		// Redirect switch for each request, used together with whatever redirect strategy
		// getHttpClient installs.
		mReqCfg.setRedirectsEnabled(followRedirects);
	}

	@Override
	public void applySSLContext(SSLContext aContext){
		// A null context clears the TLS factory, so the next getHttpClient adopts the JVM default.
		SSLSocketFactory javaFactory = null;

		if(aContext != null){
			javaFactory = aContext.getSocketFactory();
		}

		applySSLSocketFactory(javaFactory);
	}

	@Override
	public void applySSLSocketFactory(SSLSocketFactory aFactory) {
		if(aFactory == null){
			mTlsSocketFactory = null;
			
			return;
		}
		
		// DefaultHostnameVerifier checks the host name against the certificate; when
		// mTrustAllHosts is set, ALLOW_ALL_HOSTNAME_VERIFIER accepts any host name.
		HostnameVerifier verifier = new DefaultHostnameVerifier();
		if (mTrustAllHosts) {
			verifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
		}
		
		mTlsSocketFactory = new SSLConnectionSocketFactory(aFactory, verifier);
	}

	/**
	 * Builds a new client on each call because invokeHttpClient closes the client after every
	 * request. Plain http always gets a socket factory, while https is registered only when a TLS
	 * factory exists.
	 */
	CloseableHttpClient getHttpClient()
	{
		// initialize one every time, so that the current settings apply to each request.
		
		RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.<ConnectionSocketFactory>create();
		builder.register("http", PlainConnectionSocketFactory.getSocketFactory());
		// When no factory has been chosen, the JVM default is adopted through
		// applySSLSocketFactory, which applies the current mTrustAllHosts choice and keeps the
		// result for later calls.
		if(null == mTlsSocketFactory) {
			// accept system default specified by java properties
			SSLSocketFactory javaFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			if(javaFactory != null)
			{
				applySSLSocketFactory(javaFactory);
			}
		}
		
		if(null != mTlsSocketFactory){
			builder.register("https", mTlsSocketFactory);
		}	
		
		Registry<ConnectionSocketFactory> lookup = builder.build();

		// BasicHttpClientConnectionManager manages a single connection, which fits a client that
		// serves one request.
		BasicHttpClientConnectionManager cm  = new BasicHttpClientConnectionManager(lookup);
		cm.setSocketConfig(SocketConfig.custom().setSoTimeout(SO_TIMEOUT).build());

		RedirectStrategy redirectStrategy = null;

		// A strategy is chosen only when options exist. EnableLaxRedirectStrategy equal to "true",
		// ignoring case through Boolean.valueOf, selects the allow-list strategy built from
		// LaxRedirectAllowedHosts; any other value selects the default strategy.
		if(mOptions != null){
			
			if(Boolean.valueOf(mOptions.getProperty("EnableLaxRedirectStrategy"))){
				
				redirectStrategy = new AllowListLaxRedirectStrategy((mOptions.get("LaxRedirectAllowedHosts")).toString());
			}
			else{
				redirectStrategy = DefaultRedirectStrategy.INSTANCE;
			}
		}
		
		// The client gets the shared credentials provider as its default; the context passed to
		// execute carries the same provider.
		HttpClientBuilder clientBuilder = HttpClients.custom()
										  .setConnectionManager(cm)
										  .setDefaultCredentialsProvider(mCredProvider)
										  .setUserAgent(getDefaultUserAgentString())
										  .setRedirectStrategy(redirectStrategy);

		return clientBuilder.build();
	}


/**
 * Apply proxy auth configuration for a given HttpClient call. 
 * 
 * If target host is not specified, no host will be checked for existence in a proxy's bypass list.
 * Validate a proxy configuration; if no proxy has been set or object is not of exactly the same type,
 * no proxy will be applied.
 * @param aConfig the proxy configuration to apply
 */	
	@Deprecated
	private void applyProxy(AuthConfiguration aConfig)
	{
		// Passes no target host, so a proxy's bypass list is never consulted.
		applyProxy(aConfig,null);
	}
	

	/**
	 * Only a ProxyConfiguration supplies a port and the per-host check, and one that does not
	 * apply to the target is dropped. Host, user and password are read when cfg is a
	 * NameBasedAuthConfiguration.
	 */
	private void applyProxy(AuthConfiguration aConfig, String aTargetHost)
	{
		AuthConfiguration cfg = aConfig;
	
		String host = null;
		// Port stays -1 when there is no ProxyConfiguration or it has no port.
		Integer port = -1;
		String user = null;
		String password = null;
	
		if(cfg instanceof ProxyConfiguration)
		{
			ProxyConfiguration pc = (ProxyConfiguration)cfg;
		
			if(IntegrationUtils.hasValue(aTargetHost) && !pc.appliesToHost(aTargetHost))
			{
				oLog.debug("A Proxy configuration was found, but it does not apply to target host: " + aTargetHost + 
							" so proxy will not be used for this connection.");
				cfg = null;
			}
			else
			{
				port = IntegrationUtils.nullValue(pc.getPort(), -1);
			}
		}
	
		if(cfg instanceof NameBasedAuthConfiguration)
		{
			NameBasedAuthConfiguration nba = (NameBasedAuthConfiguration)cfg;
		
			host = IntegrationUtils.hasValueOrNull(nba.getHostName());
			user = IntegrationUtils.hasValueOrNull(nba.getUserName());
			password = IntegrationUtils.hasValueOrNull(nba.getPassword());
		}
	
		// Without a host no proxy can be used; clearProxy removes any proxy left in the builder by
		// an earlier request.
		if(IntegrationUtils.isBlank(host)){
			if(cfg == null)
				oLog.debug("Proxy configuration is not provided, or it is not applicable for this request.");
			else
				oLog.warn("Incomplete proxy settings provided for an HTTP(S) connection. Cannot use a proxy for this request.");
		
			clearProxy();
		
			return;
		}
	
		// HttpHost built from only a host and a port uses the http scheme, so the proxy is reached
		// over plain HTTP.
		HttpHost proxy = new HttpHost(host, port);
		
		mReqCfg.setProxy(proxy);
	
		// A proxy without a user name is used without authentication, and no proxy credentials are
		// added.
		if(IntegrationUtils.isBlank(user)){
			oLog.debug("No username specified for Proxy connection, so no auth for proxy");
			return;
		}	
	
		// Logs only whether a password exists, never its value.
		if(oLog.isDebugEnabled()){
			oLog.debug("Proxy configuration specified a user name");
		
			if(IntegrationUtils.hasValue(password)){
				oLog.debug("Proxy configuration specified a password");
			}else{
				oLog.debug("Proxy configuration did not specify a password");
			}
		}
	
		// finally, the auth part is same regardless of url; proxy auth uses the Basic scheme.
		List<String> proxyAuthPref = Arrays.asList("Basic");
		// Basic is registered and preferred for proxy challenges whatever scheme the target uses.
		registerAuthSchemeProvider("Basic", new BasicSchemeFactory());
		mReqCfg.setProxyPreferredAuthSchemes(proxyAuthPref);
	
		// AuthScope built from a host and a port matches any realm and scheme at that proxy; a
		// port of -1 matches any port.
		AuthScope scope = new AuthScope(host, port);
	
		mCredProvider.setCredentials(scope, new UsernamePasswordCredentials(user, password));
	}

	/**
	 * Resets the proxy host and the proxy scheme preference but not the proxy credentials;
	 * clearAuthState removes those at the start of each request.
	 */
	private void clearProxy(){
	
		oLog.debug("Clearing HTTP(S) proxy settings for this client.");
		
		mReqCfg.setProxy(null);
	
		List<String> empty = Collections.emptyList();
	
		mReqCfg.setProxyPreferredAuthSchemes(empty);
	}

	/**
	 * Clears the preferred auth schemes and all credentials of this client.
	 */
	@Override
	public void clearAuthState()
	{
		// Leaves the HTTP context's auth cache and the scheme registry as they are.
		oLog.debug("Clearing authentication settings for this client.");
	
		List<String> empty = Collections.emptyList();
	
		mReqCfg.setProxyPreferredAuthSchemes(empty);
		mReqCfg.setTargetPreferredAuthSchemes(empty);
	
		mCredProvider.clear();
	}

/**
 * Enable or disable circular redirects.
 * @param aEnableCR
 */
	@Override
	public void setCircularRedirects(boolean aEnableCR)
	{
		// Allows a redirect chain to revisit a location; takes effect with the next built config.
		oLog.debug("Setting circular redirection to " + aEnableCR);
		mReqCfg.setCircularRedirectsAllowed(aEnableCR);
	}

	/**
	 * Used by auth schemes configured through applyAuthScheme; the next createApacheRequest wipes
	 * these credentials before the scheme configures them again.
	 */
	public void setCredentials (AuthScope aAuthScope, Credentials aCredentials){
		mCredProvider.setCredentials(aAuthScope, aCredentials);
	}

	/**
	 * Creates the context's auth cache lazily, so entries build up in one cache across calls until
	 * applyBasicAuth's preemptive mode replaces it.
	 */
	public void cacheScheme(HttpHost aTarget, ContextAwareAuthScheme aScheme)
	{
		AuthCache cache = mHTTPContext.getAuthCache();
		if(null == cache)
		{
			cache = new AuthCacheImpl();
			mHTTPContext.setAuthCache(cache);
		}
		
		cache.put(aTarget, aScheme);
	}
	
	/**
	 * A later registration under the same name, in any case, replaces the earlier one.
	 */
	public void registerAuthSchemeProvider(String aSchemeId,AuthSchemeProvider aSchemeProvider){
		mAuthSchemeProviders.put(aSchemeId, aSchemeProvider);
	}
	
	/**
	 * TreeMap used as Apache's Lookup, so lookup("basic") finds a provider stored as "Basic"; an
	 * unknown name returns null.
	 */
	static class LookupImpl<T> extends TreeMap<String,T> implements Lookup<T>{

		private static final long serialVersionUID = -3570204079836308658L;

		public LookupImpl(){
			// CASE_INSENSITIVE_ORDER makes keys that differ only in case equal, so they replace
			// each other.
			super(String.CASE_INSENSITIVE_ORDER);
		}
		
		@Override
		public T lookup(String aName) {
			return get(aName);
		}
		
	}
	
	/**
	 * Lookup the default user agent for Http Client default configuration.
	 * @return the name of the user agent that Apache's API would create if invoked without specifying the agent.
	 */
	static String getDefaultUserAgentString()
	{
		// Computes Apache's own user-agent string once from the HttpClientBuilder class; any
		// failure, such as the class being missing, logs an error and caches the fallback constant
		// instead.
		if(DEFAULT_USER_AGENT == null){
			try {
				DEFAULT_USER_AGENT =  VersionInfo.getUserAgent("Apache-HttpClient", "org.apache.http.client", Class.forName("org.apache.http.impl.client.HttpClientBuilder"));
			} 
			catch (Exception e) {
				oLog.error("Falling back to artificial user agent.", e);
				DEFAULT_USER_AGENT = FALLBACK_USER_AGENT;
			}
		}
		
		return DEFAULT_USER_AGENT;
	}
}
