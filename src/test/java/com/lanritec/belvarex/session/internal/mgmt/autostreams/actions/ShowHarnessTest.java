/*
 * Builds the show-harness parameters from a mocked behavior page. Its pyActionAPI page names a
 * class, a harness and a target, and it holds a pre data transform page that has only a name. The
 * model parameter must then be a JSON object that names just that transform.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;

import org.junit.Test;

/**
 * Parameters of the show-harness action built from its behavior page.
 */
public class ShowHarnessTest {

	/**
	 * Wraps a page in a mocked property that reports isPage and hands back the page.
	 */
	private static ClipboardProperty pageProperty(ClipboardPage page) {
		ClipboardProperty property = mock(ClipboardProperty.class);
		when(property.isPage()).thenReturn(true);
		when(property.getPageValue()).thenReturn(page);
		return property;
	}

	@Test
	public void preDataTransformWithoutParametersIsPassedAsModel() {
		ClipboardPage transform = mock(ClipboardPage.class);
		when(transform.getString("pyName")).thenReturn("LoadCustomer");
		ClipboardProperty preDataTransform = pageProperty(transform);
		ClipboardPage actionAPI = mock(ClipboardPage.class);
		ClipboardProperty actionAPIProperty = pageProperty(actionAPI);
		when(actionAPI.getString("pyActivityClass")).thenReturn("Work-Order");
		when(actionAPI.getString("pyHarnessName")).thenReturn("Review");
		// Empty strings rather than the mock's null default, so these fields read as blank.
		when(actionAPI.getString("pyReadOnly")).thenReturn("");
		when(actionAPI.getString("pyKey")).thenReturn("");
		when(actionAPI.getString("pyUsingPage")).thenReturn("");
		when(actionAPI.getString("pyTarget")).thenReturn("newDocument");
		when(actionAPI.getIfPresent("pyPreDataTransform")).thenReturn(preDataTransform);
		ClipboardPage behavior = mock(ClipboardPage.class);
		when(behavior.getIfPresent("pyActionAPI")).thenReturn(actionAPIProperty);

		Map<String, String> params = new ShowHarness(null, null).getConfigFromActionPage(behavior);

		// Each quote in the model JSON is preceded by a backslash.
		assertEquals("{\\\"pyDataTransform\\\":\\\"LoadCustomer\\\"}", params.get("model"));
	}
}
