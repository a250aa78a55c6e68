/*
 * Adds a default value for a property that already holds one and checks that the context data
 * keeps the held value. The value is nested under the segments of the property's reference.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.junit.Test;

/**
 * Context data written for the default value of a property in an editable section.
 */
public class RuntimeContextTreeTest {

	@Test
	public void defaultValueDoesNotReplaceAPropertyThatHoldsAValue() {
		ClipboardProperty name = mock(ClipboardProperty.class);
		when(name.isEmpty()).thenReturn(false);
		// The property is not empty and holds Alice, so the default Bob must not replace it.
		when(name.getStringValue()).thenReturn("Alice");
		when(name.getReference()).thenReturn("pyWorkPage.pyName");
		ClipboardPage stepPage = mock(ClipboardPage.class);
		when(stepPage.getProperty(".pyName")).thenReturn(name);
		PublicAPI tools = mock(PublicAPI.class);
		when(tools.getStepPage()).thenReturn(stepPage);
		IUIComponentRuntime runtime = mock(IUIComponentRuntime.class);
		// getAutoRuntime returns a bare mock so the tree has an auto runtime to hold.
		when(runtime.getAutoRuntime()).thenReturn(mock(IAutoStreamRuntime.class));
		when(runtime.getTools()).thenReturn(tools);

		RuntimeContextTree tree = new RuntimeContextTree(runtime);
		tree.addDefaultValue(".pyName", "Bob");

		// The reference pyWorkPage.pyName splits into a pyWorkPage object that holds pyName with
		// the value Alice.
		assertEquals("{\"pyWorkPage\":{\"pyName\":\"Alice\"}}", tree.getContextData());
	}
}
