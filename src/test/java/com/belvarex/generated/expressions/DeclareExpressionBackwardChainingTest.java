/*
 * Runs a generated declare-expression class against a PegaAPI mock whose backward-chaining flag
 * lives in a field of the test, so the test sees every set and restore the class makes. When the
 * method call is resolved, the mock checks that the flag is on, then returns a page class or
 * throws the prepared failure. Both tests then require the flag to be back to its starting false,
 * whether perform returned normally or threw. Each call to pega() installs a thread that the After
 * method clears again.
 */
package com.belvarex.generated.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.clipboard.query.internal.QueryBuilderImpl;

import org.junit.After;
import org.junit.Test;

/**
 * A declare expression run with missing properties disallowed forces backward chaining on while it
 * evaluates, and hands the caller's setting back however the evaluation ends.
 */
public class DeclareExpressionBackwardChainingTest {

    /**
     * Starts as false, standing for the caller's setting; the mock's getter and setter read and
     * write this field.
     */
    private boolean backwardChaining;
    /**
     * When set, resolveMethodCall throws it, so the expression fails partway through its
     * evaluation.
     */
    private RuntimeException failure;
    private final ClipboardProperty target = mock(ClipboardProperty.class);

    private PegaAPI pega() {
        // The default answer handles every call by method name; any method not listed falls
        // through to deep stubs instead of returning null.
        PegaAPI pega = mock(PegaAPI.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "isBackwardChaining": return backwardChaining;
                case "setBackwardChaining": backwardChaining = invocation.getArgument(0); return null;
                case "getQueryBuilder": return new QueryBuilderImpl();
                case "getParamValue": return "false";
                case "resolveMethodCall":
                    // This assertion runs inside the expression's call, so an expression that left
                    // backward chaining off fails here with an AssertionError.
                    assertEquals(true, backwardChaining);
                    // failure is read when the call happens, not when the mock is built.
                    if (failure != null) throw failure;
                    return "Data-Mapped";
                default: return RETURNS_DEEP_STUBS.answer(invocation);
            }
        });
        ClipboardPageAPI page = mock(ClipboardPageAPI.class);
        // The expression writes its result into pyPageClass of the primary page, fetched with the
        // true flag, and this stub hands it the target mock.
        when(page.getProperty(true, "pyPageClass")).thenReturn(target);
        when(pega.getPrimaryPage()).thenReturn(page);
        PRThread thread = mock(PRThread.class);
        when(thread.getPublicAPI()).thenReturn(pega);
        // Generated code that finds its API through ThreadContainer gets this mock; clearThread
        // removes it after every test.
        ThreadContainer.put(thread);
        return pega;
    }

    @After
    public void clearThread() {
        ThreadContainer.clear();
    }

    @Test
    public void theCallersSettingIsBackAfterTheValueIsSet() {
        PegaAPI pega = pega();
        new ra_action__pypageclass__e7d0120041462591fc0f28ea1790d8a6(pega).perform();
        verify(target).setValue("Data-Mapped");
        assertFalse(backwardChaining);
    }

    @Test
    public void theCallersSettingIsBackAfterTheExpressionFails() {
        failure = new IllegalStateException("no class");
        PegaAPI pega = pega();
        try {
            new ra_action__pypageclass__e7d0120041462591fc0f28ea1790d8a6(pega).perform();
            // Reached only if perform swallowed the failure.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no class", e.getMessage());
        }
        // Checked after the catch, so it proves the flag is restored on the exception path as
        // well.
        assertFalse(backwardChaining);
    }
}
