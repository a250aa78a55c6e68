package com.lanritec.platform.coreassemblers.internal.logicline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanritec.platform.coreassemblers.when.LogicLineResult;

import java.util.Arrays;

import org.junit.Test;

/**
 * The logic line of a when rule: the labels it names, and the lines it refuses.
 */
public class TestLogicLineParser {

  @Test
  public void labelsOfALogicLine() {
    LogicLineResult result = new LogicLineParserImpl().parseExpression("(a and B2) or not c");
    assertEquals(Arrays.asList("A", "B2", "C"), result.getLabels());
  }

  @Test
  public void malformedLinesAreRefused() {
    for (String line : new String[] {"A B", "A AND", "(A OR B"}) {
      try {
        new LogicLineParserImpl().parseExpression(line);
        fail(line);
      } catch (UnsupportedOperationException expected) {
      }
    }
  }
}
