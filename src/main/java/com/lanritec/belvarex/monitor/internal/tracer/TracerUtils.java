/*
 * Static helpers for tracer request handling: they build XML reply envelopes, recognise rule-watch
 * sessions from query data, extract a service package name from a rule instance key, resolve the
 * current tenant and create a TracerSystemSettings reader. Each method fetches engine services
 * through PREngineProvider at call time, and the class keeps no state between calls.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.api.util.FilterUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Utility functions for use by external tracer loggers
 */
public final class TracerUtils
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(TracerUtils.class );


	/**
	 * Sent a tracer reply message to the user
	 * @param aStatus
	 *        Status to be sent
	 * @param aCommandResponse
	 *        Content of the response
	 */
	public static String replyMessage( String aStatus, String aCommandResponse )
	{
		// The timestamp comes from the engine's date-time utilities at the moment the reply is
		// built.
		DateTimeUtils dateStamp = PREngineProvider.getExec().getDateTimeUtils();
		String dateTime = dateStamp.getCurrentTimeStamp();

		// The builder taken from the factory becomes the result through exchangeForString at the
		// end rather than through toString.
		StringBuilder reply = StringBuilderFactory.acquire();

		reply.append( "<?xml version=\"1.0\" ?>" );
		reply.append( "<pagedata>" );
		reply.append( "<Response>" );

		XMLUtils.simpleAddElement( reply, "DateTime", dateTime );
		XMLUtils.simpleAddElement( reply, "CmdStatus", aStatus );
		// CmdResponse carries the response after FilterUtils.crossScriptingFilter has processed
		// it.
		XMLUtils.simpleEmbedElements(reply, "CmdResponse", FilterUtils.crossScriptingFilter(aCommandResponse));

		// Sequence repeats the status, and Interaction carries the response text as passed in.
		XMLUtils.simpleAddElement( reply, "Sequence", aStatus );
		XMLUtils.simpleAddElement( reply, "Interaction", aCommandResponse );

		reply.append( "</Response>" );
		reply.append( "</pagedata>" );

		// For an "error" status, the response is logged and the calling thread pauses about two
		// seconds before the reply is returned; an interrupt ends the pause early and is otherwise
		// ignored.
		if ( "error".equals( aStatus ) )
		{
			oLog.info( aCommandResponse );
			try
			{
				Thread.sleep( 2000 );
			} catch (InterruptedException exp)
			{
				// Don't do anything here
			}
		}

		return StringBuilderFactory.exchangeForString(reply);
	}


	/**
	 * Shorter envelope with only DateTime and CmdResponse; the response is embedded as given, with
	 * no status, filter or error delay.
	 */
	public static String replyMessage( String commandResponse )
	{
		DateTimeUtils dateStamp = PREngineProvider.getExec().getDateTimeUtils();
		String dateTime = dateStamp.getCurrentTimeStamp();

		StringBuilder reply = StringBuilderFactory.acquire();

		reply.append( "<?xml version=\"1.0\" ?>" );
		reply.append( "<pagedata>" );
		reply.append( "<Response>" );

		XMLUtils.simpleAddElement( reply, "DateTime", dateTime );
		XMLUtils.simpleEmbedElements(reply, "CmdResponse", commandResponse);

		reply.append( "</Response>" );
		reply.append( "</pagedata>" );

		return StringBuilderFactory.exchangeForString(reply);
	}

	public static boolean isARuleWatchSession( ITracerRequest aRequest )
	{
		// The comparison ignores case; a missing pySessionType gives null, and
		// equalsIgnoreCase(null) returns false.
		return "RULEWATCH".equalsIgnoreCase( getSessionType( aRequest ) );
	}

	private static String getSessionType( ITracerRequest aRequest )
	{
		// Cast to String, so a non-string value under this key throws ClassCastException.
		return (String)aRequest.getMappedQueryData().get( "pySessionType" );
	}


	/**
	 * Parses the servicePackageName from the service rule key.
	 * @param aServiceRuleKey The service rule key contains the service package name.
	 * @return The package name, or an empty string if it could not be parsed.
	 */
	public static String getServicePackageName(final String aServiceRuleKey) {
		String servicePackageName = parseServicePackageName(aServiceRuleKey);
		// A null result, including one after a failed parse, becomes an empty string, so callers
		// need no null check.
		if (servicePackageName == null) {
			servicePackageName = "";
		}
		return servicePackageName;
	}

	private static String parseServicePackageName(final String aServiceRuleKey) {
		String servicePackageName = null;
		StringMap serviceRuleKeys = null;
		// Any exception from parsing the key or looking up pyCusPackage is logged together with
		// the key and then swallowed, which leaves the result null.
		try {
			serviceRuleKeys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aServiceRuleKey);
			servicePackageName = serviceRuleKeys.getString("pyCusPackage");
		} catch (final Exception e) {
			// in this case servicePackageName stays null
			oLog.error(String.format("Could not parse service package name from service rule key '%s'", aServiceRuleKey), e);
		}
		return servicePackageName;
	}

	public static TenantIdentifier getCurrentTenantIdentifier() {
		// Outside a multi-tenant environment, the default shared tenant is returned without
		// looking at the current thread.
		if (!((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {
			return TenantIdentifier.oDefaultShared;
		}
		TenantIdentifier tenantIdentifier = null;
		// When no thread is bound to the current context, or the requestor reports no tenant, the
		// default shared tenant is used.
		final IPRThread thread = (IPRThread)ThreadContainer.get();
		if (thread != null) {
			final IPRRequestor requestor = thread.getRequestor();
			tenantIdentifier = requestor.getTenantIdentifier();
		}
		if (tenantIdentifier == null) {
			tenantIdentifier = TenantIdentifier.oDefaultShared;
		}
		return tenantIdentifier;
	}

	public static TracerSystemSettings getSystemSetting() {
		// Creates a new reader on each call; its timeout getters query the dynamic settings each
		// time and fall back to their defaults when a value is missing or is not a number.
		return new TracerSystemSettings(PREngineProvider.getExec().getSystemSettings());
	}

}
