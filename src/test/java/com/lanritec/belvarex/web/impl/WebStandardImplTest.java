/*
 * Unit tests of the web tier using Mockito mocks and no container. The routing test swaps the
 * bridge's static delegate by reflection, so it can record which class and method WebStandardBoot
 * dispatches each request to. The writeResponse tests pass result maps keyed by the response
 * constants and verify the calls made on the response and session. redirectTarget and the gateway
 * are called directly. Only the routing test touches shared state, and it restores that state in
 * finally.
 */
package com.lanritec.belvarex.web.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.boot.internal.extbridge.IAppServerBridge;
import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.internal.web.servlet.WebStandardBoot;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The web tier's rules: which class the boot hands a request to, the engine's answer written to
 * the response, the redirect to the main servlet and the remote gateway's refusal.
 */
public class WebStandardImplTest
{
	@Test
	public void bootHandsRemoteSystemRequestsToTheGatewayAndOthersToTheMainServlet() throws Exception
	{
		// The recording bridge takes the target class name from row 0 of the descriptor and the
		// method name from row aMethodIndex + 1. It runs nothing and returns null.
		final String[] called = new String[2];
		IAppServerBridge bridge = new IAppServerBridge()
		{
			public Object invokeMethodPropagatingThrowable(Object[][] aDescriptor, int aMethodIndex, Object aSource, Object[] aArgs)
			{
				called[0] = (String) aDescriptor[0][0];
				called[1] = (String) aDescriptor[aMethodIndex + 1][0];
				return null;
			}

			public ClassLoader getRealContextClassLoader_forBridge()
			{
				return null;
			}
		};
		// the bridge holds one delegate for the JVM: the one an earlier start registered is put back
		Field delegate = AppServerBridgeToPega.class.getDeclaredField("gDelegate");
		delegate.setAccessible(true);
		Object earlier = delegate.get(null);
		delegate.set(null, bridge);
		try
		{
			WebStandardBoot boot = new WebStandardBoot();
			HttpServletRequest remote = mock(HttpServletRequest.class);
			// The remotesystemid header is what sends this request to RemoteGatewayImpl's doPost.
			when(remote.getHeader("remotesystemid")).thenReturn("SYS1");
			boot.doPost(remote, mock(HttpServletResponse.class));
			assertEquals(RemoteGatewayImpl.class.getName(), called[0]);
			assertEquals("doPost", called[1]);

			// Without the header even a GET goes to WebStandardImpl's doPostInner, so both HTTP
			// methods share one entry point.
			boot.doGet(mock(HttpServletRequest.class), mock(HttpServletResponse.class));
			assertEquals(WebStandardImpl.class.getName(), called[0]);
			assertEquals("doPostInner", called[1]);
		}
		finally
		{
			// Putting the earlier delegate back in finally keeps a failed assertion from leaving
			// the recording bridge in place for later tests in the same JVM.
			delegate.set(null, earlier);
		}
	}

	@Test
	public void engineAnswerIsWrittenWithStatusHeadersCookieAndBytes() throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		// Only getSession(true) is stubbed, so storing the requestor in the session is verified
		// only if the code asks for a session to be created.
		when(req.getSession(true)).thenReturn(session);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// writeResponse writes the result bytes to the response's output stream, which stream
		// copies into body for the check below.
		when(resp.getOutputStream()).thenReturn(stream(body));

		Map result = new HashMap();
		Map headers = new HashMap();
		headers.put("X-Answer", "yes");
		result.put("com.lanritec.web.response.http_status", Integer.valueOf(201));
		result.put("com.lanritec.web.response.headers", headers);
		result.put("com.lanritec.web.response.content_type", "text/html;charset=UTF-8");
		result.put("com.lanritec.web.response.result_bytes", "<p>hi</p>".getBytes("UTF-8"));
		// This flag, together with requestor_id and cookie_path, produces the cookie checked
		// below. session_to_session set to R1 stores R1 under SESSION_REQUESTOR_ATTRIBUTE.
		result.put("com.lanritec.web.response.maintain_session_and_cookie", "true");
		result.put("com.lanritec.web.response.requestor_id", "R1");
		result.put("com.lanritec.web.response.cookie_path", "/prweb/");
		result.put("com.lanritec.web.response.session_to_session", "R1");

		new WebStandardImpl().writeResponse(req, resp, result);

		verify(resp).setStatus(201);
		verify(resp).setHeader("X-Answer", "yes");
		verify(resp).setContentType("text/html;charset=UTF-8");
		verify(session).setAttribute(WebStandardImpl.SESSION_REQUESTOR_ATTRIBUTE, "R1");
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(resp).addCookie(cookie.capture());
		assertEquals("Pega-RULES", cookie.getValue().getName());
		assertEquals("R1", cookie.getValue().getValue());
		assertEquals("/prweb/", cookie.getValue().getPath());
		assertEquals("<p>hi</p>", body.toString("UTF-8"));
	}

	@Test
	public void errorTheEngineForcesIsSentInsteadOfAnAnswerAndTheSessionForgetsTheRequestor() throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		// Here only getSession(false) returns the session, so the removal below is seen only if
		// the code clears an existing session without creating one.
		when(req.getSession(false)).thenReturn(session);
		HttpServletResponse resp = mock(HttpServletResponse.class);

		Map result = new HashMap();
		result.put("com.lanritec.web.response.force_error_http_status", Integer.valueOf(503));
		result.put("com.lanritec.web.response.force_error_message", "BelvaRex server not available");
		// The clear marker as the session_to_session value removes the requestor attribute instead
		// of storing one.
		result.put("com.lanritec.web.response.session_to_session", "com.lanritec.web.response.session_to_session_clear");

		new WebStandardImpl().writeResponse(req, resp, result);

		verify(resp).sendError(503, "BelvaRex server not available");
		verify(session).removeAttribute(WebStandardImpl.SESSION_REQUESTOR_ATTRIBUTE);
		// With a forced error neither a status nor a body is written; sendError alone answers the
		// request.
		verify(resp, never()).getOutputStream();
		verify(resp, never()).setStatus(anyInt());
	}

	@Test
	public void redirectKeepsPathAndQueryUnderTheMainServlet()
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getContextPath()).thenReturn("/prweb");
		when(req.getPathInfo()).thenReturn("/app/x");
		when(req.getQueryString()).thenReturn("a=1&b=2");
		// Without params the target is the context path, then /PRServlet, the path info and
		// ?query: "/prweb" + "/PRServlet" + "/app/x" + "?a=1&b=2".
		assertEquals("/prweb/PRServlet/app/x?a=1&b=2", AutoRedirectImpl.redirectTarget(null, req));

		Map params = new HashMap();
		// A RedirectServlet parameter replaces /PRServlet. With null path info and query nothing
		// follows it, not even a "?".
		params.put("RedirectServlet", "/PRAuth");
		when(req.getPathInfo()).thenReturn(null);
		when(req.getQueryString()).thenReturn(null);
		assertEquals("/prweb/PRAuth", AutoRedirectImpl.redirectTarget(params, req));
	}

	@Test
	public void gatewayRefusesARequestWithoutRemoteSystemId() throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		// A header of only whitespace counts as missing, the same as no header.
		when(req.getHeader("remotesystemid")).thenReturn(" ");
		HttpServletResponse resp = mock(HttpServletResponse.class);
		IWebStandard servlet = mock(IWebStandard.class);

		new RemoteGatewayImpl().doPost(servlet, req, resp);

		verify(resp).sendError(400, "Missing remote system id");
		// getServletInitParameters is never called, which shows the refusal comes before the
		// gateway reads any servlet configuration.
		verify(servlet, never()).getServletInitParameters();
	}

	/**
	 * A minimal ServletOutputStream that copies each byte into aOut. isReady is always true and
	 * the listener is ignored, because writes here are blocking.
	 */
	private static ServletOutputStream stream(final ByteArrayOutputStream aOut)
	{
		return new ServletOutputStream()
		{
			public void write(int b)
			{
				aOut.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener aListener)
			{
			}
		};
	}
}
