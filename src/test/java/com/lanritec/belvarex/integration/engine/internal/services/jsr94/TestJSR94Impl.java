/*
 * Calls JSR94Impl.invoke directly with hand-built request arrays and a null second argument, so no
 * rule runtime is involved. Failures reach the caller as ServiceException, with the underlying
 * JSR-94 exception kept as its cause.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;
import com.lanritec.belvarex.pub.services.ServiceException;

import java.util.HashMap;

import javax.rules.InvalidRuleSessionException;

import org.junit.Assert;
import org.junit.Test;

/**
 * The engine's JSR-94 servant: the request code in slot 0 picks the transaction, the slots after
 * it carry what the rule runtime and its sessions send.
 */
public class TestJSR94Impl {

	@Test
	public void refusesAnUnknownRequestCode() throws Exception {
		try {
			new JSR94Impl().invoke(new Object[] { Integer.valueOf(7) }, null);
			Assert.fail("code 7 accepted");
		} catch (ServiceException e) {
			// The message is matched character for character, trailing space included.
			Assert.assertEquals("Unkown transaction sent ", e.getMessage());
		}
	}

	@Test
	public void releasesAStatelessSessionOnce() throws Exception {
		ServiceInfo info = new ServiceInfo("Credit", "Applicant", "score");
		// A real stateless session built from service metadata, so its released flag can be
		// checked afterwards.
		PRStatelessSession session = new PRStatelessSession(info, new PRExecutionSetMetadata(info), new HashMap());
		Object[] release = { Integer.valueOf(4), session, Integer.valueOf(1) };
		// Code 4 with the session in slot 1 releases it and gives no result.
		Assert.assertNull(new JSR94Impl().invoke(release, null));
		Assert.assertTrue(session.isReleased());
		try {
			// The same array is sent again unchanged, and a second release of the session is
			// refused.
			new JSR94Impl().invoke(release, null);
			Assert.fail("released twice");
		} catch (ServiceException e) {
			Assert.assertTrue(e.getCause() instanceof InvalidRuleSessionException);
		}
	}
}
