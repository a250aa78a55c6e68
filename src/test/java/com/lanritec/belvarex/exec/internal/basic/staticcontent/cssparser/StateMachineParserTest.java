package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StateMachineParserTest
{
  /** In right-to-left mode a rule marked rtl:ignore inside a media block stays inside that block. */
  @Test
  public void ignoredRuleStaysInsideMediaBlock()
  {
    StateMachineParser parser = new StateMachineParser();
    parser.setMode("rtl");
    parser.setContent("@media print{/*rtl:ignore*/.a{float:left;}}");
    assertEquals("/*AUTOGEN:RTLSTART*/@media print{.a{float:left}}/*AUTOGEN:RTLEND*/", parser.parse());
  }
}
