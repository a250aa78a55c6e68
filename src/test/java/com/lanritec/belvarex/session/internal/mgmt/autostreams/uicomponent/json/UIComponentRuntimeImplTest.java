/*
 * Checks that a component handed out while the context tree says UI metadata creation is ignored
 * can still begin and end. There is no assertion: the test passes if neither call throws.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree;
import com.lanritec.belvarex.pub.runtime.IUIComponent;

import org.junit.Test;

/**
 * Components handed out while UI metadata is not created.
 */
public class UIComponentRuntimeImplTest {

	@Test
	public void componentCanBeginAndEndWhileMetadataIsIgnored() {
		final IRuntimeContextTree tree = mock(IRuntimeContextTree.class);
		when(tree.ignoreUIMetadataCreation()).thenReturn(true);
		// An anonymous subclass returns the mocked tree from getRuntimeContextTree, so the runtime
		// sees metadata creation as ignored.
		UIComponentRuntimeImpl runtime = new UIComponentRuntimeImpl() {
			@Override
			public IRuntimeContextTree getRuntimeContextTree() {
				return tree;
			}
		};

		IUIComponent component = runtime.getUIComponentInstance();
		component.beginComponent("pyName");
		component.endComponent();
	}
}
