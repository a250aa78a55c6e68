/*
 * Runs process on a CSS rule whose rgb() arguments are three variables separated only by commas;
 * the map keys include the leading $.
 */
package com.lanritec.belvarex.generation.internal.skin;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Variable replacement in skin CSS.
 */
public class CSSCustomParserTest {

  @Test
  public void variablesSeparatedByCommasAreAllReplaced() {
    Map<String, String> values = new HashMap<String, String>();
    values.put("$r", "10");
    values.put("$g", "20");
    values.put("$b", "30");

    // process takes the CSS in a StringBuilder and returns one, which is compared as text.
    StringBuilder css = new CSSCustomParser().process(new StringBuilder("a{color:rgb($r,$g,$b);}"), values);

    assertEquals("a{color:rgb(10,20,30);}", css.toString());
  }
}
