/*
 * Registers parameters on an action request and validates query data handed over through a small
 * IURLAccessContext. Fixed parameters must carry their registered value, and enumerated ones must
 * hold one value from their list. Client parameters must be present unless the request is a
 * dispatched copy. A fixed parameter that prevalidate matched with altering on no longer has to
 * appear in the query.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * URL tampering rules of an action request: a request passes only with its fixed values, with
 * enumerated values from their lists and with the client parameters it must carry.
 */
public class ActionRequestTest {

	/** Query data of one request, as the URL access check hands it over. */
	private static class Request implements IURLAccessContext {
		final Map<String, Object> query = new HashMap<String, Object>();
		String reason;

		Request with(String name, Object value) {
			query.put(name, value);
			return this;
		}

		public Map getAdditionalParameters() {
			// A fresh empty map on each call, so no extra parameters ever reach validation.
			return new HashMap();
		}

		public Map getQueryData() {
			return query;
		}

		public void setReason(String aReason) {
			// Kept so a test can check which parameter the failed validation named.
			reason = aReason;
		}

		public void parameterCovered(String name) {
		}
	}

	@Test
	public void fixedParameterMustKeepItsRegisteredValue() {
		ActionRequest request = new ActionRequest("H1", false);
		request.registerFixedParameter("pyActivity", "ReloadSection");

		assertTrue(request.validate(new Request().with("pyActivity", "ReloadSection")));
		// The value is given as a one-element String array, the form that servlet parameter maps
		// use.
		Request tampered = new Request().with("pyActivity", new String[] { "DeleteAll" });
		assertFalse(request.validate(tampered));
		assertTrue(tampered.reason.contains("pyActivity"));
	}

	@Test
	public void enumeratedParameterMustHoldOneOfItsValues() {
		ActionRequest request = new ActionRequest("H1", false);
		request.registerEnumeratedParameter("$PpyWorkPage$pFlag", new String[] { "true", "false" });

		assertTrue(request.validate(new Request().with("$PpyWorkPage$pFlag", "false")));
		assertFalse(request.validate(new Request().with("$PpyWorkPage$pFlag", "maybe")));
	}

	@Test
	public void clientParameterIsRequiredUnlessTheRequestWasDispatched() {
		ActionRequest request = new ActionRequest("H1", false);
		request.registerClientParameter("retainLock");
		ActionRequest dispatched = (ActionRequest) request.createDispatchedActionRequest();
		dispatched.registerClientParameter("retainLock");

		assertFalse(request.validate(new Request()));
		assertTrue(dispatched.validate(new Request()));
	}

	@Test
	public void prevalidatedFixedParameterIsNotCheckedAgain() {
		ActionRequest request = new ActionRequest("H1", false);
		request.registerFixedParameter("pyActivity", "doUIAction");

		assertFalse(request.prevalidate("0", "pyActivity", "Other", true));
		assertTrue(request.prevalidate("0", "pyActivity", "doUIAction", true));
		// The query is empty, so it passes only because the matching prevalidate took pyActivity
		// out of the check.
		assertTrue(request.validate(new Request()));
	}
}
