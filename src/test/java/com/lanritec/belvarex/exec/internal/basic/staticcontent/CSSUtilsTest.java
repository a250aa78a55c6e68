package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CSSUtilsTest
{
  /** A data URI holding a semicolon stays whole in the compressed style sheet. */
  @Test
  public void dataUriWithSemicolonStaysWhole()
  {
    String css = CSSUtils.parseAndCompress(new StringBuffer(".a{background:url(data:image/png;base64,AAAA);color:red}"), null);
    assertTrue(css, css.contains("background:url(data:image/png;base64,AAAA)"));
  }
}
