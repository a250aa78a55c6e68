/*
 * Checks that RuleWithStateToken returns from invoke the very object its delegate's invoke
 * returns, with the delegate and a mocked state token given to the constructor.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import static org.junit.Assert.assertSame;

import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;

import org.junit.Test;
import org.mockito.Mockito;

public class RuleWithStateTokenTest {

    @Test
    public void invokeReturnsTheDelegateResultAsItIs() {
        // The delegate mock also implements InvokableRuleContainer, so it can be cast to that
        // interface to stub invoke.
        ExecutableRuleContainer delegate = Mockito.mock(ExecutableRuleContainer.class,
                Mockito.withSettings().extraInterfaces(InvokableRuleContainer.class));
        Mockito.when(((InvokableRuleContainer<?>) delegate).invoke(null, null, null)).thenReturn((Object) Boolean.TRUE);
        RuleWithStateToken rule = new RuleWithStateToken(delegate, Mockito.mock(VirtualRuleKeyStateToken.class));
        // assertSame requires the same Boolean.TRUE instance, not merely an equal value.
        assertSame(Boolean.TRUE, rule.invoke(null, null, null));
    }
}
