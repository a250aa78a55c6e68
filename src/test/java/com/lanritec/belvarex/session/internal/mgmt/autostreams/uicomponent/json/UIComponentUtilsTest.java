/*
 * Resolves the $CTX$ token in an action string on a thread placed in the thread container. The
 * thread's step page has the reference pyWorkPage, and no primary page is stubbed.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.junit.After;
import org.junit.Test;

/**
 * Resolution of the page tokens in action strings.
 */
public class UIComponentUtilsTest {

	@After
	public void clearThread() {
		// Clears the thread container so the mock thread does not reach later tests.
		ThreadContainer.clear();
	}

	@Test
	public void tokensResolveOnAThreadWithoutPrimaryPage() {
		ClipboardPage stepPage = mock(ClipboardPage.class);
		when(stepPage.getReference()).thenReturn("pyWorkPage");
		when(stepPage.getTopLevelPage()).thenReturn(stepPage);
		PublicAPI tools = mock(PublicAPI.class);
		when(tools.getStepPage()).thenReturn(stepPage);
		PRThread thread = mock(PRThread.class);
		when(thread.getPublicAPI()).thenReturn(tools);
		ThreadContainer.put(thread);

		// $CTX$.pyName becomes pyWorkPage.pyName: the step page's reference followed by the rest
		// of the token.
		assertEquals("[[\"refresh\",[\"pyWorkPage.pyName\"]]]",
				new UIComponentUtils().resolveTokensInString("[[\"refresh\",[\"$CTX$.pyName\"]]]"));
	}
}
