/*
 * Evaluates compiled when strings through JspWhenEvaluate against a mocked stream that reports
 * input mode. Only that call is stubbed, so every other value the evaluator reads from the stream
 * is a Mockito default.
 */
package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mockito.Mockito;

import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;

/**
 * Compiled when expressions (elements after a NUL each, as JspWhenValidateAndCompile writes them)
 * evaluated on a stream in input mode.
 */
public class JspWhenEvaluateTest {

  private static boolean evaluate(String aCompiled) throws Exception {
    PegaStreamAPI tools = Mockito.mock(PegaStreamAPI.class);
    // Other calls on the mock return null, false or zero, so a property looked up through it comes
    // back with no value.
    Mockito.when(tools.useModeInput()).thenReturn(true);
    return new JspWhenEvaluate().evaluateCompiledWhen(tools, aCompiled);
  }

  @Test
  public void displayModeIsFalseInInputMode() throws Exception {
    // With input mode on, the input-mode test is true and the display-mode test is false.
    assertTrue(evaluate("\0kk$mode-input"));
    assertFalse(evaluate("\0kk$mode-display"));
  }

  @Test
  public void aMissingPropertyIsNotEqualToText() throws Exception {
    assertFalse(evaluate("\0o2==\0rr.pyMissing\0cqx"));
  }
}
