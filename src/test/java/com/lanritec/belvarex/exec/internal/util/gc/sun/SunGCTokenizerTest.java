package com.lanritec.belvarex.exec.internal.util.gc.sun;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class SunGCTokenizerTest
{
  /** A percent sign is its own token, not a closing curly brace. */
  @Test
  public void aPercentSignIsAPercentToken() throws Exception
  {
    SunGCTokenizer tokenizer = new SunGCTokenizer(new StringReader("45%"));
    assertEquals(SunGCTokenTypes.INTEGER, tokenizer.nextToken().getType());
    assertEquals(SunGCTokenTypes.PERCENT, tokenizer.nextToken().getType());
  }
}
