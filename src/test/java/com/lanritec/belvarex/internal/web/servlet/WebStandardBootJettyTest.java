/*
 * Boots src/main/webapp in an embedded Jetty server on a free localhost port and drives it with
 * real requests from java.net.http.HttpClient. Before each test, reflection swaps the bridge's
 * static delegate for one that adds a Call to the calls list for every hand-off. After each test,
 * stop() puts both static fields back. Because the delegate is installed before the server starts,
 * the list opens with the startup calls. After those, last() gives the call made by the most
 * recent request. Tests compare the recorded engine class and method with what the request should
 * reach.
 */
package com.lanritec.belvarex.internal.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.boot.internal.extbridge.IAppServerBridge;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web start as the README runs it: src/main/webapp (web.xml's listener boot and boot servlets)
 * in Jetty 9.4 under /prweb, reached by real HTTP requests. The engine is not started: the bridge's
 * delegate, which the engine's bootstrap would be, is one that notes each call the boot hands on
 * (engine class, method, and the request's method and parameters as the call sees them).
 */
public class WebStandardBootJettyTest
{
	/**
	 * One recorded hand-off. method and params stay null when the call has no HttpServletRequest
	 * as its second argument, as for the listener calls.
	 */
	private static final class Call
	{
		/**
		 * Class and method name joined by a dot, for example
		 * com.lanritec.belvarex.web.impl.WebStandardImpl.doPostInner.
		 */
		String target;
		String method;
		Map<String, String[]> params;
		/**
		 * The call's first argument as passed: the HttpServlet for a request call, the
		 * ServletContextEvent for a listener call.
		 */
		Object first;
	}

	/**
	 * Synchronized because Jetty's request threads add to it while the test thread reads it.
	 */
	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final HttpClient client = HttpClient.newHttpClient();
	private Server server;
	private WebAppContext context;
	private String base;
	/**
	 * Reflected static fields of AppServerBridgeToPega, and below them the values they held before
	 * this test, which stop() writes back.
	 */
	private Field delegate;
	private Field shutdown;
	private Object earlierDelegate;
	private Object earlierShutdown;

	@Before
	public void start() throws Exception
	{
		IAppServerBridge bridge = new IAppServerBridge()
		{
			public Object invokeMethodPropagatingThrowable(Object[][] aDescriptor, int aMethodIndex, Object aSource, Object[] aArgs)
			{
				Call call = new Call();
				// Row 0 of the descriptor holds the class name, and row aMethodIndex + 1 holds the
				// method name, so method index 0 reads row 1.
				call.target = aDescriptor[0][0] + "." + aDescriptor[aMethodIndex + 1][0];
				call.first = aArgs[0];
				// The parameter map is copied while the call runs, since Jetty may reuse the
				// request object once handling ends.
				if (aArgs.length > 1 && aArgs[1] instanceof HttpServletRequest)
				{
					HttpServletRequest req = (HttpServletRequest) aArgs[1];
					call.method = req.getMethod();
					call.params = new HashMap<String, String[]>(req.getParameterMap());
				}
				calls.add(call);
				// Every engine call answers null. The tests check only what reached the engine,
				// not the response.
				return null;
			}

			public ClassLoader getRealContextClassLoader_forBridge()
			{
				return null;
			}
		};
		// the bridge holds one delegate and one shutdown state for the JVM: both are put back after
		delegate = AppServerBridgeToPega.class.getDeclaredField("gDelegate");
		shutdown = AppServerBridgeToPega.class.getDeclaredField("gInShutdownTransition");
		delegate.setAccessible(true);
		shutdown.setAccessible(true);
		earlierDelegate = delegate.get(null);
		earlierShutdown = shutdown.get(null);
		// Set before server.start(), so the listener and servlet init calls made during startup
		// are recorded as calls 0 to 3.
		delegate.set(null, bridge);

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty binds a free one, read back through getLocalPort() once
		// started.
		connector.setHost("localhost");
		server.addConnector(connector);
		context = new WebAppContext("src/main/webapp", "/prweb");
		// Parent-first loading makes the webapp use the test classpath's AppServerBridgeToPega,
		// the class whose static field was just set, rather than a copy from the webapp.
		context.setParentLoaderPriority(true);
		// A failure while booting the webapp then makes server.start() throw, so setup fails
		// instead of the context being left unavailable.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + connector.getLocalPort() + "/prweb";
	}

	@After
	public void stop() throws Exception
	{
		try
		{
			server.stop();
		}
		finally
		{
			// In finally, so the JVM-wide bridge state is restored even when stopping the server
			// throws.
			delegate.set(null, earlierDelegate);
			shutdown.set(null, earlierShutdown);
		}
	}

	@Test
	public void remoteSystemRequestGoesToTheGatewayOthersToTheServletsEngineClass() throws Exception
	{
		// Only the remotesystemid header differs from the next request: with it, the same
		// /PRServlet path reaches RemoteGatewayImpl.doPost rather than WebStandardImpl.
		send(HttpRequest.newBuilder(URI.create(base + "/PRServlet/app")).header("remotesystemid", "SYS1"));
		assertEquals("com.lanritec.belvarex.web.impl.RemoteGatewayImpl.doPost", last().target);

		send(HttpRequest.newBuilder(URI.create(base + "/PRServlet/app")));
		assertEquals("com.lanritec.belvarex.web.impl.WebStandardImpl.doPostInner", last().target);

		// the REST servlet is the same boot, with the engine class web.xml names for it
		send(HttpRequest.newBuilder(URI.create(base + "/PRRestService/api/v1/cases")));
		assertEquals("com.lanritec.belvarex.web.impl.WebStandardImpl.doPostInner", last().target);
		// The call's first argument is the servlet, so its init parameter shows which engine class
		// web.xml configures for the REST path.
		assertEquals("com.lanritec.belvarex.integration.engine.internal.services.http.HTTPService",
					 ((HttpServlet) last().first).getInitParameter("PegaEtierClass"));

		// The context root goes to AutoRedirectImpl.
		send(HttpRequest.newBuilder(URI.create(base + "/")));
		assertEquals("com.lanritec.belvarex.web.impl.AutoRedirectImpl.doPostInner", last().target);
	}

	@Test
	public void requestReachesTheEngineClassWithItsMethodAndParameters() throws Exception
	{
		// A PATCH with a body still reaches the engine, with its method name and query parameters
		// intact.
		send(HttpRequest.newBuilder(URI.create(base + "/PRServlet/app?pyActivity=Show"))
				 .method("PATCH", HttpRequest.BodyPublishers.ofString("{}")));
		assertEquals("PATCH", last().method);
		assertEquals(Arrays.asList("Show"), Arrays.asList(last().params.get("pyActivity")));

		// Form parameters from the body join those of the query, query first: pyActivity reads
		// Login, then Again.
		send(HttpRequest.newBuilder(URI.create(base + "/PRServlet/app?pyActivity=Login"))
				 .header("Content-Type", "application/x-www-form-urlencoded")
				 .POST(HttpRequest.BodyPublishers.ofString("UserIdentifier=guest&pyActivity=Again")));
		assertEquals("POST", last().method);
		assertEquals(Arrays.asList("Login", "Again"), Arrays.asList(last().params.get("pyActivity")));
		assertEquals(Arrays.asList("guest"), Arrays.asList(last().params.get("UserIdentifier")));
	}

	@Test
	public void pathNoServletServesIsNotFoundAndReachesNoEngineClass() throws Exception
	{
		// Measured first, because startup has already put the boot calls in the list.
		int before = calls.size();
		assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/PRNothing/here"))).statusCode());
		assertEquals(before, calls.size());
	}

	@Test
	public void listenerStartsBeforeTheServletsAndStoppingTheContextShutsItAndTheBridgeDown() throws Exception
	{
		// The startup order seen during setup, before any request: both listeners'
		// contextInitialized, then the two servlets' init.
		assertEquals("com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener.contextInitialized", calls.get(0).target);
		assertEquals("com.lanritec.belvarex.web.servlet.ModuleServiceLifeCycleListener.contextInitialized", calls.get(1).target);
		assertEquals("com.lanritec.belvarex.web.impl.WebStandardImpl.init", calls.get(2).target);
		assertEquals("com.lanritec.belvarex.web.impl.RemoteGatewayImpl.init", calls.get(3).target);

		// Only the context stops, not the server, so contextDestroyed is the last recorded call.
		context.stop();
		assertEquals("com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener.contextDestroyed", last().target);
		assertEquals("/prweb", ((ServletContextEvent) last().first).getServletContext().getContextPath());
		// from now on a call that is not the listener's restarts no engine
		assertTrue((Boolean) shutdown.get(null));
	}

	/**
	 * Waits for the whole response, by which time the request's handling, and so its recorded
	 * call, is done.
	 */
	private HttpResponse<String> send(HttpRequest.Builder aRequest) throws Exception
	{
		return client.send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing has been recorded yet.
	 */
	private Call last()
	{
		return calls.get(calls.size() - 1);
	}
}
