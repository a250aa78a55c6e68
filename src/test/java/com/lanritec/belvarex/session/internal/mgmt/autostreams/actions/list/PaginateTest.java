/*
 * Checks that the default action page of a paginate action is a page created for the
 * Embed-Control-Mode-Behaviors class with pyAction set to "paginate". The thread mock hands out
 * the API that creates this deep-stubbed behavior page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import org.junit.Test;

/**
 * The behavior page of the paginate action.
 */
public class PaginateTest {

	@Test
	public void defaultActionPageIsForPaginate() {
		ClipboardPage behavior = mock(ClipboardPage.class, RETURNS_DEEP_STUBS);
		PegaAPI api = mock(PegaAPI.class);
		when(api.createPage("Embed-Control-Mode-Behaviors", "")).thenReturn(behavior);
		IPRThread thread = mock(IPRThread.class);
		when(thread.getPublicAPI()).thenReturn(api);

		// The first constructor argument is null, so the default page must be built from the
		// thread alone.
		new Paginate(null, thread).getDefaultActionPage();

		verify(behavior).putString("pyAction", "paginate");
	}
}
